/*
 * Runs one of many main-screen actions, chosen by an integer code fixed at construction, so one
 * Runnable class can serve buttons, dialogs and handlers. Each run() reads and changes shared
 * MainActivity state such as the sentence index, the recording session, playback, the picker
 * dialog and the word database. It then either calls back into the activity, opens a styled dialog
 * built through UiHelper and AlertBuilder, or starts a system picker whose result comes back to
 * the activity under a request code. The more-options sheet builds further instances (26 to 29)
 * that its cards run later, and any code without a case falls to the default, which opens the
 * translate dialog.
 */
package app.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import J.B_2;
import app.ui.PanelChangeListener;
import b1.k_2;
import com.briveren.app.FeedbackActivity;
import com.briveren.app.MainActivity;
import com.briveren.app.SupportActivity;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Holds only final fields, so an instance can be run repeatedly and always performs the same
 * action.
 */
public final class MainActionTask implements Runnable {

    /**
     * Selects the switch branch in run(); a value with no case, such as 29, runs the default
     * branch.
     */
    public final int action;
    public final MainActivity activity;

    public MainActionTask(MainActivity main, int action) {
        this.action = action;
        activity = main;
    }

    @Override
    public final void run() {
        switch (action) {
            case 9: {
                int i = 0;
                // The label array has the same size and order as the lessons list, so a clicked
                // row's position is the same as that lesson's position in the list.
                String[] items = new String[((java.util.ArrayList) activity.lessonRepository.lessons).size()];
                while (i < items.length) {
                    Lesson l = (Lesson) ((java.util.ArrayList) activity.lessonRepository.lessons).get(i);
                    // Each row has two lines: category and level joined by " · ", then the title
                    // on the next line, e.g. "X · B2" followed by the title.
                    items[i] = l.category + " · " + l.level + "\n" + l.title;
                    i++;
                }
                AlertBuilder b = UiHelper.createStyledDialog(activity);
                b.addHeader("选择练习素材");
                b.setListItems(items, new ActionDialogClickListener(0, activity));
                b.setNegativeAction("取消", null);
                b.show();
                break;
            }

            case 14: {
                // ── 播客选择对话框 ──
                final String[] titles = {
                    "Syntax：网页性能排查 · 真人对话与转录（B2+）",
                    "Syntax：Web 开发技术播客（B2+）",
                    "Changelog：软件工程与开源访谈（B2+）",
                    "Ship It!：云、运维与生产系统 · 历史节目（B2+）"
                };
                // Must keep the same order and length as titles: the listener is given only this
                // array and the dialog's clicked position, so item i of the dialog corresponds to
                // urls[i].
                final String[] urls = {
                    "https://syntax.fm/show/708/how-we-made-syntax-fm-faster",
                    "https://syntax.fm/",
                    "https://changelog.com/podcasts",
                    "https://changelog.com/shipit"
                };
                AlertBuilder b = UiHelper.createStyledDialog(activity);
                b.addHeader("科技播客 · 打开原网站听真人英语");
                b.setListItems(titles, new MainDialogActionListener(activity, urls, 1));
                b.setNegativeAction("关闭", null);
                b.show();
                break;
            }
            case 26: {
                activity.dismissPickerDialog();
                break;
            }
            case 27: {
                activity.speechController.startVoiceLookup();
                break;
            }
            case 28: {
                // 从相册选图取词
                EventLogger.get(activity).log("capture_start", "source", "album");
                Intent intent;
                // API 33 and later has the system photo picker, which needs no storage permission;
                // older releases use OPEN_DOCUMENT with OPENABLE, so only images that can be
                // opened as a stream are offered.
                if (Build.VERSION.SDK_INT >= 33) {
                    intent = new Intent("android.provider.action.PICK_IMAGES");
                    intent.setType("image/*");
                } else {
                    intent = new Intent("android.intent.action.OPEN_DOCUMENT");
                    intent.setType("image/*");
                    intent.addCategory("android.intent.category.OPENABLE");
                }
                try {
                    // The chosen image returns to the activity's result handling under request
                    // code 12.
                    activity.startActivityForResult(intent, 12);
                } catch (ActivityNotFoundException e) {
                    ToastUtil.showToast(activity, "无法打开相册，请通过系统分享图片给拾词");
                }
                break;
            }
            case 13: {
                // When featureGate is not ready, nothing is shown and the tap does nothing.
                if (!activity.featureGate.isReady()) {
                    break;
                }
                // The entries are loaded now, on the calling thread, and passed to the listener
                // together with the two option labels.
                final ArrayList entries = activity.wordDatabase.queryEntries(0, "");
                String[] opts = new String[]{"粘贴英文内容", "选择生词本原句"};
                AlertBuilder b = UiHelper.createStyledDialog(activity);
                b.addHeader("练习你的阅读内容");
                b.setListItems(opts, new MainDialogClickListener(activity, entries, 0));
                b.show();
                break;
            }
            case 18: {
                // ── 切换到上一个句子 ──
                activity.resetRecordingState();
                // The notice is cleared before re-rendering, so a message about the old sentence
                // does not show on the new one.
                activity.recordingNotice = "";
                // floorMod wraps backwards. With 5 sentences and index 0, floorMod(-1, 5) gives 4,
                // where the % operator would give -1.
                activity.sentenceIndex = Math.floorMod(activity.sentenceIndex - 1, activity.currentSentences().length);
                activity.renderScreen();
                break;
            }
            case 20: {
                // ── 切换到下一个句子 ──
                activity.resetRecordingState();
                activity.recordingNotice = "";
                // Wraps forwards. With 5 sentences and index 4, floorMod(5, 5) returns to 0.
                activity.sentenceIndex = Math.floorMod(activity.sentenceIndex + 1, activity.currentSentences().length);
                activity.renderScreen();
                break;
            }
            case 16: {
                // ── 播放当前句子原音 ──
                final MainActivity self = activity;
                // Passes the current speed. The second flag is true only in practice mode 0, and
                // the third is always false here.
                activity.playTts(self.playbackSpeed, self.practiceMode == 0, false);
                break;
            }
            case 17: {
                // ── 停止播放 ──
                activity.speechSynthesizer.stop();
                activity.speechPlayer.stop();
                activity.reviewStatusText.setText("已停止");
                break;
            }
            case 19: {
                // ── 播放选项：弹出播放设置菜单 ──
                final MainActivity main = activity;
                AlertBuilder b = UiHelper.createStyledDialog(main);
                // The header shows the live speed, e.g. "播放选项 · 当前 0.75×".
                b.addHeader("播放选项 · 当前 " + main.playbackSpeed + "×");
                // The listener gets no labels, only mode 1 and the activity, so it can tell
                // options apart only by position. Reordering these four strings changes which
                // action each one runs.
                b.setListItems(new String[]{
                    "正常速度 1.0×",
                    "慢速 0.75×",
                    "只听这一句",
                    "循环播放这一句"
                }, new ActionDialogClickListener(1, main));
                b.setNegativeAction("关闭", null);
                b.show();
                break;
            }
            case 23: {
                activity.pollCaptureStatus();
                break;
            }
            case 21: {
                activity.showDictationDialog();
                break;
            }
            case 6: {
                activity.selectTab(2);
                break;
            }
            case 2: {
                activity.openActivity(FeedbackActivity.class);
                break;
            }
            case 15: {
                // ── 查看全文与译文 ──
                final MainActivity main = activity;
                {
                    android.widget.TextView text;
                    // The translation is added only for built-in lessons; custom text is shown
                    // alone. For example, lesson text "Hi." with translation "你好。" gives "Hi.", a
                    // blank line, then "你好。".
                    final String fullText = main.currentPracticeText() + (main.customText.isEmpty()
                        ? "\n\n" + main.currentLesson().translation : "");
                    android.widget.LinearLayout box = UiHelper.createVerticalLayout(main);
                    UiHelper.setUniformPadding(box, 20);
                    {
                        text = UiHelper.createTextView(main,
                            fullText,
                            (float) 16,
                            -14407389, false);
                        // Made selectable so the user can select and copy parts of the text.
                        text.setTextIsSelectable(true);
                    }
                    UiHelper.addFullWidthView(box, text);
                    UiHelper.addSpacer(box, 16);
                    UiHelper.addFullWidthView(box, UiHelper.createMaterialButton(main, "从全文收集生词", false, new MainActivityAction(main, 1)));
                    // The references button appears only for a built-in lesson that has at least
                    // one reference; custom text never gets it.
                    if (main.customText.isEmpty() && !main.currentLesson().references.isEmpty()) {
                        UiHelper.addFullWidthView(box, UiHelper.createMaterialButton(main, "查看主题参考", false, new MainActivityAction(main, 2)));
                    }
                    ScrollView sv = new ScrollView(main);
                    sv.addView(box);
                    AlertBuilder b = UiHelper.createStyledDialog(main);
                    b.addHeader("全文与译文");
                    // The content already sits in its own ScrollView, so long texts scroll inside
                    // the dialog.
                    b.wrapInScroll(sv);
                    b.setPositiveAction("关闭", null);
                    b.show();
                }
                break;
            }
            case 22: {
                // ── 录制 / 停止录制 ──
                final MainActivity main = activity;
                // Works as a toggle: a running recording is stopped here, otherwise a new
                // shadowing recording starts.
                if (main.voiceRecorder.isRecording()) {
                    // The button is relabelled and disabled at once, so repeated taps cannot try
                    // to stop the recording again while it is being saved.
                    main.startRecordingButton.setText("正在保存…");
                    main.startRecordingButton.setEnabled(false);
                    RecordingState session = (RecordingState) main.voiceRecorder.recordingState;
                    if (session != null) {
                        // The flag is cleared before stop(), so the session counts as ended even
                        // if stop() throws.
                        session.recording = false;
                        try {
                            // Any stop() failure is swallowed, and this branch leaves the button
                            // disabled in its saving state.
                            session.recorder.stop();
                        }
                        catch (Exception exception) {
                            // ignored: stop failure
                        }
                    }
                } else {
                    main.startShadowingRecording();
                }
                break;
            }
            case 10: {
                // ── 回放这一句的录音 ──
                final MainActivity main = activity;
                if (main.voiceRecorder.isRecording()) {
                    main.showStatusMessage("请先结束录音");
                } else if (main.captureFile == null || !main.lastPlayedSentence.equals(main.currentSentence())) {
                    main.showStatusMessage("请先录制这一句");
                } else {
                    // Recognition and speech are stopped first, so the recording does not play
                    // over other audio.
                    main.stopSpeechRecognizer();
                    main.speechSynthesizer.stop();
                    // Plays only the capture file, at speed 1.0, with StatusTextSetter mode 1 as
                    // the callback.
                    main.speechPlayer.start(Collections.singletonList(main.captureFile.getAbsolutePath()), 1.0f, false, true, 0, new StatusTextSetter(main, 1));
                }
                break;
            }
            case 11: {
                // ── 上传录音到云端识别 ──
                if (!activity.featureGate.isReady()) {
                    break;
                }
                final MainActivity main = activity;
                if (main.speechLookupActive) {
                    main.showStatusMessage("正在识别，请稍等");
                } else if (main.voiceRecorder.isRecording()) {
                    main.showStatusMessage("请先结束录音");
                } else if (main.captureFile == null || !main.lastPlayedSentence.equals(main.currentSentence())) {
                    main.showStatusMessage("请先录制这一句");
                } else {
                    // Without a stored key for hasApiKey(1), the key entry dialog opens in place
                    // of the upload confirmation.
                    final AiPrefStore ai = new AiPrefStore((Context) main, 0);
                    if (!ai.hasApiKey(1)) {
                        main.showQianwenKeyDialog();
                    } else {
                        AlertBuilder b = UiHelper.createStyledDialog(main);
                        b.addHeader("识别这次录音？");
                        ((d.b) b.params).f = "将这次跟读录音发送给阿里云百炼千问语音模型，并消耗你的 API 账户额度。识别文字将与原句在本机对照。";
                        // The upload runs only from the positive button, through
                        // MainDialogActionListener mode 3 with the preference store.
                        b.setPositiveAction("上传并识别", new MainDialogActionListener(main, ai, 3));
                        b.setNegativeAction("取消", null);
                        b.show();
                    }
                }
                break;
            }
            case 12: {
                // ── 切换系统语音识别 开始 / 停止 ──
                final MainActivity main = activity;
                // Toggles on recognitionActive: it stops when active, otherwise it starts system
                // recognition.
                if (main.recognitionActive) {
                    main.stopSpeechRecognizer();
                } else {
                    main.startSystemRecognition();
                }
                break;
            }
            case 1: {
                // 用系统文件选择器选择要导入的文件
                Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
                // Any MIME type can be chosen; the document returns under request code 14.
                intent.setType("*/*");
                intent.addCategory("android.intent.category.OPENABLE");
                activity.startActivityForResult(intent, 14);
                break;
            }
            case 0: {
                // 用系统文件选择器让用户选择导出 JSON 的保存位置
                Intent intent = new Intent("android.intent.action.CREATE_DOCUMENT");
                intent.setType("application/json");
                intent.addCategory("android.intent.category.OPENABLE");
                // Suggests a file name that the user can still change; the chosen location returns
                // under request code 13.
                intent.putExtra("android.intent.extra.TITLE", "BriveRen-words.json");
                activity.startActivityForResult(intent, 13);
                break;
            }
            case 24: {
                activity.showWordbookReview();
                break;
            }
            case 4: {
                // ── 弹出更多取词方式面板 ──
                final MainActivity main = activity;
                // Prevents a second sheet from stacking on the first, and prevents showing a
                // dialog on a paused, finishing or destroyed activity, where it could throw.
                if (main.pickerDialog != null || !main.resumed || main.isFinishing() || main.isDestroyed()) break;
                // The keyboard, the lookup panel and any speech lookup are closed first, so none
                // of them is left active behind the sheet.
                main.hideKeyboard();
                main.lookupPanel.hide();
                main.speechController.cancel();
                // The header's close control runs code 26, which dismisses this picker.
                android.widget.LinearLayout root = UiHelper.createSectionHeader(main, "更多取词方式", new MainActionTask(main, 26));
                UiHelper.addFullWidthView(root, UiHelper.createTextView(main,
                    "选一种方式，开始查词。",
                    (float) 14,
                    -9735829, false));
                UiHelper.addSpacer(root, 16);
                // Incrementing uiVersion stamps this sheet. Every card listener gets the stamp
                // along with the shared sheetClosed flag.
                final int version = ++main.uiVersion;
                // 屏幕较窄或字体放大时每行一张卡片，否则每行两张
                boolean singleColumn = main.getResources().getConfiguration().screenWidthDp < 360 || main.getResources().getConfiguration().fontScale >= 1.2f;
                String[] titles = new String[]{"语音查询", "相册取词", "输入翻译", "视频取词"};
                String[] icons = new String[]{"mic", "image", "search", "play"};
                String[] descriptions = new String[]{"点击开始与结束，无需长按", "从已有图片里选词", "单词、整句与文中选词", "字幕与音频转文字"};
                // Entry j of titles, icons, descriptions and actions must match. Code 29 has no
                // case in run(), so the third card reaches the default branch and opens the
                // translate dialog.
                Runnable[] actions = new Runnable[]{new MainActionTask(main, 27), new MainActionTask(main, 28), new MainActionTask(main, 29), new app.ui.MainActivityAction(main, 0)};
                // A one-element array lets the card listeners and the dismiss handler share one
                // flag that all of them can change.
                final boolean[] sheetClosed = new boolean[]{false};
                int i = 0;
                while (i < 4) {
                    LinearLayout row = UiHelper.createRowLayout(main);
                    row.setGravity(48);
                    // With two columns the rows cover cards [0,2) and [2,4); with one column there
                    // are four rows of one card. Math.min(4, …) keeps the last row inside the
                    // arrays.
                    int end = Math.min(4, singleColumn ? i + 1 : i + 2);
                    for (int j = i; j < end; ++j) {
                        // Only the first card gets a different background colour.
                        LinearLayout card = UiHelper.createCardBackground(main, j == 0 ? -463130 : -1);
                        card.setMinimumHeight(UiHelper.dpToPx(main, 108.0f));
                        card.addView(new IconView(main, icons[j], -4828367, 24), new android.widget.LinearLayout.LayoutParams(UiHelper.dpToPx(main, 28.0f), UiHelper.dpToPx(main, 28.0f)));
                        UiHelper.addSpacer(card, 12);
                        UiHelper.addFullWidthView(card, UiHelper.createTextView(main, titles[j], (float) 16, -14407389, true));
                        UiHelper.addSpacer(card, 6);
                        UiHelper.addFullWidthView(card, UiHelper.createTextView(main, descriptions[j], (float) 12, -9735829, false));
                        card.setFocusable(true);
                        card.setClickable(true);
                        card.setContentDescription(titles[j] + "，" + descriptions[j]);
                        card.setOnClickListener(new OnceClickListener(main, sheetClosed, version, actions, j));
                        // 2 is IMPORTANT_FOR_ACCESSIBILITY_NO, so screen readers read the card's
                        // combined description once instead of each child text.
                        for (int k = 0; k < card.getChildCount(); ++k) {
                            card.getChildAt(k).setImportantForAccessibility(2);
                        }
                        // In one column each card takes the full width; in two columns each gets
                        // equal weight, so a pair shares the row evenly.
                        if (singleColumn) {
                            UiHelper.addFullWidthView(row, card);
                        } else {
                            UiHelper.addWeightedView(row, card);
                        }
                    }
                    UiHelper.addFullWidthView(root, row);
                    UiHelper.addSpacer(root, 10);
                    i += singleColumn ? 1 : 2;
                }
                MaxHeightScrollView scroll = new MaxHeightScrollView(main);
                B_2.j(scroll, new PanelChangeListener(main));
                scroll.setClipToPadding(true);
                scroll.setFillViewport(false);
                scroll.addView(root);
                k_2 sheet = UiHelper.createBottomSheet(main, scroll);
                // Stored before show(), so the guard above refuses a second open while this sheet
                // exists.
                main.pickerDialog = sheet;
                // The dismiss handler gets the same sheet and sheetClosed flag as the cards, which
                // ties dismissal to their state.
                sheet.setOnDismissListener(new DismissHandler(2, main, sheet, sheetClosed));
                sheet.show();
                break;
            }
            case 5: {
                // 有待复习的生词时进入复习，否则打开翻译
                final MainActivity main = activity;
                // More than zero entries from countEntries(true) opens review; zero opens the
                // translate dialog.
                if (main.wordDatabase.countEntries(true) > 0) {
                    main.showWordbookReview();
                } else {
                    main.showTranslateDialog();
                }
                break;
            }
            case 7: {
                final MainActivity main = activity;
                // Sets practice mode 0 before switching to tab 2, whereas code 6 switches tabs
                // without changing the mode.
                main.practiceMode = 0;
                main.selectTab(2);
                break;
            }
            case 3: {
                activity.openActivity(SupportActivity.class);
                break;
            }
            case 8: {
                // 130 is View.FOCUS_DOWN, so the transcript scrolls to its end.
                activity.transcriptScroll.fullScroll(130);
                break;
            }
            case 25: {
                // Does nothing with the incoming intent while the activity is closing.
                if (activity.isFinishing() || activity.isDestroyed()) break;
                {
                    final MainActivity main = activity;
                    try {
                        // Any RuntimeException from reading the shared intent becomes a toast
                        // instead of a crash.
                        main.handleIncomingIntent(main.getIntent());
                        break;
                    } catch (RuntimeException ex) {
                        ToastUtil.showToast(main, "无法读取分享内容，请重新选择文字或图片");
                        break;
                    }
                }
            }
            default: {
                // Reached by every code without its own case, including 29 from the picker sheet.
                activity.showTranslateDialog();
                break;
            }
        }
    }
}
