/*
 * Holds a ready flag and a job reference, both volatile so a write on one thread is visible to
 * readers on another.
 */
package app.ui;

import okhttp3.Call;

public final class PendingState {
	public volatile boolean ready;
	public volatile Call job;
}
