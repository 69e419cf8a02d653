/*
 * Builds MyMemory GET URLs for English-to-Chinese lookups and the reverse, and turns a parsed JSON
 * response into translated text or an IOException carrying a user-facing message. Both URL
 * builders share one private method that normalizes, rejects empty input and enforces MAX_BYTES
 * before encoding.
 */
package com.briveren.app;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/** Pure helpers for the free MyMemory protocol. */
public final class MyMemoryProtocol {
  public static final String ENDPOINT = "https://api.mymemory.translated.net/get";
  /**
   * Limit on the UTF-8 byte length of one query, counted before URL encoding; LookupText.freeParts
   * splits longer text to fit it.
   */
  public static final int MAX_BYTES = 500;
  public static final String QUOTA_MESSAGE = "免费翻译的今日额度已用完，请明天再试。已缓存的词仍可查看，生词复习不受影响。";

  /**
   * Null becomes empty, and each whitespace run becomes a single space after trimming.
   */
  public static String normalize(String value) {
    return value == null ? "" : value.trim().replaceAll("\\s+", " ");
  }

  public static String url(String source) throws IOException {
    return url(source, "en%7Czh-CN", "请先选择英文单词或短语");
  }

  public static String reverseUrl(String source) throws IOException {
    return url(source, "zh-CN%7Cen", "请输入中文词或短语");
  }

  private static String url(String source, String pair, String emptyMessage) throws IOException {
    String text = normalize(source);
    if (text.isEmpty()) throw new IOException(emptyMessage);
    if (text.getBytes(StandardCharsets.UTF_8).length > MAX_BYTES)
      throw new IOException("一次最多翻译 " + MAX_BYTES + " 字节，请选择更短的词或短语");
    // The pair strings already carry the separator encoded as %7C, so they are appended without
    // encoding.
    return ENDPOINT + "?q=" + URLEncoder.encode(text, "UTF-8") + "&langpair=" + pair;
  }

  public static String translation(JSONObject body) throws IOException, JSONException {
    // Quota checks come first: the quotaFinished flag, then quota wording in responseDetails,
    // tested before the status code so the quota message wins over a generic status error. getInt
    // turns a missing responseStatus into a JSONException.
    if (body.optBoolean("quotaFinished", false)) throw new IOException(QUOTA_MESSAGE);
    int code = body.getInt("responseStatus");
    String details = body.optString("responseDetails", "").toLowerCase(Locale.US);
    if (details.contains("used all available free translations") ||
        details.contains("daily limit")) throw new IOException(QUOTA_MESSAGE);
    if (code == 429) throw new IOException("免费翻译请求过快，请稍后重试");
    if (code != 200) throw new IOException("免费翻译暂时无法响应（" + code + "），请稍后重试");
    Object value = body.getJSONObject("responseData").get("translatedText");
    // A JSON null or other non-text value is rejected here rather than turned into text.
    if (!(value instanceof String)) throw new IOException("翻译服务未返回有效文字，请重试");
    String translated = decodeEntities((String) value).trim();
    // A warning returned in place of a translation is reported as the quota message.
    if (translated.toUpperCase(Locale.US).startsWith("MYMEMORY WARNING")) throw new IOException(QUOTA_MESSAGE);
    if (translated.isEmpty()) throw new IOException("翻译服务未返回译文，请重试");
    return translated;
  }

  /**
   * Decodes only the five XML entities, &nbsp; (to a plain space) and numeric references; other
   * entities stay literal. Numeric ones that are zero, surrogates (55296–57343) or outside the
   * Unicode range also stay literal.
   */
  static String decodeEntities(String value) {
    Matcher matcher = Pattern.compile("&(?:amp|quot|apos|lt|gt|nbsp|#[0-9]{1,7}|#x[0-9a-fA-F]{1,6});")
        .matcher(value);
    StringBuffer out = new StringBuffer();
    while (matcher.find()) {
      String entity = matcher.group(), decoded;
      switch (entity) {
        case "&amp;": decoded = "&"; break;
        case "&quot;": decoded = "\""; break;
        case "&apos;": decoded = "'"; break;
        case "&lt;": decoded = "<"; break;
        case "&gt;": decoded = ">"; break;
        case "&nbsp;": decoded = " "; break;
        default:
          try {
            boolean hex = entity.startsWith("&#x");
            // Example: "&#x41;" and "&#65;" both give "A", while "&#0;" stays literal.
            int code = Integer.parseInt(entity.substring(hex ? 3 : 2, entity.length() - 1), hex ? 16 : 10);
            decoded = Character.isValidCodePoint(code) && code != 0 && (code < 55_296 || code > 57_343)
                ? new String(Character.toChars(code)) : entity;
          } catch (IllegalArgumentException invalid) {
            decoded = entity;
          }
      }
      // quoteReplacement keeps a decoded "$" or "\" from being read as a group reference or
      // escape.
      matcher.appendReplacement(out, Matcher.quoteReplacement(decoded));
    }
    return matcher.appendTail(out).toString();
  }

  private MyMemoryProtocol() {}
}
