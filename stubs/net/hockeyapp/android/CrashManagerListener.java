/*
 * Stand-in for the HockeyApp SDK (net.hockeyapp.android), which no package registry serves.
 * Written from this project's one caller (PinLoginActivity). HockeyApp was a crash reporting
 * service; the stand-in CrashManager does nothing, so this listener is never called.
 */
package net.hockeyapp.android;

/**
 * Given to CrashManager.register; a crash report would carry the text getDescription returns.
 */
public abstract class CrashManagerListener {

    public abstract String getDescription();
}
