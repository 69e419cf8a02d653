/*
 * Drives a full realtime voice session after Host.start, with Robolectric's AudioRecord shadow
 * playing synthesized speech as the microphone. The listener appends each state text to a list and
 * routes transcript pieces into a RealtimeTranscript. Assertions then wait on both with
 * Host.await. Before each session, configure saves the endpoint and key through the real settings
 * dialog. The first test walks through a full reply, an interrupted reply, muting and unmuting,
 * and stop; the second checks that a refused key ends the session with its message.
 */
package com.briveren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.textfield.TextInputEditText;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class RealtimeConversationTest {
    /**
     * A new transcript and state list exist per test, since JUnit creates a fresh instance for
     * each test method.
     */
    private final RealtimeTranscript transcript = new RealtimeTranscript();
    private final List<String> states = new ArrayList<>();
    private final RealtimeConversation.Listener listener = new RealtimeConversation.Listener() {
        // Only the text is recorded; readiness is checked through conversation.ready instead.
        public void state(String text, boolean ready) { states.add(text); }

        public void transcript(String id, boolean user, String text, boolean finalText) {
            transcript.accept(id, user, text, finalText);
        }
    };

    @Before public void host() throws Exception {
        Host.start();
        // Granted so the session is allowed to record from the microphone.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    @Test public void talksThroughTheStandInThenInterruptsMutesAndStops() throws Exception {
        RealtimeProfile profile = configure("sk-test");
        byte[] speech = Host.speech("Hello, how are you today?");
        // The microphone plays the recording at its real pace, then silence until it is rewound.
        AtomicInteger at = new AtomicInteger();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Bytes come from the recording until at reaches its end, then zeros; setting at
                // back to 0 plays the same speech again.
                for (int i = 0; i < size; i++) data[offset + i] = at.get() < speech.length ? speech[at.getAndIncrement()] : 0;
                // size / 32 milliseconds is real time at 32 bytes per millisecond, so a 3200-byte
                // read takes 100 ms; an interrupt ends the read with 0 bytes.
                try { Thread.sleep(size / 32); } catch (InterruptedException e) { return 0; }
                return size;
            }
        });
        RealtimeConversation conversation = new RealtimeConversation(RuntimeEnvironment.getApplication());
        conversation.start(profile, 0, listener);
        assertTrue(conversation.active());
        // Nothing about transcripts is checked until the session reports ready.
        Host.await(conversation::ready);
        // The first reply plays to its end, which the playback thread reports.
        Host.await(() -> lines(false).size() == 1 && lines(false).get(0).done && states.contains("你可以继续说，或直接打断"));
        assertTrue(states.contains("正在思考…"));
        assertTrue(lines(true).get(0).done);
        assertFalse(lines(true).get(0).text.isEmpty());

        // The learner speaks again and interrupts the second reply as soon as it starts.
        at.set(0);
        // A second assistant line means the second reply has begun, so interrupt cuts it mid-way.
        Host.await(() -> lines(false).size() == 2);
        conversation.interrupt();
        // Subtitles posted before the interrupt may still be queued; none may follow them.
        ShadowLooper.idleMainLooper();
        String cut = lines(false).get(1).text;
        // For 1.5 s of draining, the cut line must neither grow nor be marked done, while the
        // session itself stays active.
        idle(1_500);
        assertEquals(cut, lines(false).get(1).text);
        assertFalse(lines(false).get(1).done);
        assertTrue(conversation.active());

        // mute toggles: the first call mutes and the second unmutes, each announced by its own
        // state text.
        conversation.mute();
        assertTrue(conversation.muted());
        Host.await(() -> states.contains("麦克风已静音，点击开启后继续说"));
        conversation.mute();
        Host.await(() -> states.contains("麦克风已开启，可以继续说"));

        // States are counted before stop; after 500 ms of draining, no further state callback may
        // have arrived.
        int heard = states.size();
        conversation.stop();
        assertFalse(conversation.active());
        assertFalse(conversation.ready());
        idle(500);
        assertEquals(heard, states.size());
        conversation.close();
    }

    @Test public void aRefusedKeyEndsTheSessionWithItsMessage() throws Exception {
        RealtimeConversation conversation = new RealtimeConversation(RuntimeEnvironment.getApplication());
        conversation.start(configure("bad-key"), 1, listener);
        // The session ends on its own when the key is refused, and its last state text is the key
        // error.
        Host.await(() -> !conversation.active());
        assertEquals("Key 无效或已失效，请检查实时语音配置", states.get(states.size() - 1));
        conversation.close();
    }

    /** Saves the profile through the settings dialog, as the conversation page does. */
    private RealtimeProfile configure(String key) throws Exception {
        // A bare Activity hosts the dialog, and saved flips only if the save callback runs.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        boolean[] saved = {false};
        RealtimeSettingsDialog.show(activity, () -> saved[0] = true);
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        List<TextInputEditText> fields = new ArrayList<>();
        // The first two text inputs in the dialog's view tree receive the endpoint and key; other
        // fields keep what the dialog filled in.
        for (View v : Host.views(dialog.getWindow().getDecorView())) if (v instanceof TextInputEditText) fields.add((TextInputEditText) v);
        fields.get(0).setText("ws-test");
        fields.get(1).setText(key);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(saved[0]);
        // The profile is read back from stored settings, so the session uses exactly what the
        // dialog persisted.
        return new RealtimeSettings(activity).snapshot();
    }

    /**
     * Keeps one speaker's lines in transcript order.
     */
    private List<RealtimeTranscript.Line> lines(boolean user) {
        List<RealtimeTranscript.Line> lines = new ArrayList<>();
        for (RealtimeTranscript.Line line : transcript.lines()) if (line.user == user) lines.add(line);
        return lines;
    }

    /**
     * Sleeps in 10 ms steps while draining the main looper, so posted callbacks run during the
     * wait.
     */
    private static void idle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }
}
