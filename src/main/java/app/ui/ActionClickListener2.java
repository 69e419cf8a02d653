/*
 * Runs one of many main-screen actions, picked by the integer code given at construction, as a
 * Runnable so the same class can serve as a click handler, a callback or a posted task. Each
 * branch reads or updates shared fields on the MainActivity it holds and then asks it to refresh
 * or re-render. Several branches create more instances of this class, most often with code 7,
 * which only re-renders the screen and is handed to settings screens as their completion callback.
 * Branches that touch the realtime session lock it first, and the default branch builds the whole
 * pronunciation settings sheet.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.SystemClock;
import android.text.InputFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.animation.MultiTaskRunnable;
import app.ui.compat.ActionRunnable;
import app.ui.compat.AnalysisResult;

import com.google.android.material.button.MaterialButton;
import com.briveren.app.AboutActivity;
import com.briveren.app.AnalyticsActivity;
import com.briveren.app.MainActivity;
import com.briveren.app.PrivacyActivity;
import com.briveren.app.UpdateActivity;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;

/**
 * Holds an action code and a target activity. Codes 0 to 28 each have their own branch, and every
 * other value falls through to the pronunciation sheet.
 */
public final class ActionClickListener2 implements Runnable {
    public final int action;
    public final MainActivity activity;

    /**
     * The code is not checked, so an unknown value silently reaches the default branch instead of
     * failing.
     */
    public ActionClickListener2(MainActivity activity, int i) {
        this.action = i;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0: {
                // Start or cancel AI grouping of the saved words
                final MainActivity mainActivity = this.activity;
                // A second press while grouping is running acts as a cancel. The pending helper
                // task is cancelled first, then the flag is cleared, and the message tells the
                // user that existing groups are kept.
                if (mainActivity.aiOrganizing) {
                    mainActivity.cameraHelper.cancelPending();
                    mainActivity.aiOrganizing = false;
                    mainActivity.aiOrganizeResult = "已取消整理，已有词组仍保留。";
                    mainActivity.refreshContent();
                    return;
                } else if (!mainActivity.mymemoryTranslator.hasApiKey(mainActivity.mymemoryTranslator.getSelectedIndex())) {
                    mainActivity.aiOrganizeResult = "请先配置所选大模型的 Key；免费翻译不提供 AI 整理。";
                    mainActivity.refreshContent();
                    return;
                } else {
                    AnalysisResult vocabulary;
                    // Reading the word store may throw. Any exception becomes a retry message
                    // instead of escaping from the click.
                    try {
                        vocabulary = mainActivity.wordDatabase.readWords();
                    } catch (Exception e) {
                        mainActivity.aiOrganizeResult = "暂时无法读取生词本，请重试。";
                        mainActivity.refreshContent();
                        return;
                    }
                    // Grouping needs at least two words. With zero or one saved word nothing is
                    // queued, and only the message changes.
                    if (((List) vocabulary.words).size() < 2) {
                        mainActivity.aiOrganizeResult = "至少收藏两个英文单词后再整理。";
                        mainActivity.refreshContent();
                        return;
                    }
                    // The flag is set and the screen refreshed before the work is queued. The UI
                    // shows the running state at once, and a press on this same action now takes
                    // the cancel path above.
                    mainActivity.aiOrganizing = true;
                    mainActivity.aiOrganizeResult = "";
                    mainActivity.refreshContent();
                    SpeechController ai = mainActivity.cameraHelper;
                    AiOrganizeCallback callback = new AiOrganizeCallback(mainActivity);
                    // Locking the helper makes three things one step: the closed check, cancelling
                    // any older task and installing the new PendingState. At most one grouping
                    // task is current at a time. If the helper is already closed, nothing is
                    // queued.
                    synchronized (ai) {
                        if (!ai.closed) {
                            ai.cancelPending();
                            PendingState task = ai.pendingTask = new PendingState();
                            // The PendingState just stored on the helper goes to the runnable
                            // together with the word list and the callback that reports back to
                            // this activity.
                            ai.executor.execute(
                                    new TaskRunnable2(ai, task, vocabulary, callback, 0)
                            );
                        }
                    }
                }
                return;
            }
            case 1: {
                MainActivity mainActivity2 = this.activity;

                // Code 7 is passed as the callback, so finishing the settings leads to a full
                // re-render.
                LingoHelpers.showTranslationSettings(
                        mainActivity2, mainActivity2.workerPool, new ActionClickListener2(mainActivity2, 7)
                );
                return;
            }
            case 2: {
                final MainActivity mainActivity3 = this.activity;
                // Collapse here and expand in code 3 only flip panelExpanded. refreshContent then
                // draws the new state.
                mainActivity3.panelExpanded = false;
                mainActivity3.refreshContent();
                return;
            }
            case 3: {
                final MainActivity mainActivity4 = this.activity;
                mainActivity4.panelExpanded = true;
                mainActivity4.refreshContent();
                return;
            }
            case 4: {
                final MainActivity mainActivity5 = this.activity;
                // Changing the scene is refused while a conversation is active. The scene list is
                // only offered when no session is running.
                if (mainActivity5.realtimeConversation.active) {
                    mainActivity5.updateConversationUi("请先结束对话再更换场景");
                    return;
                } else {
                    TranslationDialog dialog = LingoHelpers.createStyledDialog(mainActivity5);
                    dialog.addHeader("选择对话场景");
                    // ActionDialogClickListener with code 3 on this activity handles the chosen
                    // list item.
                    dialog.setListItems(LingoHelpers.emptyStrings, new ActionDialogClickListener(3, mainActivity5));
                    dialog.setNegativeAction("取消", null);
                    dialog.show();
                    return;
                }
            }
            case 5: {
                final MainActivity mainActivity6 = this.activity;
                // One control toggles the conversation. An active session is reset and reported as
                // ended; otherwise a new one is started.
                if (mainActivity6.realtimeConversation.active) {
                    mainActivity6.realtimeConversation.reset();
                    mainActivity6.updateConversationUi("对话已结束");
                } else {
                    mainActivity6.startRealtimeConversation();
                }
                return;
            }
            case 6: {
                final MainActivity mainActivity7 = this.activity;
                RealtimeSession rt = mainActivity7.realtimeConversation;
                // The session is locked while its flags are read and changed. Code 8 locks the
                // same monitor when it interrupts a response.
                synchronized (rt) {
                    // Toggling is only allowed when the current response is done and the session
                    // is active. Otherwise nothing changes, and the message below just shows the
                    // current state.
                    if (rt.responseDone && rt.active) {
                        // committed serves as the mute state, where true means muted.
                        // connectStartTime is reset on every toggle, in either direction.
                        rt.committed = !rt.committed;
                        rt.connectStartTime = SystemClock.elapsedRealtime();
                        if (rt.committed) {
                            // Muting releases the recorder and then sends an
                            // input_audio_buffer.clear event for the current generation. A
                            // JSONException while building that event is ignored, and the status
                            // message is still posted.
                            rt.releaseRecorder();
                            try {
                                rt.sendEvent(rt.generation, LingoHelpers.buildRealtimeEvent("input_audio_buffer.clear"));
                            } catch (JSONException ignored) {
                            }
                            rt.postStatus(rt.generation, "麦克风已静音，点击开启后继续说");
                        } else {
                            // Unmuting restarts recording for the current generation. If that
                            // throws, an error status is posted instead of the success message,
                            // and committed stays false.
                            try {
                                rt.startRecording(rt.generation);
                                rt.postStatus(rt.generation, "麦克风已开启，可以继续说");
                            } catch (Exception ignored) {
                                rt.postError(rt.generation, "麦克风无法重新开启，请结束后重试");
                            }
                        }
                    }
                }
                // The message is picked after the lock is released, from the final value of
                // committed. It therefore matches the real state even when the guard skipped the
                // toggle.
                mainActivity7.updateConversationUi(mainActivity7.realtimeConversation.committed ? "麦克风已静音" : "麦克风已开启");
                return;
            }
            case 7: {
                int i2 = MainActivity.defaultTab;
                // This is the plain re-render that settings screens and the pronunciation sheet
                // receive as their callback.
                activity.renderScreen();
                return;
            }
            case 8: {
                final MainActivity mainActivity8 = this.activity;
                RealtimeSession rtSession = mainActivity8.realtimeConversation;
                synchronized (rtSession) {
                    // The interrupt runs under the session lock with true, and the user is then
                    // told they can keep speaking.
                    rtSession.interruptResponse(true);
                }
                mainActivity8.updateConversationUi("已打断，你可以继续说");
                return;
            }
            case 9: {
                final MainActivity mainActivity9 = this.activity;
                // Replays speech at the activity's current playbackSpeed.
                mainActivity9.playTts(mainActivity9.playbackSpeed, false, false);
                return;
            }
            case 10: {
                int i3 = MainActivity.defaultTab;
                // Stops any ongoing voice lookup. The default branch does the same before it
                // builds its sheet.
                activity.stopVoiceLookup();
                return;
            }
            case 11: {
                int i4 = MainActivity.defaultTab;
                final MainActivity a2 = this.activity;
                // Builds a source and licence note. The body text is assigned directly on the
                // dialog's params object instead of through a setter call.
                TranslationDialog dialog2 = LingoHelpers.createStyledDialog(a2);
                dialog2.addHeader("ECDICT · MIT 许可");
                ((d.b) dialog2.params).f =
                        "词条按公开词典的 cet4 / cet6 历年标记整理；不宣称为当前官方考试大纲。"
                                + "释义及音标可离线使用，许可文本随安装包保存。\n\n"
                                + "https://github.com/skywind3000/ECDICT";
                // The positive button is handled by ActionDialogClickListener with code 2.
                dialog2.setPositiveAction("查看来源", new ActionDialogClickListener(2, a2));
                dialog2.setNegativeAction("关闭", null);
                dialog2.show();
                return;
            }
            case 12: {
                final MainActivity mainActivity11 = this.activity;
                // Clears deckName and re-renders, so the screen is drawn with an empty deck name.
                mainActivity11.deckName = "";
                mainActivity11.renderScreen();
                return;
            }
            case 13: {
                final MainActivity mainActivity12 = this.activity;
                int tab = mainActivity12.selectedTab;
                // On tab 2 in practice mode 2, the outcome is shown as a conversation message that
                // depends on whether realtime credentials exist. Tab 3 is re-rendered, and any
                // other tab is left as it is.
                if (tab == 2 && mainActivity12.practiceMode == 2) {
                    String msg = new RealtimeConfig(mainActivity12).hasCredentials()
                            ? "配置已保存，可以开始对话" : "请先配置实时语音 Key";
                    mainActivity12.updateConversationUi(msg);
                } else if (tab == 3) {
                    mainActivity12.renderScreen();
                }
                return;
            }
            case 14: {
                final MainActivity mainActivity = this.activity;
                // The decrement is clamped at zero. With pendingCount 0 the result is max(0, -1) =
                // 0; with 3 it becomes 2. Code 15 increments with no upper bound.
                mainActivity.pendingCount = Math.max(0, mainActivity.pendingCount - 1);
                mainActivity.renderScreen();
                return;
            }
            case 15: {
                final MainActivity mainActivity2 = this.activity;
                mainActivity2.pendingCount++;
                mainActivity2.renderScreen();
                return;
            }
            case 16: {
                final MainActivity mainActivity3 = this.activity;
                // Asks the parent chain to bring all of focusTarget on screen. The rectangle uses
                // the view's own coordinates, from (0,0) to its width and height. false requests a
                // non-immediate scroll.
                mainActivity3.focusTarget.requestRectangleOnScreen(
                        new Rect(0, 0, mainActivity3.focusTarget.getWidth(), mainActivity3.focusTarget.getHeight()), false
                );
                return;
            }
            case 17: {
                final MainActivity activity2 = this.activity;
                int TAB_TRANSLATE_2 = MainActivity.defaultTab;
                final UpdateManager updateManager = UpdateManager.getInstance(activity2);
                // The prompt only appears when the activity is not finishing or destroyed, has
                // window focus, is not in onboarding (code 19 clears that flag) and the release is
                // compatible.
                if (!activity2.isFinishing() && !activity2.isDestroyed()
                        && activity2.hasWindowFocus() && !activity2.onboardingActive && updateManager.isCompatible()) {
                    // The last prompt time is stored per release key, so each release has its own
                    // timer, and a missing entry reads as 0. For example, a prompt 20 hours ago
                    // leaves a gap of 72,000,000 ms, below 86,400,000, so no dialog is shown.
                    long last = updateManager.prefs.getLong("prompt_" + updateManager.release.versionKey, 0L);
                    // Prompt about the same release at most once a day
                    if (System.currentTimeMillis() - last >= 86400000L) {
                        // The time is written before the dialog opens. Dismissing the dialog or
                        // leaving the screen still counts as that day's prompt.
                        updateManager.prefs.edit().putLong(
                                "prompt_" + updateManager.release.versionKey, System.currentTimeMillis()
                        ).apply();
                        TranslationDialog dialog3 = LingoHelpers.createStyledDialog(activity2);
                        dialog3.addHeader("拾词有新版本 " + updateManager.release.versionName);
                        ((d.b) dialog3.params).f = "有新的改进可用。可以查看更新说明，再决定是否下载。";
                        dialog3.setNegativeAction("稍后", null);
                        // Choosing to view the update is handled by ActionDialogClickListener with
                        // code 5.
                        dialog3.setPositiveAction("查看更新", new ActionDialogClickListener(5, activity2));
                        dialog3.show();
                    }
                }
                return;
            }
            case 18: {
                final MainActivity mainActivity5 = this.activity;
                // While capture is active its status is polled; otherwise the shown status is
                // updated from the current state.
                if (mainActivity5.captureActive) {
                    mainActivity5.pollCaptureStatus();
                } else {
                    mainActivity5.updateCaptureStatus();
                }
                return;
            }
            case 19: {
                final MainActivity mainActivity6 = this.activity;
                // Onboarding is marked finished first, so code 17's update prompt is no longer
                // held back. Then a MainActionTask with code 25 is posted to the main handler, so
                // it runs on a later message instead of inside this one.
                mainActivity6.onboardingActive = false;
                mainActivity6.mainHandler.post(new MainActionTask(mainActivity6, 25));
                return;
            }
            case 20: {
                int i6 = MainActivity.defaultTab;
                activity.showCaptureSetupDialog(false);
                return;
            }
            case 21: {
                int i7 = MainActivity.defaultTab;
                // Codes 21 to 24 each open one secondary screen through launchActivity.
                activity.launchActivity(UpdateActivity.class);
                return;
            }
            case 22: {
                int i8 = MainActivity.defaultTab;
                activity.launchActivity(AnalyticsActivity.class);
                return;
            }
            case 23: {
                int i9 = MainActivity.defaultTab;
                activity.launchActivity(PrivacyActivity.class);
                return;
            }
            case 24: {
                int i10 = MainActivity.defaultTab;
                activity.launchActivity(AboutActivity.class);
                return;
            }
            case 25: {
                int i11 = MainActivity.defaultTab;
                final MainActivity a4 = this.activity;
                // Shows the getting-started text with one acknowledge button that has no action
                // attached.
                TranslationDialog aiDialog = LingoHelpers.createStyledDialog(a4);
                aiDialog.addHeader("开始使用");
                ((d.b) aiDialog.params).f =
                        "1. 不填 Key 即可免费翻译。设置中可选择国内大模型并填写其 API Key；填好后优先使用所选服务。"
                                + "\n2. 如需在其他 App 中取词，到设置打开“在其他 App 中取词”；首次按提示完成系统授权并返回。"
                                + "先点屏幕边缘小按钮展开，再点 Aa 截取当前屏幕。可点单词查词，切换整句后点选句子，也可跨行框选。"
                                + "\n3. 轻点底部中间取词键拍照，长按说话、松手查询；上滑到取消区松手丢弃。"
                                + "今日页右上角“更多”可选择语音、相册、输入和视频取词。"
                                + "\n4. 保存到生词本，按复习安排温习。听力与口语练习可在设置中按需开启。"
                                + "\n\n展开后闲置 5 秒会收起。长按悬浮按钮可停止取词。"
                                + "按需截图需要 Android 11 及以上，受保护的页面可能无法截图；部分手机需允许后台运行。";
                aiDialog.setPositiveAction("知道了", null);
                aiDialog.show();
                return;
            }
            case 26: {
                MainActivity mainActivity13 = this.activity;
                // Makes the same call as code 1, including code 7 as the re-render callback.
                LingoHelpers.showTranslationSettings(
                        mainActivity13, mainActivity13.workerPool, new ActionClickListener2(mainActivity13, 7)
                );
                return;
            }
            case 27: {
                int i28 = MainActivity.defaultTab;
                this.activity.showAiConfigDialog();
                return;
            }
            case 28: {
                int i29 = MainActivity.defaultTab;
                this.activity.showMyMemoryInfo();
                return;
            }
            default: {
                // Pronunciation settings sheet
                int i30 = MainActivity.defaultTab;
                final MainActivity mainActivity = this.activity;
                // Any running voice lookup is stopped before the sheet is built.
                mainActivity.stopVoiceLookup();
                final TtsPlayer speaker = mainActivity.speechSynthesizer;
                MainActivityAction renderAction = new MainActivityAction(mainActivity, 3);
                ActionClickListener2 refreshAction = new ActionClickListener2(mainActivity, 7);
                // Pronunciation settings come from AiPrefStore in mode 5. The saved voice,
                // language and speed are read from its SharedPreferences.
                final AiPrefStore prefs = new AiPrefStore((Context) mainActivity, 5);
                SharedPreferences sharedPrefs = prefs.preferences;
                VoiceOption stored;
                // Missing entries fall back to Aiden, English and 1.0. Any RuntimeException, such
                // as a ClassCastException from a key saved with another type, makes the whole
                // option revert to VoiceOption.DEFAULT.
                try {
                    stored = new VoiceOption(sharedPrefs.getString("voice", "Aiden"),
                            sharedPrefs.getString("language", "English"), sharedPrefs.getFloat("speed", 1.0F));
                } catch (RuntimeException e) {
                    stored = VoiceOption.DEFAULT;
                }
                // This one-element array is a shared holder. The picker, slider, checkbox, reset
                // and save handlers all receive it, so they work on the same current choice in
                // options[0].
                VoiceOption[] options = new VoiceOption[]{stored};
                final b1.k_2 sheet = new b1.k_2(mainActivity, 2131689768);
                // nudgeRef is also a one-slot holder. The voice picker handler and the dismiss
                // listener share it.
                final d.f[] nudgeRef = new d.f[1];
                LinearLayout root = LingoHelpers.createVerticalLayout(mainActivity);
                LingoHelpers.setUniformPadding(root, 24);

                View handle = new View(mainActivity);
                handle.setBackground(LingoHelpers.createRoundedDrawable(mainActivity, -1710627, 3.0f));
                LinearLayout.LayoutParams handleParams = new LinearLayout.LayoutParams(
                        LingoHelpers.dpToPx(mainActivity, 36.0f),
                        LingoHelpers.dpToPx(mainActivity, 4.0f)
                );
                // Gravity value 1 centres the 36 by 4 dp handle horizontally above the header.
                handleParams.gravity = 1;
                root.addView(handle, handleParams);
                LingoHelpers.addSpacer(root, 20);

                ViewGroup header = LingoHelpers.createRowLayout(mainActivity);
                TextView title = LingoHelpers.createTextView(mainActivity, "找到你喜欢的声音", 22.0f, -14407389, true);
                header.addView(title, new LinearLayout.LayoutParams(0, -2, 1.0f));
                View closeBtn = LingoHelpers.createTextButton(
                        mainActivity, "关闭", new MultiTaskRunnable(10, sheet)
                );
                header.addView(closeBtn);
                LingoHelpers.addFullWidthView(root, header);
                LingoHelpers.addSpacer(root, 8);

                // The subtitle depends only on whether a non-empty secret is saved in the
                // ai_translation_v1 prefs. An absent key reads as empty and selects the on-device
                // voice text.
                String ttsNote = !mainActivity.getApplicationContext()
                        .getSharedPreferences("ai_translation_v1", 0)
                        .getString("qwen.secret", "").isEmpty()
                        ? "千问 TTS · qwen3-tts-flash" : "当前使用手机发音 · 配置千问 Key 可选在线音色";
                TextView subtitle = LingoHelpers.createTextView(mainActivity, ttsNote, 12.0f, -9735829, false);
                LingoHelpers.addFullWidthView(root, subtitle);
                LingoHelpers.addSpacer(root, 24);

                TextView pickerHint = LingoHelpers.createTextView(
                        mainActivity, "发音音色 · 20 种", 13.0f, -9735829, false
                );
                LingoHelpers.addFullWidthView(root, pickerHint);
                StringBuilder sb = new StringBuilder();
                VoiceOption selectedOpt = options[0];
                // The label is the entry of VOICE_LABELS at the same index as the stored voice in
                // VOICE_IDS, followed by an arrow, so the two arrays are used as parallel lists.
                String pickerLabel = B.e.t(sb,
                        VoiceOption.VOICE_LABELS[Arrays.asList(VoiceOption.VOICE_IDS).indexOf(selectedOpt.voice)], "  ›");
                // The picker starts with an empty task. Its real click listener is attached
                // further down, once the shared preview listener exists.
                MaterialButton voicePicker = LingoHelpers.createMaterialButton(mainActivity, pickerLabel, false, new EmptyTask(0));
                LingoHelpers.addFullWidthView(root, voicePicker);
                LingoHelpers.addSpacer(root, 14);

                ViewGroup labelRow = LingoHelpers.createRowLayout(mainActivity);
                TextView speedLabel = LingoHelpers.createTextView(mainActivity, "播放语速", 14.0f, -14407389, true);
                labelRow.addView(speedLabel, new LinearLayout.LayoutParams(0, -2, 1.0f));
                // Locale.ROOT keeps a dot as the decimal separator on every device. A speed of 1.0
                // shows as 1.00× and 0.85 as 0.85×.
                Object[] speedArgs = new Object[]{Float.valueOf(options[0].speed)};
                TextView speedValue = LingoHelpers.createTextView(
                        mainActivity, String.format(Locale.ROOT, "%.2f×", speedArgs), 14.0f, -4828367, true
                );
                labelRow.addView(speedValue);
                LingoHelpers.addFullWidthView(root, labelRow);
                w1.g_2 speedSlider = new w1.g_2(mainActivity);
                TypedArray ta = mainActivity.obtainStyledAttributes(
                        (android.util.AttributeSet) null, new int[]{android.R.attr.value}
                );
                if (ta.hasValue(0)) {
                    speedSlider.setValue(ta.getFloat(0, 0.0f));
                }
                ta.recycle();
                // The range is set before the stored speed is applied. From 0.75 to 1.25 in steps
                // of 0.05 gives eleven positions, with 1.00 in the middle.
                speedSlider.setValueFrom(0.75f);
                speedSlider.setValueTo(1.25f);
                speedSlider.setStepSize(0.05f);
                speedSlider.setValue(options[0].speed);
                speedSlider.setContentDescription("发音语速，0.75 至 1.25 倍");
                LingoHelpers.addFullWidthView(root, speedSlider);
                TextView speedHint = LingoHelpers.createTextView(
                        mainActivity, "调慢也保持原音调；1.00× 为自然语速", 12.0f, -9735829, false
                );
                LingoHelpers.addFullWidthView(root, speedHint);
                LingoHelpers.addSpacer(root, 16);

                l1.a_2 mixedCheck = new l1.a_2(mainActivity);
                mixedCheck.setText("自动识别中英混合文本");
                mixedCheck.setTextSize(14.0f);
                mixedCheck.setTextColor(-14407389);
                // The box is checked only when the stored language is exactly Auto. The default
                // English leaves it unchecked.
                boolean isAutoLang = options[0].language.equals("Auto");
                mixedCheck.setChecked(isAutoLang);
                LingoHelpers.addFullWidthView(root, mixedCheck);
                TextView langHint = LingoHelpers.createTextView(
                        mainActivity, "关闭时按英语发音，适合单词和英文句子", 12.0f, -9735829, false
                );
                LingoHelpers.addFullWidthView(root, langHint);
                LingoHelpers.addSpacer(root, 20);

                TextView sampleLabel = LingoHelpers.createTextView(mainActivity, "试听内容", 13.0f, -9735829, false);
                LingoHelpers.addFullWidthView(root, sampleLabel);
                EditText sampleInput = LingoHelpers.createInputField(mainActivity, "输入想试听的英文");
                sampleInput.setInputType(131073);
                sampleInput.setText("sticker. Let's build something useful.");
                sampleInput.setMaxLines(3);
                // The sample text is capped at 600 characters.
                InputFilter[] sampleFilters = new InputFilter[]{
                        new InputFilter.LengthFilter(600)
                };
                sampleInput.setFilters(sampleFilters);
                sampleInput.setContentDescription("试听内容");
                LingoHelpers.addFullWidthView(root, sampleInput);
                // The hint is created before the listeners because the preview, stop and save
                // handlers all receive it. It is added below a spacer, after the input.
                TextView sampleHint = LingoHelpers.createTextView(
                        mainActivity, "选择后点击试听；在线合成按千问账户用量计费。", 12.0f, -9735829, false
                );
                LingoHelpers.addSpacer(root, 10);
                LingoHelpers.addFullWidthView(root, sampleHint);
                LingoHelpers.addSpacer(root, 8);

                // One PreviewRunnable in mode 1 is shared by the picker, slider, checkbox and text
                // watcher. The stop button gets its own instance in mode 0.
                PreviewRunnable previewListener = new PreviewRunnable(speaker, sampleHint, 1);
                voicePicker.setOnClickListener(new OptionClickListener(
                        nudgeRef, mainActivity, options, voicePicker, previewListener
                ));
                // The slider listener also gets the speed label, so the number shown above it can
                // follow the slider.
                speedSlider.r.add(new SpeedChangeListener(options, speedValue, previewListener));
                mixedCheck.setOnCheckedChangeListener(new CheckedChangeHandler(options, 2, previewListener));
                sampleInput.addTextChangedListener(new CountdownTextWatcher(1, previewListener));

                LinearLayout previewControls = LingoHelpers.createRowLayout(mainActivity);
                // The preview action gets the input, the speaker, options and the sheet in mode 2.
                // The reset button below uses mode 1 with the controls it must put back.
                DeferredAction previewAction = new DeferredAction(
                        sampleInput, speaker, options, sheet, sampleHint, 2
                );
                MaterialButton previewBtn = LingoHelpers.createMaterialButton(mainActivity, "试听声音", false, previewAction);
                LingoHelpers.addWeightedView(previewControls, previewBtn);
                MaterialButton stopBtn = LingoHelpers.createMaterialButton(
                        mainActivity, "停止", false, new PreviewRunnable(speaker, sampleHint, 0)
                );
                LingoHelpers.addWeightedView(previewControls, stopBtn);
                LingoHelpers.addFullWidthView(root, previewControls);
                LingoHelpers.addSpacer(root, 8);

                // Saving gets the prefs store, options, the speaker, the sheet, the hint and a
                // code 7 instance of this class for re-rendering the main screen.
                MaterialButton saveBtn = LingoHelpers.createMaterialButton(
                        mainActivity, "保存发音设置", true,
                        new VoiceApplyRunnable(prefs, options, speaker, sheet, refreshAction, sampleHint)
                );
                LingoHelpers.addFullWidthView(root, saveBtn);

                LinearLayout bottomRow = LingoHelpers.createRowLayout(mainActivity);
                View resetBtn = LingoHelpers.createTextButton(
                        mainActivity, "恢复默认",
                        new DeferredAction(options, voicePicker, speedSlider, mixedCheck, previewListener, 1)
                );
                LingoHelpers.addWeightedView(bottomRow, resetBtn);
                // The key button passes the sheet and a MainActivityAction with code 3 to
                // ActionRunnable with code 22.
                View aiConfigBtn = LingoHelpers.createTextButton(
                        mainActivity, "千问 Key",
                        new ActionRunnable(sheet, 22, renderAction)
                );
                LingoHelpers.addWeightedView(bottomRow, aiConfigBtn);
                LingoHelpers.addFullWidthView(root, bottomRow);
                LingoHelpers.addSpacer(root, 12);

                // The footer note depends on the enabled flag in practice_features_v1. A missing
                // flag counts as disabled.
                String voiceNote = mainActivity.getSharedPreferences("practice_features_v1", 0).getBoolean("enabled", false)
                        ? "这里设置查词发音。对话声音在「实时语音对话」中选择；练习素材使用原始录音。语速也用于手机发音。"
                        : "这里设置查词结果和语音快捷查询的发音，语速也用于手机发音。";
                TextView voiceNoteText = LingoHelpers.createTextView(mainActivity, voiceNote, 11.0f, -9735829, false);
                LingoHelpers.addFullWidthView(root, voiceNoteText);
                LingoHelpers.addSpacer(root, 12);

                View diagBtn = LingoHelpers.createTextButton(
                        mainActivity, "发音诊断", new DiagnosticsTask(mainActivity, 0)
                );
                LingoHelpers.addFullWidthView(root, diagBtn);

                ScrollView scroll = new ScrollView(mainActivity);
                // With fill-viewport off, the column keeps its natural height inside the scroll
                // view and scrolls when it is taller than the sheet.
                scroll.setFillViewport(false);
                scroll.addView(root);
                sheet.setContentView(scroll);
                // The dismiss listener shares nudgeRef and gets the speaker. The show listener
                // gets the sheet and the activity.
                sheet.setOnDismissListener(
                        new DialogDismissListener(nudgeRef, 3, speaker)
                );
                sheet.setOnShowListener(
                        new BottomSheetShowListener(sheet, mainActivity, 1)
                );
                sheet.show();
                // The sheet is stored as the activity's pendingDialog only after show has been
                // called.
                mainActivity.pendingDialog = sheet;
                return;
            }
        }
    }
}
