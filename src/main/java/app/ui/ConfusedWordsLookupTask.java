/*
 * Runs a background lookup that builds the data for one result view and posts the rendering back
 * to the main thread through the activity's handler. With useHistory set, it loads the stored
 * AnalysisResult, parses the saved "result" preference into a GroupedResult and takes the cards
 * for the query. Without it, it only searches the database words for similar words. Any failure
 * posts an ActionRunnable instead, carrying the same requestId and views.
 */
package app.ui;

import android.os.Handler;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briveren.app.MainActivity;

import java.util.Collections;
import java.util.List;

import app.ui.compat.AnalysisResult;

public final class ConfusedWordsLookupTask implements Runnable {
    public final MainActivity activity;
    public final boolean useHistory;
    public final String query;
    public final int requestId;
    public final LinearLayout resultContainer;
    public final TextView resultView;

    public ConfusedWordsLookupTask(MainActivity activity, boolean useHistory, String query, int requestId, LinearLayout resultContainer, TextView resultView) {
        this.activity = activity;
        this.useHistory = useHistory;
        this.query = query;
        this.requestId = requestId;
        this.resultContainer = resultContainer;
        this.resultView = resultView;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        Handler handler = activity.mainHandler;
        LinearLayout resultContainer = this.resultContainer;
        TextView resultView = this.resultView;
        boolean useHistory = this.useHistory;
        int requestId = this.requestId;
        try {
            AnalysisResult result = useHistory ? activity.wordDatabase.loadAnalysisResult() : null;
            GroupedResult groupedResult = null;
            if (useHistory) {
                AiPrefStore store = activity.aiTranslatorConfig;
                store.getClass();
                try {
                    // A missing preference gives the empty string. A parse failure is swallowed,
                    // so groupedResult stays null and the card list is empty instead of the whole
                    // lookup failing.
                    String string = store.prefs.getString("result", "");
                    groupedResult = LingoHelpers.parseBackup(result, string);
                } catch (Exception unused) {
                }
            }
            String str = this.query;
            List items = groupedResult == null ? Collections.emptyList() : groupedResult.cardsFor(result, str);
            // The two lists never both have content: history mode skips the similar-word search,
            // and non-history mode never has cards because groupedResult stays null.
            List related = useHistory ? Collections.emptyList() : LingoHelpers.findSimilarWords(str, activity.wordDatabase.getWords());
            handler.post(new AnalysisResultRenderer(activity, requestId, resultContainer, useHistory, resultView, groupedResult, items, result, str, related));
        } catch (Exception unused2) {
            handler.post(new ActionRunnable(activity, requestId, resultContainer, resultView, 0));
        }
    }
}
