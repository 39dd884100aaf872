/*
 * Shows the splash layout and starts a background task that sleeps for a configured time, then
 * opens MainActivity and finishes. A link URI that launched the screen is rewritten to an https
 * path and passed on to MainActivity. While the timer runs, onCreate may queue push-token
 * registration. onDestroy cancels the timer, so a destroyed splash screen does not open the main
 * screen.
 */
package lt.lanlelin.protegus_gator.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import app.shortcut.AppPrefs;

import util.AppLog;

import lt.lanlelin.protegus_gator.AppContext;
import lt.lanlelin.protegus_gator.R;
import lt.lanlelin.protegus_gator.services.IntentServiceGCMRegistration;

public class SplashActivity extends Activity {
    /**
     * Set by handleDeepLink in onCreate, then handed over and cleared once by openMainActivity.
     */
    private String pendingPath;
    private WaiterTask waiterTask;

    private void log(String msg) {}

    /**
     * The sleep runs off the main thread, and onPostExecute runs on it. AsyncTask skips
     * onPostExecute for a cancelled task, which is what lets onDestroy stop the navigation.
     */
    private class WaiterTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            try {
                AppLog.log(false, "SplashActivity", "Launched waiter async task");
                // The duration is read from an integer resource and used as milliseconds. An
                // interrupt from cancel(true) ends up in the catch below.
                Thread.sleep(getResources().getInteger(R.integer.splash_activity_duration));
            } catch (Exception e) {
                AppLog.log(false, "SplashActivity", "waiterAsyncTask interrupted");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            AppLog.log(false, "SplashActivity", "Waiter task completed");
            openMainActivity();
        }
    }

    private void handleDeepLink() {
        if (getIntent().getData() != null) {
            Uri link = getIntent().getData();
            pendingPath = link.toString().replace(link.getScheme() + "://", "https://");
            AppLog.log(false,"SplashActivity", "Path from custom url scheme link " + pendingPath);
        }
    }

    /**
     * Tries the application context, then AppContext's, and falls back to the activity itself when
     * both are null.
     */
    private Context getSafeContext() {
        Context c = getApplicationContext();
        if (c == null) {
            // fallback on AppContext
            c = AppContext.getContext();
        }
        if( c == null ) {
            // use this
            c = this;
        }
        return c;
    }

    private void openMainActivity() {
        Intent intent = new Intent(SplashActivity.this, MainActivity.class);
        if(pendingPath != null) {
            intent.putExtra("path", pendingPath);
            // Marks the path as coming from a link rather than a notification.
            intent.putExtra("path_from_notification", false);
            pendingPath = null;
        }
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        handleDeepLink();
        AppLog.log(false,"SplashActivity", getIntent().toString());
        waiterTask = new WaiterTask();
        waiterTask.execute();
        // Registration is queued only when the stored registration id equals "" and push is
        // reported as supported.
        if(AppPrefs.getInstance().getDeviceRegistrationId().equals("")) {
            if (AppLog.isPushSupported()) {
                final Context context = getSafeContext();
                if (context == null) {
                    log("Nepavyko token registracija, nes nera konteksto.");
                } else {
                    SharedPreferences.Editor editor = getApplicationContext()
                            .getSharedPreferences("lt.lanlelin.protegus_gator.SwitchWidget", Context.MODE_PRIVATE).edit();
                    // Records the pending registration action in the shared widget preferences
                    // file before the registration work is enqueued.
                    editor.putString("fcm-actions", "action_register_to_gcm");
                    editor.apply();
                    IntentServiceGCMRegistration.enqueueRegistration(context);
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppLog.log(false,"SplashActivity", "onPause");
    }

    @Override
    protected void onDestroy() {
        // A screen that is gone (rotated or left with back) no longer opens the main one
        waiterTask.cancel(true);
        super.onDestroy();
    }
}
