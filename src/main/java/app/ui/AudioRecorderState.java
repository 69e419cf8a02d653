/*
 * Holds mutable recorder state; the two flags are volatile so that changes made on other threads
 * are seen.
 */
package app.ui;

import android.media.AudioRecord;

import java.io.File;

public final class AudioRecorderState {
    public AudioRecord recorder; public File outputFile;
    public volatile boolean recording, stopRequested;
    public int sampleRate, channels, maxSeconds;
}
