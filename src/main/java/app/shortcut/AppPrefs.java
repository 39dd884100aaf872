/*
 * Exposes a shared instance over one private SharedPreferences file. On construction it seeds
 * default interface strings for keys not yet stored. The static instance is built during class
 * initialisation, so AppContext must already return a context by then. Typed getters and setters
 * cover two device registration ids, a notification counter and a token-sent flag, and each setter
 * commits with its own asynchronous apply. putString and the getString overloads read and write
 * any other key, including the seeded strings, and later construction never overwrites those.
 */
package app.shortcut;

import android.content.Context;
import android.content.SharedPreferences;

import lt.lanlelin.protegus_gator.AppContext;

public class AppPrefs {

    /**
     * Built eagerly when the class is initialised, which runs the constructor's seeding;
     * getInstance only returns this object.
     */
    final static private AppPrefs instance = new AppPrefs();

    /**
     * Instance field initialisers run before the constructor body, so prefs is ready for the
     * contains checks below. AppContext.getContext() must be non-null at this point, or the call
     * throws NullPointerException.
     */
    private final SharedPreferences prefs = AppContext.getContext().getSharedPreferences("protegus_app_user", Context.MODE_PRIVATE);

    /**
     * Seeds each string key only when it is absent, so values saved earlier through putString
     * survive every later construction. All writes go through one editor and one asynchronous
     * apply.
     */
    public AppPrefs() {
      SharedPreferences.Editor editor = prefs.edit();

        // The contains checks read the stored file, not the pending editor, so a key seeded in
        // this constructor is still absent until apply runs.
        if(!prefs.contains("mobileapp.errors.noConnection")){
            editor.putString("mobileapp.errors.noConnection", "No internet connection");
        }
        if(!prefs.contains("general.download.started")){
            editor.putString("general.download.started", "Downloading ...");
        }
        if(!prefs.contains("general.download.finished")){
            editor.putString("general.download.finished", "Download complete");
        }
        if(!prefs.contains("mobileapp.errors.shortcutNotAvailable")){
            editor.putString("mobileapp.errors.shortcutNotAvailable", "Delete this manually.");
        }
        if(!prefs.contains("mobileapp.statuses.loadingSwitches")){
            editor.putString("mobileapp.statuses.loadingSwitches", "Loading list of switches.");
        }
        if(!prefs.contains("mobileapp.titles.switchWidgetConfigurationHeader")){
            editor.putString("mobileapp.titles.switchWidgetConfigurationHeader", "Select the switch");
        }
        if(!prefs.contains("mobileapp.buttons.addWidget")){
            editor.putString("mobileapp.buttons.addWidget", "Add");
        }
        if(!prefs.contains("mobileapp.errors.switchListFailed")){
            editor.putString("mobileapp.errors.switchListFailed", "Unable to retrieve the list.");
        }
        if(!prefs.contains("mobileapp.buttons.logIn")){
            editor.putString("mobileapp.buttons.logIn", "Log in");
        }
        if(!prefs.contains("mobileapp.errors.notLoggedIn")){
            editor.putString("mobileapp.errors.notLoggedIn", "Not logged in.");
        }
        if(!prefs.contains("mobileapp.statuses.noSwitchesFound")){
            editor.putString("mobileapp.statuses.noSwitchesFound", "No switches to chose from.");
        }
        if(!prefs.contains("mobileapp.errors.connectionErrorTryAgain")){
            editor.putString("mobileapp.errors.connectionErrorTryAgain", "Connection error.");
        }
        if(!prefs.contains("mobileapp.titles.clickToExit")){
            editor.putString("mobileapp.titles.clickToExit","Click again to exit.");
        }
        if(!prefs.contains("mobileapp.errors.pinTooShort")){
            editor.putString("mobileapp.errors.pinTooShort", "Incorrect PIN length. Must be 4 digits.");
        }
        if(!prefs.contains("mobileapp.statuses.loadingAreas")){
            editor.putString("mobileapp.statuses.loadingAreas", "Loading list of areas.");
        }
        if(!prefs.contains("mobileapp.statuses.noAreasFound")){
            editor.putString("mobileapp.statuses.noAreasFound", "No areas found.");
        }
        if(!prefs.contains("mobileapp.errors.areaListFailed")){
            editor.putString("mobileapp.errors.areaListFailed", "Failed to load area list.");
        }
        if(!prefs.contains("mobileapp.titles.areaWidgetConfigurationHeader")){
            editor.putString("mobileapp.titles.areaWidgetConfigurationHeader", "Choose an Area.");
        }
        if(!prefs.contains("systems.notifications.reactMessage")){
            editor.putString("systems.notifications.reactMessage", "Do react?");
        }
        if(!prefs.contains("mobileapp.errors.requestError")){
            editor.putString("mobileapp.errors.requestError", "Request error: ");
        }
        if(!prefs.contains("systems.titles.bypassZones")){
            editor.putString("systems.titles.bypassZones", "Bypass zones");
        }
        if(!prefs.contains("mobileapp.errors.areaPgmDisabled")){
            editor.putString("mobileapp.errors.areaPgmDisabled", "Output assigned to this area is no longer enabled");
        }
        if(!prefs.contains("mobileapp.errors.areaPgmUnbound")){
            editor.putString("mobileapp.errors.areaPgmUnbound", "Output no longer assigned to this area.");
        }
        if(!prefs.contains("mobileapp.titles.locationServiceOffTitle")){
            editor.putString("mobileapp.titles.locationServiceOffTitle", "Location");
        }
        if(!prefs.contains("mobileapp.titles.locationServiceOffText")){
            editor.putString("mobileapp.titles.locationServiceOffText", "Location service is Off, turn it on?");
        }
        if(!prefs.contains("mobileapp.buttons.cancel")){
            editor.putString("mobileapp.buttons.cancel", "Cancel");
        }
        if(!prefs.contains("mobileapp.buttons.ok")){
            editor.putString("mobileapp.buttons.ok", "Ok");
        }

        // Until this apply, getString returns "" or the caller's default for every seeded key.
        // apply updates the in-memory map at once and writes to disk in the background.
        editor.apply();
    }

    public static AppPrefs getInstance() {
        return instance;
    }

    public String getDeviceRegistrationId() {
        // Returns "" rather than null when nothing was saved, so callers test for an empty string.
        return prefs.getString("device_registration_id", "");
    }


    public String getOldDeviceRegistrationId() {
        return prefs.getString("old_device_registration_id", "");
    }

    public int getNotificationId() {

        // Reads 0 until setNotificationId has stored a value.
        return prefs.getInt("notificationId", 0);
    }

    /**
     * Passing null here removes the key through SharedPreferences, after which the getter returns
     * "" again.
     */
    public void setDeviceRegistrationId(String deviceRegistrationId) {
        prefs.edit().putString("device_registration_id", deviceRegistrationId).apply();
    }

    public void setGcmTokenSent(boolean gcmTokenSent) {
        prefs.edit().putBoolean("gcm_token_sent", gcmTokenSent).apply();
    }


    public void setNotificationId(int id) {

        prefs.edit().putInt("notificationId", id).apply();
    }



    public void setOldDeviceRegistrationId(String deviceRegistrationId) {
        prefs.edit().putString("old_device_registration_id", deviceRegistrationId).apply();
    }


    /**
     * Ignores a null or empty key and a null value, so unlike the setters it can never remove a
     * key; an empty value is stored as given.
     */
    public void putString(String key, String value) {
        if (key == null || value == null) {
            return;
        }
        if (key.contentEquals("")) {
            return;
        }
        prefs.edit().putString(key, value).apply();
    }

    public String getString(String key) {
        // A missing key and a key saved as "" both come back as "", so callers cannot tell them
        // apart here.
        return prefs.getString(key, "");
    }

    /**
     * A setting, or the given default when it is not present.
     */
    public String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }
}
