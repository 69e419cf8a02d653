/*
 * Builds a scrolling settings dialog where the user picks an AI provider, edits its model name and
 * API key, saves, removes the key, opens the provider's console page, or saves and runs a test
 * translation. The spinner position indexes AiProvider.values(), and each action reads the current
 * provider from it. The load runnable refills the fields from SecureAiSettings after a selection
 * change, save or removal, so the key field comes back blank and only its hint and note say
 * whether a key is stored. Handlers that touch the dialog's own buttons are wired in the show
 * listener; dismissal wipes the key field and runs the caller's refresh callback.
 */
package com.briveren.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.Uri;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;

/** Dialog for choosing an AI provider, saving its model and key, and testing the connection. */
final class AiSettingsDialog {
    static void show(Activity activity, LanguageEngine engine, Runnable refreshed) {
        SecureAiSettings settings = new SecureAiSettings(activity);
        AiProvider[] providers = AiProvider.values();
        LinearLayout box = Ui.column(activity); Ui.pad(box, 24);
        Ui.add(box, Ui.text(activity, "有 Key：优先使用所选大模型\n无 Key：使用 MyMemory 免费翻译", 14, -14407389, false));
        Ui.gap(box, 22);
        Ui.add(box, Ui.text(activity, "服务商", 13, -9735829, false));
        // Labels are built in values() order, so a spinner position maps straight back to
        // providers[position].
        Spinner selector = new Spinner(activity); String[] labels = new String[providers.length];
        for (int i = 0; i < providers.length; i++) labels[i] = providers[i].label;
        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // The saved provider's ordinal is used as the position, which only matches because the
        // labels follow values() order.
        selector.setAdapter(adapter); selector.setContentDescription("选择大模型服务商"); selector.setSelection(settings.selected().ordinal());
        Ui.add(box, selector);
        TextView help = Ui.text(activity, "", 12, -9735829, false); Ui.gap(box, 8); Ui.add(box, help);
        Ui.gap(box, 18); Ui.add(box, Ui.text(activity, "模型", 13, -9735829, false));
        EditText model = Ui.input(activity, "模型名称"); model.setSingleLine(true);
        model.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        Ui.add(box, model);
        TextView reset = Ui.button(activity, "使用默认模型", false, () -> model.setText(providers[selector.getSelectedItemPosition()].defaultModel));
        Ui.add(box, reset);
        Ui.gap(box, 18); Ui.add(box, Ui.text(activity, "API Key", 13, -9735829, false));
        EditText key = Ui.input(activity, "粘贴所选服务商的 API Key");
        key.setSingleLine(true);
        key.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Keeps the key out of autofill and, with setSaveEnabled(false), out of the view's saved
        // instance state.
        key.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        key.setSaveEnabled(false); Ui.add(box, key);
        TextView saved = Ui.text(activity, "", 12, -9735829, false); Ui.gap(box, 8); Ui.add(box, saved);
        Ui.gap(box, 18); TextView status = Ui.text(activity, "保存不发起请求；测试会用所选账户翻译一次 hello。", 12, -9735829, false);
        Ui.add(box, status); Ui.gap(box, 12);
        ScrollView scroll = new ScrollView(activity); scroll.addView(box);
        // The positive button gets a null listener here; its real handler is set after show, so a
        // click runs save and does not close the dialog.
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("大模型翻译").setView(scroll)
                .setPositiveButton("保存", null).setNegativeButton("关闭", null).create();
        // The stored key is never read back: the field is cleared, and the hint and note only
        // report whether one exists.
        Runnable load = () -> {
            AiProvider provider = providers[selector.getSelectedItemPosition()];
            model.setText(settings.model(provider)); key.setText("");
            help.setText(provider.help);
            key.setHint(settings.hasKey(provider) ? "已保存，留空保留；粘贴可替换" : "粘贴所选服务商的 API Key");
            saved.setText(settings.hasKey(provider) ? "本服务已保存 Key，填写内容会替换它。" : "本服务未配置 Key，保存后使用免费翻译。");
        };
        Runnable save = () -> {
            try {
                // An empty key field is passed to save as typed; the hint text from load describes
                // a blank field as keeping the stored key.
                settings.save(providers[selector.getSelectedItemPosition()], model.getText().toString(), key.getText().toString());
                key.setText(""); load.run(); status.setText("已保存 ✓\n" + settings.summary());
            } catch (Exception e) { status.setText(e instanceof IllegalArgumentException || e instanceof IOException
                    ? e.getMessage() : "密钥加密保存失败，请重试"); }
        };
        // The empty action is replaced in the show listener, because the handler must enable and
        // disable the positive button, which is only fetched once the dialog is shown.
        TextView test = Ui.button(activity, "保存并测试连接", false, () -> {});
        Ui.add(box, test); Ui.gap(box, 8);
        TextView remove = Ui.button(activity, "移除本服务 Key，使用免费翻译", false, () -> {
            try { settings.clear(providers[selector.getSelectedItemPosition()]); load.run();
                status.setText("已移除本服务 Key ✓\n现在使用 MyMemory 免费翻译"); }
            catch (IOException e) { status.setText(e.getMessage()); }
        });
        Ui.add(box, remove); Ui.gap(box, 8);
        Ui.add(box, Ui.button(activity, "前往服务商获取 Key", false, () -> {
            try { activity.startActivity(new android.content.Intent(android.content.Intent.ACTION_VIEW,
                    Uri.parse(providers[selector.getSelectedItemPosition()].console))); }
            catch (Exception e) { status.setText("请在浏览器中打开 " + providers[selector.getSelectedItemPosition()].console); }
        }));
        Ui.gap(box, 18); Ui.add(box, Ui.text(activity, "各服务的 Key 分别加密保存在手机，不加入生词导出。查词接收所选词及最多 1,200 字的原句；整句翻译只发送所选句子，最长 600 字符。图片识词和跟读文本对照在本机完成。", 12, -9735829, false));
        selector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Changing provider only reloads the fields; nothing is stored until the user saves.
            @Override public void onItemSelected(AdapterView<?> p, View v, int pos, long id) { load.run(); status.setText("保存后启用当前服务。没有 Key 时使用免费翻译。"); }
            @Override public void onNothingSelected(AdapterView<?> p) { }
        });
        // Clears the key text on every dismissal so it does not stay in the view, then lets the
        // caller refresh.
        dialog.setOnDismissListener(d -> { key.setText(""); refreshed.run(); });
        dialog.setOnShowListener(d -> {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> save.run());
            test.setOnClickListener(v -> {
                try { settings.save(providers[selector.getSelectedItemPosition()], model.getText().toString(), key.getText().toString());
                    load.run();
                    // The test saves first, so it runs against the stored settings; if the saved
                    // snapshot is not ready, no request is sent.
                    if (!settings.snapshot().ready()) { status.setText("请先填写所选服务的 API Key；当前使用免费翻译。"); return; }
                } catch (Exception e) { status.setText(e instanceof IllegalArgumentException || e instanceof IOException
                        ? e.getMessage() : "配置保存失败，请重试"); return; }
                // Every input and action that could change settings is disabled while the request
                // runs, so the test result matches the saved values.
                status.setText("正在测试所选服务…"); selector.setEnabled(false); model.setEnabled(false); key.setEnabled(false);
                test.setEnabled(false); remove.setEnabled(false); reset.setEnabled(false);
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                engine.testAi(new LanguageEngine.Callback<String>() {
                    @Override public void success(String value) { finish(value); }
                    @Override public void failure(String value) { finish(value); }
                    private void finish(String value) {
                        // If the dialog was closed before the callback arrives, its views are left
                        // alone.
                        if (!dialog.isShowing()) return;
                        status.setText(value); selector.setEnabled(true); model.setEnabled(true); key.setEnabled(true);
                        test.setEnabled(true); remove.setEnabled(true); reset.setEnabled(true);
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    }
                });
            });
        });
        // Fills the fields for the initial selection before the dialog appears.
        load.run(); dialog.show();
    }

    private AiSettingsDialog() { }
}
