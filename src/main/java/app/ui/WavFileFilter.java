/*
 * Accepts only names ending in lowercase .wav; the match is case-sensitive.
 */
package app.ui;

import java.io.File;
import java.io.FilenameFilter;

public final class WavFileFilter implements FilenameFilter {
    @Override
    public final boolean accept(final File dir, final String name) { return name.endsWith(".wav"); }
}
