/*
 * Sets a String on the wrapped TextView and makes it visible; all three modes do the same thing.
 * The raw Consumer casts its argument, so a non-String value throws ClassCastException.
 */
package app.ui;

import android.view.View;
import android.widget.TextView;

import java.util.function.Consumer;

public final class TextViewSetter implements Consumer {
    public final int mode;
    public final TextView view;

    public TextViewSetter(TextView view, int mode) {
        this.mode = mode;
        this.view = view;
    }

    @Override
    public final void accept(Object value) {
        switch (mode) {
  case 0:
            view.setText((String) value);
            view.setVisibility(View.VISIBLE);
            return;
  case 1:
            view.setText((String) value);
            view.setVisibility(View.VISIBLE);
            return;
  default:
            view.setText((String) value);
            view.setVisibility(View.VISIBLE);
            return;
        }
    }
}
