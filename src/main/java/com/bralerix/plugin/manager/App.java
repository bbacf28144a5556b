package com.bralerix.plugin.manager;

import android.app.Application;
import android.content.Context;

/**
 * The application. Its context serves the parts that have no view or activity at hand.
 */
public class App extends Application {
    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }
}
