/*
 * Runs one of four feedback-screen actions, chosen by mode: opening the privacy page, submitting
 * feedback, clearing stored state and restarting the screen, or closing it. Before sending,
 * submission stores the payload under the "pending" preference. It then posts the payload as JSON
 * through the activity's HttpClient and keeps the job in pendingRequest; the FeedbackReply
 * callback handles the reply.
 */
package app.ui;

import android.content.Intent;

import com.briveren.app.FeedbackActivity;
import com.briveren.app.PrivacyActivity;

import java.io.IOException;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

import app.ui.net.Endpoints;

public final class FeedbackTask implements Runnable {
    public final int mode;
    public final FeedbackActivity activity;

    public FeedbackTask(FeedbackActivity feedbackActivity, int mode) {
        this.mode = mode;
        this.activity = feedbackActivity;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                FeedbackActivity feedbackActivity = this.activity;
                feedbackActivity.getClass();
                feedbackActivity.startActivity(new Intent(feedbackActivity, PrivacyActivity.class));
                return;
            case 1:
                FeedbackActivity feedbackActivity2 = this.activity;
                // draftLoaded is set before the request goes out, so a second tap while sending,
                // or once submitted is set, does nothing.
                if (!feedbackActivity2.draftLoaded && !feedbackActivity2.submitted) {
                    JSONObject payload;
                    try {
                        payload = FeedbackPayload.buildPayload(feedbackActivity2.category, feedbackActivity2.messageInput.getText().toString(), feedbackActivity2.contactInput.getText().toString(), feedbackActivity2.buildDeviceInfo());
                        String pendingJson = feedbackActivity2.prefs.getString("pending", "");
                        JSONObject pending = pendingJson.isEmpty() ? null : new JSONObject(pendingJson);
                        // A changed payload gets a new submission id
                        if (pending != null) {
                            // The stored id is copied in first so that the comparison depends only
                            // on content. Unchanged feedback therefore keeps its id, while an
                            // edited payload gets a fresh random UUID.
                            payload.put("submission_id", pending.getString("submission_id"));
                            if (!payload.toString().equals(pending.toString())) {
                                payload.put("submission_id", UUID.randomUUID().toString());
                            }
                        }
                        feedbackActivity2.saveDraft();
                        // commit writes synchronously and returns false on failure. That becomes
                        // an IOException whose message is shown, and nothing is sent unless the
                        // pending payload was stored.
                        if (!feedbackActivity2.prefs.edit().putString("pending", payload.toString()).commit()) {
                            throw new IOException("无法保存提交状态，请检查手机存储空间");
                        }
                    } catch (Exception e) {
                        // Only IOException messages reach the user. JSON or other errors show a
                        // generic preparation-failure text, and the form stays editable.
                        feedbackActivity2.statusText.setText(e instanceof IOException ? e.getMessage() : "无法准备反馈，请检查内容后重试");
                        return;
                    }
                    feedbackActivity2.draftLoaded = true;
                    // Locks the form so the payload being sent cannot be edited while it is in
                    // flight.
                    feedbackActivity2.submitButton.setEnabled(false);
                    feedbackActivity2.submitButton.setText("正在提交…");
                    feedbackActivity2.messageInput.setEnabled(false);
                    feedbackActivity2.contactInput.setEnabled(false);
                    feedbackActivity2.attachDeviceCheckBox.setEnabled(false);
                    feedbackActivity2.statusText.setText("");
                    OkHttpClient httpClient = feedbackActivity2.httpClient;
                    Request.Builder builder = new Request.Builder();
                    builder.url(Endpoints.buildUrl("https://feedback.example/api/v1/feedback"));
                    String body = payload.toString();
                    builder.method("POST", RequestBody.create(body, MediaType.get("application/json; charset=utf-8")));
                    Request request = builder.build();
                    // The job is stored in pendingRequest before enqueue, so the activity holds it
                    // while the request is outstanding.
                    Call activeJob = httpClient.newCall(request);
                    feedbackActivity2.pendingRequest = activeJob;
                    activeJob.enqueue(new FeedbackReply(feedbackActivity2, payload));
                }
                return;
            case 2:
                // commit rather than apply makes the clear finish before recreate runs.
                this.activity.prefs.edit().clear().commit();
                this.activity.recreate();
                return;
            default:
                this.activity.finish();
                return;
        }
    }
}
