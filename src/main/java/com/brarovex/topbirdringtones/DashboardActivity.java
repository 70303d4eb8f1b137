/*
 * Every launcher screen built on this class reports the activity type "Dashboard" to analytics.
 */
package com.brarovex.topbirdringtones;

/**
 * Base of the launcher: the top of the app, with no parent to go up to.
 */
public abstract class DashboardActivity extends AndromoActivity {
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Dashboard";
    }
}
