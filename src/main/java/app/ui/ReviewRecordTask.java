/*
 * Runnable with two unrelated jobs, chosen by the constructor used. Mode 0 records one review
 * answer for a word and moves on to the next card. Mode 1 starts TTS playback of a list of
 * segments. The fields are untyped slots whose meaning depends on the mode, so each branch casts
 * them back to what its constructor stored.
 */
package app.ui;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.briveren.app.MainActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.function.Consumer;

public final class ReviewRecordTask implements Runnable {
    @Override
    public final void run() {
        switch (mode) {
            case 0 -> {
                ReviewItem r = (ReviewItem) parameter;
                MainActivity a = (MainActivity) text;
                boolean[] done = (boolean[]) owner;

                // The shared one-element flag turns any later run with the same array into a
                // no-op, so repeated taps record only one answer.
                if (!done[0]) {
                    done[0] = true;
                    VocabularyDatabase db = a.wordDatabase;
                    SQLiteDatabase database = db.getWritableDatabase();
                    // The word's new stage and due time, and the new reviews row, are written in
                    // one transaction, so either both are stored or neither is.
                    database.beginTransaction();
                    try {
                        long now = System.currentTimeMillis();
                        // computeReviewSchedule turns the current stage and this rating into the
                        // next stage (count) and the next due time (timestamp).
                        TimestampedCount schedule = LingoHelpers.computeReviewSchedule(r.stage, rating, now);
                        ContentValues update = new ContentValues();
                        update.put("stage", schedule.count);
                        update.put("due", schedule.timestamp);
                        database.update("words", update, "id=?", new String[]{String.valueOf(r.id)});
                        ContentValues review = new ContentValues();
                        review.put("at", now);
                        review.put("word_id", r.id);
                        review.put("rating", rating);
                        database.insert("reviews", null, review);
                        database.setTransactionSuccessful();
                    } finally {
                        database.endTransaction();
                    }
                    // The follow-up steps run only after the transaction has ended; an exception
                    // from the database skips them.
                    MetricsQueue.getInstance((Context) db.data).track("review_completed", null, null);
                    ((QuizSession) onFailure).recordAnswer(position, rating, r.word, false);
                    ((d.f) words).dismiss();
                    // The next card is requested at position + 1, with the same items and
                    // QuizSession.
                    a.showReviewCard(items, position + 1, (QuizSession) onFailure);
                }
            }
            default -> {
                // In mode 1, rating holds the int passed to the second constructor, and
                // speakSegments receives it plus one: 0 becomes 1.
                Consumer consumer = (Consumer) onFailure;
                Consumer consumer1 = (Consumer) words;
                ((TtsPlayer) text).speakSegments(items, rating + 1, (String) owner, (VoiceConfig) parameter, position, consumer, consumer1);
            }
        }
    }

    public ReviewRecordTask(MainActivity activity, boolean[] done, ReviewItem r, int i, QuizSession session, int index, d.f dialog, ArrayList reviewItems) {
        this.mode = 0;
        this.text = activity;
        this.owner = done;
        this.parameter = r;
        this.rating = i;
        this.onFailure = session;
        this.position = index;
        this.words = dialog;
        this.items = reviewItems;
    }

    public final int mode;
    public final Object text;
    public final ArrayList items;
    public final Serializable owner;
    public final Object parameter;
    public final int rating;
    public final Object onFailure;
    public final int position;
    public final Object words;

    public ReviewRecordTask(TtsPlayer ttsPlayer, ArrayList arrayList, int i, String str, VoiceConfig config, int i2, Consumer consumer, Consumer consumer2) {
        this.mode = 1;
        this.text = ttsPlayer;
        this.items = arrayList;
        this.rating = i;
        this.owner = str;
        this.parameter = config;
        this.position = i2;
        this.onFailure = consumer;
        this.words = consumer2;
    }
}
