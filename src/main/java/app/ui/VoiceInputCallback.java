/*
 * Loads lesson data or relays speech and lookup results, depending on which constructor built
 * `state`: an arbitrary object, an empty LinkedHashMap, or a list of Lesson objects parsed from
 * the practice.json asset. The interface methods always cast `state` to ApiConfig. Its owner is
 * treated as a SpeechSession in speak and copy, and as a SelectionController with a LookupItem in
 * onText and onFailure. Results are dropped unless their sessionId still matches the current
 * session or the item's generation, so late replies from a replaced request never overwrite newer
 * data.
 */
package app.ui;

import app.ui.compat.ApiConfig;
import com.briveren.app.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class VoiceInputCallback implements PanelActions, TextCallback {
    /**
     * Its runtime type depends on the constructor; every interface method casts it to ApiConfig.
     */
    public final Object state;

    public VoiceInputCallback(Object state) { this.state = state; }

    public VoiceInputCallback() { this.state = new LinkedHashMap<>(); }

    /**
     * Reads the whole asset into memory before parsing it. Any failure (a missing asset, malformed
     * JSON, or a missing required key) aborts the whole load with an IllegalStateException, so no
     * partially filled instance is ever returned.
     */
    public VoiceInputCallback(MainActivity owner) {
        this.state = new ArrayList<Lesson>();
        try (
            InputStream input = owner.getAssets().open("practice.json")
        ) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            // The text is decoded as UTF-8, and its top level must be a JSON array of lesson
            // objects.
            JSONArray data = new JSONArray(output.toString("UTF-8"));
            for (int i = 0; i < data.length(); i++) {
                JSONObject object = data.getJSONObject(i);
                Lesson lesson = new Lesson();
                lesson.id = object.getString("id");
                lesson.title = object.getString("title");
                lesson.level = object.getString("level");
                lesson.category = object.getString("category");
                // The value is discarded, but getString still makes "source" a required key: one
                // lesson without it fails the entire load.
                object.getString("source");
                // optString yields an empty string when "url" is absent, so this field is
                // optional, unlike the getString fields.
                lesson.url = object.optString("url");
                lesson.translation = object.getString("translation");
                object.optString("onlineAudio");
                JSONArray sentences = object.getJSONArray("sentences");
                // The array is sized to the exact sentence count and filled in order.
                lesson.sentences = new String[sentences.length()];
                for (int j = 0; j < sentences.length(); j++) {
                    lesson.sentences[j] = sentences.getString(j);
                }
                ((ArrayList<Lesson>) this.state).add(lesson);
            }
        } catch (Exception error) {
            throw new IllegalStateException("练习素材无法加载", error);
        }
    }

    /**
     * Reports the message as a failure, but only if the session that issued the request is still
     * current.
     */
    @Override public void speak(String message) {
        ApiConfig receiver = (ApiConfig) this.state;
        if (((SpeechSession) receiver.owner).isCurrent(receiver.sessionId)) {
            ((SpeechSession) receiver.owner).fail(message);
        }
    }

    /**
     * Treats the text as an error for the lookup: clears loading and resolved, then stores the
     * text in error.
     */
    @Override public void onText(String text) {
        ApiConfig receiver = (ApiConfig) this.state;
        SelectionController controller = (SelectionController) receiver.owner;
        if (!controller.dismissed) {
            LookupItem item = (LookupItem) receiver.item;
            // Only the lookup that started this request may be updated
            if (item.generation == receiver.sessionId) {
                item.loading = false;
                item.resolved = false;
                item.error = text;
                // Listeners are notified only when the controller accepts the updated item.
                if (controller.accept(item)) {
                    controller.onChanged.run();
                }
            }
        }
    }

    /**
     * Hands the reading to the session as its final result, again only for the current session.
     */
    @Override public void copy(String reading) {
        ApiConfig receiver = (ApiConfig) this.state;
        if (((SpeechSession) receiver.owner).isCurrent(receiver.sessionId)) {
            ((SpeechSession) receiver.owner).submitResult(reading);
        }
    }

    /**
     * The payload must be a StringRecord. Its second, note and fourth values become the item's
     * result, note and detail, and the item is marked resolved.
     */
    @Override public void onFailure(Object payload) {
        StringRecord record = (StringRecord) payload;
        String second = record.second;
        String note = record.note;
        ApiConfig receiver = (ApiConfig) this.state;
        SelectionController controller = (SelectionController) receiver.owner;
        if (!controller.dismissed) {
            LookupItem item = (LookupItem) receiver.item;
            // Uses the same generation guard as onText, so an outdated lookup cannot overwrite a
            // newer one.
            if (item.generation == receiver.sessionId) {
                item.result = second;
                item.note = note;
                item.detail = record.fourth;
                item.loading = false;
                item.resolved = true;
                if (controller.accept(item)) {
                    controller.onChanged.run();
                }
            }
        }
    }
}
