/*
 * Shows a small action screen for one alarm area, opened from a home-screen shortcut or widget.
 * handleLaunchIntent draws the launch icon and starts IntentServiceGetAreaStatus, and
 * StatusReceiver handles each local broadcast according to its "step" extra. The
 * "GetPrimaryStatus" reply decides which disarm, arm, stay, sleep and react buttons appear; a
 * pressed button goes through selectAction, optional PIN entry and sendNewStatus to
 * IntentServiceSetAreaStatus. If that reply lists failed zones, showBypassZones builds a checklist
 * whose choices go to IntentServiceBypassZones, and a good bypass reply sends the status again.
 * The handlers share the fields filled by the status reply, and error replies and successful
 * status or react replies all end by unregistering the receiver and finishing after a short delay.
 */
package lt.lanlelin.protegus_gator.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.shortcut.AppPrefs;
import app.shortcut.PinCallback;
import app.shortcut.ShortcutController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import lt.lanlelin.protegus_gator.AreaWidgetProvider;
import lt.lanlelin.protegus_gator.PinField;
import lt.lanlelin.protegus_gator.R;
import lt.lanlelin.protegus_gator.services.IntentServiceBypassZones;
import lt.lanlelin.protegus_gator.services.IntentServiceGetAreaStatus;
import lt.lanlelin.protegus_gator.services.IntentServiceReact;
import lt.lanlelin.protegus_gator.services.IntentServiceSetAreaStatus;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Status codes used throughout are strings: "1" disarmed, "2" armed, "3" stay, "4" sleep, as the
 * drawables in setAreaIcon and the button handlers in onCreate show; "0" is the default when a
 * launch or reply carries none.
 */
public class AreaActionActivity extends Activity {

    /**
     * iconNumber is the status chosen by the last selectAction call and is what sendNewStatus
     * sends; areaStatus is the status last read from the launch or a reply; areaPin keeps the last
     * PIN typed so the bypass request can send it too.
     */
    private String shortcutId, iconNumber, areaStatus, areaPin;
    /**
     * systemId and areaId are set only by the "GetPrimaryStatus" reply. A widgetId of 0 means the
     * screen came from a shortcut, so refreshes go to ShortcutController rather than
     * AreaWidgetProvider.
     */
    private int systemId, areaId, widgetId;
    /**
     * oldBoundToPgm comes only from the launch intent; paired with boundToPgm from a later reply
     * it detects an area that was bound to a PGM and no longer is.
     */
    private boolean areaAlarmed, askForPin, appPassword, boundToPgm, oldBoundToPgm, pgmEnabled;

    /**
     * Set to this instance in onCreate; listeners use it for view lookups and finish, and
     * getSafeContext falls back to it.
     */
    private Activity activity = null;
    /**
     * Turned false by the first sendNewStatus call and set nowhere else, so after a send the
     * action buttons and the area icon stop responding.
     */
    private boolean acceptingInput = true;
    /**
     * Holds only the boxes of real zones; the box of the "0" row is kept apart in allZonesBox, so
     * counts over this list ignore it.
     */
    private ArrayList<CheckBox> zoneBoxes = new ArrayList<>();
    private CheckBox allZonesBox;

    private PinField numericPin, textualPin;
    private ImageView sleepBtn, stayBtn, armBtn, disarmBtn, reactBtn, reactConfirmBtn, reactDeclineBtn, areaIcon;
    private View buttonElevator, miniLoaderBack;
    private ProgressBar miniLoader;
    private TextView centerCircleLabel, reactMessageLabel;

    /**
     * Reset to null by stopListening so the receiver is unregistered at most once.
     */
    StatusReceiver receiver = null;

    /**
     * Shared by every row, box and label of the bypass list, which all carry the zone number tag.
     * It syncs the boxes and then rechecks the select-all box. Example with three zones all
     * checked: tapping zone 2's box unchecks it, the loop sees it unchecked and clears the
     * select-all box, checkedCount ends at 2 and bypass stays enabled.
     */
    View.OnClickListener zoneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                String clickedZoneNo = (String)view.getTag(R.id.Zone_No);
                // Zone "0" is the select-all row added by the SendNewStatus branch, so a tap on
                // its row or label counts as an all-zones click.
                boolean clickedGeneralZone = clickedZoneNo.contentEquals("0");
                boolean allZonesClicked = (clickedGeneralZone || (view == allZonesBox));

                if (allZonesClicked) {
                    // A tap on the box itself has already toggled it, but a tap on its row or
                    // label has not, so only then is it flipped by hand.
                    if (view != allZonesBox) allZonesBox.setChecked(!allZonesBox.isChecked());
                }

                // Read after any flip above; this is the state copied to every zone box on an
                // all-zones click.
                boolean isChecked = allZonesBox.isChecked();
                int checkedCount = 0;

                for (int i = 0; i < zoneBoxes.size(); i++) {
                    CheckBox currentBox = zoneBoxes.get(i);
                    String zoneNo = (String)currentBox.getTag(R.id.Zone_No);

                    if (allZonesClicked) currentBox.setChecked(isChecked);
                    else if (clickedZoneNo.contentEquals(zoneNo) && (view != currentBox)) {
                        currentBox.setChecked(!currentBox.isChecked());
                    }

                    if (currentBox.isChecked()) checkedCount++;
                    else if (allZonesBox.isChecked()) allZonesBox.setChecked(false);
                }

                // Recount example: with two zones, checking the last unchecked one brings
                // checkedCount to 2, which equals the list size, so the select-all box is checked
                // again. An empty list also gives 0 == 0.
                if (checkedCount == zoneBoxes.size()) allZonesBox.setChecked(true);

                Button bypassBtn = findViewById(R.id.bypassBtn);
                // Bypass can only be requested with at least one zone checked.
                bypassBtn.setEnabled(checkedCount > 0);
            } catch (Exception e) {
                // Exceptions without a message are dropped silently; those with one are shown as a
                // toast behind a fixed prefix.
                if (e.getMessage() != null)
                    Toast.makeText(getSafeContext(), "Klaida: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Collects checked zones as "zone[N]" strings, e.g. zones 3 and 7 give ["zone[3]", "zone[7]"],
     * and sends them with the PIN kept from sendNewStatus. The step "BypassZones" routes the reply
     * to the matching branch of StatusReceiver, which hides the loader shown here.
     */
    View.OnClickListener bypassClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ArrayList<String> bypassList = new ArrayList<>();

            for (int i = 0; i < zoneBoxes.size(); i++) {
                CheckBox currentBox = zoneBoxes.get(i);

                if (!currentBox.isChecked()) continue;

                String zoneNo = (String)currentBox.getTag(R.id.Zone_No);
                bypassList.add("zone[" + zoneNo + "]");
            }

            Intent intent = new Intent(getSafeContext(), IntentServiceBypassZones.class);
            intent.setAction("set");
            intent.putExtra("area_id", areaId);
            intent.putExtra("zones_to_bypass", bypassList);
            intent.putExtra("area_pin", areaPin);
            intent.putExtra("system_id", systemId);
            intent.putExtra("step", "BypassZones");

            ProgressBar progress = activity.findViewById(R.id.bypassMiniLoader);
            progress.setVisibility(View.VISIBLE);

            activity.findViewById(R.id.bypassLoaderBack).setVisibility(View.VISIBLE);

            getSafeContext().startService(intent);
        }
    };

    /**
     * Swaps the action buttons for a confirm/decline prompt. The visibilities of the four buttons
     * are captured first so the decline handler can restore exactly what was shown. Both handlers
     * are replaced each time react is tapped.
     */
    View.OnClickListener reactClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int armVisibility = armBtn.getVisibility();
            int disarmVisibility = disarmBtn.getVisibility();
            int stayVisibility = stayBtn.getVisibility();
            int sleepVisibility = sleepBtn.getVisibility();

            // The highlight ring is hidden because no action stays selected while the prompt is
            // up.
            buttonElevator.setVisibility(View.INVISIBLE);

            armBtn.setVisibility(View.INVISIBLE);
            disarmBtn.setVisibility(View.INVISIBLE);
            stayBtn.setVisibility(View.INVISIBLE);
            sleepBtn.setVisibility(View.INVISIBLE);
            centerCircleLabel.setVisibility(View.INVISIBLE);
            areaIcon.setVisibility(View.INVISIBLE);
            reactMessageLabel.setVisibility(View.VISIBLE);
            reactConfirmBtn.setVisibility(View.VISIBLE);
            reactDeclineBtn.setVisibility(View.VISIBLE);

            reactConfirmBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The loader stays up until the "react" branch of StatusReceiver hides it.
                    miniLoader.setVisibility(View.VISIBLE);
                    miniLoaderBack.setVisibility(View.VISIBLE);

                    // Only the system and area IDs are sent; the reply comes back with step
                    // "react", which closes the screen on success.
                    Intent intent = new Intent(getSafeContext(), IntentServiceReact.class);
                    intent.setAction("set");
                    intent.putExtra("step", "react");
                    intent.putExtra("system_id", systemId);
                    intent.putExtra("area_id", areaId);

                    getSafeContext().startService(intent);
                }
            });

            reactDeclineBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    buttonElevator.setVisibility(View.INVISIBLE);

                    // Restores the captured states, so a button hidden before the prompt stays
                    // hidden.
                    armBtn.setVisibility(armVisibility);
                    disarmBtn.setVisibility(disarmVisibility);
                    stayBtn.setVisibility(stayVisibility);
                    sleepBtn.setVisibility(sleepVisibility);
                    centerCircleLabel.setVisibility(View.VISIBLE);
                    areaIcon.setVisibility(View.VISIBLE);
                    reactMessageLabel.setVisibility(View.INVISIBLE);
                    reactConfirmBtn.setVisibility(View.INVISIBLE);
                    reactDeclineBtn.setVisibility(View.INVISIBLE);
                }
            });

        }
    };

    /**
     * Tapping the area icon stands in for a button only when exactly one of arm or disarm is
     * visible and neither stay nor sleep is. Example: status "2" shows only disarm, so a tap on
     * the icon presses disarm; status "3" shows arm and disarm, so the tap is ignored.
     */
    View.OnClickListener areaIconClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (!acceptingInput) return;

            View actionToSelect = null;

            if (armBtn.getVisibility() == View.VISIBLE) actionToSelect = armBtn;
            if (disarmBtn.getVisibility() == View.VISIBLE) {
                // Both arm and disarm are visible, so the choice is ambiguous and the tap does
                // nothing.
                if (actionToSelect != null) return;
                else actionToSelect = disarmBtn;
            }
            if (stayBtn.getVisibility() == View.VISIBLE) return;
            if (sleepBtn.getVisibility() == View.VISIBLE) return;
            if (actionToSelect == null) return;

            actionToSelect.performClick();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_area_action);
        activity = this;

        // The action must match the one StatusReceiver checks. Registration comes before
        // handleLaunchIntent starts the status request so its first reply is not missed.
        IntentFilter broadcastFilter = new IntentFilter("lt.protegus_gator.BROADCAST");
        receiver = new StatusReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, broadcastFilter);

        stayBtn = activity.findViewById(R.id.areaStayBtn);
        sleepBtn = activity.findViewById(R.id.areaSleepBtn);
        armBtn = activity.findViewById(R.id.areaArmBtn);
        disarmBtn = activity.findViewById(R.id.areaDisarmBtn);
        reactBtn = activity.findViewById(R.id.reactBtn);
        areaIcon = activity.findViewById(R.id.areaIcon);

        Button bypassBtn = findViewById(R.id.bypassBtn);
        bypassBtn.setOnClickListener(bypassClickListener);

        centerCircleLabel = activity.findViewById(R.id.centerCircle);
        reactMessageLabel = activity.findViewById(R.id.reactMessageLab);
        reactConfirmBtn = activity.findViewById(R.id.reactConfirmBtn);
        reactDeclineBtn = activity.findViewById(R.id.reactDeclineBtn);

        numericPin = activity.findViewById(R.id.pinNumericEdt);
        textualPin = activity.findViewById(R.id.pinTextualEdt);

        // AppPrefs provides the user-facing texts by key; the same lookup supplies every error
        // message below.
        AppPrefs appData = AppPrefs.getInstance();

        reactMessageLabel.setText(appData.getString("systems.notifications.reactMessage"));

        miniLoader = activity.findViewById(R.id.areaMiniLoader);
        miniLoaderBack = activity.findViewById(R.id.areaMiniLoaderBack);
        buttonElevator = activity.findViewById(R.id.areaButtonElevator);

        // Each button passes the status code it requests; the same code later picks the icon drawn
        // after a successful send.
        disarmBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { selectAction("1", (ImageView)v); } });
        armBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { selectAction("2", (ImageView)v); } });
        stayBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { selectAction("3", (ImageView)v); } });
        sleepBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { selectAction("4", (ImageView)v); } });
        reactBtn.setOnClickListener(reactClickListener);

        // Leaving the PIN field with the keyboard back action cancels the whole screen rather than
        // just hiding the keyboard.
        numericPin.setOnEditTextImeBackListener(new PinCallback() { @Override public void onPinEntered(PinField pinField, String pin) { stopListening(); activity.finish(); } });
        // The keyboard Done action submits the PIN; returning true consumes the action so the
        // field does not handle it again.
        numericPin.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    sendNewStatus();

                    return true;
                }

                return false;
            }
        });

        // Same handling as the numeric field, used when the reply says the app password is asked
        // for instead of a numeric PIN.
        textualPin.setOnEditTextImeBackListener(new PinCallback() { @Override public void onPinEntered(PinField pinField, String pin) { stopListening(); activity.finish(); } });
        textualPin.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    sendNewStatus();

                    return true;
                }

                return false;
            }
        });

        areaIcon.setOnClickListener(areaIconClickListener);

        // Starts the flow from the launching intent; onNewIntent reuses this for later launches of
        // the same instance.
        handleLaunchIntent(getIntent());
    }

    /**
     * Routes each broadcast by its "step" extra. Each branch checks the error extras in a fixed
     * order, "error", then "connection_error", then "request_error", and the first one present
     * ends the screen with its message.
     */
    private class StatusReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action == null) return;
            if (!action.contentEquals("lt.protegus_gator.BROADCAST")) return;

            String step = intent.getStringExtra("step");

            // A missing step or "None" is ignored, so such broadcasts change nothing on screen.
            if (step == null || step.contentEquals("None")) return;

            if (step.contentEquals("GetPrimaryStatus")) {
                if (intent.hasExtra("error")) showErrorAndFinish(intent.getStringExtra("error"));
                else if (intent.hasExtra("connection_error")) showErrorAndFinish(AppPrefs.getInstance().getString("mobileapp.errors.connectionErrorTryAgain"));
                else if (intent.hasExtra("request_error")) showErrorAndFinish(AppPrefs.getInstance().getString("mobileapp.errors.requestError") + " " + intent.getStringExtra("request_error"));
                else {
                    // Defaults matter: a reply without "ask_for_pin" asks for a PIN, and one
                    // without "no_stay_sleep_buttons" hides stay and sleep.
                    shortcutId = intent.getStringExtra("shortcut_id");
                    // This local shadows the field of the same name; the field is assigned below,
                    // after the null default is applied.
                    String areaStatus = intent.getStringExtra("icon_number");
                    systemId = intent.getIntExtra("system_id", 0);
                    widgetId = intent.getIntExtra("widget_id", 0);
                    areaId = intent.getIntExtra("area_id", 0);
                    askForPin = intent.getBooleanExtra("ask_for_pin", true);
                    boolean noStayAndSleep = intent.getBooleanExtra("no_stay_sleep_buttons", true);
                    areaAlarmed = intent.getBooleanExtra("area_alarmed", false);
                    boolean canReact = intent.getBooleanExtra("can_react", false);
                    appPassword = intent.getBooleanExtra("app_password", false);
                    boundToPgm = intent.getBooleanExtra("area_bound_to_pgm", false);
                    pgmEnabled = intent.getBooleanExtra("pgm_enabled", false);
                    // A missing status becomes "0", which falls into the last layout branch below
                    // and also parses cleanly in the widget update.
                    if (areaStatus == null) areaStatus = "0";
                    setAreaIcon(areaStatus, areaAlarmed);

                    AreaActionActivity.this.areaStatus = areaStatus;

                    // An area bound to a disabled PGM, or one unbound since launch, gets its
                    // shortcut or widget refreshed with the new state and the screen closes with a
                    // message instead of offering buttons.
                    if (boundToPgm && !pgmEnabled) {
                        if (widgetId == 0) new ShortcutController(getSafeContext()).updateShortcut(shortcutId, areaAlarmed, true, null, AreaActionActivity.this.areaStatus, "area", areaId);
                        else AreaWidgetProvider.initUpdateWidget(getSafeContext(), widgetId, areaAlarmed, Integer.parseInt(AreaActionActivity.this.areaStatus), boundToPgm, pgmEnabled);

                        showErrorAndFinish(AppPrefs.getInstance().getString("mobileapp.errors.areaPgmDisabled")); return;
                    } else if (oldBoundToPgm && !boundToPgm) {
                        if (widgetId == 0) new ShortcutController(getSafeContext()).updateShortcut(shortcutId, areaAlarmed, true, null, AreaActionActivity.this.areaStatus, "area", areaId);
                        else AreaWidgetProvider.initUpdateWidget(getSafeContext(), widgetId, areaAlarmed, Integer.parseInt(AreaActionActivity.this.areaStatus), boundToPgm, pgmEnabled);

                        showErrorAndFinish(AppPrefs.getInstance().getString("mobileapp.errors.areaPgmUnbound")); return;
                    }

                    boolean selectDirectly = false;
                    View directSelectView = null;
                    // Converts the dp offsets below to pixels; at density 2.0, -110 dp becomes
                    // -220 px.
                    float density = context.getResources().getDisplayMetrics().density;

                    if (canReact) reactBtn.setVisibility(View.VISIBLE);
                    else reactBtn.setVisibility(View.INVISIBLE);

                    // Disarmed: arm is placed below the icon and stay and sleep to either side.
                    // When stay and sleep are not offered, arm is the only choice and is marked
                    // for direct selection.
                    if (areaStatus.contentEquals("1")) {
                        ViewGroup.MarginLayoutParams armParams = (ViewGroup.MarginLayoutParams)armBtn.getLayoutParams();
                        armParams.setMargins((int)(-20 * density), 0, 0, (int)(-110 * density));
                        armParams.setMarginStart((int)(-20 * density));
                        armBtn.setLayoutParams(armParams);

                        ViewGroup.MarginLayoutParams sleepParams = (ViewGroup.MarginLayoutParams)sleepBtn.getLayoutParams();
                        sleepParams.setMargins((int)(70 * density), 0, 0, (int)(-20 * density));
                        sleepParams.setMarginStart((int)(70 * density));
                        sleepBtn.setLayoutParams(sleepParams);

                        ViewGroup.MarginLayoutParams stayParams = (ViewGroup.MarginLayoutParams)stayBtn.getLayoutParams();
                        stayParams.setMargins((int)(-110 * density), 0, 0, (int)(-20 * density));
                        stayParams.setMarginStart((int)(-110 * density));
                        stayBtn.setLayoutParams(stayParams);

                        armBtn.setVisibility(View.VISIBLE);

                        if (!noStayAndSleep) {
                            stayBtn.setVisibility(View.VISIBLE);
                            sleepBtn.setVisibility(View.VISIBLE);
                        } else {
                            directSelectView = armBtn;
                            selectDirectly = true;
                        }
                    } else if (areaStatus.contentEquals("2")) {
                        disarmBtn.setVisibility(View.VISIBLE);
                        directSelectView = disarmBtn;
                        selectDirectly = true;
                    } else if (areaStatus.contentEquals("3")) {
                        ViewGroup.MarginLayoutParams armParams = (ViewGroup.MarginLayoutParams)armBtn.getLayoutParams();
                        ViewGroup.MarginLayoutParams disarmParams = (ViewGroup.MarginLayoutParams)disarmBtn.getLayoutParams();
                        armParams.setMargins((int)(-50 * density), 0, 0, (int)(-110 * density));
                        armParams.setMarginStart((int)(-50 * density));
                        armBtn.setLayoutParams(armParams);

                        disarmParams.setMargins((int)(10 * density), 0, 0, (int)(-110 * density));
                        disarmParams.setMarginStart((int)(10 * density));
                        disarmBtn.setLayoutParams(disarmParams);

                        armBtn.setVisibility(View.VISIBLE);
                        disarmBtn.setVisibility(View.VISIBLE);
                    } else if (areaStatus.contentEquals("4")) {
                        ViewGroup.MarginLayoutParams armParams = (ViewGroup.MarginLayoutParams)armBtn.getLayoutParams();
                        ViewGroup.MarginLayoutParams disarmParams = (ViewGroup.MarginLayoutParams)disarmBtn.getLayoutParams();
                        armParams.setMargins((int)(-50 * density), 0, 0, (int)(-110 * density));
                        armParams.setMarginStart((int)(-50 * density));
                        armBtn.setLayoutParams(armParams);

                        disarmParams.setMargins((int)(10 * density), 0, 0, (int)(-110 * density));
                        disarmParams.setMarginStart((int)(10 * density));
                        disarmBtn.setLayoutParams(disarmParams);

                        armBtn.setVisibility(View.VISIBLE);
                        disarmBtn.setVisibility(View.VISIBLE);
                    } else {
                        ViewGroup.MarginLayoutParams armParams = (ViewGroup.MarginLayoutParams)armBtn.getLayoutParams();
                        ViewGroup.MarginLayoutParams disarmParams = (ViewGroup.MarginLayoutParams)disarmBtn.getLayoutParams();
                        armParams.setMargins((int)(-50 * density), 0, 0, (int)(-110 * density));
                        armParams.setMarginStart((int)(-50 * density));
                        armBtn.setLayoutParams(armParams);

                        disarmParams.setMargins((int)(10 * density), 0, 0, (int)(-110 * density));
                        disarmParams.setMarginStart((int)(10 * density));
                        disarmBtn.setLayoutParams(disarmParams);

                        armBtn.setVisibility(View.VISIBLE);
                        disarmBtn.setVisibility(View.VISIBLE);

                        if (!noStayAndSleep) {
                            stayBtn.setVisibility(View.VISIBLE);
                            sleepBtn.setVisibility(View.VISIBLE);
                        }
                    }

                    // The loader is hidden once the buttons are laid out for the user.
                    miniLoader.setVisibility(View.INVISIBLE);
                    miniLoaderBack.setVisibility(View.INVISIBLE);

                    // Direct selection is skipped when react is possible, so the user can still
                    // choose react instead of going straight to PIN entry or a send.
                    if (selectDirectly && !canReact && (directSelectView != null)) directSelectView.performClick();
                }

            } else if (step.contentEquals("SendNewStatus")) {
                // The loader shown by sendNewStatus is hidden before any outcome is handled.
                miniLoader.setVisibility(View.INVISIBLE);
                miniLoaderBack.setVisibility(View.INVISIBLE);

                if (intent.hasExtra("error")) showErrorAndFinish(intent.getStringExtra("error"));
                else if (intent.hasExtra("connection_error")) showErrorAndFinish(AppPrefs.getInstance().getString("mobileapp.errors.connectionErrorTryAgain"));
                else if (intent.hasExtra("request_error")) showErrorAndFinish(AppPrefs.getInstance().getString("mobileapp.errors.requestError") + " " + intent.getStringExtra("request_error"));
                else {
                    // Failed zones arrive as a JSON object from zone number to name; an extra "0"
                    // entry named "All" becomes the select-all row. Example:
                    // {"3":"Door","7":"Window"} yields entries for 0, 3 and 7.
                    if (intent.hasExtra("area_failed_zones")) {
                        try {
                            JSONObject failedZones = new JSONObject(intent.getStringExtra("area_failed_zones"));
                            JSONArray failedZonesKeys = failedZones.names();
                            Map<String, String> newZonesMap = new HashMap<>();
                            newZonesMap.put("0", "All");

                            for (int i = 0; i < failedZonesKeys.length(); i++) {
                                String currentKey = failedZonesKeys.getString(i);
                                String currentValue =  failedZones.getString(currentKey);
                                newZonesMap.put(currentKey, currentValue);
                            }

                            showBypassZones(newZonesMap);
                        } catch (Exception e) {
                            if (e.getMessage() != null) showErrorAndFinish(e.getMessage());
                        }

                        // Returning here leaves the icon and shortcut untouched until the bypass
                        // and the resend both succeed.
                        return;
                    }

                    // The icon and the shortcut or widget take the status the user chose, held in
                    // iconNumber, not one read from this reply.
                    setAreaIcon(iconNumber, areaAlarmed);

                    if (widgetId == 0) {
                        new ShortcutController(getSafeContext()).updateShortcut(shortcutId, areaAlarmed, true, null, iconNumber, "area", areaId);
                    } else AreaWidgetProvider.initUpdateWidget(getSafeContext(), widgetId, areaAlarmed, Integer.parseInt(iconNumber), boundToPgm, pgmEnabled);

                    // The one-second delay lets the user see the new icon before the screen
                    // closes.
                    Handler handler = new Handler();
                    int timeout = 1000;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            stopListening();
                            activity.finish();
                        }
                    }, timeout);
                }
            } else if (step.contentEquals("BypassZones")) {
                // Hides the loader shown by bypassClickListener before checking the outcome.
                ProgressBar bypassLoader = activity.findViewById(R.id.bypassMiniLoader);
                bypassLoader.setVisibility(View.INVISIBLE);
                activity.findViewById(R.id.bypassLoaderBack).setVisibility(View.INVISIBLE);

                if (intent.hasExtra("error")) showErrorAndFinish(intent.getStringExtra("error"));
                else if (intent.hasExtra("connection_error")) showErrorAndFinish(AppPrefs.getInstance().getString("mobileapp.errors.connectionErrorTryAgain"));
                else if (intent.hasExtra("request_error")) showErrorAndFinish(AppPrefs.getInstance().getString("mobileapp.errors.requestError") + " " + intent.getStringExtra("request_error"));
                else {
                    // On success the checklist is hidden and the same status is sent again through
                    // sendNewStatus, which reads the PIN field once more when a PIN is asked for.
                    activity.findViewById(R.id.zoneContainer).setVisibility(View.INVISIBLE);
                    sendNewStatus();
                }

            } else if (step.contentEquals("react")) {
                // The loader shown by the react confirm handler is hidden here.
                miniLoader.setVisibility(View.INVISIBLE);
                miniLoaderBack.setVisibility(View.INVISIBLE);

                if (intent.hasExtra("error")) showErrorAndFinish(intent.getStringExtra("error"));
                else if (intent.hasExtra("connection_error")) showErrorAndFinish(AppPrefs.getInstance().getString("mobileapp.errors.connectionErrorTryAgain"));
                else if (intent.hasExtra("request_error")) showErrorAndFinish(AppPrefs.getInstance().getString("mobileapp.errors.requestError") + " " + intent.getStringExtra("request_error"));
                else {
                    // Successful react closes the screen after one second, without touching the
                    // icon or shortcut.
                    Handler handler = new Handler();
                    int timeout = 1000;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            stopListening();
                            activity.finish();
                        }
                    }, timeout);
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Unregisters first; the default handling that follows closes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) { stopListening(); }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Only the "openShortcut" and "handleWidget" actions restart the flow; any other new
        // intent is ignored.
        if ((intent != null) && (intent.getAction() != null) && (intent.getAction().contentEquals("openShortcut"))) handleLaunchIntent(intent);
        else if ((intent != null) && (intent.getAction() != null) && (intent.getAction().contentEquals("handleWidget"))) handleLaunchIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Leaving the screen ends it, so a reply arriving after a pause is never handled here.
        stopListening();
        activity.finish();
    }

    private void stopListening() {
        // The null check makes repeated calls from the various closing paths harmless.
        if (receiver != null) { LocalBroadcastManager.getInstance(getSafeContext()).unregisterReceiver(receiver); receiver = null; }
    }

    /**
     * Highlights the chosen button by moving buttonElevator behind it, then either shows a PIN
     * field or sends right away. The chosen code is stored in iconNumber for sendNewStatus and the
     * later reply.
     */
    private void selectAction(String iconNumber, ImageView iconInstance) {
        // Jei naujas statusas jau siunčiamas, veiksmo nebepasirenkam
        if (!acceptingInput) return;

        float density = activity.getResources().getDisplayMetrics().density;
        ViewGroup.MarginLayoutParams elevatorParams = (ViewGroup.MarginLayoutParams)buttonElevator.getLayoutParams();
        ViewGroup.MarginLayoutParams iconParams = (ViewGroup.MarginLayoutParams)iconInstance.getLayoutParams();
        // The ring is 55 dp for most buttons and 62 dp for disarm, code "1".
        int elevatorNewSize = (int)(55 * density);

        elevatorParams.width = elevatorNewSize;
        elevatorParams.height = elevatorNewSize;

        if (iconNumber.contentEquals("1")) {
            elevatorNewSize = (int)(62 * density);
            elevatorParams.width = elevatorNewSize;
            elevatorParams.height = elevatorNewSize;
        }

        int leftMarg = iconParams.leftMargin;
        int rightMarg = iconParams.rightMargin;
        int bottomMarg = iconParams.bottomMargin;

        // Each non-zero margin of the button is pushed out by 8 dp so the larger ring stays
        // centred. Example at density 2.0: a left margin of -100 px becomes -116 px, while a zero
        // margin stays zero.
        int newLeftMarg = (leftMarg == 0 ? 0 : (int)(-8 * density));
        int newRightMarg = (rightMarg == 0 ? 0 : (int)(-8 * density));
        int newBottomMarg = (bottomMarg == 0 ? 0 : (int)(-8 * density));

        elevatorParams.setMargins(leftMarg + newLeftMarg, iconParams.topMargin, rightMarg + newRightMarg, bottomMarg + newBottomMarg);
        elevatorParams.setMarginEnd(iconParams.getMarginEnd() + (newRightMarg));
        elevatorParams.setMarginStart(iconParams.getMarginStart() + (newLeftMarg));
        buttonElevator.setLayoutParams(elevatorParams);

        // The button sits at 6 dp and the ring at 5 dp, so the ring is drawn just beneath the
        // button.
        iconInstance.setElevation((int)(6 * density));
        buttonElevator.setElevation((int)(5 * density));
        buttonElevator.setVisibility(View.VISIBLE);

        this.iconNumber = iconNumber;

        // The app-password flag picks the text field, otherwise the numeric PIN field is used;
        // sending waits for the Done action on that field.
        if (askForPin) {
            if (appPassword) {
                textualPin.setVisibility(View.VISIBLE);
                textualPin.requestFocus();
            } else {
                numericPin.setVisibility(View.VISIBLE);
                numericPin.requestFocus();
            }

            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

            if (imm != null) {
                if (appPassword) imm.showSoftInput(textualPin, InputMethodManager.SHOW_IMPLICIT);
                else imm.showSoftInput(numericPin, InputMethodManager.SHOW_IMPLICIT);
            } else { stopListening(); activity.finish(); }
        } else sendNewStatus();
    }

    /**
     * Reads and checks the PIN when one is needed, then sends the chosen status. acceptingInput is
     * cleared first, so even a rejected PIN leaves the action buttons inert while the field stays
     * open for another Done.
     */
    private void sendNewStatus() {
        acceptingInput = false;
        String pin = "";

        if (askForPin) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

            if (imm != null) {
                if (appPassword) imm.hideSoftInputFromWindow(textualPin.getWindowToken(), 0);
                else imm.hideSoftInputFromWindow(numericPin.getWindowToken(), 0);
            }

            if (appPassword) {
                pin = textualPin.getText().toString();
                textualPin.setVisibility(View.INVISIBLE);
            } else {
                pin = numericPin.getText().toString();
                // A numeric PIN must be exactly 4 or 6 characters; "12345" shows a toast and
                // returns with the field still visible. The textual password has no length check.
                if ((pin.length() != 4) && (pin.length() != 6)) {
                    Toast.makeText(getSafeContext(), AppPrefs.getInstance().getString("mobileapp.errors.pinTooShort"), Toast.LENGTH_LONG).show();
                    return;
                } else numericPin.setVisibility(View.INVISIBLE);
            }

            // Only set when a PIN is asked for; otherwise the empty string is sent and areaPin
            // keeps any earlier value.
            areaPin = pin;
        }

        // The loader stays visible until the "SendNewStatus" or "BypassZones" branch hides it.
        miniLoader.setVisibility(View.VISIBLE);
        miniLoaderBack.setVisibility(View.VISIBLE);

        // The area goes as "item_id", and the step routes the reply to the "SendNewStatus" branch.
        Intent intent = new Intent(getSafeContext(), IntentServiceSetAreaStatus.class);
        intent.setAction("set");
        intent.putExtra("item_id", areaId);
        intent.putExtra("shortcut_id", shortcutId);
        intent.putExtra("icon_number", iconNumber);
        intent.putExtra("area_pin", pin);
        intent.putExtra("step", "SendNewStatus");

        getSafeContext().startService(intent);
    }

    /**
     * From API 23 the icon comes from ShortcutController, using the Icon-based setter that needs
     * that level. Older versions pick a fixed drawable, with alarm variants for armed, stay and
     * sleep; a status outside "1" to "5" leaves the image as it was.
     */
    private void setAreaIcon(String status, boolean alarmed) {
        ImageView iconObj = findViewById(R.id.areaIcon);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) iconObj.setImageIcon(new ShortcutController(getSafeContext()).getStatusIcon(status, alarmed, false));
        else {
            if (status.contentEquals("1")) iconObj.setImageResource(R.drawable.icon_status_disarmed);
            else if (status.contentEquals("2")) { if (alarmed) iconObj.setImageResource(R.drawable.icon_status_armed_alarm); else iconObj.setImageResource(R.drawable.icon_status_armed); }
            else if (status.contentEquals("3")) { if (alarmed) iconObj.setImageResource(R.drawable.icon_status_stay_alarm); else iconObj.setImageResource(R.drawable.icon_status_stay); }
            else if (status.contentEquals("4")) { if (alarmed) iconObj.setImageResource(R.drawable.icon_status_sleep_alarm); else iconObj.setImageResource(R.drawable.icon_status_sleep); }
            else if (status.contentEquals("5")) iconObj.setImageResource(R.drawable.icon_status_changing);
        }
    }

    private void showErrorAndFinish(String errorText) {
        // The receiver stays registered for the two seconds before closing, so broadcasts arriving
        // meanwhile are still handled.
        Toast.makeText(getSafeContext(), errorText, Toast.LENGTH_LONG).show();

        Handler handler = new Handler();
        int timeout = 2000;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopListening();
                activity.finish();
            }
        }, timeout);
    }

    /**
     * Reads the launch extras, draws the icon at once and requests the current status. Only widget
     * type 2 starts a request; a missing shortcut ID is built from the item, e.g. item 15 gives
     * "15|area|0". Other types start nothing and the screen keeps the launch icon.
     */
    private void handleLaunchIntent(Intent intent) {
        String iconNumber = intent.getStringExtra("icon_number");
        String shortcutId = intent.getStringExtra("shortcut_id");
        Integer widgetId = intent.getIntExtra("widget_id", 0);
        int itemId = intent.getIntExtra("item_id", 0);
        int widgetType = intent.getIntExtra("widget_type", 0);
        boolean areaAlarmed = intent.getBooleanExtra("area_alarmed", false);

        boundToPgm = intent.getBooleanExtra("area_bound_to_pgm", false);
        oldBoundToPgm = intent.getBooleanExtra("old_area_bound_to_pgm", false);
        // A missing status becomes "0" before it is stored and used.
        if (iconNumber == null) iconNumber = "0";
        areaStatus = iconNumber;

        if (oldBoundToPgm && !boundToPgm) {
            // The update uses what this launch carries: the fields are only set by the first
            // status reply. A shortcut carries its area as "area_id", a widget as "item_id".
            if (widgetId == 0) new ShortcutController(getSafeContext()).updateShortcut(shortcutId, areaAlarmed, true, null, areaStatus, "area", intent.getIntExtra("area_id", itemId));
            else AreaWidgetProvider.initUpdateWidget(getSafeContext(), widgetId, areaAlarmed, Integer.parseInt(areaStatus), boundToPgm, intent.getBooleanExtra("pgm_enabled", false));

            showErrorAndFinish(AppPrefs.getInstance().getString("mobileapp.errors.areaPgmUnbound")); return;
        }

        // Drawn from the launch extras so the icon shows before the status reply arrives.
        setAreaIcon(iconNumber, areaAlarmed);
        Intent newIntent = null;

        if (widgetType == 2) {
            newIntent = new Intent(getSafeContext(), IntentServiceGetAreaStatus.class);

            if (shortcutId == null) shortcutId = itemId + "|area|0";
        }

        if (newIntent != null) {
            newIntent.setAction("get");
            newIntent.putExtra("shortcut_id", shortcutId);
            newIntent.putExtra("widget_id", widgetId);
            newIntent.putExtra("step", "GetPrimaryStatus");

            getSafeContext().startService(newIntent);
        } else logDebug("Neatpazintas widget type, todel nebuvo sukurtas naujas Intent. " + widgetType);
    }

    /**
     * Rebuilds the bypass list from scratch: one row per map entry, each with a check box and a
     * bold label, all tagged with the zone number and sharing zoneClickListener. Entries come in
     * the map's own iteration order, and the list opens with every zone checked.
     */
    private void showBypassZones(Map<String, String> zones) {
        LinearLayout layout = activity.findViewById(R.id.contentLayout);
        layout.removeAllViews();
        zoneBoxes.clear();

        // Sizes are given in dp and converted for the current screen.
        int margin = dpToPx(10);
        int gsColor = R.color.brandPrimary;
        int strokeWidth = dpToPx(1);

        TextView txt = activity.findViewById(R.id.bypassTitleLab);
        txt.setText(AppPrefs.getInstance().getString("systems.titles.bypassZones"));

        Iterator<Map.Entry<String, String>> it = zones.entrySet().iterator();

        while (it.hasNext()) {
            Map.Entry<String, String> pair = it.next();

            LinearLayout bypassLayout = new LinearLayout(activity);
            bypassLayout.setOrientation(LinearLayout.HORIZONTAL);

            LinearLayout.LayoutParams bypassLayout_params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );

            bypassLayout_params.setMargins(0, margin, 0, 0);
            bypassLayout.setLayoutParams(bypassLayout_params);
            bypassLayout.setTag(R.id.Zone_No, pair.getKey());
            bypassLayout.setOnClickListener(zoneClickListener);

            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(Color.WHITE);
            // The stroke is transparent, so rows show as plain white blocks of the same size.
            drawable.setStroke(strokeWidth, Color.TRANSPARENT);

            bypassLayout.setBackground(drawable);

            CheckBox box = new CheckBox(activity);
            box.setTag(R.id.Zone_No, pair.getKey());
            bypassLayout.addView(box);

            // The "0" entry becomes the select-all box and is kept out of zoneBoxes, so it is
            // excluded from the count that enables bypass.
            if (pair.getKey().contentEquals("0")) { allZonesBox = box; box.setOnClickListener(zoneClickListener); }
            else { box.setOnClickListener(zoneClickListener); zoneBoxes.add(box); }

            TextView lab = new TextView(activity);
            lab.setText(pair.getValue());
            lab.setTag(R.id.Zone_No, pair.getKey());
            lab.setOnClickListener(zoneClickListener);
            lab.setTypeface(null, Typeface.BOLD);
            lab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            lab.setTextColor(activity.getResources().getColor(gsColor));
            lab.setPadding(dpToPx(10), 0, 0, 0);
            bypassLayout.addView(lab);

            layout.addView(bypassLayout);
        }

        allZonesBox.setChecked(true);
        // callOnClick runs the listener without toggling the box, so select-all stays checked and
        // the listener copies that state to every zone box and enables bypass.
        allZonesBox.callOnClick();

        // The checklist is shown only after it is fully built and checked.
        activity.findViewById(R.id.zoneContainer).setVisibility(View.VISIBLE);
    }

    /**
     * Prefers the application context, used for toasts, services and broadcasts, and falls back to
     * the activity.
     */
    private Context getSafeContext() {
        Context currentContext = this.getApplicationContext();

        if (currentContext == null) currentContext = activity;

        return currentContext;
    }

    private static void logDebug(String message) { }
    /**
     * Converts dp to whole pixels with the screen density; 10 dp at density 3.0 gives 30 px.
     */
    private int dpToPx(int dp) { return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics()); }
}
