/*
 * Application subclass that only calls the platform's onCreate.
 */
package com.jaltevia.apkextractor;

import android.app.Application;

public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
