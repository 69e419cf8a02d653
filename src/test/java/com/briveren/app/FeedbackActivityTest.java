/*
 * Tests the feedback page against Host's feedback route. The first test picks a category, submits
 * a message padded with spaces, and waits for the receipt. It checks what the service received
 * through FeedbackRoute.submission and copies the receipt number. Other tests cover refusing a
 * short message and opening the privacy page. @Before starts Host and clears MetricsQueue's static
 * instance so each test starts without one.
 */
package com.briveren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.ui.MetricsQueue;

import com.briveren.stubs.FeedbackRoute;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {
    /**
     * Depth-first search for a TextView whose whole text equals the given string; returns null
     * when none matches.
     */
    static TextView find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return (TextView) view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    @Before public void host() throws Exception {
        Host.start();
        MetricsQueue.instance = null;
    }

    @Test public void submitsAndShowsTheReceiptTheServiceAccepted() throws Exception {
        FeedbackActivity page = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        View root = page.getWindow().getDecorView();
        find(root, "功能建议").performClick();
        page.messageInput.setText("  生词本希望能按拼音搜索  ");
        page.contactInput.setText("me@example.com");
        // Ticking the device box is what puts diagnostics, with the app version, into the
        // submission.
        page.attachDeviceCheckBox.performClick();
        page.submitButton.performClick();
        // The form is locked as soon as sending starts.
        assertFalse(page.messageInput.isEnabled());
        // The reply arrives asynchronously, so the loop idles the main looper and sleeps until the
        // receipt shows, giving up after 20 seconds.
        for (long end = System.currentTimeMillis() + 20_000; page.receiptLayout.getVisibility() != View.VISIBLE && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // The receipt saved in prefs is the key for looking up what the route received.
        String receipt = page.prefs.getString("last_receipt", "");
        JSONObject sent = FeedbackRoute.submission(receipt);
        assertEquals("idea", sent.getString("category"));
        // The message is sent trimmed.
        assertEquals("生词本希望能按拼音搜索", sent.getString("message"));
        assertEquals(BuildConfig.VERSION_NAME, sent.getJSONObject("diagnostics").getString("app_version"));
        assertEquals(View.GONE, page.formLayout.getVisibility());
        assertTrue(find(page.receiptLayout, receipt) != null);
        // After success the saved draft message is dropped from prefs.
        assertFalse(page.prefs.contains("message"));

        // Copying puts the receipt number on the clipboard and confirms it in the status text.
        find(page.receiptLayout, "复制反馈编号").performClick();
        ClipboardManager clipboard = (ClipboardManager) page.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(receipt, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("反馈编号已复制", page.statusText.getText().toString());
    }

    @Test public void refusesATooShortMessageBeforeSending() {
        FeedbackActivity page = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        // Trimmed, " 太短了 " is 3 characters, below the minimum of 5, so it is refused.
        page.messageInput.setText(" 太短了 ");
        page.submitButton.performClick();
        assertEquals("请用 5–3000 个字描述问题或建议", page.statusText.getText().toString());
        // No request is made and nothing is saved as pending; the button stays usable.
        assertNull(page.pendingRequest);
        assertFalse(page.prefs.contains("pending"));
        assertTrue(page.submitButton.isEnabled());
    }

    @Test public void opensThePrivacyPageWhoseBackButtonCloses() {
        FeedbackActivity page = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        find(page.getWindow().getDecorView(), "查看隐私与数据说明  ↗").performClick();
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(PrivacyActivity.class.getName(), next.getComponent().getClassName());
        // Robolectric records the started intent without launching it, so the test starts
        // PrivacyActivity with that intent itself.
        PrivacyActivity privacy = Robolectric.buildActivity(PrivacyActivity.class, next).setup().get();
        View root = privacy.getWindow().getDecorView();
        assertTrue(find(root, "隐私与数据") != null);
        assertTrue(find(root, "反馈与联系方式") != null);
        find(root, "‹ 返回").performClick();
        assertTrue(privacy.isFinishing());
    }
}
