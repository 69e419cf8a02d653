/*
 * Runs one of several WordPanel actions chosen by the action code fixed at construction.
 */
package app.ui;

import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Runnables for WordPanel text action controls.
 */
public final class TextActionRunnable implements Runnable {
    public final int action;
    public final WordPanel panel;

    public TextActionRunnable(WordPanel panel, int action) {
        this.action = action;
        this.panel = panel;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                // Code 0 toggles expanded and rebuilds the panel.
                panel.expanded = !panel.expanded;
                panel.refresh();
                return;
            case 1:
                // Code 1 pages in 60 more sentences, so a maxItems of 60 becomes 120.
                panel.maxItems += 60;
                panel.refreshSelectionList();
                return;
            case 2:
                // Code 2 looks up the secondary track's context sentence as a sentence.
                panel.showSelection(panel.state.secondaryTrack.sentence, "", true);
                return;
            case 3:
                panel.refresh();
                return;
            case 4:
                // Code 4 toggles sourceShown, and source visibility and the button label follow it.
                panel.sourceShown = !panel.sourceShown;
                panel.sourceText.setVisibility(panel.sourceShown ? View.VISIBLE
                        : View.GONE);
                panel.sourceButton.setText(panel.sourceShown ? "收起原文"
                        : "识别原文");
                return;
            case 5:
                // Code 5 toggles hasSelection. It clears focus and hides the keyboard only when
                // searchBox exists.
                panel.hasSelection = !panel.hasSelection;
                panel.cancelPending();
                View inputView = panel.searchBox;
                if (inputView != null) {
                    inputView.clearFocus();
                    panel.context.getSystemService(InputMethodManager.class)
                            .hideSoftInputFromWindow(inputView.getWindowToken(), 0);
                }
                panel.refresh();
                return;
            // Every other code clears secondaryPending before running onChanged, so listeners see
            // the cleared flag.
            default: {
                panel.cancelPending();
                panel.state.secondaryPending = false;
                panel.state.onChanged.run();
            }
        }
    }
}
