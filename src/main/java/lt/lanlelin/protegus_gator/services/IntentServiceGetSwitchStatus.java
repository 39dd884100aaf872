/*
 * Asks the server for the current state of one switch, named by the "shortcut_id" extra, and
 * publishes the result as a local broadcast with the action "lt.protegus_gator.BROADCAST". The
 * request runs synchronously on the IntentService worker thread. A transport failure, a server
 * answer with a false success flag and a non-successful HTTP status each send their own broadcast,
 * keyed "connection_error", "error" or "request_error". On success, a request without a widget id
 * first updates the shortcut through ShortcutController, and then the state is broadcast.
 */
package lt.lanlelin.protegus_gator.services;

import android.app.IntentService;
import android.appwidget.AppWidgetManager;
import android.content.Intent;

import app.shortcut.ShortcutController;

import api.ApiClient;

import lt.lanlelin.protegus_gator.objects.simplejsonobjects.SwitchStatusResult;

import retrofit2.Call;
import retrofit2.Response;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class IntentServiceGetSwitchStatus extends IntentService {

    /**
     * Debug logging hook, currently does nothing.
     * @param message Log message
     */
    private void log(String message) {
    }

    public IntentServiceGetSwitchStatus() {
        super("IntentServiceGetSwitchStatus");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // Get shortcut ID
            String shortcut_id = intent.getStringExtra("shortcut_id");
            // widget_id stays AppWidgetManager.INVALID_APPWIDGET_ID when the caller sent none, and
            // that value later selects the shortcut update.
            Integer widget_id = intent.getIntExtra("widget_id", AppWidgetManager.INVALID_APPWIDGET_ID);

            // The id is expected as three '|'-separated parts, so "12|switch|x" gives switch_id
            // "12". A three-part id whose middle part is not "switch" ends the work without any
            // broadcast, and any other part count leaves switch_id at "0".
            String[] parts = shortcut_id.split("\\|");
            String switch_id = "0";
            if (parts.length == 3) {
                switch_id = parts[0];
                if (!parts[1].contentEquals("switch")) return;
            }

            // Sukuriamas į serverio pusę orientuotas užklausimas
            // gauti jungiklio esamą būseną.
            log("Getting current status of switch " + shortcut_id);

            Call<SwitchStatusResult> getSwitchStatus = ApiClient
                    .getInstance()
                    .getSwitchStatusV2(switch_id);

            // Kept null when execute() throws, so the check below stops processing once the
            // connection-error broadcast has gone out.
            Response<SwitchStatusResult> response = null;

            try {
                // Vykdoma užklausa į serverį.
                response = getSwitchStatus.execute();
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

            // Errors while reading the body are only logged, so no broadcast is sent for them.
            try {
                if (response.isSuccess()) {
                    log("Status received, updating icon.");
                    SwitchStatusResult switchStatusResult = response.body();
                    if (switchStatusResult.isSuccess()) {
                        boolean isOn = switchStatusResult.isOn();
                        boolean enabled = switchStatusResult.isEnabled();
                        String name = switchStatusResult.getName();
                        String icon = switchStatusResult.getIcon();
                        Integer pgm_id = switchStatusResult.getPgm_id();
                        Integer system_id = switchStatusResult.getSystem_id();

                        // Only requests without a widget id refresh the shortcut itself; widget
                        // requests get the broadcast alone.
                        if (widget_id == AppWidgetManager.INVALID_APPWIDGET_ID) {
                            ShortcutController shortcutController = new ShortcutController(getApplicationContext());
                            shortcutController.updateShortcut(shortcut_id, isOn, enabled, name, icon, "switch", pgm_id);
                        }

                        // Create data Intent.
                        Intent dataIntent = new Intent("lt.protegus_gator.BROADCAST")
                                .putExtra("icon_number", icon)
                                .putExtra("is_on", isOn)
                                .putExtra("enabled", enabled)
                                .putExtra("pgm_id", pgm_id)
                                .putExtra("system_id", system_id)
                                .putExtra("widget_id", widget_id)
                                .putExtra("shortcut_id", shortcut_id)
                                .putExtra("widget_type", 0);
                        // Here icon_number is the String from the result, while
                        // IntentServiceSetSwitchStatus puts an Integer under the same key, so
                        // receivers must read the extra by the type its sender used. This service
                        // always sends widget_type 0.
                        LocalBroadcastManager.getInstance(this).sendBroadcast(dataIntent);

                    } else {
                        // True failure (server responded with [success]=false
                        Intent dataIntent = new Intent("lt.protegus_gator.BROADCAST")
                                .putExtra("widget_id", widget_id)
                                .putExtra("shortcut_id", shortcut_id)
                                .putExtra("error", switchStatusResult.getError());
                        LocalBroadcastManager.getInstance(this).sendBroadcast(dataIntent);
                    }
                } else {
                    // Failed to connect. Server said response negative.
                    Intent dataIntent = new Intent("lt.protegus_gator.BROADCAST")
                            .putExtra("widget_id", widget_id)
                            .putExtra("shortcut_id", shortcut_id)
                            .putExtra("request_error", Integer.toString(response.code()));
                    // request_error holds the HTTP status code as text, for example "500".
                    LocalBroadcastManager.getInstance(this).sendBroadcast(dataIntent);
                }
            } catch (Exception e) {
                // Failed to process the response.
                log(e.getMessage());
            }
        }
    }
}
