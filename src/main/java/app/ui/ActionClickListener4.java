/*
 * Runs one of four dialog-click actions, chosen by kind; host and payload are cast to whatever
 * that action expects. Kind 0 starts a request to delete analytics data, guarded by the analytics
 * object's lock. Kind 1 opens the link picked from a list. Kind 2 switches to custom-text
 * practice. Any other kind sends the recorded audio file to a background recognition task.
 */
package app.ui;

import android.content.DialogInterface;

import com.briveren.app.AnalyticsActivity;
import com.briveren.app.MainActivity;

import app.animation.MultiTaskRunnable;
import app.callbacks.FileCallback;
import app.ui.compat.AiConfig;
import app.ui.compat.AnalysisResult;

import java.io.File;
import java.io.IOException;

public final class ActionClickListener4 implements DialogInterface.OnClickListener {
    /**
     * Only 0, 1 and 2 have their own branch; every other value takes the speech-recognition path,
     * which casts payload to AiPrefStore and host to MainActivity.
     */
    public final int kind;
    public final d.h_2 host;
    public final Object payload;

    public ActionClickListener4(d.h_2 host, Object payload, int kind) {

        this.kind = kind;

        this.host = host;

        this.payload = payload;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.kind) {
            case 0:
                AnalyticsActivity analyticsActivity = (AnalyticsActivity) this.host;
                MetricsQueue analytics = (MetricsQueue) this.payload;

                // The controls are disabled before the request starts, so the deletion cannot be
                // triggered twice while it is running.
                analyticsActivity.usageCheckBox.setChecked(false);
                analyticsActivity.usageCheckBox.setEnabled(false);
                android.widget.TextView textView = analyticsActivity.deleteButton;
                textView.setEnabled(false);
                android.widget.TextView textView2 = analyticsActivity.statusText;
                textView2.setText("正在请求删除…");

                FileCallback fileCallback = new FileCallback(analyticsActivity);
                // closed is read and written under this lock; ViewRefresher reads it under the
                // same lock to decide whether to keep polling.
                synchronized (analytics) {
                    boolean closed = analytics.closed;
                    // If a deletion is already under way, nothing more happens and the controls
                    // stay disabled.
                    if (!closed) {
                        analytics.reset(false);
                        boolean hasId = analytics.hasId();
                        // With no stored id there is nothing to send, so only the callback is
                        // posted to the main handler, wrapped in MultiTaskRunnable.
                        if (!hasId) {
                            MultiTaskRunnable multiCallback = new MultiTaskRunnable(6, fileCallback);

                            analytics.mainHandler.post(multiCallback);
                        } else {
                            // Setting closed plus a non-empty userId lets ViewRefresher show this
                            // text in statusText and repost itself every 400 ms until closed is
                            // cleared.
                            analytics.closed = true;
                            analytics.userId = "正在请求删除…";
                            // Missing prefs entries default to empty strings; the network work
                            // runs on the executor, off the UI thread.
                            String string = analytics.prefs.getString("id", "");
                            String string2 = analytics.prefs.getString("token", "");

                            CleanupRunnable netRunnable = new CleanupRunnable(
                                    analytics,
                                    string,
                                    string2,
                                    fileCallback,
                                    2);

                            analytics.executor.execute(netRunnable);
                        }
                    }
                }
                break;
            case 1:
                int defaultTab = MainActivity.defaultTab;
                MainActivity activity = (MainActivity) this.host;
                activity.getClass();
                String[] links = (String[]) this.payload;
                // which is the position of the tapped item, so it indexes straight into the links
                // array.
                String url = links[which];
                activity.openUrl(url);
                break;
            case 2:
                MainActivity activity3 = (MainActivity) this.host;

                app.ui.FeatureGate featureGate = activity3.featureGate;
                boolean flag = featureGate.isAvailable();
                // When the gate reports unavailable, the click is ignored and no state is reset.
                if (flag) {
                    activity3.resetRecordingState();
                    activity3.sentenceIndex = 0;
                    activity3.recordingNotice = "";

                    String text = (String) this.payload;

                    // Caps the text at 2000 chars: a 2500-char text keeps its first 2000, while a
                    // 300-char text is kept whole.
                    String safeText = text.substring(0, Math.min(2000, text.length()));
                    activity3.customText = safeText;

                    int position = 2;
                    activity3.selectTab(position);
                }
                break;
            default:
                AiPrefStore prefStore = (AiPrefStore) this.payload;

                int defaultTab2 = MainActivity.defaultTab;
                MainActivity mainActivity = (MainActivity) this.host;

                String text2 = mainActivity.currentSentence();
                try {
                    AiConfig config = prefStore.loadDefaultConfig();

                    String key = (String) config.apiKey;

                    boolean key2 = key.isEmpty();
                    // An empty key only shows a message; playback and recognition keep running.
                    if (key2) {
                        mainActivity.showMessage("请配置千问 Key");
                    } else {
                        // Recognition, playback and synthesis are all stopped before the new
                        // recognition starts.
                        mainActivity.stopSpeechRecognizer();

                        mainActivity.speechPlayer.stop();

                        mainActivity.speechSynthesizer.stop();

                        mainActivity.speechLookupActive = true;
                        android.widget.TextView speechStatus = mainActivity.speechStatusText;
                        speechStatus.setText("正在识别录音…");

                        HttpRequestRunner lookupRunner = mainActivity.taskRunner;

                        File file = mainActivity.captureFile;
                        String desiredLang = "en";

                        AnalysisResult callback = new AnalysisResult(mainActivity, text2, 18);

                        // The generation is read after cancelRequest, so the new task carries the
                        // value current after the cancel.
                        lookupRunner.cancelRequest();
                        int i23 = lookupRunner.generation;

                        SynthesisTask task = new SynthesisTask(
                                lookupRunner,
                                file,
                                desiredLang,
                                i23,
                                key,
                                callback);

                        lookupRunner.executor.execute(task);
                    }
                } catch (IOException exception) {
                    android.widget.TextView textView3 = mainActivity.speechStatusText;
                    String message = exception.getMessage();
                    textView3.setText(message);
                }
                break;
        }
    }
}
