/*
 * Runs many small deferred UI and background actions through one Runnable. The constructor stores
 * a receiver object, an integer tag and a payload, and run() switches on the tag, casts both
 * objects to the types that case expects and performs that action. Callers must pair each tag with
 * matching target and payload types, because a mismatch only fails with a ClassCastException when
 * run() executes. Some cases chain into others: tag 11 does a network request and posts a new
 * instance with tag 13 back through the service. Tag 7 (copying a feedback receipt) and tag 23
 * (the update download) now live in FeedbackActivity and UpdateTask; tag 5 (the toast), tag 6 (the
 * bubble's long press) and tag 14 (translating a listed sentence) in ToastUtil, DragTouchListener
 * and WordPanel.
 */
package app.ui.compat;

import work.Releaser;

import app.ui.ActionClickListener4;
import app.ui.LingoHelpers;
import app.ui.LookupResultCallback;
import app.ui.MainActivityAction;
import app.ui.MetricsQueue;
import app.ui.NamedTextGroup;
import app.ui.PracticeSet;
import app.ui.ProviderConfig;
import app.ui.RecordingUiCallback;
import app.ui.ReviewCardRecord;
import app.ui.ReviewItem;
import app.ui.StringRecord;
import app.ui.StudyRecord;
import app.ui.TaskRunnable3;
import app.ui.TestStateUi;
import app.ui.TextCallback;
import app.ui.ToastUtil;
import app.ui.TranslationDialog;
import app.ui.TranslationService;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.profileinstaller.ProfileInstallerInitializer;

import com.briveren.app.AboutActivity;
import com.briveren.app.AnalyticsActivity;
import com.briveren.app.MainActivity;
import com.briveren.app.ReviewShareActivity;

import core.CacheCleanupTask;

import dialog.AlertDialog;
import dialog.DialogParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import sheet.BottomDialog;

import startup.HandlerFactory;
import startup.WarmupTask;

/** Runs one of several deferred actions, selected by {@code tag}. */
public final class ActionRunnable implements Runnable {
    /**
     * Selects the branch in run(). Any value outside 0 through 24 falls into the default branch,
     * which expects a Releaser target and a Runnable payload.
     */
    public final int tag;
    public final Object target;
    public final Object payload;

    /**
     * The argument order is target, tag, payload, which differs from the field order. Both objects
     * may be of any type but must match what the chosen tag casts them to.
     */
    public ActionRunnable(Object target, int tag, Object payload) {
        this.tag = tag;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (tag) {
            case 0:
                ((ValueReceiver) target).applyTypeface((Typeface) payload);
                return;
            case 1:
                TextView textView = (TextView) payload;
                int i = AboutActivity.DEFAULT_VALUE;
                AboutActivity aboutActivity = (AboutActivity) target;
                // Opens the site in a browser and hides the hint TextView on success. When no
                // activity can handle the VIEW intent, the hint is shown instead, telling the user
                // to copy the address by hand.
                try {
                    aboutActivity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://app.example/")).addCategory("android.intent.category.BROWSABLE"));
                    textView.setVisibility(8);
                    return;
                } catch (ActivityNotFoundException e) {
                    textView.setText("没有可用浏览器。可长按上方网址复制，再到浏览器打开。");
                    textView.setVisibility(0);
                    return;
                }
            case 2:
                ((RecordingUiCallback) target).onFailure((PracticeSet) payload);
                return;
            case 3:
                ((RecordingUiCallback) target).onText((String) payload);
                return;
            case 4:
                int n = AnalyticsActivity.DEFAULT_VALUE;
                AnalyticsActivity analyticsActivity = (AnalyticsActivity) target;
                // Builds a confirmation dialog in which only the positive action, an
                // ActionClickListener4 with tag 0, acts on the MetricsQueue payload. The cancel
                // action has a null listener and does nothing beyond closing.
                TranslationDialog TranslationDialog = LingoHelpers.createStyledDialog(analyticsActivity);
                TranslationDialog.addHeader("关闭并删除统计记录？");
                ((DialogParams) TranslationDialog.params).message = "将清空待发送队列，并向服务器请求删除本安装已上传的统计。不会删除生词本或学习记录。";
                TranslationDialog.setNegativeAction("取消", null);
                TranslationDialog.setPositiveAction("删除", new ActionClickListener4(analyticsActivity, (MetricsQueue) payload, 0));
                TranslationDialog.show();
                return;
            case 8:
                TranslationService wordLookupService = (TranslationService) target;
                Runnable runnable = (Runnable) payload;
                // The cancelled flag is read when this runs, not when it was posted, so work
                // queued before a cancel is skipped.
                if (!wordLookupService.cancelled) {
                    runnable.run();
                    return;
                }
                return;
            case 9:
                CacheCleanupTask result = (CacheCleanupTask) payload;
                ((TestStateUi) target).showResult("连接成功 ✓\n" + ((String) result.label) + "\nhello → " + ((String) result.value));
                return;
            case 10:
                ((LookupResultCallback) target).onFailure((StringRecord) payload);
                return;
            case 11:
                WordGroup wordGroup = (WordGroup) payload;
                TranslationService translationService = (TranslationService) target;
                // The test request runs synchronously on whatever thread calls run(). Its text is
                // handed back through runOnMain as a new tag-13 runnable aimed at the word group.
                // Any exception is posted instead as a TaskRunnable3 with tag 7.
                try {
                    translationService.runOnMain(new ActionRunnable(wordGroup, 13, TranslationService.httpGet(LingoHelpers.buildTranslateUrl("hello", "en%7Czh-CN", "请先选择英文单词或短语"))));
                    return;
                } catch (Exception e) {
                    translationService.runOnMain(new TaskRunnable3(translationService, wordGroup, e, 7));
                    return;
                }
            case 12:
                ((TextCallback) target).onFailure((StringRecord) payload);
                return;
            case 13:
                ((WordGroup) target).setMessage("连接成功 ✓\nhello → ".concat((String) payload));
                return;
            case 15:
                MainActivity inboxActivity = (MainActivity) target;
                // Switches the main screen to the deck named by the payload. The search text, list
                // filter and pending count are cleared first, so the re-render starts from an
                // unfiltered view of that deck.
                inboxActivity.deckName = (String) payload;
                inboxActivity.vocabularySearch = "";
                inboxActivity.listFilter = 0;
                inboxActivity.pendingCount = 0;
                inboxActivity.renderScreen();
                return;
            case 16:
                int tab = MainActivity.defaultTab;
                MainActivity listActivity = (MainActivity) target;
                ArrayList arrayList = new ArrayList();
                NamedTextGroup namedTextGroup = (NamedTextGroup) payload;
                // Re-resolves each saved card by its word. If any word is gone or its rowId no
                // longer matches, the group is stale, so the screen is refreshed and no dialog
                // opens. Only when every card matches is the comparison shown, in card order; an
                // empty item list still opens the dialog with no items.
                for (ReviewCardRecord reviewCardRecord : (List<ReviewCardRecord>) namedTextGroup.items) {
                    ReviewItem ReviewItem = listActivity.wordDatabase.findWord(reviewCardRecord.word);
                    if (ReviewItem != null && ReviewItem.rowId == reviewCardRecord.rowId) {
                        arrayList.add(ReviewItem);
                    } else {
                        listActivity.refreshContent();
                        return;
                    }
                }
                listActivity.showComparisonDialog(arrayList, namedTextGroup);
                return;
            case 17:
                MainActivity compareActivity = (MainActivity) target;
                ProviderConfig config = (ProviderConfig) payload;
                // The ProviderConfig's apiKey and model fields carry the two words to compare
                // here. If either word is missing the screen is refreshed instead, and the dialog
                // is opened without a group (null).
                ReviewItem first = compareActivity.wordDatabase.findWord(config.apiKey);
                ReviewItem second = compareActivity.wordDatabase.findWord(config.model);
                if (first != null && second != null) {
                    compareActivity.showComparisonDialog(Arrays.asList(first, second), null);
                    return;
                } else {
                    compareActivity.refreshContent();
                    return;
                }
            case 18:
                int tabIndex = MainActivity.defaultTab;
                Activity imageActivity = (MainActivity) target;
                // Skips all work on a finishing or destroyed activity, since this may run after it
                // is gone. The dialog is dismissed before the error toast is shown.
                if (imageActivity.isFinishing() || imageActivity.isDestroyed()) {
                    return;
                }
                ((AlertDialog) payload).dismiss();
                ToastUtil.showToast(imageActivity, "无法打开图片，请选择 JPG、PNG 或手机支持的图片格式");
                return;
            case 19:
                int tabNumber = MainActivity.defaultTab;
                Activity shareActivity = (MainActivity) target;
                StudyRecord studyRecord = (StudyRecord) payload;
                int shareValue = ReviewShareActivity.DEFAULT_VALUE;
                // Opens the share screen with the study record serialized to JSON and
                // just_completed set to false.
                shareActivity.startActivity(new Intent(shareActivity, ReviewShareActivity.class).putExtra("summary", studyRecord.toJson()).putExtra("just_completed", false));
                return;
            case 20:
                ((MainActivity) target).speechSynthesizer.speak(((ReviewItem) payload).text);
                return;
            case 21:
                Activity helpActivity = (MainActivity) target;
                // If the help page cannot be opened, the payload TextView shows where to find the
                // workspace ID instead. Any Exception takes this path, not only
                // ActivityNotFoundException.
                try {
                    helpActivity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://help.aliyun.com/zh/model-studio/realtime")));
                    return;
                } catch (Exception e) {
                    TextView textView2 = (TextView) payload;
                    textView2.setText("请在百炼控制台查看北京地域业务空间 ID");
                    textView2.setVisibility(0);
                    return;
                }
            case 22:
                ((BottomDialog) target).dismiss();
                ((MainActivityAction) payload).run();
                return;
            case 24:
                // From API 28 an asynchronous main-thread Handler is used, so its messages are not
                // held back by synchronization barriers. Older versions use a plain Handler.
                Handler handler = Build.VERSION.SDK_INT >= 28 ? HandlerFactory.createAsync(Looper.getMainLooper()) : new Handler(Looper.getMainLooper());
                // nextInt(1000) yields 0 to 999, so the warmup starts between 5000 and 5999 ms
                // later.
                int nextInt = new Random().nextInt(Math.max(1000, 1));
                handler.postDelayed(new WarmupTask((Context) payload, 0), nextInt + 5000);
                return;
            default:
                Runnable task = (Runnable) payload;
                Releaser releaser = (Releaser) target;
                try {
                    // The finally calls release() even when the task throws, and the exception
                    // still propagates.
                    task.run();
                    return;
                } finally {
                    releaser.release();
                }
        }
    }
}
