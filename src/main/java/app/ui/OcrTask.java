/*
 * Runs text recognition on one image for MainActivity. It loads the bitmap with orientation
 * applied, submits it to a recognizer created for this run, and registers three handlers on the
 * resulting task. The first handler receives the dialog and tag, the second the dialog, and
 * ScanResultHandler the bitmap, recognizer, delete flag and uri. If any step throws, the catch
 * block cleans up and reports through the UI thread instead.
 */
package app.ui;

import android.graphics.Bitmap;
import android.net.Uri;

import app.ui.compat.ActionRunnable;

import com.google.mlkit.vision.text.internal.zzn;
import com.briveren.app.MainActivity;

public final class OcrTask implements Runnable {
  public final MainActivity activity;
  public final Uri uri;
  public final d.f callback;
  public final String tag;
  public final boolean removeSourceOnError;

  public OcrTask(MainActivity mainActivity, Uri uri, d.f alertDialog, String str, boolean z) {
    this.activity = mainActivity;
    this.uri = uri;
    this.callback = alertDialog;
    this.tag = str;
    this.removeSourceOnError = z;
  }

  @Override
  public final void run() {
    MainActivity mainActivity = this.activity;
    Uri uri = this.uri;
    d.f alertDialog = this.callback;
    String str = this.tag;
    boolean z = this.removeSourceOnError;
    int i = MainActivity.defaultTab;
    mainActivity.getClass();
    zzn textRecognizer = N0.J2.a(V1.a_2.c);
    try {
      Bitmap loadOrientedBitmap = mainActivity.loadOrientedBitmap(uri);
      S0.j_2 task = textRecognizer.m(Q1.a_2.a(loadOrientedBitmap));
      ResultDismissCallback resultRunnable = new ResultDismissCallback(
          mainActivity,
          alertDialog, str);
      task.getClass();
      S0.h_2 taskImpl = task.b;
      G.n_2 executor = S0.f.a;
      // Success, failure and completion listeners all run on the same executor.
      task.a(executor, resultRunnable);
      FailureDialogCallback failureRunnable = new FailureDialogCallback(
          mainActivity,
          alertDialog);
      taskImpl.g(new S0.g_2(executor, failureRunnable));
      task.j();
      ScanResultHandler handler =
          new ScanResultHandler(
              mainActivity,
              loadOrientedBitmap,
              textRecognizer, z, uri);
      taskImpl.g(new S0.g_2(executor, handler));
      task.j();
    } catch (Exception e) {
      // On this path the recognizer is closed here, the photo is removed when removeSourceOnError
      // is set, and ActionRunnable with code 18 is posted to the UI thread, so no Exception
      // escapes from run.
      textRecognizer.close();
      if (z) {
        mainActivity.deleteCapturedPhoto(uri);
      }
      int dialogCode = 18;
      mainActivity.runOnUiThread(
          new ActionRunnable(
              mainActivity,
              dialogCode, alertDialog));
    }
  }
}
