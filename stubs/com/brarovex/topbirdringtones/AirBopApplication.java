package com.brarovex.topbirdringtones;

import android.app.Application;

/**
 * Stand-in for the push-notification service's application class. That service is not rebuilt
 * here; this is a plain Application so that AndromoApplication starts.
 */
public class AirBopApplication extends Application {
}
