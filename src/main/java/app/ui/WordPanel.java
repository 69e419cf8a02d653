/*
 * Builds and redraws a scrollable panel that lists words or sentences from a source text and shows
 * lookup cards for the current picks. The constructor lays out a title, two tabs, an action row,
 * an optional source text and search box, and then a list area above a result area, and ends by
 * calling refresh. SelectionController holds the selection state. refresh reads it to pick the
 * tab, set button labels and rebuild both containers, with refreshSelectionList filling the list
 * and addResultCard drawing each LookupItem. showSelection and release reset that state, and both
 * stop playback through cancelPending.
 */
package app.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ui.PanelChangeListener;
import app.ui.StringAppender;

import com.briveren.app.LanguageEngine;
import com.briveren.app.Speaker;
import com.briveren.app.WordStore;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.tabs.TabLayout;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class WordPanel {
    public final Context context;
    public final LanguageEngine host;
    public final WordStore wordStore;
    public final Speaker speaker;
    public final WordPanelListener listener;
    public final SelectionController state;
    public final CompactScrollView scroll;
    public final TabLayout tabs;
    public final MaterialButton sourceButton;
    public final TextView sourceText;
    public final MaterialButton actionButton;
    public final EditText searchBox;
    /**
     * Result area, emptied and rebuilt by refresh on every call.
     */
    public final LinearLayout resultContainer;
    /**
     * List area above the results, emptied and refilled by refreshSelectionList with word chips or
     * sentence cards.
     */
    public final LinearLayout listContainer;
    /**
     * Incremented by cancelPending, so it changes on every showSelection and on release.
     */
    public int revision;
    /**
     * Set in the constructor and cleared by release. While it is false, refresh returns without
     * drawing anything.
     */
    public boolean showAll;
    /**
     * Cap on filtered chips or sentence cards per list. Matches beyond it are replaced by a single
     * show-more button.
     */
    public int maxItems = 60;
    /**
     * When true, refresh also lists the words of the shown sentence as chips under its card.
     */
    public boolean expanded;
    /**
     * Starts true only for non-empty text and is cleared by showSelection. It decides whether the
     * list area and search box are visible and which action label is used.
     */
    public boolean hasSelection;
    public boolean sourceShown;

    public WordPanel(Context context, String text, String title, boolean compact, LanguageEngine host, WordStore wordStore, Speaker speaker, WordPanelListener listener) {
        this.showAll = true;
        this.context = context;
        this.host = host;
        this.wordStore = wordStore;
        this.speaker = speaker;
        this.listener = listener;
        this.state = new SelectionController(text, title, new PanelChangeListener(this), new TextActionRunnable(this, 3));
        this.hasSelection = !text.isEmpty();
        this.scroll = new CompactScrollView(context, compact);
        this.scroll.setFillViewport(false);
        LinearLayout panel = LingoHelpers.createVerticalLayout(context);
        LingoHelpers.setUniformPadding(panel, compact ? 4 : 20);
        this.scroll.addView(panel);
        panel.setFocusableInTouchMode(true);
        // The panel takes focus before any focusable child, such as the search box, is added.
        panel.requestFocus();
        LingoHelpers.addFullWidthView(panel, LingoHelpers.createTextView(context, StringAppender.appendAll(new StringBuilder(), title, " \u00b7 \u70b9\u9009\u540e\u5728\u6b64\u67e5\u770b"), 12, -9735829, false));
        LingoHelpers.addSpacer(panel, 8);
        String[] labels = new String[]{"\u5355\u8bcd", "\u6574\u53e5"};
        // Tab 0 starts selected, and refresh moves the selection to tab 1 when
        // state.preferSecondary is set.
        this.tabs = LingoHelpers.createTabs(context, labels, 0, this::showTab);
        LingoHelpers.addFullWidthView(panel, this.tabs);
        LingoHelpers.addSpacer(panel, 8);
        this.sourceButton = LingoHelpers.createTextButton(context, "\u8bc6\u522b\u539f\u6587", new TextActionRunnable(this, 4));
        this.sourceText = LingoHelpers.createTextView(context, text, 14, -9735829, false);
        this.sourceText.setTextIsSelectable(true);
        this.sourceText.setVisibility(View.GONE);
        LinearLayout actionRow = LingoHelpers.createRowLayout(context);
        // With empty text, sourceButton and sourceText stay out of the layout. They still
        // exist, so code that touches them keeps working.
        if (!text.isEmpty()) {
            LingoHelpers.addWeightedView(actionRow, this.sourceButton);
        }
        this.actionButton = LingoHelpers.createTextButton(context, "", new TextActionRunnable(this, 5));
        LingoHelpers.addWeightedView(actionRow, this.actionButton);
        LingoHelpers.addFullWidthView(panel, actionRow);
        if (!text.isEmpty()) {
            LingoHelpers.addFullWidthView(panel, this.sourceText);
        }
        this.searchBox = LingoHelpers.createSearchField(context, "\u641c\u7d22\u8bc6\u522b\u5185\u5bb9");
        this.searchBox.setSingleLine(true);
        // Compact panels never attach the search box, but its watcher is still installed and
        // refresh still toggles its visibility.
        if (!compact && !text.isEmpty()) {
            LingoHelpers.addFullWidthView(panel, this.searchBox);
        }
        this.searchBox.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The cap is reset before the list is rebuilt, so the refresh sees the reset
                // value.
                maxItems = 60;
                refreshSelectionList();
            }

            @Override public void afterTextChanged(Editable s) {}
        });
        // listContainer is added before resultContainer, so the list sits above the result
        // cards.
        this.listContainer = LingoHelpers.createVerticalLayout(context);
        LingoHelpers.addFullWidthView(panel, this.listContainer);
        this.resultContainer = LingoHelpers.createVerticalLayout(context);
        LingoHelpers.addFullWidthView(panel, this.resultContainer);
        // refresh touches every view built above, so it runs last.
        refresh();
    }

    /**
     * Adds one chip group for the words extractWords finds in text. For a sentence list the query
     * is empty, so every word matches and no cap applies. Otherwise the search box text is matched
     * as a case-insensitive substring, and at most maxItems chips are added. Example with maxItems
     * 60 and 75 matches: 60 chips are added, count reaches 61, the loop stops and a show-more
     * button follows.
     */
    public final void addWordChips(LinearLayout container, String text, boolean sentenceList) {
        Context context = this.context;
        ViewGroup group = LingoHelpers.createChipGroup(context);
        String query = sentenceList ? "" : searchBox.getText().toString().trim().toLowerCase(java.util.Locale.US);
        int count = 0;
        for (String word : LingoHelpers.extractWords(text)) {
            if (word.toLowerCase(java.util.Locale.US).contains(query)) {
                count++;
                // count is raised before this check, so reaching maxItems + 1 both ends the loop
                // and signals that more matches exist.
                if (count > maxItems && !sentenceList) {
                    break;
                }
                // A chip is marked selected when the current word pick in sentence mode has the
                // same text.
                boolean selected = state.secondaryPending && state.secondaryTrack != null && state.secondaryTrack.text.equals(word);
                group.addView(LingoHelpers.createChip(context, word, selected, () -> pickWord(sentenceList, word, text)));
            }
        }
        LingoHelpers.addFullWidthView(container, group);
        // With no match, including text that has no words, a note is added under the empty group.
        if (count == 0) {
            LingoHelpers.addFullWidthView(container, LingoHelpers.createTextView(context, "\u6ca1\u6709\u5339\u914d\u7684\u5355\u8bcd\uff0c\u53ef\u6362\u4e2a\u5173\u952e\u8bcd\u3002", 14, -9735829, false));
        }
        if (count > maxItems && !sentenceList) {
            LingoHelpers.addFullWidthView(container, LingoHelpers.createTextButton(context, "\u663e\u793a\u66f4\u591a", new TextActionRunnable(this, 1)));
        }
    }

    /**
     * Shuts the panel down. Once state.released is set, refresh and refreshSelectionList draw
     * nothing; cached tracks are also dropped and playback stops.
     */
    public final void release() {
        this.showAll = false;
        this.state.released = true;
        this.state.trackCache.clear();
        cancelPending();
    }

    /**
     * Redraws the panel from state. The result area takes one of three shapes. With
     * preferSecondary and a primaryTrack, it shows a sentence card with optional word chips and a
     * nested word card. Without preferSecondary but with a secondaryTrack, it shows a word card.
     * Otherwise it shows a placeholder when nothing is selected, or nothing at all.
     */
    public final void refresh() {
        if (!state.released) {
            if (!showAll) {
                return;
            }
            // preferSecondary maps to tab 1 and its absence to tab 0. The tab is changed only when
            // it differs from that target.
            int targetTab = state.preferSecondary ? 1 : 0;
            if (this.tabs.getSelectedTabPosition() != targetTab) {
                TabLayout.Tab tab;
                if (targetTab >= 0 && targetTab < this.tabs.getTabCount()) {
                    tab = this.tabs.getTabAt(targetTab);
                } else {
                    tab = null;
                }
                TabLayout parent = tab.parent;
                if (parent == null) {
                    throw new IllegalArgumentException("Tab not attached to a TabLayout");
                }
                parent.selectTab(tab);
            }
            // Label priority: an open selection area comes first, then preferSecondary, then the
            // default label.
            String actionLabel = hasSelection ? "\u6536\u8d77\u9009\u62e9\u533a" : state.preferSecondary ? "\u6362\u4e00\u53e5" : "\u7ee7\u7eed\u9009\u8bcd";
            this.actionButton.setText(actionLabel);
            // The action button is hidden only when there is neither session text nor a
            // primaryTrack.
            this.actionButton.setVisibility(state.sessionId.isEmpty() && state.primaryTrack == null ? View.GONE : View.VISIBLE);
            this.searchBox.setVisibility(hasSelection ? View.VISIBLE : View.GONE);
            refreshSelectionList();
            LinearLayout resultLayout = this.resultContainer;
            // Each call starts the result area from empty, so cards never pile up across
            // refreshes.
            resultLayout.removeAllViews();
            Context context = this.context;
            if (state.preferSecondary && state.primaryTrack != null) {
                addResultCard(resultLayout, state.primaryTrack);
                LingoHelpers.addFullWidthView(resultLayout, LingoHelpers.createTextView(context, "\u70b9\u539f\u53e5\u4e2d\u7684\u8bcd\uff0c\u5728\u4e0b\u65b9\u67e5\u770b\u8bcd\u4e49", 12, -12097448, false));
                LingoHelpers.addFullWidthView(resultLayout, LingoHelpers.createTextButton(context, expanded ? "\u6536\u8d77\u53e5\u5185\u5355\u8bcd" : "\u5c55\u5f00\u53e5\u5185\u5355\u8bcd", new TextActionRunnable(this, 0)));
                if (expanded) {
                    addWordChips(resultLayout, state.primaryTrack.text, true);
                }
                // The word result is only nested when it belongs to the sentence shown above.
                if (state.secondaryPending && state.secondaryTrack != null && state.secondaryTrack.sentence.equals(state.primaryTrack.text)) {
                    LingoHelpers.addSpacer(resultLayout, 12);
                    LinearLayout detailBlock = LingoHelpers.createCardBackground(context, -1051409);
                    addResultCard(detailBlock, state.secondaryTrack);
                    LingoHelpers.addFullWidthView(resultLayout, detailBlock);
                    return;
                }
                return;
            }
            // A word card offers a sentence translation only when its lookup carried a non-empty
            // containing sentence.
            if (!state.preferSecondary && state.secondaryTrack != null) {
                addResultCard(resultLayout, state.secondaryTrack);
                if (!state.secondaryTrack.sentence.isEmpty()) {
                    LingoHelpers.addFullWidthView(resultLayout, LingoHelpers.createMaterialButton(context, "\u7ffb\u8bd1\u6240\u5728\u6574\u53e5", false, new TextActionRunnable(this, 2)));
                }
                return;
            }
            // With the selection area open but no track to show, the result area is left empty.
            if (!hasSelection) {
                LingoHelpers.addFullWidthView(resultLayout, LingoHelpers.createTextView(context, "\u9009\u62e9\u5185\u5bb9\u540e\uff0c\u8bd1\u6587\u548c\u8bcd\u4e49\u4f1a\u7559\u5728\u8fd9\u91cc\u3002", 14, -9735829, false));
            }
        }
    }

    /**
     * Rebuilds the list area from the session text, or from primaryTrack's text when there is no
     * session text. Without preferSecondary it shows filtered word chips. With it, the text is
     * split into sentences and one card is added for each sentence that has words and contains the
     * search query, capped at maxItems like the chips.
     */
    public final void refreshSelectionList() {
        LinearLayout container = this.listContainer;
        if (container != null) {
            if (!state.released) {
                container.removeAllViews();
                // The area is hidden and left empty whenever hasSelection is false.
                container.setVisibility(hasSelection ? View.VISIBLE : View.GONE);
                if (!hasSelection) {
                    return;
                }
                String text = !state.sessionId.isEmpty() ? state.sessionId : state.primaryTrack != null ? state.primaryTrack.text : "";
                if (!state.preferSecondary) {
                    addWordChips(container, text, false);
                    return;
                }
                String query = searchBox.getText().toString().trim().toLowerCase(java.util.Locale.US);
                // After collapseSpaces, the text is split at runs of whitespace that follow ., !
                // or ?, and the lookbehind keeps the punctuation with its sentence. Example: "Hi
                // there. Go! Now?" splits into "Hi there.", "Go!" and "Now?". Any period followed
                // by a space splits, including one inside an abbreviation.
                String[] sentences = LingoHelpers.collapseSpaces(text).split("(?<=[.!?])\\s+");
                int count = 0;
                Context context = this.context;
                for (String sentence : sentences) {
                    // Sentences in which extractWords finds nothing are skipped and do not count
                    // toward maxItems.
                    if (!LingoHelpers.extractWords(sentence).isEmpty() && sentence.toLowerCase(java.util.Locale.US).contains(query)) {
                        count++;
                        if (count > maxItems) {
                            break;
                        }
                        LinearLayout card = LingoHelpers.createCardBackground(context, -1);
                        LingoHelpers.addFullWidthView(card, LingoHelpers.createSerifText(context, sentence, 17.0f));
                        LingoHelpers.addSpacer(card, 8);
                        // Only sentences of at most 600 characters get a translate button. Longer
                        // ones get a text note instead.
                        if (sentence.length() <= 600) {
                            LingoHelpers.addFullWidthView(card, LingoHelpers.createMaterialButton(context, "\u7ffb\u8bd1\u8fd9\u4e00\u53e5", false, () -> showSelection(sentence, "", true)));
                        } else {
                            LingoHelpers.addFullWidthView(card, LingoHelpers.createTextView(context, "\u8d85\u8fc7 600 \u5b57\u7b26\uff0c\u53ef\u4fee\u6539\u9700\u8981\u7684\u53e5\u5b50\u540e\u67e5\u8be2\u3002", 12, -9735829, false));
                        }
                        LingoHelpers.addFullWidthView(container, card);
                        LingoHelpers.addSpacer(container, 8);
                    }
                }
                if (count == 0) {
                    LingoHelpers.addFullWidthView(container, LingoHelpers.createTextView(context, "\u6ca1\u6709\u5339\u914d\u7684\u53e5\u5b50\uff0c\u53ef\u6362\u4e2a\u5173\u952e\u8bcd\u3002", 14, -9735829, false));
                }
                if (count > maxItems) {
                    LingoHelpers.addFullWidthView(container, LingoHelpers.createTextButton(context, "\u663e\u793a\u66f4\u591a", new TextActionRunnable(this, 1)));
                }
            }
        }
    }

    /**
     * Appends one card for a LookupItem: a header row, the original text, a result line, an
     * optional footnote and context sentence, and a two-button action row with a hidden feedback
     * line. After a failure it also adds retry buttons. The result line depends on the item:
     * loading shows a fixed label, ready shows headline and translatedText, and anything else
     * shows errorMessage.
     */
    public final void addResultCard(LinearLayout container, LookupItem translation) {
        // listener.onHidden runs each time a ready card is drawn, so it can fire again on every
        // refresh.
        if (translation.ready) {
            this.listener.onHidden();
        }
        Context context = this.context;
        LinearLayout header = LingoHelpers.createRowLayout(context);
        String heading = translation.isSentence ? "\u6574\u53e5\u8bd1\u6587" : "\u5355\u8bcd\u91ca\u4e49";
        header.addView(LingoHelpers.createTextView(context, heading, 12, -4828367, true), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        // The extra header button appears only on a word card while preferSecondary is set, which
        // is the word card nested under a sentence.
        if (!translation.isSentence && state.preferSecondary) {
            header.addView(LingoHelpers.createTextButton(context, "\u6536\u8d77\u8bcd\u4e49", new TextActionRunnable(this, 6)));
        }
        header.addView(LingoHelpers.createTextButton(context, "\u4fee\u6539", new TaskRunnable(this, translation, 2)));
        LingoHelpers.addFullWidthView(container, header);
        float titleSize = translation.isSentence ? 20.0f : 26.0f;
        String originalText = translation.text;
        TextView original = LingoHelpers.createSerifText(context, originalText, titleSize);
        if (translation.isSentence) {
            // Every English word in the sentence becomes a tappable span.
            SpannableString spannable = new SpannableString(originalText);
            // A token is a run of ASCII letters, then optionally a straight or curly apostrophe
            // and more letters, then any hyphen-joined letter groups. Example: "It's a well-known
            // fact" yields It's, a, well-known and fact. Digits and accented letters end a token.
            Matcher tokens = Pattern.compile("[A-Za-z]+(?:['\u2019][A-Za-z]+)?(?:-[A-Za-z]+)*").matcher(originalText);
            while (tokens.find()) {
                String token = tokens.group();
                // A span is drawn selected only when the current word pick comes from this same
                // sentence and has the same text.
                boolean tokenSelected = state.secondaryPending && state.secondaryTrack != null && state.secondaryTrack.sentence.equals(originalText) && state.secondaryTrack.text.equals(token);
                spannable.setSpan(new ClickableLinkSpan(this, token, tokenSelected), tokens.start(), tokens.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            original.setText(spannable);
            // LinkMovementMethod routes taps on the text to the clickable spans; without it the
            // spans would not respond.
            original.setMovementMethod(LinkMovementMethod.getInstance());
            original.setHighlightColor(0xfffae6d6);
        } else {
            original.setTextIsSelectable(true);
        }
        LingoHelpers.addFullWidthView(container, original);
        LingoHelpers.addSpacer(container, 10);
        // Example: a ready item with headline "h" and translatedText "t" shows "h\nt". With an
        // empty headline it shows only "t".
        String resultText = translation.loading ? "\u6b63\u5728\u7ffb\u8bd1\u2026" : translation.ready ? new StringBuilder().append(translation.headline.isEmpty() ? "" : StringAppender.appendAll(new StringBuilder(), translation.headline, "\n")).append(translation.translatedText).toString() : translation.errorMessage;
        LingoHelpers.addFullWidthView(container, LingoHelpers.createTextView(context, resultText, 16, -14407389, false));
        if (translation.ready) {
            LingoHelpers.addSpacer(container, 6);
            LingoHelpers.addFullWidthView(container, LingoHelpers.createTextView(context, translation.footnote, 11, -9735829, false));
        }
        // The context sentence appears only on standalone word cards, and only when it is
        // non-empty and differs from the word itself.
        if (!translation.isSentence && !state.preferSecondary && !translation.sentence.isEmpty() && !translation.sentence.equals(originalText)) {
            LingoHelpers.addSpacer(container, 10);
            LingoHelpers.addFullWidthView(container, LingoHelpers.createTextView(context, translation.sentence, 14, -9735829, false));
        }
        LingoHelpers.addSpacer(container, 12);
        LinearLayout actionRow = LingoHelpers.createRowLayout(context);
        TextView saveFeedback = LingoHelpers.createTextView(context, "", 11, -9735829, false);
        saveFeedback.setVisibility(View.GONE);
        LingoHelpers.addWeightedView(actionRow, LingoHelpers.createMaterialButton(context, translation.isSentence ? "\u542c\u539f\u53e5" : "\u542c\u53d1\u97f3", false, () -> speak(translation, saveFeedback)));
        String actionText = translation.isSentence ? "\u590d\u5236\u8bd1\u6587" : translation.saved ? "\u5df2\u5728\u751f\u8bcd\u672c \u2713" : "\u52a0\u5165\u751f\u8bcd\u672c";
        // setOnClickListener below replaces whatever click listener the button was created with.
        MaterialButton actionButton = LingoHelpers.createMaterialButton(context, actionText, true, () -> { });
        // Enabled only for a ready item that is not saved, and drawn at half opacity until the
        // item is ready.
        actionButton.setEnabled(translation.ready && !translation.saved);
        actionButton.setAlpha(translation.ready ? 1.0f : 0.5f);
        actionButton.setOnClickListener(v -> saveOrCopy(actionButton, translation));
        LingoHelpers.addWeightedView(actionRow, actionButton);
        LingoHelpers.addFullWidthView(container, actionRow);
        LingoHelpers.addFullWidthView(container, saveFeedback);
        // An item that is neither loading nor ready counts as failed and gets a retry button.
        if (!translation.loading && !translation.ready) {
            LingoHelpers.addFullWidthView(container, LingoHelpers.createMaterialButton(context, "\u91cd\u8bd5\u7ffb\u8bd1", false, new TaskRunnable(this, translation, 0)));
            // The second retry option is offered only when the item is not already freeTranslation
            // and the selected AI provider has an API key.
            if (!translation.freeTranslation && this.host.usesAi()) {
                LingoHelpers.addFullWidthView(container, LingoHelpers.createTextButton(context, "\u4f7f\u7528\u514d\u8d39\u7ffb\u8bd1", new TaskRunnable(this, translation, 1)));
            }
        }
        LingoHelpers.addSpacer(container, 12);
    }

    /**
     * Switches to a new pick. It stops pending work, collapses the selection area, drops focus and
     * the soft keyboard, hands the pick to state, and scrolls to the top. hasSelection is cleared
     * before updateSelection, so any redraw that follows already sees the collapsed layout. The
     * String parameter named context shadows the field, which is why the system service is fetched
     * through this.context.
     */
    public final void showSelection(String selectedText, String context, boolean sentenceMode) {
        cancelPending();
        this.hasSelection = false;
        if (this.searchBox != null) {
            this.searchBox.clearFocus();
            this.context.getSystemService(InputMethodManager.class).hideSoftInputFromWindow(this.searchBox.getWindowToken(), 0);
        }
        this.state.updateSelection(selectedText, context, sentenceMode, false);
        this.scroll.scrollTo(0, 0);
    }

    /**
     * Increments revision and stops playback. Both showSelection and release call it.
     */
    public final void cancelPending() {
        this.revision++;
        this.speaker.stop();
    }

    /**
     * A tab choice: 1 shows the sentence side, 0
     * the word side.
     */
    private void showTab(int position) {
        cancelPending();
        // Only 1 selects the secondary track. If the controller is live, secondary is
        // asked for, there is no primary track and the secondary track has a sentence, that
        // sentence is selected directly; otherwise preferSecondary is set and onChanged runs.
        boolean secondary = position == 1;
        SelectionController controller = state;
        if (!controller.released) {
            if (secondary && controller.primaryTrack == null) {
                LookupItem item = controller.secondaryTrack;
                if (item != null && !item.sentence.isEmpty()) {
                    controller.updateSelection(controller.secondaryTrack.sentence, "", true, false);
                } else {
                    controller.preferSecondary = secondary;
                    controller.onChanged.run();
                }
            } else {
                controller.preferSecondary = secondary;
                controller.onChanged.run();
            }
        }
        // These steps run even when the controller is released. hasSelection becomes true
        // when primaryTrack (for 1) or secondaryTrack (otherwise) is null.
        maxItems = 60;
        hasSelection = (position == 1 ? controller.primaryTrack : controller.secondaryTrack) == null;
        refresh();
    }

    /** A word chip's tap, also run by LookupTask kind 2. */
    void pickWord(boolean sentenceList, String word, String text) {
        cancelPending();
        // With sentenceList set, the word becomes the secondary selection. Otherwise it is looked
        // up along with the sentence from text that contains it. cancelPending runs first in
        // both cases.
        if (sentenceList) {
            state.selectSecondary(word);
            return;
        } else {
            showSelection(word, LingoHelpers.findContainingSentence(text, word), false);
            return;
        }
    }

    /**
     * 听发音 or 听原句. Each
     * request increments revision; a status reaches the feedback line only while the panel is
     * live, no newer request or selection has started and the item is still selectable.
     */
    private void speak(LookupItem item, TextView feedback) {
        int token = ++revision;
        speaker.pronounce(item.text, value -> {
            if (!state.released && showAll && token == revision && state.isSelectable(item)) {
                feedback.setText(value);
                feedback.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * 加入生词本 for a word, 复制译文 for a sentence.
     */
    private void saveOrCopy(MaterialButton button, LookupItem lookupItem) {
        SelectionController selectionController = state;
        // Acts only on a loaded, selectable item that is either a whole sentence or the
        // current secondaryTrack; any other tap does nothing.
        if (selectionController.isSelectable(lookupItem) && lookupItem.ready && (lookupItem.isSentence || selectionController.secondaryTrack == lookupItem)) {
            if (lookupItem.isSentence) {
                context.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("整句译文", lookupItem.translatedText));
                button.setText("已复制 ✓");
                return;
            }
            // save's result only picks the button text. Either way the item is marked
            // saved and the button disabled, and the panel listener is told.
            boolean added = wordStore.save(lookupItem.text, lookupItem.translatedText, lookupItem.sentence, lookupItem.headline, selectionController.language);
            lookupItem.saved = true;
            button.setText(added ? "已加入 ✓" : "已在生词本 ✓");
            button.setEnabled(false);
            listener.onWordSaved();
        }
    }
}
