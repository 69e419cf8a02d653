package app.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briveren.app.Ui;
import com.google.android.material.button.MaterialButton;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The page builders the feedback, privacy and update screens use, handed on to the app's Ui
 * helper, plus the strict JSON readers and the hex form that the signed update metadata needs.
 */
public final class LingoHelpers {
    public static void addFullWidthView(LinearLayout parent, View view) { Ui.add(parent, view); }

    public static void addSpacer(LinearLayout parent, int dp) { Ui.gap(parent, dp); }

    public static TextView createTextView(Context c, String text, float size, int color, boolean bold) { return Ui.text(c, text, size, color, bold); }

    public static TextView createSerifText(Context c, String text, float size) { return Ui.reading(c, text, size); }

    public static LinearLayout createVerticalLayout(Context c) { return Ui.column(c); }

    public static LinearLayout createCardBackground(Context c, int color) { return Ui.card(c, color); }

    public static MaterialButton createMaterialButton(Context c, String text, boolean primary, Runnable action) { return (MaterialButton) Ui.button(c, text, primary, action); }

    public static MaterialButton createTextButton(Context c, String text, Runnable action) { return (MaterialButton) Ui.textButton(c, text, action); }

    public static EditText createInputField(Context c, String hint) { return Ui.input(c, hint); }

    public static Drawable createRoundedDrawable(Context c, int color, float radiusDp) { return Ui.shape(c, color, radiusDp); }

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
