/*
 * Stand-in for AndroidX AppCompat's AppCompatActivity (stubs/): the served AAR cannot be linked by
 * Debian's aapt. The app's activities use only framework Activity behaviour, which this inherits.
 */
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
