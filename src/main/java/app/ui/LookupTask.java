/*
 * Runs one of several deferred jobs picked by kind, casting owner, text, flag and extra
 * differently for each kind. Kind 0 shows a translation result on a TranslationController, and 1
 * performs a Chinese-to-English lookup on a TranslationService and reports back on the main
 * thread. Kind 2 reacts to a word tap in a WordPanel, and any other kind finishes a recording held
 * by a CacheCleanupTask. The first two constructors fix kind 0 and kind 2; the third takes the
 * kind explicitly and serves the rest.
 */
package app.ui;

import app.audio.CacheCleanupTask;
import app.ui.compat.ActionRunnable;
import app.ui.compat.ApiConfig;

public final class LookupTask implements Runnable {
    public final int kind;
    public final Object owner;
    public final boolean flag;
    public final Object text;
    public final Object extra;

    public LookupTask(TranslationController translationController, String text, String extra, boolean flag) {
        this.kind = 0;
        this.owner = translationController;
        this.text = text;
        this.extra = extra;
        this.flag = flag;
    }

    public LookupTask(WordPanel wordPanel, boolean flag, String text, String extra) {
        this.kind = 2;
        this.owner = wordPanel;
        this.flag = flag;
        this.text = text;
        this.extra = extra;
    }

    /**
     * Arguments come in the order owner, text, flag, extra, kind, unlike the two constructors
     * above.
     */
    public LookupTask(Object owner, Object text, boolean flag, Object extra, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.text = text;
        this.flag = flag;
        this.extra = extra;
    }

    @Override // java.lang.Runnable
    public final void run() {
        ApiConfig config;
        StringRecord stringRecord;
        switch (this.kind) {
            case 0:
                String label = (String) this.extra;
                boolean flag = this.flag;
                ((TranslationController) this.owner).showResult((String) this.text, label, flag);
                return;
            case 1:
                TranslationService service = (TranslationService) this.owner;
                String query = (String) this.text;
                boolean skipApi = this.flag;
                LookupResultCallback lookupResultCallback = (LookupResultCallback) this.extra;
                try {
                    String extractChineseQuery = TranslationUtils.extractChineseQuery(query);
                    Object lock = TranslationService.lock;
                    // The cancellation check, config load, cache access and network request all
                    // run while holding the class-wide lock, so lookups sharing that lock run one
                    // at a time.
                    synchronized (lock) {
                        // A cancelled service returns without logging or calling back, so the
                        // callback is never invoked for that query.
                        if (!service.cancelled) {
                            if (skipApi) {
                                config = null;
                            } else {
                                config = service.cache.loadConfig();
                            }
                            // With skipApi set, a missing config or an empty apiKey, the free
                            // MyMemory path is used instead of postJson with the configured
                            // service.
                            if (config == null || ((String) config.apiKey).isEmpty()) {
                                // The cache key is a fixed prefix plus the extracted query. The
                                // URL uses the same language pair with "|" percent-encoded as %7C.
                                String cacheKey = "reverse:zh-CN|en:".concat(extractChineseQuery);
                                String cached = service.prefs.get(cacheKey);
                                // An empty cached value counts as a miss, so an empty fetched
                                // phrase is stored but fetched again next time. isEmpty also picks
                                // the source label below.
                                boolean isEmpty = cached.isEmpty();
                                if (isEmpty) {
                                    cached = TranslationUtils.cleanEnglishPhrase(TranslationService.httpGet(LingoHelpers.buildTranslateUrl(extractChineseQuery, "zh-CN%7Cen", "请输入中文词或短语")));
                                    service.prefs.put(cacheKey, cached);
                                }
                                // The phrase is cleaned both before storing and here, so cache
                                // hits and fresh fetches pass through the same cleanup.
                                stringRecord = new StringRecord(TranslationUtils.cleanEnglishPhrase(cached), extractChineseQuery, "", !isEmpty ? "MyMemory · 中译英本地缓存" : "MyMemory · 免费中译英");
                            } else {
                                stringRecord = TranslationUtils.parseTranslationResponse(TranslationService.postJson(config, TranslationUtils.buildTranslationRequest(config, extractChineseQuery)), config, extractChineseQuery);
                            }
                        } else {
                            return;
                        }
                    }
                    // Logging happens after the lock is released. The record is then delivered on
                    // the main thread through ActionRunnable mode 10.
                    service.database.logEvent("lookup_success", "kind", "chinese");
                    service.runOnMain(new ActionRunnable(lookupResultCallback, 10, stringRecord));
                    return;
                } catch (Exception e) {
                    service.database.logEvent("lookup_error", "kind", "chinese");
                    service.runOnMain(new TaskRunnable3(service, lookupResultCallback, e, 5));
                    return;
                }
            case 2:
                ((WordPanel) this.owner).pickWord(this.flag, (String) this.text, (String) this.extra);
                return;
            default:
                CacheCleanupTask cacheCleanupTask = (CacheCleanupTask) this.owner;
                RecordingState recordingState = (RecordingState) this.text;
                boolean saved = this.flag;
                RecordingCallback recordingCallback = (RecordingCallback) this.extra;
                // If the recording is no longer the active one, or its stop was requested, only
                // its file is deleted. No callback runs and activeRecording is left unchanged.
                if (((RecordingState) cacheCleanupTask.activeRecording) != recordingState || recordingState.stopRequested) {
                    recordingState.outputFile.delete();
                    return;
                }
                // Cleared before either callback runs.
                cacheCleanupTask.activeRecording = null;
                // When saved, the file is handed to onAudioSaved and kept. Otherwise it is deleted
                // before onFinished runs.
                if (saved) {
                    recordingCallback.onAudioSaved(recordingState.outputFile);
                    return;
                } else {
                    recordingState.outputFile.delete();
                    recordingCallback.onFinished();
                    return;
                }
        }
    }
}
