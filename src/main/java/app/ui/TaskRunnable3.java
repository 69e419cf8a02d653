/*
 * Runs one of many small deferred jobs through a single Runnable. The constructor stores a kind
 * code and up to three objects, and run() casts target, payload and extra to the types that kind
 * expects before doing the job. Several kinds do blocking work (an HTTP lookup, copying a file,
 * recording audio) and then post a follow-up Runnable to a Handler or runOnMain, while others only
 * touch views or state. Each caller must pass objects of exactly the types its kind casts to, or
 * run() fails with a ClassCastException. Kind 3 (the feedback result), kind 14 (the update check)
 * and kind 15 (the video audio capture) now live in FeedbackActivity, UpdateManager and
 * AudioCapture, kind 8 (the edit dialog's keyboard) in DialogShowListener and kind 9 (a card's
 * 听发音) in WordPanel. Any Throwable escapes run() unchanged through runOnce.
 */
package app.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ui.compat.ActionRunnable;
import app.ui.compat.AnalysisResult;
import app.ui.compat.ApiConfig;
import core.CacheCleanupTask;
import dialog.AlertDialog;
import fonts.EmojiConfig;
import app.ui.StringAppender;
import startup.EmojiBackgroundLoader;
import support.EmojiConfigFactory;
import support.EmojiLoadCallback;

import org.json.JSONObject;

import com.briveren.app.MainActivity;
import com.briveren.app.ReviewShareActivity;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Any kind other than 0 to 15 falls into the default branch, so an unexpected code runs the
 * emoji-loading job rather than failing.
 */
public final class TaskRunnable3 implements Runnable {
    /**
     * Selects the switch branch, and with it how target, payload and extra are cast.
     */
    public final int kind;
    public final Object target;
    public final Object payload;
    public final Object extra;

    public TaskRunnable3(Object target, Object o, Object o2, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = o;
        this.extra = o2;
    }

    @Override
    public final void run() {
        // Catches every Throwable only so runOnce can rethrow it without declaring or wrapping
        // checked exceptions.
        try {
            switch (kind) {
                case 0: {
                    SpeechController controller = (SpeechController) target;
                    PendingState pendingState = (PendingState) payload;
                    Runnable action = (Runnable) extra;
                    // The check and the clearing of pendingTask happen under the controller's
                    // lock, so the action runs only if this exact state is still the pending one,
                    // is not ready, and the controller is not closed.
                    synchronized (controller) {
                        if (controller.closed || controller.pendingTask != pendingState || pendingState.ready) {
                            return;
                        }
                        controller.pendingTask = null;
                    }
                    // The action runs after the lock is released, so it does not run while the
                    // controller's monitor is held.
                    action.run();
                    return;
                }

                case 1: {
                    EditText receivedText = (EditText) target;
                    // Payload is an int array and extra holds the index in its first element; for
                    // example, payload {5, 9} with extra {1} formats 9.
                    String message = StringAppender.format(((int[]) payload)[((int[]) extra)[0]]);
                    receivedText.setText(message);
                    return;
                }
                case 2: {
                    VoiceQueryController voiceQueryController = (VoiceQueryController) target;
                    String prefix = (String) payload;
                    String suffix = (String) extra;
                    // The third argument is always true on this path.
                    voiceQueryController.showResult(prefix, suffix, true);
                    return;
                }
                case 4: {
                    ApiConfig apiConfig1 = (ApiConfig) payload;
                    ResultCallback2 resultCallback2 = (ResultCallback2) extra;
                    TranslationService translationService = (TranslationService) target;
                    // The request is built from these fixed values, not from the payload.
                    String lineRaw = "hello";
                    String lineNormalized = "Hello, nice to meet you.";
                    boolean lineIsSpeaker = false;

                    // Calling getClass() on a null reference throws NullPointerException, so this
                    // fails early if target is null.
                    translationService.getClass();
                    try {
                        JSONObject lineMessage = LingoHelpers.buildLookupRequest(apiConfig1, lineRaw, lineNormalized, lineIsSpeaker);
                        String responseJson = TranslationService.postJson(apiConfig1, lineMessage);
                        CacheCleanupTask lineResult = LingoHelpers.parseMeaningResponse(apiConfig1, responseJson);

                        // The parsed result goes back to resultCallback2 through runOnMain,
                        // wrapped as ActionRunnable kind 9.
                        translationService.runOnMain(new ActionRunnable(resultCallback2, 9, lineResult));
                    } catch (Exception ex) {
                        // Any failure in building, posting or parsing is reported through
                        // ErrorReporter kind 1 on the same main-thread path.
                        translationService.runOnMain(new ErrorReporter(translationService, resultCallback2, ex, 1));
                    }
                    return;
                }
                case 5: {
                    Exception error6 = (Exception) extra;
                    TranslationService service6 = (TranslationService) target;
                    service6.getClass();
                    // Kinds 5, 6 and 7 differ only in the callback type that receives the readable
                    // message from TranslationService.errorMessage.
                    String errorMessage1 = TranslationService.errorMessage(error6);
                    ((LookupResultCallback) payload).onText(errorMessage1);
                    return;
                }
                case 6: {
                    Exception error7 = (Exception) extra;
                    TranslationService service7 = (TranslationService) target;
                    service7.getClass();
                    String errorMessage2 = TranslationService.errorMessage(error7);
                    ((TextCallback) payload).onText(errorMessage2);
                    return;
                }
                case 7: {
                    Exception error8 = (Exception) extra;
                    TranslationService service8 = (TranslationService) target;
                    service8.getClass();
                    String errorMessage3 = TranslationService.errorMessage(error8);
                    ((AnalysisResult) payload).onText(errorMessage3);
                    return;
                }
                case 10: {
                    MainActivity mainActivity = (MainActivity) target;
                    // The phrase request id is incremented before anything else, and the new id is
                    // handed to ConfusedWordsLookupTask along with the query and the views.
                    int lookupDefintionToken = ++mainActivity.phraseRequestId;
                    String lookraw = mainActivity.phraseQuery;
                    boolean showAiComparisons = mainActivity.showAiComparisons;
                    Future<?> previousTask = mainActivity.pendingTask;
                    if (previousTask != null) {
                        // cancel(true) may interrupt an earlier lookup that is still running, so
                        // only one phrase lookup is kept as pendingTask.
                        previousTask.cancel(true);
                    }
                    ((TextView) payload).setText("正在读取词组…");
                    // The status view shows a loading text until ConfusedWordsLookupTask writes its result.
                    ConfusedWordsLookupTask lookTask = new ConfusedWordsLookupTask(mainActivity, showAiComparisons, lookraw, lookupDefintionToken, (LinearLayout) extra, (TextView) payload);
                    Future<?> lookupTask = mainActivity.backgroundExecutor.submit(lookTask);
                    mainActivity.pendingTask = lookupTask;
                    return;
                }

                case 11: {
                    MainActivity activity = (MainActivity) target;
                    int scorepQueue = MainActivity.defaultTab;

                    EditText etScore = (EditText) payload;
                    TextView resultScore = (TextView) extra;
                    Editable editable13 = etScore.getText();
                    String trimmedScore = editable13.toString().trim();
                    boolean isEmptySCore = trimmedScore.isEmpty();

                    // Blank input, including whitespace only, sets an error on the field and
                    // leaves the result view unchanged.
                    if (isEmptySCore) {
                        String errorMessage = "先写下听到的内容";
                        etScore.setError(errorMessage);
                    } else {
                        StringBuilder builder = new StringBuilder();
                        String prefix = "文本匹配度 ";
                        StringBuilder stringBuilder15 = builder.append(prefix);
                        String sourceSentence = activity.currentSentence();
                        String studentSentence = etScore.getText().toString();
                        int aiScore = 0;
                        // Both sentences are normalised the same way so that the token comparison
                        // below depends only on what normalizeForCompare keeps.
                        String normalizedTarget = LingoHelpers.normalizeForCompare(sourceSentence);
                        String normalizedInput = LingoHelpers.normalizeForCompare(studentSentence);

                        // Word-level edit distance between the expected sentence and the typed one
                        if (!normalizedTarget.isEmpty() && !normalizedInput.isEmpty()) {
                            String[] targetTokens = normalizedTarget.split(" +");
                            String[] inputTokens = normalizedInput.split(" +");

                            // Classic Levenshtein distance over word tokens that keeps only two
                            // rows. tokentarget is the previous row, seeded with 0, 1, 2 and so on
                            // (the cost of building each input prefix from nothing).
                            int[] tokentarget = new int[inputTokens.length + 1];
                            int i2 = 0;
                            while (i2 <= inputTokens.length) {
                                tokentarget[i2] = i2;
                                i2++;
                            }
                            // Each outer pass fills a fresh row for one more target token; its
                            // first cell equals the number of target tokens consumed.
                            int tokenTarget = 1;
                            while (tokenTarget <= targetTokens.length) {
                                int fromstudent = inputTokens.length + 1;
                                int[] tokenStudent = new int[fromstudent];
                                tokenStudent[0] = tokenTarget;

                                int tokenStudSplit = 1;
                                while (tokenStudSplit <= inputTokens.length) {
                                    // Cell cost is the minimum of the cell above plus 1, the cell
                                    // to the left plus 1, and the diagonal plus 1 when the two
                                    // tokens differ.
                                    int insertCost = (tokentarget[tokenStudSplit] + 1);
                                    int currentCost = (tokenStudent[tokenStudSplit - 1] + 1);
                                    int replaceRowCost = (tokentarget[tokenStudSplit - 1]);
                                    int mismatch = 0;
                                    if (!targetTokens[tokenTarget - 1].equals(inputTokens[tokenStudSplit - 1])) {
                                        mismatch = 1;
                                    }
                                    int substitutionCost = replaceRowCost + mismatch;
                                    tokenStudent[tokenStudSplit] = Math.min(Math.min(insertCost, currentCost), substitutionCost);
                                    tokenStudSplit++;
                                }
                                // The finished row becomes the previous row for the next target
                                // token.
                                tokentarget = tokenStudent;
                                tokenTarget++;
                            }
                            // The last cell of the final row is the edit distance between the
                            // whole token lists.
                            int normalizedDistance = tokentarget[inputTokens.length];
                            int iMax = Math.max(targetTokens.length, inputTokens.length);
                            // Distance is divided by the longer token count. For example, "i like
                            // tea" against "i like coffee" has distance 1 over 3 tokens, giving 1
                            // − 0.333, which rounds to 67.
                            double importanceScore = (double) normalizedDistance / (double) iMax;
                            double maxScorp = Math.max(0.0, 1.0 - importanceScore) * 100.0;
                            // Math.max clamps the score at 0, and the score stays 0 when either
                            // normalised sentence is empty.
                            aiScore = (int) Math.round(maxScorp);
                        }
                        StringBuilder stringBuilder16 = stringBuilder15.append(aiScore);
                        String score = "%\n\n";
                        StringBuilder stringBuilder17 = stringBuilder16.append(score);
                        String finalSenetnce = activity.currentSentence();
                        // The result text is the prefix, the score, a percent sign, a blank line,
                        // and then the expected sentence.
                        StringBuilder scoresenetnce = stringBuilder17.append(finalSenetnce);
                        String sentenceFinalScore = scoresenetnce.toString();
                        resultScore.setText(sentenceFinalScore);
                    }
                    return;
                }
                case 12: {
                    File file1 = (File) payload;
                    Uri resultUri = (Uri) extra;
                    ReviewShareActivity shareActivity = (ReviewShareActivity) target;
                    Handler mainHandler = shareActivity.mainHandler;

                    try {
                        ContentResolver contentResolver1 = shareActivity.getContentResolver();
                        // The copy runs on the calling thread; the outcome is reported by posting
                        // to the activity's main handler.
                        LingoHelpers.copyFileToUri(contentResolver1, file1, resultUri);
                        mainHandler.post(new ReviewShareSaveResultTask(shareActivity, resultUri, 1));
                    } catch (Exception localError) {
                        // Any failure during the copy is reported through ReviewShareTask kind 4
                        // instead of propagating.
                        mainHandler.post(new ReviewShareTask(shareActivity, 4));
                    }
                    return;
                }

                case 13: {
                    CacheCleanupTask process = (CacheCleanupTask) target;
                    RecordingState speek = (RecordingState) payload;
                    RecordingState record = speek;
                    RecordingCallback cachce = (RecordingCallback) extra;
                    boolean hasDetectedVoice = true;
                    process.getClass();

                    try {
                        // The output file is written directly: a placeholder header first, then
                        // raw PCM chunks, then the real header written over the placeholder.
                        RandomAccessFile full_Access;
                        int totalBytes = 0;
                        try {
                            full_Access = new RandomAccessFile(record.outputFile, "rw");

                            try {
                                // Room for the WAV header, filled in once the data length is known
                                byte[] array = new byte[44];
                                full_Access.write(array);
                                byte[] buffer = new byte[4096];
                                // Capture stops at whichever comes first: recording cleared,
                                // 3840000 bytes written, or 120000 ms of elapsed realtime.
                                long maxDuration = SystemClock.elapsedRealtime() + 120000L;

                                // Each read asks for at most the bytes left under the cap, so
                                // totalBytes never exceeds 3840000.
                                while (record.recording && totalBytes < 3840000
                                        && SystemClock.elapsedRealtime() < maxDuration) {
                                    int bytesRead = record.recorder.read(buffer, 0, Math.min(4096, 3840000 - totalBytes));
                                    // A negative read while still recording is treated as a
                                    // failure. After recording has been cleared, it simply ends
                                    // the loop.
                                    if (bytesRead < 0) {
                                        if (record.recording) {
                                            throw new IOException();
                                        }
                                        break;
                                    }

                                    // Only chunks with data are written, and only they trigger a
                                    // level update.
                                    if (bytesRead > 0) {
                                        full_Access.write(buffer, 0, bytesRead);
                                        totalBytes += bytesRead;
                                        int sampleThree = 0;
                                        double soundEn = 0.0D;

                                        // RMS level of the 16-bit little-endian samples in this chunk
                                        while (sampleThree + 1 < bytesRead) {
                                            // Each pair of bytes forms one signed 16-bit
                                            // little-endian sample; a trailing odd byte is
                                            // ignored.
                                            short sample = (short) (buffer[sampleThree + 1] << 8 | buffer[sampleThree] & 255);
                                            double valueNorm = (double) sample / 32768.0D;
                                            soundEn += valueNorm * valueNorm;
                                            sampleThree += 2;
                                        }

                                        // The RMS is taken over the number of samples, with at
                                        // least 1 to avoid dividing by zero on a one-byte chunk.
                                        double volume = Math.sqrt(soundEn / Math.max(1, bytesRead / 2));
                                        float val15 = 5.0F;
                                        // The level is scaled by 5 and capped at 1, so an RMS of
                                        // 0.1 gives 0.5 and anything from 0.2 upward gives 1.0.
                                        float normalizedVolume = Math.min(1.0F, (float) volume * val15);
                                        Handler listMessage = (Handler) process.handler;

                                        Runnable reference = new DelayedCallback(process, record, cachce, normalizedVolume);
                                        listMessage.post(reference);
                                    }
                                }

                                full_Access.seek(0L);
                                byte[] header = LingoHelpers.makeWavHeader(totalBytes);
                                full_Access.write(header);
                            } catch (Throwable failure) {
                                try {
                                    full_Access.close();
                                } catch (Throwable closeFailure) {
                                    failure.addSuppressed(closeFailure);
                                }
                                throw failure;
                            }
                        } catch (Exception captureError) {
                            hasDetectedVoice = false;
                            full_Access = null;
                        }

                        if (full_Access != null) {
                            // Recordings under 32000 bytes count as too short
                            if (totalBytes < 32000) {
                                hasDetectedVoice = false;
                            }
                            try {
                                full_Access.close();
                            } catch (Exception closeError) {
                            }
                        }
                    } finally {
                        // Recording is cleared and the recorder is released whether capture
                        // succeeded or threw; errors from stop() are ignored so release() still
                        // runs.
                        record.recording = false;

                        try {
                            record.recorder.stop();
                        } catch (Exception stopError) {
                        }

                        record.recorder.release();
                    }

                    // The final outcome is delivered on the process handler through LookupTask
                    // kind 3, carrying the flag computed above.
                    Handler listMessage = (Handler) process.handler;
                    Runnable reference = new LookupTask(process, record, hasDetectedVoice, cachce, 3);
                    listMessage.post(reference);
                    return;
                }

                default: {
                    EmojiBackgroundLoader messageDistance = (EmojiBackgroundLoader) target;
                    EmojiLoadCallback messageSpeaker = (EmojiLoadCallback) payload;
                    ThreadPoolExecutor messageStudent = (ThreadPoolExecutor) extra;
                    messageDistance.getClass();
                    try {
                        // A null config is turned into an exception so it reaches the same failure
                        // path as any other error.
                        EmojiConfig messageAin = EmojiConfigFactory.create(messageDistance.context);
                        if (messageAin == null) {
                            throw new RuntimeException("EmojiCompat font provider not available on this device.");
                        }
                        androidx.emoji2.text.n_2 messageVoice = (androidx.emoji2.text.n_2) ((androidx.emoji2.text.h_2) messageAin.metadataLoader);
                        synchronized (messageVoice.d) {
                            messageVoice.f = messageStudent;
                        }
                        androidx.emoji2.text.h_2 CompatSpeeker = (androidx.emoji2.text.h_2) messageAin.metadataLoader;
                        androidx.emoji2.text.j_2 messagelimit = new androidx.emoji2.text.j_2(messageSpeaker, messageStudent);
                        CompatSpeeker.a(messagelimit);
                    } catch (Throwable messagethrowable) {
                        messageSpeaker.onFailed(messagethrowable);
                        messageStudent.shutdown();
                    }
                    return;
                }
            }
        } catch (Throwable undeclared$) {
            // The caught Throwable is rethrown as is, not wrapped.
            throw runOnce(undeclared$);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException runOnce(Throwable undeclared) throws T {
        throw (T) undeclared;
    }
}
