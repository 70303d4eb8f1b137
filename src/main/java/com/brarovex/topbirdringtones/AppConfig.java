/*
 * One AppConfig is built by the class loader when Holder is first read, and it is shared.
 */
package com.brarovex.topbirdringtones;

/**
 * The app's shared configuration, created once on first use, after AppSetup.init().
 */
public final class AppConfig {
    public static final class Holder {
        public static final AppConfig INSTANCE = new AppConfig();
    }
}
