/*
 * Tracks one review round. The constructor checks the book type and question cap. recordAnswer
 * must then be called with consecutive indexes starting at 0, and it tallies the selection, the
 * correct count and up to six distinct trimmed tokens.
 */
package app.ui;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.UUID;

/**
 * 一轮复习的状态：本轮标识、题目上限、结果计数与去重后的文本记录。
 */
public final class QuizSession {
    public final String sessionId;
    public final String bookType;
    public final int maxQuestions;
    /**
     * One counter for each allowed selection value: 0, 1 or 2.
     */
    public final int[] choiceCounts = new int[3];
    public final LinkedHashSet<String> notes = new LinkedHashSet<>();
    public int answered;
    public int correctCount;
    public StudyRecord result;

    public QuizSession(int maxQuestions, String bookType) {
        sessionId = UUID.randomUUID().toString();
        if (!Arrays.asList("wordbook", "cet4", "cet6").contains(bookType) || maxQuestions < 1 || maxQuestions > 20000) {
            throw new IllegalArgumentException("无效复习轮次");
        }
        this.bookType = bookType;
        this.maxQuestions = maxQuestions;
    }

    /** 记录一题的作答；附带的文本去重并限量保存。 */
    public void recordAnswer(int questionIndex, int selected, String missedToken, boolean correct) {
        // This rejects several cases: a result that is already set, an index that skips ahead or
        // repeats (index 3 passes only after 0 to 2 are recorded), an answer past the cap, and a
        // selection outside 0 to 2. Nothing is counted when it throws.
        if (result != null || questionIndex != answered || answered >= maxQuestions || selected < 0 || selected > 2) {
            throw new IllegalStateException("该题已记录或评分无效");
        }
        choiceCounts[selected]++;
        answered++;
        if (correct) {
            correctCount++;
        }
        if (notes.size() < 6 && missedToken != null) {
            String token = missedToken.trim();
            // The 600 limit is measured on the untrimmed text, so surrounding spaces count. A
            // duplicate leaves the set at its size.
            if (!token.isEmpty() && missedToken.length() <= 600) {
                notes.add(token);
            }
        }
    }
}
