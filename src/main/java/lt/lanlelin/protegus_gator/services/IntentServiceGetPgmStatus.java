/*
 * Fetches one PGM output's status through the v2 endpoint for a shortcut or widget and reports it
 * by local broadcast. As in the area service, the id is the first part of a three-part
 * pipe-separated "shortcut_id" key whose second part must be "pgm". On success it refreshes the
 * shortcut when no widget id was given and broadcasts the on and enabled state, icon and ids with
 * widget_type 1. Failures broadcast connection_error, request_error or error, and none of its
 * broadcasts carries a "step" extra.
 */
package lt.lanlelin.protegus_gator.services;

import android.app.IntentService;
import android.content.Intent;

import app.shortcut.ShortcutController;

import api.ApiClient;

import lt.lanlelin.protegus_gator.objects.simplejsonobjects.PgmStatusResult;

import retrofit2.Call;
import retrofit2.Response;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class IntentServiceGetPgmStatus extends IntentService {

    private static final String TAG = "IntentServiceGetPgmStatus";

    private static final String BROADCAST_ACTION = "lt.protegus_gator.BROADCAST";

    public IntentServiceGetPgmStatus() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String key = intent.getStringExtra("shortcut_id");
            // The value is boxed to Integer, and the == 0 test below unboxes it, so it compares
            // the number.
            Integer widgetId = intent.getIntExtra("widget_id", 0);

            // Stays "0" when the key is not three parts; for example "7|pgm" leaves it "0".
            String pgmId = "0";

            // The pipe is escaped because split takes a regex. "7|pgm|x" gives pgmId "7", while
            // "7|area|x" returns without a broadcast.
            String[] parts = key.split("\\|");

            if (parts.length == 3) {
                String id = parts[0];

                // If it isn't the correct format, exit
                if (!parts[1].contentEquals("pgm")) {
                    return;
                }

                pgmId = id;
            }

            logMessage("Getting current status of pgm " + key);
            Response<PgmStatusResult> response = null;

            Call<PgmStatusResult> pgmStatus = ApiClient.getInstance().getPgmStatusV2(pgmId);

            try {
                response = pgmStatus.execute();
            } catch (Exception e) {
                e.getMessage();

                Intent s = new Intent(BROADCAST_ACTION);
                s.putExtra("widget_id", widgetId);
                s.putExtra("shortcut_id", key);
                s.putExtra("connection_error",true);
                LocalBroadcastManager.getInstance(this).sendBroadcast(s);
            }

            try {
                // A null response means execute threw and connection_error has already been
                // broadcast.
                if (response == null) {
                    return;
                }

                if (response.isSuccess()) {
                    logMessage("Pgm status received, updating icon.");
                    PgmStatusResult result = response.body();

                    if(result.isSuccess()) {
                        boolean isOn = result.isOn();
                        boolean isEnabled = result.isEnabled();
                        String name = result.getName();
                        String iconNumber = result.getIcon();
                        Integer pgmIdInt = result.getPgm_id();
                        Integer systemId = result.getSystem_id();

                        // Only shortcuts are refreshed here; widgets with a non-zero id update
                        // from the broadcast.
                        if (widgetId == 0) {
                            ShortcutController shortcut = new ShortcutController(getApplicationContext());

                            String type = "pgm";
                            // Unlike the area service, which always passes false, this passes the
                            // real enabled flag.
                            shortcut.updateShortcut(key, isOn, isEnabled, name, iconNumber, type, pgmIdInt);
                        }

                        Intent s = new Intent(BROADCAST_ACTION);
                        s.putExtra("icon_number", iconNumber);
                        s.putExtra("is_on", isOn);
                        s.putExtra("enabled", isEnabled);
                        s.putExtra("pgm_id", pgmIdInt);
                        s.putExtra("system_id", systemId);
                        s.putExtra("widget_id", widgetId);
                        s.putExtra("shortcut_id", key);
                        // 1 tags PGM results for receivers that share this action; area results
                        // use 2.
                        s.putExtra("widget_type", 1);

                        LocalBroadcastManager.getInstance(this).sendBroadcast(s);
                    }
                    else {
                        Intent s = new Intent(BROADCAST_ACTION);
                        s.putExtra("widget_id", widgetId);
                        s.putExtra("shortcut_id", key);
                        s.putExtra("error", result.getError());
                        LocalBroadcastManager.getInstance(this).sendBroadcast(s);
                    }
                } else {
                    Intent s = new Intent(BROADCAST_ACTION);
                    s.putExtra("widget_id", widgetId);
                    s.putExtra("shortcut_id", key);
                    s.putExtra("request_error",Integer.toString(response.code()));
                    LocalBroadcastManager.getInstance(this).sendBroadcast(s);
                }
            } catch (Exception e) {
                e.getMessage();
            }
        }
    }

    private void logMessage(String message) {
    }
}
