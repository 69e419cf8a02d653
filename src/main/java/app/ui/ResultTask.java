/*
 * Speaks one side of a ReviewItem through the activity's speech synthesizer, chosen by mode, and
 * passes a TextViewSetter for the given view with a mode that differs per case.
 */
package app.ui;

import android.widget.TextView;

import com.briveren.app.MainActivity;

public final class ResultTask implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final ReviewItem presenter;
    public final TextView view;

    public ResultTask(MainActivity mainActivity, ReviewItem reviewItem, TextView textView, int mode) {
        this.mode = mode;
        this.activity = mainActivity;
        this.presenter = reviewItem;
        this.view = textView;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                // Mode 0 and the default both speak first but give the setter modes 1 and 0; mode
                // 1 speaks second with setter mode 2.
                this.activity.speechSynthesizer.speakSavedWith(this.presenter.first, new TextViewSetter(this.view, 1));
                return;
            case 1:
                this.activity.speechSynthesizer.speakSavedWith(this.presenter.second, new TextViewSetter(this.view, 2));
                return;
            default:
                this.activity.speechSynthesizer.speakSavedWith(this.presenter.first, new TextViewSetter(this.view, 0));
                return;
        }
    }
}
