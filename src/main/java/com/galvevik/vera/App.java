package com.galvevik.vera;

import android.app.Application;
import android.content.Context;

/**
 * The application named in the manifest. It keeps its application context for the static calls
 * that have no context of their own.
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
