/*
 * Dispatches an int choice by kind. Kinds 0 and 1 store a practice or vocabulary mode on the
 * activity and refresh it, and any other kind switches a word panel between its two tracks.
 */
package app.ui;

import com.briveren.app.MainActivity;

import java.util.function.IntConsumer;

public final class IntActionListener implements IntConsumer {
    public final int kind;
    public final Object target;

    public IntActionListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void accept(int i) {
        switch (this.kind) {
            case 0:
                MainActivity mainActivity = (MainActivity) this.target;
                mainActivity.practiceMode = i;
                mainActivity.refreshContent();
                return;
            case 1:
                MainActivity mainActivity2 = (MainActivity) this.target;
                mainActivity2.vocabularyMode = i;
                mainActivity2.refreshContent();
                return;
            default:
                WordPanel wordPanel = (WordPanel) this.target;
                wordPanel.invalidate();
                // Only 1 selects the secondary track. If the controller is live, secondary is
                // asked for, there is no primary track and the secondary track has entries, that
                // track is selected directly; otherwise preferSecondary is set and onChanged runs.
                boolean is_secondary = i == 1;
                SelectionController b2 = wordPanel.state;
                if (!b2.released) {
                    if (is_secondary && b2.primaryTrack == null) {
                        LookupItem item = b2.secondaryTrack;
                        if (item != null && !item.entries.isEmpty()) {
                            b2.updateSelection(b2.secondaryTrack.entries, "", true, false);
                        } else {
                            b2.preferSecondary = is_secondary;
                            b2.onChanged.run();
                        }
                    } else {
                        b2.preferSecondary = is_secondary;
                        b2.onChanged.run();
                    }
                }
                // These steps run even when the controller is released. hasSelection becomes true
                // when primaryTrack (for 1) or secondaryTrack (otherwise) is null.
                wordPanel.maxItems = 60;
                wordPanel.hasSelection = (i == 1 ? b2.primaryTrack : b2.secondaryTrack) == null;
                wordPanel.refresh();
                return;
        }
    }
}
