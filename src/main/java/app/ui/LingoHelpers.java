package app.ui;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.briveren.app.Learning;
import com.briveren.app.LookupText;
import com.briveren.app.MyMemoryProtocol;
import com.briveren.app.Ui;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.tabs.TabLayout;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The page builders the feedback, privacy, update and capture screens use, handed on to the app's
 * Ui helper, and the text rules of Learning, LookupText and MyMemoryProtocol under the names the
 * capture code calls; the capture's edit dialog; plus the strict JSON readers and the hex form
 * that the signed update metadata needs.
 */
public final class LingoHelpers {
    public static int dpToPx(Context c, float dp) { return Ui.dp(c, dp); }

    public static LinearLayout createRowLayout(Context c) { return Ui.row(c); }

    public static void addWeightedView(LinearLayout row, View view) { Ui.equal(row, view); }

    public static TabLayout createTabs(Context c, String[] labels, int selected, IntConsumer onSelected) { return Ui.tabs(c, labels, selected, onSelected); }

    public static EditText createSearchField(Context c, String hint) { return Ui.searchInput(c, hint); }

    public static ChipGroup createChipGroup(Context c) { return Ui.filters(c); }

    public static Chip createChip(Context c, String label, boolean selected, Runnable action) { return Ui.filter(c, label, selected, action); }

    public static List<String> extractWords(String text) { return Learning.words(text); }

    public static String collapseSpaces(String text) { return MyMemoryProtocol.normalize(text); }

    public static boolean looksLikeSentence(String text) { return LookupText.isSentence(text); }

    public static String findContainingSentence(String paragraph, String word) { return Learning.sentence(paragraph, word); }

    public static String validateTranslateInput(String text) throws IOException { return LookupText.checked(text); }

    /**
     * The dialog that corrects a picked word or sentence, not yet shown. Once shown, 查询 checks the
     * text and hands it to onResult only when it changed (DialogShowListener). A service shows it
     * as an accessibility overlay window, above the app it captures from.
     */
    public static AlertDialog showEditDialog(Context c, String text, boolean multiWord, boolean overlay, Consumer<String> onResult) {
        EditText input = createInputField(c, multiWord ? "英文句子" : "英文单词或短语");
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setHorizontallyScrolling(false);
        input.setMaxLines(multiWord ? 5 : 2);
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        input.setText(text);
        input.setSelection(input.length());
        LinearLayout box = createVerticalLayout(c);
        setUniformPadding(box, 20);
        addFullWidthView(box, input);
        AlertDialog dialog = new MaterialAlertDialogBuilder(c).setTitle(multiWord ? "修改句子" : "修改选词").setView(box)
                .setPositiveButton("查询", null).setNegativeButton("取消", null).create();
        if (overlay) dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY);
        dialog.setOnShowListener(new DialogShowListener(dialog, input, text, onResult, c));
        return dialog;
    }

    public static void addFullWidthView(LinearLayout parent, View view) { Ui.add(parent, view); }

    public static void addSpacer(LinearLayout parent, int dp) { Ui.gap(parent, dp); }

    public static TextView createTextView(Context c, String text, float size, int color, boolean bold) { return Ui.text(c, text, size, color, bold); }

    public static TextView createSerifText(Context c, String text, float size) { return Ui.reading(c, text, size); }

    public static LinearLayout createVerticalLayout(Context c) { return Ui.column(c); }

    public static LinearLayout createCardBackground(Context c, int color) { return Ui.card(c, color); }

    public static MaterialButton createMaterialButton(Context c, String text, boolean primary, Runnable action) { return (MaterialButton) Ui.button(c, text, primary, action); }

    public static MaterialButton createTextButton(Context c, String text, Runnable action) { return (MaterialButton) Ui.textButton(c, text, action); }

    public static EditText createInputField(Context c, String hint) { return Ui.input(c, hint); }

    public static GradientDrawable createRoundedDrawable(Context c, int color, float radiusDp) { return Ui.shape(c, color, radiusDp); }

    public static void setUniformPadding(View view, int dp) { Ui.pad(view, dp); }

    /** Signed documents must carry exactly these space-separated keys: none missing, none added. */
    public static void checkExactFields(JSONObject object, String names) {
        HashSet<String> keys = new HashSet<>();
        for (Iterator<String> it = object.keys(); it.hasNext(); ) keys.add(it.next());
        if (!keys.equals(new HashSet<>(Arrays.asList(names.split(" "))))) throw new SecurityException("Unexpected fields");
    }

    /** Only a whole JSON number within int range; a string or a fraction is refused. */
    public static int getBoundedInt(JSONObject object, String name) throws JSONException {
        Object value = object.get(name);
        if (!(value instanceof Integer || value instanceof Long)) throw new SecurityException("Not an integer: " + name);
        long number = ((Number) value).longValue();
        if (number < Integer.MIN_VALUE || number > Integer.MAX_VALUE) throw new SecurityException("Out of range: " + name);
        return (int) number;
    }

    /** Lowercase, as the manifest's sha256 and the trusted signer hashes are written. */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return hex.toString();
    }

    private LingoHelpers() {}
}
