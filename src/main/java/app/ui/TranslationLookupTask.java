/*
 * Background word or sentence lookup. Under the static TranslationService lock it returns early if
 * the service is cancelled, then picks the sentence or word translator triple. Offline mode, or an
 * empty API key, uses the MyMemory translator. Otherwise it posts an AI meaning request whose form
 * depends on the variant. The result becomes a StringRecord, an analytics event is tracked, and
 * either the record or a LookupError is posted to the main thread for the callback.
 */
package app.ui;

import app.model.CacheCleanupTask;
import app.ui.compat.ActionRunnable;
import app.ui.compat.AiConfig;

public final class TranslationLookupTask implements Runnable {
    public final TranslationService cache;

    public final String text;

    public final String lang;

    public final boolean offline;

    public final TextCallback callback;

    public final boolean isSentence;

    public TranslationLookupTask(TranslationService cache, String text, String lang, boolean isSentence, boolean offline, TextCallback callback) {

        this.cache = cache;
        this.text = text;
        this.lang = lang;
        this.isSentence = isSentence;
        this.offline = offline;
        this.callback = callback;
    }

    @Override
    public final void run() {
        TranslationService cache = this.cache;
        String text = this.text;
        String lang = this.lang;
        boolean sentence = this.isSentence;
        boolean offline = this.offline;
        TextCallback callback = this.callback;

        cache.getClass();

        try {
            Object lock = TranslationService.lock;

            StringRecord record;
            SentenceTranslator primary;

            // The lock is static, so lookups, network calls included, run one at a time across all
            // TranslationService instances.
            synchronized (lock) {
                boolean cancelled = cache.cancelled;
                if (cancelled) {
                    // A cancelled service returns with no callback, no analytics event and no
                    // error.
                    return;
                }

                String input = UiHelper.validateTranslateInput(text);

                CacheCleanupTask meanings;

                if (sentence) {
                    meanings = cache.fallbackTranslator;
                } else {
                    meanings = cache.primaryTranslator;
                }

                // The triple is read by position: first holds a ValueHolder for the config, second
                // the fallback translator, third the translator whose variant picks the request
                // form.
                primary = (SentenceTranslator) meanings.second;

                CacheCleanupTask result;

                boolean offlineMode = offline;

                if (offlineMode) {
                    result = primary.translate(input);
                } else {
                    ValueHolder config = (ValueHolder) meanings.first;

                    AiConfig selectedConfig = config.value.loadSelectedConfig();

                    // An AI config without a key falls back to the MyMemory translator instead of
                    // failing.
                    boolean empty = ((String) selectedConfig.apiKey).isEmpty();
                    if (!empty) {
                        SentenceTranslator sentenceTranslator = (SentenceTranslator) meanings.third;

                        int variant = sentenceTranslator.variant;

                        // Variant 1 passes the lookup language with false; every other variant
                        // passes an empty language with true.
                        switch (variant) {
                            case 1:
                                sentenceTranslator.owner.getClass();
                                result = UiHelper.parseMeaningResponse(selectedConfig, TranslationService.postJson(selectedConfig, UiHelper.buildMeaningRequest(selectedConfig, input, lang, false)));
                                break;
                            default:
                                TranslationService translationService = sentenceTranslator.owner;
                                translationService.getClass();

                                result = UiHelper.parseMeaningResponse(selectedConfig, TranslationService.postJson(selectedConfig, UiHelper.buildMeaningRequest(selectedConfig, input, "", true)));
                                break;
                        }
                    } else {
                        result = primary.translate(input);
                    }
                }

                // Fields come from the result: second holds the extra text (empty for MyMemory),
                // and first holds the translation.
                record = new StringRecord(text, (String) result.second, lang, (String) result.first);

                boolean custom = sentence;

                String note;

                // Sentences always get an empty note; words take the result's third value, such as
                // the MyMemory source label.
                if (custom) {
                    note = "";
                } else {
                    note = (String) result.third;
                }

                record.note = note;
            }
            // Tracking runs after the lock is released, so only the translation work is
            // serialized.
            cache.database.track("lookup_success", "kind", sentence ? "sentence" : "word");

            Runnable runnable = new ActionRunnable(callback, 12, record);
            cache.runOnMain(runnable);
        } catch (Exception e) {
            cache.database.track("lookup_error", "kind", sentence ? "sentence" : "word");

            TranslationService translationService = cache;

            Runnable handler = new LookupError(cache, callback, e, 6);

            translationService.runOnMain(handler);
        }
    }
}
