/*
 * Stand-in for ML Kit's TextRecognition (stubs/): gives a recognizer for the options' script.
 * Recognition hands the image to Debian's tesseract (tesseract-ocr, tesseract-ocr-eng) and builds
 * ML Kit's result from its TSV output: a block for each tesseract paragraph, its lines, and each
 * line's words as elements, every one with its box in image pixels. One background thread does the
 * work; the task's listeners run on the main thread. After close, process fails.
 */
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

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

public final class TextRecognition {
    public static TextRecognizer getClient(TextRecognizerOptions options) {
        return new Recognizer(options.language);
    }

    private TextRecognition() {}

    private static final class Recognizer implements TextRecognizer {
        private final String language;
        private final ExecutorService executor = Executors.newSingleThreadExecutor();

        Recognizer(String language) {
            this.language = language;
        }

        @Override public Task<Text> process(InputImage image) {
            Task<Text> task = new Task<>();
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
            Map<String, Map<String, List<Text.Element>>> paragraphs = new LinkedHashMap<>();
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
                            .computeIfAbsent(line, k -> new ArrayList<>()).add(new Text.Element(word, box));
                }
            }
            List<Text.TextBlock> blocks = new ArrayList<>();
            List<String> blockTexts = new ArrayList<>();
            for (Map.Entry<String, Map<String, List<Text.Element>>> paragraph : paragraphs.entrySet()) {
                List<Text.Line> lines = new ArrayList<>();
                List<String> lineTexts = new ArrayList<>();
                for (Map.Entry<String, List<Text.Element>> line : paragraph.getValue().entrySet()) {
                    List<String> words = new ArrayList<>();
                    for (Text.Element element : line.getValue()) words.add(element.getText());
                    String text = String.join(" ", words);
                    lines.add(new Text.Line(text, boxes.get(line.getKey()), line.getValue()));
                    lineTexts.add(text);
                }
                String text = String.join("\n", lineTexts);
                blocks.add(new Text.TextBlock(text, boxes.get(paragraph.getKey()), lines));
                blockTexts.add(text);
            }
            return new Text(blocks, String.join("\n", blockTexts));
        }
    }
}
