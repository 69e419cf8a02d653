/*
 * Checks Learning's pure scheduling and scoring functions, with a fixed NOW so every due time is
 * an exact sum.
 */
package com.briveren.app;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LearningTest {
    private static final long NOW = 1_000_000L;

    @Test public void nextFollowsTheIntervalTable() {
        // A second argument of 0 sends the stage back to 0, due ten minutes (600,000 ms) later.
        Learning.Schedule failed = Learning.next(4, 0, NOW);
        assertEquals(0, failed.stage);
        assertEquals(NOW + 10 * 60_000L, failed.due);
        Learning.Schedule good = Learning.next(3, 2, NOW);
        assertEquals(5, good.stage);
        assertEquals(NOW + 30 * Learning.DAY, good.due);
        assertEquals(1, Learning.next(-1, 1, NOW).stage);
        // From stage 6 a second argument of 2 stays at 6, due in 60 days.
        Learning.Schedule capped = Learning.next(6, 2, NOW);
        assertEquals(6, capped.stage);
        assertEquals(NOW + 60 * Learning.DAY, capped.due);
    }

    @Test public void matchPercentComparesNormalizedWords() {
        assertEquals(100, Learning.matchPercent("Don’t stop, please!", "don't stop please"));
        // Three of the four words match, giving 75.
        assertEquals(75, Learning.matchPercent("I read every morning", "I read each morning"));
        assertEquals(0, Learning.matchPercent("hello", "  ...  "));
        assertEquals(0, Learning.matchPercent("a b", "c d e f"));
    }
}
