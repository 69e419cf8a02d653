package app.ui;

import com.briveren.app.FeedbackActivity;

import java.io.IOException;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The feedback service's answer to one submission. Only a reply that accepts this very
 * submission id counts as received; that id becomes the receipt. Everything else hands the form
 * back with a message, and the pending payload stays stored, so an unchanged retry keeps its id.
 */
public final class FeedbackReply implements Callback {
    private final FeedbackActivity activity;
    private final JSONObject payload;

    public FeedbackReply(FeedbackActivity activity, JSONObject payload) {
        this.activity = activity;
        this.payload = payload;
    }

    @Override public void onFailure(Call call, IOException e) {
        FeedbackActivity.handleSubmitResult(activity, null, "网络连接失败，请检查网络后重试");
    }

    @Override public void onResponse(Call call, Response response) {
        String body;
        try (Response closing = response) {
            if (!response.isSuccessful()) {
                FeedbackActivity.handleSubmitResult(activity, null, failure(response.code()));
                return;
            }
            body = response.body() == null ? "" : response.body().string();
        } catch (IOException e) {
            FeedbackActivity.handleSubmitResult(activity, null, "网络连接中断，请重试");
            return;
        }
        try {
            String id = payload.getString("submission_id");
            FeedbackPayload.checkResponse(body, id);
            FeedbackActivity.handleSubmitResult(activity, id, null);
        } catch (IOException e) {
            FeedbackActivity.handleSubmitResult(activity, null, e.getMessage());
        } catch (JSONException e) {
            FeedbackActivity.handleSubmitResult(activity, null, "反馈服务响应异常，请稍后重试");
        }
    }

    private static String failure(int code) {
        if (code == 429) return "提交太频繁，请稍后再试";
        if (code >= 400 && code < 500) return "反馈内容未被接受，请检查后重试";
        return String.format(Locale.ROOT, "反馈服务暂时不可用（%d），请稍后重试", code);
    }
}
