/*
 * Forwards a lookup string to the wrapped LookupResultConsumer only while the service still holds
 * the same status panel and word panel this object was built with. Results that arrive after either
 * has been replaced are dropped.
 */
package app.ui;

import android.widget.LinearLayout;

import com.briveren.app.CaptureService;

import java.util.function.Consumer;

public final class GuardedConsumer implements Consumer {
    public final CaptureService service;
    public final LinearLayout panel;
    public final WordPanel controller;
    public final LookupResultConsumer callback;

    public GuardedConsumer(CaptureService service, LinearLayout panel, WordPanel controller, LookupResultConsumer callback) {
        this.service = service;
        this.panel = panel;
        this.controller = controller;
        this.callback = callback;
    }

    @Override
    public final void accept(Object value) {
        String text = (String) value;
        // These are identity comparisons, so a new panel or controller of equal content still
        // blocks delivery.
        if (service.statusLayout == panel && service.wordPanel == controller) {
            callback.accept(text);
        }
    }
}
