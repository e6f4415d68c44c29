/*
 * Stores the application context in a static field when the app is created, so static code can
 * reach it through getVpAppContext.
 */
package org.peldaren.vp;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for code that has no Context of its own, such as Downloader.
 */
public class VPApplication extends Application {
    private static Context vpAppContext;

    @Override
    public void onCreate() {
        super.onCreate();
        vpAppContext = getApplicationContext();
    }

    /**
     * Gives null until onCreate has run.
     */
    public static Context getVpAppContext() {
        return vpAppContext;
    }
}
