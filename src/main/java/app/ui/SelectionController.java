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

    public final LookupItem obtainTrack(String text, String sentence, boolean isSentence, boolean freeTranslation) {
        // One cached item per combination of lookup parameters
        String key = StringAppender.joinWith(
            new StringBuilder().append(isSentence).append('\u0000').append(freeTranslation).append('\u0000').append(text),
            "\u0000",
            sentence
        );
        LookupItem cached = trackCache.get(key);
        if (cached != null) {
            return cached;
        }
        LookupItem track = new LookupItem(text, sentence, isSentence, freeTranslation);
        trackCache.put(key, track);
        return track;
    }

    public final void requestTrack(LookupItem track) {
        int requestId = ++track.revision;
        track.loading = true;
        track.ready = false;
        track.errorMessage = "";
        ApiRequest request = new ApiRequest(this, track, requestId);
        WordPanel panel = callbacks.panel;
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

    public final void selectTrack(LookupItem track, boolean freeTranslation) {
        if (released || !isSelectable(track)) {
            return;
        }
        if (freeTranslation != track.freeTranslation) {
            LookupItem existing = obtainTrack(track.text, track.sentence, track.isSentence, freeTranslation);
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

    public final void updateSelection(String text, String sentence, boolean isSentence, boolean freeTranslation) {
        if (released) {
            return;
        }
        preferSecondary = isSentence;
        if (isSentence) {
            LookupItem primary = obtainTrack(text, "", true, freeTranslation);
            if (primaryTrack != primary) {
                secondaryPending = false;
                secondaryTrack = null;
            }
            primaryTrack = primary;
            if (primary.revision == 0) {
                requestTrack(primary);
            }
        } else {
            if (primaryTrack != null && !primaryTrack.text.equals(sentence)) {
                primaryTrack = null;
            }
            LookupItem secondary = obtainTrack(text, sentence, false, freeTranslation);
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
