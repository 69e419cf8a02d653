package app.ui;

import android.net.Uri;
import android.os.Handler;

import com.briveren.app.VideoAudioService;

import java.io.File;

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
        Handler mainHandler = service.mainHandler;
        try {
            File output = LingoHelpers.extractAudioClip(service, uri, startMs, endMs, new EnumFileTypeInfo(service, requestId, 2));
            mainHandler.post(new DeferredActionTask(requestId, 3, service, output));
        } catch (Exception e) {
            mainHandler.post(new DeferredActionTask(requestId, 4, service, e));
        }
    }
}
