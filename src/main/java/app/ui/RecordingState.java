/*
 * Holds one recording session's recorder and output file, plus volatile flags so that the values
 * written on one thread are visible on others.
 */
package app.ui;

import android.media.AudioRecord;

import java.io.File;

public final class RecordingState {
    public volatile boolean recording;
    public volatile boolean stopRequested;
    public AudioRecord recorder;
    public File outputFile;
}
