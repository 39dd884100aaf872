/*
 * Toggles a switch or PGM from a shortcut or home-screen widget in a small screen. It asks one
 * service for the current state, then asks a second service to set the opposite state. It then
 * saves the result either to the shortcut or to the widget. Both service replies come back through
 * the same local broadcast action. The shared status field decides which branch of StatusReceiver
 * handles a reply and when replies are ignored. Errors show a toast and close the screen after a
 * delay.
 */
package lt.lanlelin.protegus_gator.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import app.shortcut.AppPrefs;
import app.shortcut.ShortcutController;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import lt.lanlelin.protegus_gator.R;
import lt.lanlelin.protegus_gator.SwitchWidget;
import lt.lanlelin.protegus_gator.services.IntentServiceGetPgmStatus;
import lt.lanlelin.protegus_gator.services.IntentServiceGetSwitchStatus;
import lt.lanlelin.protegus_gator.services.IntentServiceSetSwitchStatus;

/**
 * Two-step toggle for a switch or PGM. First it fetches the current state, then it sends the
 * opposite state and shows the result. Replies come in as LocalBroadcastManager broadcasts, and "status"
 * tracks which reply is expected.
 */
public class SwitchActionActivity extends Activity {
    private static void log(String err) {}

    /**
     * The phase the receiver is in. None means no reply is awaited, so incoming broadcasts are
     * dropped.
     */
    private enum StatusPhase {
        None,
        GetPrimaryStatus,
        SendNewStatus,
        GetSecondaryStatus
    }

    private StatusPhase status = StatusPhase.None;

    /**
     * Lets the delayed Runnables in the receiver and finishWithError close this screen.
     */
    private Activity activityInstance = null;

    private StatusReceiver receiver = null;

    /**
     * Starts the fetch phase. Only widget_type 0 (switch) and 1 (PGM) are handled. Any other type,
     * including the area widget's 2, closes the screen without starting a service.
     */
    private void handleIntent(Intent intent) {
        String icon_number = intent.getStringExtra("icon_number");
        String shortcut_id = intent.getStringExtra("shortcut_id");
        boolean status_is_on = intent.getBooleanExtra("is_on", false);
        // getIntExtra defaults to 0, and a widget_id of 0 later marks the request as coming from a
        // shortcut rather than a widget.
        Integer widget_id = intent.getIntExtra("widget_id", 0);
        Integer item_id = intent.getIntExtra("item_id", 0);
        int widget_type = intent.getIntExtra("widget_type", 0);
        ImageView switchIcon = findViewById(R.id.switchIcon);
        // Before API 23 there is no Icon support, so only a generic on or off PGM drawable is
        // shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            switchIcon.setImageIcon(new ShortcutController(getApplicationContext()).getSwitchIcon(icon_number, status_is_on));
        } else if (status_is_on) {
            switchIcon.setImageResource(R.drawable.icon_pgm_on);
        } else {
            switchIcon.setImageResource(R.drawable.icon_pgm_off);
        }
        //Paleisti noimentAction, pries tai pasiemt naujausia busena
        status = StatusPhase.GetPrimaryStatus;
        Intent getIntent = null;
        if (widget_type == 0) {
            getIntent = new Intent(getApplicationContext(), IntentServiceGetSwitchStatus.class);
            if (shortcut_id == null) {
                // When no shortcut id was passed, one is built from the item id, so item 7 becomes
                // "7|switch|0".
                shortcut_id = item_id + "|switch|0";
            }
        } else if (widget_type == 1) {
            getIntent = new Intent(getApplicationContext(), IntentServiceGetPgmStatus.class);
            if (shortcut_id == null) {
                shortcut_id = item_id + "|pgm|0";
            }
        }
        if (getIntent == null) {
            log("Neatpazintas widget type, todel nebuvo sukurtas naujas Intent. " + widget_type);
            finish();
            return;
        }
        getIntent.setAction("get");
        getIntent.putExtra("shortcut_id", shortcut_id);
        getIntent.putExtra("widget_id", widget_id);
        // The service's reply comes back as a local broadcast and is handled by StatusReceiver in
        // the GetPrimaryStatus phase.
        getApplicationContext().startService(getIntent);
    }

    /**
     * Resetting status first makes the receiver ignore any broadcast that arrives during the
     * 2-second delay before the screen closes.
     */
    private void finishWithError(String error) {
        status = StatusPhase.None;
        Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG).show();
        new Handler().postDelayed(new Runnable() {
            public void run() {
                activityInstance.finish();
            }
        }, 2000L);
    }

    /**
     * Checks the action and the phase, then runs the branch for the reply that is expected. Error,
     * connection_error and request_error extras are checked in that order, and the first one
     * present ends the flow.
     */
    private class StatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            if (!action.contentEquals("lt.protegus_gator.BROADCAST")) {
                return;
            }
            if (status == StatusPhase.None) {
                //Action intent nebeaktualus
                return;
            }
            if (status == StatusPhase.GetPrimaryStatus) {
                if (intent.hasExtra("error")) {
                    finishWithError(intent.getStringExtra("error"));
                    return;
                }
                if (intent.hasExtra("connection_error")) {
                    finishWithError(AppPrefs.getInstance()
                            .getString("mobileapp.errors.connectionErrorTryAgain"));
                    return;
                }
                if (intent.hasExtra("request_error")) {
                    finishWithError(AppPrefs.getInstance()
                            .getString("mobileapp.errors.requestError") + " " + intent.getStringExtra("request_error"));
                    return;
                }
                // The phase advances before the set service starts, so that service's reply lands
                // in the SendNewStatus branch.
                status = StatusPhase.SendNewStatus;
                String shortcut_id = intent.getStringExtra("shortcut_id");
                String icon_number = intent.getStringExtra("icon_number");
                boolean status_is_on = intent.getBooleanExtra("is_on", false);
                Integer pgm_id = intent.getIntExtra("pgm_id", 0);
                Integer system_id = intent.getIntExtra("system_id", 0);
                Integer widget_id = intent.getIntExtra("widget_id", 0);
                int widget_type = intent.getIntExtra("widget_type", 0);
                ImageView switchIcon = findViewById(R.id.switchIcon);
                // There is no fallback before API 23 here, so the icon set in handleIntent stays.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    switchIcon.setImageIcon(new ShortcutController(getApplicationContext()).getSwitchIcon(icon_number, status_is_on));
                }
                Intent actionIntent = new Intent(getApplicationContext(), IntentServiceSetSwitchStatus.class);
                actionIntent.setAction("set");
                // Sends the opposite of the state just fetched: a reply with is_on true asks the
                // service to turn the item off.
                actionIntent.putExtra("is_on", !status_is_on);
                actionIntent.putExtra("pgm_id", pgm_id);
                actionIntent.putExtra("system_id", system_id);
                actionIntent.putExtra("shortcut_id", shortcut_id);
                actionIntent.putExtra("widget_id", widget_id);
                actionIntent.putExtra("widget_type", widget_type);
                getApplicationContext().startService(actionIntent);
            } else if (status == StatusPhase.SendNewStatus) {
                // Cleared before the error checks, so nothing after this reply is processed,
                // whether it succeeded or failed.
                status = StatusPhase.None;
                findViewById(R.id.switchMiniLoader).setVisibility(View.INVISIBLE);
                if (intent.hasExtra("error")) {
                    finishWithError(intent.getStringExtra("error"));
                    return;
                }
                if (intent.hasExtra("connection_error")) {
                    finishWithError(AppPrefs.getInstance()
                            .getString("mobileapp.errors.connectionErrorTryAgain"));
                    return;
                }
                if (intent.hasExtra("request_error")) {
                    finishWithError(AppPrefs.getInstance()
                            .getString("mobileapp.errors.requestError") + " " + intent.getStringExtra("request_error"));
                    return;
                }
                String shortcut_id = intent.getStringExtra("shortcut_id");
                // In this reply icon_number is read as an int, while the first reply carried it as
                // a string.
                Integer icon_number = intent.getIntExtra("icon_number", 0);
                Boolean status_is_on = intent.getBooleanExtra("is_on", false);
                Boolean enabled = intent.getBooleanExtra("enabled", false);
                Integer widget_id = intent.getIntExtra("widget_id", 0);
                Integer pgm_id = intent.getIntExtra("pgm_id", 0);
                int widget_type = intent.getIntExtra("widget_type", 0);
                ImageView switchIcon = findViewById(R.id.switchIcon);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    switchIcon.setImageIcon(new ShortcutController(getApplicationContext()).getSwitchIcon(icon_number.toString(), status_is_on));
                }
                // A widget_id of 0 means no widget started the request, so the shortcut is
                // updated. widget_type 1 selects "pgm", and any other value selects "switch".
                if (widget_id == 0) {
                    String switchtype = "switch";
                    if (widget_type == 1) {
                        switchtype = "pgm";
                    }
                    ShortcutController shortcutController = new ShortcutController(getApplicationContext());
                    shortcutController.updateShortcut(shortcut_id, status_is_on, enabled, null, icon_number.toString(), switchtype, pgm_id);
                } else {
                    // A request from a widget stores the new state for that widget through
                    // SwitchWidget instead.
                    SwitchWidget.saveStateAndBroadcast(getApplicationContext(), widget_id, status_is_on, icon_number);
                }
                // On success the screen stays for one second so the updated icon is visible, then
                // closes.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        activityInstance.finish();
                    }
                }, 1000L);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_switch_action);
        activityInstance = this;
        // The filter's action equals the one onReceive checks, so only these service replies reach
        // the receiver.
        IntentFilter filter = new IntentFilter("lt.protegus_gator.BROADCAST");
        receiver = new StatusReceiver();
        // Registered before handleIntent starts the fetch service, so the receiver is already in
        // place when a reply is sent.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        handleIntent(getIntent());
    }

    @Override
    protected void onDestroy() {
        // Unregistered here so the LocalBroadcastManager singleton does not keep this destroyed
        // activity reachable.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only the "openShortcut" and "handleWidget" actions restart the flow, and each resets
        // status to GetPrimaryStatus even if a toggle is already running. Any other action is
        // ignored.
        if (intent != null && intent.getAction() != null && intent.getAction().equals("openShortcut")) {
            handleIntent(intent);
        } else if (intent != null && intent.getAction() != null && intent.getAction().equals("handleWidget")) {
            handleIntent(intent);
        }
    }
}
