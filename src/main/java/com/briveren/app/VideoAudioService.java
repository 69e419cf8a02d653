/*
 * Runs video-word audio jobs in a foreground service driven by intent actions: record, import,
 * transcribe, stop and cancel. A static instance and listener set let other code read busy state
 * and get change callbacks. Each job takes a jobId from incrementing generation and hands it to
 * its callbacks or tasks. Cancel and destroy bump generation so earlier ids no longer match. A job
 * ends through failTask or finishTask, which clear timers and the projection, post a final
 * notification and stop the service.
 */
package com.briveren.app;

import app.ui.AudioCapture;
import app.ui.ExtractAudioTask;
import app.ui.ProjectionStopCallback;
import app.ui.VideoSpeechCallback;
import app.ui.VideoTaskStore;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Foreground service that records, imports and transcribes audio for video words. */
public final class VideoAudioService extends Service {
	private static final int NOTIFICATION_ID = 57;
	private static final String CHANNEL_ID = "video-words";
	/**
	 * Copy-on-write, so listeners may be added or removed while notifyListeners iterates.
	 */
	public static final CopyOnWriteArraySet<Runnable> listeners = new CopyOnWriteArraySet<>();
	/**
	 * Set in onCreate and cleared in onDestroy only if it still points at this service.
	 */
	public static volatile VideoAudioService instance;

	public final Handler handler = new Handler(Looper.getMainLooper());
	public final ExecutorService executor = Executors.newSingleThreadExecutor();
	public AudioCapture capture;
	/**
	 * Volatile, because job ids are compared with it from callbacks and worker threads.
	 */
	public volatile int generation;
	public OnlineSpeech speech;
	public VideoTaskStore analysis;
	public int maxSeconds = 60;
	public long recordStart;
	public MediaProjection projection;
	public volatile boolean importing;
	public volatile boolean transcribing;

	public static void sendAction(Context context, String action) {
		Intent request = new Intent(context, VideoAudioService.class).setAction(action);
		// Only transcription may start the service, via startForegroundService; other actions
		// reach only a running instance and are otherwise dropped.
		if ("video.transcribe".equals(action)) context.startForegroundService(request);
		else if (instance != null) context.startService(request);
	}

	public static boolean isBusy() {
		VideoAudioService currentService = instance;
		// Busy means an import, a transcription or an open capture session; no service means not
		// busy.
		return currentService != null && (currentService.importing || currentService.transcribing
				|| currentService.capture.session != null);
	}

	public static int elapsedSeconds() {
		VideoAudioService currentService = instance;
		if (currentService == null) return 0;
		// Whole seconds since recordStart, capped at maxSeconds, e.g. 5.8 s gives 5 and 70 s with
		// a 60 s limit gives 60.
		return (int) Math.min(currentService.maxSeconds,
				(SystemClock.elapsedRealtime() - currentService.recordStart) / 1000);
	}

	public static void notifyListeners() {
		// Runs every listener on the calling thread.
		for (Runnable listener : listeners) listener.run();
	}

	@Override public final void onCreate() {
		super.onCreate();
		instance = this;
		analysis = new VideoTaskStore(this);
		capture = new AudioCapture();
		speech = new OnlineSpeech();
		getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(CHANNEL_ID, "视频取词",
				NotificationManager.IMPORTANCE_LOW));
	}

	@Override public final IBinder onBind(Intent intent) { return new Binder(); }

	@Override public final int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent carries no action, so the service stops.
		if (intent == null) {
			stopSelf();
			return START_NOT_STICKY;
		}
		String action = intent.getAction();
		if ("video.cancel".equals(action)) {
			// Bumped first, so results still arriving for the cancelled job carry an outdated id.
			generation += 1;
			if (capture.session != null) {
				capture.session.stopRequested = true;
				capture.stop();
				capture.session = null;
			}
			speech.cancel();
			importing = false;
			transcribing = false;
			stopProjection();
			// Drops pending progress ticks and the transcription timeout.
			handler.removeCallbacksAndMessages(null);
			analysis.reset();
			notifyListeners();
			// Unlike finishTask, cancel leaves no result notification behind.
			stopForeground(STOP_FOREGROUND_REMOVE);
			getSystemService(NotificationManager.class).cancel(NOTIFICATION_ID);
			stopSelf();
			return START_NOT_STICKY;
		}
		if ("video.stop".equals(action)) {
			// Stop only ends an active capture; the service stays up unless nothing else is
			// running.
			if (capture.session != null) capture.stop();
			else if (!isBusy()) stopSelf();
			return START_NOT_STICKY;
		}
		// New start actions are ignored while any job is in progress.
		if (isBusy()) return START_NOT_STICKY;
		try {
			if ("video.record".equals(action)) startRecording(intent);
			else if ("video.import".equals(action)) startImport(intent);
			else if ("video.transcribe".equals(action)) startTranscription();
			else stopSelf();
		} catch (Exception failure) {
			// IOException messages are shown as they are; any other failure gets the generic
			// permission hint.
			failTask(failure instanceof IOException ? failure.getMessage()
					: "无法启动音频任务，请重新打开视频取词并检查系统授权。");
		}
		return START_NOT_STICKY;
	}

	@SuppressWarnings("deprecation") public final void startRecording(Intent intent) throws IOException {
		// Clamped to 1..120 with a default of 60, e.g. 0 becomes 1 and 300 becomes 120.
		maxSeconds = Math.max(1, Math.min(120, intent.getIntExtra("seconds", 60)));
		boolean internal = intent.getBooleanExtra("device", true);
		// Internal capture needs Android 10; on older versions this throws and the generic message
		// is shown.
		if (internal && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) throw new IllegalStateException();
		int serviceType = internal ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION
				: Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE : 0;
		// Foreground starts before the projection is obtained, with the type chosen above.
		startForegroundCompat(serviceType, "正在截取视频声音", true);
		if (internal) {
			Intent consent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
					? intent.getParcelableExtra("consent", Intent.class)
					: (Intent) intent.getParcelableExtra("consent");
			if (consent == null) throw new IllegalStateException();
			projection = getSystemService(MediaProjectionManager.class).getMediaProjection(Activity.RESULT_OK,
					consent);
			if (projection == null) throw new IllegalStateException();
			// Projection callbacks are delivered on the main-thread handler.
			projection.registerCallback(new ProjectionStopCallback(this), handler);
		}
		String source = internal ? "视频内录片段" : "视频外放收音";
		analysis.reset();
		analysis.prefs.edit().putString("source", source).putString("state", "recording").apply();
		recordStart = SystemClock.elapsedRealtime();
		int jobId = ++generation;
		capture.start(this, projection, maxSeconds, new VideoSpeechCallback(this, jobId));
		notifyListeners();
		// Starts the once-per-second notification tick, which stops itself when the session ends.
		updateProgress();
	}

	@SuppressWarnings("deprecation") public final void startImport(Intent intent) {
		// Set before the notification is built, so it is ongoing and offers the cancel action.
		importing = true;
		startForegroundCompat(ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC, "正在读取音频片段", false);
		Uri source = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
				? intent.getParcelableExtra("uri", Uri.class)
				: (Uri) intent.getParcelableExtra("uri");
		int start = intent.getIntExtra("from", 0);
		int requestedSeconds = Math.max(1, Math.min(120,
				intent.getIntExtra("seconds", 60)));
		String label = "导入音频 · 从第 " + start + " 秒开始";
		analysis.reset();
		analysis.prefs.edit().putString("source", label).putString("state",
				"importing").apply();
		int jobId = ++generation;
		notifyListeners();
		// Extraction runs on the single-thread executor, off the main thread.
		executor.execute(new ExtractAudioTask(this, source, start, requestedSeconds, jobId));
	}

	public final void startTranscription() throws IOException {
		// Set before startForegroundCompat, so the notification shows cancel.
		transcribing = true;
		startForegroundCompat(ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC, "正在转成英文文字", false);
		// Missing audio or key ends through failTask, which also clears transcribing.
		if (!analysis.hasAudio()) {
			failTask("没有可用音频，请先截取或导入一段。");
			return;
		}
		// The Qwen key of the speech settings, the one Qwen translation and TTS use too.
		String apiKey = new SecureAiSettings(this).snapshot(AiProvider.QWEN).key;
		if (apiKey.trim().isEmpty()) {
			failTask("请先在设置中配置千问语音 Key，再点击转文字。音频仍保存在本机。");
			return;
		}
		int jobId = ++generation;
		analysis.setState("transcribing", "正在识别英文…");
		notifyListeners();
		// A 90-second timeout is tagged with this jobId; finishTask and cancel remove it.
		handler.postDelayed(() -> transcriptionTimedOut(jobId), 90_000);
		File audio = analysis.audioFile();
		VideoSpeechCallback callback = new VideoSpeechCallback(this, jobId);
		// OnlineSpeech cancels any earlier request first; the callback drops a result for an old job.
		speech.recognize(audio, apiKey, new OnlineSpeech.Result() {
			@Override public void ready(String text) { callback.copy(text); }
			@Override public void failed(String message) { callback.speak(message); }
		});
	}

	private void transcriptionTimedOut(int jobId) {
		// A matching job that is still transcribing is timed out. generation is incremented
		// first so the old job's number no longer matches, then the session is cancelled
		// and the task is failed.
		if (jobId == generation && transcribing) {
			generation++;
			speech.cancel();
			transcribing = false;
			failTask("转写等待超时，可检查网络后手动重试。本段音频仍保留。");
		}
	}

	public final void failTask(String message) {
		// Tears down a capture the same way cancel does before recording the error.
		if (capture.session != null) {
			capture.session.stopRequested = true;
			capture.stop();
			capture.session = null;
		}
		importing = false;
		transcribing = false;
		analysis.setState("error", message == null ? "任务未完成，请重试。" : message);
		// The notification text is read back from the stored "message" value, with an empty
		// default.
		finishTask(analysis.prefs.getString("message", ""));
	}

	public final void finishTask(String resultMessage) {
		// Clears progress ticks and timeouts so none fire after the result is posted.
		handler.removeCallbacksAndMessages(null);
		stopProjection();
		stopForeground(STOP_FOREGROUND_REMOVE);
		// Replaces the foreground notification with a result one; with no job flags set, it is not
		// ongoing and auto-cancels.
		getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, buildNotification(resultMessage, false));
		notifyListeners();
		stopSelf();
	}

	@SuppressWarnings("deprecation") public final void startForegroundCompat(int type, String text, boolean stoppable) {
		Notification notification = buildNotification(text, stoppable);
		// Types need Android 10 or later, so older versions pass 0.
		int foregroundType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? type : 0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) startForeground(NOTIFICATION_ID, notification, foregroundType);
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(NOTIFICATION_ID, notification, foregroundType);
		else startForeground(NOTIFICATION_ID, notification);
	}

	public final Notification buildNotification(String contentText, boolean stoppable) {
		Notification.Builder builder = new Notification.Builder(this, CHANNEL_ID);
		builder.setSmallIcon(R.drawable.ic_padlock);
		builder.setColor(0xFFB65331);
		builder.setContentTitle("拾词 · 视频取词");
		builder.setContentText(contentText);
		// Tapping opens VideoWordsActivity; request codes 0, 1 and 2 keep the three PendingIntents
		// apart.
		builder.setContentIntent(PendingIntent.getActivity(this, 0,
				new Intent(this, VideoWordsActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
						| Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_IMMUTABLE
						| PendingIntent.FLAG_UPDATE_CURRENT));
		builder.setOnlyAlertOnce(true);
		// Ongoing and showing cancel while any job runs; the stop action appears only while
		// recording.
		builder.setOngoing(stoppable || importing || transcribing);
		builder.setAutoCancel(!stoppable && !importing && !transcribing);
		if (stoppable && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
		if (stoppable) builder.addAction(new Notification.Action.Builder(null, "结束截取", PendingIntent.getService(this, 1,
				new Intent(this, VideoAudioService.class).setAction("video.stop"),
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)).build());
		if (stoppable || importing || transcribing) builder.addAction(new Notification.Action.Builder(null, "取消",
				PendingIntent.getService(this, 2, new Intent(this, VideoAudioService.class)
						.setAction("video.cancel"),
						PendingIntent.FLAG_IMMUTABLE
								| PendingIntent.FLAG_UPDATE_CURRENT)).build());
		return builder.build();
	}

	public final void updateProgress() {
		// The tick loop ends once the capture session is gone.
		if (capture.session == null) return;
		getSystemService(NotificationManager.class).notify(NOTIFICATION_ID,
				buildNotification("正在截取 · " + elapsedSeconds() + " / "
						+ maxSeconds + " 秒", true));
		notifyListeners();
		handler.postDelayed(() -> updateProgress(), 1000);
	}

	public final void stopProjection() {
		// Cleared before stop(), so a second call finds null; exceptions from stop() are ignored.
		MediaProjection current = projection;
		projection = null;
		if (current != null) try { current.stop(); } catch (Exception ignored) {}
	}

	@Override public final void onDestroy() {
		// Bumped so any result arriving after destruction carries an outdated id.
		generation += 1;
		handler.removeCallbacksAndMessages(null);
		if (capture.session != null) {
			capture.session.stopRequested = true;
			capture.stop();
			capture.session = null;
		}
		// Both executors are shut down with interruption, so queued work is dropped.
		speech.close();
		importing = false;
		transcribing = false;
		stopProjection();
		executor.shutdownNow();
		// Checked so a newer instance is not cleared by an older one's destruction.
		if (instance == this) instance = null;
		notifyListeners();
		super.onDestroy();
	}
}
