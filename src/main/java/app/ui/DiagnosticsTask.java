/*
 * Runs one of two UI jobs picked by mode: mode 0 shows a dialog with the last stored pronunciation
 * diagnostic text, and any other mode restarts the activity. The restart path uses a plain
 * recreate where it can. Only on SDK 26 and 27 may it reflectively call the Method held in y.b.f.
 * Around that restart it registers a y.a_2 lifecycle callback and posts PostedRunnable jobs to the
 * y.b.g handler before and after. Every missing piece or thrown error ends in activity.recreate(),
 * so an activity that is not finishing is always restarted.
 */
package app.ui;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Handler;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.tasks.PostedRunnable;

import java.lang.reflect.Method;

public final class DiagnosticsTask implements Runnable {
    public final int mode;
    public final Activity activity;

    public DiagnosticsTask(Activity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Starts at 1 and is cleared below on every SDK other than 26 and 27. It later chooses
        // between the reflective call and a plain recreate.
        int relaunch = 1;
        Activity activity = this.activity;
        switch (this.mode) {
            case 0:
                // Reads key "last" from the private preferences file. A missing key yields an
                // empty string, which selects the placeholder text below.
                String string = activity.getApplicationContext().getSharedPreferences("tts_diagnostics_v1", 0).getString("last", "");
                LinearLayout createVerticalLayout = LingoHelpers.createVerticalLayout(activity);
                LingoHelpers.setUniformPadding(createVerticalLayout, 24);
                LingoHelpers.addFullWidthView(createVerticalLayout, LingoHelpers.createTextView(activity, "诊断信息不含 API Key、查询内容或音频地址。", 13.0f, -9735829, false));
                LingoHelpers.addSpacer(createVerticalLayout, 12);
                TextView createTextView = LingoHelpers.createTextView(activity, (!string.isEmpty() ? string : "暂时没有发音记录。出现问题后，再来这里复制诊断信息。"), 12.0f, -14407389, false);
                // Selectable so the user can also copy parts of the diagnostic text by hand.
                createTextView.setTextIsSelectable(true);
                LingoHelpers.addFullWidthView(createVerticalLayout, createTextView);
                ScrollView scrollView = new ScrollView(activity);
                scrollView.addView(createVerticalLayout);
                TranslationDialog createStyledDialog = LingoHelpers.createStyledDialog(activity);
                createStyledDialog.addHeader("发音诊断");
                createStyledDialog.wrapInScroll(scrollView);
                // The positive button gets no listener here. The dialog, the stored text and the
                // activity are handed to DialogShowListener2, which runs once the dialog is shown.
                createStyledDialog.setPositiveAction("复制诊断信息", null);
                createStyledDialog.setNegativeAction("关闭", null);
                d.f dialog = createStyledDialog.create();
                dialog.setOnShowListener(new DialogShowListener2(dialog, string, activity));
                dialog.show();
                return;
            default:
                // A finishing activity is not restarted at all.
                if (!activity.isFinishing()) {
                    int sdk = Build.VERSION.SDK_INT;
                    // From SDK 28 on, recreate is used directly with no reflective work.
                    if (sdk >= 28) {
                        Class cachedClass = y.b.a;
                        activity.recreate();
                        return;
                    }
                    Class cachedClass2 = y.b.a;
                    if (!(sdk == 26 || sdk == 27)) {
                        relaunch = 0;
                    }
                    Method method = y.b.f;
                    // On SDK 26 or 27 the reflective call needs the Method in y.b.f; without it
                    // the activity falls back to recreate.
                    if (relaunch != 0 && method == null) {
                        activity.recreate();
                        return;
                    }
                    // When both y.b.e and y.b.d are null, nothing reflective is attempted.
                    if (y.b.e == null && y.b.d == null) {
                        activity.recreate();
                        return;
                    }
                    try {
                        // Both values read from the activity must be non-null. If either is null,
                        // control drops out of the try to the plain recreate at the end.
                        Object fieldValue = y.b.c.get(activity);
                        if (fieldValue != null) {
                            Object receiver = y.b.b.get(activity);
                            if (receiver != null) {
                                Application application = activity.getApplication();
                                y.a_2 lifecycleCallbacks = new y.a_2(activity);
                                // The callback is registered before the restart. The job posted in
                                // the finally block carries it together with the application, so
                                // that follow-up is queued even if the invoke or recreate throws.
                                application.registerActivityLifecycleCallbacks(lifecycleCallbacks);
                                Handler handler = y.b.g;
                                handler.post(new PostedRunnable(lifecycleCallbacks, 14, fieldValue));
                                try {
                                    if (relaunch != 0) {
                                        // Called with fieldValue as the first argument and fixed
                                        // null, zero and false values for the remaining eight.
                                        method.invoke(receiver, fieldValue, null, null, 0, Boolean.FALSE, null, null, Boolean.FALSE, Boolean.FALSE);
                                    } else {
                                        activity.recreate();
                                    }
                                } finally {
                                    handler.post(new PostedRunnable(application, 15, lifecycleCallbacks));
                                }
                                return;
                            }
                        }
                    } catch (Throwable th) {
                        // falls back to a plain recreate below
                    }
                    // Reached when a reflective read returns null or any step in the try throws.
                    activity.recreate();
                }
                return;
        }
    }
}
