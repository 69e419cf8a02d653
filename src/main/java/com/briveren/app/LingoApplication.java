/*
 * Registers an AppLifecycleTracker for every activity when the app process starts.
 */
package com.briveren.app;

import app.ui.AppLifecycleTracker;

import android.app.Application;

public final class LingoApplication extends Application {
  @Override
  public final void onCreate() {
    super.onCreate();
    registerActivityLifecycleCallbacks(new AppLifecycleTracker());
  }
}
