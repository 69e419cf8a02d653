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
                // Kind 0 selects the track using the item's own primary flag.
                panel.state.selectTrack(item, item.freeTranslation);
                return;
            }
            case 1:
                // Kind 1 always selects the item as primary.
                panel.state.selectTrack(item, true);
                return;
            default: {
                panel.cancelPending();
                // Every other kind redraws and passes the item's text and isSentence flag to
                // showWords, with a LookupResultConsumer bound to the panel and this item for the
                // answer.
                panel.listener.showWords(item.text, item.isSentence,
                        new LookupResultConsumer(panel, 0, item));
            }
        }
    }
}
