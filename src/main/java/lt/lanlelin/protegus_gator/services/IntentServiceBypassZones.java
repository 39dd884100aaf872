/*
 * Runs a zone-bypass request on the IntentService worker thread and reports the outcome by local
 * broadcast. The system, area, PIN and zone list come from the intent extras and are sent through
 * bypassZones. One broadcast then goes out on BROADCAST_ACTION with a connection error, an HTTP
 * code, an API error text or a plain success. Each broadcast is tagged with the caller's "step" so
 * the receiver can match it to its pending action.
 */
package lt.lanlelin.protegus_gator.services;

import android.app.IntentService;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import lt.lanlelin.protegus_gator.objects.simplejsonobjects.ZoneBypassResult;

import retrofit2.Call;
import retrofit2.Response;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import api.ApiClient;

public class IntentServiceBypassZones extends IntentService {

    private static final String TAG = "IntentServiceBypassZones";

    /**
     * The status services use the same action string, so receivers tell these messages apart by
     * their extras rather than by the action.
     */
    private static final String BROADCAST_ACTION = "lt.protegus_gator.BROADCAST";

    public IntentServiceBypassZones() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // Missing ids fall back to 0 instead of failing.
            int systemId = intent.getIntExtra("system_id", 0);
            int areaId = intent.getIntExtra("area_id", 0);
            String bypassCode = intent.getStringExtra("area_pin");
            String waitingStep = intent.getStringExtra("step");

            // Callers must supply this extra, because the loop below iterates the list directly.
            ArrayList<String> zonesToBypassString = intent.getStringArrayListExtra("zones_to_bypass");

            Map<String,String> zonesToBypass = new HashMap<>();
            for(String zone : zonesToBypassString) {
                // Each zone id becomes a form field set to "on", so ["12","15"] gives 12=on&15=on
                // in the request body.
                zonesToBypass.put(zone,"on");
            }

            Response<ZoneBypassResult> response = null;

            Call<ZoneBypassResult> call = ApiClient.getInstance().bypassZones(systemId, areaId,bypassCode,zonesToBypass);

            try {
                // execute() blocks, which fits here because onHandleIntent runs off the main
                // thread.
                response = call.execute();
            } catch (Exception e) {
                logMessage(e.getMessage());

                Intent s = new Intent(BROADCAST_ACTION);
                s.putExtra("step",waitingStep);
                s.putExtra("connection_error",true);
                LocalBroadcastManager.getInstance(this).sendBroadcast(s);
            }

            try {
                // A null response means the call threw and the connection_error broadcast has
                // already gone out.
                if (response == null) {
                    return;
                }

                if (response.isSuccess()) {
                    ZoneBypassResult result = response.body();

                    Intent s = new Intent(BROADCAST_ACTION);
                    s.putExtra("step",waitingStep);
                    // A broadcast with no "error" extra tells the receiver the bypass completed.
                    if(!result.isSuccess()) {
                        s.putExtra("error",result.getError());
                    }
                    LocalBroadcastManager.getInstance(this).sendBroadcast(s);
                }
                else {
                    Intent s = new Intent(BROADCAST_ACTION);
                    s.putExtra("step",waitingStep);
                    // The HTTP status is sent as a string, so 500 becomes "500".
                    s.putExtra("request_error",Integer.toString(response.code()));
                    LocalBroadcastManager.getInstance(this).sendBroadcast(s);

                    logMessage("Request failed");
                }
            } catch (Exception e) {
                logMessage(e.getMessage());
            }
        }
    }


    private void logMessage(String message) {
    }
}
