/*
 * Immutable record of one study session that checks every field on construction and round-trips
 * through a schema-1 JSON object. fromJson bounds the input, copies the words array and hands
 * everything to the constructor, turning its validation errors into JSONException. toJson writes
 * the same keys back, with the timestamp under "at".
 */
package app.ui;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StudyRecord {
  public final int again;
  public final String id;
  public final int fresh;
  public final int familiar;
  public final int remembered;
  public final String source;
  public final long timestamp;
  public final String zone;
  public final List words;

  public StudyRecord(
      String id,
      String source,
      long timestamp,
      String zone,
      int again,
      int familiar,
      int remembered,
      int fresh,
      ArrayList words) {
    // The id must already be in canonical UUID text form, because it is compared with its own
    // reparsed string. The counts are summed as long so large ints cannot wrap, their total must
    // be 1 to 20000, and fresh may not exceed it.
    if (!UUID.fromString(id).toString().equals(id)
        || !Arrays.asList("wordbook", "cet4", "cet6").contains(source)
        || timestamp <= 0
        || timestamp > 4102444800000L
        || again < 0
        || familiar < 0
        || remembered < 0
        || (long) again + familiar + remembered < 1
        || (long) again + familiar + remembered > 20000
        || fresh < 0
        || fresh > again + familiar + remembered
        || words.size() > 6) {
      throw new IllegalArgumentException("无效学习记录");
    }
    // Called only to validate: an unknown zone id throws here, so formatDate can later rely on the
    // stored zone.
    ZoneId.of(zone);
    Iterator it = words.iterator();
    while (it.hasNext()) {
      String word = (String) it.next();
      // Each word must be non-null, not blank after trimming, and at most 600 characters long.
      if (word == null || word.trim().isEmpty() || word.length() > 600) {
        throw new IllegalArgumentException("无效学习词语");
      }
    }
    this.id = id;
    this.source = source;
    this.timestamp = timestamp;
    this.zone = zone;
    this.again = again;
    this.familiar = familiar;
    this.remembered = remembered;
    this.fresh = fresh;
    // The list is copied before wrapping, so later changes to the caller's list do not reach the
    // record.
    this.words = Collections.unmodifiableList(new ArrayList(words));
  }

  public static StudyRecord fromJson(String json) throws JSONException {
    // Size is capped before parsing, and the words array is checked to hold at most 6 entries
    // before it is copied.
    if (json == null || json.length() > 12000) {
      throw new JSONException("学习记录不可用");
    }
    JSONObject object = new JSONObject(json);
    if (object.getInt("schema") != 1) {
      throw new JSONException("不支持的学习记录");
    }
    JSONArray wordArray = object.getJSONArray("words");
    if (wordArray.length() > 6) {
      throw new JSONException("词语过多");
    }
    ArrayList words = new ArrayList();
    for (int i = 0; i < wordArray.length(); i++) {
      words.add(wordArray.getString(i));
    }
    try {
      return new StudyRecord(
          object.getString("id"),
          object.getString("source"),
          object.getLong("at"),
          object.getString("zone"),
          object.getInt("again"),
          object.getInt("familiar"),
          object.getInt("remembered"),
          object.getInt("fresh"),
          words);
    } catch (RuntimeException e) {
      // Constructor rejections, including a malformed UUID or zone id, surface as a single
      // JSONException type.
      throw new JSONException("学习记录格式不正确");
    }
  }

  public final String formatDate() {
    return Instant.ofEpochMilli(this.timestamp)
        .atZone(ZoneId.of(this.zone))
        .format(DateTimeFormatter.ofPattern("yyyy.MM.dd", Locale.ROOT));
  }

  public final String toJson() {
    try {
      return new JSONObject()
          .put("schema", 1)
          .put("id", this.id)
          .put("source", this.source)
          .put("at", this.timestamp)
          .put("zone", this.zone)
          .put("again", this.again)
          .put("familiar", this.familiar)
          .put("remembered", this.remembered)
          .put("fresh", this.fresh)
          .put("words", new JSONArray(this.words))
          .toString();
    } catch (JSONException e) {
      // toJson declares no checked exception, so any JSONException is rethrown unchecked.
      throw new IllegalStateException(e);
    }
  }

  /**
   * Total of the three answer counts, with fresh excluded; for example, again 2, familiar 3 and
   * remembered 5 give 10, and fresh may then be anywhere from 0 to 10.
   */
  public final int wordCount() {
    return this.again + this.familiar + this.remembered;
  }
}
