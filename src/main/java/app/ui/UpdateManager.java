/*
 * Manages the app's self-update state as a process-wide singleton: release metadata, download
 * flags, progress, and a status text that is shown on registered screens. checkForUpdate and the
 * download path queue their work on one background thread, and notifyState posts a refresh to the
 * main thread. verifyManifest checks signed channel metadata against a bundled RSA key and rejects
 * data that is stale, expired or rolled back. verifyApk checks a downloaded file's size, hash,
 * package identity and signer before it is accepted. The constructor removes a leftover partial
 * download and any ready APK older than a week.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import app.data.ManifestResult;
import app.ui.net.Endpoints;

import com.briveren.app.BuildConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public final class UpdateManager {
	private static final String PUBLIC_KEY = "updates/manifest-public.der";
	public static UpdateManager instance;
	public final OkHttpClient httpClient;
	public final ExecutorService executor = Executors.newSingleThreadExecutor();
	public final Handler mainHandler = new Handler(Looper.getMainLooper());
	public final Context context;
	public final SharedPreferences prefs;
	/**
	 * Screens to refresh; guarded by this object's lock and copied before iteration.
	 */
	public final HashSet listeners = new HashSet();
	public final File readyFile;
	public final File partFile;
	/**
	 * Latest release taken from a manifest; null until one is known, which makes isCompatible
	 * return false.
	 */
	public volatile UpdateManifest release;
	public volatile boolean checking;
	public volatile boolean downloading;
	public volatile boolean cancelled;
	public volatile int progress;
	public volatile String statusMessage = "点击检查，获取可用版本。";
	public volatile Call currentDownload;
	/**
	 * Channel from preferences, defaulting to stable; verifyManifest accepts only stable and
	 * preview.
	 */
	public String channel;

	public UpdateManager(Context context) {
		OkHttpClient.Builder builder = new OkHttpClient.Builder();
		builder.connectTimeout(12L, TimeUnit.SECONDS);
		builder.readTimeout(30L, TimeUnit.SECONDS);
		// A single call may run for up to eight minutes, while each connect or read wait has a
		// much shorter cap.
		builder.callTimeout(8L, TimeUnit.MINUTES);
		builder.followRedirects(false);
		builder.followSslRedirects(false);
		builder.retryOnConnectionFailure(false);
		this.httpClient = builder.build();
		this.context = context;
		this.prefs = context.getSharedPreferences("app_updates_v1", Context.MODE_PRIVATE);
		this.channel = prefs.getString("channel", "stable");
		this.readyFile = new File(context.getFilesDir(), "updates/ready/update.apk");
		this.partFile = new File(context.getFilesDir(), "updates/download.part");
		// Any partial download file left over at startup is removed.
		if (partFile.exists()) {
			partFile.delete();
		}
		// 604800000 ms is seven days, so a ready APK older than that is deleted.
		if (readyFile.exists() && System.currentTimeMillis() - readyFile.lastModified() > 604800000L) {
			readyFile.delete();
		}
	}

	public static synchronized UpdateManager getInstance(Context context) {
		if (instance == null) {
			instance = new UpdateManager(context.getApplicationContext());
		}
		return instance;
	}

	public boolean isCompatible() {
		UpdateManifest manifest = this.release;
		// Requires a release whose versionCode is above the running one and whose minSdk this
		// device meets.
		return manifest != null && manifest.versionCode > BuildConfig.VERSION_CODE && manifest.minSdk <= Build.VERSION.SDK_INT;
	}

	public synchronized void checkForUpdate(Runnable callback) {
		// Returns at once when a check is already flagged.
		if (checking) return;
		checking = true;
		statusMessage = "正在检查更新…";
		notifyState();
		String currentChannel = channel;
		// The channel is read under the lock and handed to the task, so a later change to the
		// field does not affect this check.
		executor.execute(() -> check(currentChannel, callback));
	}

	/** Fetches and verifies the channel's signed manifest; runs on the executor. */
	private void check(String channel, Runnable callback) {
		try {
			Request request = new Request.Builder().url(Endpoints.buildUrl("https://app.example/api/ops/v1/updates/" + channel)).build();
			// The job is stored in currentDownload while the check runs; the finally block below
			// always clears it.
			Call call = httpClient.newCall(request);
			currentDownload = call;
			String envelopeJson;
			try (Response checkResponse = call.execute()) {
				ResponseBody body = checkResponse.body();
				// A failed status or a missing body both go to the catch as an IOException.
				if (!checkResponse.isSuccessful() || body == null) {
					throw new IOException();
				}
				// Reject envelopes larger than 32768 bytes
				if (body.source().request(32769L)) {
					throw new IOException();
				}
				// The content type's charset is used when present, otherwise UTF-8.
				envelopeJson = body.string();
			}

			// Only a verified envelope reaches the preferences and the release field; if
			// verifyManifest throws, the catch runs instead.
			ManifestResult verifiedRelease = verifyManifest(envelopeJson, channel);
			// The highest version is stored per channel under "highest_" plus the channel name,
			// together with the check time and the raw envelope.
			prefs.edit()
					.putLong("highest_".concat(channel), verifiedRelease.highestVersion)
					.putLong("last_check", System.currentTimeMillis())
					.putString("verified_envelope", envelopeJson)
					.apply();
			release = verifiedRelease.manifest;

			// A previously downloaded APK must still match the verified release
			if (readyFile.exists()) {
				try {
					// An existing ready file is kept only if the release is compatible and
					// verifyApk accepts it; any exception here deletes the file.
					if (!isCompatible()) {
						throw new SecurityException();
					}
					verifyApk(readyFile, release);
				} catch (Exception e) {
					readyFile.delete();
				}
			}

			UpdateManifest latest = release;
			// The status messages are checked in order: release needs a newer SDK than the device
			// has, compatible release available, no manifest for the channel, and otherwise
			// already current.
			if (latest != null && latest.minSdk > Build.VERSION.SDK_INT) {
				statusMessage = "新版本需要更高的 Android 版本，当前设备暂不支持。";
			} else if (isCompatible()) {
				statusMessage = "发现新版本 " + release.versionName + "，可查看说明后下载。";
			} else if (verifiedRelease.manifest == null) {
				statusMessage = "该通道暂未发布新的安装包，当前版本可继续使用。";
			} else {
				statusMessage = "当前已是该通道的最新版本。";
			}
			// The tracked outcome is "available" when isCompatible() is true and "current" in
			// every other case.
			MetricsQueue.getInstance(context).track("update_check", "outcome", isCompatible() ? "available" : "current");
		} catch (Exception e) {
			// On any failure the release is cleared, an error status is set, an "error" outcome
			// is tracked, and last_check is still updated.
			release = null;
			statusMessage = "暂时无法获取经过验证的版本信息，请稍后重试。";
			MetricsQueue.getInstance(context).track("update_check", "outcome", "error");
			prefs.edit().putLong("last_check", System.currentTimeMillis()).apply();
		} finally {
			// Whatever the outcome, the in-flight job is cleared, checking is reset, and state
			// listeners are notified before the optional callback is posted to the main handler.
			currentDownload = null;
			checking = false;
			notifyState();
			if (callback != null) {
				mainHandler.post(callback);
			}
		}
	}

	public void notifyState() {
		mainHandler.post(new UpdateTask(this, 2));
	}

	public ManifestResult verifyManifest(String signedMetadata, String requestedChannel) throws IOException, URISyntaxException, InvalidKeyException, NoSuchAlgorithmException, SignatureException, InvalidKeySpecException, JSONException {
		byte[] key;
		try (InputStream stream = context.getAssets().open(PUBLIC_KEY)) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int read;
			while ((read = stream.read(buffer)) != -1) {
				bytes.write(buffer, 0, read);
				// The key asset is read in 1 KB chunks and rejected once it grows past 4096 bytes.
				if (bytes.size() > 4096) throw new IOException();
			}
			key = bytes.toByteArray();
		}
		long now = System.currentTimeMillis() / 1000L;
		String rollbackKey = "highest_" + requestedChannel;
		// highest is the largest sequence stored for this channel, or 0 if none; a manifest with a
		// lower sequence is rejected as a rollback.
		long highest = prefs.getLong(rollbackKey, 0L);
		if (!requestedChannel.equals("stable") && !requestedChannel.equals("preview")) {
			throw new SecurityException("Channel");
		}
		if (signedMetadata.length() > 32768) {
			throw new SecurityException("Metadata too large");
		}
		JSONObject document = new JSONObject(signedMetadata);
		LingoHelpers.checkExactFields(document, "payload signature");
		byte[] payload = Base64.getDecoder().decode(document.getString("payload"));
		byte[] signatureBytes = Base64.getDecoder().decode(document.getString("signature"));
		// The decoded payload is capped at 16384 bytes before its signature is checked.
		if (payload.length > 16384) {
			throw new SecurityException("Payload too large");
		}
		Signature verifier = Signature.getInstance("SHA256withRSA");
		verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key)));
		verifier.update(payload);
		// The signature covers the raw payload bytes, so the payload is parsed as JSON only after
		// it verifies.
		if (!verifier.verify(signatureBytes)) {
			throw new SecurityException("Metadata signature mismatch");
		}
		JSONObject manifest = new JSONObject(new String(payload, StandardCharsets.UTF_8));
		LingoHelpers.checkExactFields(manifest, "schema channel sequence published_at expires_at release");
		long sequence = manifest.getLong("sequence");
		long publishedAt = manifest.getLong("published_at");
		long expiresAt = manifest.getLong("expires_at");
		// With now 1000 and highest 5, a manifest with sequence 5, published_at 1200 and
		// expires_at 2000 passes: 1200 is within 300 s ahead, 2000 has not passed, and the 800 s
		// span is under 31622400 s (366 days). published_at 1400 would fail.
		boolean validMetadata = LingoHelpers.getBoundedInt(manifest, "schema") == 1
			&& requestedChannel.equals(manifest.getString("channel"))
			&& sequence >= 1
			&& sequence >= highest
			&& sequence <= 1000000000000L
			&& publishedAt <= now + 300L
			&& expiresAt >= now
			&& expiresAt > publishedAt
			&& expiresAt - publishedAt <= 31622400L;
		if (!validMetadata) {
			throw new SecurityException("Expired or rolled back channel");
		}
		// A null release field gives a result with no UpdateManifest but still carries the
		// sequence.
		return new ManifestResult(1, sequence, manifest.isNull("release") ? null : new UpdateManifest(manifest.getJSONObject("release")));
	}

	public void verifyApk(File file, UpdateManifest update) throws IOException, NoSuchAlgorithmException {
		// Size is checked first, so a file of the wrong length is rejected before any hashing.
		if (file.length() != update.bytes) {
			throw new SecurityException();
		}
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		try (InputStream stream = new FileInputStream(file)) {
			byte[] buffer = new byte[32768];
			int read;
			while ((read = stream.read(buffer)) != -1) {
				md.update(buffer, 0, read);
			}
		}
		// The hex digest must equal the manifest's sha256 string exactly, and equals compares with
		// case.
		if (!LingoHelpers.bytesToHex(md.digest()).equals(update.sha256)) {
			throw new SecurityException();
		}
		// The flags depend on SDK level, so the signer data read below comes from signingInfo on
		// 28 and later and from signatures before that.
		int flags = Build.VERSION.SDK_INT >= 28 ? 134217728 : 64;
		String archivePath = file.getAbsolutePath();
		Context context = this.context;
		PackageInfo packageInfo = context.getPackageManager().getPackageArchiveInfo(archivePath, flags);
		// The archive must belong to this app's package and carry exactly the manifest's
		// versionCode and versionName.
		boolean packageMatches = packageInfo != null
			&& context.getPackageName().equals(packageInfo.packageName)
			&& packageInfo.versionCode == update.versionCode
			&& update.versionName.equals(packageInfo.versionName);
		if (!packageMatches) {
			throw new SecurityException();
		}
		android.content.pm.Signature[] signatures;
		if (Build.VERSION.SDK_INT >= 28) {
			if (packageInfo.signingInfo == null) {
				signatures = null;
			} else {
				signatures = packageInfo.signingInfo.getApkContentsSigners();
			}
		} else {
			signatures = packageInfo.signatures;
		}
		String trustedSignerHash = Build.VERSION.SDK_INT >= 28
			? "76dc282fd59e3791e7465e3d6373cf7129c174d9347413d6285600bfa9e2758d"
			: "620b7ef23aa83cfa6334d4506e66fc398f96a6ce0e3ff4b45a16da513a20ef49";
		// Exactly one signer is allowed, and the SHA-256 of its certificate must equal the fixed
		// hash for this SDK branch; zero or several signers fail.
		boolean signerMatches = signatures != null
			&& signatures.length == 1
			&& trustedSignerHash.equals(LingoHelpers.bytesToHex(MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray())));
		if (!signerMatches) {
			throw new SecurityException();
		}
	}
}
