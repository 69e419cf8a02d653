/*
 * Robolectric tests that run the practice library, player, recorder, online recognizer and speaker
 * against the helpers in Host, which setUp starts before each test. Every MediaPlayer source lasts
 * 300 ms of looper time, so audio only moves forward when play advances the main looper's clock,
 * while results from other threads are waited for with Host.await. The recorder tests hand PCM to
 * Host.feed and wait until Host.fed shows it all consumed before calling finish, so the saved take
 * holds exactly the fed bytes. Callbacks write into one-element arrays that the test then polls.
 */
package com.briveren.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.speech.tts.TextToSpeech;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Listening, shadowing and pronunciation through the stand-in DashScope service. */
@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
    private Application app;

    @Before public void setUp() throws Exception {
        Host.start();
        app = RuntimeEnvironment.getApplication();
        // Robolectric's MediaPlayer plays any source for 300 ms of looper time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
    }

    @Test public void lessonsComeFromTheAssetAndPlaySentenceBySentence() throws Exception {
        PracticeLibrary library = new PracticeLibrary(app);
        assertEquals(4, library.lessons.size());
        PracticeLibrary.Lesson first = library.lessons.get(0);
        assertEquals("Small habits, big changes", first.title);
        assertEquals("生活 · A2", first.category + " · " + first.level);
        assertEquals(4, first.sentences.length);
        assertEquals("I read one short article every morning.", first.sentences[1]);
        // text() must equal the fourth column of the first Learning.LESSONS row, so the asset and
        // that table have to change together.
        assertEquals(Learning.LESSONS[0][3], first.text());
        // Every sentence has its spoken clip: 16 kHz mono 16-bit PCM, over a second long.
        for (PracticeLibrary.Lesson lesson : library.lessons) for (int i = 0; i < lesson.sentences.length; i++) {
            // Reads the canonical 44-byte WAV header: channels at 22, sample rate at 24, bits per
            // sample at 34 and data size at 40, which holds only when the data chunk directly
            // follows a 16-byte fmt chunk.
            ByteBuffer header = ByteBuffer.wrap(app.getAssets().open(lesson.audio(i)).readNBytes(44)).order(ByteOrder.LITTLE_ENDIAN);
            assertEquals(lesson.audio(i), 16000, header.getInt(24));
            assertEquals(1, header.getShort(22));
            assertEquals(16, header.getShort(34));
            // At 16000 samples of 2 bytes each, one second is 32000 bytes, so a larger data size
            // means more than a second of speech.
            assertTrue(lesson.audio(i), header.getInt(40) > 32000);
        }

        List<String> clips = new ArrayList<>();
        for (int i = 0; i < first.sentences.length; i++) clips.add(first.audio(i));
        List<String> messages = new ArrayList<>();
        // Status lines go to messages, and the 0.75 speed shows up in the status text counted
        // below.
        new PracticePlayer(app).assets(clips, 0.75f, false, messages::add);
        play(() -> messages.contains("播放完成"));
        // One playing status per clip: four sentences give four messages carrying the 0.75× rate.
        assertEquals(4, messages.stream().filter("播放中 · 0.75×"::equals).count());

        // The user's own text is cut into sentences the same way, and never into nothing.
        assertArrayEquals(new String[]{"Hello there.", "How are you?", "Fine"},
                PracticeLibrary.sentences("Hello  there. How are you?\n\nFine"));
        // Surrounding spaces are trimmed, and text with no stop at all comes back as one sentence
        // rather than an empty array.
        assertArrayEquals(new String[]{"no stop"}, PracticeLibrary.sentences(" no stop "));
    }

    @Test public void spokenRecordingIsSavedAsWavAndRecognisedOnline() throws Exception {
        // Host.speech gives the PCM for this lesson sentence; it is fed to the recorder through
        // Host.feed and must come back from the recognizer containing "article".
        byte[] pcm = Host.speech("I read one short article every morning.");
        Host.feed(pcm);
        ShadowRecorder recorder = new ShadowRecorder(app);
        File[] saved = new File[1];
        float[] loudest = {0};
        recorder.start(new ShadowRecorder.Result() {
            @Override public void level(float value) { loudest[0] = Math.max(loudest[0], value); }
            @Override public void ready(File file) { saved[0] = file; }
            @Override public void failed(String message) { throw new AssertionError(message); }
        });
        // finish must wait until every fed byte has been read, or the take would be shorter than
        // pcm and the byte comparison below would fail.
        Host.await(() -> Host.fed >= pcm.length);
        recorder.finish();
        // ready may arrive after finish returns, so the test polls for it before checking that the
        // recorder stopped and reported a level above zero.
        Host.await(() -> saved[0] != null);
        assertFalse(recorder.isRecording());
        assertTrue(loudest[0] > 0);

        byte[] wav = Files.readAllBytes(saved[0].toPath());
        ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFFWAVE", new String(wav, 0, 4, StandardCharsets.US_ASCII) + new String(wav, 8, 4, StandardCharsets.US_ASCII));
        // The RIFF size counts everything after its own 8-byte id and size field, so it equals the
        // file length minus 8.
        assertEquals(wav.length - 8, header.getInt(4));
        assertEquals(1, header.getShort(22));
        assertEquals(16000, header.getInt(24));
        assertEquals(16, header.getShort(34));
        // With the data size equal to pcm.length and the bytes from offset 44 equal to pcm, the
        // header is exactly 44 bytes and the samples are stored unchanged.
        assertEquals(pcm.length, header.getInt(40));
        assertArrayEquals(pcm, Arrays.copyOfRange(wav, 44, wav.length));

        String[] heard = new String[1];
        new OnlineSpeech().recognize(saved[0], "sk-test", new OnlineSpeech.Result() {
            @Override public void ready(String text) { heard[0] = text; }
            @Override public void failed(String message) { throw new AssertionError(message); }
        });
        // Only one word of the transcript is checked, not its full wording.
        Host.await(() -> heard[0] != null);
        assertTrue(heard[0], heard[0].contains("article"));
    }

    @Test public void recordingUnderOneSecondFailsAndLeavesNoFile() throws Exception {
        // 16000 bytes are 8000 samples of 2 bytes, half a second at 16 kHz, below the one-second
        // minimum the failure message asks for.
        Host.feed(new byte[16000]);
        ShadowRecorder recorder = new ShadowRecorder(app);
        String[] failure = new String[1];
        recorder.start(new ShadowRecorder.Result() {
            @Override public void ready(File file) { throw new AssertionError("half a second was kept"); }
            @Override public void failed(String message) { failure[0] = message; }
        });
        Host.await(() -> Host.fed >= 16000);
        recorder.finish();
        Host.await(() -> failure[0] != null);
        assertEquals("录音太短或麦克风中断，请录制至少一秒后重试。", failure[0]);
        // The failed take must leave the recordings folder under the cache directory empty.
        assertEquals(0, new File(app.getCacheDir(), "recordings").list().length);
    }

    @Test public void speakerUsesQwenOnlyWithAKeyAndOwnTextStaysOnThePhone() throws Exception {
        // The US locale is declared available so the phone engine accepts English text.
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        Speaker speaker = new Speaker(app);
        ShadowTextToSpeech phone = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The test reports a successful init itself, so the Speaker sees a ready phone engine
        // before the first pronounce.
        phone.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        List<String> messages = new ArrayList<>();

        // With no speech key saved, pronounce goes to the phone engine.
        assertEquals("手机发音", speaker.route());
        speaker.pronounce("habit", messages::add);
        assertEquals("habit", phone.getLastSpokenText());
        Host.await(() -> messages.contains("手机发音 · 播放完成"));

        new SecureAiSettings(app).saveSpeechKey("sk-test");
        // Saving the key changes route on the same Speaker without rebuilding it, so the key is
        // looked up after construction.
        assertEquals("千问 TTS", speaker.route());
        speaker.pronounce("difference", messages::add);
        play(() -> messages.contains("千问 TTS · 播放完成"));
        // The phone's last text is still "habit", so "difference" went only to the online voice.
        assertEquals("habit", phone.getLastSpokenText());
        File[] cached = new File(app.getCacheDir(), "tts").listFiles();
        assertNotNull(cached);
        // One word was spoken online, so exactly one clip sits in the tts cache folder.
        assertEquals(1, cached.length);
        byte[] wav = Files.readAllBytes(cached[0].toPath());
        // Checks the four-character chunk id at offset 36 of the cached file, right after a
        // 16-byte fmt chunk.
        assertEquals("lsgp", new String(wav, 36, 4, StandardCharsets.US_ASCII));

        speaker.speak("My own text.", 0.75f, messages::add);
        // speak sends the user's own text to the phone engine even with a key saved.
        assertEquals("My own text.", phone.getLastSpokenText());
    }

    @Test public void onlineSpeechReportsTheServiceError() throws Exception {
        File wav = File.createTempFile("take", ".wav", app.getCacheDir());
        // With key "bad-key" the call fails, and failed receives the service's own error text
        // after a fixed Chinese prefix.
        Files.write(wav.toPath(), new byte[64]);
        String[] failure = new String[1];
        new OnlineSpeech().recognize(wav, "bad-key", new OnlineSpeech.Result() {
            @Override public void ready(String text) { throw new AssertionError(text); }
            @Override public void failed(String message) { failure[0] = message; }
        });
        Host.await(() -> failure[0] != null);
        assertEquals("千问语音识别未完成：Invalid API-key provided.", failure[0]);
    }

    /** Runs the main looper, moving its clock on for media playback, until done holds. */
    private static void play(BooleanSupplier done) throws Exception {
        // A 60-second wall-clock deadline stops a test whose condition never holds.
        long deadline = System.currentTimeMillis() + 60_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // Each round moves the looper clock 100 ms, so a 300 ms clip ends after about three
            // rounds; the short sleep gives other threads time to post their results.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }
}
