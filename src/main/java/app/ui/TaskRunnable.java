/*
 * Runs one WordPanel action on a single LookupItem, chosen by kind.
 */
package app.ui;

/**
 * Callback runnables for WordPanel click/action handlers.
 */
public final class TaskRunnable implements Runnable {
    public final int kind;
    public final WordPanel panel;
    public final LookupItem item;

    public TaskRunnable(WordPanel panel, LookupItem item, int kind) {
        this.kind = kind;
        this.panel = panel;
        this.item = item;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                WordPanel p = panel;
                LookupItem w = item;
                // Kind 0 selects the track using the item's own primary flag.
                boolean pri = w.freeTranslation;
                p.state.selectTrack(w, pri);
                return;
            }
            case 1:
                // Kind 1 always selects the item as primary.
                panel.state.selectTrack(item, true);
                return;
            default: {
                WordPanel p = panel;
                p.cancelPending();
                LookupItem w = item;
                String word = w.text;
                boolean highlighted = w.isSentence;
                // Every other kind redraws and passes the item's text and highlighted flag to
                // showWords, with a LookupResultConsumer bound to the panel and this item for the
                // answer.
                p.listener.showWords(word, highlighted,
                        new LookupResultConsumer(p, 0, w));
            }
        }
    }
}
