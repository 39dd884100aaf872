/*
 * Runs queued background work that sends the shortcut IDs carried in an intent, together with the
 * device's Android ID, to the backend, then removes each local shortcut the backend reports as
 * deletable. enqueueSync hands the intent to JobIntentService, and onHandleWork then runs
 * syncShortcuts on a worker thread. That is why the blocking execute() call is acceptable here.
 * Any exception from the call or the result handling is caught and passed to log.
 */
package lt.lanlelin.protegus_gator.services;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import androidx.core.app.JobIntentService;

import app.shortcut.ShortcutController;

import api.ApiClient;

import lt.lanlelin.protegus_gator.objects.simplejsonobjects.SynchronizeShortcutsResult;

import retrofit2.Call;
import retrofit2.Response;

public class IntentServiceSyncShortcuts extends JobIntentService {

    /**
     * Callers put the IDs in a string array extra named "shortcuts". Job ID 5 must not be reused
     * by another JobIntentService class in the app.
     */
    public static void enqueueSync(Intent i, Context context){
        // 5 - job id
        JobIntentService.enqueueWork(context, IntentServiceSyncShortcuts.class, 5, i);
    }

    @Override
    protected void onHandleWork(Intent intent){
        syncShortcuts(intent);
    }

    protected void syncShortcuts(Intent intent){

        if(intent != null){
            // A missing extra gives null, which is passed on to the request unchanged.
            String[] shortcuts = intent.getStringArrayExtra("shortcuts");
            String androidId = Settings.Secure.getString(this.getContentResolver(),  Settings.Secure.ANDROID_ID);
            Call<SynchronizeShortcutsResult> webCall = ApiClient.getInstance().synchronizeShortcuts(shortcuts, androidId);
            try {
                Response<SynchronizeShortcutsResult> response = webCall.execute();
                // This is HTTP-level success; a non-2xx response skips all handling without any
                // log call.
                if(response.isSuccess()){
                    log("Synchronization successful on the backend.");
                    SynchronizeShortcutsResult syncResult = response.body();
                    // This application-level flag in the body is separate from the HTTP status,
                    // and only when it is true are shortcuts removed.
                    if(syncResult.isSuccess()){
                        log("Is a success");
                        for(String id : syncResult.getDeletable()){
                            ShortcutController sc = new ShortcutController(getApplicationContext());
                            sc.removeShortcutById(id);
                        }
                    } else {
                        log("Is a failure");
                    }
                }
            }catch (Exception ex){
                if(ex.getMessage() != null){
                    log(ex.getMessage());
                } else {
                    log("Nepavyko sinchronizuoti shortcutu. Klaidos tekstas negautas.");
                }

            }
        }
    }

    private void log(String message){
    }

}
