/*
 * Application subclass that publishes itself through a static field in onCreate, so getInstance
 * and getContext return null until the platform creates it. It holds the login, path, app-active
 * and device-id flags as plain fields that callers set and read without synchronization.
 */
package lt.lanlelin.protegus_gator;

import android.app.Application;
import android.content.Context;

import lt.lanlelin.protegus_gator.activities.MainActivity;

/**
 * The application object. It holds the process-wide context that AppPrefs reads when it loads,
 * and the session flags the screens and services share.
 */
public class AppContext extends Application {
    private static AppContext instance;

    public MainActivity mainActivity;

    private boolean loggedIn = false;
    private boolean pathOpened = false;
    private boolean appActive = false;
    private boolean deviceIdSent = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // AppLog's network and push checks return false while this field is still null, so it must
        // be set before they run.
        instance = this;
    }

    public static AppContext getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    public boolean isPathOpened() {
        return pathOpened;
    }

    public void setPathOpened(boolean pathOpened) {
        this.pathOpened = pathOpened;
    }

    public void setAppActive(boolean appActive) {
        this.appActive = appActive;
    }

    public boolean isDeviceIdSent() {
        return deviceIdSent;
    }

    public void setDeviceIdSent(boolean deviceIdSent) {
        this.deviceIdSent = deviceIdSent;
    }
}
