/*
 * Application entry point: installs multidex as the base context attaches, then in onCreate stores
 * the application context and resources in static fields before initializing the shared app
 * objects.
 */
package com.brarovex.topbirdringtones;

import android.content.Context;
import android.content.res.Resources;

import com.squareup.a.a;

public class AndromoApplication extends AirBopApplication {
    private static Context appContext;
    private static Resources resources;
    private a sharedInstance;

    /** The application context, null until onCreate has run. */
    static Context getAppContext() {
        return appContext;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed here, before onCreate, so that classes kept in secondary dex files can be
        // loaded by everything that runs afterwards.
        android.support.multidex.MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sharedInstance = a.a;
        resources = getResources();
        appContext = getApplicationContext();
        // Loads the shared instances early.
        AppState state = AppState.Holder.INSTANCE;
        AppSetup.init();
        AppConfig config = AppConfig.Holder.INSTANCE;
    }
}
