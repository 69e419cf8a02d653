/*
 * Redraws the video words screen whenever the bound service connects or disconnects, so the screen
 * follows whether the service is available.
 */
package app.ui;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.briveren.app.VideoWordsActivity;

public final class VideoServiceConnection implements ServiceConnection {
    public final VideoWordsActivity activity;

    public VideoServiceConnection(VideoWordsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        activity.refreshUi();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // Also runs after an unexpected loss of the service.
        activity.refreshUi();
    }
}
