/*
 * Fetches the switch list from the server with a blocking call on the IntentService worker thread
 * and reports the outcome as a local broadcast with the action "lt.protegus_gator.SWITCH_LIST". A
 * successful answer carries the switches in the "list" extra. An answer whose own success flag is
 * false carries "error_not_logged_in" instead, so receivers tell the two cases apart by which
 * extra is present.
 */
package lt.lanlelin.protegus_gator.services;

import android.app.IntentService;
import android.content.Intent;

import api.ApiClient;

import lt.lanlelin.protegus_gator.objects.simplejsonobjects.GetSwitchListResult;

import retrofit2.Call;
import retrofit2.Response;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class IntentServiceGetSwitchList extends IntentService {

    /**
     * Debug logging hook, currently does nothing.
     * @param message Log message
     */
    private void log(String message) {
    }

    public IntentServiceGetSwitchList() {
        super("IntentServiceGetSwitchList");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            log("Begin");
            Call<GetSwitchListResult> getSwitchList = ApiClient
                    .getInstance()
                    .getSwitchListV2();

            try {
                // execute() blocks, which is allowed here because onHandleIntent runs off the main
                // thread. When the HTTP status is not successful or the call throws, no broadcast
                // is sent at all.
                Response<GetSwitchListResult> response = getSwitchList.execute();

                if (response.isSuccess()) {
                    log("Switches received.");
                    GetSwitchListResult switchListResult = response.body();
                    if (switchListResult.isSuccess()) {
                        log("Is a success");
                        // Create data Intent.
                        Intent dataIntent = new Intent("lt.protegus_gator.SWITCH_LIST");
                        dataIntent.putExtra("list", switchListResult.getSwitches());
                        LocalBroadcastManager.getInstance(this).sendBroadcast(dataIntent);
                    } else {
                        log("Is a failure");
                        Intent dataIntent = new Intent("lt.protegus_gator.SWITCH_LIST");
                        dataIntent.putExtra("error_not_logged_in", switchListResult.getLoggedIn());
                        LocalBroadcastManager.getInstance(this).sendBroadcast(dataIntent);
                    }

                }
            } catch (Exception e) {
                String serverError = e.getMessage();
            }
        }
    }

}
