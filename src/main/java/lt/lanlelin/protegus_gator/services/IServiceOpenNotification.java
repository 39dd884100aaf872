/*
 * Turns a notification tap into the main screen: when the incoming intent carries a "path" extra,
 * it starts MainActivity with that path and a flag marking it as coming from a notification.
 */
package lt.lanlelin.protegus_gator.services;

import android.app.IntentService;
import android.content.Intent;

import util.AppLog;

import lt.lanlelin.protegus_gator.activities.MainActivity;

public class IServiceOpenNotification extends IntentService {

    private static final String TAG = "IServiceOpenNotif";

    public IServiceOpenNotification() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null && intent.hasExtra("path")) {
            AppLog.log(false, TAG, "starting MainActivity");

            String path = intent.getStringExtra("path");

            Intent i = new Intent(this, MainActivity.class);
            i.putExtra("path", path);
            i.putExtra("path_from_notification", true);
            // FLAG_ACTIVITY_NEW_TASK is required because startActivity is called from a service
            // context, which has no task of its own.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);

        }
    }
}
