/*
 * Holds the built-in reading lessons and the static logic behind review and read-aloud practice: a
 * spaced-repetition scheduler, text normalization, word extraction, sentence lookup and two
 * word-level edit-distance comparisons. normalize feeds both matchPercent, which returns only a
 * percentage, and transcriptFeedback, which also traces the distance table back to list per-word
 * differences. No state is shared; each method depends only on its arguments.
 */
package com.briveren.app;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Learning {
  /**
   * Milliseconds in one day, so due times share the millisecond units of the now argument of next.
   */
  public static final long DAY = 86_400_000L;
  /**
   * Each row holds, in order, an id, a title, a category-and-level label, an English paragraph and
   * its Chinese rendering.
   */
  public static final String[][] LESSONS = {
    {"01", "Small habits, big changes", "生活 · A2", "A small habit can make a big difference. I read one short article every morning. When I find a new word, I save it with the whole sentence. Later, I try to use that word in a conversation.", "一个小习惯可以带来很大改变。我每天早晨读一篇短文，遇到生词就连同整句一起保存，随后试着在对话中使用它。"},
    {"02", "A healthier news feed", "社交 · B1", "Social media can help us discover new ideas. However, it is easy to spend too much time scrolling. I follow people who share thoughtful stories. Before sharing a surprising headline, I check the original source.", "社交媒体能帮我们发现新想法，但也容易让我们刷得太久。我关注分享有思考的故事的人，转发令人惊讶的标题前会检查原始来源。"},
    {"03", "Learning beyond the classroom", "学习 · B1", "You do not need a classroom to practice English. Listen to a short story while you walk. Describe what you see around you. If you make a mistake, try again. Consistent practice matters more than perfect performance.", "练英语不一定需要课堂：散步时听短故事，描述周围看到的事物。犯错后再尝试一次，持续练习比完美表现更重要。"},
    {"04", "A different perspective", "观点 · B2", "Reading an article in another language gives you a different perspective. Some expressions do not translate directly. Pay attention to the context and the writer's intention. Understanding the message is more useful than translating every single word.", "阅读另一种语言的文章可以带来不同视角。有些表达不能直接翻译，要注意语境和作者的意图；理解信息比逐词翻译更有用。"}
  };

  public static final class Schedule {
    public final int stage;
    public final long due;
    public Schedule(int s, long d) { stage = s; due = d; }
  }

  /**
   * A result of 0 resets to stage 0 with a retry ten minutes later; 2 advances two stages and any
   * other value one, with negative stages treated as 0 and the result capped at 6. Example: stage
   * 2 with result 2 becomes 4, due 14 days after now; stage 5 with result 2 caps at 6, due in 60
   * days.
   */
  public static Schedule next(int stage, int result, long now) {
    if (result == 0) return new Schedule(0, now + 10 * 60_000L);
    int next = Math.min(6, Math.max(0, stage) + (result == 2 ? 2 : 1));
    int[] days = {0, 1, 3, 7, 14, 30, 60};
    return new Schedule(next, now + days[next] * DAY);
  }

  /**
   * Example: "Don’t stop!" becomes "don't stop"; a null value throws NullPointerException.
   */
  public static String normalize(String value) {
    return value.toLowerCase(Locale.US)
        .replace('’', '\'')
        .replaceAll("[^a-z0-9']+", " ")
        .trim();
  }

  public static int matchPercent(String expected, String actual) {
    String target = normalize(expected);
    String spoken = normalize(actual);
    if (target.isEmpty() || spoken.isEmpty()) return 0;
    String[] left = target.split(" +");
    String[] right = spoken.split(" +");
    int[] row = new int[right.length + 1];
    for (int j = 0; j <= right.length; j++) row[j] = j;
    for (int i = 1; i <= left.length; i++) {
      int[] next = new int[right.length + 1];
      next[0] = i;
      for (int j = 1; j <= right.length; j++) {
        next[j] = Math.min(Math.min(row[j] + 1, next[j - 1] + 1),
            row[j - 1] + (left[i - 1].equals(right[j - 1]) ? 0 : 1));
      }
      row = next;
    }
    double similarity = 1 - (double) row[right.length] / Math.max(left.length, right.length);
    return (int) Math.round(Math.max(0, similarity) * 100);
  }

  /**
   * Keeps distinct words in first-seen order, holding one apostrophe part and hyphenated parts
   * together ("don't", "well-known") and dropping one-letter matches like "I"; matching is
   * case-sensitive, so "The" and "the" are both kept.
   */
  public static List<String> words(String sentence) {
    LinkedHashSet<String> result = new LinkedHashSet<>();
    Matcher matcher = Pattern.compile("[A-Za-z]+(?:['’][A-Za-z]+)?(?:-[A-Za-z]+)*").matcher(sentence);
    while (matcher.find()) {
      String word = matcher.group();
      if (word.length() > 1) result.add(word);
    }
    return new ArrayList<>(result);
  }

  /**
   * Caps the words compared per side, bounding the full distance table at 201 by 201 cells.
   */
  private static final int MAX_TEXT_WORDS = 200;

  public static String transcriptFeedback(String sentence, String heard) {
    String sourceText = normalize(sentence);
    String recognizedText = normalize(heard);
    if (sourceText.isEmpty() || recognizedText.isEmpty()) return "没有可对照的英文识别文本，请重新跟读。";
    String[] allSourceWords = sourceText.split(" +");
    String[] allRecognizedWords = recognizedText.split(" +");
    String[] sourceWords = Arrays.copyOf(allSourceWords, Math.min(MAX_TEXT_WORDS, allSourceWords.length));
    String[] recognizedWords = Arrays.copyOf(allRecognizedWords, Math.min(MAX_TEXT_WORDS, allRecognizedWords.length));
    int[][] distance = new int[sourceWords.length + 1][recognizedWords.length + 1];
    for (int i = 0; i <= sourceWords.length; i++) distance[i][0] = i;
    for (int j = 0; j <= recognizedWords.length; j++) distance[0][j] = j;
    for (int i = 1; i <= sourceWords.length; i++) {
      for (int j = 1; j <= recognizedWords.length; j++) {
        int cost = sourceWords[i - 1].equals(recognizedWords[j - 1]) ? 0 : 1;
        distance[i][j] = Math.min(Math.min(distance[i - 1][j] + 1, distance[i][j - 1] + 1), distance[i - 1][j - 1] + cost);
      }
    }
    List<String> differences = new ArrayList<>();
    // Walks back from the bottom-right cell, preferring an exact match, then a substitution, then
    // a source word missing from the recognized text, else an extra recognized word. Steps come
    // out end-first, hence the reverse below.
    for (int i = sourceWords.length, j = recognizedWords.length; i > 0 || j > 0; ) {
      if (i > 0 && j > 0 && sourceWords[i - 1].equals(recognizedWords[j - 1])
          && distance[i][j] == distance[i - 1][j - 1]) {
        i--; j--;
      } else if (i > 0 && j > 0 && distance[i][j] == distance[i - 1][j - 1] + 1) {
        i--; j--;
        differences.add("原句 “" + sourceWords[i] + "”，识别为 “" + recognizedWords[j] + "”");
      } else if (i > 0 && distance[i][j] == distance[i - 1][j] + 1) {
        i--;
        differences.add("识别文本少了 “" + sourceWords[i] + "”");
      } else {
        j--;
        differences.add("识别文本多了 “" + recognizedWords[j] + "”");
      }
    }
    Collections.reverse(differences);
    double similarity = 1 - (double) distance[sourceWords.length][recognizedWords.length] /
        Math.max(sourceWords.length, recognizedWords.length);
    int match = (int) Math.round(Math.max(0, similarity) * 100);
    StringBuilder result = new StringBuilder();
    result.append("文本匹配度 ").append(match).append("%\n\n");
    // No differences means distance 0, so the match shown above is 100%.
    if (differences.isEmpty()) {
      result.append("识别文本与原句一致。可以再听一遍，留意重音和停顿。");
    } else {
      for (int i = 0; i < Math.min(6, differences.size()); i++) {
        result.append(differences.get(i)).append('\n');
      }
      if (differences.size() > 6) result.append("还有其他差异，请对照原句。\n");
      result.append("先慢速听原句，再尝试跟读。");
    }
    // Uses the untruncated counts, so the note appears whenever either side was cut.
    if (allSourceWords.length > MAX_TEXT_WORDS || allRecognizedWords.length > MAX_TEXT_WORDS) {
      result.append("\n长文本仅对照前 ").append(MAX_TEXT_WORDS).append(" 个词。");
    }
    result.append("\n\n语音识别可能有误，以上是文字对照，不是发音或语法评分。");
    return result.toString();
  }

  /**
   * Returns the first sentence or line containing target as a whole word, case-insensitively;
   * "habit" does not match inside "habits". With no match, the paragraph comes back trimmed, or as
   * its first 600 characters untrimmed when longer.
   */
  public static String sentence(String paragraph, String target) {
    String[] parts = paragraph.split("(?<=[.!?])\\s+|\\n");
    for (String part : parts) {
      if (Pattern.compile("(?i)(?<![a-z])" + Pattern.quote(target) + "(?![a-z])")
          .matcher(part).find()) return part.trim();
    }
    return paragraph.length() > 600 ? paragraph.substring(0, 600) : paragraph.trim();
  }

  private Learning() {}
}
