/*
 * Single click listener that dispatches on kind to one of several targets: running a task,
 * toggling a checkbox, clearing a text field, refreshing, toggling password visibility, or
 * starting a camera capture. The camera branch checks that the app is idle, prepares a file in the
 * cache and shares it through FileProvider. It then launches the camera app for a result. The
 * target's type must match kind, since each branch casts it.
 */
package app.ui;

import android.content.ClipData;
import android.content.Intent;
import android.os.SystemClock;
import android.text.Editable;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.briveren.app.MainActivity;
import com.briveren.app.ReviewShareActivity;

import java.io.File;
import java.io.IOException;

import textfield.ClearableField;
import textfield.PasswordField;
import textfield.RefreshTask;
import widget.MixedLanguageCheckBox;

public final class ActionClickListener3 implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public ActionClickListener3(int kind, Object obj) {
        this.kind = kind;
        this.target = obj;
    }

    @Override
    public final void onClick(View view) {
        Object obj = this.target;
        switch (this.kind) {
            case 0:
                ((ProviderFormUpdater) obj).run();
                return;
            case 1:
                RecordingUiCallback uiCallback = (RecordingUiCallback) obj;
                MainActivity mainActivity = uiCallback.activity;
                // Camera capture starts only while the activity is resumed and no voice query is
                // active, stopping or waiting for permission.
                if (!mainActivity.resumed) {
                    return;
                }
                VoiceQueryController controller = mainActivity.speechController;
                if (controller.active || controller.stopPending || controller.awaitingPermission) {
                    return;
                }
                // Taps within 600 ms of the last accepted one are ignored; taps at 1000 ms and
                // 1400 ms elapsed time start only one capture.
                if (SystemClock.elapsedRealtime() - mainActivity.pendingTimestamp <= 600) {
                    return;
                }
                mainActivity.pendingTimestamp = SystemClock.elapsedRealtime();
                mainActivity.saveScrollPosition();
                mainActivity.speechController.dismissAll();
                MetricsQueue.getInstance(mainActivity).track("capture_start", "source", "camera");
                Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
                // resolveActivity returns null when no installed app handles the capture intent.
                if (intent.resolveActivity(mainActivity.getPackageManager()) == null) {
                    ToastUtil.showToast(mainActivity, "\u8fd9\u53f0\u624b\u673a\u6ca1\u6709\u53ef\u7528\u7684\u76f8\u673a\u5e94\u7528");
                    return;
                }
                try {
                    File file = new File(mainActivity.getCacheDir(), "photos");
                    // The photos directory must exist or be creatable; otherwise the IOException
                    // leads to the catch below.
                    if (!file.isDirectory() && !file.mkdirs()) {
                        throw new IOException();
                    }
                    // Remove captures older than one day
                    File[] files = file.listFiles();
                    if (files != null) {
                        for (File f : files) {
                            if (f.lastModified() < System.currentTimeMillis() - 86400000L) {
                                f.delete();
                            }
                        }
                    }
                    // A new, uniquely named file for each capture, which the camera app is asked
                    // to write into.
                    File createTempFile = File.createTempFile("capture-", ".jpg", file);
                    StringBuilder sb = new StringBuilder();
                    sb.append(mainActivity.getPackageName());
                    sb.append(".photos");
                    // The authority is the package name plus .photos and must match a FileProvider
                    // declared for the app, or getUriForFile throws.
                    mainActivity.pendingPhotoUri = FileProvider.getUriForFile(mainActivity, sb.toString(), createTempFile);
                    intent.putExtra("output", mainActivity.pendingPhotoUri);
                    // Putting the URI in ClipData as well as the output extra lets the grant flags
                    // apply to it.
                    ClipData newRawUri = ClipData.newRawUri("\u62cd\u7167\u53d6\u8bcd", mainActivity.pendingPhotoUri);
                    intent.setClipData(newRawUri);
                    // 3 combines FLAG_GRANT_READ_URI_PERMISSION and
                    // FLAG_GRANT_WRITE_URI_PERMISSION so the camera app may write the file.
                    intent.addFlags(3);
                    // The result returns to the activity with request code 17, with
                    // pendingPhotoUri naming the file.
                    mainActivity.startActivityForResult(intent, 17);
                    return;
                } catch (Exception e) {
                    // Whatever pendingPhotoUri holds is deleted and cleared before the user is
                    // told the camera could not open.
                    mainActivity.deleteCapturedPhoto(mainActivity.pendingPhotoUri);
                    mainActivity.pendingPhotoUri = null;
                    ToastUtil.showToast(mainActivity, "\u65e0\u6cd5\u6253\u5f00\u76f8\u673a\uff0c\u8bf7\u91cd\u8bd5\u6216\u9009\u62e9\u76f8\u518c\u56fe\u7247");
                    return;
                }
            case 2:
                int tabIndex = MainActivity.defaultTab;
                ((MainActionTask) obj).run();
                return;
            case 3:
                int tabIndex2 = MainActivity.defaultTab;
                ((MixedLanguageCheckBox) obj).toggle();
                return;
            case 4:
                ((ReviewShareActivity) obj).wordsCheckBox.toggle();
                return;
            case 5:
                ((ControllerTask) obj).run();
                return;
            case 6:
                ((com.google.android.material.datepicker.l_2) obj).I();
                throw null;
            case 7:
                ClearableField clearableField = (ClearableField) obj;
                // The editable is cleared in place, then refresh updates the field's own state.
                if (clearableField.input != null) {
                    Editable text = clearableField.input.getText();
                    if (text != null) {
                        text.clear();
                    }
                    clearableField.refresh();
                }
                return;
            case 8:
                RefreshTask refreshTask = (RefreshTask) obj;
                refreshTask.refresh();
                return;
            default:
                PasswordField passwordField = (PasswordField) obj;
                if (passwordField.view != null) {
                    // The cursor is saved because changing the transformation method resets the
                    // selection; -1 means no selection, so nothing is restored then.
                    int cur = passwordField.view.getSelectionEnd();
                    TextView tv = passwordField.view;
                    // Text counts as hidden only while a PasswordTransformationMethod is applied;
                    // each click swaps between that and none.
                    boolean isHidden = tv != null && tv.getTransformationMethod() instanceof PasswordTransformationMethod;
                    if (isHidden) {
                        passwordField.view.setTransformationMethod(null);
                    } else {
                        passwordField.view.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    }
                    if (cur >= 0) {
                        passwordField.view.setSelection(cur);
                    }
                    passwordField.refresh();
                }
        }
    }
}
