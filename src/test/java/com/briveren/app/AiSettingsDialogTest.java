/*
 * Drives the AI settings dialog under Robolectric with the Host server running. The test picks
 * DeepSeek in the provider spinner and checks that the model field fills in. It then saves a model
 * and key, runs the connection test and waits for its status text to settle.
 */
package com.briveren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AiSettingsDialogTest {
    /**
     * Returns the first TextView whose text starts with the prefix. When none matches it throws an
     * AssertionError, so the test fails with a readable message rather than a
     * NullPointerException.
     */
    private static TextView withText(List<View> views, String prefix) {
        for (View v : views) if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(prefix)) return (TextView) v;
        throw new AssertionError("no view reading " + prefix);
    }

    @Test public void savesDeepSeekAndTestsItThroughTheStandIn() throws Exception {
        Host.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LanguageEngine engine = new LanguageEngine(activity);
        AiSettingsDialog.show(activity, engine, () -> {});
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Collects the dialog's view tree once. The status line and the test button are later
        // found in this same list, so both must exist from the moment the dialog shows.
        List<View> views = Host.views(dialog.getWindow().getDecorView());
        List<EditText> fields = new ArrayList<>();
        Spinner selector = null;
        // Fields are kept in tree order; the test relies on the model field coming first and the
        // key field second.
        for (View v : views) {
            if (v instanceof EditText) fields.add((EditText) v);
            if (v instanceof Spinner) selector = (Spinner) v;
        }
        // Selecting by ordinal assumes the spinner lists providers in AiProvider's declaration
        // order.
        selector.setSelection(AiProvider.DEEPSEEK.ordinal());
        // Idling lets the selection listener run, and that listener fills in the default model
        // checked next.
        ShadowLooper.idleMainLooper();
        assertEquals("deepseek-flash", fields.get(0).getText().toString());
        fields.get(0).setText("deepseek-chat");
        fields.get(1).setText("sk-test");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TextView status = withText(views, "已保存 ✓");
        assertEquals("已保存 ✓\n当前使用 DeepSeek · deepseek-chat", status.getText().toString());
        // After a save the key field is expected to be empty again.
        assertEquals("", fields.get(1).getText().toString());
        withText(views, "保存并测试连接").performClick();
        // Polls until the status no longer begins with "正在测试", meaning the connection test has
        // finished either way.
        Host.await(() -> !status.getText().toString().startsWith("正在测试"));
        assertEquals("连接成功 ✓\nDeepSeek · deepseek-chat\nhello → int. 你好", status.getText().toString());
        assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        engine.close();
    }
}
