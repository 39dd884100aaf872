/*
 * Runs a home-screen widget that shows a switch's name and on/off icon and opens
 * SwitchActionActivity when tapped. One preferences file maps each widget id to a switch id under
 * "w<id>" and to a type (0 or 1) under "w<id>_t". Each switch's data lives in its own file named
 * after the switch id, with a ".1" suffix added for type 1. saveStateAndBroadcast stores a new
 * state and then sends an update broadcast, which reaches onUpdate and updateWidget, and
 * updateWidget redraws from the stored values. updateWidgetsForPgm runs that path for every widget
 * bound to a given pgm id, and onDeleted removes the mapping keys and clears the switch file.
 */
package lt.lanlelin.protegus_gator;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.widget.RemoteViews;

import util.AppLog;

import java.io.File;

import lt.lanlelin.protegus_gator.activities.SwitchActionActivity;

/**
 * Implementation of App Widget functionality.
 */
public class SwitchWidget extends AppWidgetProvider {

    /**
     * On API 23 and later, looks for a custom PNG under files/switch_icons/<icon_number>/on or
     * /off. For example, icon_number "3" with the state off gives switch_icons/3/off/icon.png. The
     * guard is there because Icon.createWithBitmap and setImageViewIcon need API 23.
     */
    private static void setWidgetIcon(RemoteViews views, boolean pgmState, String icon_number, Context context) {
        Bitmap bitmap;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            File dir = new File(context.getFilesDir()+"/switch_icons/"+icon_number);
            if(dir.exists() && dir.isDirectory()){
                File to_file = new File(dir.getPath() + (pgmState?"/on":"/off")+"/icon.png");
                if(to_file.exists()) {
                    bitmap = BitmapFactory.decodeFile(to_file.getPath());
                    // decodeFile returns null for a file it cannot decode, and that case drops
                    // through to the bundled drawables.
                    if(bitmap!=null) {
                        views.setImageViewIcon(R.id.widget_icon, Icon.createWithBitmap(bitmap));
                        return;
                    }
                }
            }

        }
        // Reached on older releases, or when the directory or file is missing or does not decode.
        if (pgmState)
            views.setImageViewResource(R.id.widget_icon, R.drawable.icon_pgm_on);
        else
            views.setImageViewResource(R.id.widget_icon, R.drawable.icon_pgm_off);
    }

    /**
     * Rebuilds one widget entirely from stored preferences. If it returns before updateAppWidget,
     * the widget keeps whatever it last displayed.
     */
    static void updateWidget(Context context, AppWidgetManager appWidgetManager,
                             int appWidgetId) {

        log("UPDATE: Widget " + appWidgetId);

        SharedPreferences widget_sp = context.getSharedPreferences("lt.lanlelin.protegus_gator.SwitchWidget", Context.MODE_PRIVATE);
        int switch_id = widget_sp.getInt(("w" + appWidgetId), 0);
        int widgetType = widget_sp.getInt(("w" + appWidgetId + "_t"), 0);

        // Construct the RemoteViews object
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.switch_widget);

        // Switch id 0 is the default for a widget that has no mapping yet, so there is nothing to
        // draw.
        if (switch_id == 0) {
            return;
        }

        SharedPreferences switch_sp = null;

        if (widgetType == 0) {
            switch_sp = context.getSharedPreferences("lt.lanlelin.protegus_gator.SwitchWidget." + switch_id, Context.MODE_PRIVATE);
        } else if (widgetType == 1) {
            switch_sp = context.getSharedPreferences("lt.lanlelin.protegus_gator.SwitchWidget." + switch_id + "." + widgetType, Context.MODE_PRIVATE);
        }

        // Only types 0 and 1 have a switch file, so any other stored type also leaves the widget
        // untouched.
        if (switch_sp == null) {
            return;
        }

        views.setTextViewText(R.id.appwidget_text, switch_sp.getString("switch_name", "N/A"));

        boolean pgmState = switch_sp.getBoolean("pgm_state", false);
        // The icon number is stored as a string, and saveStateAndBroadcast writes it with
        // String.valueOf.
        String icon_number = switch_sp.getString("icon_number", "0");

        setWidgetIcon(views, pgmState, icon_number, context);

        // These extras give the activity the switch, its current state and the widget id it must
        // refresh after acting.
        Intent widgetActionIntent = new Intent(context, SwitchActionActivity.class);
        widgetActionIntent.putExtra("icon_number", icon_number);
        widgetActionIntent.putExtra("widget_id", appWidgetId);
        widgetActionIntent.putExtra("is_on", pgmState);
        widgetActionIntent.putExtra("item_id", switch_id);
        widgetActionIntent.putExtra("widget_type", widgetType);

        widgetActionIntent.setAction("handleWidget");

        // Every widget's intent has the same target and action, and the system ignores extras when
        // matching PendingIntents, so only the request code can tell them apart. FLAG_IMMUTABLE
        // exists only from API 23, so older releases pass 0.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, AppLog.getRequestCode(context), widgetActionIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        // The icon and the label share one PendingIntent, so tapping either one does the same
        // thing.
        views.setOnClickPendingIntent(R.id.widget_icon, pendingIntent);
        views.setOnClickPendingIntent(R.id.appwidget_text, pendingIntent);

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Writes pgm_state and icon_number into the widget's switch file, then broadcasts
     * ACTION_APPWIDGET_UPDATE to this provider. AppWidgetProvider passes that broadcast to
     * onUpdate. apply() updates the in-memory preferences at once, so the redraw reads the new
     * values even before they reach disk.
     */
    public static void saveStateAndBroadcast(Context context, Integer widgetId, boolean pgmState, int icon_number) {
        log("Init update widget: " + widgetId);

        SharedPreferences widget_sp = context.getSharedPreferences("lt.lanlelin.protegus_gator.SwitchWidget", Context.MODE_PRIVATE);
        int switchId = widget_sp.getInt(("w" + widgetId), 0);
        int widgetType = widget_sp.getInt(("w" + widgetId + "_t"), 0);

        // An unmapped widget gets no write and no broadcast.
        if (switchId == 0) {
            log("Preference ID = 0");
            return;
        }
        log("UPDATE_INIT: Switch ID is " + switchId);

        SharedPreferences.Editor switch_editor;

        // For a type other than 0 or 1, nothing is saved, but the broadcast below is still sent.
        if (widgetType == 0) {
            switch_editor = context.getSharedPreferences("lt.lanlelin.protegus_gator.SwitchWidget." + switchId, Context.MODE_PRIVATE).edit();
            switch_editor.putBoolean("pgm_state", pgmState);
            switch_editor.putString("icon_number", String.valueOf(icon_number));
            switch_editor.apply();
        } else if (widgetType == 1) {
            switch_editor = context.getSharedPreferences("lt.lanlelin.protegus_gator.SwitchWidget." + switchId+"."+widgetType, Context.MODE_PRIVATE).edit();
            switch_editor.putBoolean("pgm_state", pgmState);
            switch_editor.putString("icon_number", String.valueOf(icon_number));
            switch_editor.apply();
        }

        Intent intent = new Intent(context, SwitchWidget.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // onUpdate reads the ids from EXTRA_APPWIDGET_IDS, so the single id is wrapped in a
        // one-element array.
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widgetId});
        context.sendBroadcast(intent);
    }

    // No-op logger.
    private static void log(String s) {
    }

    /**
     * Checks every placed instance of this provider and refreshes only those whose switch file
     * holds the given pgm id. The int-to-Integer comparison unboxes pgm_id, so a null pgm_id
     * throws as soon as a widget with a non-zero pgm id is reached.
     */
    public static void updateWidgetsForPgm(Context context, Integer pgm_id, boolean pgm_state, int icon_number) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName thisWidget = new ComponentName(context.getPackageName(), SwitchWidget.class.getName());
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        SharedPreferences widget_sp = context.getSharedPreferences("lt.lanlelin.protegus_gator.SwitchWidget", Context.MODE_PRIVATE);

        for (int widgetID : allWidgetIds) {
            int switch_id = widget_sp.getInt(("w" + widgetID), 0);
            int widgetType = widget_sp.getInt(("w" + widgetID + "_t"), 0);
            if (switch_id == 0) {
                continue;
            }
            int widget_pgm_id = 0;
            if (widgetType == 0) {
                SharedPreferences sp = context.getSharedPreferences("lt.lanlelin.protegus_gator.SwitchWidget." + switch_id, Context.MODE_PRIVATE);
                widget_pgm_id = sp.getInt("pgm_id", 0);
            } else if (widgetType == 1) {
                SharedPreferences sp = context.getSharedPreferences("lt.lanlelin.protegus_gator.SwitchWidget." + switch_id + "." + widgetType, Context.MODE_PRIVATE);
                widget_pgm_id = sp.getInt("pgm_id", 0);
            }

            // A stored pgm id of 0, the default when absent, means the widget cannot be matched,
            // so it is skipped.
            if (widget_pgm_id != 0) {
                if (widget_pgm_id == pgm_id) {
                    saveStateAndBroadcast(context, widgetID, pgm_state, icon_number);
                }
            } else {
                log("Nerastas pgm id");
            }
        }
    }

    /**
     * Called for system-scheduled updates and for the broadcast sent by saveStateAndBroadcast.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {

        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onEnabled(Context context) {
        log("Widget enabled");
    }

    @Override
    public void onDisabled(Context context) {
        log("Widget disabled");
    }

    /**
     * For each removed widget, deletes its two mapping keys and clears every entry in its switch
     * file.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        log("Widget deleted.");

        for (int appWidgetId : appWidgetIds) {
            log("Widget: " + appWidgetId);
            SharedPreferences widget_sp = context.getSharedPreferences("lt.lanlelin.protegus_gator.SwitchWidget", Context.MODE_PRIVATE);
            int switch_id = widget_sp.getInt(("w" + appWidgetId), 0);
            int widgetType = widget_sp.getInt(("w" + appWidgetId + "_t"), 0);

            // Widgets that were never mapped have nothing stored to remove.
            if (switch_id == 0) {
                continue;
            }

            // This edits the same file that widget_sp reads, through a new editor.
            SharedPreferences.Editor widget_editor = context.getSharedPreferences("lt.lanlelin.protegus_gator.SwitchWidget", Context.MODE_PRIVATE).edit();
            widget_editor.remove("w" + appWidgetId);
            widget_editor.remove("w" + appWidgetId + "_t");
            widget_editor.apply();
            SharedPreferences.Editor switch_editor;

            if (widgetType == 0) {
                switch_editor = context.getSharedPreferences("lt.lanlelin.protegus_gator.SwitchWidget." + switch_id, Context.MODE_PRIVATE).edit();
                switch_editor.clear();
                switch_editor.apply();
            } else if (widgetType == 1) {
                switch_editor = context.getSharedPreferences("lt.lanlelin.protegus_gator.SwitchWidget." + switch_id + "." + widgetType, Context.MODE_PRIVATE).edit();
                switch_editor.clear();
                switch_editor.apply();
            }
        }
    }
}
