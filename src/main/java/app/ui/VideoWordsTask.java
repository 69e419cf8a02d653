/*
 * Performs one of thirteen actions for VideoWordsActivity, picked by the number fixed at
 * construction; any number above 12 finishes the activity. Each branch does one thing and returns.
 * The actions read and write the activity's fields directly and hand stop, cancel and transcribe
 * work to VideoAudioService as string commands.
 */
package app.ui;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import com.briveren.app.Learning;
import com.briveren.app.MainActivity;
import com.briveren.app.VideoAudioService;
import com.briveren.app.VideoWordsActivity;

import java.util.ArrayList;
import java.util.Collections;

public final class VideoWordsTask implements Runnable {
    public final int action;
    public final VideoWordsActivity activity;
    public VideoWordsTask(VideoWordsActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }
    @Override
    public void run() {
        int seconds = 0;
        switch (this.action) {
            case 0:
                // Below API 30 only a message is shown. Otherwise MainActivity is opened with the
                // capture_settings extra, and this activity finishes.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    this.activity.showError("这台手机可手动截图后，从“更多 → 相册取词”选取图片。");
                } else {
                    this.activity.startActivity(new Intent(this.activity, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra("capture_settings", true));
                    this.activity.finish();
                }
                return;
            case 1:
                // Cases 1 and 2 only set the flag; case 3 reads it when capture starts.
                this.activity.useDeviceAudio = true;
                return;
            case 2:
                this.activity.useDeviceAudio = false;
                return;
            case 3:
                this.activity.errorMessage = "";
                this.activity.replayPlayer.stop();
                // Device-audio capture is refused below API 29 before any permission is requested.
                if (this.activity.useDeviceAudio && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    this.activity.showError("设备声音采集需要 Android 10 及以上，可选择外放收音或导入文件。");
                    return;
                }
                ArrayList<String> permissions = new ArrayList<>();
                if (this.activity.checkSelfPermission("android.permission.RECORD_AUDIO") != PackageManager.PERMISSION_GRANTED) {
                    permissions.add("android.permission.RECORD_AUDIO");
                }
                // Ask for the notification permission only once
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && this.activity.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED && !this.activity.getSharedPreferences("video_prompt_v1", Context.MODE_PRIVATE).getBoolean("notification_asked", false)) {
                    // The asked flag is saved as soon as the permission joins the request,
                    // whatever the answer, so a denial is never asked again.
                    permissions.add("android.permission.POST_NOTIFICATIONS");
                    this.activity.getSharedPreferences("video_prompt_v1", Context.MODE_PRIVATE).edit().putBoolean("notification_asked", true).apply();
                }
                // Missing permissions go to request code 71. Screen capture is requested only when
                // nothing is missing.
                if (!permissions.isEmpty()) {
                    this.activity.requestPermissions(permissions.toArray(new String[0]), 71);
                } else {
                    this.activity.requestScreenCapture();
                }
                return;
            case 4:
                VideoAudioService.sendAction(this.activity, "video.stop");
                return;
            case 5:
                this.activity.moveTaskToBack(true);
                return;
            case 6:
                VideoAudioService.sendAction(this.activity, "video.cancel");
                return;
            case 7:
                this.activity.refreshUi();
                return;
            case 8:
                // An empty field means second 0. Non-numbers and values outside 0..86400 (e.g.
                // 90000) set the field error and skip the picker.
                try {
                    if (!this.activity.startFromField.getText().toString().trim().isEmpty()) {
                        seconds = Integer.parseInt(this.activity.startFromField.getText().toString().trim());
                    }
                    if (seconds < 0 || seconds > 86400) throw new NumberFormatException();
                } catch (Exception exception) {
                    this.activity.startFromField.setError("请输入 0 到 86400 之间的起始秒数");
                    return;
                }
                // Opens the document picker limited to audio and video, under request code 73.
                this.activity.startActivityForResult(new Intent("android.intent.action.OPEN_DOCUMENT").setType("*/*").addCategory("android.intent.category.OPENABLE").putExtra("android.intent.extra.MIME_TYPES", new String[]{"audio/*", "video/*"}), 73);
                return;
            case 9: {
                // Passes the single stored output file path to replayPlayer.start, with a
                // listener bound to this activity.
                this.activity.replayPlayer.start(Collections.singletonList(this.activity.taskStore.audioFile().getAbsolutePath()), 1.0f, false, true, 0, this.activity);
                return;
            }
            case 10:
                // Playback stops first. With no stored secret, the user is sent to the speech
                // settings screen; otherwise transcription is requested from the service. Any
                // exception shows a configuration error instead.
                this.activity.replayPlayer.stop();
                try {
                    SharedPreferences preferences = this.activity.getApplicationContext().getSharedPreferences("ai_translation_v1", Context.MODE_PRIVATE);
                    if (preferences.getString("qwen.secret", "").isEmpty()) {
                        this.activity.startActivity(new Intent(this.activity, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra("video_speech_settings", true));
                    } else {
                        VideoAudioService.sendAction(this.activity, "video.transcribe");
                    }
                } catch (Exception exception) {
                    this.activity.showError("千问语音配置不可用，请到设置检查。");
                }
                return;
            case 11:
                String query = this.activity.resultField.getText().toString().trim();
                // The text must contain at least one word that extractWords returns. It is then
                // saved and sent to MainActivity with the stored source, which has a fixed
                // default.
                if (Learning.words(query).isEmpty()) {
                    this.activity.resultField.setError("请保留需要查询的英文内容");
                } else {
                    this.activity.taskStore.saveText(query);
                    this.activity.replayPlayer.stop();
                    this.activity.startActivity(new Intent(this.activity, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra("video_words_text", query).putExtra("video_words_source", this.activity.taskStore.prefs.getString("source", "视频音频")));
                }
                return;
            case 12:
                // Ignored while the service runs, so stored results are not wiped mid-capture.
                if (VideoAudioService.isBusy()) {
                    return;
                }
                this.activity.replayPlayer.stop();
                this.activity.taskStore.clear();
                this.activity.lastText = "";
                this.activity.resultField.setText("");
                // Besides clearing the stored results, also cancels notification 57.
                this.activity.getSystemService(NotificationManager.class).cancel(57);
                this.activity.refreshUi();
                return;
            default:
                // Any other action number closes the activity.
                this.activity.finish();
        }
    }
}
