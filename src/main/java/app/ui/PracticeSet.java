/*
 * Holds a named, timestamped practice set of NamedTextGroup entries. filter returns the groups
 * whose every card still matches a current word by row id and text. When the query is not blank,
 * it also keeps only groups that contain a word with the query as a case-insensitive substring.
 */
package app.ui;

import app.ui.compat.AnalysisResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class PracticeSet {
    public final String id;
    public final String title;
    public final long timestamp;
    public final int level;
    /**
     * A read-only view over the list passed in; later changes to that ArrayList still show
     * through.
     */
    public final List<NamedTextGroup> entries;

    public PracticeSet(String id, String title, long timestamp, int level,
                ArrayList<NamedTextGroup> entries) {
        this.id = id;
        this.title = title;
        this.timestamp = timestamp;
        this.level = level;
        this.entries = Collections.unmodifiableList(entries);
    }
    /**
     * Cost grows with groups × cards × words, because each card scans the whole word list.
     * Example: the query " Cat " becomes "cat" and keeps a group containing "Concatenate".
     */
    public final ArrayList<NamedTextGroup> filter(AnalysisResult value, String query) {
        ArrayList<NamedTextGroup> filtered = new ArrayList<>();
        filterEntries:
        for (NamedTextGroup group : entries) {
            // Skip groups whose words no longer match the current word list
            for (ReviewCardRecord step : group.items) {
                long id = step.rowId;
                WordEntry current = null;
                for (WordEntry item : value.words) {
                    if (item.id == id) {
                        current = item;
                        break;
                    }
                }
                // A deleted word, or an id whose text has changed, drops the whole group. A group
                // with no cards passes this check.
                if (current == null || !current.text.equals(step.word)) {
                    continue filterEntries;
                }
            }
            // A blank query keeps every group that passed the word check.
            String trimmed = query.trim().toLowerCase(Locale.ROOT);
            if (!trimmed.isEmpty()) {
                boolean hasWord = false;
                for (ReviewCardRecord step : group.items) {
                    // Locale.ROOT lowercasing keeps the match independent of the device language.
                    if (step.word.toLowerCase(Locale.ROOT)
                            .contains(trimmed)) {
                        hasWord = true;
                        break;
                    }
                }
                if (!hasWord) {
                    continue;
                }
            }
            filtered.add(group);
        }
        return filtered;
    }
}
