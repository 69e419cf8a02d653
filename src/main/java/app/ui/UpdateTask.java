/*
 * Runs one of three update actions chosen by taskType. 0 starts downloading the current release, 1
 * cancels a running download, and any other value refreshes every registered update screen on the
 * thread that runs it.
 */
package app.ui;

import app.task.ActiveJob;
import app.ui.compat.ActionRunnable;

import com.briveren.app.UpdateActivity;

import java.util.ArrayList;

public final class UpdateTask implements Runnable {
	public final int taskType;
	public final UpdateManager manager;

	public UpdateTask(UpdateManager manager, int taskType) {
		this.taskType = taskType;
		this.manager = manager;
	}

	@Override
	public final void run() {
		switch (taskType) {
			case 0:
				UpdateManager manager = this.manager;
				synchronized (manager) {
					// Skips when a check or download is already flagged or the release does not
					// suit this device; the flags are set under the manager lock before the worker
					// is queued.
					if (manager.checking || !manager.isCompatible()) return;
					manager.checking = true;
					manager.downloading = true;
					manager.cancelled = false;
					manager.progress = 0;
					manager.statusMessage = "正在下载更新…";
					manager.notifyState();
					UpdateManifest release = manager.release;
					manager.executor.execute(new ActionRunnable(manager, 23, release));
				}
				return;
			case 1:
				UpdateManager downloadManager = this.manager;
				// Cancelling only sets the cancelled flag and cancels the current job, and it does
				// nothing unless a download is flagged.
				if (downloadManager.downloading) {
					downloadManager.cancelled = true;
					ActiveJob job = downloadManager.currentDownload;
					if (job != null) {
						job.cancel();
					}
				}
				return;
			default:
				UpdateManager stateManager = this.manager;
				ArrayList<UpdateActivityRef> snapshot;
				synchronized (stateManager) {
					// The listener set is copied under the lock, so refreshUi runs without holding
					// it and changes to the set during the loop cannot break iteration.
					snapshot = new ArrayList<>(stateManager.listeners);
				}
				for (UpdateActivityRef ref : snapshot) {
					ref.getClass();
					UpdateActivity updateActivity = ref.activity;
					updateActivity.refreshUi();
				}
		}
	}
}
