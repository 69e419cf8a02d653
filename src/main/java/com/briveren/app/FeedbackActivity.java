/*
 * Shows the feedback form, keeps an unsent draft in a private preferences file, and switches to a
 * receipt card once a submission succeeds. onCreate opens the preferences before building the
 * views, because buildUi fills the chips, text fields and checkbox from saved values. onPause
 * writes the draft back through saveDraft. handleSubmitResult wipes the file and stores only the
 * receipt id, so a later launch shows the receipt instead of the form. The submitted flag is what
 * stops saveDraft from writing the draft back after success.
 */
package com.briveren.app;

import app.ui.BasePageActivity;
import app.ui.FeedbackPayload;
import app.ui.FeedbackTask;
import app.ui.LingoHelpers;
import app.ui.MetricsQueue;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 反馈与建议页：分类、具体描述、可选联系方式和可选设备信息。
 * 草稿仅保存在本机，提交成功后清除并显示反馈编号。
 */
public final class FeedbackActivity extends BasePageActivity {
    public static final int NO_FLAGS = 0;
    /**
     * One file holds both the draft keys and the receipt keys, so clear() on success removes the
     * whole draft at once.
     */
    private static final String PREFS_NAME = "feedback_draft_v1";

    /**
     * Built once in the constructor and kept for the activity's lifetime.
     */
    public final OkHttpClient httpClient;

    public SharedPreferences prefs;

    public String category = "bug";
    public EditText messageInput;
    public EditText contactInput;
    public CheckBox attachDeviceCheckBox;

    public LinearLayout formLayout;
    public LinearLayout receiptLayout;
    public TextView statusText;
    public MaterialButton submitButton;

    /**
     * If set, it is cancelled in onDestroy.
     */
    public Call pendingRequest;
    /**
     * Volatile because handleSubmitResult may set it off the main thread while saveDraft reads it
     * on the main thread.
     */
    public volatile boolean submitted;
    public boolean draftLoaded;

    /**
     * Passes durations of 10, 20 and 25 seconds to the builder and clears three of its flags
     * before building httpClient.
     */
    public FeedbackActivity() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        TimeUnit unit = TimeUnit.SECONDS;
        builder.connectTimeout(10L, unit);
        builder.readTimeout(20L, unit);
        builder.callTimeout(25L, unit);
        builder.followRedirects(false);
        builder.followSslRedirects(false);
        builder.retryOnConnectionFailure(false);
        httpClient = builder.build();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before buildUi, which reads the saved category, message, contact and attach
        // values from it.
        prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        setUpPage("反馈与建议");
        buildUi();

        // 回显上次的反馈编号，只接受 UUID 形态。
        if (prefs.getBoolean("show_receipt", false)) {
            String receipt = prefs.getString("last_receipt", "");
            // Only a string of exactly 36 characters drawn from lowercase hex digits and hyphens
            // is shown; anything else leaves the form visible.
            if (receipt.matches("[0-9a-f-]{36}")) {
                // Set before showing the receipt, so the next onPause skips saveDraft and never
                // writes an empty draft over the receipt keys.
                submitted = true;
                showReceipt(receipt);
            }
        }
    }

    @Override
    public final void onDestroy() {
        if (pendingRequest != null) {
            pendingRequest.cancel();
        }
        super.onDestroy();
    }

    @Override
    public final void onPause() {
        // Runs before super so the draft is saved whenever the page leaves the foreground, not
        // only when it closes.
        saveDraft();
        super.onPause();
    }

    /**
     * Builds the form and an empty, hidden receipt card under contentLayout; statusText sits
     * outside formLayout, so it stays visible when showReceipt hides the form.
     */
    private void buildUi() {
        LingoHelpers.addFullWidthView(contentLayout,
                LingoHelpers.createSerifText(this, "Make it better, together.", 25));
        LingoHelpers.addSpacer(contentLayout, 12);
        LingoHelpers.addFullWidthView(contentLayout,
                LingoHelpers.createTextView(this,
                        "哪里不顺手，或希望拾词多做一点什么？\n留下具体场景，能帮助我们更快找到问题。",
                        14,
                        0xFF6B716B,
                        false));
        LingoHelpers.addSpacer(contentLayout, 24);

        formLayout = LingoHelpers.createVerticalLayout(this);
        LingoHelpers.addFullWidthView(contentLayout, formLayout);

        ChipGroup chipGroup = new ChipGroup(this);
        chipGroup.setSingleSelection(true);
        chipGroup.setSelectionRequired(true);

        // 动态生成 Chip（把 3 个分类遍历出来生成）
        String[] chipTexts = {"遇到问题", "功能建议", "其他"};
        String[] chipValues = {"bug", "idea", "other"};
        // The saved value becomes the starting category, with "bug" when no draft exists.
        String savedCategory = prefs.getString("category", "bug");
        category = savedCategory;

        for (int i = 0; i < chipTexts.length; i++) {
            Chip chip = new Chip(this, null);
            chip.setId(View.generateViewId()); // 自动生成唯一 ID
            chip.setText(chipTexts[i]);
            chip.setCheckable(true);
            // Exactly one chip starts checked when the saved value is one of the three; for
            // example, a saved "idea" checks the second chip.
            chip.setChecked(chipValues[i].equals(savedCategory));

            final String value = chipValues[i];
            // Each chip's handler is given its own value, so checking a chip can report "bug",
            // "idea" or "other".
            // Only the chip being checked writes its category; the uncheck of the previous chip is
            // ignored, so the last checked chip wins.
            chip.setOnCheckedChangeListener((button, isChecked) -> {
                if (isChecked) category = value;
            });
            chipGroup.addView(chip);
        }
        LingoHelpers.addFullWidthView(formLayout, chipGroup);
        LingoHelpers.addSpacer(formLayout, 16);

        LingoHelpers.addFullWidthView(formLayout, LingoHelpers.createTextView(this, "具体描述", 13, 0xFF242923, true));
        LingoHelpers.addSpacer(formLayout, 10);
        // The description is capped at 3000 characters and the contact at 160 by the length filter
        // in createInputField.
        messageInput = createInputField(
                3000, "例如：在哪个页面、做了什么、预期发生什么？", true);
        messageInput.setText(prefs.getString("message", ""));
        LingoHelpers.addFullWidthView(formLayout, messageInput);
        LingoHelpers.addSpacer(formLayout, 20);

        LingoHelpers.addFullWidthView(formLayout,
                LingoHelpers.createTextView(this, "联系方式 · 选填", 13, 0xFF242923, true));
        LingoHelpers.addSpacer(formLayout, 10);
        contactInput = createInputField(
                160, "邮箱或微信号，方便进一步沟通", false);
        contactInput.setText(prefs.getString("contact", ""));
        LingoHelpers.addFullWidthView(formLayout, contactInput);
        LingoHelpers.addSpacer(formLayout, 16);

        attachDeviceCheckBox = new CheckBox(this);
        attachDeviceCheckBox.setText("附带设备信息，帮助排查");
        attachDeviceCheckBox.setTextSize(13);
        attachDeviceCheckBox.setTextColor(0xFF242923);
        // Restoring the checkbox also decides the hint's starting visibility below.
        attachDeviceCheckBox.setChecked(prefs.getBoolean("attach", false));
        LingoHelpers.addFullWidthView(formLayout, attachDeviceCheckBox);

        View deviceHintText = LingoHelpers.createTextView(this,
                "将附带：拾词 " + BuildConfig.VERSION_NAME
                        + " · Android API " + Build.VERSION.SDK_INT
                        + " · " + Build.MANUFACTURER + " " + Build.MODEL,
                12, 0xFF6B716B, false);
        // The hint is visible only while the box is checked; the listener below receives the hint
        // view.
        deviceHintText.setVisibility(attachDeviceCheckBox.isChecked() ? View.VISIBLE : View.GONE);
        attachDeviceCheckBox.setOnCheckedChangeListener((button, checked) ->
                deviceHintText.setVisibility(checked ? View.VISIBLE : View.GONE));
        LingoHelpers.addFullWidthView(formLayout, deviceHintText);

        LingoHelpers.addSpacer(formLayout, 16);
        LingoHelpers.addFullWidthView(formLayout, LingoHelpers.createTextView(this,
                "只有点击提交才发送以上内容。不会自动附带截图、录音、生词本或 API Key；请勿在描述中粘贴密码或密钥。草稿仅保存在本机，提交成功后清除。",
                12, 0xFF6B716B, false));
        LingoHelpers.addSpacer(formLayout, 8);

        LingoHelpers.addFullWidthView(formLayout, LingoHelpers.createTextButton(
                this, "查看隐私与数据说明  ↗", new FeedbackTask(this, 0)));

        LingoHelpers.addSpacer(formLayout, 16);
        // FeedbackTask with code 1 is the submit action; codes 2 and 3 are used on the receipt
        // card.
        submitButton = LingoHelpers.createMaterialButton(this, "提交反馈", true, new FeedbackTask(this, 1));
        LingoHelpers.addFullWidthView(formLayout, submitButton);

        statusText = LingoHelpers.createTextView(this, "", 13, 0xFFB65331, false);
        // Marked as a live region so status updates are announced without taking focus.
        statusText.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        LingoHelpers.addSpacer(contentLayout, 14);
        LingoHelpers.addFullWidthView(contentLayout, statusText);

        receiptLayout = LingoHelpers.createCardBackground(this, 0xFFEFF4EF);
        // Hidden until showReceipt fills and reveals it.
        receiptLayout.setVisibility(View.GONE);
        LingoHelpers.addFullWidthView(contentLayout, receiptLayout);
    }

    /**
     * On success it sets submitted first and then replaces every saved key with last_receipt and
     * show_receipt. On failure, when receiptId is null, the draft is left untouched. Either way,
     * the rest of the handling is posted to the main thread with both values.
     */
    public static void handleSubmitResult(final FeedbackActivity activity, final String receiptId, final String error) {
        if (receiptId != null) {
            synchronized (activity) {
                activity.submitted = true;
                // 成功：清掉草稿(含正文)，只留回执编号
                activity.prefs.edit().clear()
                        .putString("last_receipt", receiptId)
                        .putBoolean("show_receipt", true)
                        .apply();
            }
        }
        activity.runOnUiThread(() -> activity.showSubmitResult(receiptId, error));
    }

    /**
     * The result on the main thread. The activity may be gone by then, so nothing is touched once
     * it is destroyed or finishing. A null receipt means the submission failed: the form is
     * unlocked for another try and error is the status text shown.
     */
    private void showSubmitResult(String receiptId, String error) {
        if (isDestroyed() || isFinishing()) return;
        draftLoaded = false;
        pendingRequest = null;
        if (receiptId == null) {
            submitButton.setEnabled(true);
            submitButton.setText("重试提交");
            messageInput.setEnabled(true);
            contactInput.setEnabled(true);
            attachDeviceCheckBox.setEnabled(true);
            statusText.setText(error);
        } else {
            // On success the event is recorded before the receipt is shown.
            MetricsQueue.getInstance(this).track("feedback_submitted", null, null);
            showReceipt(receiptId);
        }
    }

    /**
     * Builds a styled text field whose input type, line count and single-line mode depend on
     * multiLine.
     */
    public final EditText createInputField(int maxLength, String hint, boolean multiLine) {
        EditText inputField = LingoHelpers.createInputField(this, hint);
        inputField.setTextSize(15);
        inputField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        inputField.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        // Framework state saving is turned off, so the text is restored only from the draft
        // preferences.
        inputField.setSaveEnabled(false);
        // The base type is TYPE_CLASS_TEXT; multi-line input adds two more flags, and single-line
        // input adds TYPE_TEXT_VARIATION_EMAIL_ADDRESS instead.
        int flags = InputType.TYPE_CLASS_TEXT;
        if (multiLine) {
            flags = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                    | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
        }
        if (!multiLine) {
            flags |= InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
        }
        inputField.setInputType(flags);
        inputField.setGravity(Gravity.TOP | Gravity.START);
        inputField.setMinLines(multiLine ? 6 : 1);
        if (!multiLine) {
            inputField.setSingleLine(true);
        }
        inputField.setBackground(LingoHelpers.createRoundedDrawable(this, 0xFFFFFFFF, 14f));
        LingoHelpers.setUniformPadding(inputField, 14);
        return inputField;
    }

    /**
     * Returns null when the box is unchecked, so callers must handle a missing object; otherwise
     * it returns the same three values shown in the hint text.
     */
    public final JSONObject buildDeviceInfo() throws JSONException {
        if (!attachDeviceCheckBox.isChecked()) {
            return null;
        }
        return new JSONObject()
                .put("app_version", BuildConfig.VERSION_NAME)
                .put("android_api", Build.VERSION.SDK_INT)
                .put("device_model", Build.MANUFACTURER + " " + Build.MODEL);
    }

    public final synchronized void saveDraft() {
        // Skips saving after a successful submission, and also before the input fields exist.
        if (submitted || messageInput == null) {
            return;
        }
        // If either text matches FeedbackPayload.secretPattern anywhere, that whole field is saved
        // as an empty string rather than just the matching part.
        String messageText = messageInput.getText().toString();
        String contactText = contactInput.getText().toString();
        // 匹配敏感内容的文本不写入草稿
        prefs.edit()
                .putString("category", category)
                .putString("message", FeedbackPayload.secretPattern.matcher(messageText).find() ? "" : messageText)
                .putString("contact", FeedbackPayload.secretPattern.matcher(contactText).find() ? "" : contactText)
                .putBoolean("attach", attachDeviceCheckBox.isChecked())
                .apply();
    }

    /**
     * Hides the form and rebuilds the receipt card with the id, a copy button and two follow-up
     * actions.
     */
    public final void showReceipt(String receiptId) {
        formLayout.setVisibility(View.GONE);
        statusText.setText("");
        receiptLayout.setVisibility(View.VISIBLE);
        // Clearing the card first means repeated calls never stack duplicate views.
        receiptLayout.removeAllViews();

        LingoHelpers.addFullWidthView(receiptLayout,
                LingoHelpers.createTextView(this, "谢谢，反馈已收到。", 20, 0xFF476858, true));
        LingoHelpers.addSpacer(receiptLayout, 12);
        LingoHelpers.addFullWidthView(receiptLayout,
                LingoHelpers.createTextView(this, "反馈编号", 12, 0xFF6B716B, false));
        LingoHelpers.addSpacer(receiptLayout, 6);

        TextView receiptText = LingoHelpers.createTextView(this, receiptId, 13, 0xFF242923, false);
        receiptText.setTextIsSelectable(true);
        LingoHelpers.addFullWidthView(receiptLayout, receiptText);
        LingoHelpers.addSpacer(receiptLayout, 16);

        LingoHelpers.addFullWidthView(receiptLayout,
                LingoHelpers.createMaterialButton(this, "复制反馈编号", false, () -> copyReceipt(receiptId)));
        LingoHelpers.addSpacer(receiptLayout, 8);
        LingoHelpers.addFullWidthView(receiptLayout,
                LingoHelpers.createTextButton(this, "再写一条反馈", new FeedbackTask(this, 2)));
        LingoHelpers.addFullWidthView(receiptLayout,
                LingoHelpers.createTextButton(this, "返回设置", new FeedbackTask(this, 3)));
    }

    private void copyReceipt(String receiptId) {
        ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("拾词反馈编号", receiptId));
        statusText.setText("反馈编号已复制");
    }
}
