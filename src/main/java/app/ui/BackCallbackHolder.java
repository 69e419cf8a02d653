/*
 * Holds an enabled flag, an owner, a back callback and a copy-on-write listener list. kind records
 * which constructor built the holder: kind 0 comes from MainActivity and starts enabled, while
 * kind 1 comes from the androidx.fragment.app.E owner and starts disabled.
 */
package app.ui;

import com.briveren.app.MainActivity;

import java.util.concurrent.CopyOnWriteArrayList;

public final class BackCallbackHolder {
    public boolean enabled;
    public Object owner;
    public androidx.activity.t_2 backCallback;
    public final CopyOnWriteArrayList listeners;
    public int kind;

    public BackCallbackHolder(boolean enabled2) {
        this.enabled = enabled2;
        this.listeners = new CopyOnWriteArrayList();
    }

    public BackCallbackHolder(androidx.fragment.app.E e) {
        this(false);
        this.kind = 1;
        this.owner = e;
    }

    public BackCallbackHolder(MainActivity mainActivity) {
        this(true);
        this.kind = 0;
        this.owner = mainActivity;
    }
}
