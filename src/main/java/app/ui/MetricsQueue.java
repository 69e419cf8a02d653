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

import app.ui.net.Endpoints;

import com.briveren.app.BuildConfig;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MetricsQueue {
	public static MetricsQueue instance;
	public final SharedPreferences prefs;
	public final OkHttpClient client;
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
	public Call activeCall;

	public MetricsQueue(Context context) {
		OkHttpClient.Builder builder = new OkHttpClient.Builder();
		builder.connectTimeout(8L, TimeUnit.SECONDS);
		builder.readTimeout(12L, TimeUnit.SECONDS);
		builder.callTimeout(20L, TimeUnit.SECONDS);
		builder.followRedirects(false);
		builder.followSslRedirects(false);
		builder.retryOnConnectionFailure(false);
		client = builder.build();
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
		if (!isEnabled() || !BuildConfig.VERSION_NAME.equals(prefs.getString("queue_version", ""))) {
			queue = new JSONArray();
		}
		prefs.edit().putString("queue_version", BuildConfig.VERSION_NAME).putString("queue", queue.toString()).apply();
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
			executor.schedule(this::send, delaySeconds, TimeUnit.SECONDS);
		}
	}

	public synchronized void reset(boolean enable) {
		if (closed) return;
		if (enable) {
			userId = "";
		}
		pendingCount++;
		if (activeCall != null) {
			activeCall.cancel();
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
			editor.putString("id", UUID.randomUUID().toString()).putString("token", sb.toString());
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

	/** Uploads one batch of queued events and manages the retry backoff. */
	private void send() {
		synchronized (this) {
			// Clearing scheduled first lets a new flush be scheduled while this one runs; the
			// check below still refuses a second upload while flushing is set.
			scheduled = false;
		}
		JSONArray batch = new JSONArray();
		int code = 0;
		boolean success = false;
		int pendingSnapshot = 0;
		Call call = null;
		synchronized (this) {
			// An upload starts only when none is in flight, the queue is not closed, is enabled
			// and is non-empty, and the backoff time stored under "next" has passed; otherwise
			// call stays null and the method returns without using the network.
			if (!flushing && !closed && isEnabled() && queue.length() != 0 && System.currentTimeMillis() >= prefs.getLong("next", 0L)) {
				String payload;
				try {
					// At most 32 queued events per upload.
					for (int i = 0; i < Math.min(32, queue.length()); i++) {
						batch.put(queue.getJSONObject(i));
					}
					// The payload carries the stored id and token, the platform SDK level and the
					// batch. If reading the queue or building the payload throws, the whole queue
					// is discarded and saved, so a malformed entry cannot block every later flush.
					payload = Analytics.buildPayload(prefs.getString("id", ""), prefs.getString("token", ""), android.os.Build.VERSION.SDK_INT, batch).toString();
				} catch (Exception unused) {
					queue = new JSONArray();
					saveQueue();
					return;
				}
				// pendingCount is snapshotted so that the result block can tell whether the queue
				// changed while the request ran.
				pendingSnapshot = pendingCount;
				flushing = true;
				Request request = new Request.Builder()
						.url(Endpoints.buildUrl("https://metrics.example/api/ops/v1/events"))
						.method("POST", RequestBody.create(payload, MediaType.get("application/json")))
						.build();
				// The job stays in activeCall while the request runs, and flushing stays true until
				// the result block clears both.
				call = activeCall = client.newCall(request);
			}
		}
		if (call == null) {
			return;
		}
		// The request runs synchronously on this thread, outside the lock, so other threads can
		// keep queuing. An IOException leaves the code at 0 and success at false, which leads to
		// the failure branch.
		try (Response response = call.execute()) {
			code = response.code();
			success = response.isSuccessful();
		} catch (IOException unused) {
		}
		synchronized (this) {
			flushing = false;
			activeCall = null;
			// If pendingCount moved during the upload, the queue and the failure count are left
			// as they are and another flush is scheduled.
			if (pendingSnapshot != pendingCount) {
				scheduleFlush(5);
			} else if (success) {
				// Sent events are removed by their "id" value, not by position: a queue of 40
				// sends the first 32, and on success 8 remain for the flush scheduled below.
				HashSet<String> sent = new HashSet<>();
				for (int i = 0; i < batch.length(); i++) {
					sent.add(batch.optJSONObject(i).optString("id"));
				}
				JSONArray remaining = new JSONArray();
				for (int i = 0; i < queue.length(); i++) {
					if (!sent.contains(queue.optJSONObject(i).optString("id"))) {
						remaining.put(queue.optJSONObject(i));
					}
				}
				queue = remaining;
				saveQueue();
				// Success resets the failure count to 0 and clears the backoff time.
				prefs.edit().putInt("failures", 0).putLong("next", 0L).apply();
				scheduleFlush(5);
			} else {
				// Status 400 or 409 drops the entire queue, not just the batch, and the failure
				// count still rises below.
				if (code == 400 || code == 409) {
					queue = new JSONArray();
					saveQueue();
				}
				// Exponential backoff capped at six hours: failures rises by one per failed
				// upload and stops at 8, and the delay is min(21600, 2^failures * 30) seconds.
				int failures = Math.min(8, prefs.getInt("failures", 0) + 1);
				prefs.edit().putInt("failures", failures).putLong("next", System.currentTimeMillis() + (Math.min(21600L, (1 << failures) * 30) * 1000)).apply();
			}
		}
	}

}
