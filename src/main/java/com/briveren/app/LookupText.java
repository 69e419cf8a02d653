/*
 * Validates and shapes English text for lookup: checked enforces a letter and the length limit,
 * and freeParts cuts checked text into pieces that each fit MyMemoryProtocol.MAX_BYTES. The other
 * helpers classify text as a sentence, tidy OCR output and selections, and find the sentence
 * around a selection; every method except wordSelection first collapses whitespace through
 * MyMemoryProtocol.normalize.
 */
package com.briveren.app;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class LookupText {
  static final int MAX_LENGTH = 600;

  /** Returns the normalized input if it contains an English letter and fits MAX_LENGTH, or throws a user-facing exception. */
  public static String checked(String value) throws IOException {
    String text = MyMemoryProtocol.normalize(value);
    if (!Pattern.compile("[A-Za-z]").matcher(text).find())
      throw new IOException("请输入或选中英文单词、短语或句子");
    if (text.length() > MAX_LENGTH)
      throw new IOException("一次最多翻译 " + MAX_LENGTH + " 个字符，请选一句或一小段英文");
    return text;
  }

  /**
   * True for more than four words, more than 200 characters, or two or more words ending in ., !
   * or ? plus optional closing quotes or parentheses, so "Thank you." counts and "Hello!" does
   * not.
   */
  public static boolean isSentence(String value) {
    String text = MyMemoryProtocol.normalize(value);
    Matcher matcher = Pattern.compile("[A-Za-z]+(?:['’][A-Za-z]+)?").matcher(text);
    int words = 0;
    while (matcher.find()) words++;
    return words > 4 || text.length() > 200
        || (words > 1 && text.matches("(?s).*[.!?][\"”’)]*$"));
  }

  /**
   * Example: "Hello , ( world )" becomes "Hello, (world)".
   */
  static String joinOcr(List<String> values) {
    String joined = MyMemoryProtocol.normalize(String.join(" ", values));
    return joined.replaceAll("\\s+([,.;:!?%\\)\\]])", "$1")
        .replaceAll("([\\(\\[])\\s+", "$1");
  }

  /**
   * Example: "“habit,”" becomes "habit".
   */
  static String wordSelection(String value) {
    return value.replaceAll("^[\"“‘(]+|[\"”’),;!?]+$", "").trim();
  }

  static String sentenceAt(String source, String line, String selected) {
    String text = MyMemoryProtocol.normalize(source), wanted = MyMemoryProtocol.normalize(line);
    // When line or selected is not found, the offset falls back to the start of the text or of the
    // line.
    int start = Math.max(0, text.indexOf(wanted)) + Math.max(0, wanted.indexOf(selected));
    BreakIterator boundaries = BreakIterator.getSentenceInstance(Locale.US);
    boundaries.setText(text);
    int begin = boundaries.first();
    for (int end = boundaries.next(); end != BreakIterator.DONE; begin = end, end = boundaries.next()) {
      if (start >= begin && start < end) return text.substring(begin, end).trim();
    }
    // Reached when text is empty or the offset lies past every boundary.
    return text;
  }

  static List<String> freeParts(String value) throws IOException {
    String text = checked(value);
    List<String> result = new ArrayList<>();
    int start = 0;
    while (start < text.length()) {
      int end = start, bytes = 0, lastSpace = -1, lastSentence = -1;
      while (end < text.length()) {
        int cp = text.codePointAt(end);
        String character = new String(Character.toChars(cp));
        int length = character.getBytes(StandardCharsets.UTF_8).length;
        if (bytes + length > MyMemoryProtocol.MAX_BYTES) break;
        bytes += length;
        end += Character.charCount(cp);
        if (cp == ' ') {
          lastSpace = end - 1;
          if (end > start + 1 && ".!?".indexOf(text.charAt(end - 2)) >= 0) lastSentence = end - 1;
        }
      }
      if (end == text.length()) { result.add(text.substring(start)); break; }
      // Prefers a break after sentence punctuation past the middle of the piece, else the last
      // space, which start = cut + 1 then skips. For 600 ASCII characters, the first piece ends at
      // the last space within the first 500.
      int cut = lastSentence > start + ((end - start) / 2) ? lastSentence : lastSpace;
      if (cut <= start) {
        throw new IOException("这段内容包含超过 " + MyMemoryProtocol.MAX_BYTES
            + " 字节的连续词，请缩小范围或配置大模型翻译");
      }
      result.add(text.substring(start, cut));
      start = cut + 1;
    }
    return result;
  }

  private LookupText() {}
}
