/*
 * Sends a react request for one system and area to the server and reports the outcome through a
 * local broadcast with the action "lt.protegus_gator.BROADCAST". Every path after the request
 * echoes back the caller's "step" extra, so a receiver can match the answer to the step it
 * started. Failures add "error" or "request_error". The call blocks on the IntentService worker
 * thread.
 */
package lt.lanlelin.protegus_gator.services;

import android.app.IntentService;
import android.content.Intent;

import api.ApiClient;

import lt.lanlelin.protegus_gator.objects.simplejsonobjects.ReactResult;

import retrofit2.Call;
import retrofit2.Response;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class IntentServiceReact extends IntentService {

    /**
     * Debug logging hook, currently does nothing.
     *
     * @param message Log message
     */
    private void log(String message) {
    }

    public IntentServiceReact() {
        super("IntentServiceReact");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // Missing ids default to 0 and are sent to the server unchanged. step may be null, and
            // in that case it is echoed back as null.
            int system_id = intent.getIntExtra("system_id", 0);
            int area_id = intent.getIntExtra("area_id", 0);
            String step = intent.getStringExtra("step");
            Call<ReactResult> react = ApiClient
                    .getInstance()
                    .react(system_id, area_id);

            try {
                Response<ReactResult> response = react.execute();
                if (response.isSuccess()) {
                    ReactResult reactResult = response.body();
                    if (reactResult.isSuccess()) {
                        // Create data Intent.
                        Intent dataIntent = new Intent("lt.protegus_gator.BROADCAST");
                        dataIntent.putExtra("step", step);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(dataIntent);
                    } else {
                        log("Failed react. " + reactResult.getError());
                        Intent dataIntent = new Intent("lt.protegus_gator.BROADCAST");
                        dataIntent.putExtra("error", reactResult.getError());
                        dataIntent.putExtra("step", step);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(dataIntent);
                    }
                } else {
                    // request_error carries the HTTP status code as text.
                    Intent dataIntent = new Intent("lt.protegus_gator.BROADCAST")
                            .putExtra("step", step)
                            .putExtra("request_error", Integer.toString(response.code()));
                    LocalBroadcastManager.getInstance(this).sendBroadcast(dataIntent);
                }
            } catch (Exception e) {
                if (e.getMessage() != null) {
                    log ("Failed to react. " + e.getMessage());
                }
                // Any exception, whether from the network or from reading the body, becomes the
                // generic "App error" text, so the receiver still gets an answer with its step.
                Intent dataIntent = new Intent("lt.protegus_gator.BROADCAST");
                dataIntent.putExtra("error", "App error");
                dataIntent.putExtra("step", step);
                LocalBroadcastManager.getInstance(this).sendBroadcast(dataIntent);

            }
        }
    }
}
