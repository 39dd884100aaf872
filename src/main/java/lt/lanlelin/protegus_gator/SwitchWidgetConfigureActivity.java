/*
 * Lets the user pick which switch or PGM a newly placed home-screen widget controls. onCreate
 * reads the widget id, registers a local broadcast receiver, and starts IntentServiceGetSwitchList
 * together with a ten-second watchdog. The receiver then shows either a login prompt or one
 * clickable row per list entry. A row click stores the choice in SharedPreferences at once, but
 * only the add button draws the widget and reports success, so backing out leaves the result
 * canceled. The receiver, the watchdog and the retry label share listReceived, serviceIntent and
 * antifreezeTimer.
 */
package lt.lanlelin.protegus_gator;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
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

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.shortcut.AppPrefs;
import app.shortcut.ShortcutController;

import java.util.ArrayList;

import lt.lanlelin.protegus_gator.activities.SplashActivity;
import lt.lanlelin.protegus_gator.services.IntentServiceGetSwitchList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Switch widget configuration screen: lists the switches and PGMs, and on selection stores the
 * chosen one under this widget id (type 0 switch, 1 PGM); "add" draws the widget and returns
 * RESULT_OK with the id. Each list entry is read for "id", "type" ("switch" or "pgm"), "name",
 * "system_name", "on", "icon" and "pgm_id".
 */
public class SwitchWidgetConfigureActivity extends AppCompatActivity
{
	private SwitchListReceiver switchListReceiver;
	/**
	 * The RadioButtons of the rows; each row's views carry the row's list entry as their tag.
	 */
	private ArrayList<RadioButton> radioButtons = new ArrayList<>();
	private Intent serviceIntent = null;
	/**
	 * Set when the first broadcast arrives. The watchdog reads it so that, once the list has come,
	 * the timer can no longer show the failure label.
	 */
	private boolean listReceived = false;
	private CountDownTimer antifreezeTimer = null;
	/**
	 * Stays INVALID_APPWIDGET_ID unless the launching intent carries EXTRA_APPWIDGET_ID. Every
	 * preference key and every result intent uses this value.
	 */
	int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

	View.OnClickListener switchClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			for (RadioButton b : radioButtons)
			{
				// All views of one row carry the same JSONObject as their tag. This identity test
				// therefore checks only the clicked row's RadioButton and unchecks the rest, so
				// the rows act as a radio group without sharing a RadioGroup.
				b.setChecked(b.getTag() == v.getTag());
			}
			try
			{
				JSONObject item = (JSONObject) v.getTag();
				// A missing key or wrong type throws before the save, so nothing is stored and the
				// add button stays disabled, although the row's button is already checked. For
				// example, an entry with "type":"pgm" and "id":5 is saved as switch 5 with type 1.
				saveSwitchState(item.getInt("id"),
						item.getString("type").contentEquals("pgm") ? 1 : 0,
						item.getString("name"),
						item.getBoolean("on"),
						item.getString("icon"),
						item.getInt("pgm_id"));
				findViewById(R.id.add_button).setEnabled(true);
			}
			catch (Exception e)
			{
				log(e.getMessage());
			}
		}
	};
	View.OnClickListener addClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Draws the widget from the preferences the row click just stored, before the id is
			// handed back to the host.
			SwitchWidget.updateWidget(SwitchWidgetConfigureActivity.this,
					AppWidgetManager.getInstance(SwitchWidgetConfigureActivity.this), widgetId);

			Intent resultValue = new Intent();
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
			setResult(RESULT_OK, resultValue);
			finish();
		}
	};
	/**
	 * Retry after a timeout: restores the loading state, restarts the timer and asks again.
	 */
	private View.OnClickListener failureClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			findViewById(R.id.failureLab).setVisibility(View.GONE);
			findViewById(R.id.loadingMessage).setVisibility(View.VISIBLE);
			// Restarts the same timer object, so a full ten seconds run again. listReceived is
			// still false here, because no broadcast has arrived.
			antifreezeTimer.start();
			getApplicationContext().startService(serviceIntent);
		}
	};
	private View.OnClickListener loginClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Starts SplashActivity with the "open" action from the application context. This
			// screen then finishes with its widget result still canceled.
			Intent loginAppIntent = new Intent(getApplicationContext(), SplashActivity.class);
			loginAppIntent.setAction("open");
			loginAppIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getApplicationContext().startActivity(loginAppIntent);
			finish();
		}
	};

	private int dpToPx(int dp)
	{
		// Converts dp to whole pixels, truncating the fraction; 50dp at density 2.0 gives 100px.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
	}

	private void log(String msg)
	{
	}

	/**
	 * The shared widget file maps "w<id>" to the switch and "w<id>_t" to its type; the per-switch
	 * file SwitchWidget reads ("...SwitchWidget.<id>" for a switch, "...SwitchWidget.<id>.1" for a
	 * PGM) holds its name, state, icon and PGM id.
	 */
	private void saveSwitchState(int switchId, int widgetType, String switchName, boolean pgmState, String iconNumber, int pgmId)
	{
		// For example, widget 42 bound to PGM switch 5 stores "w42"=5 and "w42_t"=1 here, and its
		// name, state and icon go to the file "lt.lanlelin.protegus_gator.SwitchWidget.5.1".
		SharedPreferences.Editor widgetPrefEditor = getSharedPreferences("lt.lanlelin.protegus_gator.SwitchWidget", Context.MODE_PRIVATE).edit();
		widgetPrefEditor.putInt("w" + widgetId, switchId);
		widgetPrefEditor.putInt("w" + widgetId + "_t", widgetType);
		// apply writes to disk in the background but updates the in-memory preferences at once.
		// SwitchWidget, reading them in this process, therefore sees the new values immediately.
		widgetPrefEditor.apply();
		SharedPreferences.Editor switchPrefEditor = getSharedPreferences("lt.lanlelin.protegus_gator.SwitchWidget." + switchId + (widgetType == 1 ? ".1" : ""), Context.MODE_PRIVATE).edit();
		switchPrefEditor.putString("switch_name", switchName);
		switchPrefEditor.putBoolean("pgm_state", pgmState);
		switchPrefEditor.putString("icon_number", iconNumber);
		switchPrefEditor.putInt("pgm_id", pgmId);
		switchPrefEditor.apply();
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

		// The host treats a canceled result as the widget not being placed. This covers leaving
		// the screen before the widget id is known.
		setResult(RESULT_CANCELED);

		setContentView(R.layout.area_widget_configure);

		Button addBtn = findViewById(R.id.add_button);
		addBtn.setOnClickListener(addClickListener);
		addBtn.setEnabled(false);

		AppPrefs prefs = AppPrefs.getInstance();
		addBtn.setText(prefs.getString("mobileapp.buttons.addWidget"));
		((TextView) findViewById(R.id.loadingMessage)).setText(prefs.getString("mobileapp.statuses.loadingSwitches"));
		((TextView) findViewById(R.id.widgetConfigHeader)).setText(prefs.getString("mobileapp.titles.switchWidgetConfigurationHeader"));
		TextView failureLab = findViewById(R.id.failureLab);
		failureLab.setOnClickListener(failureClickListener);
		failureLab.setText(prefs.getString("mobileapp.errors.switchListFailed"));
		Button loginBtn = findViewById(R.id.loginBtn);
		loginBtn.setOnClickListener(loginClickListener);
		loginBtn.setText(prefs.getString("mobileapp.buttons.logIn"));
		((TextView) findViewById(R.id.mustLoginLab)).setText(prefs.getString("mobileapp.errors.notLoggedIn"));

		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		// If they gave us an intent without the widget id, just bail.
		if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID)
		{
			finish();
			return;
		}

		// From here on, the canceled result also carries the widget id.
		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		setResult(RESULT_CANCELED, resultValue);

		switchListReceiver = new SwitchListReceiver();
		// Registered before the service starts, so the service's broadcast cannot arrive while no
		// receiver exists.
		LocalBroadcastManager.getInstance(this).registerReceiver(switchListReceiver, new IntentFilter("lt.protegus_gator.SWITCH_LIST"));

		// A ten second watchdog: if no list has arrived by then, the service is stopped and the
		// failure label, which is also the retry button, is shown.
		antifreezeTimer = new CountDownTimer(10000, 1000)
		{
			@Override
			public void onTick(long millisUntilFinished)
			{
			}
			@Override
			public void onFinish()
			{
				if (!listReceived)
				{
					// Acts only while no list has come. The receiver stays registered, so a
					// broadcast that arrives after the timeout still builds the rows.
					getApplicationContext().stopService(serviceIntent);
					findViewById(R.id.failureLab).setVisibility(View.VISIBLE);
					findViewById(R.id.loadingMessage).setVisibility(View.GONE);
				}
			}
		};
		antifreezeTimer.start();
		// Kept in a field so that the retry click and the watchdog start and stop the same
		// service.
		serviceIntent = new Intent(getApplicationContext(), IntentServiceGetSwitchList.class);
		serviceIntent.setAction("get");
		getApplicationContext().startService(serviceIntent);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Leaving before the list came: the receiver and the watchdog go with the screen
		if (switchListReceiver != null) LocalBroadcastManager.getInstance(this).unregisterReceiver(switchListReceiver);
		if (antifreezeTimer != null) antifreezeTimer.cancel();
	}

	private class SwitchListReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent resultIntent)
		{
			// One list per screen: a late or duplicate broadcast cannot add the rows twice.
			LocalBroadcastManager.getInstance(context).unregisterReceiver(switchListReceiver);
			// Marks the list as received before cancelling the timer, so an onFinish that still
			// runs finds listReceived true and leaves the failure label hidden.
			listReceived = true;
			antifreezeTimer.cancel();
			TextView loadingMessage = findViewById(R.id.loadingMessage);
			loadingMessage.setVisibility(View.GONE);
			findViewById(R.id.failureLab).setVisibility(View.GONE);
			// A logged-out answer shows only the login prompt. No rows are built and the add
			// button stays disabled.
			if (resultIntent.hasExtra("error_not_logged_in"))
			{
				findViewById(R.id.loginContainer).setVisibility(View.VISIBLE);
				return;
			}
			try
			{
				LinearLayout contentLayout = findViewById(R.id.contentLayout);
				// The list arrives as JSON text in the "list" extra. A parse error, or a missing
				// key in any entry, jumps to the catch and leaves the rows built before it on
				// screen.
				JSONArray list = new JSONArray(resultIntent.getStringExtra("list"));
				int iconSize = dpToPx(50);
				// One ShortcutController serves all rows; it draws each entry's icon from its
				// "icon" number and its on state.
				ShortcutController sc = new ShortcutController(SwitchWidgetConfigureActivity.this);
				for (int i = 0; i < list.length(); i++)
				{
					JSONObject item = list.getJSONObject(i);
					boolean on = item.getBoolean("on");
					String iconNumber = item.getString("icon");

					LinearLayout rowLay = new LinearLayout(SwitchWidgetConfigureActivity.this);
					rowLay.setOrientation(LinearLayout.HORIZONTAL);
					LinearLayout.LayoutParams rowLayParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					rowLayParams.setMargins(0, dpToPx(10), 0, 0);
					rowLay.setLayoutParams(rowLayParams);
					GradientDrawable border = new GradientDrawable();
					border.setColor(Color.WHITE);
					border.setStroke(dpToPx(1), Color.BLACK);
					rowLay.setBackground(border);

					RadioButton rb = new RadioButton(SwitchWidgetConfigureActivity.this);
					rb.setGravity(Gravity.CENTER_VERTICAL);
					rb.setLayoutParams(new LinearLayout.LayoutParams(iconSize, iconSize));
					radioButtons.add(rb);
					rowLay.addView(rb);

					ImageView icon = new ImageView(SwitchWidgetConfigureActivity.this);
					// ImageView.setImageIcon exists only from API 23. Older devices show the fixed
					// PGM on or off drawable instead.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
					{
						icon.setImageIcon(sc.getSwitchIcon(iconNumber, on));
					}
					else
					{
						icon.setImageResource(on ? R.drawable.icon_pgm_on : R.drawable.icon_pgm_off);
					}
					icon.setLayoutParams(new ViewGroup.LayoutParams(iconSize, iconSize));
					rowLay.addView(icon);

					LinearLayout textLabsLay = new LinearLayout(SwitchWidgetConfigureActivity.this);
					textLabsLay.setOrientation(LinearLayout.VERTICAL);
					LinearLayout.LayoutParams textLabsLayParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					textLabsLayParams.setMargins(dpToPx(10), 0, 0, 0);
					textLabsLay.setLayoutParams(textLabsLayParams);
					TextView systemNameLab = new TextView(SwitchWidgetConfigureActivity.this);
					systemNameLab.setText(item.getString("system_name"));
					systemNameLab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
					textLabsLay.addView(systemNameLab);
					TextView switchNameLab = new TextView(SwitchWidgetConfigureActivity.this);
					switchNameLab.setText(item.getString("name"));
					switchNameLab.setTypeface(null, Typeface.BOLD);
					switchNameLab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
					textLabsLay.addView(switchNameLab);
					rowLay.addView(textLabsLay);

					// A click anywhere on the row selects its entry.
					for (View v : new View[]{rowLay, rb, icon, textLabsLay, systemNameLab, switchNameLab})
					{
						v.setTag(item);
						v.setOnClickListener(switchClickListener);
					}
					contentLayout.addView(rowLay);
				}
				// An empty list reuses the loading label, hidden above, to show the no-switches
				// message.
				if (list.length() == 0)
				{
					loadingMessage.setText(AppPrefs.getInstance().getString("mobileapp.statuses.noSwitchesFound"));
					loadingMessage.setVisibility(View.VISIBLE);
				}
			}
			catch (Exception e)
			{
				log(e.getMessage());
			}
		}
	}
}
