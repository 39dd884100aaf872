/*
 * Draws home-screen widgets for alarm areas from values kept in SharedPreferences. A widget id
 * maps to a preference id in one shared file, and that preference id names a per-area file holding
 * the area's name, alarm state, icon and PGM binding. updateWidget reads those values, draws the
 * icon and label, and wires a tap to AreaActionActivity. initUpdateWidget and updateWidgetsForArea
 * first write fresh state into the per-area file. They then broadcast an update so the system
 * calls onUpdate, which redraws through updateWidget.
 */
package lt.lanlelin.protegus_gator;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.widget.ImageView;
import android.widget.RemoteViews;

import app.shortcut.ShortcutController;

import util.AppLog;

import lt.lanlelin.protegus_gator.activities.AreaActionActivity;

/**
 * Holds no fields, so every redraw rebuilds its RemoteViews from the stored preferences alone.
 */
public class AreaWidgetProvider extends AppWidgetProvider {
    private static void log(final String err) {}

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }

    /**
     * Draws the status image into a throwaway ImageView with ShortcutController, then copies its
     * bitmap into the RemoteViews, because RemoteViews can only take images and not live views.
     * The cast needs setStatusImage to leave a BitmapDrawable in the view, or a ClassCastException
     * is thrown.
     */
    private static void setWidgetIcon(RemoteViews views, boolean is_on, String icon_number, Context context) {
        ImageView iconView = new ImageView(context);
        ShortcutController shortcutController = new ShortcutController(context);
        shortcutController.setStatusImage(icon_number, is_on, false, iconView);
        views.setImageViewBitmap(R.id.area_widget_icon, ((BitmapDrawable) iconView.getDrawable()).getBitmap());
    }

    static void updateWidget(Context context, AppWidgetManager appWidgetManager, int widgetID) {
        log("UPDATE: Widget " + widgetID);
        SharedPreferences widgetIDPreferences = context.getSharedPreferences("lt.lanlelin.protegus_gator.SwitchWidget", Context.MODE_PRIVATE);
        // The mapping key is "w" plus the widget id, so widget 15 reads "w15". A value of 0 means
        // the key is absent and the widget was never tied to an area.
        int preferenceID = widgetIDPreferences.getInt("w" + widgetID, 0);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.area_widget);
        //Patikrinti, ar viskas pavyko
        if (preferenceID == 0) {
            // Returns before updateAppWidget, so an unmapped widget keeps whatever it last showed.
            return;
        }
        //Gauti apie widgeta informacija
        SharedPreferences preferences = context.getSharedPreferences("lt.lanlelin.protegus_gator.SwitchWidget." + preferenceID + ".2", Context.MODE_PRIVATE);
        if (preferences == null) {
            return;
        }
        views.setTextViewText(R.id.area_widget_name_text, preferences.getString("area_name", "N/A"));
        boolean is_on = preferences.getBoolean("area_alarmed", false);
        String icon_n = preferences.getString("icon_number", "0");
        boolean is_bound_to_pgm = preferences.getBoolean("area_bound_to_pgm", false);
        boolean is_pgm_enabled = preferences.getBoolean("pgm_enabled", false);
        boolean was_bound_to_pgm = preferences.getBoolean("old_area_bound_to_pgm", false);
        // The "-1" icon replaces the stored one when the area is bound to a PGM that is disabled,
        // or when it was bound before and no longer is. In every other case the stored icon_number
        // is drawn.
        if (is_bound_to_pgm && !is_pgm_enabled) {
            setWidgetIcon(views, is_on, "-1", context);
        } else if (was_bound_to_pgm && !is_bound_to_pgm) {
            setWidgetIcon(views, is_on, "-1", context);
        } else {
            setWidgetIcon(views, is_on, icon_n, context);
        }
        // The tap intent carries the full stored state, so AreaActionActivity can act without
        // rereading preferences.
        Intent intent = new Intent(context, AreaActionActivity.class);
        intent.putExtra("icon_number", icon_n);
        intent.putExtra("widget_id", widgetID);
        intent.putExtra("area_alarmed", is_on);
        intent.putExtra("item_id", preferenceID);
        intent.putExtra("widget_type", 2);
        intent.putExtra("area_bound_to_pgm", is_bound_to_pgm);
        intent.putExtra("pgm_enabled", is_pgm_enabled);
        intent.putExtra("old_area_bound_to_pgm", was_bound_to_pgm);
        intent.setAction("handleWidget");
        // PendingIntent matching ignores extras, so separate extras per widget depend on the
        // request code from AppLog.getRequestCode. FLAG_IMMUTABLE exists only from API 23, which
        // is why older versions pass no flags.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, AppLog.getRequestCode(context), intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        // The icon and the name text share one PendingIntent, so a tap on either opens the same
        // action.
        views.setOnClickPendingIntent(R.id.area_widget_icon, pendingIntent);
        views.setOnClickPendingIntent(R.id.area_widget_name_text, pendingIntent);
        appWidgetManager.updateAppWidget(widgetID, views);
    }

    /**
     * Writes only alarm state, icon and the two PGM flags. area_name, area_id and
     * old_area_bound_to_pgm are left as they were. It returns without writing when the widget has
     * no preference id.
     */
    public static void initUpdateWidget(Context context, Integer widgetID, boolean is_alarmed, int icon_number, boolean is_bound_to_pgm, boolean is_pgm_enabled) {
        log("Init update widget: " + widgetID);
        SharedPreferences widgetIDPreferences = context.getSharedPreferences("lt.lanlelin.protegus_gator.SwitchWidget", Context.MODE_PRIVATE);
        Integer preferenceID = widgetIDPreferences.getInt("w" + widgetID, 0);
        if (preferenceID.equals(0)) {
            log("Preference ID = 0");
            return;
        }
        log("UPDATE_INIT: Area ID is " + preferenceID);
        SharedPreferences preferences = context.getSharedPreferences("lt.lanlelin.protegus_gator.SwitchWidget." + preferenceID + ".2", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("area_alarmed", is_alarmed);
        // Stored as text, so icon 3 becomes "3", which updateWidget reads back with getString.
        editor.putString("icon_number", String.valueOf(icon_number));
        editor.putBoolean("area_bound_to_pgm", is_bound_to_pgm);
        editor.putBoolean("pgm_enabled", is_pgm_enabled);
        // apply updates the in-memory preferences at once, so the redraw triggered below already
        // reads the new values even before they reach disk.
        editor.apply();
        Intent updateIntent = new Intent(context, AreaWidgetProvider.class);
        updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
        // AppWidgetProvider only calls onUpdate when EXTRA_APPWIDGET_IDS is present, so this
        // one-element array is what causes the redraw.
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widgetID});
        context.sendBroadcast(updateIntent);
    }

    /**
     * Walks every widget of this provider and updates each one whose stored area_id equals areaID.
     * Each match sends its own update broadcast. areaID must not be null, because it is unboxed in
     * the comparison.
     */
    public static void updateWidgetsForArea(Context context, Integer areaID, boolean is_alarmed, int icon_number, boolean is_bound_to_pgm, boolean is_pgm_enabled) {
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        int[] widgetIDs = widgetManager.getAppWidgetIds(new ComponentName(context.getPackageName(), AreaWidgetProvider.class.getName()));
        SharedPreferences idPreferences = context.getSharedPreferences("lt.lanlelin.protegus_gator.SwitchWidget", Context.MODE_PRIVATE);
        for (int widgetID : widgetIDs) {
            Integer preferenceID = idPreferences.getInt("w" + widgetID, 0);
            if (preferenceID.equals(0)) {
                continue;
            }
            SharedPreferences areaPreferences = context.getSharedPreferences("lt.lanlelin.protegus_gator.SwitchWidget." + preferenceID + ".2", Context.MODE_PRIVATE);
            int area_id = areaPreferences.getInt("area_id", 0);
            if (area_id == 0) {
                log("Nerastas area id");
                // A widget whose per-area file has no area_id is skipped rather than matched.
                continue;
            }
            if (area_id == areaID) {
                //Update
                initUpdateWidget(context, widgetID, is_alarmed, icon_number, is_bound_to_pgm, is_pgm_enabled);
            }
        }
    }
}
