package app.ui;

import android.net.Uri;
import android.os.Handler;

import com.briveren.app.VideoAudioService;

import java.io.File;
import java.io.IOException;

public final class ExtractAudioTask implements Runnable {
    public final VideoAudioService service;
    public final Uri uri;
    public final int startMs;
    public final int endMs;
    public final int requestId;

    public ExtractAudioTask(VideoAudioService service, Uri uri, int startMs, int endMs, int requestId) {
        this.service = service;
        this.uri = uri;
        this.startMs = startMs;
        this.endMs = endMs;
        this.requestId = requestId;
    }

    @Override
    public final void run() {
        Uri uri = this.uri;
        int startMs = this.startMs;
        int endMs = this.endMs;
        int requestId = this.requestId;
        VideoAudioService service = this.service;
        Handler mainHandler = service.handler;
        try {
            // The clip is read only while this import is still the service's current job.
            File output = LingoHelpers.extractAudioClip(service, uri, startMs, endMs, () -> requestId == service.generation && service.importing);
            mainHandler.post(() -> imported(service, requestId, output));
        } catch (Exception e) {
            mainHandler.post(() -> failed(service, requestId, e));
        }
    }

    private static void imported(VideoAudioService service, int jobToken, File temp) {
        // A result for an old job deletes its temp file, so superseded imports leave
        // no files behind.
        if (jobToken != service.generation) {
            temp.delete();
            return;
        }
        service.importing = false;
        // If storing the audio file fails, the temp file is deleted and the task fails
        // with a message asking the user to import again.
        try {
            service.analysis.setAudioFile(temp);
            service.finishTask("音频已就绪，点击转成英文文字");
        } catch (Exception e) {
            temp.delete();
            service.failTask("音频片段未能保存，请重新导入。");
        }
    }

    private static void failed(VideoAudioService service, int jobToken, Exception e) {
        if (jobToken != service.generation) return;
        service.importing = false;
        // IOException messages are shown as they are; any other exception gets a
        // generic message about an unreadable track.
        service.failTask(e instanceof IOException ? e.getMessage() : "无法读取此音轨，请换一个文件。");
    }
}
