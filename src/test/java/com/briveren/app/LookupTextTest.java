/*
 * Checks that LookupText.checked collapses whitespace runs to single spaces and trims, and throws
 * IOException for text without English letters or over 600 characters.
 */
package com.briveren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.Test;

public class LookupTextTest {
    @Test public void checkedNormalizesEnglishInput() throws IOException {
        assertEquals("look up a word", LookupText.checked("  look\n up\ta word "));
    }

    @Test public void checkedRejectsTextWithoutEnglishOrTooLong() {
        try { LookupText.checked("你好 123"); fail(); } catch (IOException e) { assertTrue(e.getMessage().contains("英文")); }
        // 601 characters is one past the limit the message names.
        try { LookupText.checked("a".repeat(601)); fail(); } catch (IOException e) { assertTrue(e.getMessage().contains("600")); }
    }
}
