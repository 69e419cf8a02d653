/*
 * Checks the plain rules under realtime voice: how RealtimeTranscript merges streamed pieces into
 * lines and caps its size, and how RealtimeVoices picks, lists, labels and validates voices for a
 * model, including through the RealtimeProfile constructor. No Android runtime is involved.
 */
package com.briveren.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.List;

import org.junit.Test;

public class RealtimeRulesTest {
    @Test public void transcriptAppendsDeltasUntilAFinalReplacesThem() {
        RealtimeTranscript log = new RealtimeTranscript();
        // Lines are keyed by id and speaker, so the user's and the assistant's "m1" stay apart and
        // "Hel" + "lo" joins into "Hello".
        log.accept("m1", true, "Hel", false);
        log.accept("m1", false, "Hi", false);
        log.accept("m1", true, "lo", false);
        // A piece with an empty id is dropped.
        log.accept("", true, "lost", false);
        // An empty final text creates no line either, which leaves exactly two lines.
        log.accept("m2", true, "", true);
        List<RealtimeTranscript.Line> lines = log.lines();
        assertEquals(2, lines.size());
        assertTrue(lines.get(0).user);
        assertEquals("Hello", lines.get(0).text);
        assertFalse(lines.get(1).user);
        // A final replaces the joined deltas; a later delta for a finished line is ignored, but a
        // later final still replaces it.
        log.accept("m1", true, "Hello.", true);
        log.accept("m1", true, " again", false);
        assertEquals("Hello.", log.lines().get(0).text);
        log.accept("m1", true, "Hello there.", true);
        assertEquals("Hello there.", log.lines().get(0).text);
        log.clear();
        assertTrue(log.lines().isEmpty());
    }

    @Test public void transcriptKeepsTheLatestFortyLinesOfAtMost4000Characters() {
        RealtimeTranscript log = new RealtimeTranscript();
        for (int i = 0; i < 41; i++) log.accept("m" + i, i % 2 == 0, "line " + i, true);
        // m40 already exists, so this final replaces its text, cut from 5000 to 4000 characters,
        // and it stays the last line.
        log.accept("m40", true, "x".repeat(5000), true);
        List<RealtimeTranscript.Line> lines = log.lines();
        assertEquals(40, lines.size());
        assertEquals("line 1", lines.get(0).text);
        assertEquals(4000, log.lines().get(39).text.length());
    }

    @Test public void voicesFollowTheModel() {
        String modern = RealtimeProfile.DEFAULT_MODEL, older = "qwen3.5-omni-flash-realtime";
        // The default model starts with Tina and lacks Ethan, so index is -1 and compatible falls
        // back to the model's default voice; the older model keeps Mione because it has it.
        assertEquals("Tina", RealtimeVoices.defaultVoice(modern));
        assertEquals("Ethan", RealtimeVoices.defaultVoice(older));
        assertEquals(-1, RealtimeVoices.index(modern, "Ethan"));
        assertEquals("Tina", RealtimeVoices.compatible(modern, "Ethan"));
        assertEquals("Mione", RealtimeVoices.compatible(older, "Mione"));
        String[] ids = RealtimeVoices.ids(older);
        // Ethan is the older model's default and sits last in its list.
        assertEquals("Ethan", ids[ids.length - 1]);
        assertEquals(ids.length, RealtimeVoices.labels(older).length);
        assertEquals("Ethan · 阳光温暖", RealtimeVoices.label(older, "Ethan"));
        // The dialog passes the model as typed, so a half-typed model still gets a list.
        assertEquals("Ethan · 阳光温暖", RealtimeVoices.label("qwen3", "nobody"));
        assertArrayEquals(RealtimeVoices.ids(modern), new String[]{"Tina", "Aiden", "Jennifer", "Mione"});
    }

    @Test public void validateRefusesAVoiceTheModelLacks() throws Exception {
        // validate returns the voice when the model has it and throws otherwise; the
        // RealtimeProfile constructor applies the same check.
        assertEquals("Aiden", RealtimeVoices.validate(RealtimeProfile.DEFAULT_MODEL, "Aiden"));
        try {
            RealtimeVoices.validate(RealtimeProfile.DEFAULT_MODEL, "Ethan");
            fail();
        } catch (IOException expected) {
            assertEquals("请选择当前实时模型支持的音色", expected.getMessage());
        }
        try {
            new RealtimeProfile("ws", RealtimeProfile.DEFAULT_MODEL, "sk-1", "Ethan");
            fail();
        } catch (IOException expected) {
            assertEquals("请选择当前实时模型支持的音色", expected.getMessage());
        }
    }
}
