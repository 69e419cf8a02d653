/*
 * A full-screen view that shows a screenshot scaled to its width, outlines recognized words
 * and lets the user pick text by tapping or dragging. onDraw and onTouchEvent share the touch
 * coordinates, mode flag and hint. Both walk the recognition result's three nested levels
 * (block, line, element) using the same width-based scale in opposite directions. A finished
 * pick is turned into query text plus a context sentence and passed to the service's WordPanel.
 * That panel and its card window are created lazily on the first pick and reused afterwards.
 */
package app.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.briveren.app.CaptureService;
import com.google.mlkit.vision.text.Text;

import java.io.IOException;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

public final class WordPickOverlay extends View {
    public final CaptureService service;
    public final Bitmap screenshot;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Stays null while recognition runs; touches then start drags but never trigger a lookup.
     */
    public Text result;
    public boolean analyzing = true;
    public boolean sentenceMode = false;
    /**
     * Overrides the mode instructions in the header until the next touch or mode change.
     */
    public String hint = "";
    public final RectF dstRect = new RectF();
    /**
     * All four are in view coordinates; they are scaled to bitmap coordinates only when a pick is
     * evaluated.
     */
    public float touchStartX, touchStartY, touchX, touchY;
    public boolean dragging = false;

    public WordPickOverlay(CaptureService service, Bitmap screenshot) {
        super(service);
        this.service = service;
        this.screenshot = screenshot;
        setContentDescription("单词模式：点选英文，或切换整句模式，拖动可跨行框选");
    }

    /**
     * The bitmap is fitted to the view width with its aspect ratio kept and is top-aligned. For
     * example, a 1080×2400 screenshot in a 540-wide view gives scale 0.5 and a drawn height of
     * 1200.
     */
    @Override
    public void onDraw(Canvas canvas) {
        canvas.drawColor(-15461356);
        float scale = (float) getWidth() / (float) screenshot.getWidth();
        float drawnHeight = screenshot.getHeight() * scale;
        this.dstRect.set(0.0f, 0.0f, (float) getWidth(), drawnHeight);
        canvas.drawBitmap(screenshot, (Rect) null, this.dstRect, this.paint);
        // Translucent black dim over the screenshot so the outlines and header stand out.
        canvas.drawColor(0x66000000);
        float scaleX = (float) getWidth() / screenshot.getWidth();
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setStrokeWidth(LingoHelpers.dpToPx(this.service, 1.0f));
        this.paint.setColor(-334122);

        if (this.result != null) {
            Iterator<Text.TextBlock> blocks = Collections.unmodifiableList(this.result.getTextBlocks()).iterator();
            while (blocks.hasNext()) {
                Text.TextBlock block = blocks.next();
                List<Text.Line> lines;
                // Only the list reference is read under the object's lock; iteration happens after
                // the lock is released.
                synchronized (block) {
                    lines = block.getLines();
                }
                Iterator<Text.Line> lineIterator = lines.iterator();
                while (lineIterator.hasNext()) {
                    Text.Line line = lineIterator.next();
                    List<Text.Element> elements;
                    synchronized (line) {
                        elements = line.getElements();
                    }
                    Iterator<Text.Element> elementIterator = elements.iterator();
                    while (elementIterator.hasNext()) {
                        Text.Element element = elementIterator.next();
                        Rect bounds = element.getBoundingBox();
                        // Only elements whose text yields at least one word are outlined, which
                        // matches the elements a tap can hit.
                        if (bounds != null && !LingoHelpers.extractWords(element.getText()).isEmpty()) {
                            canvas.drawRoundRect(bounds.left * scaleX, bounds.top * scaleX, bounds.right * scaleX, bounds.bottom * scaleX, 3.0f, 3.0f, this.paint);
                        }
                    }
                }
            }
        }

        if (this.dragging) {
            this.paint.setStrokeWidth(3.0f);
            // Min and max normalize the rectangle, so a drag in any direction draws correctly.
            canvas.drawRect(Math.min(this.touchStartX, this.touchX), Math.min(this.touchStartY, this.touchY), Math.max(this.touchStartX, this.touchX), Math.max(this.touchStartY, this.touchY), this.paint);
        }

        this.paint.setStyle(Paint.Style.FILL);
        this.paint.setColor(-329226);
        canvas.drawRoundRect(16.0f, LingoHelpers.dpToPx(this.service, 30.0f), getWidth() - 16, LingoHelpers.dpToPx(this.service, 100.0f), 18.0f, 18.0f, this.paint);
        float density = getResources().getDisplayMetrics().density;
        this.paint.setColor(-463130);
        // The highlighted pill sits at 22dp or 105dp, and the touch handler uses the same 105dp
        // split to choose the mode.
        float toggleLeft = (this.sentenceMode ? 105 : 22) * density;
        canvas.drawRoundRect(toggleLeft, 38.0f * density, toggleLeft + (76.0f * density), 70.0f * density, density * 16.0f, density * 16.0f, this.paint);
        this.paint.setColor(this.sentenceMode ? -9735829 : -4828367);
        this.paint.setTextSize(LingoHelpers.dpToPx(this.service, 14.0f));
        canvas.drawText("单词", 46.0f * density, 59.0f * density, this.paint);
        this.paint.setColor(this.sentenceMode ? -4828367 : -9735829);
        canvas.drawText("整句", 129.0f * density, 59.0f * density, this.paint);
        this.paint.setColor(-9735829);
        this.paint.setTextSize(11.0f * density);

        // Priority is analyzing, then a pending hint, then the instructions for the current mode.
        String statusText = this.analyzing ? "正在识别英文…" :
                !this.hint.isEmpty() ? this.hint :
                this.sentenceMode ? "点一下取整句，也可拖动跨行框选" :
                "点单词查释义，拖动可选短语或整句";
        canvas.drawText(statusText, 22.0f * density, 90.0f * density, this.paint);

        this.paint.setTextSize(18.0f * density);
        canvas.drawText("×", (float) (getWidth() - LingoHelpers.dpToPx(this.service, 36.0f)), LingoHelpers.dpToPx(this.service, 64.0f), this.paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches in the top 100dp are header controls and never start a drag, so the matching
        // ACTION_UP is ignored.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (event.getY() < LingoHelpers.dpToPx(this.service, 100.0f)) {
                // The right-most 65dp of the header acts as the close button, drawn as the ×
                // glyph.
                if (event.getX() > (float) (getWidth() - LingoHelpers.dpToPx(this.service, 65.0f))) {
                    this.service.reset();
                } else if (event.getY() >= LingoHelpers.dpToPx(this.service, 30.0f) && event.getY() <= LingoHelpers.dpToPx(this.service, 74.0f)) {
                    this.sentenceMode = event.getX() >= LingoHelpers.dpToPx(this.service, 105.0f);
                    this.hint = "";
                    setContentDescription(this.sentenceMode ? "整句模式：点英文取整句，或跨行框选" : "单词模式：点英文查释义，或跨行框选");
                    invalidate();
                }
                this.dragging = false;
                return true;
            }
            // Start and current points begin equal, so a pick without movement counts as a tap.
            this.touchStartX = this.touchX = event.getX();
            this.touchStartY = this.touchY = event.getY();
            this.hint = "";
            setContentDescription(this.sentenceMode ? "整句模式：点英文取整句，或跨行框选" : "单词模式：点英文查释义，或跨行框选");
            this.dragging = true;
            return true;
        }

        // The view redraws on each move so the selection rectangle follows the finger.
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            this.touchX = event.getX();
            this.touchY = event.getY();
            invalidate();
            return true;
        }

        // The pick is evaluated when the finger lifts.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (!this.dragging) {
                return true;
            }
            this.dragging = false;
            this.touchX = event.getX();
            this.touchY = event.getY();
            invalidate();
            if (this.result == null) {
                return true;
            }
            performClick();

            // Inverse of the onDraw scale: in a 540-wide view of a 1080-wide screenshot it is 2,
            // so a touch at (100, 200) tests bitmap point (200, 400).
            float scale = (float) this.screenshot.getWidth() / (float) getWidth();
            // Manhattan distance against 18dp. At density 2 the threshold is 36px, so a move of
            // 20px across and 10px down (30 in total) is still a tap.
            boolean isDrag = Math.abs(this.touchX - this.touchStartX) + Math.abs(this.touchY - this.touchStartY) > LingoHelpers.dpToPx(this.service, 18.0f);
            RectF selection = new RectF(Math.min(this.touchStartX, this.touchX) * scale, Math.min(this.touchStartY, this.touchY) * scale, Math.max(this.touchStartX, this.touchX) * scale, Math.max(this.touchStartY, this.touchY) * scale);
            ArrayList words = new ArrayList();
            // Keeps each matched block once, in reading order, for building context later.
            LinkedHashSet contextParts = new LinkedHashSet();
            String sentence = "";

            Iterator<Text.TextBlock> blocks = Collections.unmodifiableList(this.result.getTextBlocks()).iterator();
            while (blocks.hasNext()) {
                Text.TextBlock block = blocks.next();
                List<Text.Line> lines;
                synchronized (block) {
                    lines = block.getLines();
                }
                Iterator<Text.Line> lineIterator = lines.iterator();
                while (lineIterator.hasNext()) {
                    Text.Line line = lineIterator.next();
                    List<Text.Element> elements;
                    synchronized (line) {
                        elements = line.getElements();
                    }
                    Iterator<Text.Element> elementIterator = elements.iterator();
                    boolean matched = false;
                    while (elementIterator.hasNext()) {
                        Text.Element element = elementIterator.next();
                        Rect bounds = element.getBoundingBox();
                        // A drag selects any element whose center lies inside the rectangle, even
                        // elements without words. A tap needs an element that contains words and
                        // contains the touch point.
                        if (bounds != null && (isDrag || !LingoHelpers.extractWords(element.getText()).isEmpty())) {
                            boolean hit = isDrag ? selection.contains((float) bounds.centerX(), (float) bounds.centerY()) : bounds.contains((int) (this.touchX * scale), (int) (this.touchY * scale));
                            if (hit) {
                                words.add(element.getText());
                                if (!isDrag) {
                                    String blockText = block.getText();
                                    String lineText = line.getText();
                                    String elementText = element.getText();
                                    String normalizedBlock = LingoHelpers.collapseSpaces(blockText);
                                    // Without a matching sentence boundary the whole block is used
                                    sentence = normalizedBlock;
                                    String normalizedLine = LingoHelpers.collapseSpaces(lineText);
                                    // The element's offset in the block is estimated as line
                                    // offset plus element offset, with a not-found result of -1
                                    // counted as 0.
                                    int pos1 = normalizedBlock.indexOf(normalizedLine);
                                    int pos2 = normalizedLine.indexOf(elementText);
                                    int startSearch = Math.max(0, pos1) + Math.max(0, pos2);
                                    BreakIterator sentenceIterator = BreakIterator.getSentenceInstance(Locale.US);
                                    sentenceIterator.setText(normalizedBlock);
                                    int searchStart = sentenceIterator.first();
                                    int searchEnd = sentenceIterator.next();
                                    while (searchEnd != -1) {
                                        if (startSearch >= searchStart && startSearch < searchEnd) {
                                            sentence = normalizedBlock.substring(searchStart, searchEnd).trim();
                                            break;
                                        }
                                        searchStart = searchEnd;
                                        searchEnd = sentenceIterator.next();
                                    }
                                }
                                matched = true;
                            }
                        }
                    }
                    if (matched) {
                        contextParts.add(block.getText().replace('\n', ' '));
                    }
                }
            }

            if (words.isEmpty()) {
                this.service.setLabel("请点英文单词，或拖动框选");
                return true;
            }

            // Example: "hello , world ( a )" becomes "hello, world ( a)" after the first
            // replacement and "hello, world (a)" after the second.
            String combined = LingoHelpers.collapseSpaces(String.join(" ", words));
            combined = combined.replaceAll("\\s+([,.;:!?%\\)\\]])", "$1");
            combined = combined.replaceAll("([\\(\\[])\\s+", "$1");

            // Catches selections made only of elements without words, which drags can include.
            if (LingoHelpers.extractWords(combined).isEmpty()) {
                this.service.setLabel("请点英文单词，或拖动框选");
                return true;
            }

            // Sentence mode always counts as a sentence; a drag counts as one only when its text
            // looks like a sentence.
            boolean treatAsSentence = this.sentenceMode || isDrag && LingoHelpers.looksLikeSentence(combined);
            // A tap in sentence mode looks up the surrounding sentence rather than the tapped
            // element's text.
            String queryText = this.sentenceMode && !isDrag ? sentence : combined;
            if (!treatAsSentence) {
                // Word lookups lose surrounding quotes and brackets and trailing punctuation, e.g.
                // "“cats,”" becomes "cats".
                queryText = queryText.replaceAll("^[\"“‘(]+|[\"”’),;!?]+$", "").trim();
            }
            // A sentence is found only on taps; for drags the context is searched in the joined
            // matched blocks.
            String contextSentence = sentence.isEmpty() ? LingoHelpers.findContainingSentence(String.join(" ", contextParts), queryText) : sentence;

            String normalized;
            try {
                // A rejection message from validation is shown as the service label, and no lookup
                // happens.
                normalized = LingoHelpers.validateTranslateInput(queryText);
            } catch (IOException e) {
                this.service.setLabel(e.getMessage());
                return true;
            }

            CaptureService svc = this.service;
            // The card and panel are built once; later picks reuse the existing panel and only run
            // a new lookup.
            if (svc.wordPanel == null) {
                LinearLayout card = LingoHelpers.createCardBackground(svc, -329226);
                LingoHelpers.setUniformPadding(card, 16);
                GradientDrawable bg = LingoHelpers.createRoundedDrawable(svc, -329226, 26.0f);
                bg.setStroke(LingoHelpers.dpToPx(svc, 1.0f), -1710627);
                card.setBackground(bg);

                LinearLayout btnRow = LingoHelpers.createRowLayout(svc);
                View nextBtn = LingoHelpers.createTextButton(svc, "继续取词", new CaptureServiceAction(svc, 3));
                nextBtn.setContentDescription("收起当前释义，继续在这张截图上取词");
                LingoHelpers.addWeightedView(btnRow, nextBtn);
                View closeBtn = LingoHelpers.createTextButton(svc, "退出取词 ×", new CaptureServiceAction(svc, 4));
                closeBtn.setContentDescription("退出本次截图取词，返回悬浮按钮");
                LingoHelpers.addWeightedView(btnRow, closeBtn);
                LingoHelpers.addFullWidthView(card, btnRow);
                LingoHelpers.addSpacer(card, 6);

                svc.wordPanel = new WordPanel(svc, "", "屏幕取词", true, svc.translator, svc.database, svc.tts, new EditorResultListener(svc));
                LingoHelpers.addFullWidthView(card, svc.wordPanel.scroll);
                svc.contentGroup = card;
            }

            svc.wordPanel.showAll = true;
            svc.wordPanel.refresh();
            svc.wordPanel.showSelection(normalized, contextSentence, treatAsSentence);

            // The card window is added only once. Example width: a 1080px screen at density 3
            // gives min(1080 − 96, 1464) = 984px.
            if (svc.statusLayout == null) {
                int cardWidth = Math.min(svc.getResources().getDisplayMetrics().widthPixels - LingoHelpers.dpToPx(svc, 32.0f), LingoHelpers.dpToPx(svc, 488.0f));
                WindowManager.LayoutParams params = CaptureService.params(cardWidth, WindowManager.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                params.x = 0;
                params.y = LingoHelpers.dpToPx(svc, 32.0f);
                svc.statusLayout = svc.contentGroup;
                try {
                    svc.wm.addView(svc.statusLayout, params);
                } catch (RuntimeException e) {
                    if (svc.dialog != null) {
                        svc.dialog.dismiss();
                        svc.dialog = null;
                    }
                    if (svc.wordPanel != null) {
                        svc.wordPanel.showAll = false;
                        svc.wordPanel.cancelPending();
                    }
                    svc.remove(svc.statusLayout);
                    svc.statusLayout = null;
                    if (svc.wordPanel != null) {
                        svc.wordPanel.release();
                    }
                    svc.wordPanel = null;
                    svc.contentGroup = null;
                    svc.setLabel("暂时无法显示结果，请继续取词");
                }
            }
            return true;
        }

        // On cancel the drag is dropped without running a lookup.
        if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            this.dragging = false;
            invalidate();
        }
        return true;
    }

}
