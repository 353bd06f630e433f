/*
 * Application subclass whose onCreate only runs the platform's default setup.
 */
package com.zenrotro.securetask.misc;

import android.app.Application;

public final class PluginApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
    }

}
