package app.ui;

/** Gives a WordPanel's SelectionController the panel, whose engine answers its lookups. */
public final class PanelChangeListener {
    public final WordPanel panel;

    public PanelChangeListener(WordPanel panel) {
        this.panel = panel;
    }
}
