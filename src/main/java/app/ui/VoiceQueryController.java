/*
 * Runs the voice-query flow. It builds a bottom-sheet with a record button, starts the speech
 * session once permission and a saved key are in place, and turns a recognized query into a result
 * dialog whose lookup runs on the translation service's executor. requestGeneration is bumped on
 * every start, cancel and query, and each callback is handed the id current when it was made, so
 * results from older requests no longer match. busy, holdActive and stopRequested track the button
 * state and are cleared together by resetButton. Dialog fields are set to null before dismiss is
 * called, so anything reached from the dismiss path finds no dialog recorded.
 */
package app.ui;

import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.os.SystemClock;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.callback.FileCallback;
import app.overlay.RecordingOverlay;
import app.query.TranslationResult;
import app.speech.ResultCallback;

import com.google.android.material.button.MaterialButton;
import com.briveren.app.MainActivity;

import java.util.WeakHashMap;

public final class VoiceQueryController {
    public final MainActivity activity;
    public final TranslationService translationService;
    public final VocabularyDatabase vocabularyDatabase;
    public final TtsPlayer ttsPlayer;
    public final MainActivityAction hooksProvider;
    public final ActionClickListener2 onStart;
    public final ActionClickListener2 onDone;

    public final SpeechSession speechSession;
    public final StatusTextSetter statusTextSetter;
    public final FileCallback callback;
    /**
     * Non-null only while the recording sheet exists; showVoiceDialog sets it and
     * dismissRecordingDialog clears it.
     */
    public b1.k_2 recordDialog;
    public d.f resultDialog;
    public d.f secondaryDialog;
    public RecordingPanel recordingPanel;
    public TextView statusText;
    public MaterialButton recordButton;
    public FrameLayout overlayContainer;
    public RecordingOverlay overlay;
    /**
     * Set back to false by showResult each time a new lookup starts.
     */
    public boolean resultReady;
    public boolean holdActive;
    public float touchDownY;
    /**
     * Incremented by startRecording, cancelRequest and showResult. An id captured as 4 stops
     * matching once cancelRequest moves the counter to 5, which is what the check after
     * speechSession.start relies on.
     */
    public int requestGeneration;
    /**
     * True from a start or query until resetButton; while set, startRecording refuses to begin
     * another recording.
     */
    public boolean busy;
    public boolean stopRequested;
    /**
     * While set, onRecordingInterrupted returns without cancelling; dismissRecordingDialog clears
     * it.
     */
    public boolean awaitingPermission;
    public boolean windowFocusLost;
    /**
     * Chooses between tap-to-start and press-and-hold wording and touch handling; showVoiceDialog
     * sets it to true.
     */
    public boolean tapMode;

    /**
     * Only stores dependencies and builds the session and status setter; no views exist until
     * showVoiceDialog runs, which is why every view field is null-checked.
     */
    public VoiceQueryController(MainActivity mainActivity,
                                TranslationService translationService,
                                VocabularyDatabase vocabularyDatabase,
                                TtsPlayer ttsPlayer,
                                MainActivityAction hooksProvider,
                                ActionClickListener2 onStart,
                                ActionClickListener2 onDone) {
        SpeechSession ss = new SpeechSession(mainActivity);
        StatusTextSetter st = new StatusTextSetter(mainActivity, 0);
        this.activity = mainActivity;
        this.translationService = translationService;
        this.vocabularyDatabase = vocabularyDatabase;
        this.ttsPlayer = ttsPlayer;
        this.hooksProvider = hooksProvider;
        this.onStart = onStart;
        this.onDone = onDone;
        this.speechSession = ss;
        this.statusTextSetter = st;
        this.callback = new FileCallback(this);
    }

    /**
     * Does nothing when the button has not been built; the background is applied as a
     * single-colour tint list for every state.
     */
    public void setButtonColors(int bgColor, int textColor) {
        if (this.recordButton != null) {
            this.recordButton.setBackgroundTintList(ColorStateList.valueOf(bgColor));
            this.recordButton.setTextColor(textColor);
        }
    }

    /**
     * Returns true only when recording began and this request is still the current one. The checks
     * run in order: not busy and a dialog showing; microphone permission, which when missing is
     * requested and returns false so the user must press again; then a readable saved key.
     * Playback is stopped, a generation claimed and busy set only after all three pass.
     */
    public boolean startRecording() {
        if (this.busy || !this.isDialogShowing()) {
            return false;
        }
        if (this.activity.checkSelfPermission("android.permission.RECORD_AUDIO") != PackageManager.PERMISSION_GRANTED) {
            this.awaitingPermission = true;
            this.setStatus(this.tapMode ? "需要麦克风权限。允许后，请点击开始录音。" : "需要麦克风权限。允许后，请重新按住说话。");
            this.activity.requestPermissions(new String[]{"android.permission.RECORD_AUDIO"}, 18);
            return false;
        }
        String apiKey;
        try {
            // Any exception while loading the config, including a failed cast of the key, becomes
            // a status message instead of a failed start.
            apiKey = (String) new AiPrefStore(this.statusTextSetter.context, 0).loadDefaultConfig().apiKey;
        } catch (Exception exception) {
            this.setStatus("请重新保存千问语音配置");
            return false;
        }
        // Playback is stopped before capture begins, so the player is not running while the
        // microphone records.
        this.onDone.run();
        this.ttsPlayer.stopPlayback();
        // Pre-increment gives this start its own id: a counter at 3 becomes 4, and 4 is what the
        // ResultCallback receives.
        int requestId = ++this.requestGeneration;
        this.busy = true;
        this.stopRequested = false;
        try {
            RecordingPanel panel = this.recordingPanel;
            // Resets the panel to 00:00 and zero level, then posts the tick runnable so the timer
            // counts up from startedAt.
            panel.running = true;
            panel.startedAt = SystemClock.elapsedRealtime();
            panel.timerText.setText("00:00");
            panel.levelView.level = 0.0F;
            panel.refresh(false);
            panel.handler.post(panel.tickRunnable);
            this.speechSession.start(apiKey, new ResultCallback(requestId, this));
            // A newer request or a cancel may have happened while starting.
            if (!this.busy || requestId != this.requestGeneration) {
                return false;
            }
            if (this.recordButton != null) {
                this.recordButton.setText(this.tapMode ? "结束并查询" : "松开发送");
                this.setButtonColors(-1051409, -12097448);
                if (!this.tapMode) {
                    // In hold mode the parent is told not to intercept touches, so a finger that
                    // drags while held is not taken over as a scroll.
                    this.recordButton.getParent().requestDisallowInterceptTouchEvent(true);
                }
                this.recordButton.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            }
            return true;
        } catch (Exception exception) {
            this.resetButton();
            if (this.overlay != null) this.overlay.setRecording(false);
            this.setStatus(exception.getMessage());
            return false;
        }
    }

    /**
     * Returns the button to idle: clears the three press flags, resets the panel, restores the
     * idle label and colours, and releases the touch-intercept hold taken in startRecording.
     * requestGeneration is left alone, so callers that must invalidate in-flight work use
     * cancelRequest instead.
     */
    public void resetButton() {
        this.holdActive = false;
        this.busy = false;
        this.stopRequested = false;
        if (this.recordingPanel != null) {
            this.recordingPanel.reset();
        }
        if (this.recordButton != null) {
            this.recordButton.setEnabled(true);
            this.recordButton.setPressed(false);
            this.recordButton.setText(this.tapMode ? "开始录音" : "按住说话");
            this.setButtonColors(-4828367, -1);
            // getParent returns null once the button has been detached, so the release is skipped
            // then.
            if (this.recordButton.getParent() != null) {
                this.recordButton.getParent().requestDisallowInterceptTouchEvent(false);
            }
        }
    }

    /**
     * Shows the waiting state; the button is disabled and busy is left as it is, so no recording
     * can start until resetButton runs.
     */
    public void showQuerying() {
        if (this.recordingPanel != null) {
            this.recordingPanel.reset();
        }
        if (this.recordButton != null) {
            this.recordButton.setText("正在查询…");
            this.recordButton.setEnabled(false);
            this.setButtonColors(-1051409, -9735829);
        }
        this.setStatus("正在识别语音…");
    }

    /**
     * The generation is bumped first, so any result from the current session is already stale when
     * the session is reset and the button returns to idle.
     */
    public void cancelRequest() {
        this.requestGeneration++;
        this.speechSession.reset();
        this.resetButton();
    }

    /**
     * The dialog field and overlay are cleared before dismiss is called, so a second call finds
     * nothing to dismiss. showResult passes false because it advances the generation itself right
     * after.
     */
    public void dismissRecordingDialog(boolean cancelRequest) {
        b1.k_2 targetDialog = this.recordDialog;
        this.recordDialog = null;
        this.awaitingPermission = false;
        if (this.overlay != null) {
            if (this.overlayContainer != null) {
                this.overlayContainer.removeView((LinearLayout) this.overlay.root);
            }
            this.overlay = null;
            this.overlayContainer = null;
        }
        if (cancelRequest) {
            this.cancelRequest();
        }
        if (targetDialog != null) targetDialog.dismiss();
    }

    /**
     * Builds and shows the recording sheet. An existing overlay is torn down through dismissAll
     * first; if any dialog is still recorded the method returns without building a second one.
     * Content runs top to bottom: header, hint, status line, record button, recording panel, the
     * text-entry and settings buttons, then the engine hint.
     */
    public void showVoiceDialog() {
        if (this.overlay != null) this.dismissAll();
        this.tapMode = true;
        if (this.recordDialog != null || this.resultDialog != null || this.secondaryDialog != null) return;
        this.windowFocusLost = false;
        ControllerTask finishCommand = new ControllerTask(this, 1);
        LinearLayout content = LingoHelpers.createSectionHeader(this.activity, "语音查询", finishCommand);
        LingoHelpers.addFullWidthView(content, LingoHelpers.createTextView(this.activity, this.tapMode ? "点击开始录音，再点击结束查询；可随时关闭取消。" : "说中文查英文，也可以问英文是什么意思。", 14.0F, -9735829, false));
        LingoHelpers.addSpacer(content, 12);
        this.recordingPanel = new RecordingPanel(this.activity, false);
        this.statusText = LingoHelpers.createTextView(this.activity, this.tapMode ? "点击开始录音，再点击结束查询。关闭可取消。" : "按住下方按钮开始，松手查询，上滑取消。", 13.0F, -9735829, false);
        this.statusText.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        // Fixing the status to exactly three lines keeps the sheet height steady as messages
        // change length.
        this.statusText.setMinLines(3);
        this.statusText.setMaxLines(3);
        LingoHelpers.addFullWidthView(content, this.statusText);
        LingoHelpers.addSpacer(content, 10);
        this.recordButton = LingoHelpers.createMaterialButton(this.activity, this.tapMode ? "开始录音" : "按住说话", true, new ControllerTask(this, 2));
        this.recordButton.setContentDescription(this.tapMode ? "点击开始录音，再点击结束并查询" : "按住说话，松开发送，上滑取消");
        this.recordButton.setOnLongClickListener(new LongClickListener(1, this));
        this.recordButton.setOnTouchListener(new ButtonTouchListener(0, this));
        LingoHelpers.addFullWidthView(content, this.recordButton);
        LingoHelpers.addSpacer(content, 12);
        LingoHelpers.addFullWidthView(content, this.recordingPanel);
        LingoHelpers.addSpacer(content, 8);
        LingoHelpers.addFullWidthView(content, LingoHelpers.createTextButton(this.activity, "输入中英查询", new ControllerTask(this, 3)));
        LingoHelpers.addFullWidthView(content, LingoHelpers.createTextButton(this.activity, "语音设置", new ControllerTask(this, 4)));
        LingoHelpers.addSpacer(content, 6);
        LingoHelpers.addFullWidthView(content, LingoHelpers.createTextView(this.activity, this.getEngineHint(), 12.0F, -9735829, false));
        MaxHeightScrollView scrollView = new MaxHeightScrollView(this.activity);
        // Reads the view helper's static state before the insets listener is installed.
        WeakHashMap viewCompatState = J.K_2.a;
        J.B_2.j(scrollView, new FileCallback(this.activity));
        scrollView.setClipToPadding(true);
        scrollView.setFillViewport(false);
        scrollView.addView(content);
        this.recordDialog = LingoHelpers.createBottomSheet(this.activity, scrollView);
        this.recordDialog.setOnDismissListener(new DialogDismissListener(this, 0, this.recordDialog));
        this.recordDialog.show();
        this.recordDialog.getWindow().getDecorView().getViewTreeObserver().addOnWindowFocusChangeListener(new WindowFocusListener(this));
    }

    /**
     * Chooses the hint by whether the stored secret is empty; a missing preference reads as the
     * empty default and gives the on-device recognition hint.
     */
    public String getEngineHint() {
        return this.activity.getApplicationContext().getSharedPreferences("ai_translation_v1", 0).getString("qwen.secret", "").isEmpty() ? "使用手机语音识别；配置千问语音 Key 后可自动识别中英文。" : "千问自动识别中英文；松手上传录音，语音服务按账户用量计费。";
    }

    /**
     * Tears everything down: the recording sheet with its request cancelled, playback, then the
     * result and secondary dialogs, each set to null before it is dismissed.
     */
    public void dismissAll() {
        this.dismissRecordingDialog(true);
        this.ttsPlayer.stopPlayback();
        if (this.resultDialog != null) {
            d.f resultDialog = this.resultDialog;
            this.resultDialog = null;
            resultDialog.dismiss();
        }
        if (this.secondaryDialog != null) {
            d.f secondaryDialog = this.secondaryDialog;
            this.secondaryDialog = null;
            secondaryDialog.dismiss();
        }
    }

    /**
     * Writes only while a dialog or overlay is showing; null becomes a generic retry prompt.
     * Unchanged text is not set again, so the polite live region is not given the same message
     * twice.
     */
    public void setStatus(String message) {
        if (this.statusText != null && this.isDialogShowing()) {
            String value = message == null ? "请重试" : message;
            if (!value.contentEquals(this.statusText.getText())) {
                this.statusText.setText(value);
            }
            this.statusText.setVisibility(View.VISIBLE);
        }
    }

    public boolean isDialogShowing() {
        // && binds tighter than ||, so an overlay alone counts as showing, while the record dialog
        // must also report isShowing.
        return this.overlay != null || this.recordDialog != null && this.recordDialog.isShowing();
    }

    /**
     * Returns early while the permission prompt is pending. Otherwise it cancels only when a hold
     * is active, or when a recording is busy and a dialog is visible, and it tells the user
     * nothing was sent.
     */
    public void onRecordingInterrupted() {
        if (this.awaitingPermission) return;
        if (this.holdActive || this.busy && this.isDialogShowing()) {
            this.cancelRequest();
            if (this.overlay != null) this.overlay.setRecording(false);
            this.setStatus(this.tapMode ? "录音已中断，未发送。请点击开始录音。" : "录音已中断，未发送。请重新按住中间按钮。");
        }
    }

    /**
     * Parses the query first; a parse failure leaves the recording sheet open with the error in
     * its status line. On success it closes the sheet without cancelling, replaces any result
     * dialog and claims a new generation. It then builds a dialog of placeholders and disabled
     * buttons, which it hands to LookupResultCallback with the request id.
     */
    public void showResult(String query, String fingerprint, boolean autoPlay) {
        TranslationResult parsed;
        try {
            parsed = WordQueryParser.parseQuery(query);
        } catch (Exception exception) {
            this.resetButton();
            this.setStatus(exception.getMessage());
            return;
        }
        this.dismissRecordingDialog(false);
        if (this.resultDialog != null) {
            d.f existingDialog = this.resultDialog;
            this.resultDialog = null;
            existingDialog.dismiss();
        }
        // The callback captures this id, so a later cancel or query makes this lookup's result
        // stale.
        int requestId = ++this.requestGeneration;
        this.busy = true;
        this.showQuerying();
        this.resultReady = false;
        // Sentence mode applies only to non-Chinese text that looks like a sentence, so Chinese
        // input never takes that path however long it is.
        boolean sentence = !parsed.chineseInput && LingoHelpers.looksLikeSentence(parsed.text);
        if (this.statusText != null) this.statusText.setVisibility(View.GONE);
        LinearLayout content = LingoHelpers.createVerticalLayout(this.activity);
        LingoHelpers.setUniformPadding(content, 24);
        LingoHelpers.addFullWidthView(content, LingoHelpers.createTextView(this.activity, sentence ? "整句翻译 · 英文 → 中文" : (parsed.chineseInput ? "中译英" : "英译中") + " · " + parsed.text, 14.0F, -9735829, false));
        LingoHelpers.addSpacer(content, 16);
        // Chinese input gets a placeholder title because the English form is not known yet;
        // English input shows its own text, at 20 instead of 30 for sentences.
        TextView title = LingoHelpers.createSerifText(this.activity, parsed.chineseInput ? "查询中…" : parsed.text, sentence ? 20.0F : 30.0F);
        title.setTextIsSelectable(true);
        LingoHelpers.addFullWidthView(content, title);
        LingoHelpers.addSpacer(content, 12);
        TextView pinyin = LingoHelpers.createTextView(this.activity, "正在查询…", 14.0F, -14407389, false);
        LingoHelpers.addFullWidthView(content, pinyin);
        LingoHelpers.addSpacer(content, 16);
        // The label names the voice source, picked by the same empty-secret test that
        // getEngineHint uses.
        MaterialButton playButton = LingoHelpers.createMaterialButton(this.activity, (sentence ? "听原句 · " : "听发音 · ") + (this.ttsPlayer.context.getApplicationContext().getSharedPreferences("ai_translation_v1", 0).getString("qwen.secret", "").isEmpty() ? "手机发音" : "千问 TTS"), false, new EmptyTask(0));
        playButton.setEnabled(false);
        LingoHelpers.addFullWidthView(content, playButton);
        TextView vocabWordsByWordTranslate = LingoHelpers.createTextView(this.activity, "", 11.0F, -9735829, false);
        vocabWordsByWordTranslate.setVisibility(View.GONE);
        LingoHelpers.addFullWidthView(content, vocabWordsByWordTranslate);
        MaterialButton vocabButton = LingoHelpers.createMaterialButton(this.activity, sentence ? "复制译文" : "加入生词本", true, new EmptyTask(0));
        vocabButton.setEnabled(false);
        LingoHelpers.addFullWidthView(content, vocabButton);
        MaterialButton retryBailianButton = LingoHelpers.createMaterialButton(this.activity, "重新查询", false, new LookupTask(this, query, fingerprint, autoPlay));
        MaterialButton retryQianwenButton = LingoHelpers.createMaterialButton(this.activity, "使用免费翻译", false, new TaskRunnable3(this, query, fingerprint, 2));
        // Both retry buttons start hidden; each already holds the query and fingerprint it would
        // resend.
        retryBailianButton.setVisibility(View.GONE);
        retryQianwenButton.setVisibility(View.GONE);
        LingoHelpers.addFullWidthView(content, retryBailianButton);
        LingoHelpers.addFullWidthView(content, retryQianwenButton);
        ScrollView scrollView = new ScrollView(this.activity);
        scrollView.addView(content);
        TranslationDialog dialogBuilder = LingoHelpers.createStyledDialog(this.activity);
        dialogBuilder.wrapInScroll(scrollView);
        dialogBuilder.setNegativeAction("关闭", null);
        this.resultDialog = dialogBuilder.create();
        this.resultDialog.setOnDismissListener(new ResultDialogDismissListener(this, this.resultDialog, 1));
        this.resultDialog.show();
        AiPrefStore prefStore = this.translationService.prefStore;
        // True only when autoPlay is off and the selected config has a key.
        boolean playMedia = !autoPlay && prefStore.hasApiKey(prefStore.getSelectedIndex());
        LookupResultCallback callback = new LookupResultCallback(this, requestId, this.resultDialog, title, pinyin, playButton, vocabWordsByWordTranslate, vocabButton, sentence, fingerprint, parsed, retryBailianButton, retryQianwenButton, playMedia);
        VoiceQueryController controller = (VoiceQueryController) this.callback.target;
        TranslationService service = controller.translationService;
        // The dispatch follows the sentence test: Chinese input goes to LookupTask, English
        // sentences to TranslateTask with the sentence flag set, and single English terms to
        // TranslateTask with autoPlay passed through. A closed service is given no task.
        if (parsed.chineseInput) {
            if (!service.closed) {
                service.executor.execute(new LookupTask(service, parsed.text, autoPlay, callback, 1));
            }
        } else if (!parsed.chineseInput && LingoHelpers.looksLikeSentence(parsed.text)) {
            if (!service.closed) {
                service.executor.execute(new TranslateTask(service, parsed.text, "", true, autoPlay, callback));
            }
        } else if (autoPlay) {
            if (!service.closed) {
                service.executor.execute(new TranslateTask(service, parsed.text, "", false, true, callback));
            }
        } else {
            if (!service.closed) {
                service.executor.execute(new TranslateTask(service, parsed.text, "", false, false, callback));
            }
        }
    }
}
