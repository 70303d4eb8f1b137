/*
 * init() has no body, so calling it any number of times changes nothing.
 */
package com.brarovex.topbirdringtones;

/**
 * Start-up step run by AndromoApplication between the AppState and AppConfig holders. This build
 * has no set-up work of its own to do there.
 */
public final class AppSetup {
    public static void init() {
    }
}
