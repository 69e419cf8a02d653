/*
 * Robolectric tests of WordStore: saving with duplicate checks, search over word and meaning,
 * review scheduling, delete, and JSON export and import. Each test opens a store on the
 * Robolectric application and closes it afterwards, and the counts assume it starts empty.
 */
package com.briveren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.robolectric.RuntimeEnvironment;

import java.util.List;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WordStoreTest {
    private WordStore store;

    @Before public void open() { store = new WordStore(RuntimeEnvironment.getApplication()); }

    @After public void close() { store.close(); }

    @Test public void savesOnceAndSearchesWordAndMeaning() {
        // The word is stored trimmed, so it lists as "Apple", and save returns true for a new
        // entry.
        assertTrue(store.save(" Apple ", "苹果", "An apple a day.", "ˈæpəl", "输入翻译"));
        // "apple" matches the saved "Apple" regardless of case, so this second save is refused and
        // returns false.
        assertFalse(store.save("apple", "另一个", "", "", "输入翻译"));
        store.save("100%_sure", "百分之百", "", "", "导入");
        assertEquals("Apple", store.list("app", 0).get(0).word);
        assertEquals("Apple", store.list("苹果", 0).get(0).word);
        // Only "100%_sure" matches, so % and _ in the query are matched as plain characters; as
        // wildcards they would also match "Apple".
        assertEquals(1, store.list("%_", 0).size());
        assertEquals(2, store.list("", 0).size());
    }

    @Test public void reviewReschedulesByLearningAndFiltersFollow() {
        store.save("habit", "习惯", "", "", "练习");
        WordStore.Word word = store.list("", 0).get(0);
        // A new word shows under filter 1 and in count(true) until a review moves it on.
        assertEquals(1, store.list("", 1).size());
        assertEquals(1, store.count(true));
        long before = System.currentTimeMillis();
        store.review(word, 2);
        WordStore.Word reviewed = store.list("", 0).get(0);
        // The expected schedule uses the time read just before review, so due is allowed 5 seconds
        // of slack.
        Learning.Schedule expected = Learning.next(word.stage, 2, before);
        assertEquals(expected.stage, reviewed.stage);
        assertTrue(Math.abs(expected.due - reviewed.due) < 5_000);
        assertEquals(0, store.list("", 1).size());
        assertEquals(0, store.count(true));
        assertEquals(1, store.todayReviews());
        // Three reviews rated 2 in all put the word under filter 2; a review rated 0 then resets
        // its stage to 0 and removes it.
        for (int i = 0; i < 2; i++) store.review(store.list("", 0).get(0), 2);
        assertEquals(1, store.list("", 2).size());
        store.review(store.list("", 0).get(0), 0);
        assertEquals(0, store.list("", 0).get(0).stage);
        assertEquals(0, store.list("", 2).size());
    }

    @Test public void deleteRemovesOnlyThatWord() {
        store.save("one", "一", "", "", "");
        store.save("two", "二", "", "", "");
        store.delete(store.list("one", 0).get(0).id);
        List<WordStore.Word> left = store.list("", 0);
        assertEquals(1, left.size());
        assertEquals("two", left.get(0).word);
    }

    @Test public void exportThenImportKeepsExistingWords() throws JSONException {
        store.save("keep", "保留", "Keep it.", "kiːp", "拍照取词");
        store.save("moved", "移动", "", "", "");
        String json = store.exportJson();
        store.delete(store.list("moved", 0).get(0).id);
        // "KEEP" clashes with "keep" regardless of case, so this save is refused and the old
        // meaning stays.
        store.save("KEEP", "改过", "", "", "");
        // Import adds only "moved"; the existing "keep" is skipped, so the count is 1.
        assertEquals(1, store.importJson(json));
        assertEquals("保留", store.list("keep", 0).get(0).meaning);
        assertEquals("移动", store.list("moved", 0).get(0).meaning);
    }

    @Test(expected = JSONException.class) public void importRejectsOtherFormats() throws JSONException {
        store.importJson("{\"format\":\"other\",\"words\":[]}");
    }

    @Test public void invalidEntryRollsBackTheWholeImport() {
        // The blank second word fails the whole import, so "fine" from the first entry is not kept
        // either.
        String json = "{\"format\":\"briveren-v1\",\"words\":[{\"word\":\"fine\",\"meaning\":\"好\"},{\"word\":\" \",\"meaning\":\"空\"}]}";
        try { store.importJson(json); fail(); } catch (JSONException expected) { assertEquals("无效单词", expected.getMessage()); }
        assertEquals(0, store.list("", 0).size());
    }
}
