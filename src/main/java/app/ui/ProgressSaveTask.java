/*
 * Saves one answered word review and moves to the next card. It computes the word's review stage
 * and time, upserts a "progress" row in the wordbook database, tells the quiz session the answer,
 * then dismisses the dialog and shows the card at index + 1.
 */
package app.ui;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.briveren.app.MainActivity;

import java.util.ArrayList;

public final class ProgressSaveTask implements Runnable {
    public final MainActivity activity;
    public final boolean[] claimed;
    public final String bookName;
    public final TranscriptDraft item;
    public final int level;
    public final QuizSession listener;
    public final int index;
    public final d.f dialog;
    public final ArrayList queue;

    public ProgressSaveTask(MainActivity activity, boolean[] claimed, String bookName, TranscriptDraft item, int level,
                             QuizSession listener, int index, d.f dialog, ArrayList queue) {
        this.activity = activity;
        this.claimed = claimed;
        this.bookName = bookName;
        this.item = item;
        this.level = level;
        this.listener = listener;
        this.index = index;
        this.dialog = dialog;
        this.queue = queue;
    }

    @Override
    public final void run() {
        int unused = MainActivity.defaultTab;
        MainActivity activity = this.activity;
        // Runs at most once, even if triggered repeatedly.
        if (!claimed[0]) {
            claimed[0] = true;
            SQLiteOpenHelper store = activity.wordbookStore;
            TranscriptDraft item = this.item;
            // A negative item index is scored as 0 for the schedule, while recordAnswer below
            // still gets item.index < 0 as a flag.
            int index = Math.max(0, item.index);
            long now = System.currentTimeMillis();
            int level = this.level;
            TimestampedCount schedule = LingoHelpers.computeReviewSchedule(index, level, now);
            ContentValues values = new ContentValues();
            String bookName = this.bookName;
            values.put("book", bookName);
            values.put("word", item.text);
            values.put("stage", schedule.count);
            values.put("", schedule.timestamp);
            // With CONFLICT_REPLACE, a row that conflicts on a unique constraint is replaced
            // rather than causing an error.
            store.getWritableDatabase().insertWithOnConflict("progress", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            listener.recordAnswer(this.index, level, item.text, item.index < 0);
            dialog.dismiss();
            activity.showWordReviewCard(bookName, this.queue, this.index + 1, listener);
        }
    }
}
