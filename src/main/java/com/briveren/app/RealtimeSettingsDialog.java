/*
 * Shows a modal form for editing the realtime settings and writes them through RealtimeSettings
 * only when the user taps save. The workspace and model fields start from stored values, while the
 * key field always starts empty, and a blank key on save keeps the stored one. A voice picker
 * reads the model field as typed, and a text watcher re-checks the chosen voice as that text
 * changes. An extra button, shown only when a key is stored, removes that key. The saved callback
 * runs after a successful save or removal so the caller can refresh.
 */
package com.briveren.app;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/** Beijing profile dialog; the key field starts blank and saving never opens a socket. */
final class RealtimeSettingsDialog {
    static void show(Activity activity, Runnable saved) {
        RealtimeSettings settings = new RealtimeSettings(activity);
        LinearLayout box = Ui.column(activity);
        Ui.pad(box, 20);
        Ui.add(box, Ui.text(activity, "百炼 · 北京地域", 16, 0xffb65331, true));
        Ui.gap(box, 8);
        Ui.add(box, Ui.text(activity,
                "点击开始对话后，麦克风声音会实时发送给千问，按百炼用量计费。Key 加密保存在本机，独立于翻译设置。",
                13, 0xff6b716b, false));
        Ui.gap(box, 16);
        TextInputEditText workspace = field(box, "业务空间 ID", settings.workspace(), false);
        Ui.gap(box, 12);
        // For a configured user, the hint says that leaving the field blank keeps the saved key.
        TextInputEditText key = field(box, settings.configured() ? "API Key（留空保留已保存值）" : "API Key", "", true);
        Ui.gap(box, 12);
        TextInputEditText model = field(box, "实时语音模型", settings.model(), false);
        Ui.gap(box, 8);
        Ui.add(box, Ui.text(activity,
                "默认 qwen3.8-omni-flash-realtime。需在同一北京业务空间创建 Key 并开通模型。保存配置不会发起调用。",
                12, 0xff6b716b, false));
        Ui.gap(box, 16);
        Ui.add(box, Ui.text(activity, "对话音色", 13, 0xff6b716b, false));
        // One-element arrays let the lambdas below replace the chosen voice and the open picker,
        // since captured locals must be effectively final.
        String[] selectedVoice = {settings.voice()};
        TextView voice = Ui.button(activity,
                RealtimeVoices.label(settings.model(), selectedVoice[0]) + "  ›", false, () -> {});
        Ui.add(box, voice);
        AlertDialog[] picker = {null};
        View.OnClickListener selectVoice = view -> {
            // The picker uses the model text as currently typed, not the saved model, so its voice
            // list follows unsaved edits.
            String draftModel = model.getText().toString().trim();
            selectedVoice[0] = RealtimeVoices.compatible(draftModel, selectedVoice[0]);
            String[] ids = RealtimeVoices.ids(draftModel);
            picker[0] = new MaterialAlertDialogBuilder(activity)
                    .setBackground(Ui.shape(activity, 0xfffaf9f6, 28))
                    .setTitle("选择对话音色")
                    .setSingleChoiceItems(RealtimeVoices.labels(draftModel),
                            RealtimeVoices.index(draftModel, selectedVoice[0]), (dialog, which) -> {
                                // which is the tapped row, and it indexes ids built for the same
                                // draft model as the labels.
                                selectedVoice[0] = ids[which];
                                voice.setText(RealtimeVoices.label(draftModel, selectedVoice[0]) + "  ›");
                                dialog.dismiss();
                            })
                    .setNegativeButton("关闭", null).create();
            picker[0].show();
        };
        voice.setOnClickListener(selectVoice);
        model.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence value, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence value, int start, int before, int count) {
                // Runs on each keystroke, re-running compatible on the held voice for the edited
                // text and refreshing the label.
                selectedVoice[0] = RealtimeVoices.compatible(value.toString().trim(), selectedVoice[0]);
                voice.setText(RealtimeVoices.label(value.toString().trim(), selectedVoice[0]) + "  ›");
            }

            @Override
            public void afterTextChanged(Editable value) {}
        });
        Ui.add(box, Ui.text(activity,
                "对话音色与查词发音分开保存，下次开始对话生效。美语可选 Aiden / Jennifer，英伦风格可选 Mione。",
                12, 0xff6b716b, false));
        Ui.gap(box, 12);
        TextView status = Ui.text(activity, "", 12, 0xffb65331, false);
        status.setVisibility(View.GONE);
        Ui.add(box, status);
        Ui.add(box, Ui.button(activity, "查看 Key 与业务空间说明", false, () -> {
            try {
                // If no app can open the help page, the exception is caught and a status hint is
                // shown instead.
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                        "https://help.aliyun.com/zh/model-studio/realtime")));
            } catch (Exception ignored) {
                showStatus(status, "请在百炼控制台查看北京地域业务空间 ID");
            }
        }));
        if (settings.configured()) {
            TextView remove = Ui.button(activity, "移除实时语音 Key", false, () -> {});
            remove.setOnClickListener(view -> {
                try {
                    settings.clear();
                    // TextInputLayout keeps its EditText in an inner frame, so the loop walks up
                    // the ancestors to find the layout and reset its hint to the plain label.
                    for (ViewParent parent = key.getParent(); parent != null; parent = parent.getParent()) {
                        if (parent instanceof TextInputLayout) {
                            ((TextInputLayout) parent).setHint("API Key");
                            break;
                        }
                    }
                    // The button hides itself after removal because no key is left to remove.
                    view.setVisibility(View.GONE);
                    saved.run();
                    showStatus(status, "实时语音 Key 已移除");
                } catch (Exception ignored) {
                    showStatus(status, "Key 未能移除，请重试");
                }
            });
            Ui.add(box, remove);
        }
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(box);
        AlertDialog dialog = new MaterialAlertDialogBuilder(activity)
                .setTitle("配置实时语音")
                .setView(scroll)
                .setPositiveButton("保存", null)
                .setNegativeButton("取消", null).create();
        // The positive listener is installed once the dialog is shown, replacing the default one
        // that would dismiss automatically. As a result, a failed save keeps the dialog open and
        // shows the error message.
        dialog.setOnShowListener(shown -> dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setOnClickListener(view -> {
                    try {
                        settings.save(workspace.getText().toString(), model.getText().toString(),
                                key.getText().toString(), selectedVoice[0]);
                        // Clears the typed key before dismissing so it does not linger in the
                        // field.
                        key.setText("");
                        dialog.dismiss();
                        saved.run();
                    } catch (Exception error) {
                        String message = error.getMessage();
                        showStatus(status, message == null ? "配置未保存，请重试" : message);
                    }
                }));
        // Every dismissal, including cancel and back, wipes the key text and closes any open voice
        // picker.
        dialog.setOnDismissListener(shown -> {
            key.setText("");
            if (picker[0] != null) picker[0].dismiss();
        });
        dialog.show();
        if (dialog.getWindow() != null) {
            // FLAG_SECURE blocks screenshots and screen recording of the form while a key can be
            // typed.
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    private static void showStatus(TextView status, String message) {
        status.setText(message);
        status.setVisibility(View.VISIBLE);
    }

    private static TextInputEditText field(LinearLayout box, String hint, String value,
            boolean secret) {
        TextInputLayout field = new TextInputLayout(box.getContext());
        field.setBoxBackgroundMode(TextInputLayout.BOX_BACKGROUND_OUTLINE);
        field.setHint(hint);
        TextInputEditText input = new TextInputEditText(field.getContext());
        input.setTextSize(14);
        input.setSingleLine(true);
        // The key field uses the password variation so its text is masked; the other fields only
        // turn off suggestions.
        input.setInputType(InputType.TYPE_CLASS_TEXT
                | (secret ? InputType.TYPE_TEXT_VARIATION_PASSWORD
                        : InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS));
        // Excludes the field and its descendants from autofill, so the system neither fills nor
        // offers to save these values.
        input.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        input.setText(value);
        field.addView(input, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Ui.add(box, field);
        return input;
    }
}
