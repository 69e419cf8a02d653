/*
 * Exercises the video-words screen together with VideoAudioService under Robolectric. It covers
 * capturing fed PCM, importing a recording from a start second, cancelling, rejecting too-short or
 * silent takes, and transcribing with a good or a bad speech key. serve collects the service start
 * intents the screen sends from the shadow application and replays them into one
 * ServiceController, so each click that starts work is followed by serve. Progress is followed
 * through the video_words_v1 preferences, whose state goes through idle, recording, ready,
 * complete and error, and through the screen's views and notification 57.
 */
package com.briveren.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import app.ui.LingoHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Video words: capture, import and transcription through VideoAudioService, on the screen. */
@RunWith(RobolectricTestRunner.class)
public class VideoWordsTest {
    private Application app;
    /**
     * The task preferences the service writes; read here for state, message, source and text.
     */
    private SharedPreferences task;
    private ActivityController<VideoWordsActivity> screen;
    private ServiceController<VideoAudioService> service;
    /**
     * Incremented for every delivered intent, as start ids are on a device.
     */
    private int startId;

    @Before public void setUp() throws Exception {
        Host.start();
        app = RuntimeEnvironment.getApplication();
        task = app.getSharedPreferences("video_words_v1", 0);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        // Every media source reports a 300 ms duration and no preparation delay, so replay can
        // prepare and complete.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
    }

    @After public void tearDown() {
        // Null checks cover a test that failed before open ran.
        if (screen != null) screen.pause().stop().destroy();
        if (service != null) service.destroy();
    }

    @Test public void microphoneClipIsTranscribedEditedReplayedAndHandedToThePicker() throws Exception {
        new SecureAiSettings(app).saveSpeechKey("sk-test");
        byte[] pcm = Host.speech("I read one short article every morning.");
        VideoWordsActivity page = open();
        // Chooses the capture mode and the 30-second length by their labels, and hands the PCM to
        // Host.feed before starting; Host.fed below shows when all of it was read.
        click("外放收音");
        click("30 秒");
        Host.feed(pcm);
        click("开始截取视频声音");
        serve();
        assertTrue(VideoAudioService.isBusy());
        assertEquals("recording", task.getString("state", ""));
        // Notification 57 carries stop as its first action and cancel as its second.
        Notification progress = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(57);
        assertEquals("结束截取", progress.actions[0].title.toString());
        assertEquals("取消", progress.actions[1].title.toString());
        Host.await(() -> Host.fed >= pcm.length);
        assertEquals(View.VISIBLE, page.captureControls.getVisibility());

        // Stopped from the notification, as the learner would after the video line.
        progress.actions[0].actionIntent.send();
        // Sending the action's PendingIntent starts the service again, so serve must deliver it.
        serve();
        Host.await(() -> !VideoAudioService.isBusy());
        assertEquals("ready", task.getString("state", ""));
        byte[] wav = Files.readAllBytes(page.taskStore.audioFile().toPath());
        ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        // The saved WAV has a 44-byte header: the RIFF size at offset 4 is file length minus 8,
        // channels at 22 is 1, the sample rate at 24 is 16000, and the data after byte 44 equals
        // the fed PCM exactly.
        assertEquals(wav.length - 8, header.getInt(4));
        assertEquals(1, header.getShort(22));
        assertEquals(16000, header.getInt(24));
        assertArrayEquals(pcm, Arrays.copyOfRange(wav, 44, wav.length));
        assertTrue(page.transcribeButton.isEnabled());

        click("转成英文文字");
        serve();
        Host.await(() -> "complete".equals(task.getString("state", "")));
        assertFalse(VideoAudioService.isBusy());
        // The message argument shows the actual transcript if the expected word is missing.
        assertTrue(page.resultField.getText().toString(), page.resultField.getText().toString().contains("article"));
        assertEquals("转写完成，点击选词或翻译整句", page.statusText.getText().toString());

        click("回听本段");
        // Replay needs the main looper advanced in 100 ms steps, and the loop fails after 20 s
        // without the finished hint.
        for (long end = System.currentTimeMillis() + 20_000; !"播放完成".equals(page.hintText.getText().toString()); ) {
            assertTrue("replay did not finish", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }

        page.resultField.setText("I read one short article.");
        // Pausing the screen stores the edited text in the task preferences.
        screen.pause().resume();
        assertEquals("I read one short article.", task.getString("text", ""));
        click("从文字里取词 / 翻译整句");
        // The word picker is MainActivity, given the edited text and a source label as extras.
        Intent picker = shadowOf(page).getNextStartedActivity();
        assertEquals("com.briveren.app.MainActivity", picker.getComponent().getClassName());
        assertEquals("I read one short article.", picker.getStringExtra("video_words_text"));
        assertEquals("视频外放收音", picker.getStringExtra("video_words_source"));
    }

    @Test public void tooShortOrSilentCaptureEndsWithItsMessage() throws Exception {
        open();
        click("外放收音");
        // 8000 bytes of zeros is a quarter second at 32000 bytes per second, under one second;
        // 64000 bytes is two seconds, long enough but silent.
        String[][] cases = {{"8000", "截取不足一秒，请播放一小段英文后再结束。"},
                {"64000", "没有录到声音。请确认视频正在播放；若视频禁止内录，可改用外放收音或导入手机录屏。"}};
        for (String[] take : cases) {
            byte[] silence = new byte[Integer.parseInt(take[0])];
            Host.feed(silence);
            click("开始截取视频声音");
            serve();
            Host.await(() -> Host.fed >= silence.length);
            click("结束截取");
            serve();
            Host.await(() -> !VideoAudioService.isBusy());
            assertEquals("error", task.getString("state", ""));
            assertEquals(take[1], task.getString("message", ""));
            assertEquals(take[1], screen.get().statusText.getText().toString());
            // A failed take leaves no file in the cache folder.
            assertEquals(0, new File(app.getCacheDir(), "video-words").list().length);
        }
    }

    @Test public void cancelledCaptureKeepsNothing() throws Exception {
        byte[] pcm = Host.speech("Never mind.");
        VideoWordsActivity page = open();
        click("外放收音");
        Host.feed(pcm);
        click("开始截取视频声音");
        serve();
        Host.await(() -> Host.fed >= pcm.length);
        click("取消当前任务");
        serve();
        File folder = new File(app.getCacheDir(), "video-words");
        // The folder is polled until empty rather than checked once.
        Host.await(() -> folder.list().length == 0);
        assertFalse(VideoAudioService.isBusy());
        assertEquals("idle", task.getString("state", ""));
        // The progress notification is gone and replay stays disabled.
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(57));
        assertFalse(page.replayButton.isEnabled());
    }

    @Test public void importedFileGivesTheClipFromTheStartSecond() throws Exception {
        Uri uri = Phone.recording("Good morning, everyone.");
        byte[] recording = app.getContentResolver().openInputStream(uri).readAllBytes();
        VideoWordsActivity page = open();
        // The clip must equal the recording from byte 44 + start × 32000; a start of 3 s would
        // skip 96000 data bytes.
        page.startFromField.setText(String.valueOf(Phone.QUIET));
        click("选择音频 / 录屏文件");
        Intent picker = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        // The picker result is delivered with the recording's Uri, as if the user had chosen that
        // file.
        shadowOf(page).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        serve();
        Host.await(() -> !VideoAudioService.isBusy());
        assertEquals("ready", task.getString("state", ""));
        assertEquals("导入音频 · 从第 " + Phone.QUIET + " 秒开始", task.getString("source", ""));
        byte[] clip = Files.readAllBytes(page.taskStore.audioFile().toPath());
        assertEquals(16000, ByteBuffer.wrap(clip).order(ByteOrder.LITTLE_ENDIAN).getInt(24));
        assertArrayEquals(Arrays.copyOfRange(recording, 44 + Phone.QUIET * 32000, recording.length), Arrays.copyOfRange(clip, 44, clip.length));

        // Past the end of the file nothing is kept and the earlier clip stays.
        page.startFromField.setText("30");
        click("选择音频 / 录屏文件");
        shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(uri));
        serve();
        Host.await(() -> !VideoAudioService.isBusy());
        assertEquals("起始秒数超过了音频长度，请改小后重试。", page.statusText.getText().toString());
        // The earlier clip's bytes are still in place after the refused import.
        assertArrayEquals(clip, Files.readAllBytes(page.taskStore.audioFile().toPath()));
    }

    @Test public void failedTranscriptionIsShownAndLeavesTheTaskIdle() throws Exception {
        new SecureAiSettings(app).saveSpeechKey("bad-key");
        File folder = new File(app.getCacheDir(), "video-words");
        folder.mkdirs();
        File take = File.createTempFile("take", ".wav", folder);
        // A one-second silent WAV (32000 data bytes) is written straight into the cache folder and
        // set as the task audio, skipping capture.
        Files.write(take.toPath(), concat(LingoHelpers.makeWavHeader(32000), new byte[32000]));
        VideoWordsActivity page = open();
        page.taskStore.setAudioFile(take);
        // Called so the screen reflects the file set directly on taskStore.
        page.refreshUi();
        click("转成英文文字");
        serve();
        Host.await(() -> !VideoAudioService.isBusy());
        assertEquals("error", task.getString("state", ""));
        // The speech service's own error text is kept inside the stored message.
        assertEquals("千问语音识别未完成：Invalid API-key provided.", task.getString("message", ""));
        page.refreshUi();
        assertEquals("千问语音识别未完成：Invalid API-key provided.", page.statusText.getText().toString());
        // Transcribe stays enabled, so the learner can try again.
        assertTrue(page.transcribeButton.isEnabled());
    }

    /** Opens the screen; the service its bind creates is the one the app's start intents reach. */
    private VideoWordsActivity open() {
        screen = Robolectric.buildActivity(VideoWordsActivity.class).setup();
        // Robolectric lists the bind among started services; a bind only creates the service.
        assertNull(shadowOf(app).getNextStartedService().getAction());
        // Created separately and reused by serve for every start command.
        service = Robolectric.buildService(VideoAudioService.class).create();
        return screen.get();
    }

    private void click(String text) {
        // Takes the first TextView anywhere in the window whose text equals the label exactly;
        // orElseThrow fails the test when none does.
        TextView view = (TextView) Host.views(screen.get().getWindow().getDecorView()).stream()
                .filter(v -> v instanceof TextView && ((TextView) v).getText().toString().equals(text)).findFirst().orElseThrow();
        view.performClick();
    }

    /** Delivers the intents the app started its service with, as Android does. */
    private void serve() {
        // Drains every pending start intent in order, giving each a new start id.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            service.withIntent(intent).startCommand(0, ++startId);
        }
    }

    private static byte[] concat(byte[] a, byte[] b) {
        // Copies a and pads it to the joined length, then fills the rest with b.
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }
}
