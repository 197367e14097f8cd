/*
 * Stand-in for the HockeyApp SDK (net.hockeyapp.android), which no package registry serves.
 * Written from this project's one caller (PinLoginActivity). HockeyApp was a crash reporting
 * service; this stand-in reports nothing and does nothing.
 */
package net.hockeyapp.android;

import android.content.Context;

/**
 * Crash reporting registration. Does nothing: no crash is collected or sent, and the listener is
 * not kept (it would hold on to the activity that registered it).
 */
public class CrashManager {

    public static void register(Context context, String appIdentifier, CrashManagerListener listener) {
    }
}
