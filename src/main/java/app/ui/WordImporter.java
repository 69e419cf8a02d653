/*
 * Turns a lookup utterance into a TranslationResult. Chinese or English question phrasings are cut
 * down to the text being asked about, English is normalized by translateIfEnglish, and text that
 * still contains CJK characters is passed on with the flag set to true.
 */
package app.ui;

import core.TranslationResult;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class WordImporter {
    public static final Pattern chineseQuestionPattern = Pattern.compile(
            "^(.+?)(?:这个单词|这个词|这句话|这句|这个句子)?(?:的)?(?:中文意思(?:是)?什么|中文(?:怎么说|是什么意思|意思)|是什么意思|是什么(?:中文)?意思|啥意思|什么意思)");
    public static final Pattern englishQuestionPattern = Pattern.compile(
            "^(?:what (?:does|do) (.+?) mean|what (?:is|are) (?:the meaning of )?(.+?))$",
            Pattern.CASE_INSENSITIVE);

    /**
     * Links are refused. Single words, and multi-word text that does not look like a sentence, are
     * cleaned as phrases; sentences pass through unchanged.
     */
    public static String translateIfEnglish(String input) throws IOException {
        input = LingoHelpers.validateTranslateInput(input);
        if (input.matches("(?is).*https?://.*")) throw new IOException("请说英文词或句子，不要输入链接");
        if (!input.contains(" ")) return TranslationUtils.cleanEnglishPhrase(input);
        if (!LingoHelpers.looksLikeSentence(input)) return TranslationUtils.cleanEnglishPhrase(input);
        return input;
    }

    public static TranslationResult parseQuery(String input) throws IOException {
        // Strips leading quotes and trailing quotes or punctuation. For "apple是什么意思？" the final
        // mark goes, the Chinese pattern captures "apple", and because no CJK remains it goes
        // through translateIfEnglish.
        String query = LingoHelpers.collapseSpaces(input).replaceAll("^[\\s\"'“‘]+|[\\s\"'”’。！？?!，,：:]+$", "");
        if (query.isEmpty() || query.length() > 650) throw new IOException("请说一个词或一句英文，英文内容最长 600 个字符");
        Matcher chinese = chineseQuestionPattern.matcher(query);
        if (chinese.find()) {
            String q = chinese.group(1).replaceFirst("^(?:(?:请问|帮我查一下|帮我查查|我想知道|我想问一下)\\s*)+", "").replaceAll("^[\\s\"'“‘]+|[\\s\"'”’]+$", "");
            if (!q.matches("(?s).*[\\u3400-\\u9fff].*")) return new TranslationResult(translateIfEnglish(q), false);
        }
        Matcher english = englishQuestionPattern.matcher(query);
        // Group 1 holds the "what does … mean" form and group 2 holds the "what is …" form.
        if (english.matches()) return new TranslationResult(translateIfEnglish(english.group(1) != null ? english.group(1) : english.group(2)), false);
        if (query.matches("(?s).*[\\u3400-\\u9fff].*")) return new TranslationResult(TranslationUtils.extractChineseQuery(query), true);
        return new TranslationResult(translateIfEnglish(query), false);
    }
}
