package app.ui;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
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

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The page builders the feedback, privacy, update and capture screens use, handed on to the app's
 * Ui helper, and the text rules of Learning, LookupText and MyMemoryProtocol under the names the
 * capture code calls; the capture's edit dialog; plus the strict JSON readers and the hex form
 * that the signed update metadata needs, and the WAV header and file clip reader of the video
 * words audio.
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

    /** The 44-byte header of a 16 kHz mono 16-bit PCM WAV with dataBytes of samples, the form WavWriter writes. */
    public static byte[] makeWavHeader(int dataBytes) {
        ByteBuffer b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataBytes).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        b.putInt(16).putShort((short) 1).putShort((short) 1).putInt(16000).putInt(32000).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataBytes);
        return b.array();
    }

    /**
     * Decodes the first audio track of uri from startSeconds on into a 16 kHz mono WAV of at most
     * seconds in cacheDir/video-words. The decoded position is counted from the first buffer's
     * time, so what the seek leaves before startSeconds is dropped. Reading ends as soon as
     * stillCurrent turns false; every failure is an IOException with a message for the learner.
     */
    public static File extractAudioClip(Context context, Uri uri, int startSeconds, int seconds, BooleanSupplier stillCurrent) throws IOException {
        File folder = new File(context.getCacheDir(), "video-words");
        if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("无法创建本机音频缓存");
        File out = File.createTempFile("import-", ".wav", folder);
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec codec = null;
        WavWriter writer = null;
        boolean kept = false;
        try {
            extractor.setDataSource(context, uri, null);
            int track = -1;
            for (int i = 0; i < extractor.getTrackCount() && track < 0; i++) {
                String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio/")) track = i;
            }
            if (track < 0) throw new IOException("这个文件里没有音轨，请换一个文件。");
            MediaFormat format = extractor.getTrackFormat(track);
            int rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE), channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            long startUs = startSeconds * 1_000_000L, skip = 0;
            extractor.selectTrack(track);
            extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            codec.configure(format, null, null, 0);
            codec.start();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false, outputDone = false;
            while (!outputDone) {
                if (!stillCurrent.getAsBoolean()) throw new IOException("导入已取消");
                if (!inputDone) {
                    int in = codec.dequeueInputBuffer(10_000);
                    if (in >= 0) {
                        ByteBuffer buffer = codec.getInputBuffer(in);
                        buffer.clear();
                        int size = extractor.readSampleData(buffer, 0);
                        inputDone = size < 0;
                        codec.queueInputBuffer(in, 0, Math.max(size, 0), inputDone ? 0 : extractor.getSampleTime(), inputDone ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                        if (!inputDone) extractor.advance();
                    }
                }
                int index = codec.dequeueOutputBuffer(info, 10_000);
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    rate = codec.getOutputFormat().getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    channels = codec.getOutputFormat().getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                } else if (index >= 0) {
                    if (writer == null) {
                        writer = new WavWriter(out, rate, channels, seconds);
                        skip = Math.max(0, (startUs - info.presentationTimeUs) * rate / 1_000_000) * channels * 2;
                    }
                    int drop = (int) Math.min(skip, info.size);
                    skip -= drop;
                    byte[] pcm = new byte[info.size - drop];
                    ByteBuffer buffer = codec.getOutputBuffer(index);
                    buffer.position(info.offset + drop);
                    buffer.get(pcm);
                    codec.releaseOutputBuffer(index, false);
                    // The writer reports false once it holds the requested seconds.
                    outputDone = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0 || !writer.writeSamples(pcm, pcm.length);
                }
            }
            if (writer != null) writer.close();
            // The same limits as a capture: at least a second, and some sound in it.
            if (writer == null || writer.written == 0) throw new IOException("起始秒数超过了音频长度，请改小后重试。");
            if (writer.written < 16000) throw new IOException("这一段不足一秒，请换一个起始秒数。");
            if (writer.peak < 64 || writer.loudCount < 160) throw new IOException("这一段没有声音，请换一个起始秒数或文件。");
            kept = true;
            return out;
        } finally {
            if (writer != null) writer.close();
            if (codec != null) codec.release();
            extractor.release();
            if (!kept) out.delete();
        }
    }

    private LingoHelpers() {}
}
