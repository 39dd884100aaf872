/*
 * Asks the server to turn one switch on or off and broadcasts the resulting state of the switch
 * with the action "lt.protegus_gator.BROADCAST". The system id, switch id, desired state and the
 * widget and shortcut ids come from the intent extras, and these ids are echoed back in the
 * broadcasts. The blocking request runs on the IntentService worker thread. A transport failure, a
 * refused command and a non-successful HTTP status each send their own broadcast.
 */
package lt.lanlelin.protegus_gator.services;

import android.app.IntentService;
import android.appwidget.AppWidgetManager;
import android.content.Intent;

import api.ApiClient;

import json.JsonMapper;

import lt.lanlelin.protegus_gator.objects.simplejsonobjects.SetSwitchStatusResult;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class IntentServiceSetSwitchStatus extends IntentService {

    /**
     * Debug logging hook, currently does nothing.
     * @param message Log message
     */
    private void log(String message) {
    }

    public IntentServiceSetSwitchStatus() {
        super("IntentServiceSetSwitchStatus");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // Get shortcut ID
            String shortcut_id = intent.getStringExtra("shortcut_id");
            Boolean is_on = intent.getBooleanExtra("is_on", false);
            Integer pgm_id = intent.getIntExtra("pgm_id", 0);
            Integer system_id = intent.getIntExtra("system_id", 0);
            Integer widget_id = intent.getIntExtra("widget_id", AppWidgetManager.INVALID_APPWIDGET_ID);
            // widget_type is not sent to the server; it is only passed back in the success
            // broadcast.
            int widget_type = intent.getIntExtra("widget_type", 0);

            // The desired state is sent as an integer, 1 for on and 0 for off, so a missing
            // "is_on" extra requests off.
            Call<SetSwitchStatusResult> setSwitchStatus = ApiClient
                    .getInstance()
                    .setSwitchStatusV2(system_id.toString(), pgm_id, is_on ? 1 : 0);

            // Stays null when execute() throws, so the check below stops processing after the
            // connection-error broadcast.
            Response<SetSwitchStatusResult> response = null;

            try {
                // Vykdoma užklausa į serverį.
                response = setSwitchStatus.execute();
            } catch (Exception e) {
                // Nepavyko prisijungti prie serverio.
                log(e.getMessage());
                Intent dataIntent = new Intent("lt.protegus_gator.BROADCAST")
                        .putExtra("widget_id", widget_id)
                        .putExtra("shortcut_id", shortcut_id)
                        .putExtra("connection_error", true);
                LocalBroadcastManager.getInstance(this).sendBroadcast(dataIntent);
            }

            if (response == null) return;

            try {
                if (response.isSuccess()) {
                    // Jeigu pavyko prisijungti.
                    SetSwitchStatusResult switchStatusResult = response.body();
                    if (switchStatusResult.isSuccess()) {
                        // Jeigu komandos leidimas sėkmingas.
                        log("success");

                        // First unpack the programm from the JSON object
                        // it is encoded into and get icon number,pgm state
                        String pgm_json = JsonMapper.toJson(switchStatusResult.getPgm());
                        // The pgm object is turned back into JSON text and parsed again so its
                        // fields can be read by name. Its state fields are integers in which 1
                        // means true: "on": 1 gives is_on true, and "enabled": 0 gives enabled
                        // false.
                        JSONObject obj = new JSONObject(pgm_json);
                        Integer is_on_int = obj.getInt("on");
                        Integer icon_number = obj.getInt("icon_number");
                        Integer enabled_int = obj.getInt("enabled");

                        // Create data Intent.
                        Intent dataIntent = new Intent("lt.protegus_gator.BROADCAST")
                                .putExtra("icon_number", icon_number)
                                .putExtra("is_on", is_on_int == 1)
                                .putExtra("enabled", enabled_int == 1)
                                .putExtra("pgm_id", pgm_id)
                                .putExtra("system_id", system_id)
                                .putExtra("shortcut_id", shortcut_id)
                                .putExtra("widget_id", widget_id)
                                .putExtra("widget_type", widget_type);
                        // The broadcast reports the state the server returned, not the state that
                        // was requested.
                        LocalBroadcastManager.getInstance(this).sendBroadcast(dataIntent);

                    } else {
                        // Something went wrong or an error was detected.
                        log("Failed to change PGM status. "
                                + (switchStatusResult.getErrors().length > 0 ? switchStatusResult.getErrors()[0] : ""));
                        // Unlike the connection and HTTP failure broadcasts, this failure
                        // broadcast carries no widget_id.
                        Intent dataIntent = new Intent("lt.protegus_gator.BROADCAST")
                                .putExtra("pgm_id", pgm_id)
                                .putExtra("system_id", system_id)
                                .putExtra("shortcut_id", shortcut_id);
                        // getErrors() is an array of arrays, and only the first text of the first
                        // group is sent. When either level is empty, the broadcast goes out
                        // without an "error" extra.
                        int len = switchStatusResult.getErrors().length;
                        if (len > 0 && switchStatusResult.getErrors()[0].length > 0)
                            dataIntent.putExtra("error", switchStatusResult.getErrors()[0][0]);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(dataIntent);
                    }
                } else {
                    // Failed to connect. Server said response negative.
                    Intent dataIntent = new Intent("lt.protegus_gator.BROADCAST")
                            .putExtra("widget_id", widget_id)
                            .putExtra("shortcut_id", shortcut_id)
                            .putExtra("request_error", Integer.toString(response.code()));
                    // request_error holds the HTTP status code as text.
                    LocalBroadcastManager.getInstance(this).sendBroadcast(dataIntent);
                    log("Request failed");
                    // TODO: Add error message about failed connection.
                }
            } catch (Exception e) {
                // Failed to process the response.
                log(e.getMessage());
            }
        }
    }
}
