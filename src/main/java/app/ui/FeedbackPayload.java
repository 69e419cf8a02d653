/*
 * Validates user feedback and builds the JSON body to submit, then checks that the service's reply
 * acknowledges that same submission. Every failure is an IOException carrying a message for the
 * user.
 */
package app.ui;

import java.io.IOException;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class FeedbackPayload {
  public static final Pattern secretPattern = Pattern.compile("(?:sk-[A-Za-z0-9_-]{16,}|Bearer\\s+\\S{16,}|-----BEGIN [A-Z ]*PRIVATE KEY-----)", Pattern.CASE_INSENSITIVE);

  public static JSONObject buildPayload(String category, String message, String contact, JSONObject device) throws IOException, JSONException {
    message = message.trim(); contact = contact.trim();
    if (message.length() < 5 || message.length() > 3000) throw new IOException("请用 5–3000 个字描述问题或建议");
    if (contact.length() > 160) throw new IOException("联系方式请控制在 160 字以内");
    // Rejects strings shaped like secret keys, bearer tokens or PEM private-key headers in either
    // field.
    if (secretPattern.matcher(message).find() || secretPattern.matcher(contact).find()) throw new IOException("内容中可能含有 API Key 或私钥，请移除后再提交");
    if (!category.matches("bug|idea|other")) throw new IOException("请选择反馈类型");
    // The contact must fit on one line, with no newline (10) and no tab (9). The loop below lets
    // the message keep both, but rejects any other char below 32 in either field.
    if (contact.indexOf(10) >= 0 || contact.indexOf(9) >= 0) throw new IOException("联系方式请填写在一行内");
    for (String s : new String[] {message, contact}) for (int i = 0; i < s.length(); i++) if (s.charAt(i) < 32 && s.charAt(i) != 10 && s.charAt(i) != 9) throw new IOException("请移除内容中的特殊控制字符");
    JSONObject payload = new JSONObject().put("schema", 1).put("submission_id", UUID.randomUUID().toString())
        .put("category", category).put("message", message).put("contact", contact);
    // Only three diagnostic fields are copied, and a missing one makes getString or getInt throw a
    // JSONException.
    if (device != null) payload.put("diagnostics", new JSONObject().put("app_version", device.getString("app_version"))
        .put("android_api", device.getInt("android_api")).put("device_model", device.getString("device_model")));
    return payload;
  }

  public static void checkResponse(String body, String submissionId) throws IOException, JSONException {
    // The size cap applies before parsing. optString gives an empty string for a missing field, so
    // a reply without status "accepted" or with another submission_id fails.
    if (body.length() > 2048) throw new IOException("反馈服务响应异常，请稍后重试");
    JSONObject response = new JSONObject(body);
    if (!"accepted".equals(response.optString("status")) || !submissionId.equals(response.optString("submission_id")))
      throw new IOException("未能确认提交结果，请重试确认");
  }

}
