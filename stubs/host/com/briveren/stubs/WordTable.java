/*
 * The stand-in server's dictionary (stubs/): a small English/Chinese word table from which the
 * MyMemory and chat-completions stand-ins compute their answers. Text outside it comes back marked
 * as untranslated.
 */
package com.briveren.stubs;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

final class WordTable {
    static final String UNTRANSLATED = "〔未译〕";

    /** english → {part of speech and meaning, phonetic} */
    private static final Map<String, String[]> WORDS = new LinkedHashMap<>();

    static {
        add("hello", "int. 你好", "həˈləʊ");
        add("nice", "adj. 好的；令人愉快的", "naɪs");
        add("meet", "v. 遇见；认识", "miːt");
        add("you", "pron. 你；你们", "juː");
        add("to", "prep. 向；到", "tuː");
        add("small", "adj. 小的", "smɔːl");
        add("big", "adj. 大的", "bɪɡ");
        add("habit", "n. 习惯", "ˈhæbɪt");
        add("change", "n./v. 改变", "tʃeɪndʒ");
        add("difference", "n. 差别；不同", "ˈdɪfrəns");
        add("read", "v. 阅读", "riːd");
        add("article", "n. 文章", "ˈɑːtɪkl");
        add("morning", "n. 早晨", "ˈmɔːnɪŋ");
        add("word", "n. 单词", "wɜːd");
        add("sentence", "n. 句子", "ˈsentəns");
        add("conversation", "n. 对话；交谈", "ˌkɒnvəˈseɪʃn");
        add("discover", "v. 发现", "dɪˈskʌvə");
        add("idea", "n. 想法；主意", "aɪˈdɪə");
        add("source", "n. 来源", "sɔːs");
        add("headline", "n. 标题", "ˈhedlaɪn");
        add("practice", "n./v. 练习", "ˈpræktɪs");
        add("story", "n. 故事", "ˈstɔːri");
        add("mistake", "n. 错误", "mɪˈsteɪk");
        add("perspective", "n. 视角；观点", "pəˈspektɪv");
        add("context", "n. 语境；上下文", "ˈkɒntekst");
        add("message", "n. 信息", "ˈmesɪdʒ");
        add("sticker", "n. 贴纸", "ˈstɪkə");
        add("apple", "n. 苹果", "ˈæpl");
        add("book", "n. 书", "bʊk");
        add("good", "adj. 好的", "ɡʊd");
        add("thank", "v. 感谢", "θæŋk");
        add("look up", "查阅；查找", "");
        add("i", "pron. 我", "aɪ");
        add("every", "det. 每个", "ˈevri");
        add("day", "n. 天", "deɪ");
        add("a", "det. 一个", "ə");
        add("the", "det. 这；那", "ðə");
        add("is", "v. 是", "ɪz");
        add("this", "pron. 这个", "ðɪs");
    }

    private static void add(String english, String meaning, String phonetic) {
        WORDS.put(english, new String[]{meaning, phonetic});
    }

    /** The entry for a word or phrase, or null. */
    static String[] entry(String english) {
        return WORDS.get(english.toLowerCase(Locale.US).replaceAll("[^a-z' ]", " ").trim().replaceAll("\\s+", " "));
    }

    /** Chinese for English text: the whole phrase if listed, else word by word, else marked untranslated. */
    static String chinese(String english) {
        String[] whole = entry(english);
        if (whole != null) return bare(whole[0]);
        StringBuilder out = new StringBuilder();
        boolean known = false;
        for (String token : english.split("\\s+")) {
            String[] found = entry(token);
            known |= found != null;
            out.append(found != null ? bare(found[0]) : token);
        }
        return known ? out.toString() : UNTRANSLATED + english;
    }

    /** English for a Chinese term whose meaning lists it, or null. */
    static String english(String chinese) {
        for (Map.Entry<String, String[]> word : WORDS.entrySet()) {
            for (String meaning : bare(word.getValue()[0]).split("；")) if (meaning.equals(chinese)) return word.getKey();
        }
        return null;
    }

    /** The meaning without its part of speech: "n. 习惯" gives "习惯". */
    static String bare(String meaning) {
        return meaning.replaceFirst("^[a-z./]+\\s+", "");
    }

    private WordTable() {}
}
