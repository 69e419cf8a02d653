package app.ui;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.IOException;

/**
 * The video words task: its state ("idle", "recording", "importing", "transcribing", "ready",
 * "complete" or "error"), the message shown for it, its source label and transcript, kept in the
 * preferences video_words_v1, and the one latest clip in cacheDir/video-words. Every job that
 * ends leaves a state that is not busy, so the screen never takes a finished job for an
 * interrupted one. Used from the main thread.
 */
public final class VideoTaskStore {
    public final SharedPreferences prefs;
    private final File folder;

    public VideoTaskStore(Context context) {
        prefs = context.getSharedPreferences("video_words_v1", Context.MODE_PRIVATE);
        folder = new File(context.getCacheDir(), "video-words");
    }

    public File audioFile() {
        return new File(folder, "clip.wav");
    }

    public boolean hasAudio() {
        return audioFile().isFile();
    }

    /** Back to idle before a new job or after a cancel; the clip, its source and its text stay. */
    public void reset() {
        setState("idle", "");
    }

    public void setState(String state, String message) {
        prefs.edit().putString("state", state).putString("message", message).apply();
    }

    /** Keeps file as the clip in place of the earlier one, whose transcript no longer applies. */
    public void setAudioFile(File file) throws IOException {
        File clip = audioFile();
        if (clip.exists() && !clip.delete() || !file.renameTo(clip)) throw new IOException("音频片段未能保存");
        prefs.edit().putString("state", "ready").putString("message", "音频已就绪，点击转成英文文字").remove("text").apply();
    }

    /** A finished transcription. */
    public void save(String text) {
        prefs.edit().putString("state", "complete").putString("message", "转写完成，点击选词或翻译整句").putString("text", text).apply();
    }

    /** The transcript as the learner corrected it. */
    public void saveText(String text) {
        prefs.edit().putString("text", text).apply();
    }

    public void clear() {
        audioFile().delete();
        prefs.edit().clear().apply();
    }
}
