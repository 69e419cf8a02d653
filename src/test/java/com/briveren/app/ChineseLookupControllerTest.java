package com.briveren.app;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ChineseLookupControllerTest {
    private static TextView withText(AlertDialog dialog, String prefix) {
        for (View v : Host.views(dialog.getWindow().getDecorView())) {
            if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(prefix)) return (TextView) v;
        }
        throw new AssertionError("no view reading " + prefix);
    }

    @Test public void typedChineseQueryFindsTheEnglishAndSavesIt() throws Exception {
        Host.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WordStore store = new WordStore(activity);
        Speaker speaker = new Speaker(activity);
        int[] refreshed = {0};
        ChineseLookupController controller = new ChineseLookupController(activity, new LanguageEngine(activity), store, speaker,
                () -> {}, () -> refreshed[0]++, () -> {});
        View action = controller.createFloatingAction();
        activity.setContentView(action);
        for (View v : Host.views(action)) if ("按住说话，松开发送，上滑取消；点按输入中英查词".contentEquals(String.valueOf(v.getContentDescription()))) v.performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog input = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        for (View v : Host.views(input.getWindow().getDecorView())) if (v instanceof EditText) ((EditText) v).setText("贴纸的英文怎么说");
        input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog result = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        withText(result, "中译英 · 贴纸");
        Host.await(() -> withText(result, "加入生词本").isEnabled());
        withText(result, "sticker");
        withText(result, "加入生词本").performClick();
        List<WordStore.Word> saved = store.list("sticker", 0);
        assertEquals(1, saved.size());
        assertEquals("贴纸", saved.get(0).meaning);
        assertEquals("输入查词 · 中译英", saved.get(0).source);
        result.dismiss();
        ShadowLooper.idleMainLooper();
        assertEquals(1, refreshed[0]);
        speaker.close();
    }
}
