/*
 * Stand-in for ML Kit's text recognizer (stubs/); zzn is ML Kit's own class behind
 * TextRecognition.getClient and the type the app's capture code keeps it as. Recognition hands the
 * image to Debian's tesseract (tesseract-ocr, tesseract-ocr-eng) and builds ML Kit's result from
 * its TSV output: a block for each tesseract paragraph, its lines, and each line's words as
 * elements, every one with its box in image pixels. One background thread does the work; the
 * task's listeners run on the main thread. After close, process fails.
 */
package com.google.mlkit.vision.text.internal;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;

import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognizer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import S0.j_2;
import S1.a_2;
import S1.b;
import S1.d_2;

import ocroptions.RecognizerMode;

public final class zzn implements TextRecognizer {
    private final String language;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public zzn(RecognizerMode options) {
        this.language = options.language;
    }

    @Override public j_2<Text> process(InputImage image) {
        j_2<Text> task = new j_2<>();
        try {
            executor.execute(() -> {
                try {
                    task.setResult(recognise(image));
                } catch (Exception e) {
                    task.setException(e);
                }
            });
        } catch (RejectedExecutionException e) {
            task.setException(new IllegalStateException("This detector is already closed!"));
        }
        return task;
    }

    /** Work already handed in still finishes. */
    @Override public void close() {
        executor.shutdown();
    }

    private Text recognise(InputImage image) throws IOException, InterruptedException {
        Bitmap bitmap = image.getBitmapInternal();
        if (image.getRotationDegrees() != 0) {
            Matrix turn = new Matrix();
            turn.postRotate(image.getRotationDegrees());
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), turn, true);
        }
        File png = File.createTempFile("mlkit-text", ".png");
        try {
            try (FileOutputStream out = new FileOutputStream(png)) {
                if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) throw new IOException("Could not encode the image");
            }
            Process tesseract = new ProcessBuilder("tesseract", png.getPath(), "stdout", "-l", language, "tsv")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String tsv = new String(tesseract.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (tesseract.waitFor() != 0) throw new IOException("Text recognition failed (tesseract " + tesseract.exitValue() + ")");
            return parse(tsv);
        } finally {
            png.delete();
        }
    }

    /**
     * TSV columns: level, page, block, paragraph, line, word, left, top, width, height,
     * confidence, text. Levels 3, 4 and 5 are paragraphs, lines and words; lines and paragraphs
     * without any word are left out, as ML Kit leaves out empty ones.
     */
    private static Text parse(String tsv) {
        Map<String, Rect> boxes = new HashMap<>();
        Map<String, Map<String, List<a_2>>> paragraphs = new LinkedHashMap<>();
        for (String row : tsv.split("\n")) {
            String[] c = row.split("\t", -1);
            if (c.length < 12 || !c[0].matches("[345]")) continue;
            int left = Integer.parseInt(c[6]), top = Integer.parseInt(c[7]);
            Rect box = new Rect(left, top, left + Integer.parseInt(c[8]), top + Integer.parseInt(c[9]));
            String paragraph = c[2] + "." + c[3], line = paragraph + "." + c[4], word = c[11].trim();
            if (c[0].equals("3")) boxes.put(paragraph, box);
            else if (c[0].equals("4")) boxes.put(line, box);
            else if (!word.isEmpty()) {
                paragraphs.computeIfAbsent(paragraph, k -> new LinkedHashMap<>())
                        .computeIfAbsent(line, k -> new ArrayList<>()).add(new a_2(word, box));
            }
        }
        List<d_2> blocks = new ArrayList<>();
        List<String> blockTexts = new ArrayList<>();
        for (Map.Entry<String, Map<String, List<a_2>>> paragraph : paragraphs.entrySet()) {
            List<b> lines = new ArrayList<>();
            List<String> lineTexts = new ArrayList<>();
            for (Map.Entry<String, List<a_2>> line : paragraph.getValue().entrySet()) {
                List<String> words = new ArrayList<>();
                for (a_2 element : line.getValue()) words.add(element.b());
                String text = String.join(" ", words);
                lines.add(new b(text, boxes.get(line.getKey()), line.getValue()));
                lineTexts.add(text);
            }
            String text = String.join("\n", lineTexts);
            blocks.add(new d_2(text, boxes.get(paragraph.getKey()), lines));
            blockTexts.add(text);
        }
        return new Text(blocks, String.join("\n", blockTexts));
    }
}
