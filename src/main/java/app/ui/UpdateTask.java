/*
 * Runs one of three update actions chosen by taskType. 0 starts downloading the current release, 1
 * cancels a running download, and any other value refreshes every registered update screen on the
 * thread that runs it.
 */
package app.ui;

import app.ui.net.Endpoints;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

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
					manager.executor.execute(() -> download(manager, release));
				}
				return;
			case 1:
				// Cancelling only sets the cancelled flag and cancels the current job, and it does
				// nothing unless a download is flagged.
				if (manager.downloading) {
					manager.cancelled = true;
					Call job = manager.currentDownload;
					if (job != null) {
						job.cancel();
					}
				}
				return;
			default:
				ArrayList<UpdateActivityRef> snapshot;
				synchronized (manager) {
					// The listener set is copied under the lock, so refreshUi runs without holding
					// it and changes to the set during the loop cannot break iteration.
					snapshot = new ArrayList<>(manager.listeners);
				}
				for (UpdateActivityRef ref : snapshot) {
					ref.activity.refreshUi();
				}
		}
	}

	/**
	 * Downloads the update into partFile, verifies it and renames it to readyFile. Every failure,
	 * including cancellation, ends in the catch below, which deletes partFile and records an error
	 * or cancelled outcome. The finally always clears the call and busy flags and notifies
	 * listeners.
	 */
	private static void download(UpdateManager updateManager, UpdateManifest manifest) {
		try {
			// Any leftover partial file is removed so the write below starts from zero bytes.
			updateManager.partFile.getParentFile().mkdirs();
			if (updateManager.partFile.exists()) {
				updateManager.partFile.delete();
			}
			// The running call is stored on the manager and cleared again in the finally. The
			// manifest's URL was checked as given; the connection goes through Endpoints.
			updateManager.currentDownload = updateManager.httpClient.newCall(
					new Request.Builder().url(Endpoints.buildUrl(manifest.downloadUrl)).build());
			try (Response response = updateManager.currentDownload.execute()) {
				// The declared Content-Length must equal manifest.bytes exactly. A failed status,
				// a missing body or a different length aborts before any bytes are written.
				if (!response.isSuccessful() || response.body() == null || response.body().contentLength() != manifest.bytes) {
					throw new IOException();
				}
				try (InputStream inputStream = response.body().source().inputStream();
						FileOutputStream fileOutputStream = new FileOutputStream(updateManager.partFile)) {
					// Reads in 32 KiB chunks and aborts if cancelled or if the running total would
					// exceed manifest.bytes, so an oversize body never writes past the expected
					// size.
					byte[] buffer = new byte[32768];
					long written = 0;
					int lastPercent = -1;
					while (true) {
						int read = inputStream.read(buffer);
						if (read == -1) {
							break;
						}
						if (updateManager.cancelled) {
							throw new IOException();
						}
						long total = written + read;
						if (total > manifest.bytes) {
							throw new IOException();
						}
						fileOutputStream.write(buffer, 0, read);
						written = total;
						// Progress is published only when the integer percent changes, at most 101
						// times.
						int percent = (int) ((total * 100) / manifest.bytes);
						if (percent != lastPercent) {
							updateManager.progress = percent;
							updateManager.notifyState();
							lastPercent = percent;
						}
					}
					// Syncs the file to storage and then rejects a body shorter than
					// manifest.bytes.
					fileOutputStream.getFD().sync();
					if (written != manifest.bytes) {
						throw new IOException();
					}
				}
			}
			// Cancellation is checked again after verification, so a cancel during verification
			// still discards the file.
			updateManager.verifyApk(updateManager.partFile, manifest);
			if (updateManager.cancelled) {
				throw new IOException();
			}
			updateManager.readyFile.getParentFile().mkdirs();
			if (updateManager.readyFile.exists()) {
				updateManager.readyFile.delete();
			}
			// partFile is renamed to readyFile only after every check passes, so readyFile never
			// holds a partial download. A failed rename counts as an error.
			if (!updateManager.partFile.renameTo(updateManager.readyFile)) {
				throw new IOException();
			}
			updateManager.statusMessage = "下载完成，文件和发行签名已核对。点击安装后由系统确认。";
			MetricsQueue.getInstance(updateManager.context).track("update_download", "outcome", "success");
		} catch (Exception e) {
			// The cancelled flag chooses both the status message and the outcome reported to
			// metrics.
			updateManager.partFile.delete();
			updateManager.statusMessage = updateManager.cancelled ? "已取消下载，可稍后重新获取。" : "下载或校验未完成，请重新下载。";
			MetricsQueue.getInstance(updateManager.context).track("update_download", "outcome", updateManager.cancelled ? "cancelled" : "error");
		} finally {
			// Runs on success, failure and cancellation alike, so the manager never stays marked
			// as downloading.
			updateManager.currentDownload = null;
			updateManager.checking = false;
			updateManager.downloading = false;
			updateManager.notifyState();
		}
	}
}
