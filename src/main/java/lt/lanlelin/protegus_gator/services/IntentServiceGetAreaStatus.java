/*
 * Looks up one area's status for a shortcut or widget and reports it by local broadcast. The area
 * id comes from the "shortcut_id" extra, a pipe-separated key whose first part is the id and whose
 * second part must be "area". On success it refreshes the home-screen shortcut (only when no
 * widget id was given) and broadcasts the status flags with widget_type 2. Failures broadcast
 * connection_error, request_error or error, each carrying the caller's "step".
 */
package lt.lanlelin.protegus_gator.services;

import android.app.IntentService;
import android.content.Intent;

import app.shortcut.ShortcutController;

import api.ApiClient;

import lt.lanlelin.protegus_gator.objects.simplejsonobjects.AreaStatusResult;

import retrofit2.Call;
import retrofit2.Response;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class IntentServiceGetAreaStatus extends IntentService {

    private static final String TAG = "IntentServiceGetAreaStatus";

    private static final String BROADCAST_ACTION = "lt.protegus_gator.BROADCAST";

    public IntentServiceGetAreaStatus() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent == null) {
            return;
        }

        // The key is required, because split is called on it directly below.
        String key = intent.getStringExtra("shortcut_id");
        int widgetId = intent.getIntExtra("widget_id", 0);
        String waitingStep = intent.getStringExtra("step");

        // Stays "0" when the key does not split into exactly three parts, and the request then
        // asks for area "0".
        String areaId = "0";

        // split takes a regex, so the pipe must be escaped. "42|area|x" gives ["42","area","x"]
        // and areaId "42", while "42|pgm|x" returns without any broadcast.
        String[] parts = key.split("\\|");

        if (parts.length == 3) {
            String id = parts[0];

            // If it isn't the correct format, exit
            if (!parts[1].contentEquals("area")) {
                return;
            }

            areaId = id;
        }

        logMessage("Getting current status of area " + key);
        Response<AreaStatusResult> response = null;

        Call<AreaStatusResult> areaStatus = ApiClient.getInstance().getAreaStatus(areaId);
        try {
            response = areaStatus.execute();
        } catch (Exception e) {
            e.getMessage();

            Intent s = new Intent(BROADCAST_ACTION);
            s.putExtra("widget_id", widgetId);
            s.putExtra("shortcut_id", key);
            s.putExtra("step",waitingStep);
            s.putExtra("connection_error",true);
            LocalBroadcastManager.getInstance(this).sendBroadcast(s);
        }

        try {
            // The response is null only when execute threw, and in that case the connection_error
            // broadcast has already been sent.
            if (response == null) {
                return;
            }

            if (response.isSuccess()) {
                logMessage("Area status received, updating icon.");
                AreaStatusResult result = response.body();

                if(result.isSuccess()) {
                    String areaName = result.getName();
                    Integer systemId = result.getSystem_id();
                    Integer areaIdNum = result.getArea_id();
                    String iconNumber = result.getStatus();

                    // A widgetId of 0, the default when the extra is missing, means the request
                    // came from a shortcut, so the shortcut icon and label are updated here;
                    // widgets get their update from the broadcast alone.
                    if (widgetId == 0) {
                        ShortcutController shortcut = new ShortcutController(getApplicationContext());
                        shortcut.updateShortcut(key, result.isAlarmed(), false, areaName, iconNumber, "area", areaIdNum);
                    }

                    Intent s = new Intent(BROADCAST_ACTION);
                    s.putExtra("area_id",areaIdNum);
                    s.putExtra("system_id",systemId);
                    s.putExtra("widget_id", widgetId);
                    s.putExtra("shortcut_id", key);
                    s.putExtra("icon_number", iconNumber);
                    // 2 tags area results for receivers that share this action; the PGM service
                    // sends 1.
                    s.putExtra("widget_type", 2);
                    s.putExtra("ask_for_pin", result.isAsk_for_pin());
                    s.putExtra("no_stay_sleep_buttons", result.isNo_stay_sleep());
                    s.putExtra("step",waitingStep);
                    s.putExtra("area_alarmed", result.isAlarmed());
                    s.putExtra("can_react",result.isReact());
                    s.putExtra("app_password",result.isUsePassword());
                    // These two values arrive as integers and are turned into booleans, where 1
                    // means true and any other value means false.
                    s.putExtra("area_bound_to_pgm",result.isAreaBoundToPgm() == 1);
                    s.putExtra("pgm_enabled",result.isPgmEnabled() == 1);

                    LocalBroadcastManager.getInstance(this).sendBroadcast(s);
                } else {
                    logMessage("Failed to get area status. " + result.getError());
                    // Unlike the HTTP-error broadcast, this one carries no widget_id or
                    // shortcut_id, so receivers can match it only by step.
                    Intent s = new Intent(BROADCAST_ACTION);
                    s.putExtra("error", result.getError());
                    s.putExtra("step",waitingStep);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(s);
                }
            } else {
                Intent s = new Intent(BROADCAST_ACTION);
                s.putExtra("widget_id", widgetId);
                s.putExtra("shortcut_id", key);
                s.putExtra("step",waitingStep);
                s.putExtra("request_error",Integer.toString(response.code()));
                LocalBroadcastManager.getInstance(this).sendBroadcast(s);
            }
        } catch (Exception e) {
            // Any other exception, such as one from a null body, is reported as the generic "App
            // error".
            logMessage(e.getMessage());
            Intent s = new Intent(BROADCAST_ACTION);
            s.putExtra("error", "App error");
            s.putExtra("step",waitingStep);
            LocalBroadcastManager.getInstance(this).sendBroadcast(s);
        }
    }

    private void logMessage(String message) {
    }
}
