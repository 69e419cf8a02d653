/*
 * Stand-in for AndroidX AppCompat's AlertDialog (stubs/): the framework dialog, created by
 * MaterialAlertDialogBuilder. getButton, show, dismiss and the listeners are the framework's.
 */
package androidx.appcompat.app;

import android.content.Context;

public class AlertDialog extends android.app.AlertDialog {
    public AlertDialog(Context context) {
        super(context);
    }
}
