/*
 * Captures an activity, three strings and a flag so that run can later pass them, in the same
 * order, to a static method on MainActivity.
 */
package com.briveren.app;

public final class MainActivityRunnable implements Runnable {
    public final MainActivity activity;
    public final String first;
    public final String second;
    public final String third;
    public final boolean flag;

    public MainActivityRunnable(MainActivity activity, String first, String second, String third, boolean flag) {
        this.activity = activity;
        this.first = first;
        this.second = second;
        this.third = third;
        this.flag = flag;
    }

    @Override
    public final void run() {
        MainActivity.$r8$lambda$4tavKt7eeBB0Gsp_WvZrHEWDOVk(this.activity, this.first, this.second, this.third, this.flag);
    }
}
