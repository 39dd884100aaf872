/*
 * Asks the server to change the state of one area, using the area id, PIN and requested state
 * taken from the intent, and reports the result as a local broadcast with the action
 * "lt.protegus_gator.BROADCAST". The blocking call runs on the IntentService worker thread. Four
 * outcomes send differently keyed broadcasts: a transport failure, a refused change with failed
 * zones, a refused change with an error text and a non-successful HTTP status. All of them carry
 * the caller's "step".
 */
package lt.lanlelin.protegus_gator.services;

import android.app.IntentService;
import android.appwidget.AppWidgetManager;
import android.content.Intent;

import api.ApiClient;

import lt.lanlelin.protegus_gator.objects.simplejsonobjects.AreaStatusChangeResult;

import retrofit2.Call;
import retrofit2.Response;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class IntentServiceSetAreaStatus extends IntentService {

    /**
     * Debug logging hook, currently does nothing.
     *
     * @param message Log message
     */
    private void log(String message) {
    }

    public IntentServiceSetAreaStatus() {
        super("IntentServiceSetAreaStatus");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // The requested area state travels in the "icon_number" extra; senders must use that
            // key.
            String new_state = intent.getStringExtra("icon_number");
            String shortcut_id = intent.getStringExtra("shortcut_id");
            Integer widget_id = intent.getIntExtra("widget_id", AppWidgetManager.INVALID_APPWIDGET_ID);
            // The area id comes from the "item_id" extra, defaults to 0 and is sent to the server
            // as text.
            Integer area_id = intent.getIntExtra("item_id", 0);
            String area_pin = intent.getStringExtra("area_pin");
            String step = intent.getStringExtra("step");
            Call<AreaStatusChangeResult> setAreaStatus = ApiClient
                    .getInstance()
                    .setAreaStatus(area_id.toString(), area_pin, new_state);

            // Stays null when execute() throws, so the check below ends the work after the
            // connection-error broadcast.
            Response<AreaStatusChangeResult> response = null;

            try {
                // Vykdoma užklausa į serverį.
                response = setAreaStatus.execute();
            } catch (Exception e) {
                // Nepavyko prisijungti prie serverio.
                if (e.getMessage() != null)
                    log(e.getMessage());
                Intent dataIntent = new Intent("lt.protegus_gator.BROADCAST")
                        .putExtra("widget_id", widget_id)
                        .putExtra("shortcut_id", shortcut_id)
                        .putExtra("step", step)
                        .putExtra("connection_error", true);
                LocalBroadcastManager.getInstance(this).sendBroadcast(dataIntent);
            }

            if (response == null) return;

            try {
                if (response.isSuccess()) {
                    AreaStatusChangeResult setAreaStatusChangeResult = response.body();
                    if (setAreaStatusChangeResult.isSuccess()) {
                        log("success");
                        // Create data Intent.
                        Intent dataIntent = new Intent("lt.protegus_gator.BROADCAST");
                        // Success and both refusal broadcasts carry only step and their own keys.
                        // Only the connection and HTTP failure broadcasts also carry widget_id and
                        // shortcut_id.
                        dataIntent.putExtra("step", step);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(dataIntent);
                    } else {
                        // failed_zones is JSON text. Anything other than exactly "[]" is sent to
                        // the receiver under "area_failed_zones" instead of an error text.
                        String failed_zones = setAreaStatusChangeResult.getFailedZones();
                        if (!failed_zones.contentEquals("[]")) {
                            Intent dataIntent = new Intent("lt.protegus_gator.BROADCAST")
                                    .putExtra("step", step)
                                    .putExtra("area_failed_zones", failed_zones);
                            LocalBroadcastManager.getInstance(this).sendBroadcast(dataIntent);
                        } else {
                            log("Failed to change Area status. " + setAreaStatusChangeResult.getError());
                            Intent dataIntent = new Intent("lt.protegus_gator.BROADCAST");
                            dataIntent.putExtra("error", setAreaStatusChangeResult.getError());
                            dataIntent.putExtra("step", step);
                            LocalBroadcastManager.getInstance(this).sendBroadcast(dataIntent);
                        }
                    }
                } else {
                    // request_error holds the HTTP status code as text, for example "403".
                    Intent dataIntent = new Intent("lt.protegus_gator.BROADCAST")
                            .putExtra("widget_id", widget_id)
                            .putExtra("shortcut_id", shortcut_id)
                            .putExtra("step", step)
                            .putExtra("request_error", Integer.toString(response.code()));
                    LocalBroadcastManager.getInstance(this).sendBroadcast(dataIntent);
                    log("Request failed");
                }
            } catch (Exception e) {
                // Errors while reading the body are only logged, so no broadcast is sent for them.
                if (e.getMessage() != null)
                    log(e.getMessage());
            }
        }
    }
}
