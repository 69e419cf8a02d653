/*
 * Runs the software update page: onCreate builds the views, and refreshUi copies the shared
 * UpdateManager's status, checking, downloading, progress, latest manifest and APK file into them.
 * updateListener is registered with the manager only between onStart and onStop, and refreshUi
 * runs again on every start. Installing first re-verifies the stored envelope and checks the
 * downloaded file with verifyApk. It then makes sure the app may install packages and hands a
 * FileProvider URI to the system installer. When that permission is missing, awaitingPermission
 * survives recreation and makes onResume retry the install.
 */
package com.briveren.app;

import app.ui.BasePageActivity;
import app.ui.LingoHelpers;
import app.ui.UpdateActivityRef;
import app.ui.UpdateManager;
import app.ui.UpdateManifest;
import app.ui.UpdateRunnable;
import app.ui.UpdateTask;

import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.materialswitch.MaterialSwitch;

import java.util.Locale;

/**
 * 软件更新中心。安装包须通过校验后才交给系统安装。
 */
public final class UpdateActivity extends BasePageActivity {
	public static final int DEFAULT_FLAG = 0;
	/**
	 * Created once per activity, so onStop removes the same object that onStart added; a fresh
	 * instance in onStop would leave the old one in the list.
	 */
	public final UpdateActivityRef updateListener = new UpdateActivityRef(this);

	public ProgressBar progressBar;
	public ChipGroup channelGroup;
	public TextView statusText;
	public TextView infoText;
	public MaterialButton checkButton;
	public MaterialButton downloadButton;
	public MaterialButton installButton;
	public MaterialButton cancelButton;
	/**
	 * True while the user is on the system permission page; it is written to the saved state under
	 * "permission" so a recreated activity still retries on return.
	 */
	public boolean awaitingPermission;
	public UpdateManager updater;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setUpPage("检查更新");
		updater = UpdateManager.getInstance(this);
		LingoHelpers.addFullWidthView(contentLayout, LingoHelpers.createSerifText(this, "Keep growing.", 28));
		LingoHelpers.addSpacer(contentLayout, 12);
		LingoHelpers.addFullWidthView(contentLayout, LingoHelpers.createTextView(this, "当前版本 " + BuildConfig.VERSION_NAME,
				15, 0xFF242923, true));
		LingoHelpers.addSpacer(contentLayout, 24);

		LinearLayout settings = LingoHelpers.createVerticalLayout(this);
		LingoHelpers.addFullWidthView(contentLayout, settings);
		MaterialSwitch automatic = new MaterialSwitch(this);
		automatic.setText("自动检查新版本");
		automatic.setTextSize(15);
		// With no stored value, automatic checking starts switched on.
		automatic.setChecked(updater.prefs.getBoolean("automatic", true));
		automatic.setOnCheckedChangeListener((button, isChecked) ->
				updater.prefs.edit().putBoolean("automatic", isChecked).apply());
		LingoHelpers.addFullWidthView(settings, automatic);
		LingoHelpers.addFullWidthView(settings, LingoHelpers.createTextView(this,
				"每天至多检查一次，不自动下载或安装。检查仅获取版本清单，不携带统计编号或学习内容。",
				12, 0xFF6B716B, false));

		LingoHelpers.addSpacer(contentLayout, 22);
		LingoHelpers.addFullWidthView(contentLayout, LingoHelpers.createTextView(this, "更新通道", 13, 0xFF6B716B, true));
		LingoHelpers.addSpacer(contentLayout, 8);
		channelGroup = new ChipGroup(this);
		channelGroup.setSingleSelection(true);
		channelGroup.setSelectionRequired(true);
		String[] channels = {"stable", "preview"};
		for (String channel : channels) {
			Chip chip = new Chip(this);
			chip.setId(View.generateViewId());
			chip.setText(channel.equals("stable") ? "正式版" : "体验版");
			chip.setCheckable(true);
			// Only the chip equal to updater.channel starts checked; if the channel is neither
			// "stable" nor "preview", no chip starts checked.
			chip.setChecked(channel.equals(updater.channel));
			chip.setOnCheckedChangeListener((button, isChecked) -> switchChannel(channel, isChecked));
			channelGroup.addView(chip);
		}
		LingoHelpers.addFullWidthView(contentLayout, channelGroup);
		LingoHelpers.addSpacer(contentLayout, 8);
		LingoHelpers.addFullWidthView(contentLayout, LingoHelpers.createTextView(this,
				"正式版只提供已确认发布的版本；体验版用于提前验证新功能，可能仍需调整。",
				12, 0xFF6B716B, false));

		LingoHelpers.addSpacer(contentLayout, 20);
		statusText = LingoHelpers.createTextView(this, "", 14, 0xFFB65331, false);
		statusText.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
		LingoHelpers.addFullWidthView(contentLayout, statusText);
		LingoHelpers.addSpacer(contentLayout, 12);
		infoText = LingoHelpers.createTextView(this, "", 14, 0xFF242923, false);
		LingoHelpers.addFullWidthView(contentLayout, infoText);
		LingoHelpers.addSpacer(contentLayout, 16);
		progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
		progressBar.setMax(100);
		LingoHelpers.addFullWidthView(contentLayout, progressBar);
		LingoHelpers.addSpacer(contentLayout, 16);

		checkButton = LingoHelpers.createMaterialButton(this, "检查更新", true, new UpdateRunnable(this, 0));
		LingoHelpers.addFullWidthView(contentLayout, checkButton);
		LingoHelpers.addSpacer(contentLayout, 10);
		downloadButton = LingoHelpers.createMaterialButton(this, "下载更新", true,
				new UpdateTask(updater, 0));
		LingoHelpers.addFullWidthView(contentLayout, downloadButton);
		LingoHelpers.addSpacer(contentLayout, 10);
		installButton = LingoHelpers.createMaterialButton(this, "安装更新", true,
				new UpdateRunnable(this, 1));
		LingoHelpers.addFullWidthView(contentLayout, installButton);
		LingoHelpers.addSpacer(contentLayout, 10);
		cancelButton = LingoHelpers.createTextButton(this, "取消下载", new UpdateTask(updater, 1));
		LingoHelpers.addFullWidthView(contentLayout, cancelButton);

		LingoHelpers.addSpacer(contentLayout, 20);
		addSection("每次更新，都经过核对",
				"通过 HTTPS 获取签名版本清单，核对安装包大小、SHA-256、包名、版本和发行证书后，"
						+ "才交给 Android 系统安装。需要你允许拾词安装应用并在系统界面确认，"
						+ "覆盖更新保留已有学习数据。下载只在你点击后进行，未完成的文件不用于安装。");
		// Restored before onResume runs, so a pending install resumes even after the activity was
		// recreated.
		if (savedInstanceState != null) awaitingPermission = savedInstanceState.getBoolean("permission");
		refreshUi();
	}

	@Override
	public final void onResume() {
		super.onResume();
		// Cleared first, so a return without the grant does nothing more; the user must tap
		// install again.
		if (awaitingPermission) {
			awaitingPermission = false;
			if (getPackageManager().canRequestPackageInstalls()) installUpdate();
		}
	}

	@Override
	public final void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("permission", awaitingPermission);
	}

	@Override
	public final void onStart() {
		super.onStart();
		// Adds and removes are both done while holding the manager's lock.
		synchronized (updater) {
			updater.listeners.add(updateListener);
		}
		// Changes made while stopped were not delivered, so the views are refreshed here.
		refreshUi();
	}

	@Override
	public final void onStop() {
		synchronized (updater) {
			updater.listeners.remove(updateListener);
		}
		super.onStop();
	}

	/**
	 * Only the chip being checked switches. The switch is ignored while a check is running or for
	 * any channel other than stable or preview, yet refreshUi still runs so the controls show the
	 * channel actually in effect.
	 */
	private void switchChannel(String channel, boolean isChecked) {
		if (!isChecked) return;
		UpdateManager manager = updater;
		synchronized (manager) {
			if (!manager.checking && ("stable".equals(channel) || "preview".equals(channel))) {
				manager.channel = channel;
				manager.release = null;
				// The stored release, last check time, verified envelope and ready file are all
				// reset, so nothing from the previous channel remains.
				manager.prefs.edit().putString("channel", channel).putLong("last_check",
						0L).remove("verified_envelope").apply();
				if (manager.readyFile.exists()) manager.readyFile.delete();
				manager.statusMessage = "已切换，点击检查获取该通道的版本。";
				manager.notifyState();
			}
		}
		refreshUi();
	}

	public final void installUpdate() {
		try {
			// The manifest comes from the stored verified envelope, not from updater.release; a
			// missing envelope is read as an empty string.
			UpdateManifest manifest = (UpdateManifest) updater.verifyManifest(updater.prefs.getString("verified_envelope", ""),
					updater.channel).manifest;
			// Any failed check throws and lands in the catch below: only a versionCode above the
			// running one passes.
			if (manifest == null || manifest.versionCode <= BuildConfig.VERSION_CODE) throw new SecurityException();
			// The downloaded file is checked against the manifest before any install intent is
			// built, including before the permission detour.
			updater.verifyApk(updater.readyFile, manifest);
			// On return from settings, onResume calls this method again, which repeats
			// verification and the file check.
			if (!getPackageManager().canRequestPackageInstalls()) {
				awaitingPermission = true;
				statusText.setText("请在系统页面允许拾词安装应用，返回后继续确认安装。");
				startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
						Uri.parse("package:" + getPackageName())));
				return;
			}
			// The authority must match the FileProvider registration; otherwise getUriForFile
			// throws and the generic failure message is shown.
			Uri apkUri = FileProvider.getUriForFile(this,
					getPackageName() + ".updates", updater.readyFile);
			Intent install = new Intent(Intent.ACTION_VIEW)
					.setDataAndType(apkUri, "application/vnd.android.package-archive")
					.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			// Attaching the URI as ClipData lets FLAG_GRANT_READ_URI_PERMISSION cover it when the
			// activity starts.
			install.setClipData(ClipData.newRawUri("拾词更新安装包", apkUri));
			// Explicit read grants go only to resolved installer activities whose application has
			// FLAG_SYSTEM.
			for (ResolveInfo app : getPackageManager().queryIntentActivities(install, 0)) {
				ActivityInfo activity = app.activityInfo;
				if ((activity.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
					grantUriPermission(activity.packageName, apkUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
			}
			startActivity(install);
		} catch (Exception invalidPackage) {
			statusText.setText("暂时无法安装，请重新检查并下载安装包，或到产品官网下载。");
		}
	}

	public final void refreshUi() {
		// statusText is null until onCreate has built the views, and a late listener call may
		// arrive after destruction.
		if (statusText == null || isDestroyed()) return;
		statusText.setText(updater.statusMessage);
		// While a check runs, the check button, the channel chips and the download and install
		// buttons are disabled.
		checkButton.setEnabled(!updater.checking);
		for (int index = 0; index < channelGroup.getChildCount(); index++) {
			channelGroup.getChildAt(index).setEnabled(!updater.checking);
		}
		UpdateManifest manifest = updater.release;
		StringBuilder info = new StringBuilder();
		// Release details show only for a known and compatible latest manifest; otherwise the text
		// is empty and infoText is hidden.
		if (manifest != null && updater.isCompatible()) {
			info.append(manifest.versionName)
					.append(" · ")
					.append(String.format(Locale.ROOT, "%.1f MB", manifest.bytes / 1_000_000.0));
			for (String note : manifest.notes) info.append("\n• ").append(note);
		}
		infoText.setText(info.toString());
		infoText.setVisibility(info.length() > 0 ? View.VISIBLE : View.GONE);
		// Download and install are mutually exclusive: the APK file's existence picks which one
		// shows.
		downloadButton.setVisibility(updater.isCompatible() && !updater.readyFile.exists()
				? View.VISIBLE : View.GONE);
		downloadButton.setEnabled(!updater.checking);
		installButton.setVisibility(updater.isCompatible() && updater.readyFile.exists() ? View.VISIBLE : View.GONE);
		installButton.setEnabled(!updater.checking);
		// The progress bar and cancel button appear only during a download.
		progressBar.setVisibility(updater.downloading ? View.VISIBLE : View.GONE);
		progressBar.setProgress(updater.progress);
		cancelButton.setVisibility(updater.downloading ? View.VISIBLE : View.GONE);
	}

}
