/*
 * Keeps a small persisted queue of analytics events, gated by an opt-in flag stored in
 * preferences, and hands delivery to a single background scheduler. Construction loads the saved
 * queue and discards it when tracking is off or the stored queue version differs, then writes both
 * back. track appends an event, trims the queue and schedules a flush. reset rewrites the opt-in
 * state and wipes the queue, and on first enable it creates an id and a token. The scheduled,
 * flushing and closed flags are read under this object's lock by scheduleFlush, reset and track.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import app.animation.MultiTaskRunnable;
import app.net.ClientBuilder;
import app.net.HttpClient;
import app.task.ActiveJob;

import java.security.SecureRandom;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MetricsQueue {
	public static MetricsQueue instance;
	public final SharedPreferences prefs;
	public final HttpClient client;
	public final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
	public final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Current events, oldest first; track and reset replace the whole array rather than editing it
	 * in place.
	 */
	public JSONArray queue;
	public volatile String userId = "";
	public boolean scheduled;
	public boolean flushing;
	public boolean closed;
	public int pendingCount;
	public ActiveJob listener;

	public MetricsQueue(Context context) {
		ClientBuilder builder = new ClientBuilder();
		builder.connectTimeout(8L, TimeUnit.SECONDS);
		builder.readTimeout(12L, TimeUnit.SECONDS);
		builder.callTimeout(20L, TimeUnit.SECONDS);
		builder.followRedirects = false;
		builder.followSslRedirects = false;
		builder.retryOnConnectionFailure = false;
		client = new HttpClient(builder);
		prefs = context.getSharedPreferences("product_metrics_v1", Context.MODE_PRIVATE);
		try {
			String text = prefs.getString("queue", "[]");
			// Text longer than 65536 characters is never parsed and starts an empty queue;
			// malformed JSON lands in the catch and does the same.
			queue = text.length() <= 65536 ? new JSONArray(text) : new JSONArray();
		} catch (Exception ignored) {
			queue = new JSONArray();
		}
		// A stored version that differs from the fixed one, including none at all on first run,
		// drops whatever was loaded.
		if (!isEnabled() || !"0.21.12".equals(prefs.getString("queue_version", ""))) {
			queue = new JSONArray();
		}
		prefs.edit().putString("queue_version", "0.21.12").putString("queue", queue.toString()).apply();
	}

	public static synchronized MetricsQueue getInstance(Context context) {
		if (instance == null) {
			instance = new MetricsQueue(context.getApplicationContext());
		}
		return instance;
	}

	public synchronized boolean isEnabled() {
		return prefs.getBoolean("enabled", false);
	}

	public synchronized boolean hasId() {
		return !prefs.getString("id", "").isEmpty();
	}

	public void saveQueue() {
		prefs.edit().putString("queue", queue.toString()).apply();
	}

	public synchronized void scheduleFlush(int delaySeconds) {
		// At most one flush is pending: calls while one is scheduled or running do nothing, and an
		// empty queue schedules nothing.
		if (!scheduled && !flushing && isEnabled() && queue.length() != 0) {
			scheduled = true;
			executor.schedule(new MultiTaskRunnable(5, this), delaySeconds, TimeUnit.SECONDS);
		}
	}

	public synchronized void reset(boolean enable) {
		if (closed) return;
		if (enable) {
			userId = "";
		}
		pendingCount++;
		if (listener != null) {
			listener.cancel();
		}
		queue = new JSONArray();
		SharedPreferences.Editor editor = prefs.edit()
			.putBoolean("enabled", enable)
			.putBoolean("asked", true)
			.putString("queue", "[]")
			.putLong("next", 0);
		// hasId reads the already saved preferences, so an id and token are created only when none
		// was stored before; an existing id survives re-enabling.
		if (enable && !hasId()) {
			byte[] buffer = new byte[32];
			new SecureRandom().nextBytes(buffer);
			StringBuilder sb = new StringBuilder();
			for (byte b : buffer) {
				// Each of the 32 random bytes becomes two lowercase hex digits, giving a
				// 64-character token; masking with 0xff turns a byte of -1 into ff rather than a
				// negative value.
				sb.append(String.format(Locale.ROOT, "%02x", b & 0xff));
			}
			editor.putString("id", java.util.UUID.randomUUID().toString()).putString("token", sb.toString());
		}
		editor.apply();
		if (enable) {
			// Runs after apply, whose in-memory update makes isEnabled already read true here.
			track("app_open", null, null);
		}
	}

	public synchronized void track(String name, String status, String reason) {
		if (!isEnabled() || closed) return;
		try {
			JSONArray next = new JSONArray();
			long now = System.currentTimeMillis() / 1000L;
			// Only the last 99 stored events are scanned, so with the new one the queue holds at
			// most 100; with 150 stored, indexes 51 to 149 are scanned.
			for (int index = Math.max(0, queue.length() - 99); index < queue.length(); index++) {
				JSONObject item = queue.getJSONObject(index);
				// Events more than seven days old are dropped; an event with no at value reads as
				// 0 and is always dropped.
				if (item.optLong("at") >= now - 7 * 24 * 60 * 60) {
					next.put(item);
				}
			}
			next.put(Analytics.buildEvent(now, name, status, reason));
			// The queue is swapped only after the new array is complete, so a failure above leaves
			// the earlier queue unchanged and schedules nothing.
			queue = next;
			saveQueue();
			scheduleFlush(5);
		} catch (Exception ignored) {
		}
	}

}
