/*
 * Turns a spoken transcript into a lookup Query with a direction. The text is normalized and
 * stripped of edge quotes and punctuation, then tried against rules in a fixed order: a Chinese
 * question wrapped around a term, an English "what does/is" question, the presence of any CJK
 * character, and finally plain English. Every English result passes through englishQuery before
 * use.
 */
package com.briveren.app;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses a spoken lookup:
 * - Chinese asking for the meaning of an English term, or "what does X mean", is unwrapped to the English term;
 * - other text containing Chinese is looked up Chinese to English;
 * - other English is looked up English to Chinese.
 */
final class VoiceLookupProtocol {
    /**
     * The whole string must match. Group 1 is set for "what does/do X mean" and group 2 for "what
     * is/are X": "What does serendipity mean" yields "serendipity".
     */
    private static final Pattern WHAT_MEANS = Pattern.compile("^(?:what (?:does|do) (.+?) mean|what (?:is|are) (?:the meaning of )?(.+?))$", Pattern.CASE_INSENSITIVE);
    /**
     * This pattern is anchored only at the start and used with find(), so text after the question
     * phrase is allowed; the lazy capture takes the shortest leading term before an optional
     * marker and a question suffix.
     */
    private static final Pattern ENGLISH_QUESTION = Pattern.compile(
            "^(.+?)(?:这个单词|这个词|这句话|这句|这个句子)?(?:的)?"
                    + "(?:中文意思(?:是)?什么|中文(?:怎么说|是什么意思|意思)|是什么意思|是什么(?:中文)?意思|啥意思|什么意思)");

    static final class Query {
        final String text; final boolean toEnglish;
        Query(String text, boolean toEnglish) { this.text = text; this.toEnglish = toEnglish; }
        String label() { return toEnglish ? "中译英" : "英译中"; }
        /**
         * Only English-to-Chinese queries can be whole sentences; Chinese-to-English queries
         * always return false.
         */
        boolean wholeSentence() { return !toEnglish && LookupText.isSentence(text); }
    }

    static Query parse(String spoken) throws IOException {
        final String text = MyMemoryProtocol.normalize(spoken)
                .replaceAll("^[\\s\"'“‘]+|[\\s\"'”’。！？?!，,：:]+$", "");
        if (text.isEmpty() || text.length() > 650) {
            throw new IOException("请说一个词或一句英文，英文内容最长 600 个字符");
        }

        Matcher match = ENGLISH_QUESTION.matcher(text);
        if (match.find()) {
            // Strips any run of leading polite request phrases, then edge quotes, from the
            // captured term.
            String term = match.group(1)
                    .replaceFirst("^(?:(?:请问|帮我查一下|帮我查查|我想知道|我想问一下)\\s*)+", "")
                    .replaceAll("^[\\s\"'“‘]+|[\\s\"'”’]+$", "");
            // A captured term that still holds CJK characters (U+3400 to U+9FFF) is not treated as
            // English and falls through to the later rules.
            if (!term.matches("(?s).*[\\u3400-\\u9fff].*")) return new Query(englishQuery(term), false);
        }

        match = WHAT_MEANS.matcher(text);
        if (match.matches()) return new Query(englishQuery(match.group(1) != null ? match.group(1) : match.group(2)), false);

        // Any CJK character anywhere sends the text to Chinese-to-English lookup.
        if (text.matches("(?s).*[\\u3400-\\u9fff].*")) {
            return new Query(ChineseLookupProtocol.query(text), true);
        }
        return new Query(englishQuery(text), false);
    }

    /**
     * Checked text containing an http or https link, in any case, is rejected. Single words, and
     * multi-word text that LookupText does not judge a sentence, go through
     * ChineseLookupProtocol.english; sentences are returned unchanged.
     */
    private static String englishQuery(String value) throws IOException {
        final String text = LookupText.checked(value);
        if (text.matches("(?is).*https?://.*")) {
            throw new IOException("请说英文词或句子，不要输入链接");
        }
        if (!text.contains(" ")) return ChineseLookupProtocol.english(text);
        return LookupText.isSentence(text) ? text : ChineseLookupProtocol.english(text);
    }
}
