/*
 * Runs one of four unrelated jobs chosen by kind, casting its four Object fields to different
 * types in each branch. Kind 0 builds a request from the AI config and an AnalysisResult, parses
 * the reply into a PracticeSet and posts success or failure through mainHandler. Kind 1 opens an
 * address in a browser, or shows it as text if that fails. Kind 2 posts this install's id and
 * token to a forget endpoint and updates MetricsQueue state. The finish of a video audio capture
 * (the default kind) now lives in AudioCapture.
 */
package app.ui;

import N0.F3;

import O0.r5;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import app.ui.compat.ActionRunnable;
import app.ui.compat.AnalysisResult;
import app.ui.compat.ApiConfig;
import app.ui.PanelChangeListener;
import app.ui.StringAppender;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Because the fields are untyped, constructor arguments must match the kind; a mismatch throws
 * ClassCastException only when run executes.
 */
public final class TaskRunnable2 implements Runnable {
    public final Object target;
    public final Object payload;
    public final Object extra;
    public final Object sink;
    public final int kind;

    public TaskRunnable2(
            Object target,
            Object payload,
            Object extra,
            Object sink,
            int kind
    ) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
        this.extra = extra;
        this.sink = sink;
    }

    @Override public final void run() {
        switch (kind) {
            case 0: {
                SpeechController capture = (SpeechController) target;
                PendingState hintsDismissReceiver = (PendingState) payload;
                AnalysisResult recorderListener = (AnalysisResult) extra;
                RecordingUiCallback infoCallback = (RecordingUiCallback) sink;
                try {
                    // Every failure from loading the config onward, including the request and the
                    // parsing, lands in the single catch below.
                    ApiConfig engineConfig = capture.engine.value.loadConfig();
                    // An empty API key skips the request and throws the fixed IOException at the
                    // end of this block, so the user sees that message.
                    if (!((String) engineConfig.apiKey).isEmpty()) {
                        // If the PendingState is already ready, the job returns without posting
                        // either callback.
                        if (hintsDismissReceiver.ready) return;
                        JSONObject request = LingoHelpers.buildCorrectionRequest(engineConfig, recorderListener);
                        String raw = capture.lifecycleBridge.requestCompletion(
                                engineConfig,
                                request,
                                hintsDismissReceiver
                        );
                        ArrayList<PracticeSentence> steps;
                        steps = LingoHelpers.parseCorrectionResult(
                                raw,
                                recorderListener
                        );
                        // The PracticeSet stores the entry count of the source result, a label
                        // made of the provider name, " · " and the model, and the current time in
                        // milliseconds.
                        int size = ((List) recorderListener.entries).size();
                        String titleSource = (String) recorderListener.title;
                        PracticeSet practiceSet = new PracticeSet(
                                titleSource,
                                StringAppender.providerLabel(engineConfig.provider)
                                        + " \u00b7 "
                                        + (String) engineConfig.model,
                                System.currentTimeMillis(),
                                size,
                                steps
                        );
                        Runnable success = new ActionRunnable(infoCallback, 2, practiceSet);
                        // Success and failure go through the same TaskRunnable3 wrapper with the
                        // PendingState, and both are posted through mainHandler.
                        capture.mainHandler.post(
                                new TaskRunnable3(capture, hintsDismissReceiver, success, 0));
                        return;
                    }
                    throw new IOException("\u8bf7\u5148\u5728\u5927\u6a21\u578b\u8bbe\u7f6e\u4e2d\u914d\u7f6e\u6240\u9009\u670d\u52a1\u7684 API Key");
                } catch (Exception error) {
                    String message;
                    // IOException messages, including the missing-key one, are shown unchanged;
                    // any other exception gets a fixed generic message.
                    if (error instanceof IOException) message = error.getMessage();
                    else message = "AI \u6574\u7406\u7ed3\u679c\u65e0\u6cd5\u89e3\u6790\uff0c\u8bf7\u91cd\u8bd5\u6216\u6362\u7528\u9ed8\u8ba4\u6a21\u578b";
                    Runnable failure = new ActionRunnable(infoCallback, 3, message);
                    capture.mainHandler.post(
                            new TaskRunnable3(capture, hintsDismissReceiver, failure, 0));
                }
                return;
            }
            case 1: {
                Activity pluginMainActivity = (Activity) target;
                // closeMenu[0] is an index into openUrl, and urlFor turns the chosen int into the
                // address; when closeMenu[0] is 1, the address comes from openUrl[1].
                int[] openUrl = (int[]) payload;
                int[] closeMenu = (int[]) extra;
                try {
                    pluginMainActivity.startActivity(
                            new Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse(
                                            StringAppender.urlFor(
                                                    openUrl[closeMenu[0]]
                                            )
                                    )
                            )
                    );
                    return;
                } catch (Exception ignored) {
                    // sink is cast only here, so it has to be a TextView only on this fallback
                    // path.
                    TextView voiceCommandsPlugin = (TextView) sink;
                    voiceCommandsPlugin.setText(
                            "\u8bf7\u5728\u6d4f\u89c8\u5668\u4e2d\u6253\u5f00 "
                                    .concat(StringAppender.urlFor(openUrl[closeMenu[0]]))
                    );
                }
                return;
            }
            case 2: {
                MetricsQueue voiceBottomSheetHolder = (MetricsQueue) target;
                String modeSelector = (String) payload;
                String accessibilityVisibility = (String) extra;
                PanelChangeListener accessibilityListener = (PanelChangeListener) sink;
                // deleted becomes true only when c() returns true; any exception before that
                // leaves it false.
                boolean deleted = false;
                try {
                    JSONObject requestBody = new JSONObject()
                            .put("install_id", modeSelector)
                            .put("delete_token", accessibilityVisibility);
                    p2.p_2 httpClient = voiceBottomSheetHolder.client;
                    r5 requestBuilder = new r5();
                    requestBuilder.o("https://stats.example/api/ops/v1/forget");
                    Pattern mediaTypePattern = p2.n_2.c;
                    requestBuilder.j(
                            ApiConfig.createBody(
                                    requestBody.toString(),
                                    F3.a("application/json")
                            ),
                            "POST"
                    );
                    A0.d_2 httpRequest = requestBuilder.b();
                    p2.s_2 activeJob = new t2.j_2(
                            httpClient,
                            httpRequest,
                            false
                    ).f();
                    // These blocks act like try-with-resources: if c() throws, the job is still
                    // closed and any close error is attached as suppressed, while a close error
                    // after c() succeeds is ignored so it cannot change deleted.
                    try {
                        deleted = activeJob.c();
                    } catch (Throwable closeError) {
                        try {
                            activeJob.close();
                        } catch (Throwable suppressed) {
                            closeError.addSuppressed(suppressed);
                        }
                        throw closeError;
                    }
                    try {
                        activeJob.close();
                    } catch (Exception ignored) {
                    }
                } catch (Exception ignored) {
                    // 删除动作尚未成功；本地只关闭统计，不删除用于重试的凭证。
                }
                // closed, userId and prefs change together under the MetricsQueue's own lock,
                // whatever the outcome of the call.
                synchronized (voiceBottomSheetHolder) {
                    voiceBottomSheetHolder.closed = false;
                    // userId receives one of two fixed status texts, chosen by deleted.
                    voiceBottomSheetHolder.userId = deleted
                            ? "\u672c\u5b89\u88c5\u7684\u7edf\u8ba1\u8bb0\u5f55\u5df2\u5220\u9664\uff0c\u7edf\u8ba1\u4fdd\u6301\u5173\u95ed\u3002"
                            : "\u8fde\u63a5\u672a\u5b8c\u6210\uff0c\u7edf\u8ba1\u5df2\u5173\u95ed\u3002\u8bf7\u8054\u7f51\u540e\u518d\u6b21\u70b9\u51fb\u5220\u9664\u786e\u8ba4\u3002";
                    if (deleted) {
                        // The stored id and token are removed only when deleted is true.
                        voiceBottomSheetHolder.prefs.edit()
                                .remove("id")
                                .remove("token")
                                .apply();
                    }
                }
                // A copy is needed because deleted is reassigned, so the lambda cannot capture it.
                boolean result = deleted;
                // onResult always runs, posted through mainHandler, with the same outcome that
                // chose the status text.
                voiceBottomSheetHolder.mainHandler.post(
                        () -> accessibilityListener.onResult(result));
                return;
            }
        }
    }
}
