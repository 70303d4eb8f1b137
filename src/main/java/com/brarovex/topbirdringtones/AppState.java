/*
 * One AppState is built when Holder is first loaded, and it is shared.
 */
package com.brarovex.topbirdringtones;

/**
 * The app's shared state, created once on first use.
 */
public final class AppState {
    public static final class Holder {
        public static final AppState INSTANCE = new AppState();
    }
}
