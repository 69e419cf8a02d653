/*
 * Runs the app's single screen: a bottom navigation bar over four tabs (today, word book,
 * practice, settings), plus the dialogs for lookup, review, dictation and settings. render()
 * rebuilds each page from scratch out of the activity's state fields. handleIntent routes incoming
 * intents into the text picker, image recognition or a settings screen: shared text or images,
 * text selections, and flags sent by other screens. Each full render or section switch first stops
 * audio, recording, recognition and any live conversation, so work started for one page is
 * cancelled before that page's views are replaced. The stores, engines and players are built in
 * onCreate before the first render and closed in onDestroy.
 */
package com.briveren.app;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Insets;
import android.graphics.Matrix;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class MainActivity extends AppCompatActivity {
    /**
     * Request codes passed to startActivityForResult or requestPermissions and matched again in
     * onActivityResult and onRequestPermissionsResult.
     */
    private static final int IMAGE = 12;
    private static final int EXPORT = 13;
    private static final int IMPORT = 14;
    /**
     * One permission request code serves three features: recording, system recognition and the
     * live conversation. pendingMicAction records which of them asked, so the right one resumes
     * once access is granted.
     */
    private static final int MIC = 15;
    private static final int PHOTO = 17;
    private WordStore store;
    private LanguageEngine engine;
    private Speaker speaker;
    private DeckStore decks;
    private PracticeLibrary library;
    private PracticePlayer player;
    private ShadowRecorder recorder;
    private OnlineSpeech onlineSpeech;
    private RealtimeConversation realtime;
    /**
     * Collects live conversation subtitles by id for as long as the activity exists. stopPageWork
     * and the start of each conversation clear it, so subtitles never outlive the page that showed
     * them.
     */
    private final RealtimeTranscript transcripts =
            new RealtimeTranscript();
    /**
     * True while a delayed chat refresh is already queued on the handler. Further transcript
     * events during that window only update the buffer and wait for the queued refresh.
     */
    private boolean chatRefreshPending;
    private ScrollView chatScroll;
    private LinearLayout chat;
    private TextView conversationStatus;
    private TextView conversationAction;
    private TextView muteAction;
    private TextView interruptAction;
    /**
     * Selects the word book sub-tab: 0 shows the user's saved words, 1 shows the offline deck
     * browser.
     */
    private int vocabularyMode = 0;
    /**
     * deckFilter indexes the deck chips (all, unlearned, due, mastered), and deckPage is the
     * 30-word page shown. speechGeneration is bumped by each stopRecognition; a recognizer
     * callback carrying an older number is ignored as stale.
     */
    private int deckFilter = 0, deckPage = 0, sentenceIndex = 0, speechGeneration = 0;
    /**
     * An empty deck means the browser lists both decks; otherwise it names the open deck ("cet4"
     * or "cet6").
     */
    private String deck = "", deckSearch = "";
    /**
     * recordFile is the last finished take, and recordTarget is the sentence it was recorded for.
     * Replay and online recognition are offered only while recordTarget equals the current target
     * sentence.
     */
    private File recordFile;
    private String recordTarget = "";
    /**
     * Playback rate for lesson audio and phone speech. It is set to 1 or 0.75 from the playback
     * options dialog.
     */
    private float practiceSpeed = 1f;
    /**
     * recognitionBusy guards the phone's own recognizer. onlineBusy guards an upload to the online
     * speech service, so a second request is refused while one is running.
     */
    private boolean recognitionBusy = false, onlineBusy = false;
    /**
     * tab matches the navigation order (0 today, 1 word book, 2 practice, 3 settings), and mode
     * picks the practice sub-tab (0 listening, 1 shadowing, 2 conversation). lesson may go out of
     * range; currentLesson wraps it with floorMod.
     */
    private int tab = 0, filter = 0, lesson = 0, mode = 0, conversationTopic = 0;
    /**
     * 1 means recording, 2 means system recognition, 3 means conversation. Each is set just before
     * the microphone permission request, and the permission result reads it to resume that action.
     */
    private int pendingMicAction = 0;
    /**
     * A non-empty customText replaces the built-in lesson as practice material. recognized holds
     * the last recognition text, which is shown again when the shadowing card is rebuilt.
     */
    private String search = "", customText = "", recognized = "", speakingTarget = "";
    private boolean transcript = false, listening = false;
    /**
     * Content URI of the file the camera is writing into. It is kept in saved state so a photo
     * result can still be found after the activity is recreated.
     */
    private Uri pendingPhoto;
    /**
     * page is the container every page builder appends to, and fillSection swaps it out for a
     * while. sectionContent is the host below the sub-tabs; only the word book and practice pages
     * set it.
     */
    private LinearLayout root, page, sectionContent;
    /**
     * The card that settingsRow adds rows to; each settingsSection call replaces it.
     */
    private LinearLayout settingsList;
    private FrameLayout pageHost;
    private BottomNavigationView nav;
    private BottomSheetDialog ttsDialog;
    /**
     * Width and height are in dp and are converted to pixels for this screen's density.
     */
    private LinearLayout.LayoutParams fixedSize(int width, int height) {
        return new LinearLayout.LayoutParams(Ui.dp(this, width), Ui.dp(this, height));
    }
    /**
     * These views are created anew on each practice render and reassigned here. Callbacks reach
     * the current shadowing or listening card through these fields.
     */
    private TextView playStatus, recordStatus, recordButton, recordReplayButton, recordRecognizeButton, speechButton, speechResult;
    /**
     * Only one lookup dialog is kept open; a new lookup dismisses the previous one.
     */
    private android.app.AlertDialog lookupDialog;
    /**
     * Kept so onDestroy can dismiss an image recognition progress dialog that is still showing.
     */
    private ProgressDialog photoProgress;
    private ChineseLookupController chineseLookup;
    private SpeechRecognizer speech;
    /**
     * Timeout task for the current system recognition. stopRecognition removes it from the handler
     * so it cannot fire for a later attempt.
     */
    private Runnable recognitionTimeout;

    @Override
    public void onCreate(Bundle saved) {
        // Each collaborator below must exist before render(), since stopPageWork calls player,
        // recorder, onlineSpeech and speaker on every render.
        super.onCreate(saved);
        store = new WordStore(this);
        engine = new LanguageEngine(this);
        speaker = new Speaker(this);
        decks = new DeckStore(this);
        library = new PracticeLibrary(this);
        player = new PracticePlayer(this);
        recorder = new ShadowRecorder(this);
        onlineSpeech = new OnlineSpeech();
        // Built before render() because createShell asks it for the floating action view. It
        // receives callbacks to open speech settings, rerender and pause other audio when voice
        // lookup starts.
        chineseLookup = new ChineseLookupController(
                this, engine, store, speaker, this::speechSettings,
                this::render, this::pauseForVoiceLookup);
        realtime = new RealtimeConversation(this);
        // Restores only the fields written in onSaveInstanceState. Searches, filters, deck paging
        // and any recording fall back to their defaults.
        if (saved != null) {
            tab = saved.getInt("tab");
            lesson = saved.getInt("lesson");
            mode = saved.getInt("mode");
            sentenceIndex = saved.getInt("sentenceIndex");
            conversationTopic = saved.getInt("conversationTopic");
            vocabularyMode = saved.getInt("vocabularyMode");
            deck = saved.getString("deck", "");
            customText = saved.getString("custom", "");
            String savedPhoto = saved.getString("photo", "");
            if (!savedPhoto.isEmpty()) pendingPhoto = Uri.parse(savedPhoto);
        }
        // The first render also builds the shell, because root is still null at this point.
        render();
        // The launching intent is handled only on a fresh start, so recreating the activity does
        // not replay a share or a text selection.
        if (saved == null) handleIntent(getIntent());
    }

    @Override protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putInt("tab", tab);
        out.putInt("lesson", lesson);
        out.putInt("mode", mode);
        out.putInt("sentenceIndex", sentenceIndex);
        out.putInt("conversationTopic", conversationTopic);
        out.putInt("vocabularyMode", vocabularyMode);
        out.putString("deck", deck);
        out.putString("custom", customText);
        // The photo URI is saved only while the camera is still running, so onActivityResult can
        // read it even if the process was restarted.
        if (pendingPhoto != null) {
            out.putString("photo", pendingPhoto.toString());
        }
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent keeps getIntent() in step with the intent just handled.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        // Each custom flag is removed once read, so handling the same Intent object again does
        // nothing. This flag returns early, and the other intent routes are skipped.
        if (intent.getBooleanExtra("translation_info", false)) {
            intent.removeExtra("translation_info");
            openTab(3);
            translationInfo();
            return;
        }
        // The video words screen sends its transcript to the picker, or asks for the capture or
        // speech settings; each flag is consumed like translation_info.
        String videoText = intent.getStringExtra("video_words_text");
        // The video text and the settings flags are checked independently. An intent carrying both
        // opens the picker and then also switches to the settings tab.
        intent.removeExtra("video_words_text");
        if (videoText != null) textPicker(videoText, intent.getStringExtra("video_words_source"));
        if (intent.getBooleanExtra("capture_settings", false) || intent.getBooleanExtra("video_speech_settings", false)) {
            // capture_settings takes precedence: when both flags are set, capture starts and
            // speech settings are not opened.
            boolean capture = intent.getBooleanExtra("capture_settings", false);
            intent.removeExtra("capture_settings");
            intent.removeExtra("video_speech_settings");
            openTab(3);
            if (capture) startCapture();
            else speechSettings();
            return;
        }
        String action = intent.getAction();
        // ACTION_PROCESS_TEXT comes from the system text selection menu and hands over the
        // selected characters.
        if (Intent.ACTION_PROCESS_TEXT.equals(action)) {
            CharSequence selected =
                    intent.getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT);
            if (selected != null) textPicker(selected.toString(), "文本取词");
        }
        if (Intent.ACTION_SEND.equals(action)) {
            if (intent.getType() != null
                    && intent.getType().startsWith("image/")) {
                // From API level TIRAMISU the typed getParcelableExtra overload is used. Earlier
                // releases fall back to the untyped form.
                Uri image = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                        ? intent.getParcelableExtra(
                        Intent.EXTRA_STREAM, Uri.class)
                        : intent.getParcelableExtra(Intent.EXTRA_STREAM);
                // Shared images are not deleted after recognition; the last argument marks them as
                // not owned by the app.
                if (image != null) readImage(image, "分享图片", false);
            } else {
                String text = intent.getStringExtra(Intent.EXTRA_TEXT);
                if (text != null) textPicker(text, "分享内容");
            }
        }
    }

    private void render() {
        // Page work stops before views are discarded, so playback or recognition callbacks do not
        // keep driving views that are about to leave the screen.
        stopPageWork();
        if (root == null) createShell();
        ScrollView scroll = new ScrollView(this);
        // fillViewport lets short pages stretch to the full height. The 96 dp bottom padding
        // leaves room for content to scroll clear of the bottom edge.
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setClipToPadding(false);
        page = Ui.column(this);
        page.setPadding(Ui.dp(this, 20), Ui.dp(this, 20), Ui.dp(this, 20),
                Ui.dp(this, 96));
        scroll.addView(page);
        // Reset here because only the word book and practice builders create a section host. Stale
        // section content from another tab must not be reused.
        sectionContent = null;
        // Exactly one builder runs, chosen by the tab index, and each appends to page.
        if (tab == 0) home();
        if (tab == 1) vocabulary();
        if (tab == 2) practice();
        if (tab == 3) preferences();
        // The scroll view is swapped into pageHost last, after the page is complete, so the user
        // never sees a half-built page.
        pageHost.removeAllViews();
        pageHost.addView(scroll, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void stopPageWork() {
        // The null checks cover calls during onCreate, where these may not be built yet; the
        // collaborators used after them are always constructed first.
        if (chineseLookup != null) chineseLookup.cancel();
        if (realtime != null) realtime.stop();
        transcripts.clear();
        stopRecognition();
        player.stop();
        recorder.cancel();
        onlineSpeech.cancel();
        onlineBusy = false;
        speaker.stop();
    }

    /**
     * Passed to the lookup controller and run when a voice lookup begins: everything else that
     * uses the microphone or speaker is stopped first.
     */
    private void pauseForVoiceLookup() {
        if (realtime != null && realtime.active()) {
            realtime.stop();
            updateConversation("语音查词时对话已结束");
        }
        stopRecognition();
        player.stop();
        speaker.stop();
        onlineSpeech.cancel();
        // The message is shown only if an upload was actually in flight, and only on a shadowing
        // card that has already been built.
        if (onlineBusy && speechResult != null) {
            speechResult.setText("语音查词时已取消跟读识别，录音仍可回听或重新识别。");
        }
        onlineBusy = false;
        // The recording state is read before cancel(), which ends the take, so the notice appears
        // only when a real recording was dropped.
        boolean record = recorder.isRecording();
        recorder.cancel();
        if (record && recordButton != null) {
            recordButton.setText("开始跟读录音");
            recordButton.setEnabled(true);
            recordStatus.setText("语音查词时已取消跟读录音，可重新开始。");
        }
    }

    private void createShell() {
        root = Ui.column(this);
        root.setBackgroundColor(0xFFFAF9F6);
        // Pads the root by the system bars and the keyboard so both the page and the navigation
        // bar sit above them. The insets are consumed so child views do not apply them a second
        // time.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            // From API level R the bars and the keyboard are read together through WindowInsets
            // types; older releases use the combined system window insets.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.ime());
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            } else {
                view.setPadding(insets.getSystemWindowInsetLeft(),
                        insets.getSystemWindowInsetTop(),
                        insets.getSystemWindowInsetRight(),
                        insets.getSystemWindowInsetBottom());
            }
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ? WindowInsets.CONSUMED
                    : insets.consumeSystemWindowInsets();
        });
        pageHost = new FrameLayout(this);
        FrameLayout stage = new FrameLayout(this);
        // The stage has weight 1 with height 0, so it takes all the height the navigation bar
        // leaves. The lookup floating action overlays pageHost inside it.
        root.addView(stage, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        stage.addView(pageHost, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        stage.addView(chineseLookup.createFloatingAction(),
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));

        BottomNavigationView bar = new BottomNavigationView(this);
        bar.setBackgroundColor(0xFFFFFFFF);
        bar.setItemActiveIndicatorColor(ColorStateList.valueOf(0xFFF8EEE6));
        // Checked items use the accent colour and all others the muted grey. The empty state set
        // catches every non-checked state.
        ColorStateList navColors = new ColorStateList(new int[][]{
                new int[]{android.R.attr.state_checked},
                new int[0]
        }, new int[]{0xFFB65331, 0xFF6B716B});
        bar.setItemIconTintList(navColors);
        bar.setItemTextColor(navColors);
        bar.setLabelVisibilityMode(
                BottomNavigationView.LABEL_VISIBILITY_LABELED);
        String[] names = {"今日", "生词本", "练习", "设置"};
        String[] icons = {"home", "book", "audio", "settings"};
        // Menu item ids are the tab index plus one, and the selection listener subtracts one to
        // get the index back. For example, the item with id 3 selects tab 2, practice.
        for (int i = 0; i < names.length; i++) {
            MenuItem item = bar.getMenu().add(Menu.NONE, i + 1, i, names[i]);
            item.setIcon(Ui.iconDrawable(this, icons[i]));
        }
        bar.setSelectedItemId(tab + 1);
        bar.setOnItemSelectedListener(item -> {
            int next = item.getItemId() - 1;
            // Re-selecting the current tab does nothing, so a tap on the active item keeps its
            // scroll position and running audio.
            if (next != tab) {
                tab = next;
                hideKeyboard();
                render();
            }
            return true;
        });
        nav = bar;
        Ui.add(root, bar);
        setContentView(root);
        // Insets are requested again now that the listener and content view are in place.
        root.requestApplyInsets();
    }

    /**
     * Rebuilds only the section below the sub-tabs. The page heading and tab strip stay as they
     * are, while running work is still stopped.
     */
    private void renderSection() {
        stopPageWork();
        fillSection();
    }

    private void fillSection() {
        // Section builders append to page, so page is pointed at a fresh fragment while they run.
        // It is restored in finally, so an exception cannot leave later builders writing into a
        // detached view.
        LinearLayout oldPage = page;
        LinearLayout fragment = Ui.column(this);
        page = fragment;
        try {
            if (tab == 1) vocabularyContent();
            if (tab == 2) practiceContent();
        } finally {
            page = oldPage;
        }
        // Needs sectionContent from vocabulary() or practice(); the old section views are replaced
        // only after the new fragment is fully built.
        sectionContent.removeAllViews();
        Ui.add(sectionContent, fragment);
    }

    private void heading(String eyebrow, String title, String summary) {
        Ui.add(page, Ui.text(this, title, 26, 0xFF242923, true));
        Ui.gap(page, 8);
        // An empty summary adds neither text nor the extra gap, so the settings page heading is
        // followed only by the 8 dp gap.
        if (!summary.isEmpty()) {
            Ui.add(page, Ui.text(this, summary, 13, 0xFF6B716B, false));
            Ui.gap(page, 12);
        }
    }

    /**
     * The tab index is updated before the navigation bar is moved. When setSelectedItemId fires
     * the listener, next already equals tab, so the listener skips rendering and render() runs
     * only once, here.
     */
    private void openTab(int destination) {
        tab = destination;
        hideKeyboard();
        if (nav != null && nav.getSelectedItemId() != destination + 1) {
            nav.setSelectedItemId(destination + 1);
        }
        render();
    }

    private void hideKeyboard() {
        View current = getCurrentFocus();
        // Without a focused view there is no window token to hide the keyboard from, so nothing is
        // done.
        if (current == null) return;
        InputMethodManager input =
                (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        input.hideSoftInputFromWindow(current.getWindowToken(), 0);
        current.clearFocus();
    }

    /**
     * Builds a 52 dp tile with the icon above the label. The icon is hidden from accessibility
     * because the whole tile is described by the label.
     */
    private LinearLayout shortcut(String icon, String label, Runnable action) {
        LinearLayout item = Ui.column(this);
        item.setGravity(Gravity.CENTER);
        item.setPadding(0, Ui.dp(this, 12), 0, Ui.dp(this, 12));
        FrameLayout container = new FrameLayout(this);
        container.setBackground(Ui.shape(this, 0xFFFFFFFF, 14));
        View symbol = Ui.icon(this, icon, 0xFF242923, 24);
        symbol.setImportantForAccessibility(
                View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        container.addView(symbol, new FrameLayout.LayoutParams(
                Ui.dp(this, 24), Ui.dp(this, 24), Gravity.CENTER));
        item.addView(container, fixedSize(52, 52));
        Ui.gap(item, 10);
        TextView text = Ui.text(this, label, 12, 0xFF242923, false);
        text.setGravity(Gravity.CENTER);
        item.addView(text);
        item.setContentDescription(label);
        item.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x22B65331), null,
                Ui.shape(this, 0xFFFFFFFF, 14)));
        item.setOnClickListener(view -> action.run());
        return item;
    }

    private void toggleCapture() {
        // The static running flag from the capture service decides whether the tile stops an
        // active capture or starts one.
        if (CaptureService.running) CaptureService.requestStop(this);
        else startCapture();
    }

    private void home() {
        LinearLayout head = Ui.row(this);
        LinearLayout title = Ui.column(this);
        // The date line uses Chinese locale formatting, for example month 3, day 5 and the weekday
        // name.
        Ui.add(title, Ui.text(this, new SimpleDateFormat(
                        "M月d日 · EEEE", Locale.CHINA).format(new Date()),
                12, 0xFF6B716B, false));
        Ui.gap(title, 8);
        Ui.add(title, Ui.text(this, "拾词", 28, 0xFF242923, true));
        head.addView(title, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        head.addView(Ui.iconButton(
                this, "settings", "打开设置", () -> openTab(3)),
                fixedSize(48, 48));
        Ui.add(page, head);
        Ui.gap(page, 10);
        Ui.add(page, Ui.text(this, "把阅读中的英语，变成自己的表达。",
                13, 0xFF6B716B, false));
        Ui.gap(page, 24);

        // Counts words due now; the card text and button label both depend on whether this is
        // zero.
        int due = store.count(true);
        LinearLayout review = Ui.card(this, 0xFFF8EEE6);
        LinearLayout reviewRow = Ui.row(this);
        LinearLayout reviewText = Ui.column(this);
        Ui.add(reviewText,
                Ui.text(this, "今日复习", 13, 0xFFB65331, true));
        Ui.gap(reviewText, 10);
        LinearLayout number = Ui.row(this);
        number.addView(Ui.reading(this, String.valueOf(due), 44));
        TextView unit = Ui.text(this, "  个单词", 13, 0xFF6B716B, false);
        number.addView(unit);
        Ui.add(reviewText, number);
        Ui.gap(reviewText, 6);
        Ui.add(reviewText, Ui.text(this,
                due > 0 ? "温习一次，记得更久。" : "复习已完成，去发现新的表达。",
                12, 0xFF6B716B, false));
        reviewRow.addView(reviewText,
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        reviewRow.addView(new Ui.PaperMark(this),
                new LinearLayout.LayoutParams(Ui.dp(this, 90),
                        Ui.dp(this, 100)));
        Ui.add(review, reviewRow);
        Ui.gap(review, 16);
        Ui.add(review, Ui.button(this,
                due > 0 ? "开始复习" : "收集一个新单词", true, () -> {
                    // The due count is read again at click time, since reviews done elsewhere may
                    // have emptied the queue after this page was built.
                    if (store.count(true) > 0) startReview();
                    else manualLookup();
                }));
        Ui.add(page, review);
        Ui.gap(page, 20);

        LinearLayout metrics = Ui.row(this);
        String[] labels = {"已收集", "今日复习"};
        // The first value counts all saved words and the second counts today's completed reviews,
        // matching the labels by index.
        int[] values = {store.count(false), store.todayReviews()};
        for (int index = 0; index < labels.length; index++) {
            LinearLayout metric = Ui.row(this);
            metric.addView(Ui.text(this, String.valueOf(values[index]),
                    23, 0xFF242923, true));
            metric.addView(Ui.text(this, "  " + labels[index],
                    12, 0xFF6B716B, false));
            Ui.equal(metrics, metric);
        }
        Ui.add(page, metrics);
        Ui.gap(page, 24);
        Ui.divider(page);
        Ui.gap(page, 24);

        Ui.add(page, Ui.text(this, "随手取词", 18, 0xFF242923, true));
        Ui.gap(page, 4);
        LinearLayout shortcuts = Ui.row(this);
        // The label follows the capture service state at build time. onResume and the service's
        // state listener rerender this tab, so the label stays current.
        Ui.equal(shortcuts, shortcut("scan",
                CaptureService.running ? "停止取词" : "悬浮取词",
                this::toggleCapture));
        Ui.equal(shortcuts, shortcut("camera", "拍照取词", this::takePhoto));
        Ui.equal(shortcuts, shortcut("image", "相册取词", this::pickImage));
        Ui.equal(shortcuts, shortcut("search", "输入翻译", this::manualLookup));
        Ui.add(page, shortcuts);
        Ui.gap(page, 24);

        LinearLayout section = Ui.row(this);
        section.addView(Ui.text(this, "听说练习", 18, 0xFF242923, true),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        section.addView(Ui.textButton(this, "全部练习  ›",
                () -> openTab(2)));
        Ui.add(page, section);
        Ui.gap(page, 6);
        LinearLayout preview = Ui.card(this, 0xFFEFF4EF);
        LinearLayout audioRow = Ui.row(this);
        LinearLayout audioText = Ui.column(this);
        // Lesson titles may have the form "main · subtitle". The split is limited to two parts, so
        // only the first separator divides the title from the rest.
        String rawTitle = customText.isEmpty()
                ? currentLesson().title : "我的练习内容";
        String[] split = rawTitle.split(" · ", 2);
        Ui.add(audioText, Ui.text(this, split[0], 17, 0xFF242923, true));
        Ui.gap(audioText, 7);
        // Without a subtitle the second line shows only the level. With custom text a fixed
        // description replaces both.
        Ui.add(audioText, Ui.text(this, customText.isEmpty()
                ? (split.length > 1 ? split[1] + " · " : "")
                + currentLesson().level : "自定义文本 · 听力与跟读",
                12, 0xFF6B716B, false));
        audioRow.addView(audioText, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Opening the practice tab in listening mode; mode is set first so the practice page
        // builds the listening section.
        Runnable startAudio = () -> {
            mode = 0;
            openTab(2);
        };
        audioRow.addView(Ui.iconButton(
                this, "audio", "开始听力练习", startAudio),
                fixedSize(48, 48));
        Ui.add(preview, audioRow);
        preview.setOnClickListener(view -> startAudio.run());
        Ui.add(page, preview);
    }

    private void vocabulary() {
        // The eyebrow argument is empty here as on every page; heading shows only the title and
        // summary.
        heading("", "生词本", "留住阅读中遇见的好词。");
        Ui.add(page, Ui.tabs(this, new String[]{"我的生词", "词汇表"},
                vocabularyMode, value -> {
                    vocabularyMode = value;
                    renderSection();
                }));
        Ui.gap(page, 16);
        sectionContent = Ui.column(this);
        Ui.add(page, sectionContent);
        fillSection();
    }

    private void vocabularyContent() {
        if (vocabularyMode == 1) {
            deckBrowser();
            return;
        }

        // Text is restored before the watcher is attached, so the restore does not trigger an
        // extra list refresh.
        EditText searchBox = Ui.searchInput(this, "搜索单词或释义");
        searchBox.setSingleLine(true);
        searchBox.setText(search);
        Ui.add(page, searchBox);
        Ui.gap(page, 8);

        ChipGroup filterGroup = Ui.filters(this);
        // Filter indexes are shared with store.list: 0 lists all words, 1 lists words due for
        // review, and 2 is the chip labelled mastered.
        String[] filterNames = {
                "全部 " + store.count(false),
                "待复习 " + store.count(true),
                "已掌握"
        };
        for (int i = 0; i < filterNames.length; i++) {
            int value = i;
            filterGroup.addView(Ui.filter(this, filterNames[i],
                    filter == i, () -> {
                        filter = value;
                        renderSection();
                    }));
        }
        Ui.add(page, filterGroup);
        Ui.gap(page, 12);

        LinearLayout words = Ui.column(this);
        Ui.add(page, words);
        // Refills only the word list, so typing in the search box keeps its focus and cursor
        // instead of rebuilding the page.
        Runnable fill = () -> {
            words.removeAllViews();
            List<WordStore.Word> items = store.list(search, filter);
            // An empty result, whether from no saved words or from a search with no match, shows a
            // card with a shortcut to add a word.
            if (items.isEmpty()) {
                LinearLayout empty = Ui.card(this, 0xFFFFFFFF);
                Ui.add(empty, Ui.text(this, "这里还没有单词",
                        20, 0xFF242923, true));
                Ui.gap(empty, 12);
                Ui.add(empty, Ui.text(this,
                        "从悬浮取词、拍照或相册开始，\n也可以直接输入一个英文单词。",
                        14, 0xFF6B716B, false));
                Ui.gap(empty, 12);
                Ui.add(empty, Ui.button(this, "添加单词", true,
                        this::manualLookup));
                Ui.add(words, empty);
                return;
            }
            LinearLayout list = Ui.card(this, 0xFFFFFFFF);
            list.setPadding(Ui.dp(this, 16), 0, Ui.dp(this, 16), 0);
            for (int i = 0; i < items.size(); i++) {
                WordStore.Word item = items.get(i);
                LinearLayout row = Ui.column(this);
                row.setPadding(0, Ui.dp(this, 14), 0, Ui.dp(this, 14));
                LinearLayout wordRow = Ui.row(this);
                TextView word = Ui.reading(this, item.word, 23);
                wordRow.addView(word,
                        new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                wordRow.addView(Ui.iconButton(this, "speaker",
                        "朗读 " + item.word,
                        () -> speaker.pronounce(item.word)),
                        fixedSize(48, 48));
                Ui.add(row, wordRow);
                TextView meaning = Ui.text(this, item.meaning,
                        14, 0xFF242923, false);
                meaning.setMaxLines(2);
                meaning.setEllipsize(TextUtils.TruncateAt.END);
                Ui.add(row, meaning);
                if (!item.sentence.isEmpty()) {
                    Ui.gap(row, 8);
                    TextView sentence = Ui.reading(
                            this, item.sentence, 13);
                    sentence.setTextColor(0xFF6B716B);
                    sentence.setMaxLines(1);
                    sentence.setEllipsize(TextUtils.TruncateAt.END);
                    Ui.add(row, sentence);
                }
                Ui.gap(row, 10);
                // A word is due once its due time is not after now; otherwise the date of the next
                // review is shown, for example "下次 03/18".
                String status = item.due <= System.currentTimeMillis()
                        ? "待复习" : "下次 " + new SimpleDateFormat(
                        "MM/dd", Locale.CHINA).format(new Date(item.due));
                Ui.add(row, Ui.text(this, item.source + "  ·  " + status,
                        11, 0xFF6B716B, false));
                row.setOnClickListener(view -> wordDetail(item));
                Ui.add(list, row);
                // A divider goes between rows but not after the last one.
                if (i < items.size() - 1) Ui.divider(list);
            }
            Ui.add(words, list);
        };
        searchBox.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence value,
                                          int start, int count, int after) {
            }

            public void onTextChanged(CharSequence value,
                                      int start, int before, int count) {
                // The search field is updated on every keystroke, so the query survives a later
                // section rerender.
                search = value.toString();
                fill.run();
            }

            public void afterTextChanged(Editable value) {
            }
        });
        fill.run();

        Ui.gap(page, 16);
        TextView review = Ui.button(this, "开始复习", true, this::startReview);
        // The review button is disabled when the due list is empty, regardless of the search or
        // filter shown above.
        if (store.list("", 1).isEmpty()) {
            review.setText("今日复习已完成");
            review.setEnabled(false);
        }
        Ui.add(page, review);
    }

    private void wordDetail(WordStore.Word item) {
        // The phonetic line is added only when present. The positive button reads the example
        // sentence aloud, or the word itself when there is none.
        new android.app.AlertDialog.Builder(this)
                .setTitle(item.word)
                .setMessage((item.phonetic.isEmpty() ? "" : item.phonetic + "\n\n")
                        + item.meaning + "\n\n" + item.sentence)
                .setPositiveButton("朗读原句", (dialog, which) ->
                        speaker.pronounce(item.sentence.isEmpty()
                                ? item.word : item.sentence))
                .setNeutralButton("删除", (dialog, which) ->
                        new android.app.AlertDialog.Builder(this)
                                .setMessage("删除 “" + item.word + "” 及其复习进度？")
                                .setPositiveButton("删除", (confirm, value) -> {
                                    // Deletion is confirmed in a second dialog. The whole page is
                                    // then rendered again, so counts and the list drop the word.
                                    store.delete(item.id);
                                    render();
                                })
                                .setNegativeButton("取消", null)
                                .show())
                .setNegativeButton("关闭", null)
                .show();
    }

    private void startReview() {
        // The queue is a snapshot of due words taken now; rating cards does not refill it during
        // the round.
        List<WordStore.Word> queue = store.list("", 1);
        if (queue.isEmpty()) return;
        reviewCard(queue, 0);
    }

    /**
     * Shows one card per dialog and moves on by calling itself with the next index after each
     * rating. Once the index passes the end it shows the round summary instead.
     */
    private void reviewCard(List<WordStore.Word> queue, int index) {
        if (index >= queue.size()) {
            new android.app.AlertDialog.Builder(this)
                    .setTitle("这一轮，完成了 ✓")
                    .setMessage("复习了 " + queue.size() + " 个单词。\n没记住的词会在 10 分钟后再出现。")
                    .setPositiveButton("好的", (dialog, which) -> render())
                    .show();
            return;
        }
        WordStore.Word item = queue.get(index);
        LinearLayout content = Ui.column(this);
        Ui.pad(content, 24);
        Ui.add(content, Ui.text(this,
                (index + 1) + " / " + queue.size() + "   ·   先回想，再揭晓",
                12, 0xFF6B716B, false));
        Ui.gap(content, 28);
        Ui.add(content, Ui.text(this, item.word, 34, 0xFF242923, true));
        Ui.gap(content, 16);
        TextView meaning = Ui.text(this, item.meaning + "\n\n" + item.sentence,
                16, 0xFF242923, false);
        // Meaning and rating buttons stay hidden until the user taps reveal, so a rating always
        // follows an attempt to recall.
        meaning.setVisibility(View.GONE);
        Ui.add(content, meaning);
        Ui.gap(content, 24);
        LinearLayout actions = Ui.row(this);
        actions.setVisibility(View.GONE);

        android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(this)
                .setView(content)
                .setNegativeButton("稍后继续", (closing, which) -> render())
                .create();
        String[] labels = {"没记住", "有点印象", "记住了"};
        for (int i = 0; i < labels.length; i++) {
            // The rating is the button index: 0 forgot, 1 vaguely remembered, 2 remembered. Only
            // the last one is styled as the primary button.
            int rating = i;
            Ui.equal(actions, Ui.button(this, labels[i], rating == 2, () -> {
                // The rating is stored before the next card opens, so the progress of a partly
                // finished round is kept.
                store.review(item, rating);
                dialog.dismiss();
                reviewCard(queue, index + 1);
            }));
        }
        TextView reveal = Ui.button(this, "显示释义", true, () -> {
            meaning.setVisibility(View.VISIBLE);
            actions.setVisibility(View.VISIBLE);
        });
        Ui.add(content, reveal);
        Ui.gap(content, 12);
        Ui.add(content, actions);
        TextView listen = Ui.button(this, "听发音", false,
                () -> speaker.pronounce(item.word));
        Ui.add(content, listen);
        dialog.show();
    }

    private PracticeLibrary.Lesson currentLesson() {
        // floorMod wraps the stored index into range, so any value maps to a real lesson. For
        // example, with 5 lessons an index of 7 gives lesson 2.
        return library.lessons.get(Math.floorMod(lesson, library.lessons.size()));
    }

    private String lessonText() {
        // Custom text takes precedence over the selected lesson wherever practice material is
        // read.
        return customText.isEmpty() ? currentLesson().text() : customText;
    }

    private String[] practiceSentences() {
        return customText.isEmpty() ? currentLesson().sentences
                : PracticeLibrary.sentences(customText);
    }

    private String targetSentence() {
        // sentenceIndex is clamped into the sentence range and written back. For example, an index
        // of 8 against 5 sentences becomes 4, so a shorter custom text cannot leave it out of
        // range.
        String[] sentences = practiceSentences();
        sentenceIndex = Math.max(0,
                Math.min(sentenceIndex, sentences.length - 1));
        return sentences[sentenceIndex];
    }

    private void playExample(float speed, boolean whole, boolean loop) {
        // Playback is refused during a recording, so the example audio does not end up in the
        // take.
        if (recorder.isRecording()) {
            practiceMessage("请先结束录音");
            return;
        }
        stopRecognition();
        player.stop();
        speaker.stop();
        // Custom text has no bundled audio, so it is read by phone speech, either the whole text
        // or the current sentence. The loop flag does not apply on this path.
        if (!customText.isEmpty()) {
            speaker.speak(whole ? lessonText() : targetSentence(),
                    speed, this::practiceMessage);
            return;
        }
        // Lessons use bundled clips: the whole lesson queues one clip per sentence in order, while
        // a single sentence queues just its own clip.
        List<String> audio = new ArrayList<>();
        if (whole) {
            for (int i = 0; i < currentLesson().sentences.length; i++) {
                audio.add(currentLesson().audio(i));
            }
        } else {
            audio.add(currentLesson().audio(sentenceIndex));
        }
        player.assets(audio, speed, loop,
                message -> {
                    if (playStatus != null) playStatus.setText(message);
                });
    }

    private void practice() {
        heading("", "英语练习", "从技术交流开始，练习真实表达。");
        Ui.add(page, Ui.tabs(this,
                new String[]{"听力", "跟读", "对话"}, mode, value -> {
                    mode = value;
                    renderSection();
                }));
        Ui.gap(page, 14);
        sectionContent = Ui.column(this);
        Ui.add(page, sectionContent);
        fillSection();
    }

    private void practiceContent() {
        // Conversation mode has its own layout and never touches the sentence fields below.
        if (mode == 2) {
            conversationPage();
            return;
        }
        // Read first so sentenceIndex is clamped before the progress label and bar use it.
        String current = targetSentence();

        LinearLayout materialCard = Ui.card(this, 0xFFFFFFFF);
        Ui.add(materialCard, Ui.text(this, customText.isEmpty()
                        ? currentLesson().category + "  /  " + currentLesson().level
                        : "我的阅读素材",
                11, 0xFF476858, true));
        Ui.gap(materialCard, 10);
        String rawTitle = customText.isEmpty()
                ? currentLesson().title : "我的练习内容";
        String[] split = rawTitle.split(" · ", 2);
        Ui.add(materialCard, Ui.text(this, split[0], 20, 0xFF242923, true));
        if (split.length > 1) {
            Ui.gap(materialCard, 5);
            Ui.add(materialCard, Ui.text(this, split[1],
                    13, 0xFF6B716B, false));
        }
        Ui.gap(materialCard, 4);
        LinearLayout sourceActions = Ui.row(this);
        Ui.equal(sourceActions, Ui.textButton(this, "选择练习素材",
                this::chooseLesson));
        Ui.equal(sourceActions, Ui.textButton(this, "全文与译文",
                this::showPracticeText));
        Ui.add(materialCard, sourceActions);
        Ui.add(page, materialCard);
        Ui.gap(page, 16);

        LinearLayout exampleCard = Ui.card(this, 0xFFFFFFFF);
        LinearLayout progressHeader = Ui.row(this);
        // The counter and progress bar are both one-based. For example, index 2 of 5 sentences
        // shows "第 3 / 5 句" with the bar at 3 of 5.
        progressHeader.addView(Ui.text(this, "第 " + (sentenceIndex + 1)
                        + " / " + practiceSentences().length + " 句",
                11, 0xFF6B716B, false),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        progressHeader.addView(Ui.text(this,
                customText.isEmpty() ? "离线英音" : "手机朗读",
                11, 0xFF476858, false));
        Ui.add(exampleCard, progressHeader);
        Ui.gap(exampleCard, 12);
        LinearProgressIndicator progress = new LinearProgressIndicator(this);
        progress.setTrackThickness(Ui.dp(this, 3));
        progress.setTrackCornerRadius(Ui.dp(this, 2));
        progress.setIndicatorColor(0xFF476858);
        progress.setTrackColor(0xFFEFF4EF);
        progress.setMax(practiceSentences().length);
        progress.setProgress(sentenceIndex + 1);
        Ui.add(exampleCard, progress);
        Ui.gap(exampleCard, 18);
        TextView exampleText = Ui.reading(this, current, 21);
        exampleText.setTextIsSelectable(true);
        Ui.add(exampleCard, exampleText);
        Ui.gap(exampleCard, 20);
        LinearLayout exampleActions = Ui.row(this);
        // In listening mode the main button plays the whole text; in shadowing mode it plays only
        // the current sentence.
        exampleActions.addView(Ui.button(this, mode == 0 ? "播放全文" : "播放示范",
                true, () -> playExample(practiceSpeed, mode == 0, false)),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Stops both sources, since either phone speech or bundled audio may be playing depending
        // on the material.
        exampleActions.addView(Ui.textButton(this, "停止", () -> {
            speaker.stop();
            player.stop();
            playStatus.setText("已停止");
        }), new LinearLayout.LayoutParams(Ui.dp(this, 72), ViewGroup.LayoutParams.WRAP_CONTENT));
        Ui.add(exampleCard, exampleActions);
        playStatus = Ui.text(this, "", 11, 0xFF476858, false);
        Ui.add(exampleCard, playStatus);
        Ui.gap(exampleCard, 8);
        LinearLayout exampleTools = Ui.row(this);
        exampleTools.addView(Ui.iconButton(this, "previous", "上一句",
                () -> changeSentence(-1)), fixedSize(48, 48));
        Ui.equal(exampleTools, Ui.textButton(this,
                "播放选项 · " + practiceSpeed + "×", this::playOptions));
        exampleTools.addView(Ui.iconButton(this, "chevron", "下一句",
                () -> changeSentence(1)), fixedSize(48, 48));
        Ui.add(exampleCard, exampleTools);
        Ui.add(page, exampleCard);

        Ui.gap(page, 16);
        if (mode == 0) {
            LinearLayout dictationCard = Ui.card(this, 0xFFEFF4EF);
            LinearLayout dictationRow = Ui.row(this);
            LinearLayout taskText = Ui.column(this);
            Ui.add(taskText, Ui.text(this, "听懂，再写下来",
                    16, 0xFF242923, true));
            Ui.gap(taskText, 7);
            Ui.add(taskText, Ui.text(this, "用这一句，做一次听写。",
                    12, 0xFF6B716B, false));
            dictationRow.addView(taskText,
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            dictationRow.addView(Ui.iconButton(this, "arrow", "练习这一句听写",
                    this::dictationDialog), fixedSize(48, 48));
            dictationCard.setOnClickListener(view -> dictationDialog());
            Ui.add(dictationCard, dictationRow);
            Ui.add(page, dictationCard);
        } else {
            LinearLayout speakingCard = Ui.card(this, 0xFFF8EEE6);
            Ui.add(speakingCard, Ui.text(this, "轮到你了",
                    16, 0xFF242923, true));
            Ui.gap(speakingCard, 8);
            // The take is offered only while it belongs to the sentence on screen. After switching
            // sentences the card asks for a new recording.
            recordStatus = Ui.text(this, recordFile == null
                            || !recordTarget.equals(targetSentence())
                            ? "先听示范，再录下这句话。"
                            : "这句已有录音，可以回听或识别。",
                    12, 0xFF6B716B, false);
            Ui.add(speakingCard, recordStatus);
            Ui.gap(speakingCard, 12);
            // The same button starts and finishes a take. Finishing disables it and shows a saving
            // state until the recorder reports ready or failed, and both callbacks enable it
            // again.
            recordButton = Ui.button(this, "开始跟读录音", true, () -> {
                if (recorder.isRecording()) {
                    recordButton.setText("正在保存…");
                    recordButton.setEnabled(false);
                    recorder.finish();
                } else beginRecording();
            });
            Ui.add(speakingCard, recordButton);
            Ui.gap(speakingCard, 4);
            LinearLayout recordActions = Ui.row(this);
            recordReplayButton = Ui.button(this, "回听录音",
                    false, () -> {
                        if (recorder.isRecording()) {
                            practiceMessage("请先结束录音");
                            return;
                        }
                        if (recordFile != null
                                && recordTarget.equals(targetSentence())) {
                            stopRecognition();
                            speaker.stop();
                            // Phone recognition and speech are stopped first, so the replay is not
                            // mixed with other audio or captured by the recognizer.
                            player.recording(recordFile,
                                    message -> recordStatus.setText(message));
                        } else practiceMessage("请先录制这一句");
                    });
            recordRecognizeButton = Ui.button(this, "识别与对照",
                    false, this::onlineRecognition);
            // Replay and recognition are enabled together only when the stored take matches the
            // current sentence.
            boolean hasRecording = recordFile != null
                    && recordTarget.equals(targetSentence());
            recordReplayButton.setEnabled(hasRecording);
            recordRecognizeButton.setEnabled(hasRecording);
            Ui.equal(recordActions, recordReplayButton);
            Ui.equal(recordActions, recordRecognizeButton);
            Ui.add(speakingCard, recordActions);
            // The last recognition result is shown again after a rerender; otherwise a short hint
            // appears.
            speechResult = Ui.text(this,
                    recognized.isEmpty() ? "本机录音 · 最长两分钟"
                            : recognized,
                    11, 0xFF6B716B, false);
            Ui.gap(speakingCard, 10);
            Ui.add(speakingCard, speechResult);
            LinearLayout recognitionTools = Ui.column(this);
            // The tools start hidden; the text button below toggles them without rebuilding the
            // page.
            recognitionTools.setVisibility(View.GONE);
            speechButton = Ui.button(this, "系统识别跟读",
                    false, () -> {
                        // The same button cancels a running system recognition or starts a new
                        // one.
                        if (recognitionBusy) stopRecognition();
                        else beginSpeech();
                    });
            Ui.add(recognitionTools, speechButton);
            Ui.add(recognitionTools, Ui.button(this, "配置跟读识别 Key",
                    false, this::speechSettings));
            Ui.add(recognitionTools, Ui.text(this,
                    "在线识别前会确认上传这次录音。系统识别需要再读一次；文字对照不代表发音评分。",
                    11, 0xFF6B716B, false));
            Ui.add(speakingCard, Ui.textButton(this, "更多跟读工具",
                    () -> recognitionTools.setVisibility(
                            recognitionTools.getVisibility() == View.VISIBLE
                                    ? View.GONE : View.VISIBLE)));
            Ui.add(speakingCard, recognitionTools);
            Ui.add(page, speakingCard);
        }

        Ui.gap(page, 12);
        LinearLayout resourceActions = Ui.row(this);
        Ui.equal(resourceActions,
                Ui.textButton(this, "用我的内容", this::customPractice));
        Ui.equal(resourceActions,
                Ui.textButton(this, "科技播客", this::onlineResources));
        Ui.add(page, resourceActions);
    }

    private void playOptions() {
        new android.app.AlertDialog.Builder(this)
                .setTitle("播放选项 · 当前 " + practiceSpeed + "×")
                .setItems(new String[]{"正常速度 1.0×", "慢速 0.75×",
                        "只听这一句", "循环播放这一句"}, (dialog, which) -> {
                    // Items 0 and 1 set the speed and play at once, using the whole text in
                    // listening mode. Item 2 plays the current sentence once, and item 3 loops it.
                    // The new speed is kept in practiceSpeed.
                    if (which < 2) {
                        practiceSpeed = which == 0 ? 1f : 0.75f;
                        playExample(practiceSpeed,
                                mode == 0, false);
                    } else {
                        playExample(practiceSpeed, false, which == 3);
                    }
                })
                .setNegativeButton("关闭", null)
                .show();
    }

    private void showPracticeText() {
        LinearLayout content = Ui.column(this);
        Ui.pad(content, 20);
        // The translation is appended only for built-in lessons; custom text has none.
        TextView text = Ui.text(this, lessonText()
                        + (customText.isEmpty()
                        ? "\n\n" + currentLesson().translation : ""),
                16, 0xFF242923, false);
        text.setTextIsSelectable(true);
        Ui.add(content, text);
        Ui.gap(content, 16);
        Ui.add(content, Ui.button(this, "从全文收集生词", false,
                () -> textPicker(lessonText(), "练习素材")));
        // The reference button appears only for lessons that carry a non-empty URL.
        if (customText.isEmpty() && !currentLesson().url.isEmpty()) {
            Ui.add(content, Ui.button(this, "查看主题参考", false,
                    () -> openLink(currentLesson().url)));
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(content);
        new android.app.AlertDialog.Builder(this)
                .setTitle("全文与译文")
                .setView(scroll)
                .setPositiveButton("关闭", null)
                .show();
    }

    private void dictationDialog() {
        LinearLayout content = Ui.column(this);
        Ui.pad(content, 20);
        Ui.add(content, Ui.button(this, "只听这一句", false,
                () -> playExample(practiceSpeed, false, false)));
        Ui.gap(content, 12);
        EditText transcription = Ui.input(this,
                "写下你听到的英语…");
        transcription.setMinLines(3);
        Ui.add(content, transcription);
        TextView feedback = Ui.text(this, "", 14, 0xFF242923, false);
        Ui.gap(content, 12);
        Ui.add(content, feedback);
        Ui.add(content, Ui.button(this, "对照答案", true, () -> {
            // Blank answers are rejected and flagged on the field, so no match score is computed
            // for them.
            if (transcription.getText().toString().trim().isEmpty()) {
                transcription.setError("先写下听到的内容");
                return;
            }
            // The score comes from comparing the typed text with the current target sentence, and
            // the reference sentence is shown below it for checking.
            feedback.setText("文本匹配度 "
                    + Learning.matchPercent(targetSentence(),
                    transcription.getText().toString())
                    + "%\n\n" + targetSentence());
        }));
        new android.app.AlertDialog.Builder(this)
                .setTitle("听写第 " + (sentenceIndex + 1) + " 句")
                .setView(content)
                .setPositiveButton("完成", null)
                .show();
    }


    private void conversationPage() {
        LinearLayout simulationCard = Ui.card(this, 0xFFFFFFFF);
        Ui.add(simulationCard, Ui.text(this, "和千问聊技术",
                20, 0xFF242923, true));
        Ui.gap(simulationCard, 8);
        // Indexed by conversationTopic, in the same order as the topic list the picker uses.
        String[] openers = {
                "Yesterday I worked on the API. Today I plan to add tests.",
                "Could you help me review this change?",
                "Our service is slower than usual. Where should we start?",
                "Which AI tools do you use in your daily work?"
        };
        Ui.add(simulationCard, Ui.textButton(this,
                "场景：" + RealtimeProtocol.TOPICS[conversationTopic] + "  ›",
                () -> {
                    // The topic cannot change during a live session, because the session was
                    // started with the old topic.
                    if (realtime.active()) {
                        updateConversation("请先结束对话再更换场景");
                        return;
                    }
                    new android.app.AlertDialog.Builder(this)
                            .setTitle("选择对话场景")
                            .setItems(RealtimeProtocol.TOPICS,
                                    (dialog, which) -> {
                                        conversationTopic = which;
                                        // A full render stops page work before the page is rebuilt
                                        // with the new opener.
                                        render();
                                    })
                            .setNegativeButton("取消", null)
                            .show();
                }));
        Ui.gap(simulationCard, 8);
        Ui.add(simulationCard, Ui.text(this, "可以这样开场",
                11, 0xFFB65331, true));
        Ui.gap(simulationCard, 6);
        Ui.add(simulationCard, Ui.reading(this,
                openers[conversationTopic], 18));
        Ui.add(page, simulationCard);
        Ui.gap(page, 16);

        LinearLayout actionCard = Ui.card(this, 0xFFF8EEE6);
        conversationStatus = Ui.text(this, "", 13, 0xFF476858, false);
        Ui.add(actionCard, conversationStatus);
        Ui.gap(actionCard, 12);
        conversationAction = Ui.button(this, "开始语音对话", true, () -> {
            // The same button ends a live session or begins a new one, and its label is refreshed
            // by updateConversation.
            if (realtime.active()) {
                realtime.stop();
                updateConversation("对话已结束");
            } else beginConversation();
        });
        Ui.add(actionCard, conversationAction);
        LinearLayout controlRow = Ui.row(this);
        muteAction = Ui.button(this, "静音麦克风", false, () -> {
            // Toggles microphone muting; the label and status are then refreshed from the
            // conversation's muted state.
            realtime.mute();
            updateConversation(realtime.muted()
                    ? "麦克风已静音" : "麦克风已开启");
        });
        interruptAction = Ui.button(this, "打断回复", false, () -> {
            realtime.interrupt();
            updateConversation("已打断，你可以继续说");
        });
        Ui.equal(controlRow, muteAction);
        Ui.equal(controlRow, interruptAction);
        Ui.add(actionCard, controlRow);
        Ui.add(page, actionCard);
        Ui.gap(page, 16);

        LinearLayout transcriptCard = Ui.card(this, 0xFFFFFFFF);
        Ui.add(transcriptCard, Ui.text(this, "对话字幕",
                15, 0xFF476858, true));
        Ui.gap(transcriptCard, 12);
        chat = Ui.column(this);
        chatScroll = new ScrollView(this);
        chatScroll.addView(chat);
        // The subtitle area has a fixed 180 dp height and scrolls on its own inside the page.
        transcriptCard.addView(chatScroll,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        Ui.dp(this, 180)));
        Ui.add(page, transcriptCard);
        Ui.gap(page, 12);
        Ui.add(page, Ui.textButton(this, "实时语音设置",
                this::realtimeSettings));
        Ui.gap(page, 8);
        Ui.add(page, Ui.text(this,
                "戴耳机交流更清晰。每次最长 10 分钟；离开页面会结束。字幕只保留在本次页面。",
                11, 0xFF6B716B, false));
        // The chat must be built before the status is set, since refreshChat and
        // updateConversation both need this page's views.
        refreshChat();
        updateConversation(new RealtimeSettings(this).configured()
                ? "准备好后开始，连接成功再说话" : "先配置百炼 Key 与北京业务空间 ID");
    }

    private void realtimeSettings() {
        // A live session is ended before settings open, so it does not keep running on values that
        // are about to change.
        if (realtime.active()) {
            realtime.stop();
            updateConversation("对话已结束，可以修改配置");
        }
        RealtimeSettingsDialog.show(this, () -> {
            // After saving, the conversation page gets a new status line, while the settings tab
            // is rendered again so its summary row updates.
            if (tab == 2 && mode == 2) {
                updateConversation(new RealtimeSettings(this).configured()
                        ? "配置已保存，可以开始对话" : "请先配置实时语音 Key");
            } else if (tab == 3) render();
        });
    }

    private void beginConversation() {
        // Starts only on the conversation page and only when no session is running, which also
        // covers a permission result arriving late.
        if (tab != 2 || mode != 2 || realtime.active()) return;
        if (!new RealtimeSettings(this).configured()) {
            realtimeSettings();
            return;
        }
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            // The permission result handler starts the conversation again once the user grants
            // access.
            pendingMicAction = 3;
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, MIC);
            return;
        }
        try {
            // The settings are read once into a snapshot before anything stops, so a read failure
            // leaves other audio untouched and is reported through the catch.
            RealtimeProfile snapshot = new RealtimeSettings(this).snapshot();
            // Every other microphone and speaker user is stopped, and old subtitles are cleared,
            // before the session opens the microphone.
            stopRecognition();
            recorder.cancel();
            player.stop();
            speaker.stop();
            onlineSpeech.cancel();
            transcripts.clear();
            refreshChat();
            realtime.start(snapshot, conversationTopic,
                    new RealtimeConversation.Listener() {
                        // State text from the conversation goes straight to the status line; the
                        // ready flag is read again later through realtime.ready().
                        public void state(String text, boolean ready) {
                            updateConversation(text);
                        }

                        public void transcript(String id, boolean user,
                                               String text, boolean finalText) {
                            transcripts.accept(id, user, text, finalText);
                            // Batch rapid transcript updates into one refresh every 100 ms.
                            if (!chatRefreshPending) {
                                chatRefreshPending = true;
                                handler.postDelayed(() -> {
                                    chatRefreshPending = false;
                                    // The refresh runs only if the conversation page is still
                                    // showing, since chat may point at views from an earlier page.
                                    if (tab == 2 && mode == 2) refreshChat();
                                }, 100);
                            }
                        }
                    });
            updateConversation("正在连接千问…");
        } catch (Exception error) {
            // A failure while reading settings or starting is shown as the status, with a generic
            // prompt when the exception has no message.
            updateConversation(error.getMessage() == null
                    ? "配置无法读取，请重新保存" : error.getMessage());
        }
    }

    private void updateConversation(String text) {
        // Does nothing unless the conversation page is showing and its views exist, so callbacks
        // arriving after navigation are ignored.
        if (tab != 2 || mode != 2 || conversationStatus == null) return;
        conversationStatus.setText(text);
        conversationAction.setText(
                realtime.active() ? "结束语音对话" : "开始语音对话");
        // Mute and interrupt are enabled only once the session is both active and ready.
        muteAction.setEnabled(realtime.active() && realtime.ready());
        interruptAction.setEnabled(realtime.active() && realtime.ready());
        muteAction.setText(realtime.muted() ? "开启麦克风" : "静音麦克风");
    }

    private void refreshChat() {
        if (chat == null || chatScroll == null) return;
        chat.removeAllViews();
        // Before any subtitle arrives the area shows a hint instead of bubbles.
        if (transcripts.lines().isEmpty()) {
            Ui.add(chat, Ui.text(this,
                    "连接后直接说英语。你和千问的字幕会显示在这里。",
                    14, 0xFF6B716B, false));
            return;
        }
        for (RealtimeTranscript.Line line : transcripts.lines()) {
            LinearLayout bubble = Ui.column(this);
            Ui.pad(bubble, 12);
            // User lines and assistant lines get different background and label colours.
            bubble.setBackground(Ui.shape(this,
                    line.user ? 0xFFF8EEE6 : 0xFFEFF4EF, 16));
            Ui.add(bubble, Ui.text(this, line.user ? "你" : "千问",
                    11, line.user ? 0xFF476858 : 0xFFB65331, true));
            Ui.gap(bubble, 6);
            Ui.add(bubble, Ui.text(this, line.text, 15, 0xFF242923,
                    false));
            Ui.add(chat, bubble);
            Ui.gap(chat, 10);
        }
        // The scroll is posted so it runs after the new bubbles are laid out. Otherwise fullScroll
        // would use the old content height.
        chatScroll.post(() -> chatScroll.fullScroll(View.FOCUS_DOWN));
    }

    private void customPractice() {
        // The word list is read before the dialog opens; the sentence picker uses this snapshot.
        List<WordStore.Word> words = store.list("", 0);
        String[] modes = {"粘贴英文内容", "选择生词本原句"};
        new android.app.AlertDialog.Builder(this)
                .setTitle("练习你的阅读内容")
                .setItems(modes, (dialog, which) -> {
                    if (which == 0) {
                        EditText input = Ui.input(this,
                                "粘贴一段英文（最多 2000 字符）");
                        input.setMinLines(4);
                        android.app.AlertDialog source =
                                new android.app.AlertDialog.Builder(this)
                                        .setTitle("我的练习素材")
                                        .setView(input)
                                        .setPositiveButton("开始练习", null)
                                        .setNegativeButton("取消", null)
                                        .create();
                        // The positive button's click is replaced after the dialog shows, so
                        // invalid input keeps the dialog open and shows an error instead of
                        // closing.
                        source.setOnShowListener(value -> source
                                .getButton(android.app.AlertDialog.BUTTON_POSITIVE)
                                .setOnClickListener(button -> {
                                    String text = input.getText().toString().trim();
                                    // Text with no English words is rejected, just like empty
                                    // text.
                                    if (text.isEmpty()
                                            || Learning.words(text).isEmpty()) {
                                        input.setError("请输入英文内容");
                                        return;
                                    }
                                    source.dismiss();
                                    // The old recording belongs to the previous material, so it is
                                    // deleted before the text changes.
                                    clearRecording();
                                    sentenceIndex = 0;
                                    // Custom material is capped at 2000 characters; for example, a
                                    // 3500-character paste keeps its first 2000.
                                    customText = text.substring(
                                            0, Math.min(2000, text.length()));
                                    recognized = "";
                                    transcript = false;
                                    render();
                                }));
                        source.show();
                    } else {
                        // An empty word book shows a notice instead of an empty picker.
                        if (words.isEmpty()) {
                            toast("生词本还没有内容");
                            return;
                        }
                        String[] rows = new String[words.size()];
                        for (int i = 0; i < words.size(); i++) {
                            rows[i] = words.get(i).word
                                    + " — " + words.get(i).sentence;
                        }
                        new android.app.AlertDialog.Builder(this)
                                .setTitle("选择原句")
                                .setItems(rows, (picked, position) -> {
                                    WordStore.Word item = words.get(position);
                                    clearRecording();
                                    sentenceIndex = 0;
                                    // A word saved without a sentence is used as its own one-line
                                    // practice text.
                                    customText = item.sentence.isEmpty()
                                            ? item.word : item.sentence;
                                    recognized = "";
                                    transcript = false;
                                    render();
                                })
                                .show();
                    }
                })
                .show();
    }

    private void deckBrowser() {
        // With no deck chosen, the browser shows a summary card for each deck instead of entries.
        if (deck.isEmpty()) {
            Ui.add(page, Ui.text(this, "离线词汇表", 18, 0xFF242923, true));
            Ui.gap(page, 12);
            Ui.add(page, Ui.text(this,
                    "独立学习进度，每轮学习最多 20 个词。",
                    13, 0xFF6B716B, false));
            Ui.gap(page, 18);
            String[] sets = {"cet4", "cet6"};
            for (String set : sets) {
                // Filter 0 lists every entry and filter 1 the unlearned ones, so learned equals
                // total minus unlearned. For example, 4500 entries with 4200 unlearned shows 300
                // learned. Filter 2 gives the due count.
                List<DeckStore.Entry> all = decks.list(set, "", 0);
                List<DeckStore.Entry> open = decks.list(set, "", 1);
                LinearLayout card = Ui.card(this, 0xFFFFFFFF);
                Ui.add(card, Ui.text(this,
                        set.equals("cet4") ? "大学英语四级词汇" : "大学英语六级词汇",
                        20, 0xFF242923, true));
                Ui.gap(card, 10);
                Ui.add(card, Ui.text(this,
                        all.size() + " 词 · 已学 " + (all.size() - open.size())
                                + " · 待复习 "
                                + decks.list(set, "", 2).size(),
                        14, 0xFF6B716B, false));
                Ui.gap(card, 12);
                Ui.add(card, Ui.button(this, "打开"
                        + (set.equals("cet4") ? "四级" : "六级") + "词汇表",
                        true, () -> {
                            // Opening a deck resets its search, filter and page, so a previous
                            // deck's view state does not carry over.
                            deck = set;
                            deckSearch = "";
                            deckFilter = 0;
                            deckPage = 0;
                            render();
                        }));
                Ui.add(page, card);
                Ui.gap(page, 16);
            }
            Ui.add(page, Ui.text(this,
                    "词条来自 ECDICT 的历年考试标记，六级包含四级基础词。这是学习参考词表。",
                    12, 0xFF6B716B, false));
            Ui.gap(page, 12);
            Ui.add(page, Ui.button(this, "词表来源与许可", false, () ->
                    new android.app.AlertDialog.Builder(this)
                            .setTitle("ECDICT · MIT 许可")
                            .setMessage("词条按公开词典的 cet4 / cet6 历年标记整理；不宣称为当前官方考试大纲。释义及音标可离线使用，许可文本随安装包保存。\n\nhttps://github.com/skywind3000/ECDICT")
                            .setPositiveButton("查看来源", (dialog, which) ->
                                    openLink("https://github.com/skywind3000/ECDICT"))
                            .setNegativeButton("关闭", null)
                            .show()));
            return;
        }

        Ui.add(page, Ui.button(this, "‹ 返回词汇表", false, () -> {
            deck = "";
            render();
        }));
        Ui.gap(page, 14);
        Ui.add(page, Ui.text(this, deck.equals("cet4")
                ? "四级词汇" : "六级词汇", 24, 0xFF242923, true));
        Ui.gap(page, 12);
        ChipGroup filters = Ui.filters(this);
        String[] names = {"全部", "未学", "待复习", "已掌握"};
        for (int i = 0; i < names.length; i++) {
            int value = i;
            filters.addView(Ui.filter(this, names[i],
                    deckFilter == i, () -> {
                        deckFilter = value;
                        deckPage = 0;
                        render();
                    }));
        }
        Ui.add(page, filters);
        Ui.gap(page, 12);
        EditText search = Ui.searchInput(this, "搜索单词或释义");
        search.setSingleLine(true);
        search.setText(deckSearch);
        Ui.add(page, search);
        Ui.gap(page, 12);
        // The click action is attached afterwards, because the handler refers to the button
        // itself, which a lambda cannot do while the button is still being built.
        TextView study = Ui.button(this, "学习 / 复习 20 词",
                true, () -> {});
        study.setOnClickListener(view -> {
            // The deck store builds the study queue. An empty queue disables the button instead of
            // opening an empty round.
            List<DeckStore.Entry> queue = decks.study(deck);
            if (queue.isEmpty()) {
                study.setText("本轮学习已完成");
                study.setEnabled(false);
                return;
            }
            reviewDeck(deck, queue, 0);
        });
        Ui.add(page, study);
        Ui.gap(page, 16);

        LinearLayout entries = Ui.column(this);
        Ui.add(page, entries);
        Runnable fill = () -> {
            entries.removeAllViews();
            // Only the entry list refreshes, so typing in the search field keeps its focus.
            List<DeckStore.Entry> items = decks.list(deck, deckSearch,
                    deckFilter);
            // Thirty entries per page and at least one page. For example, 61 entries give (61 +
            // 29) / 30 = 3 pages, and 0 entries give 1, so the page index is clamped to a valid
            // page.
            int pageCount = Math.max(1, (items.size() + 29) / 30);
            deckPage = Math.min(deckPage, pageCount - 1);
            Ui.add(entries, Ui.text(this,
                    items.size() + " 词 · 第 " + (deckPage + 1)
                            + " / " + pageCount + " 页 · 按常用程度排列",
                    12, 0xFF6B716B, false));
            if (items.isEmpty()) {
                Ui.add(entries, Ui.text(this, "没有符合条件的单词",
                        17, 0xFF6B716B, false));
            }
            // The page covers entries from start up to but not including end. For example, page
            // index 2 with 61 entries covers 60 up to 61, which is one entry.
            int start = deckPage * 30;
            int end = Math.min(items.size(), start + 30);
            for (int i = start; i < end; i++) {
                DeckStore.Entry item = items.get(i);
                LinearLayout row = Ui.card(this, 0xFFFFFFFF);
                Ui.add(row, Ui.reading(this, item.word, 22));
                Ui.gap(row, 7);
                TextView gloss = Ui.text(this, item.meaning,
                        14, 0xFF242923, false);
                gloss.setMaxLines(2);
                Ui.add(row, gloss);
                Ui.gap(row, 8);
                // A negative stage means unlearned and stage 5 or more means mastered. Anything
                // else is due once its time has passed, otherwise waiting.
                String state = item.stage < 0 ? "未学"
                        : item.stage >= 5 ? "已掌握"
                        : item.due <= System.currentTimeMillis()
                        ? "待复习" : "已学 · 等待复习";
                Ui.add(row, Ui.text(this, state, 11, 0xFF6B716B, false));
                row.setOnClickListener(view -> deckWord(item));
                Ui.add(entries, row);
                Ui.gap(entries, 8);
            }
            LinearLayout paging = Ui.row(this);
            TextView previous = Ui.button(this, "上一页", false, () -> {
                deckPage = Math.max(0, deckPage - 1);
                // Paging renders the whole page again, and the search box is restored from
                // deckSearch.
                render();
            });
            previous.setEnabled(deckPage > 0);
            Ui.equal(paging, previous);
            TextView next = Ui.button(this, "下一页", false, () -> {
                deckPage++;
                render();
            });
            next.setEnabled(deckPage < pageCount - 1);
            Ui.equal(paging, next);
            Ui.add(entries, paging);
        };
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence value,
                                          int start, int count, int after) {
            }

            public void onTextChanged(CharSequence value,
                                      int start, int before, int count) {
                deckSearch = value.toString();
                // A new query always starts from the first page of its results.
                deckPage = 0;
                fill.run();
            }

            public void afterTextChanged(Editable value) {
            }
        });
        fill.run();
    }

    private void deckWord(DeckStore.Entry item) {
        // The deck is captured now, so the source label saved with the word stays correct even if
        // the browser switches decks later.
        String set = deck;
        android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(this)
                .setTitle(item.word)
                .setMessage((item.phonetic.isEmpty() ? "" : "/" + item.phonetic
                        + "/\n\n") + item.meaning)
                .setPositiveButton("加入我的生词", null)
                .setNeutralButton("听发音", null)
                .setNegativeButton("关闭", null)
                .create();
        // Button clicks are set after show so that the dialog stays open after adding a word or
        // playing the sound. The add button then reports whether the word was new and disables
        // itself.
        dialog.setOnShowListener(value -> {
            dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE)
                    .setOnClickListener(button -> {
                        boolean added = store.save(item.word, item.meaning, "",
                                item.phonetic, set.equals("cet4")
                                        ? "四级词汇表" : "六级词汇表");
                        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE)
                                .setText(added ? "已加入 ✓" : "已在生词本 ✓");
                        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE)
                                .setEnabled(false);
                    });
            dialog.getButton(android.app.AlertDialog.BUTTON_NEUTRAL)
                    .setOnClickListener(button -> speaker.pronounce(item.word));
        });
        dialog.show();
    }

    /**
     * Works like reviewCard, with one dialog per entry, but ratings go to the deck's own progress
     * instead of the word book.
     */
    private void reviewDeck(String set, List<DeckStore.Entry> queue, int index) {
        if (index >= queue.size()) {
            new android.app.AlertDialog.Builder(this)
                    .setTitle("本轮学习完成 ✓")
                    .setMessage("完成 " + queue.size()
                            + " 个词，学习进度已保存。没记住的词将在 10 分钟后待复习。")
                    .setPositiveButton("好的", (dialog, which) -> render())
                    .show();
            return;
        }
        DeckStore.Entry item = queue.get(index);
        LinearLayout content = Ui.column(this);
        Ui.pad(content, 24);
        Ui.add(content, Ui.text(this,
                (index + 1) + " / " + queue.size() + " · "
                        + (set.equals("cet4") ? "四级" : "六级"),
                12, 0xFF6B716B, false));
        Ui.gap(content, 20);
        Ui.add(content, Ui.text(this, item.word, 32, 0xFF242923, true));
        Ui.gap(content, 14);
        TextView gloss = Ui.text(this, item.meaning,
                16, 0xFF242923, false);
        gloss.setVisibility(View.GONE);
        Ui.add(content, gloss);
        Ui.gap(content, 16);
        LinearLayout actions = Ui.row(this);
        actions.setVisibility(View.GONE);
        android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(this)
                .setView(content)
                .setNegativeButton("稍后继续", (closing, which) -> render())
                .create();
        String[] labels = {"没记住", "有点印象", "记住了"};
        for (int i = 0; i < labels.length; i++) {
            int rating = i;
            Ui.equal(actions, Ui.button(this, labels[i], rating == 2, () -> {
                decks.review(set, item, rating);
                dialog.dismiss();
                reviewDeck(set, queue, index + 1);
            }));
        }
        Ui.add(content, Ui.button(this, "显示释义", true, () -> {
            gloss.setVisibility(View.VISIBLE);
            actions.setVisibility(View.VISIBLE);
        }));
        Ui.gap(content, 10);
        Ui.add(content, actions);
        Ui.gap(content, 10);
        // The click action is attached afterwards so the handler can change the button's own label
        // and state.
        TextView save = Ui.button(this, "加入我的生词", false, () -> {});
        save.setOnClickListener(view -> {
            boolean added = store.save(item.word, item.meaning, "",
                    item.phonetic, set.equals("cet4")
                            ? "四级词汇表" : "六级词汇表");
            save.setText(added ? "已加入 ✓" : "已在生词本 ✓");
            save.setEnabled(false);
        });
        Ui.add(content, save);
        dialog.show();
    }


    private void clearRecording() {
        // Cancels any take or upload in progress, then deletes the stored take, so no file stays
        // behind once it no longer matches a sentence.
        recorder.cancel();
        onlineSpeech.cancel();
        if (recordFile != null) {
            recordFile.delete();
            recordFile = null;
        }
        recordTarget = "";
        // Reset because cancelling the upload leaves no result to wait for.
        onlineBusy = false;
    }

    private void changeSentence(int delta) {
        clearRecording();
        recognized = "";
        // floorMod makes the sentences wrap around. For example, stepping back from index 0 with 5
        // sentences lands on 4, and stepping forward from 4 returns to 0.
        sentenceIndex = Math.floorMod(
                sentenceIndex + delta, practiceSentences().length);
        render();
    }

    private void chooseLesson() {
        String[] names = new String[library.lessons.size()];
        for (int i = 0; i < names.length; i++) {
            PracticeLibrary.Lesson item = library.lessons.get(i);
            // Each row shows category and level on one line and the title below, in the same order
            // as the lessons list, so the chosen row index is the lesson index.
            names[i] = item.category + " · " + item.level + "\n" + item.title;
        }
        new android.app.AlertDialog.Builder(this)
                .setTitle("选择练习素材")
                .setItems(names, (dialog, which) -> {
                    // Picking a lesson clears custom text and the old recording, so the new lesson
                    // is used from its first sentence.
                    clearRecording();
                    customText = "";
                    lesson = which;
                    sentenceIndex = 0;
                    recognized = "";
                    transcript = false;
                    render();
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void openLink(String link) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        } catch (Exception error) {
            toast("没有可用浏览器，请复制素材来源地址");
        }
    }

    private void onlineResources() {
        String[] names = {
                "Syntax：网页性能排查 · 真人对话与转录（B2+）",
                "Syntax：Web 开发技术播客（B2+）",
                "Changelog：软件工程与开源访谈（B2+）",
                "Ship It!：云、运维与生产系统 · 历史节目（B2+）"
        };
        String[] links = {
                "https://syntax.fm/show/708/how-we-made-syntax-fm-faster",
                "https://syntax.fm/",
                "https://changelog.com/podcasts",
                "https://changelog.com/shipit"
        };
        new android.app.AlertDialog.Builder(this)
                .setTitle("科技播客 · 打开原网站听真人英语")
                .setItems(names, (dialog, which) -> openLink(links[which]))
                .setNegativeButton("关闭", null)
                .show();
    }

    private void beginRecording() {
        // Refused while system recognition is running, since both would need the microphone at the
        // same time.
        if (recognitionBusy) {
            practiceMessage("请先结束系统识别");
            return;
        }
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            // Once access is granted, the permission handler calls this method again if the
            // shadowing section is still showing.
            pendingMicAction = 1;
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, MIC);
            return;
        }
        speaker.stop();
        player.stop();
        // The previous take is deleted before a new one starts. The target is set afterwards,
        // because clearRecording resets it.
        clearRecording();
        recognized = "";
        recordTarget = targetSentence();
        try {
            recorder.start(new ShadowRecorder.Result() {
                // Called when the recorder has saved the take. Until then recordFile stays null,
                // so replay and recognition remain unavailable.
                public void ready(File file) {
                    recordFile = file;
                    if (recordReplayButton != null) {
                        recordReplayButton.setEnabled(true);
                    }
                    if (recordRecognizeButton != null) {
                        recordRecognizeButton.setEnabled(true);
                    }
                    recordButton.setEnabled(true);
                    recordButton.setText("再录一次");
                    recordStatus.setText("录音已保存 · 可回听或在线识别");
                }

                // The failure message from the recorder replaces the status, and the button is
                // offered again to retry.
                public void failed(String message) {
                    recordButton.setEnabled(true);
                    recordButton.setText("重新录音");
                    recordStatus.setText(message);
                }
            });
            // Replay and recognition are disabled while recording, so nobody can act on a take
            // that is still being written.
            if (recordReplayButton != null) recordReplayButton.setEnabled(false);
            if (recordRecognizeButton != null) {
                recordRecognizeButton.setEnabled(false);
            }
            recordButton.setText("结束录音");
            recordStatus.setText("正在录音，读完后点结束。最长两分钟。");
            speechResult.setText("录音仅保存在本机。");
        } catch (IOException error) {
            // If the recorder cannot start, its message is shown and the button keeps its start
            // label.
            recordStatus.setText(error.getMessage());
        }
    }

    private void speechSettings() {
        SecureAiSettings config = new SecureAiSettings(this);
        LinearLayout content = Ui.column(this);
        Ui.pad(content, 24);
        Ui.add(content, Ui.text(this,
                "用于中英双向语音查词、英语跟读识别和千问英文发音。使用百炼北京地域的 API Key；识别模型 qwen3-asr-flash，发音模型 qwen3-tts-flash（音色和语速可在发音设置调整）。与千问翻译共用 Key；松手上传录音，点击发音后合成，按服务商用量计费。",
                14, 0xFF6B716B, false));
        Ui.gap(content, 14);
        // The hint shows whether a key is already stored. The field itself never shows a saved
        // key.
        EditText key = Ui.input(this, config.hasKey(AiProvider.QWEN)
                ? "已保存 Key；留空保留" : "填写千问语音 API Key");
        // The key is entered as a masked password, left out of autofill, and kept out of the
        // view's saved state, so it is not restored into the field after recreation.
        key.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        key.setSingleLine(true);
        key.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        key.setSaveEnabled(false);
        Ui.add(content, key);
        android.app.AlertDialog dialog =
                new android.app.AlertDialog.Builder(this)
                        .setTitle("千问识别与发音")
                        .setView(content)
                        .setPositiveButton("保存", null)
                        .setNegativeButton("取消", null)
                        .create();
        // FLAG_SECURE blocks screenshots and screen recording of this dialog while the key is
        // typed.
        dialog.getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SECURE);
        // Save is handled after show, so a failed save keeps the dialog open with the error on the
        // field.
        dialog.setOnShowListener(value -> dialog.getButton(
                android.app.AlertDialog.BUTTON_POSITIVE).setOnClickListener(
                button -> {
                    try {
                        config.saveSpeechKey(key.getText().toString());
                        key.setText("");
                        dialog.dismiss();
                        if (tab == 3) render();
                        // The lookup controller re-reads its route after a save, so voice lookup
                        // picks up the new key at once.
                        chineseLookup.refreshRoute();
                    } catch (Exception error) {
                        key.setError(error.getMessage() == null
                                ? "配置未保存，请重试" : error.getMessage());
                    }
                }));
        dialog.show();
    }


    private void onlineRecognition() {
        if (onlineBusy) {
            practiceMessage("正在识别，请稍等");
            return;
        }
        if (recorder.isRecording()) {
            practiceMessage("请先结束录音");
            return;
        }
        // Recognition needs a finished take for the sentence on screen; a take made for another
        // sentence does not count.
        if (recordFile == null || !recordTarget.equals(targetSentence())) {
            practiceMessage("请先录制这一句");
            return;
        }
        SecureAiSettings config = new SecureAiSettings(this);
        // Without a stored key, the settings dialog opens instead of the upload confirmation.
        if (!config.hasKey(AiProvider.QWEN)) {
            speechSettings();
            return;
        }
        // The upload happens only after the user confirms, because the recording leaves the
        // device.
        new android.app.AlertDialog.Builder(this)
                .setTitle("识别这次录音？")
                .setMessage("将这次跟读录音发送给阿里云百炼千问语音模型，并消耗你的 API 账户额度。识别文字将与原句在本机对照。")
                .setPositiveButton("上传并识别", (dialog, which) -> {
                    // The target is read at confirmation time; the feedback compares the
                    // recognized text against this sentence.
                    String target = targetSentence();
                    try {
                        String key = config.snapshot(AiProvider.QWEN).key;
                        // A key can exist in settings yet read back empty; that case stops with a
                        // prompt.
                        if (key.isEmpty()) {
                            practiceMessage("请配置千问 Key");
                            return;
                        }
                        // Phone recognition and playback are stopped so nothing else uses audio
                        // while the upload runs.
                        stopRecognition();
                        player.stop();
                        speaker.stop();
                        onlineBusy = true;
                        speechResult.setText("正在识别录音…");
                        onlineSpeech.recognize(recordFile, key,
                                new OnlineSpeech.Result() {
                                    // The result is kept in recognized, so the shadowing card can
                                    // show it again after a rerender.
                                    public void ready(String text) {
                                        onlineBusy = false;
                                        recognized = text;
                                        speechResult.setText("识别文本：" + text
                                                + "\n\n"
                                                + Learning.transcriptFeedback(
                                                target, text));
                                    }

                                    public void failed(String reason) {
                                        onlineBusy = false;
                                        speechResult.setText(reason);
                                    }
                                });
                    } catch (IOException error) {
                        // A failure to read the take or start the upload is shown where the result
                        // would appear.
                        speechResult.setText(error.getMessage());
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void beginSpeech() {
        if (recorder.isRecording()) {
            practiceMessage("请先结束跟读录音");
            return;
        }
        // A second start during a running recognition is ignored; the button cancels it instead.
        if (recognitionBusy) return;
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            pendingMicAction = 2;
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, MIC);
            return;
        }
        // Without a speech recognition service, the dialog offers online recognition setup
        // instead.
        if (!SpeechRecognizer.isRecognitionAvailable(this)) {
            new android.app.AlertDialog.Builder(this)
                    .setTitle("手机没有英语语音识别服务")
                    .setMessage("你仍可使用上方的跟读录音和回听。配置千问语音 Key 后，还可以在线识别这次录音，无需安装手机识别服务。")
                    .setPositiveButton("配置在线语音", (dialog, which) -> speechSettings())
                    .setNegativeButton("继续录音练习", null)
                    .show();
            return;
        }
        speaker.stop();
        player.stop();
        onlineSpeech.cancel();
        // stopRecognition bumps speechGeneration, so the value captured next belongs to this
        // attempt only.
        stopRecognition();
        int generation = speechGeneration;
        String target = targetSentence();
        speakingTarget = target;
        recognitionBusy = true;
        listening = true;
        speechButton.setText("取消系统识别");
        speechResult.setText("正在启动英语识别，请再读一遍这句话…");
        try {
            // On API level S and later the on-device recognizer is used when available; otherwise
            // the default service recognizer.
            speech = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    && SpeechRecognizer.isOnDeviceRecognitionAvailable(this)
                    ? SpeechRecognizer.createOnDeviceSpeechRecognizer(this)
                    : SpeechRecognizer.createSpeechRecognizer(this);
            speech.setRecognitionListener(new RecognitionListener() {
                public void onReadyForSpeech(Bundle params) {
                    if (generation == speechGeneration) {
                        speechResult.setText("请读出当前句子，读完后稍等片刻…");
                    }
                }

                public void onBeginningOfSpeech() {
                }

                public void onRmsChanged(float rmsdB) {
                }

                public void onBufferReceived(byte[] buffer) {
                }

                public void onEndOfSpeech() {
                    if (generation == speechGeneration) {
                        speechResult.setText("正在识别…");
                    }
                }

                public void onError(int errorCode) {
                    // Callbacks from an older attempt are dropped; the generation was bumped when
                    // that attempt was stopped.
                    if (generation != speechGeneration) return;
                    String message;
                    // No match and speech timeout both mean nothing clear was heard, so they share
                    // one message.
                    if (errorCode == SpeechRecognizer.ERROR_NO_MATCH
                            || errorCode == SpeechRecognizer.ERROR_SPEECH_TIMEOUT) {
                        message = "没有听清英语，请靠近麦克风重试；也可以录音后使用在线识别。";
                    } else if (errorCode == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS) {
                        message = "麦克风权限不可用，请在应用权限中允许。";
                    } else if (errorCode == SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED
                            || errorCode == SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE) {
                        message = "手机识别服务没有可用英语模型。可改用录音回听或千问在线识别。";
                    } else {
                        message = "手机语音服务未完成识别（" + errorCode
                                + "）。可使用上方录音回听或千问在线识别。";
                    }
                    // Stopping first bumps the generation, so any later callback from this
                    // recognizer is ignored.
                    stopRecognition();
                    speechResult.setText(message);
                }

                public void onResults(Bundle results) {
                    if (generation != speechGeneration) return;
                    ArrayList<String> matches = results.getStringArrayList(
                            SpeechRecognizer.RESULTS_RECOGNITION);
                    stopRecognition();
                    // A missing, empty or blank top result counts as no result.
                    if (matches == null || matches.isEmpty()
                            || matches.get(0).trim().isEmpty()) {
                        speechResult.setText("未获得英语识别结果，请重试。");
                        return;
                    }
                    recognized = matches.get(0);
                    speechResult.setText("识别文本：" + recognized + "\n\n"
                            + Learning.transcriptFeedback(target, recognized));
                }

                public void onPartialResults(Bundle partialResults) {
                }

                public void onEvent(int eventType, Bundle params) {
                }
            });
            Intent request = new Intent(
                    RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            // Free-form American English with a single result, because only the top match is
            // compared.
            request.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                    RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            request.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-US");
            request.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
            // The timeout ends an attempt that gives no result or error within 35 seconds. It
            // fires only if the attempt is still the current generation.
            recognitionTimeout = () -> {
                if (generation == speechGeneration) {
                    stopRecognition();
                    speechResult.setText("手机识别超时，可以重试或改用在线识别。");
                }
            };
            handler.postDelayed(recognitionTimeout, 35_000);
            // Listening starts only after the timeout is posted. If startListening throws,
            // stopRecognition removes that timeout in the catch.
            speech.startListening(request);
        } catch (Exception error) {
            stopRecognition();
            speechResult.setText("英语语音服务无法启动，可以使用录音回听或在线识别。");
        }
    }

    private void stopRecognition() {
        // Bumping the generation first means any callback from the recognizer being torn down is
        // ignored. Calling this when nothing is running is harmless.
        speechGeneration++;
        recognitionBusy = false;
        listening = false;
        if (recognitionTimeout != null) {
            handler.removeCallbacks(recognitionTimeout);
            recognitionTimeout = null;
        }
        if (speech != null) {
            // cancel and destroy may throw on a recognizer in a bad state; the reference is
            // cleared either way.
            try {
                speech.cancel();
                speech.destroy();
            } catch (Exception ignored) {
            }
            speech = null;
        }
        // The label is restored only while a shadowing card exists; other pages have no speech
        // button.
        if (speechButton != null) speechButton.setText("系统识别跟读");
    }

    private void preferences() {
        heading("", "设置", "");
        Ui.gap(page, 14);
        settingsSection("翻译与声音");
        // Saving in the translation settings dialog renders the page again, so this summary
        // reflects the new choice.
        settingsRow("大模型翻译", new SecureAiSettings(this).summary(),
                () -> AiSettingsDialog.show(this, engine, this::render));
        settingsRow("实时语音对话", new RealtimeSettings(this).configured()
                        ? "千问 · 已配置" : "配置百炼 Key 与业务空间", this::realtimeSettings);
        // The summary reflects whether the capture accessibility service is enabled; onResume
        // renders this tab again after a return from system settings.
        settingsRow("无障碍取词", CaptureService.enabled(this)
                        ? "服务已开启 · 点击管理" : "未开启 · 按需截图选词",
                this::openAccessibilitySettings);
        settingsRow("免费翻译", "MyMemory · 无需 API Key", this::translationInfo);
        TtsProfile ttsProfile = new TtsSettings(this).snapshot();
        // The speed is shown with two decimals in the root locale, for example "1.00×".
        settingsRow("TTS 发音设置", ttsProfile.label()
                        + " · " + String.format(Locale.ROOT, "%.2f×",
                        ttsProfile.speed),
                () -> {
                    // Other audio is paused before the TTS dialog opens, since the dialog can play
                    // samples. The returned dialog is kept so onPause can dismiss it.
                    pauseForVoiceLookup();
                    ttsDialog = TtsSettingsDialog.show(this, speaker,
                            this::speechSettings, this::render);
                });
        settingsRow("千问语音 Key", "中英识别与在线发音 · 共用千问 Key",
                this::speechSettings);

        Ui.gap(page, 24);
        settingsSection("生词与学习记录");
        settingsRow("导出生词本", "备份单词、原句和复习进度", () -> {
            // The user picks a JSON file to create, and onActivityResult writes the export into
            // it.
            Intent create = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            create.setType("application/json");
            create.addCategory(Intent.CATEGORY_OPENABLE);
            create.putExtra(Intent.EXTRA_TITLE, "BriveRen-words.json");
            startActivityForResult(create, EXPORT);
        });
        settingsRow("导入备份", "保留已有单词，补充新的记录", () -> {
            Intent open = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            // Any file type is accepted for import; the import step rejects content it cannot
            // parse.
            open.setType("*/*");
            open.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(open, IMPORT);
        });

        Ui.gap(page, 24);
        settingsSection("关于拾词");
        settingsRow("使用指南", "取词、保存与复习", () ->
                new android.app.AlertDialog.Builder(this).setTitle("开始使用")
                        .setMessage("1. 不填 Key 即可免费翻译。设置中可选择国内大模型并填写其 API Key；填好后优先使用所选服务。\n"
                                + "2. 开启拾词的无障碍服务。先点边缘小按钮展开，再点 Aa 截取当前屏幕。可点单词查词，切换整句后点选句子，也可跨行框选。\n"
                                + "3. 拍照或选择相册图片，识别后点选英文单词。\n"
                                + "4. 保存到生词本，按复习安排温习。识别内容也能用于听写与跟读。\n\n"
                                + "展开后闲置 5 秒会收起。长按悬浮按钮可停止取词。按需截图需要 Android 11 及以上，受保护的页面可能无法截图；部分手机需允许后台运行。")
                        .setPositiveButton("知道了", null).show());

        Ui.gap(page, 25);
        Ui.add(page, Ui.text(this, "拾词 BriveRen 0.11.6\n图片识词和跟读文本对照在本机完成。免费翻译接收所选词；配置大模型后会发送所选词和原句。", 11, 0xFF6B716B, false));
    }

    private void settingsSection(String title) {
        Ui.add(page, Ui.text(this, title, 12, 0xFF6B716B, true));
        Ui.gap(page, 10);
        // Each section gets its own card, and the following settingsRow calls add their rows to
        // it.
        settingsList = Ui.card(this, 0xFFFFFFFF);
        settingsList.setPadding(Ui.dp(this, 16), 0, Ui.dp(this, 16), 0);
        Ui.add(page, settingsList);
    }

    private void settingsRow(String title, String detail, Runnable click) {
        // A divider goes before each row except a section's first.
        if (settingsList.getChildCount() > 0) Ui.divider(settingsList);
        LinearLayout row = Ui.row(this);
        row.setPadding(0, Ui.dp(this, 16), 0, Ui.dp(this, 16));
        LinearLayout text = Ui.column(this);
        Ui.add(text, Ui.text(this, title, 15, 0xFF242923, false));
        if (!detail.isEmpty()) {
            Ui.gap(text, 6);
            Ui.add(text, Ui.text(this, detail, 12, 0xFF6B716B, false));
        }
        row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        View arrow = Ui.icon(this, "chevron", 0xFF6B716B, 16);
        arrow.setImportantForAccessibility(
                View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        row.addView(arrow);
        row.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x22B65331), null,
                Ui.shape(this, 0xFFFFFFFF, 10)));
        row.setOnClickListener(view -> click.run());
        Ui.add(settingsList, row);
    }

    private void translationInfo() {
        LinearLayout content = Ui.column(this);
        Ui.pad(content, 24);
        Ui.add(content, Ui.text(this,
                "未配置所选大模型的 Key 时，默认使用 MyMemory 免费英译中，无需注册或 API Key。大模型翻译失败时，也可以点击“使用免费翻译”。\n\n"
                        + "匿名额度每天 5,000 个字符，每次服务请求最多 500 字节；整句翻译最多 600 字符，较长内容会分段请求。额度由服务方管理，可能与共用网络的其他用户共享。\n\n"
                        + "成功译文在手机缓存 30 天，最多保留 300 条；重复查词和离线查看缓存不消耗翻译额度。\n\n"
                        + "仅发送选中的英文词、短语或整句，不上传额外上下文、照片或录音。此服务提供译文，不生成音标、语境释义或 AI 口语建议。",
                14, 0xFF6B716B, false));
        Ui.gap(content, 20);
        TextView result = Ui.text(this,
                "测试连接会翻译 hello，消耗 5 个字符额度。",
                13, 0xFF6B716B, false);
        Ui.add(content, result);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(content);
        android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(this)
                .setTitle("免费翻译 · MyMemory")
                .setView(scroll)
                .setPositiveButton("测试连接", null)
                .setNegativeButton("关闭", null)
                .create();
        // The test button is handled after show so the dialog stays open to display the result.
        dialog.setOnShowListener(value -> dialog.getButton(
                android.app.AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(button -> {
                    result.setText("正在测试…");
                    // The button is disabled while the test runs, so repeated taps do not send
                    // extra requests.
                    dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE)
                            .setEnabled(false);
                    engine.test(new LanguageEngine.Callback<String>() {
                        public void success(String value) {
                            show(value);
                        }

                        public void failure(String reason) {
                            show(reason);
                        }

                        private void show(String value) {
                            // A result that arrives after the dialog was closed is dropped.
                            if (!dialog.isShowing()) return;
                            result.setText(value);
                            dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE)
                                    .setEnabled(true);
                        }
                    });
                }));
        dialog.show();
    }
    private void manualLookup() {
        EditText input = Ui.input(this,
                "输入英文单词或整句，最长 600 个字符");
        input.setMinLines(3);
        android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(this)
                .setTitle("单词与整句翻译")
                .setView(input)
                .setPositiveButton("翻译", null)
                .setNeutralButton("从文中选词", null)
                .setNegativeButton("取消", null)
                .create();
        // The translate action is handled after show, so invalid input keeps the dialog open with
        // the error on the field.
        dialog.setOnShowListener(value -> dialog.getButton(
                android.app.AlertDialog.BUTTON_POSITIVE).setOnClickListener(button -> {
            String word = input.getText().toString().trim();
            try {
                // LookupText.checked validates the input and returns the text to use; failures
                // come back as an IOException whose message is shown on the field.
                word = LookupText.checked(word);
            } catch (IOException error) {
                input.setError(error.getMessage());
                return;
            }
            dialog.dismiss();
            // Manual input is its own context sentence, which hides the separate context line in
            // the lookup dialog.
            lookup(word, word, "手动输入");
        }));
        dialog.show();
        // The neutral button's click is replaced after show, because getButton returns the button
        // only once the dialog is showing.
        dialog.getButton(android.app.AlertDialog.BUTTON_NEUTRAL).setOnClickListener(button -> {
            String text = input.getText().toString().trim();
            if (Learning.words(text).isEmpty()) {
                input.setError("请输入英文");
                return;
            }
            dialog.dismiss();
            textPicker(text, "手动输入");
        });
    }

    private void textPicker(String raw, String source) {
        // Input is capped at 12000 characters before any parsing, so very long shared text stays
        // bounded.
        String text = raw.length() > 12000 ? raw.substring(0, 12000) : raw;
        List<String> words = Learning.words(text);
        if (words.isEmpty()) {
            toast("未识别到英文");
            return;
        }
        LinearLayout content = Ui.column(this);
        Ui.pad(content, 20);
        TextView sourceText = Ui.text(this, text, 14, 0xFF6B716B, false);
        sourceText.setMaxLines(6);
        sourceText.setTextIsSelectable(true);
        Ui.add(content, sourceText);
        Ui.gap(content, 18);
        LinearLayout pickerContent = Ui.column(this);
        // The tab strip switches between the word grid and the sentence list inside the same
        // dialog.
        Ui.add(content, Ui.tabs(this, new String[]{"单词", "整句"},
                0, value -> pickerContents(pickerContent, text,
                        source, value == 1)));
        Ui.gap(content, 14);
        Ui.add(content, pickerContent);
        // The dialog opens on the word tab.
        pickerContents(pickerContent, text, source, false);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(content);
        new android.app.AlertDialog.Builder(this)
                .setTitle("从内容中选词或整句")
                .setView(scroll)
                .setNeutralButton("用作听说素材", (dialog, which) -> {
                    clearRecording();
                    sentenceIndex = 0;
                    recognized = "";
                    transcript = false;
                    customText = text.substring(0, Math.min(2000, text.length()));
                    openTab(2);
                })
                .setNegativeButton("关闭", null)
                .show();
    }

    private void pickerContents(LinearLayout target, String text,
                                String source, boolean sentence) {
        target.removeAllViews();
        if (sentence) {
            Ui.add(target, Ui.text(this, "点选一句，看完整中文意思",
                    14, 0xFF6B716B, false));
            Ui.gap(target, 12);
            // The normalized text is split at whitespace that follows a full stop, question mark
            // or exclamation mark; the lookbehind keeps each punctuation mark with its sentence.
            for (String item : MyMemoryProtocol.normalize(text)
                    .split("(?<=[.!?])\\s+")) {
                // Pieces with no English words, such as numbers alone, are skipped.
                if (Learning.words(item).isEmpty()) continue;
                LinearLayout row = Ui.card(this, 0xFFFFFFFF);
                TextView original = Ui.reading(this, item, 17);
                original.setTextIsSelectable(true);
                Ui.add(row, original);
                Ui.gap(row, 10);
                // Only pieces up to 600 characters get a translate button; longer ones show a hint
                // instead.
                if (item.length() <= 600) {
                    Ui.add(row, Ui.button(this, "翻译这一句", false,
                            () -> lookup(item, "", source, false, true)));
                } else {
                    Ui.add(row, Ui.text(this,
                            "这一段超过 600 字符，可复制需要的句子到输入翻译。",
                            12, 0xFF6B716B, false));
                }
                Ui.add(target, row);
                Ui.gap(target, 10);
            }
            return;
        }
        List<String> words = Learning.words(text);
        // Words are laid out three per row from the first 150 found. For example, 7 words give
        // rows of 3, 3 and 1, and each button looks up its word together with the sentence it came
        // from.
        for (int i = 0; i < Math.min(words.size(), 150); i += 3) {
            LinearLayout row = Ui.row(this);
            for (int j = i; j < Math.min(i + 3, words.size()); j++) {
                String word = words.get(j);
                Ui.equal(row, Ui.button(this, word, false,
                        () -> lookup(word, Learning.sentence(text, word), source)));
            }
            Ui.add(target, row);
            Ui.gap(target, 7);
        }
    }

    private void lookup(String word, String sentence, String source) {
        lookup(word, sentence, source, false);
    }

    private void lookup(String word, String sentence, String source, boolean free) {
        // Whether the text is handled as a whole sentence is inferred from the text itself when
        // the caller does not say.
        lookup(word, sentence, source, free, LookupText.isSentence(word));
    }

    /**
     * Opens a dialog for one word or sentence and fills it from a callback. The dialog offers
     * pronunciation, saving or copying, a whole-sentence follow-up, and a free-translation
     * fallback when a paid request fails.
     */
    private void lookup(String word, String sentence, String source, boolean free, boolean wholeSentence) {
        try {
            // Text that fails validation gets an explanatory dialog, and no request is sent.
            LookupText.checked(word);
        } catch (IOException error) {
            new android.app.AlertDialog.Builder(this)
                    .setMessage(error.getMessage())
                    .setPositiveButton("知道了", null)
                    .show();
            return;
        }
        // Only one lookup dialog stays open; opening a new lookup closes the previous one.
        if (lookupDialog != null) lookupDialog.dismiss();
        LinearLayout content = Ui.column(this);
        Ui.pad(content, 24);
        Ui.add(content, Ui.text(this,
                wholeSentence ? "整句翻译 · 英文 → 中文" : "单词释义",
                12, 0xFFB65331, true));
        Ui.gap(content, 12);
        TextView wordText = Ui.reading(this, word,
                wholeSentence ? 20 : 30);
        wordText.setTextIsSelectable(true);
        Ui.add(content, wordText);
        Ui.gap(content, 15);
        TextView meaning = Ui.text(this, "正在翻译…", 16, 0xFF242923, false);
        Ui.add(content, meaning);
        Ui.gap(content, 14);
        TextView contextText = Ui.text(this, sentence,
                14, 0xFF6B716B, false);
        contextText.setTextIsSelectable(true);
        // The context line is hidden for whole sentences and when it is empty or the same as the
        // word.
        if (wholeSentence || sentence.equals(word) || sentence.isEmpty()) {
            contextText.setVisibility(View.GONE);
        }
        Ui.add(content, contextText);
        Ui.gap(content, 20);
        TextView pronStatus = Ui.text(this, "", 11, 0xFF6B716B, false);
        pronStatus.setVisibility(View.GONE);
        Ui.add(content, Ui.button(this, wholeSentence ? "听原句" : "听发音", false,
                () -> speaker.pronounce(word, message -> {
                    pronStatus.setText(message);
                    pronStatus.setVisibility(View.VISIBLE);
                })));
        Ui.add(content, pronStatus);
        Ui.gap(content, 8);
        // The button stays disabled and half transparent until a translation arrives; its action
        // is attached in the success callback.
        TextView save = Ui.button(this, wholeSentence ? "复制译文" : "加入生词本", true, () -> {});
        save.setEnabled(false);
        save.setAlpha(0.5f);
        Ui.add(content, save);
        if (wholeSentence) {
            Ui.add(content, Ui.button(this, "从句中选生词", false,
                    () -> textPicker(word, source)));
        } else if (!sentence.isEmpty() && !sentence.equals(word) || word.contains(" ")) {
            Ui.add(content, Ui.button(this, "翻译整句", false,
                    () -> lookup(sentence.isEmpty() ? word : sentence, "", source, false, true)));
        }
        // Retries the same lookup through the free service; it is shown only after a paid request
        // fails.
        TextView useFree = Ui.button(this, "使用免费翻译", false,
                () -> lookup(word, sentence, source, true, wholeSentence));
        useFree.setVisibility(View.GONE);
        Ui.add(content, useFree);

        ScrollView scroll = new ScrollView(this);
        scroll.addView(content);
        lookupDialog = new android.app.AlertDialog.Builder(this)
                .setView(scroll)
                .setNegativeButton("关闭", null)
                .create();
        // Keeps this dialog for the callbacks below. A closed or replaced dialog is recognized by
        // identity, so its late results and dismissal do not touch newer state.
        final android.app.AlertDialog expectedDialog = lookupDialog;
        expectedDialog.setOnDismissListener(value -> {
            // Speech is stopped only if this dialog is still the current one, so closing a
            // replaced dialog does not cut off audio started by its successor.
            if (lookupDialog == expectedDialog) speaker.stop();
        });
        lookupDialog.show();
        // Records whether this request went to the paid translation route, which decides if the
        // free fallback is offered on failure.
        final boolean paidRequest = !free && engine.usesAi();
        LanguageEngine.Callback<LanguageEngine.Meaning> callback =
                new LanguageEngine.Callback<LanguageEngine.Meaning>() {
                    public void success(LanguageEngine.Meaning value) {
                        // Results for a dialog that is no longer showing are dropped.
                        if (!expectedDialog.isShowing()) return;
                        meaning.setText((value.phonetic.isEmpty() ? "" : value.phonetic + "\n")
                                + value.meaning + "\n\n" + value.source);
                        save.setEnabled(true);
                        save.setAlpha(1f);
                        save.setOnClickListener(button -> {
                            // Whole sentences are copied to the clipboard instead of saved as
                            // words.
                            if (wholeSentence) {
                                ClipboardManager clipboard =
                                        (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                                clipboard.setPrimaryClip(ClipData.newPlainText(
                                        "整句译文", value.meaning));
                                save.setText("已复制 ✓");
                                return;
                            }
                            boolean created = store.save(word, value.meaning,
                                    sentence, value.phonetic, source);
                            save.setText(created ? "已加入 ✓" : "已在生词本 ✓");
                            save.setEnabled(false);
                            // The today and word book tabs show word counts, so they are rendered
                            // again after a save.
                            if (tab == 0 || tab == 1) render();
                        });
                    }

                    public void failure(String reason) {
                        if (!expectedDialog.isShowing()) return;
                        meaning.setText(reason);
                        save.setText("重试翻译");
                        save.setEnabled(true);
                        save.setAlpha(1f);
                        // Retry repeats the lookup with the same arguments, which opens a fresh
                        // dialog in place of this one.
                        save.setOnClickListener(button ->
                                lookup(word, sentence, source, free, wholeSentence));
                        useFree.setVisibility(paidRequest ? View.VISIBLE
                                : View.GONE);
                    }
                };
        // Whole sentences go to sentence translation with the free flag. Otherwise the free flag
        // chooses the free word route over the configured one.
        if (wholeSentence) engine.translateSentence(word, free, callback);
        else if (free) engine.translateFree(word, sentence, callback);
        else engine.translate(word, sentence, callback);
    }

    private void pickImage() {
        Intent intent;
        // From API level TIRAMISU the system photo picker is used; older releases use the document
        // picker restricted to images.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent = new Intent(MediaStore.ACTION_PICK_IMAGES);
            intent.setType("image/*");
        } else {
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.setType("image/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
        }
        try {
            startActivityForResult(intent, IMAGE);
        } catch (ActivityNotFoundException error) {
            toast("无法打开相册，请通过系统分享图片给拾词");
        }
    }

    private void takePhoto() {
        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Without an app that can take photos, the user is told, and no file is created.
        if (camera.resolveActivity(getPackageManager()) == null) {
            toast("这台手机没有可用的相机应用");
            return;
        }
        try {
            File folder = new File(getCacheDir(), "photos");
            if (!folder.isDirectory() && !folder.mkdirs()) {
                throw new IOException();
            }
            // Photos older than 24 hours (86,400,000 ms) are removed from the cache folder before
            // a new one is created, so abandoned captures do not pile up.
            File[] old = folder.listFiles();
            if (old != null) {
                for (File file : old) {
                    if (file.lastModified()
                            < System.currentTimeMillis() - 24L * 60L * 60L * 1000L) {
                        file.delete();
                    }
                }
            }
            // The name pattern "capture-" plus ".jpg" is what deletePhoto checks before it removes
            // a file.
            File file = File.createTempFile("capture-", ".jpg", folder);
            pendingPhoto = FileProvider.getUriForFile(
                    this, getPackageName() + ".photos", file);
            // The camera gets the URI both as the output extra and as clip data, with read and
            // write grants, so it may write into the app's file.
            camera.putExtra(MediaStore.EXTRA_OUTPUT, pendingPhoto);
            camera.setClipData(ClipData.newRawUri("拍照取词", pendingPhoto));
            camera.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(camera, PHOTO);
        } catch (Exception error) {
            // On failure any file just created is removed. deletePhoto ignores a null URI.
            deletePhoto(pendingPhoto);
            pendingPhoto = null;
            toast("无法打开相机，请重试或选择相册图片");
        }
    }

    private void deletePhoto(Uri uri) {
        // Only URIs from the app's own photo provider whose names match the capture pattern map to
        // a file, so shared or picked images are never deleted here.
        if (uri == null || !(getPackageName() + ".photos").equals(uri.getAuthority())) return;
        String name = uri.getLastPathSegment();
        if (name == null || !name.startsWith("capture-") || !name.endsWith(".jpg")) return;
        new File(new File(getCacheDir(), "photos"), name).delete();
    }

    private Bitmap decodePhoto(Uri uri) throws IOException {
        // The first pass reads only the dimensions, so the sample size can be chosen before the
        // full image is decoded.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream input = getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(input, null, bounds);
        }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IOException("无法读取图片");
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // The sample size doubles until the longer side divided by it is at most 3200. For
        // example, an 8000 × 6000 image gives 8000, then 4000, then 2000 at size 4, and decodes to
        // about 2000 × 1500.
        while (Math.max(bounds.outWidth, bounds.outHeight)
                / options.inSampleSize > 3200) options.inSampleSize *= 2;
        Bitmap bitmap;
        try (InputStream input = getContentResolver().openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(input, null, options);
        }
        if (bitmap == null) throw new IOException("无法读取图片");

        int orientation = ExifInterface.ORIENTATION_NORMAL;
        // The stream is opened a third time to read EXIF orientation. A failure here leaves the
        // orientation normal.
        try (InputStream input = getContentResolver().openInputStream(uri)) {
            if (input != null) {
                orientation = new ExifInterface(input).getAttributeInt(
                        ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL);
            }
        } catch (IOException ignored) {
            // Image recognition can still proceed if this image has no EXIF.
        }
        Matrix transform = new Matrix();
        // Each EXIF orientation maps to a rotation, a mirror, or both, which turns the pixels
        // upright; normal or unknown values return the bitmap unchanged.
        switch (orientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                transform.setScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                transform.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                transform.setRotate(180);
                transform.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                transform.setRotate(90);
                transform.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                transform.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                transform.setRotate(270);
                transform.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                transform.setRotate(270);
                break;
            default:
                return bitmap;
        }
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0,
                bitmap.getWidth(), bitmap.getHeight(), transform, true);
        // createBitmap can return the same object when the transform has no effect, so the source
        // is recycled only when a new bitmap was made.
        if (rotated != bitmap) bitmap.recycle();
        return rotated;
    }

    private void readImage(Uri image, String source, boolean disposable) {
        // The progress dialog cannot be cancelled, so the user waits for the result or the error.
        ProgressDialog progress = ProgressDialog.show(
                this, source, "正在识别英文…", true, false);
        photoProgress = progress;
        // Decoding runs off the main thread. The recognizer listeners added without an executor
        // run on the main thread, where they update the UI.
        new Thread(() -> {
            TextRecognizer recognizer = TextRecognition.getClient(
                    TextRecognizerOptions.DEFAULT_OPTIONS);
            try {
                Bitmap bitmap = decodePhoto(image);
                recognizer.process(InputImage.fromBitmap(bitmap, 0))
                        .addOnSuccessListener(result -> {
                            // Results arriving after the activity is finishing or destroyed are
                            // dropped instead of touching its dialogs.
                            if (isFinishing() || isDestroyed()) return;
                            progress.dismiss();
                            textPicker(result.getText(), source);
                        })
                        .addOnFailureListener(error -> {
                            if (isFinishing() || isDestroyed()) return;
                            progress.dismiss();
                            toast("识别失败，请选择文字清晰、光线充足的图片");
                        })
                        .addOnCompleteListener(task -> {
                            // Runs after success or failure, so the bitmap and recognizer are
                            // released and a captured photo is deleted either way.
                            bitmap.recycle();
                            recognizer.close();
                            if (disposable) deletePhoto(image);
                        });
            } catch (Exception error) {
                // If decoding fails, cleanup happens here, because no recognizer task was created
                // to run the completion listener.
                recognizer.close();
                if (disposable) deletePhoto(image);
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    progress.dismiss();
                    toast("无法打开图片，请选择 JPG、PNG 或手机支持的图片格式");
                });
            }
        }, "photo-ocr").start();
    }

    private void startCapture() {
        // Screen capture needs API level R or later; earlier releases are pointed to the photo,
        // gallery and share routes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            toast("悬浮截图取词需要 Android 11 及以上，请使用拍照、相册或分享图片取词");
            return;
        }
        // A connected service is simply asked to start; otherwise the user is sent to the system
        // accessibility settings.
        if (CaptureService.connected()) {
            CaptureService.requestStart(this);
            return;
        }
        new android.app.AlertDialog.Builder(this)
                .setTitle("开启无障碍取词")
                .setMessage("请在系统设置中打开“拾词 · 无障碍取词”。这会授予按需截图的能力。只有你点击展开后的 Aa 才截取当前屏幕，平时不采集内容。\n\n直接在截图上点选英文单词，切到整句后点选句子，或拖动跨行框选；识别在本机完成，不启动持续录屏。截图需要 Android 11 及以上。\n\n免费翻译只发送你选中的词；配置大模型后会发送所选词和原句。长按悬浮按钮可停止取词。")
                .setPositiveButton("去开启", (dialog, which) -> {
                    // A start is requested before the settings open.
                    CaptureService.requestStart(this);
                    openAccessibilitySettings();
                })
                .setNegativeButton("稍后", null)
                .show();
    }

    private void openAccessibilitySettings() {
        try {
            startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
        } catch (ActivityNotFoundException error) {
            toast("请在系统设置的“无障碍”中打开拾词服务");
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // The photo result is handled before the result code check, so a cancelled or failed
        // capture still clears pendingPhoto and deletes the empty file.
        if (request == PHOTO) {
            Uri uri = pendingPhoto;
            pendingPhoto = null;
            if (result == RESULT_OK && uri != null) {
                readImage(uri, "拍照取词", true);
            } else {
                deletePhoto(uri);
            }
            return;
        }
        if (result != RESULT_OK || data == null) return;
        if (request == IMAGE && data.getData() != null) {
            readImage(data.getData(), "相册取词", false);
        }
        if (request == EXPORT && data.getData() != null) {
            try (OutputStream output =
                         getContentResolver().openOutputStream(data.getData())) {
                // A null stream counts as a failure and gives the export error notice.
                if (output == null) throw new IOException();
                output.write(store.exportJson()
                        .getBytes(StandardCharsets.UTF_8));
                toast("生词本已导出");
            } catch (Exception error) {
                toast("导出失败，请重试");
            }
        }
        if (request == IMPORT && data.getData() != null) {
            try (InputStream input =
                         getContentResolver().openInputStream(data.getData())) {
                if (input == null) throw new IOException();
                // The backup is read in 4096-byte chunks and refused once it passes 8,000,000
                // bytes, so an oversized file fails instead of filling memory.
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int read; (read = input.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, read);
                    if (bytes.size() > 8_000_000) throw new IOException();
                }
                // The import returns how many new words were added, and the page is rendered again
                // so the counts update.
                int added = store.importJson(
                        bytes.toString("UTF-8"));
                toast("导入了 " + added + " 个新单词");
                render();
            } catch (Exception error) {
                toast("导入失败，请选择拾词导出的 JSON 备份");
            }
        }
    }

    @Override public void onRequestPermissionsResult(int request,
                                                     String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        // Results for ChineseLookupController.MIC_PERMISSION go to the lookup controller. This
        // code must stay distinct from the request codes declared at the top of the class.
        if (request == ChineseLookupController.MIC_PERMISSION) {
            chineseLookup.permissionResult(results.length > 0
                    && results[0] == PackageManager.PERMISSION_GRANTED);
            return;
        }
        // Any other request code is not handled here.
        if (request != MIC) return;
        // The pending action resumes only if access was granted and the practice tab is still
        // showing in the matching mode. A refusal anywhere falls to the message below.
        if (results.length > 0
                && results[0] == PackageManager.PERMISSION_GRANTED
                && tab == 2) {
            if (pendingMicAction == 3 && mode == 2) {
                beginConversation();
            } else if (mode == 1 && pendingMicAction == 1) {
                beginRecording();
            } else if (mode == 1 && pendingMicAction == 2) {
                beginSpeech();
            }
        } else {
            practiceMessage("语音练习需要麦克风权限");
        }
    }

    @Override protected void onResume() {
        super.onResume();
        // The capture service state appears on the today and settings tabs, so a state change
        // renders those tabs again while the activity is in front.
        CaptureService.setStateListener(() -> {
            if (root != null && (tab == 0 || tab == 3)) render();
        });
        // Rendering on resume picks up changes made outside the app, such as accessibility
        // settings. It is skipped before the shell exists.
        if (root != null && (tab == 0 || tab == 3)) render();
    }

    @Override protected void onPause() {
        super.onPause();
        // The TTS dialog is closed on pause, since its samples play through the speaker that is
        // stopped below.
        if (ttsDialog != null) {
            ttsDialog.dismiss();
            ttsDialog = null;
        }
        if (chineseLookup != null) chineseLookup.cancel();
        if (realtime != null && realtime.active()) {
            realtime.stop();
            updateConversation("离开页面时对话已结束");
        }
        CaptureService.setStateListener(null);
        stopRecognition();
        speaker.stop();
        player.stop();
        onlineSpeech.cancel();
        if (onlineBusy && speechResult != null) {
            speechResult.setText("离开页面时已取消识别，录音仍可回听或重新识别。");
        }
        onlineBusy = false;
        // The recording state is read before cancel so the notice appears only when a take was
        // really lost.
        boolean record = recorder.isRecording();
        recorder.cancel();
        if (record && recordButton != null) {
            recordButton.setText("开始跟读录音");
            recordButton.setEnabled(true);
            recordStatus.setText("离开页面时已取消录音，请重新跟读。");
        }
    }

    @Override protected void onDestroy() {
        // Pending refresh and timeout tasks are removed first, so none runs against released
        // resources.
        handler.removeCallbacksAndMessages(null);
        if (chineseLookup != null) chineseLookup.close();
        if (photoProgress != null && photoProgress.isShowing()) {
            photoProgress.dismiss();
        }
        stopRecognition();
        speaker.close();
        player.stop();
        recorder.cancel();
        onlineSpeech.close();
        if (realtime != null) realtime.close();
        // Deletes any stored take, since recordFile is not kept in saved state.
        clearRecording();
        decks.close();
        engine.close();
        store.close();
        super.onDestroy();
    }

    /**
     * Main-thread handler for delayed chat refreshes and recognition timeouts; onDestroy clears
     * it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private void toast(String value) {
        AppNotice.show(this, value);
    }
    private void practiceMessage(String value) {
        // Messages go to the status line of the current practice mode; when that view is missing
        // or not on screen, a notice is shown instead.
        TextView target = mode == 2 ? conversationStatus
                : mode == 1 ? recordStatus : playStatus;
        if (target != null && target.isAttachedToWindow()) target.setText(value);
        else toast(value);
    }

}
