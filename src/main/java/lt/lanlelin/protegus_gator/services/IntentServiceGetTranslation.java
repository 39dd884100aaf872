/*
 * Downloads the translated texts for a fixed set of keys in one request and stores each under its
 * own key in AppPrefs, so other code can read them later without a network call. start() only
 * enqueues the job, and onHandleWork carries it out on a background thread; the content of the
 * intent is not used. Any failure is logged with AppLog and leaves the stored texts as they were.
 */
package lt.lanlelin.protegus_gator.services;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import app.shortcut.AppPrefs;

import api.ApiClient;

import util.AppLog;

import lt.lanlelin.protegus_gator.objects.simplejsonobjects.TranslationResult;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class IntentServiceGetTranslation extends JobIntentService {

    public static void start(Intent intent, Context context) {
        // JobIntentService needs the same job id for every enqueue of one service class, and ids
        // must not clash between job services. This class uses 2, while IntentServiceSetId uses 3
        // and IntentServiceGetSwitchIcons uses 4.
        JobIntentService.enqueueWork(
                context, IntentServiceGetTranslation.class, 2, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        runTranslationFetch(intent);
    }

    protected void runTranslationFetch(Intent intent) {
        fetchTranslations();
    }

    /**
     * Fetch translations and save them to prefs
     */
    private void fetchTranslations() {
        AppLog.log(false, "ISGetTranslations", "Gaunami vertimai...");
        // Only the keys listed here are requested and saved, so a new text must be added to this
        // array before it can be fetched.
        String[] keys = new String[] {
                "mobileapp.errors.noConnection",
                "general.download.started",
                "general.download.finished",
                "mobileapp.errors.shortcutNotAvailable",
                "mobileapp.statuses.loadingSwitches",
                "mobileapp.titles.switchWidgetConfigurationHeader",
                "mobileapp.buttons.addWidget",
                "mobileapp.errors.switchListFailed",
                "mobileapp.buttons.logIn",
                "mobileapp.errors.notLoggedIn",
                "mobileapp.statuses.noSwitchesFound",
                "mobileapp.errors.connectionErrorTryAgain",
                "mobileapp.titles.clickToExit",
                "mobileapp.errors.pinTooShort",
                "mobileapp.statuses.loadingAreas",
                "mobileapp.statuses.noAreasFound",
                "mobileapp.titles.areaWidgetConfigurationHeader",
                "mobileapp.errors.areaListFailed",
                "systems.notifications.reactMessage",
                "mobileapp.errors.requestError",
                "systems.titles.bypassZones",
                "mobileapp.errors.areaPgmDisabled",
                "mobileapp.errors.areaPgmUnbound",
                "mobileapp.buttons.cancel",
                "mobileapp.buttons.ok",
                "mobileapp.titles.locationServiceOffTitle",
                "mobileapp.titles.locationServiceOffText"
        };

        Call<TranslationResult> getTranslations = ApiClient
                .getInstance()
                .getMultiTranslations(keys);
        Response<TranslationResult> response;

        try {
            response = getTranslations.execute();
            if (response.isSuccess()) {
                TranslationResult translationResult = response.body();
                if (translationResult.isSuccess()) {
                    // The translations arrive as JSON text that maps each key to its translated
                    // text, and they are parsed here before lookup.
                    JSONObject translations = new JSONObject(translationResult.getTranslations());

                    // Store each translation under its key; a key the answer lacks keeps its text
                    for (int i = 0; i < keys.length; i++) {
                        String key = keys[i];
                        if (!translations.has(key)) continue;
                        String translation = translations.getString(key);

                        // Each value overwrites any earlier text stored under the same key.
                        AppPrefs.getInstance().putString(key, translation);
                    }
                } else {
                    AppLog.log(false, "ISGetTranslations", "Kazkodel nepavyko gauti vertimu. Atsakymas neigiamas.");
                }
            } else {
                String errorbody = response.errorBody().toString();
                AppLog.log(false, "ISGetTranslations", "Nepavyko gauti vertimu: " + errorbody);
            }

        } catch (Exception e) {
            AppLog.log(false, "ISGetTranslations", e.toString());
        }

        // Logged whether or not the fetch worked, and marks the end of the job.
        AppLog.log(false, "ISGetTranslations", "Baigta");

    }

}
