/*
 * Translates text from English to Chinese through the MyMemory endpoint built by UiHelper, using a
 * cache kept in AiPrefStore. A cached result for the whole normalized text is returned at once.
 * Otherwise the text is cut into space-bounded chunks under a byte limit, and each chunk is looked
 * up in the cache or fetched and cached. The pieces are joined with single spaces, and the joined
 * result is cached under the whole text. The method returns a CacheCleanupTask holding the
 * translation, an empty second value, and a label saying where the result came from.
 */
package app.ui;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;

import app.model.CacheCleanupTask;

public final class SentenceTranslator {
    public final TranslationService owner;

    /**
     * translate never reads this; TranslationLookupTask switches on it to choose how an AI request is built.
     */
    public final int variant;

    public SentenceTranslator(TranslationService owner, int variant) {

        this.variant = variant;

        this.owner = owner;
    }

    public CacheCleanupTask translate(String text) throws IOException, JSONException {
        TranslationService translation_service = this.owner;

        translation_service.getClass();

        String normalized = UiHelper.validateTranslateInput(text);

        app.ui.AiPrefStore prefs = translation_service.prefs;

        String cached = prefs.getCachedTranslation(normalized);

        // An empty cached string means a miss; a stored empty translation would also count as a
        // miss.
        boolean isEmpty = cached.isEmpty();
        if (isEmpty) {
            String source = UiHelper.validateTranslateInput(normalized);

            ArrayList<CharSequence> chunks = new ArrayList<>();

            // Split into chunks of at most 500 UTF-8 bytes, cutting after a sentence end
            // past the chunk's midpoint, else at the last space.
            int index = 0;
            while (index < source.length()) {
                // separatorIdx records the last space that directly follows . ! or ?;
                // separatorIdxExt records the last space of any kind.
                int separatorIdx = -1;
                int separatorIdxExt = -1;
                int pos = index;
                int len = 0;

                while (pos < source.length()) {
                    int codePoint = source.codePointAt(pos);

                    String charStr = new String(Character.toChars(codePoint));
                    Charset utf8 = StandardCharsets.UTF_8;
                    // The limit counts UTF-8 bytes, not chars: an ASCII letter adds 1 byte and a
                    // CJK character adds 3.
                    int bytesLen = charStr.getBytes(utf8).length;

                    int totalLen = bytesLen + len;

                    int maxChunkLen = 500;
                    // The loop stops before the code point that would push the chunk past 500
                    // bytes, so pos is the first excluded position.
                    if (totalLen > maxChunkLen) {
                        break;
                    }

                    boolean isSpace = codePoint == 32;
                    if (isSpace) {
                        // The pos > index check keeps charAt(pos - 1) inside the current chunk.
                        if (pos > index) {
                            char prevChar = source.charAt(pos - 1);
                            boolean isPunct = ".!?".indexOf(prevChar) >= 0;
                            if (isPunct) {
                                separatorIdx = pos;
                            }
                        }
                        separatorIdxExt = pos;
                    }

                    int charCount = Character.charCount(codePoint);
                    pos += charCount;
                    len = totalLen;
                }

                boolean reachEnd = pos == source.length();
                if (reachEnd) {
                    CharSequence rest = source.substring(index);
                    chunks.add(rest);
                    break;
                }

                // Example: a scan from index 0 that stops at pos 500 gives midIdx 250. A
                // sentence-end space at 120 is not past 250, so the last space is used instead,
                // say at 480. The chunk is then [0, 480) and the next chunk starts at 481.
                int midPoint = (pos - index) / 2;
                int midIdx = index + midPoint;

                if (separatorIdx <= midIdx) {
                    separatorIdx = separatorIdxExt;
                }

                // If the window holds no space, both indexes stay -1, so a run of more than 500
                // bytes with no space raises an IOException instead of being cut mid-word.
                boolean emptyChunk = separatorIdx <= index;
                if (emptyChunk) {
                    throw new IOException("\u8fd9\u6bb5\u5185\u5bb9\u5305\u542b\u8d85\u8fc7 500 \u5b57\u8282\u7684\u8fde\u7eed\u8bcd\uff0c\u8bf7\u7f29\u5c0f\u8303\u56f4\u6216\u914d\u7f6e\u5927\u6a21\u578b\u7ffb\u8bd1");
                }

                CharSequence chunk = source.substring(index, separatorIdx);
                chunks.add(chunk);

                // The +1 skips the space at the cut; the merge step puts one space back between
                // pieces.
                index = separatorIdx + 1;
            }

            StringBuilder merged = new StringBuilder();

            // Stays true only when every chunk came from the cache, which selects the local-cache
            // label.
            boolean anyCacheHit = true;
            Iterator iterator = chunks.iterator();
            while (iterator.hasNext()) {
                String chunkText = (String) iterator.next();

                Thread currentThread = Thread.currentThread();
                boolean interrupted = currentThread.isInterrupted();
                // Cancellation is checked between chunks; chunks fetched before the interrupt are
                // already cached.
                if (interrupted) {
                    String hint = "已取消翻译";
                    throw new InterruptedIOException(hint);
                }

                String cacheResult = prefs.getCachedTranslation(chunkText);
                boolean cacheEmpty = cacheResult.isEmpty();
                if (cacheEmpty) {
                    String langPair = "en%7Czh-CN";

                    String emptyHint = "请先选择英文单词或短语";

                    String url = UiHelper.buildTranslateUrl(chunkText, langPair, emptyHint);

                    String response = TranslationService.httpGet(url);
                    cacheResult = response;

                    // Each chunk is cached before the next request, so a retry after a failure
                    // reuses what was fetched.
                    prefs.cacheTranslation(chunkText, response);
                    anyCacheHit = false;
                }

                int mergedLen = merged.length();
                if (mergedLen > 0) {
                    merged.append(' ');
                }

                merged.append(cacheResult);
            }

            String mergedStr = merged.toString();
            // Caching the whole text means the next call with the same input returns from the
            // early cache check.
            prefs.cacheTranslation(normalized, mergedStr);

            String mergedResult = merged.toString();
            CacheCleanupTask result = new CacheCleanupTask(
                    mergedResult,
                    "",
                    anyCacheHit
                            ? "MyMemory · 本地缓存"
                            : (chunks.size() > 1 ? "MyMemory · 免费英译中 · 分段翻译" : "MyMemory · 免费英译中"));

            return result;
        }

        String cachedResult = cached;
        CacheCleanupTask cachedTask = new CacheCleanupTask(
                cachedResult,
                "",
                "MyMemory · 本地缓存");

        return cachedTask;
    }
}
