/*
 * Handles push-token work in a WorkManager background job. enqueueRegistration schedules a
 * one-time run. doWork reads an action name stored under "fcm-actions" in the SwitchWidget
 * preferences and then re-registers the token, re-registers and uploads it, or only uploads it.
 * AppPrefs holds both the current and the previous token, and the previous one goes with each
 * upload. A successful upload marks the token as sent and stores it as the new previous token.
 */
package lt.lanlelin.protegus_gator.services;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import lt.lanlelin.protegus_gator.AppContext;
import lt.lanlelin.protegus_gator.objects.simplejsonobjects.UpdatePushTokenResult;

import retrofit2.Response;

import app.shortcut.AppPrefs;

import util.AppLog;
import api.ApiClient;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

public class IntentServiceGCMRegistration extends Worker {

    private static final String TAG = "GCMRegistration";

    public IntentServiceGCMRegistration(Context context, WorkerParameters params) {
        super(context, params);
    }

    /**
     * Each call enqueues a new request with no uniqueness or constraints, so repeated calls run
     * the job repeatedly.
     */
    public static void enqueueRegistration(Context context) {
        WorkRequest workRequest =
                new OneTimeWorkRequest.Builder(IntentServiceGCMRegistration.class)
                        .build();
        WorkManager.getInstance(context).enqueue(workRequest);
    }

    /**
     * Picks the token to keep: the freshly delivered "new-fcm-token" preference when present,
     * otherwise the existing registration id. When sendToServer is true it also uploads the token,
     * but only if the user is logged in.
     */
    private void registerToGcm(boolean sendToServer) {
        String savedToken = "";

        // The flag is cleared first so it stays false unless sendPushToken later succeeds.
        AppPrefs.getInstance().setGcmTokenSent(false);

        // Copies the current id into the old-id slot before it is overwritten, so the upload can
        // name the token being replaced.
        saveStoredToken();

        try {
            logStatus("Register to GCM " + (sendToServer ? "Su siuntimu" : "Be siuntimo"));

            SharedPreferences mainPrefs = getApplicationContext().getSharedPreferences("lt.lanlelin.protegus_gator.SwitchWidget", Context.MODE_PRIVATE);
            String token = mainPrefs.getString("new-fcm-token", "");

            if(token.isEmpty()) {
                token = AppPrefs.getInstance().getDeviceRegistrationId();
            }

            // When both sources are empty the method returns here and skips the final write, so
            // the stored id keeps its value.
            if(token.isEmpty()) {
                logStatus("Token tuscias todel nieko nesaugom.");
                return;
            }

            logStatus("Nustatom token " + token);
            AppPrefs.getInstance().setDeviceRegistrationId(token);

            logMessage("GCM Registration Token: " + token);

            if(sendToServer) {
                if(AppContext.getInstance().isLoggedIn()) {
                    sendPushToken(token);
                }
                else {
                    logStatus("Negalime siusti tokeno, nes vartotojas neprisijunges");
                }
            }

            // Reached only when nothing threw; after an exception savedToken stays "" and the
            // write below clears the registration id.
            savedToken = token;
        }
        catch (Exception e) {
            logMessage("Failed to complete token refresh " + e.getCause());
        }

        AppPrefs.getInstance().setDeviceRegistrationId(savedToken);
    }

    /**
     * Uploads pushToken together with the stored old id. Only a successful HTTP response whose
     * body also reports success sets the sent flag and stores pushToken as the old id, so later
     * uploads name it as the token being replaced.
     */
    private void sendPushToken(String pushToken) {
        try {
            logMessage("Send FCM token [Param1:" + AppPrefs.getInstance().getDeviceRegistrationId() + "] [Param2:" + pushToken + "]");
            logStatus("Siunciam nauja token "+pushToken);
            Response<UpdatePushTokenResult> response = ApiClient.getInstance().updatePushTokenAngular(pushToken, AppPrefs.getInstance().getOldDeviceRegistrationId()).execute();

            if(response.isSuccess()) {
                UpdatePushTokenResult result = response.body();

                if(result != null) {
                    logMessage("status " + result.isSuccess());
                    if(result.isSuccess()) {
                        AppPrefs.getInstance().setGcmTokenSent(true);
                        AppPrefs.getInstance().setOldDeviceRegistrationId(pushToken);
                    }
                }
            } else {
                logStatus("Gavom klaida "+response.errorBody().toString());
                AppLog.log(false, TAG, response.errorBody().toString());
            }
        }
        catch (Exception e) {
            logMessage(e.toString());
            logStatus("Isvis gavom exception "+e.toString());
        }
    }

    /**
     * Only a non-empty id is copied, so an empty current id never wipes an old id that was stored
     * earlier.
     */
    private void saveStoredToken() {
        String storedToken = AppPrefs.getInstance().getDeviceRegistrationId();

        if(!storedToken.isEmpty()) {
            AppPrefs.getInstance().setOldDeviceRegistrationId(storedToken);
        }
    }

    private void logStatus(String status) {
    }

    private void logMessage(String message) {
    }

    @Override
    public Result doWork() {
        runRegistrationAction();
        return Result.success();
    }

    protected void runRegistrationAction() {
        logMessage("Service GCM register started...");
        // -1 marks an unrecognised action, and the second switch has no case for it, so nothing
        // runs.
        int action = -1;

        try {
            SharedPreferences mainPrefs = getApplicationContext().getSharedPreferences("lt.lanlelin.protegus_gator.SwitchWidget", Context.MODE_PRIVATE);

            String actionString = mainPrefs.getString("fcm-actions", "");

            if(actionString == null) {
                logMessage("Action is null");
                return;
            }

            // Maps the stored action name to a numeric code: "action_send_token" gives 2, while an
            // empty or unknown string gives -1.
            switch (actionString) {
                case "action_register_to_gcm":
                    action = 0;
                    break;
                case "action_register_to_gcm_and_send_token":
                    action = 1;
                    break;
                case "action_send_token":
                    action = 2;
                    break;
                default:
                    action = -1;
            }

            switch (action) {
                case 0:
                    registerToGcm(false);
                    break;
                case 1:
                    registerToGcm(true);
                    break;
                case 2:
                    // Sends the current token when there is one; otherwise falls back to the
                    // stored old token.
                    if(AppPrefs.getInstance().getDeviceRegistrationId().contentEquals("")) {
                        sendPushToken(AppPrefs.getInstance().getOldDeviceRegistrationId());
                    } else {
                        sendPushToken(AppPrefs.getInstance().getDeviceRegistrationId());
                    }
                    break;
            }
        } catch (Exception ex) {
            if(ex.getMessage() != null) {
                logMessage(ex.getMessage());
            }
            else {
                logMessage("Nepavyko atlikti veiksmo su GCM tokenu ir nebuvo klaidos teksto.");
            }
        }
    }
}
