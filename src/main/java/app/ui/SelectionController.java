package app.ui;

import java.util.LinkedHashMap;

import app.ui.PanelChangeListener;
import app.ui.ApiRequest;
import app.ui.StringAppender;

import com.briveren.app.LanguageEngine;

public final class SelectionController {
    public final String sessionId;
    public final String language;
    public final PanelChangeListener callbacks;
    public final TextActionRunnable onChanged;
    public final LinkedHashMap<String, LookupItem> trackCache = new LinkedHashMap<String, LookupItem>();
    public LookupItem primaryTrack = null;
    public LookupItem secondaryTrack = null;
    public boolean preferSecondary = false;
    public boolean secondaryPending = false;
    public boolean released = false;

    public SelectionController(String sessionId, String language, PanelChangeListener callbacks, TextActionRunnable onChanged) {
        this.sessionId = sessionId;
        this.language = language;
        this.callbacks = callbacks;
        this.onChanged = onChanged;
    }

    public final boolean isSelectable(LookupItem track) {
        return !released && track != null && (track == primaryTrack || track == secondaryTrack);
    }

    public final LookupItem obtainTrack(String text, String dictionaryLang, boolean sentence, boolean vivid) {
        // One cached item per combination of lookup parameters
        String key = StringAppender.joinWith(
            new StringBuilder().append(sentence).append('\u0000').append(vivid).append('\u0000').append(text),
            "\u0000",
            dictionaryLang
        );
        LookupItem cached = trackCache.get(key);
        if (cached != null) {
            return cached;
        }
        LookupItem track = new LookupItem(text, dictionaryLang, sentence, vivid);
        trackCache.put(key, track);
        return track;
    }

    public final void requestTrack(LookupItem track) {
        int requestId = ++track.revision;
        track.loading = true;
        track.ready = false;
        track.errorMessage = "";
        ApiRequest request = new ApiRequest(this, track, requestId);
        WordPanel panel = (WordPanel) callbacks.panel;
        LookupCallback callback = new LookupCallback(request);
        LanguageEngine client = panel.host;
        if (track.isSentence) {
            client.translateSentence(track.text, track.freeTranslation, callback);
        } else if (track.freeTranslation) {
            client.translateFree(track.text, track.sentence, callback);
        } else {
            client.translate(track.text, track.sentence, callback);
        }
    }

    public final void selectTrack(LookupItem track, boolean vivid) {
        if (released || !isSelectable(track)) {
            return;
        }
        if (vivid != track.freeTranslation) {
            LookupItem existing = obtainTrack(track.text, track.sentence, track.isSentence, vivid);
            if (track.isSentence) {
                primaryTrack = existing;
            } else {
                secondaryTrack = existing;
            }
            if (existing.revision == 0) {
                requestTrack(existing);
            }
        } else {
            requestTrack(track);
        }
        onChanged.run();
    }

    public final void updateSelection(String text, String dictionaryLang, boolean sentence, boolean vivid) {
        if (released) {
            return;
        }
        preferSecondary = sentence;
        if (sentence) {
            LookupItem primary = obtainTrack(text, "", true, vivid);
            if (primaryTrack != primary) {
                secondaryPending = false;
                secondaryTrack = null;
            }
            primaryTrack = primary;
            if (primary.revision == 0) {
                requestTrack(primary);
            }
        } else {
            if (primaryTrack != null && !primaryTrack.text.equals(dictionaryLang)) {
                primaryTrack = null;
            }
            LookupItem secondary = obtainTrack(text, dictionaryLang, false, vivid);
            secondaryTrack = secondary;
            secondaryPending = true;
            if (secondary.revision == 0) {
                requestTrack(secondary);
            }
        }
        onChanged.run();
    }

    public final void selectSecondary(String text) {
        if (released || primaryTrack == null) {
            return;
        }
        LookupItem secondary = obtainTrack(text, primaryTrack.text, false, false);
        secondaryTrack = secondary;
        secondaryPending = true;
        if (secondary.revision == 0) {
            requestTrack(secondary);
        }
        onChanged.run();
    }
}
