/*
 * Creates the shared handler lazily: the nested Instance class is initialised only on the first
 * get() call, and the JVM runs that initialisation once, so every caller gets the same handler.
 */
package com.fendetra.super_screenshot;

import android.os.Handler;
import android.os.Looper;

/**
 * One Handler on the main looper, shared through get(), so delayed callbacks run on the UI thread.
 */
public class MainHandler extends Handler {

    private MainHandler() {
        super(Looper.getMainLooper());
    }

    public static MainHandler get() {
        return Instance.mInstance;
    }

    private static class Instance {
        static MainHandler mInstance = new MainHandler();
    }
}
