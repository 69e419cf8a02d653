/*
 * Click listener that runs the wrapped Runnable once per click; every mode, including unknown
 * values, ends in the same single call to action.
 */
package app.ui;

import android.view.View;

import com.briveren.app.MainActivity;

public final class RunnableClickListener implements View.OnClickListener {
  public final Runnable action;
  public final int mode;

  public RunnableClickListener(Runnable runnable, int i) {
    this.mode = i;
    this.action = runnable;
  }

  @Override
  public final void onClick(View view) {
    Runnable runnable = this.action;
    switch (this.mode) {
      case 0:
        int i = MainActivity.defaultTab;
        runnable.run();
        break;
      case 1:
        runnable.run();
        break;
      case 2:
        runnable.run();
        break;
      default:
        runnable.run();
        break;
    }
  }
}
