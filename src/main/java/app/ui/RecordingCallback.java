/*
 * Receives recording events: an optional level change (a no-op by default), the saved audio file,
 * and completion.
 */
package app.ui;

import java.io.File;

public interface RecordingCallback {
    default void onLevelChanged(float magnitude) {}
    void onAudioSaved(File audio);
    void onFinished();
}
