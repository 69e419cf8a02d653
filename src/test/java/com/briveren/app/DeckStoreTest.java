/*
 * Tests DeckStore, which keeps the cet4 and cet6 word books with a progress table per book.
 * list(book, query, filter) searches and filters entries, review(book, entry, grade) changes an
 * entry's stage and due time, and study(book) builds a practice round. Each test opens a fresh
 * store and closes it afterwards. dueNow rewrites due times in SQL to stand for time passing,
 * because the tests can't wait for real intervals.
 */
package com.briveren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeckStoreTest {
    private DeckStore decks;

    @Before public void open() { decks = new DeckStore(RuntimeEnvironment.getApplication()); }

    @After public void close() { decks.close(); }

    private static List<String> words(List<DeckStore.Entry> entries) {
        List<String> out = new ArrayList<>();
        for (DeckStore.Entry e : entries) out.add(e.word);
        return out;
    }

    /** Stands in for time passing: the progress rows matching `word` (a LIKE pattern) fell due a minute ago. */
    private void dueNow(String deck, String word) {
        // The word is a LIKE pattern, so "%" makes every progress row of the book due.
        decks.getWritableDatabase().execSQL("UPDATE progress SET due = ? WHERE book = ? AND word LIKE ?",
                new Object[]{System.currentTimeMillis() - 60_000, deck, word});
    }

    /**
     * cet4 (32 words) is the flagged subset of cet6 (48), and list keeps strictly ascending
     * frequency order.
     */
    @Test public void cet4IsTheFlaggedPartOfCet6InFrequencyOrder() {
        List<DeckStore.Entry> cet4 = decks.list("cet4", "", 0), cet6 = decks.list("cet6", "", 0);
        assertEquals(32, cet4.size());
        assertEquals(48, cet6.size());
        assertEquals(List.of("experience", "develop", "suggest"), words(cet4).subList(0, 3));
        assertEquals("versatile", cet6.get(47).word);
        for (int i = 1; i < cet6.size(); i++) assertTrue(cet6.get(i - 1).frequency < cet6.get(i).frequency);
        // An unreviewed entry reads as stage -1 with due 0.
        for (DeckStore.Entry e : cet4) assertTrue(e.cet4 && e.stage == -1 && e.due == 0);
    }

    @Test public void searchMatchesWordIgnoringCaseAndMeaning() {
        // The query is trimmed and matched without regard to case, so " ABIL " finds ability.
        assertEquals(List.of("ability"), words(decks.list("cet4", " ABIL ", 0)));
        // Queries also match meanings; "能力" hits two words.
        assertEquals(List.of("ability", "efficient"), words(decks.list("cet4", "能力", 0)));
        assertEquals(List.of("sustainable"), words(decks.list("cet6", "可持续", 0)));
        // A search only looks inside the named book.
        assertEquals(0, decks.list("cet4", "可持续", 0).size());
    }

    @Test public void filtersFollowReviewsPerBookAndPersist() {
        DeckStore.Entry habit = decks.list("cet4", "habit", 0).get(0);
        DeckStore.Entry adapt = decks.list("cet4", "adapt", 0).get(0);
        decks.review("cet4", habit, 0);
        // Each review fetches a fresh entry, because review doesn't update the passed object; the
        // check that adapt still reads -1 proves this.
        for (int i = 0; i < 3; i++) decks.review("cet4", decks.list("cet4", "adapt", 0).get(0), 2);
        decks.review("cet4", decks.list("cet4", "pollution", 0).get(0), 1);
        dueNow("cet4", "pollution");
        assertEquals(-1, adapt.stage);
        // Reopens the store to show that the progress was written to the database.
        decks.close();
        decks = new DeckStore(RuntimeEnvironment.getApplication());
        // 32 minus the three reviewed words leaves 29 under filter 1.
        assertEquals(29, decks.list("cet4", "", 1).size());
        assertEquals(List.of("pollution"), words(decks.list("cet4", "", 2)));
        assertEquals(List.of("adapt"), words(decks.list("cet4", "", 3)));
        // Three grade-2 reviews take adapt from -1 to stage 6.
        assertEquals(6, decks.list("cet4", "adapt", 0).get(0).stage);
        // Reviews in cet4 leave cet6's progress untouched.
        assertEquals(48, decks.list("cet6", "", 1).size());
    }

    @Test public void failedWordIsDueAgainInTenMinutes() {
        long before = System.currentTimeMillis();
        decks.review("cet6", decks.list("cet6", "dilemma", 0).get(0), 0);
        DeckStore.Entry failed = decks.list("cet6", "dilemma", 0).get(0);
        assertEquals(0, failed.stage);
        // A grade-0 review sets stage 0 and a due time ten minutes ahead, checked within five
        // seconds.
        assertTrue(Math.abs(failed.due - (before + 10 * 60_000L)) < 5_000);
        // Not yet due, so filter 2 is empty while filter 1 drops to 47.
        assertEquals(0, decks.list("cet6", "", 2).size());
        assertEquals(47, decks.list("cet6", "", 1).size());
    }

    @Test public void studyTakesDueWordsFirstAndStopsAtTwenty() {
        for (String word : new String[]{"pollution", "habit", "experience"}) {
            decks.review("cet4", decks.list("cet4", word, 0).get(0), 1);
        }
        dueNow("cet4", "pollution");
        dueNow("cet4", "habit");
        List<DeckStore.Entry> round = decks.study("cet4");
        assertEquals(20, round.size());
        // The two due words come first; develop follows as the first unreviewed word, since
        // experience is reviewed but not due.
        assertEquals(List.of("habit", "pollution", "develop"), words(round).subList(0, 3));
        assertFalse(words(round).contains("experience"));
        // The other 18 places are filled with unreviewed words.
        for (DeckStore.Entry e : round.subList(2, 20)) assertEquals(-1, e.stage);
        // Once no unreviewed words are left, a round holds only the due ones.
        for (DeckStore.Entry e : decks.list("cet4", "", 1)) decks.review("cet4", e, 2);
        assertEquals(List.of("habit", "pollution"), words(decks.study("cet4")));
        dueNow("cet4", "%");
        // With everything due, a round is the first 20 words in list order.
        assertEquals(words(decks.list("cet4", "", 0)).subList(0, 20), words(decks.study("cet4")));
        for (DeckStore.Entry e : decks.list("cet4", "", 0)) decks.review("cet4", e, 2);
        // After every word gets a grade-2 review, nothing is due and the round is empty.
        assertEquals(0, decks.study("cet4").size());
    }
}
