/*
 * When the media projection stops, this stops the service's capture, but only if the projection
 * and a capture session are both still set.
 */
package app.ui;

import android.media.projection.MediaProjection;

import com.briveren.app.VideoAudioService;

public final class ProjectionStopCallback extends MediaProjection.Callback {
    public final VideoAudioService service;

    public ProjectionStopCallback(VideoAudioService service) {
        this.service = service;
    }

    @Override
    public final void onStop() {
        if (service.projection != null && service.capture.session != null) {
            service.capture.stop();
        }
    }
}
