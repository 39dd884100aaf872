/*
 * Lets the user choose which security area a newly placed home-screen area widget will show.
 * onCreate reads the widget id from the launching intent, registers a local broadcast receiver for
 * the area list, starts IntentServiceGetAreaList and arms a 10-second timer that shows a tappable
 * failure label if no list arrives. AreaListReceiver builds one clickable row per area not already
 * shown by another area widget. Tapping any part of a row checks its radio button and writes the
 * choice to shared preferences. The add button then draws the widget and returns RESULT_OK with
 * the id; any other way out leaves RESULT_CANCELED.
 */
package lt.lanlelin.protegus_gator;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import api.ApiClient;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.shortcut.AppPrefs;
import app.shortcut.ShortcutController;

import java.util.ArrayList;

import lt.lanlelin.protegus_gator.activities.SplashActivity;
import lt.lanlelin.protegus_gator.services.IntentServiceGetAreaList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AreaWidgetConfigureActivity extends AppCompatActivity
{
	private AppCompatActivity activity;
	private AreaListReceiver areaListReceiver;
	/**
	 * One radio button per shown row, in list order; the click listener walks this list to keep
	 * exactly one checked, and each button carries the area's data as tags.
	 */
	private ArrayList<RadioButton> radioButtons = new ArrayList<>();
	private Intent serviceIntent = null;
	/**
	 * Set by the receiver so the timer's onFinish can tell that the list already came and leave
	 * the screen alone.
	 */
	private boolean listReceived = false;
	/**
	 * Cancelled and set to null once the list arrives; onDestroy cancels it if it is still set.
	 */
	private CountDownTimer antifreezeTimer = null;
	IntentFilter areaListFilter = null;
	/**
	 * Stays INVALID_APPWIDGET_ID when the launching intent lacks the extra, which makes onCreate
	 * finish at once.
	 */
	int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

	/**
	 * Shared by every view of a row (the row, radio button, icon and both labels), all tagged with
	 * the same Area_Id, so a tap anywhere on the row selects it.
	 */
	View.OnClickListener areaClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			try
			{
				int selectedId = (int)v.getTag(R.id.Area_Id);
				for (int i = 0; i < radioButtons.size(); i++)
				{
					RadioButton b = radioButtons.get(i);
					int thisAreaId = (int)b.getTag(R.id.Area_Id);
					if (selectedId == thisAreaId)
					{
						b.setChecked(true);
						// The data tags are set only on the radio button, so they are read from b
						// rather than from the tapped view v.
						saveAreaState(thisAreaId,
								(String) b.getTag(R.id.Area_Name),
								(String) b.getTag(R.id.Icon_Number),
								(boolean) b.getTag(R.id.Is_Alarmed),
								(boolean) b.getTag(R.id.Area_Bound_To_Pgm),
								(boolean) b.getTag(R.id.Pgm_Enabled));
						Button addBtn = findViewById(R.id.add_button);
						// The add button starts disabled in onCreate and the first selection
						// enables it, so a widget can only be added after an area has been saved.
						if (!addBtn.isEnabled()) addBtn.setEnabled(true);
					}
					else
					{
						b.setChecked(false);
					}
				}
			}
			catch (Exception e)
			{
				// Exceptions without a message are swallowed with no feedback.
				if (e.getMessage() != null)
				{
					Toast.makeText(getApplicationContext(), "Klaida: " + e.getMessage(), Toast.LENGTH_LONG).show();
				}
			}
		}
	};
	View.OnClickListener addClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// updateWidget runs after saveAreaState has stored the chosen area for widgetId, which
			// enabling the button only on selection ensures.
			AreaWidgetProvider.updateWidget(AreaWidgetConfigureActivity.this,
					AppWidgetManager.getInstance(AreaWidgetConfigureActivity.this), widgetId);

			Intent resultValue = new Intent();
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
			// RESULT_OK with the id tells the widget host to keep the widget; the earlier
			// RESULT_CANCELED would have it removed.
			setResult(RESULT_OK, resultValue);
			finish();
		}
	};
	/**
	 * Retry path from the failure label: hides the failure and login views, shows the loading
	 * message again, restarts the same 10-second timer and sends a fresh "get" request to the
	 * service.
	 */
	private ImageView.OnClickListener failureClickListener = new ImageView.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			final TextView tv = findViewById(R.id.failureLab);
			tv.setVisibility(View.GONE);
			TextView tvLoading = findViewById(R.id.loadingMessage);
			tvLoading.setVisibility(View.VISIBLE);
			LinearLayout loginContainer = findViewById(R.id.loginContainer);
			loginContainer.setVisibility(View.GONE);
			// Paleidziame filtru:
			if (areaListReceiver == null)
			{
				LocalBroadcastManager.getInstance(activity)
						.registerReceiver(areaListReceiver, areaListFilter);
			}
			// The timer built in onCreate is reused, and start() begins a new full 10-second
			// countdown.
			antifreezeTimer.start();
			log("ANTIFREEZE: pradedamas pakartotinis laukimas");
			serviceIntent = new Intent(getApplicationContext(), IntentServiceGetAreaList.class);
			serviceIntent.setAction("get");
			getApplicationContext().startService(serviceIntent);
		}
	};
	/**
	 * Used when the service reports the user is not logged in: opens SplashActivity with action
	 * "open" and closes this screen, leaving the result cancelled.
	 */
	private Button.OnClickListener loginClickListener = new Button.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			Intent loginAppIntent = new Intent(getApplicationContext(), SplashActivity.class);
			loginAppIntent.setAction("open");
			// FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the
			// application context, not from an activity.
			loginAppIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getApplicationContext().startActivity(loginAppIntent);
			finish();
		}
	};

	private int dpToPx(int dp)
	{
		// Converts density-independent pixels to pixels for the current screen; at density 2.0, 50
		// dp gives 100 px, and the cast drops any fraction.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
	}

	private void log(String msg)
	{
	}

	/**
	 * Writes two stores: the shared widget file maps "w<widgetId>" to the area id and
	 * "w<widgetId>_t" to type 2, and a per-area file named with the area id and ".2" holds the
	 * area's details. For widget 17 and area 5 this gives w17=5, w17_t=2 and the file
	 * "lt.lanlelin.protegus_gator.SwitchWidget.5.2". The receiver reads the "w" keys to hide areas
	 * already added, and old_area_bound_to_pgm starts equal to area_bound_to_pgm.
	 */
	private void saveAreaState(int areaId, String areaName, String iconNumber, boolean areaAlarmed, boolean areaIsPgmBound, boolean pgmEnabled)
	{
		SharedPreferences widgetPref = getSharedPreferences("lt.lanlelin.protegus_gator.SwitchWidget", Context.MODE_PRIVATE);
		SharedPreferences.Editor widgetPrefEditor = widgetPref.edit();
		widgetPrefEditor.putInt("w" + widgetId, areaId);
		widgetPrefEditor.putInt("w" + widgetId + "_t", 2);
		widgetPrefEditor.apply();
		SharedPreferences areaPref = getSharedPreferences("lt.lanlelin.protegus_gator.SwitchWidget." + areaId + ".2", Context.MODE_PRIVATE);
		SharedPreferences.Editor areaPrefEditor = areaPref.edit();
		areaPrefEditor.putInt("area_id", areaId);
		areaPrefEditor.putString("area_name", areaName);
		areaPrefEditor.putString("icon_number", iconNumber);
		areaPrefEditor.putBoolean("area_alarmed", areaAlarmed);
		areaPrefEditor.putBoolean("area_bound_to_pgm", areaIsPgmBound);
		areaPrefEditor.putBoolean("old_area_bound_to_pgm", areaIsPgmBound);
		areaPrefEditor.putBoolean("pgm_enabled", pgmEnabled);
		areaPrefEditor.apply();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		ActionBar bar = getSupportActionBar();
		if (bar != null)
		{
			bar.hide();
		}

		// Set the result to CANCELED.
		setResult(RESULT_CANCELED);

		setContentView(R.layout.area_widget_configure);
		activity = this;
		areaListFilter = new IntentFilter("lt.protegus_gator.AREA_LIST");
		areaListReceiver = new AreaListReceiver();
		// Registered before the service is started so the area list broadcast cannot arrive before
		// anyone listens.
		LocalBroadcastManager.getInstance(this)
				.registerReceiver(areaListReceiver, areaListFilter);

		Button addBtn = findViewById(R.id.add_button);
		addBtn.setOnClickListener(addClickListener);
		// Disabled until a row is picked; the area click listener enables it.
		addBtn.setEnabled(false);

		/** Lokalizuojam elementus */
		AppPrefs appPrefs = AppPrefs.getInstance();
		// Every visible label is taken from AppPrefs by key, so the text follows the app's
		// language strings.
		addBtn.setText(appPrefs.getString("mobileapp.buttons.addWidget"));
		TextView loadingMessage = findViewById(R.id.loadingMessage);
		loadingMessage.setText(appPrefs.getString("mobileapp.statuses.loadingAreas"));
		TextView widgetConfigHeader = findViewById(R.id.widgetConfigHeader);
		widgetConfigHeader.setText(appPrefs.getString("mobileapp.titles.areaWidgetConfigurationHeader"));
		TextView failureHeader = findViewById(R.id.failureLab);
		failureHeader.setOnClickListener(failureClickListener);
		failureHeader.setText(appPrefs.getString("mobileapp.errors.areaListFailed"));
		Button loginBtn = findViewById(R.id.loginBtn);
		loginBtn.setOnClickListener(loginClickListener);
		loginBtn.setText(appPrefs.getString("mobileapp.buttons.logIn"));
		TextView mustLoginLab = findViewById(R.id.mustLoginLab);
		mustLoginLab.setText(appPrefs.getString("mobileapp.errors.notLoggedIn"));


		// Pirma reikia gauti id
		Bundle extras = getIntent().getExtras();
		// A launch without extras keeps widgetId invalid and finishes below.
		if (extras != null) {
			widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		// If they gave us an intent without the widget id, just bail.
		if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID)
		{
			// Finishing here leaves the plain RESULT_CANCELED set above.
			finish();
			return;
		}

		// Daroma numatyta reiksme
		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		// The cancelled result now also carries the widget id, so the host knows which widget to
		// drop if the user backs out.
		setResult(RESULT_CANCELED, resultValue);

		// Gaunam sąrašą srities:
		if (ApiClient.getInstance() == null)
		{
			log("Request service is NULL");
			// With no ApiClient, no request is sent and no timer is armed, so the screen stays on
			// the loading message.
			return;
		}
		// Runs for 10000 ms with 1000 ms ticks; only onFinish acts.
		antifreezeTimer = new CountDownTimer(10000, 1000)
		{
			@Override
			public void onTick(long millisUntilFinished)
			{
			}
			@Override
			public void onFinish()
			{
				// Acts only if the list has not come and a request was sent: it stops the service
				// and shows the failure label, whose click listener starts a retry.
				if (!listReceived && serviceIntent != null)
				{
					getApplicationContext().stopService(serviceIntent);
					TextView failureLab = findViewById(R.id.failureLab);
					failureLab.setVisibility(View.VISIBLE);
					TextView loadingMessage = findViewById(R.id.loadingMessage);
					loadingMessage.setVisibility(View.GONE);
					LinearLayout loginContainer = findViewById(R.id.loginContainer);
					loginContainer.setVisibility(View.GONE);
				}
				log("ANTIFREEZE: praejo 10 sekundziu be atsakymo.");
			}
		};
		antifreezeTimer.start();
		log("ANTIFREEZE: pradedamas laukimas");
		serviceIntent = new Intent(getApplicationContext(), IntentServiceGetAreaList.class);
		serviceIntent.setAction("get");
		// Started through the application context with action "get"; the answer comes back as the
		// local "lt.protegus_gator.AREA_LIST" broadcast.
		getApplicationContext().startService(serviceIntent);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Leaving before the list came: the receiver and the watchdog go with the screen
		if (areaListReceiver != null) LocalBroadcastManager.getInstance(this).unregisterReceiver(areaListReceiver);
		if (antifreezeTimer != null) antifreezeTimer.cancel();
	}

	/**
	 * Handles the area list broadcast: shows either the login prompt or one row per addable area,
	 * and stops the timeout timer.
	 */
	private class AreaListReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent resultIntent)
		{
			String receivedAction = resultIntent.getAction();
			if (receivedAction == null) return;
			if (!receivedAction.contentEquals("lt.protegus_gator.AREA_LIST")) return;
			// Unregisters itself on the first matching broadcast, so the rows are built only once
			// per request.
			LocalBroadcastManager.getInstance(activity)
					.unregisterReceiver(areaListReceiver);
			areaListReceiver = null;
			listReceived = true;
			if (antifreezeTimer != null)
			{
				log("ANTIFREEZE: Nutrauktas");
				antifreezeTimer.cancel();
				antifreezeTimer = null;
			}
			log("Broadcast received.");
			try
			{
				LinearLayout contentLayout = activity.findViewById(R.id.contentLayout);
				TextView loadingMessage = findViewById(R.id.loadingMessage);
				loadingMessage.setVisibility(View.GONE);
				TextView failureMessage = findViewById(R.id.failureLab);
				failureMessage.setVisibility(View.GONE);
				LinearLayout loginContainer = findViewById(R.id.loginContainer);
				// The service sets error_not_logged_in instead of a list when the user must log
				// in; only the login container is shown then.
				if (resultIntent.hasExtra("error_not_logged_in"))
				{
					loginContainer.setVisibility(View.VISIBLE);
					return;
				}
				loginContainer.setVisibility(View.GONE);
				// The "list" extra is a JSON array of objects with area_id, status, name, alarmed
				// and system_name, plus optional is_bound_to_pgm and pgm_enabled; a missing
				// required key throws into the catch, and rows already built stay shown.
				JSONArray list = new JSONArray(resultIntent.getStringExtra("list"));
				int shownAreas = 0;
				int iconSize = dpToPx(50);
				int marginTop = dpToPx(10);
				int marginLeft = dpToPx(10);
				int iconPadding = dpToPx(5);
				int strokeWidth = dpToPx(1);
				int textLabWidth = dpToPx(10);

				// Susirandam jau aktyvius sklypų id'us:
				AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
				ComponentName thisWidgetComponent = new ComponentName(getApplicationContext().getPackageName(), AreaWidgetProvider.class.getName());
				// Collects the areas already used by existing area widgets, counting only type 2
				// entries with a non-zero area id, so they are not offered twice.
				int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidgetComponent);
				ArrayList<Integer> knownAreas = new ArrayList<>();
				SharedPreferences widgetPref = getApplicationContext().getSharedPreferences("lt.lanlelin.protegus_gator.SwitchWidget", Context.MODE_PRIVATE);
				for (int appWidgetId: appWidgetIds)
				{
					int areaId = widgetPref.getInt("w" + appWidgetId, 0);
					int widgetType = widgetPref.getInt("w" + appWidgetId + "_t", 0);
					if (widgetType != 2) continue;
					if (areaId == 0) continue;
					knownAreas.add(areaId);
				}

				for (int i = 0; i < list.length(); i++)
				{
					JSONObject area = list.getJSONObject(i);
					int areaId = area.getInt("area_id");
					// knownAreas holds Integer values, so contains compares by value after
					// autoboxing areaId.
					if (knownAreas.contains(areaId))
					{
						continue; // Negalim pridėti jau esamos srities!
					}
					// Area id 0 is skipped, matching the zero default that marks an unset widget
					// entry above.
					if (areaId == 0) continue;
					shownAreas++;
					int iconNumber = area.getInt("status");
					String areaName = area.getString("name");
					boolean isAlarmed = area.getBoolean("alarmed");
					String systemName = area.getString("system_name");
					boolean isBoundToPgm = false;
					if (area.has("is_bound_to_pgm"))
					{
						// These optional flags arrive as integers and only 1 counts as true, so 0
						// or 2 both give false.
						int value = area.getInt("is_bound_to_pgm");
						if (value == 1) isBoundToPgm = true;
					}
					boolean isPgmEnabled = false;
					if (area.has("pgm_enabled"))
					{
						int value = area.getInt("pgm_enabled");
						if (value == 1) isPgmEnabled = true;
					}

					LinearLayout rowLay = new LinearLayout(activity);
					rowLay.setOrientation(LinearLayout.HORIZONTAL);
					LinearLayout.LayoutParams rowLayParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					rowLayParams.setMargins(0, marginTop, 0, 0);
					rowLay.setLayoutParams(rowLayParams);
					rowLay.setTag(R.id.Area_Id, areaId);
					rowLay.setOnClickListener(areaClickListener);

					// Eilutės rėmelis:
					GradientDrawable border = new GradientDrawable();
					border.setColor(Color.WHITE);
					border.setStroke(strokeWidth, Color.BLACK);
					rowLay.setBackground(border);

					RadioButton rb = new RadioButton(activity);
					rb.setTag(R.id.Area_Id, areaId);
					rb.setOnClickListener(areaClickListener);
					rowLay.addView(rb);
					rb.setGravity(Gravity.CENTER_VERTICAL);
					rb.setLayoutParams(new LinearLayout.LayoutParams(iconSize, iconSize));
					radioButtons.add(rb);


					ImageView icon = new ImageView(activity);
					ShortcutController sc = new ShortcutController(activity);
					// The icon is chosen by ShortcutController from the status number and the
					// alarm flag.
					sc.setStatusImage(Integer.toString(iconNumber), isAlarmed, false, icon);
					icon.setOnClickListener(areaClickListener);
					icon.setTag(R.id.Area_Id, areaId);
					ViewGroup.LayoutParams iconParams = new ViewGroup.LayoutParams(iconSize, iconSize);
					icon.setPadding(0, iconPadding, 0, iconPadding);
					icon.setLayoutParams(iconParams);

					rowLay.addView(icon);

					// Iconkos šonan virs tekstinių etikečių:
					LinearLayout textLabsLay = new LinearLayout(activity);
					textLabsLay.setOnClickListener(areaClickListener);
					textLabsLay.setTag(R.id.Area_Id, areaId);
					textLabsLay.setOrientation(LinearLayout.VERTICAL);
					LinearLayout.LayoutParams textLabsLayParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					textLabsLayParams.setMargins(marginLeft, 0, 0, 0);
					textLabsLay.setLayoutParams(textLabsLayParams);

					TextView systemNameLab = new TextView(activity);
					systemNameLab.setText(systemName);
					systemNameLab.setTag(R.id.Area_Id, areaId);
					systemNameLab.setOnClickListener(areaClickListener);
					systemNameLab.setTypeface(null, Typeface.NORMAL);
					systemNameLab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
					textLabsLay.addView(systemNameLab);

					TextView areaNameLab = new TextView(activity);
					areaNameLab.setText(areaName);
					areaNameLab.setTag(R.id.Area_Id, areaId);
					areaNameLab.setOnClickListener(areaClickListener);
					areaNameLab.setTypeface(null, Typeface.BOLD);
					areaNameLab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
					textLabsLay.addView(areaNameLab);

					rowLay.addView(textLabsLay);


					contentLayout.addView(rowLay);

					// The data is stored on the radio button so the click listener can pass it to
					// saveAreaState without looking at the JSON again.
					rb.setTag(R.id.Area_Id, areaId);
					rb.setTag(R.id.Is_Alarmed, isAlarmed);
					rb.setTag(R.id.Area_Name, areaName);
					rb.setTag(R.id.Icon_Number, Integer.toString(iconNumber));
					rb.setTag(R.id.Area_Bound_To_Pgm, isBoundToPgm);
					rb.setTag(R.id.Pgm_Enabled, isPgmEnabled);
				}
				// Zero when the list is empty or every area is already used by a widget; the
				// loading label is reused to say no areas were found.
				if (shownAreas == 0)
				{
					loadingMessage.setText(AppPrefs.getInstance().getString("mobileapp.statuses.noAreasFound"));
					loadingMessage.setVisibility(View.VISIBLE);
				}
			}
			catch (Exception e)
			{
				// Parse or view errors are only passed to log, so the user sees whatever rows were
				// built before the failure.
				log(e.getMessage());
			}
		}
	}
}
