/*
 * Rebuilds one of two word lists in the given container, chosen by mode, always clearing the
 * container first. Mode 0 lists words from wordbookStore using the activity's filter, deck and
 * search text, thirty per page, with activity.pendingCount as the zero-based page index. Any other
 * mode lists wordDatabase search results inside a single card separated by dividers, or shows an
 * empty-state card with an add button. Rows get their own click listeners, and the mode 0 pager
 * buttons carry ActionClickListener2 instances. Apart from clamping the page index, the task only
 * reads activity state.
 */
package app.ui;

import android.graphics.Color;
import android.text.TextUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briveren.app.MainActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public final class ReviewListTask implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final LinearLayout container;

    public ReviewListTask(MainActivity activity, LinearLayout container, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.container = container;
    }

    @Override
    public final void run() {
        switch (mode) {
  case 0:
    LinearLayout container = this.container;
    MainActivity activity = this.activity;
            container.removeAllViews();
            ArrayList<TranscriptDraft> words = activity.wordbookStore.listProgressWords(
                activity.listFilter, activity.deckName, activity.vocabularySearch);
            // 30 words per page
            int pages = Math.max(1, (words.size() + 29) / 30);
            // Pulls a page index left over from a longer list back to the last page, e.g. index 4
            // becomes 2 when only 3 pages remain, so the loop below does not start past the end.
            activity.pendingCount = Math.min(activity.pendingCount, pages - 1);
            LingoHelpers.addFullWidthView(container, LingoHelpers.createTextView(
                activity,
                words.size() + " 词 · 第 " + (activity.pendingCount + 1) + " / " + pages
                    + " 页 · 按常用程度排列",
                12, 0xff6b716b, false));
            // The header line is still added for an empty list, reading page 1 of 1 above this
            // message.
            if (words.isEmpty()) {
                LingoHelpers.addFullWidthView(container, LingoHelpers.createTextView(
                    activity, "没有符合条件的单词", 17, 0xff6b716b, false));
            }
            // Covers the current page only; page index 2 of 61 words runs just i = 60 because the
            // upper bound is capped at the list size.
            for (int i = activity.pendingCount * 30;
                 i < Math.min(words.size(), (activity.pendingCount + 1) * 30); i++) {
                TranscriptDraft word = words.get(i);
                LinearLayout item = LingoHelpers.createCardBackground(activity, Color.WHITE);
                LingoHelpers.addFullWidthView(item, LingoHelpers.createSerifText(activity, word.english, 22));
                LingoHelpers.addSpacer(item, 7);
                TextView meaning = LingoHelpers.createTextView(
                    activity, word.meaning, 14, 0xff242923, false);
                meaning.setMaxLines(2);
                LingoHelpers.addFullWidthView(item, meaning);
                LingoHelpers.addSpacer(item, 8);
                // The status is picked in order: a negative stage means unlearned, stage 5 or
                // higher means mastered, otherwise a due time not later than now means due for
                // review, and anything else means learned and waiting.
                LingoHelpers.addFullWidthView(item, LingoHelpers.createTextView(
                    activity,
                    word.stage < 0 ? "未学" : word.stage >= 5 ? "已掌握" : word.dueAt
                        <= System.currentTimeMillis() ? "待复习" : "已学 · 等待复习",
                    11, 0xff6b716b, false));
                item.setOnClickListener(new ItemClickListener(activity, word, 0));
                LingoHelpers.addFullWidthView(container, item);
                LingoHelpers.addSpacer(container, 8);
            }
            LinearLayout pager = LingoHelpers.createRowLayout(activity);
            TextView previous = LingoHelpers.createMaterialButton(
                activity, "上一页", false, new ActionClickListener2(activity, 14));
            // Previous is disabled on the first page and next on the last, so with a single page
            // both are off.
            previous.setEnabled(activity.pendingCount > 0);
            LingoHelpers.addWeightedView(pager, previous);
            TextView next = LingoHelpers.createMaterialButton(
                activity, "下一页", false, new ActionClickListener2(activity, 15));
            next.setEnabled(activity.pendingCount < pages - 1);
            LingoHelpers.addWeightedView(pager, next);
            LingoHelpers.addFullWidthView(container, pager);
            return;
  default:
    LinearLayout container1 = this.container;
    MainActivity activity1 = this.activity;
            container1.removeAllViews();
            ArrayList<ReviewItem> reviews = activity1.wordDatabase.searchWords(
                activity1.searchFilter, activity1.searchQuery);
            // With no results, an empty-state card replaces the list and the method returns before
            // building the group card.
            if (reviews.isEmpty()) {
                LinearLayout empty = LingoHelpers.createCardBackground(activity1, Color.WHITE);
                LingoHelpers.addFullWidthView(empty, LingoHelpers.createTextView(
                    activity1, "这里还没有单词", 20, 0xff242923, true));
                LingoHelpers.addSpacer(empty, 12);
                LingoHelpers.addFullWidthView(empty, LingoHelpers.createTextView(
                    activity1, "从悬浮取词、拍照或相册开始，\n也可以直接输入一个英文单词。",
                    14, 0xff6b716b, false));
                LingoHelpers.addSpacer(empty, 12);
                LingoHelpers.addFullWidthView(empty, LingoHelpers.createMaterialButton(
                    activity1, "添加单词", true, new MainActionTask(activity1, 29)));
                LingoHelpers.addFullWidthView(container1, empty);
                return;
            }
            LinearLayout group = LingoHelpers.createCardBackground(activity1, Color.WHITE);
            // The group gets only horizontal padding; each row adds its own vertical padding of 14
            // dp.
            int inset = LingoHelpers.dpToPx(activity1, 16);
            group.setPadding(inset, 0, inset, 0);
            for (int i = 0; i < reviews.size(); i++) {
                ReviewItem word = reviews.get(i);
                LinearLayout row = LingoHelpers.createVerticalLayout(activity1);
                int paddingVertical = LingoHelpers.dpToPx(activity1, 14);
                row.setPadding(0, paddingVertical, 0, paddingVertical);
                LinearLayout heading = LingoHelpers.createRowLayout(activity1);
                TextView english = LingoHelpers.createSerifText(activity1, word.english, 23);
                TextView status = LingoHelpers.createTextView(
                    activity1, "", 11, 0xff6b716b, false);
                // 8 is View.GONE; this hidden status view is handed to the ResultTask behind the
                // speaker button.
                status.setVisibility(8);
                // Width 0 with weight 1 lets the word fill whatever the 48 dp square speaker
                // button leaves; -2 is WRAP_CONTENT for the height.
                heading.addView(english, new LinearLayout.LayoutParams(0, -2, 1f));
                heading.addView(LingoHelpers.createIconButton(
                    activity1, "speaker", "朗读 " + word.english,
                    new ResultTask(activity1, word, status, 2)),
                    new LinearLayout.LayoutParams(LingoHelpers.dpToPx(activity1, 48),
                        LingoHelpers.dpToPx(activity1, 48)));
                LingoHelpers.addFullWidthView(row, heading);
                LingoHelpers.addFullWidthView(row, status);
                TextView meaning = LingoHelpers.createTextView(
                    activity1, word.meaning, 14, 0xff242923, false);
                meaning.setMaxLines(2);
                meaning.setEllipsize(TextUtils.TruncateAt.END);
                LingoHelpers.addFullWidthView(row, meaning);
                // The example line is added only for a non-empty example and is cut to one line
                // with an ellipsis.
                if (!word.example.isEmpty()) {
                    LingoHelpers.addSpacer(row, 8);
                    TextView cachedExample = LingoHelpers.createSerifText(activity1, word.example, 13);
                    cachedExample.setTextColor(0xff6b716b);
                    cachedExample.setMaxLines(1);
                    cachedExample.setEllipsize(TextUtils.TruncateAt.END);
                    LingoHelpers.addFullWidthView(row, cachedExample);
                }
                LingoHelpers.addSpacer(row, 10);
                // Due words show the due label; others show the next due date as a two-digit
                // month/day formatted in the China locale.
                LingoHelpers.addFullWidthView(row, LingoHelpers.createTextView(
                    activity1,
                    word.label + "  ·  " + (word.dueAt <= System.currentTimeMillis() ? "待复习"
                        : "下次 " + new SimpleDateFormat("MM/dd", Locale.CHINA)
                            .format(new Date(word.dueAt))),
                    11, 0xff6b716b, false));
                row.setOnClickListener(new SentenceClickListener(activity1, word, 0));
                LingoHelpers.addFullWidthView(group, row);
                // Dividers go between rows only, never after the last one.
                if (i < reviews.size() - 1) LingoHelpers.addDivider(group);
            }
            LingoHelpers.addFullWidthView(container1, group);
            return;
        }
    }
}
