/*
 * Dispatches an int choice by kind. Kinds 0 and 1 store a practice or vocabulary mode on the
 * activity and refresh it, and any other kind switches a word panel between its two tracks.
 * That other kind now lives in WordPanel.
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
        }
    }
}
