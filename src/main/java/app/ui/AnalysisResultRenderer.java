/*
 * Rebuilds a list of easily confused words inside a container once a request has produced its
 * data. It first discards results that no longer match the activity's current request, tab and
 * mode. In AI mode it writes a summary of the stored analysis, then shows either an explanatory
 * empty card or the comparison groups. Otherwise it shows spelling pairs, or an empty card with a
 * button for adding words.
 */
package app.ui;

import android.widget.LinearLayout;
import android.widget.TextView;

import app.ui.compat.AnalysisResult;

import com.briveren.app.MainActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class AnalysisResultRenderer implements Runnable {
    public final MainActivity activity;
    public final int requestId;
    public final LinearLayout container;
    public final boolean aiMode;
    public final TextView summaryView;
    public final GroupedResult analysis;
    public final List groups;
    public final AnalysisResult wordBank;
    public final String query;
    public final List pairs;

    public AnalysisResultRenderer(MainActivity activity, int requestId, LinearLayout container,
            boolean aiMode, TextView summaryView, GroupedResult analysis, List groups,
            AnalysisResult wordBank, String query, List pairs) {
        this.activity = activity;
        this.requestId = requestId;
        this.container = container;
        this.aiMode = aiMode;
        this.summaryView = summaryView;
        this.analysis = analysis;
        this.groups = groups;
        this.wordBank = wordBank;
        this.query = query;
        this.pairs = pairs;
    }

    @Override
    public final void run() {
        // A result is dropped if its requestId differs from activity.requestCounter, if
        // selectedTab is no longer 1 or vocabularyMode no longer 2, or if the container was
        // detached, so an outdated run cannot overwrite newer content.
        if (requestId != activity.requestCounter || activity.selectedTab != 1
                || activity.vocabularyMode != 2 || !container.isAttachedToWindow()) return;
        // Cleared first so that a repeated run replaces the earlier cards instead of appending to
        // them.
        container.removeAllViews();
        TextView summary = summaryView;
        if (aiMode) {
            summary.setText(analysis == null ? "点击上方「AI 整理」，发现更多易混词"
                    : groups.size() + " 组 AI 对比 · 分析了 " + analysis.wordCount + " 个词");
            if (analysis != null) {
                // The timestamp is read as epoch milliseconds and shown as month-day hour:minute.
                summary.append("\n" + analysis.label + " · " + new SimpleDateFormat("MM-dd HH:mm",
                        Locale.CHINA).format(new Date(analysis.timestamp)));
                // A key that differs from the current word bank's key means the words changed
                // after this analysis ran, so a note asks the user to run it again.
                if (!analysis.key.equals(wordBank.wordBankKey)) summary.append("\n词库已有更新，点「AI 整理」重新分析。");
            }
            if (groups.isEmpty()) {
                LinearLayout emptyCard = UiHelper.createCardBackground(activity, -1);
                // Both texts pick among three cases: no analysis yet, an analysis with an empty
                // query that produced no groups, or a query that filtered out every group.
                UiHelper.addFullWidthView(emptyCard, UiHelper.createTextView(activity, analysis == null ? "拼写、发音、含义，一起比较" : query.isEmpty() ? "这次没有可显示的易混词组" : "没有匹配的 AI 词组", 17, -14407389, true));
                UiHelper.addSpacer(emptyCard, 8);
                UiHelper.addFullWidthView(emptyCard, UiHelper.createTextView(activity, analysis == null ? "整理会参考你收藏的含义，给出每个词的区别与记忆提示。不会向生词本添加新词。" : query.isEmpty() ? "可以继续收藏，之后再整理；已有的拼写对照也可继续使用。" : "试试搜索另一个词，完整词组会一起显示。", 13, -9735829, false));
                UiHelper.addFullWidthView(container, emptyCard);
            } else activity.addComparisonItems(container, groups, 0);
            return;
        }
        summary.setText(pairs.isEmpty() ? "还没有匹配的易混词" : pairs.size() + " 组拼写相近的词 · 点开一起比较");
        // The count covers every saved word, not only due ones; the 5,000 figure matches the row
        // limit in ReviewRepository.listRecentWords.
        if (activity.wordDatabase.countWords(false) > 5000) summary.append("\n整理最近 5,000 个收藏词");
        if (pairs.isEmpty()) {
            LinearLayout emptyCard = UiHelper.createCardBackground(activity, -1);
            UiHelper.addFullWidthView(emptyCard, UiHelper.createTextView(activity, "把常混淆的两个词都收好", 18, -14407389, true));
            UiHelper.addSpacer(emptyCard, 10);
            UiHelper.addFullWidthView(emptyCard, UiHelper.createTextView(activity, "例如 adapt 和 adopt、loose 和 lose。收藏后会在这里整理成对，你的原句也会一起保留。", 14, -9735829, false));
            UiHelper.addSpacer(emptyCard, 12);
            UiHelper.addFullWidthView(emptyCard, UiHelper.createMaterialButton(activity, "去添加单词", true, new MainActionTask(activity, 29)));
            UiHelper.addFullWidthView(container, emptyCard);
        } else activity.addSpellingPairs(container, pairs, 0);
    }
}
