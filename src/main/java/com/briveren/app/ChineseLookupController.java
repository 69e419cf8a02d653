/*
 * Runs a floating mic button that gives Chinese–English lookup two ways: hold to record speech, or
 * tap to type a query. A long press calls beginVoice, which starts ChineseVoiceInput. Releasing or
 * tapping again sends the recording, and sliding up cancels it. A transcript or typed text goes to
 * lookup, which opens a result dialog and fills it from LanguageEngine callbacks. The generation
 * counter, busy, held and vocabularyChanged fields are shared by the listeners and callbacks. The
 * views are built in createFloatingAction, and releasing, paintAction and beginVoice use them
 * without null checks, so that method runs before any of them.
 */
package com.briveren.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.shape.ShapeAppearanceModel;

final class ChineseLookupController {
    /**
     * Request code passed to requestPermissions when beginVoice finds the microphone permission
     * missing.
     */
    static final int MIC_PERMISSION = 18;
    private final Activity activity;
    private final LanguageEngine engine;
    private final WordStore store;
    private final Speaker speaker;
    /**
     * Runs from the input dialog's neutral button.
     */
    private final Runnable settings;
    /**
     * Runs when a result dialog closes after a save added a new word.
     */
    private final Runnable refresh;
    /**
     * Runs just before recording starts and before a typed query is looked up.
     */
    private final Runnable beforeListening;
    private final ChineseVoiceInput voice;
    /**
     * Used only to hide the hint after a delay, so the hide always lands on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private FloatingActionButton button;
    private VoiceHoldPanel holdPanel;
    private TextView actionLabel;
    private TextView hint;
    private AlertDialog dialog;
    private AlertDialog inputDialog;
    // Bumped on every new request so stale callbacks can be ignored.
    private int generation;
    /**
     * True while a long-press recording is active; the click and ACTION_UP handlers use it to
     * decide whether to send.
     */
    private boolean held;
    /**
     * Set when recording or a lookup starts and cleared only by reset; it blocks new recordings
     * and typed input, and keeps the hint from auto-hiding.
     */
    private boolean busy;
    /**
     * True while the finger sits above the cancel threshold; ACTION_UP reads it to cancel rather
     * than send.
     */
    private boolean cancelGesture;
    /**
     * Set when a save in the current result dialog added a word, so closing the dialog triggers
     * refresh once.
     */
    private boolean vocabularyChanged;
    /**
     * Screen Y at touch-down, the baseline for the slide-up distance.
     */
    private float downY;

    /**
     * Leaves the hint visible while busy, so a status shown during a request is not hidden early.
     */
    private final Runnable hideHint = () -> {
        if (!busy && hint != null) hint.setVisibility(View.GONE);
    };

    /**
     * Stores the collaborators and creates the voice input; no views exist until
     * createFloatingAction runs.
     */
    ChineseLookupController(Activity activity,
                            LanguageEngine engine,
                            WordStore store,
                            Speaker speaker,
                            Runnable settings,
                            Runnable refresh,
                            Runnable beforeListening) {
        this.activity = activity;
        this.engine = engine;
        this.store = store;
        this.speaker = speaker;
        this.settings = settings;
        this.refresh = refresh;
        this.beforeListening = beforeListening;
        this.voice = new ChineseVoiceInput(activity);
    }

    /**
     * Builds the views. The hold panel fills the root, an 88x72 dp lookup area sits at bottom
     * centre, and the hint sits above it. The hint's 90 dp bottom margin keeps it clear of the
     * area's 4 + 72 = 76 dp.
     */
    View createFloatingAction() {
        FrameLayout root = new FrameLayout(activity);
        holdPanel = new VoiceHoldPanel(activity);
        root.addView(holdPanel, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        FrameLayout lookupArea = new FrameLayout(activity);
        View shadow = new ActionShadow(activity);
        lookupArea.addView(shadow, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(activity, 62), Gravity.TOP));

        button = new FloatingActionButton(activity);
        button.setCustomSize(Ui.dp(activity, 48));
        button.setUseCompatPadding(false);
        button.setMaxImageSize(Ui.dp(activity, 22));
        button.setImageDrawable(Ui.iconDrawable(activity, "mic"));
        paintAction(0xCCF2DDD0, 0xFFB65331);
        button.setRippleColor(ColorStateList.valueOf(0x55FFFFFF));
        button.setShapeAppearanceModel(ShapeAppearanceModel.builder()
                .setAllCornerSizes(Ui.dp(activity, 24)).build());
        GradientDrawable edge = Ui.shape(activity, Color.TRANSPARENT, 24);
        edge.setStroke(Ui.dp(activity, 1), 0xDDFFFFFF);
        button.setForeground(edge);
        button.setCompatElevation(0f);
        button.setCompatPressedTranslationZ(0f);
        button.setCompatHoveredFocusedTranslationZ(0f);
        button.setStateListAnimator(null);
        button.setElevation(0f);
        button.setTranslationZ(0f);
        button.setOutlineProvider(null);
        button.setContentDescription("按住说话，松开发送，上滑取消；点按输入中英查词");
        // A click while held sends the recording like a release would; otherwise it opens the
        // typed-input dialog.
        button.setOnClickListener(v -> {
            if (held) {
                held = false;
                releasing();
                voice.release();
            } else {
                type();
            }
        });
        // held takes beginVoice's result, so a refused start (busy, no permission, no key) leaves
        // the touch handlers inactive; returning true consumes the long press.
        button.setOnLongClickListener(v -> {
            held = beginVoice();
            return true;
        });
        // Always returns false so the button's own click and long-click detection still receive
        // every event.
        button.setOnTouchListener((v, event) -> {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Raw screen coordinates keep the distance correct even if the button moves
                    // under the finger.
                    downY = event.getRawY();
                    cancelGesture = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (held) {
                        // Sliding up far enough while holding switches to cancel mode.
                        boolean cancel = downY - event.getRawY() > Ui.dp(activity, 64);
                        // Acts only when the state flips, so haptics and repainting happen once
                        // per threshold crossing. At density 2 the threshold is 128 px: down at
                        // 1500 and now at 1360 gives 140, so cancel mode is entered.
                        if (cancel != cancelGesture) {
                            cancelGesture = cancel;
                            holdPanel.setCancel(cancel);
                            actionLabel.setText(cancel ? "松手取消" : "松开发送");
                            paintAction(cancel ? 0xDDF4D6D1 : 0xDDE0EFE5,
                                    cancel ? 0xFF963D38 : 0xFF476858);
                            v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                button.setStateDescription(cancel ? "松手取消录音" : "正在录音，松开发送");
                            }
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (held) {
                        held = false;
                        // Hands touch interception back to the parent, which beginVoice took away.
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        if (cancelGesture) cancel();
                        else {
                            releasing();
                            voice.release();
                        }
                    }
                    break;
                // A system cancel or a second finger aborts the recording instead of sending it.
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_POINTER_DOWN:
                    if (held) cancel();
                    break;
            }
            return false;
        });
        FrameLayout.LayoutParams mic = new FrameLayout.LayoutParams(
                Ui.dp(activity, 48), Ui.dp(activity, 48), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        mic.topMargin = Ui.dp(activity, 4);
        lookupArea.addView(button, mic);

        actionLabel = Ui.text(activity, "按住说话", 10, 0xFF6B716B, false);
        actionLabel.setGravity(Gravity.CENTER);
        actionLabel.setBackground(Ui.shape(activity, 0xFFFAF9F6, 10));
        actionLabel.setVisibility(View.GONE);
        FrameLayout.LayoutParams label = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(activity, 18), Gravity.BOTTOM);
        lookupArea.addView(actionLabel, label);

        FrameLayout.LayoutParams action = new FrameLayout.LayoutParams(
                Ui.dp(activity, 88), Ui.dp(activity, 72),
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        action.bottomMargin = Ui.dp(activity, 4);
        root.addView(lookupArea, action);

        hint = Ui.text(activity, "", 12, 0xFF242923, false);
        Ui.pad(hint, 12);
        hint.setBackground(Ui.shape(activity, 0xFFEFF4EF, 14));
        hint.setMaxLines(4);
        hint.setVisibility(View.GONE);
        FrameLayout.LayoutParams hintParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM);
        hintParams.setMargins(Ui.dp(activity, 20), 0, Ui.dp(activity, 20),
                Ui.dp(activity, 90));
        root.addView(hint, hintParams);
        refreshRoute();
        return root;
    }

    /**
     * Returns early if called before the button exists.
     */
    void refreshRoute() {
        if (button == null) return;
        button.setTooltipText("长按中英互译，点按输入查词");
    }

    private void paintAction(int fill, int icon) {
        button.setBackgroundTintList(ColorStateList.valueOf(fill));
        button.setImageTintList(ColorStateList.valueOf(icon));
    }

    /**
     * Picks the dialog's service description by whether a Qwen key is saved.
     */
    private String routeDescription() {
        boolean hasQwen = new SecureAiSettings(activity).hasKey(AiProvider.QWEN);
        return hasQwen
                ? "千问自动识别中英文；发音使用千问 TTS。松手上传录音，语音服务按账户用量计费。"
                : "使用手机语音识别；配置千问语音 Key 后自动识别中英文，并使用千问 TTS 发音。";
    }

    /**
     * Restores the idle colours, hides the label and disables the button until the lookup
     * finishes; reset is what re-enables it. The label text is changed while hidden.
     */
    private void releasing() {
        holdPanel.end();
        hint.setVisibility(View.GONE);
        actionLabel.setVisibility(View.GONE);
        actionLabel.setText("查询中…");
        actionLabel.setTextColor(0xFF6B716B);
        paintAction(0xCCF2DDD0, 0xFFB65331);
        button.setEnabled(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            button.setStateDescription("正在查询");
    }

    /**
     * Returns true only when recording actually started. After a permission request it returns
     * false, so the user must press again once permission is granted. A failing key snapshot shows
     * a status and does not record.
     */
    private boolean beginVoice() {
        if (busy) return false;
        if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},
                    MIC_PERMISSION);
            return false;
        }
        String key;
        try {
            key = new SecureAiSettings(activity).snapshot(AiProvider.QWEN).key;
        } catch (Exception error) {
            status("请重新保存千问语音配置");
            return false;
        }
        beforeListening.run();
        speaker.stop();
        // Every callback below compares against this ticket, so events from a cancelled or
        // superseded recording are dropped.
        int ticket = ++generation;
        busy = true;
        cancelGesture = false;
        try {
            holdPanel.begin();
            hint.setVisibility(View.GONE);
            voice.start(key, new ChineseVoiceInput.Result() {
                @Override
                public void level(float value) {
                    if (ticket == generation) holdPanel.level(value);
                }

                @Override
                public void status(String message) {
                    if (ticket == generation) ChineseLookupController.this.status(message);
                }

                @Override
                public void ready(String transcript) {
                    // lookup bumps the generation again, so any later event from this recording is
                    // ignored.
                    if (ticket != generation) return;
                    held = false;
                    lookup(transcript, "语音查词", false);
                }

                @Override
                public void failed(String message) {
                    if (ticket != generation) return;
                    // reset clears busy before the message is shown, so status schedules the hint
                    // to hide.
                    reset();
                    status(message);
                }
            });
            actionLabel.setText("松开发送");
            actionLabel.setTextColor(0xFFFFFFFF);
            actionLabel.setVisibility(View.VISIBLE);
            actionLabel.setBackground(Ui.shape(activity, 0xFF242923, 10));
            paintAction(0xDDE0EFE5, 0xFF476858);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                button.setStateDescription("正在录音，松开发送，上滑取消");
            // Keeps a scrolling parent from stealing the move events needed for slide-to-cancel.
            button.getParent().requestDisallowInterceptTouchEvent(true);
            button.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            return true;
        } catch (Exception error) {
            // busy was already set, so reset is needed here or the button would stay blocked.
            reset();
            status(error.getMessage());
            return false;
        }
    }

    /**
     * Returns the button to idle. The null checks let it run before the views exist. It does not
     * bump generation; callers that must drop pending callbacks do that themselves.
     */
    private void reset() {
        held = false;
        busy = false;
        if (holdPanel != null) holdPanel.end();
        if (button != null) {
            button.setEnabled(true);
            button.setPressed(false);
            actionLabel.setVisibility(View.GONE);
            actionLabel.setText("按住说话");
            actionLabel.setTextColor(0xFF6B716B);
            actionLabel.setBackground(Ui.shape(activity, 0xFFFAF9F6, 10));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                button.setStateDescription(null);
            paintAction(0xCCF2DDD0, 0xFFB65331);
            if (button.getParent() != null)
                button.getParent().requestDisallowInterceptTouchEvent(false);
        }
    }

    /**
     * While the hold panel is visible, messages go to the panel. Otherwise the hint shows them,
     * with "请重试" standing in for a null message. The hint auto-hides after 6.5 s only when not
     * busy.
     */
    private void status(String message) {
        if (hint == null) return;
        if (holdPanel != null && holdPanel.getVisibility() == View.VISIBLE) {
            holdPanel.message(message);
            return;
        }
        // Removing the pending hide restarts the 6.5 s timer for the new message.
        handler.removeCallbacks(hideHint);
        hint.setText(message == null ? "请重试" : message);
        hint.setVisibility(View.VISIBLE);
        if (!busy) handler.postDelayed(hideHint, 6500);
    }

    void permissionResult(boolean granted) {
        status(granted ? "已允许麦克风，请再次按住说话"
                : "未允许麦克风，仍可点按按钮输入查词");
    }

    /**
     * Ignored while busy. The positive button gets a null listener here and is rebound in the show
     * listener, because the default handler would dismiss the dialog even on bad input.
     */
    private void type() {
        if (busy) return;
        LinearLayout layout = Ui.column(activity);
        Ui.pad(layout, 24);
        TextView guidance = Ui.text(activity,
                "长按底部圆形按钮说话，松开发送，上滑取消。", 13, 0xFF6B716B, false);
        Ui.add(layout, guidance);
        Ui.gap(layout, 12);
        EditText input = Ui.input(activity,
                "贴纸的英文怎么说 / sleeper 是什么意思");
        input.setMinLines(2);
        Ui.add(layout, input);
        Ui.gap(layout, 12);
        Ui.add(layout, Ui.text(activity,
                "也可以说或粘贴一句英文，查看完整中文意思。", 12, 0xFF6B716B, false));
        Ui.add(layout, Ui.text(activity, routeDescription(), 12, 0xFF6B716B, false));
        inputDialog = new AlertDialog.Builder(activity)
                .setTitle("中英互译").setView(layout)
                .setPositiveButton("查询", null)
                .setNegativeButton("取消", null)
                .setNeutralButton("语音设置", (d, w) -> settings.run())
                .create();
        // Captured so the listeners act on this dialog even after the field is cleared or
        // reassigned.
        AlertDialog expected = inputDialog;
        // Validate before dismissing so invalid input keeps the dialog open.
        expected.setOnShowListener(d -> expected.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(v -> {
                    try {
                        // Called only to validate, and the result is discarded; lookup parses the
                        // text again.
                        VoiceLookupProtocol.parse(input.getText().toString());
                        expected.dismiss();
                        inputDialog = null;
                        beforeListening.run();
                        lookup(input.getText().toString(), "输入查词", false);
                    } catch (Exception error) {
                        input.setError(error.getMessage());
                    }
                }));
        expected.show();
    }

    /**
     * Parses first; a parse failure resets the button and shows the parser's message without
     * opening a dialog. Retry and free-translation buttons call this again with the same
     * utterance.
     */
    private void lookup(String utterance, String source, boolean forceFree) {
        VoiceLookupProtocol.Query query;
        try {
            query = VoiceLookupProtocol.parse(utterance);
        } catch (Exception error) {
            reset();
            status(error.getMessage());
            return;
        }
        // The field is cleared before dismiss, so the old dialog's dismiss listener sees dialog !=
        // expected and skips its reset and generation bump.
        if (dialog != null) {
            AlertDialog old = dialog;
            dialog = null;
            old.dismiss();
        }
        int ticket = ++generation;
        busy = true;
        releasing();
        vocabularyChanged = false;
        // Whole-sentence mode changes the title, uses a smaller font, and makes the save button
        // copy the translation instead of storing a word.
        boolean sentence = query.wholeSentence();
        if (hint != null) hint.setVisibility(View.GONE);
        LinearLayout layout = Ui.column(activity);
        Ui.pad(layout, 24);
        Ui.add(layout, Ui.text(activity,
                sentence ? "整句翻译 · 英文 → 中文"
                        : query.label() + " · " + query.text, 14, 0xFF6B716B, false));
        Ui.gap(layout, 16);
        // For Chinese-to-English the English word is unknown until the result arrives, so a
        // placeholder is shown.
        TextView english = Ui.reading(activity,
                query.toEnglish ? "查询中…" : query.text, sentence ? 20 : 30);
        english.setTextIsSelectable(true);
        Ui.add(layout, english);
        Ui.gap(layout, 12);
        TextView meaning = Ui.text(activity, "正在查询…", 14, 0xFF242923, false);
        Ui.add(layout, meaning);
        Ui.gap(layout, 16);
        // Listen and save start disabled with no-op actions; success installs the real handlers.
        TextView listen = Ui.button(activity,
                (sentence ? "听原句 · " : "听发音 · ") + speaker.route(), false, () -> { });
        listen.setEnabled(false);
        Ui.add(layout, listen);
        TextView audioStatus = Ui.text(activity, "", 11, 0xFF6B716B, false);
        audioStatus.setVisibility(View.GONE);
        Ui.add(layout, audioStatus);
        TextView save = Ui.button(activity, sentence ? "复制译文" : "加入生词本",
                true, () -> { });
        save.setEnabled(false);
        Ui.add(layout, save);
        TextView retry = Ui.button(activity, "重新查询", false,
                () -> lookup(utterance, source, forceFree));
        // Shown only after a failure, and only when that attempt used AI.
        TextView free = Ui.button(activity, "使用免费翻译", false,
                () -> lookup(utterance, source, true));
        retry.setVisibility(View.GONE);
        free.setVisibility(View.GONE);
        Ui.add(layout, retry);
        Ui.add(layout, free);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(layout);
        dialog = new AlertDialog.Builder(activity).setView(scroll)
                .setNegativeButton("关闭", null).create();
        AlertDialog expected = dialog;
        // Acts only if this dialog is still the current one. Bumping generation drops pending
        // engine and speech callbacks, and a refresh runs if words were added.
        expected.setOnDismissListener(d -> {
            if (dialog != expected) return;
            dialog = null;
            ++generation;
            reset();
            speaker.stop();
            if (vocabularyChanged) {
                vocabularyChanged = false;
                refresh.run();
            }
        });
        expected.show();
        // Recorded so failure can decide whether a free retry makes sense.
        boolean ai = !forceFree && engine.usesAi();
        LanguageEngine.Callback<LanguageEngine.Meaning> callback =
                new LanguageEngine.Callback<LanguageEngine.Meaning>() {
            @Override
            public void success(LanguageEngine.Meaning value) {
                // Drops results from an older lookup or from a dialog already closed.
                if (ticket != generation || !expected.isShowing()) return;
                english.setText(value.word);
                // Example: empty phonetic and sentence, meaning "贴纸" and source S give "贴纸\n\nS";
                // the source line always comes last.
                meaning.setText((value.phonetic.isEmpty() ? "" : value.phonetic + "\n")
                        + value.meaning + (value.sentence.isEmpty() ? ""
                        : "\n\n" + value.sentence) + "\n\n" + value.source);
                listen.setEnabled(true);
                listen.setOnClickListener(v -> speaker.pronounce(value.word,
                        message -> {
                            if (ticket == generation && expected.isShowing()) {
                                audioStatus.setText(message);
                                audioStatus.setVisibility(View.VISIBLE);
                            }
                        }));
                save.setEnabled(true);
                save.setOnClickListener(v -> {
                    if (sentence) {
                        ClipboardManager manager = (ClipboardManager) activity
                                .getSystemService(Context.CLIPBOARD_SERVICE);
                        // Sentence mode copies just the translated meaning, not the phonetic or
                        // source text.
                        manager.setPrimaryClip(ClipData.newPlainText("整句译文", value.meaning));
                        save.setText("已复制 ✓");
                    } else {
                        // save returns whether the word was new; the |= keeps the flag true once
                        // any save added a word.
                        boolean added = store.save(value.word, value.meaning, value.sentence,
                                value.phonetic, source + " · " + query.label());
                        vocabularyChanged |= added;
                        save.setText(added ? "已加入 ✓" : "已在生词本 ✓");
                        save.setEnabled(false);
                    }
                });
            }

            @Override
            public void failure(String message) {
                if (ticket != generation || !expected.isShowing()) return;
                english.setText("暂时没查到");
                meaning.setText(message);
                retry.setVisibility(View.VISIBLE);
                free.setVisibility(ai ? View.VISIBLE : View.GONE);
            }
        };
        // Routing order: Chinese-to-English first, then whole sentences, then single words via the
        // free or default translator, with an empty second argument.
        if (query.toEnglish) engine.translateChinese(query.text, forceFree, callback);
        else if (sentence) engine.translateSentence(query.text, forceFree, callback);
        else if (forceFree) engine.translateFree(query.text, "", callback);
        else engine.translate(query.text, "", callback);
    }

    /**
     * Bumps generation first so voice and engine callbacks in flight are ignored. The dialog field
     * is cleared before dismiss, so its own listener skips, and the stop and refresh steps are
     * done here instead.
     */
    void cancel() {
        ++generation;
        voice.cancel();
        reset();
        handler.removeCallbacks(hideHint);
        if (hint != null) hint.setVisibility(View.GONE);
        if (dialog != null) {
            AlertDialog old = dialog;
            dialog = null;
            old.dismiss();
            speaker.stop();
            if (vocabularyChanged) {
                vocabularyChanged = false;
                refresh.run();
            }
        }
        if (inputDialog != null) {
            inputDialog.dismiss();
            inputDialog = null;
        }
    }

    /**
     * Cancels everything, releases the voice input and clears all pending handler messages,
     * including the hint hide.
     */
    void close() {
        cancel();
        voice.close();
        handler.removeCallbacksAndMessages(null);
    }

    // Draws a shadowed ring around the button, clipping out the area the button itself covers.
    private static final class ActionShadow extends View {
        /**
         * Filled with the panel background colour and given a soft shadow layer; the software
         * layer set below is what lets that shadow render on a circle.
         */
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path inside = new Path();

        ActionShadow(Context context) {
            super(context);
            setLayerType(LAYER_TYPE_SOFTWARE, null);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            paint.setColor(0xFFFAF9F6);
            paint.setShadowLayer(Ui.dp(context, 4), 0, Ui.dp(context, 2), 0x24000000);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float centerX = getWidth() / 2f;
            float centerY = Ui.dp(getContext(), 28);
            float radius = Ui.dp(getContext(), 24);
            inside.reset();
            inside.addCircle(centerX, centerY, radius, Path.Direction.CW);
            canvas.save();
            canvas.clipOutPath(inside);
            canvas.drawCircle(centerX, centerY, radius, paint);
            canvas.restore();
        }
    }
}
