package app.ui;

import com.briveren.app.LanguageEngine;

/**
 * Puts a LanguageEngine answer into its item and redraws the panel through the controller's
 * onChanged; an answer to an outdated request is dropped.
 */
public final class LookupCallback implements LanguageEngine.Callback<LanguageEngine.Meaning> {
    private final ApiRequest request;

    public LookupCallback(ApiRequest request) {
        this.request = request;
    }

    @Override public void success(LanguageEngine.Meaning meaning) {
        if (!request.current()) return;
        LookupItem item = request.item;
        item.loading = false;
        item.ready = true;
        item.headline = meaning.phonetic;
        item.translatedText = meaning.meaning;
        item.footnote = meaning.source;
        request.controller.onChanged.run();
    }

    @Override public void failure(String message) {
        if (!request.current()) return;
        LookupItem item = request.item;
        item.loading = false;
        item.ready = false;
        item.errorMessage = message;
        request.controller.onChanged.run();
    }
}
