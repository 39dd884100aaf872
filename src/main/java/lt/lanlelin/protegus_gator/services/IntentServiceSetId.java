/*
 * Registers this device with the server by sending its Android ID together with a short list of
 * "name:value" settings. When the server accepts it, the ID is marked as sent in AppContext.
 * start() enqueues the work, and onHandleWork runs it on a background thread with a blocking call.
 * Every failure is only logged, which leaves the sent flag unset.
 */
package lt.lanlelin.protegus_gator.services;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.JobIntentService;

import lt.lanlelin.protegus_gator.AppContext;
import lt.lanlelin.protegus_gator.objects.simplejsonobjects.SetIdResult;

import retrofit2.Call;
import retrofit2.Response;

import api.ApiClient;

public class IntentServiceSetId extends JobIntentService {

    /**
     * Debug logging hook, currently does nothing.
     * @param message Log message
     */
    private void log(String message) {
    }

    public static void start(Context context, Intent intent) {
        // Job id 3 must stay the same for every enqueue of this class and must differ from the
        // other job services, which use 2 and 4.
        JobIntentService.enqueueWork(
                context, IntentServiceSetId.class, 3, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        registerDeviceId(intent);
    }

    /**
     * Handle intent.
     * @param intent work intent
     */
    protected void registerDeviceId(Intent intent) {
        if (intent != null) {

            log("Siunciamas irenginio ID...");
            // Nusiunčiamas irenginio ID į serverį.
            String android_id = Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            log("ID yra : " + android_id);
            // Send device ID to server

            String[] settings;
            // Shortcut support is reported as available from API 25 (N_MR1) onward, the level
            // where the platform shortcut API was added.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                settings = new String[]{"shortcuts_supported:yes", "device_type:android"};
            } else {
                settings = new String[]{"shortcuts_supported:no", "device_type:android"};
            }

            Call<SetIdResult> registerUserId = ApiClient
                    .getInstance()
                    .setDeviceId(android_id, settings);
            try {
                Response<SetIdResult> response = registerUserId.execute();

                if (response.isSuccess()) {
                    // Is a success
                    SetIdResult setId = response.body();
                    if (setId.isSuccess()) {
                        // AppContext.getInstance() may return null, so the flag is set only when
                        // an instance exists; otherwise the accepted ID leaves no record.
                        if (AppContext.getInstance() != null) {
                            AppContext.getInstance().setDeviceIdSent(true);
                        }
                        log("Irenginio ID sekmingai nusiustas.");
                    } else {
                        log("Irenginio ID nebuvo priimtas.");
                    }
                } else {
                    log("Nepavyko nusiusti irenginio ID. Nepavyko uzklausa.");
                }
            } catch (Exception e) {
                if (e.getMessage() == null) {
                    log("Nepavyko nusiusti irenginio ID. Klaidos teksto nera.");
                } else {
                    log("Nepavyko nusiusti irenginio ID: " + e.getMessage());
                }
            }
        }
    }
}
