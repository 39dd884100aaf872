/*
 * Builds, refreshes and removes the app's dynamic launcher shortcuts through the system
 * ShortcutManager. Shortcut ids have the form itemId|type|userId. addShortcut builds that id from
 * a URL's query parameters, and removal and PGM updates later match on the whole id or its parts.
 * Switch and pgm items open SwitchActionActivity and area items open AreaActionActivity, with
 * icons from the status and switch icon helpers. updateShortcut replaces a shortcut by removing it
 * and re-adding it under the same id, and syncShortcuts hands every current id to
 * IntentServiceSyncShortcuts. Methods that use the ShortcutManager return early when it is null,
 * with a failure result where they return one.
 */
package app.shortcut;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lt.lanlelin.protegus_gator.R;
import lt.lanlelin.protegus_gator.activities.AreaActionActivity;
import lt.lanlelin.protegus_gator.activities.SwitchActionActivity;
import lt.lanlelin.protegus_gator.objects.simplejsonobjects.ShortcutResult;
import lt.lanlelin.protegus_gator.services.IntentServiceGetAreaStatus;
import lt.lanlelin.protegus_gator.services.IntentServiceGetPgmStatus;
import lt.lanlelin.protegus_gator.services.IntentServiceGetSwitchStatus;
import lt.lanlelin.protegus_gator.services.IntentServiceSyncShortcuts;
import util.TextUtils;

public class ShortcutController {

    /**
     * Used for system services, intents, drawable resources and the files directory for as long as
     * the controller lives.
     */
    private Context context;

    public ShortcutController(Context context) {
        this.context = context;
    }

    private void logMessage(String message) {
        // Logging is disabled.
    }

    /**
     * Adds one dynamic shortcut described by a URL's query parameters. type, item_id, u and
     * item_name must all be non-empty, or the result is failure with an empty id; icon, on and
     * alarmed default to "0". Example: type=area, item_id=7, u=3, item_name=Home gives id
     * 7|area|3, an area intent with widget_type 2, and a started IntentServiceGetAreaStatus.
     */
    public ShortcutResult addShortcut(String url) {

        Uri uri = Uri.parse(url);
        String itemType = uri.getQueryParameter("type");

        if (itemType != null && !itemType.contentEquals("")) {

            String itemId = uri.getQueryParameter("item_id");
            if (itemId != null && !itemId.contentEquals("")) {

                String userId = uri.getQueryParameter("u");
                if (userId != null && !userId.contentEquals("")) {

                    String itemName = uri.getQueryParameter("item_name");
                    if (itemName != null && !itemName.contentEquals("")) {

                        String iconNumber = uri.getQueryParameter("icon");
                        if (iconNumber == null || iconNumber.contentEquals("")) {
                            iconNumber = "0";
                        }

                        String armed = uri.getQueryParameter("on");
                        if (armed == null || armed.contentEquals("")) {
                            armed = "0";
                        }

                        String alarmed = uri.getQueryParameter("alarmed");
                        if (alarmed == null || alarmed.contentEquals("")) {
                            alarmed = "0";
                        }


                        // The order of the three parts matters. removeShortcutsForItem selects ids
                        // by their last part, here the u value, and updateShortcutsByPgm reads the
                        // type from the middle part.
                        String shortcutId = itemId + "|" + itemType + "|" + userId;


                        ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);

                        // Failure result with an empty id when the system service is unavailable.
                        if (shortcutManager == null) return new ShortcutResult(false, "");


                        List<ShortcutInfo> shortcuts = shortcutManager.getDynamicShortcuts();
                        boolean shortcutExists = false;
                        // Only dynamic shortcuts are scanned, so a shortcut that exists only as a
                        // pinned copy is not found here.
                        for (ShortcutInfo shortcutInfo : shortcuts) {
                            String id = shortcutInfo.getId();

                            if (id.contentEquals(shortcutId)) {
                                shortcutExists = true;
                                break;
                            }
                        }

                        // A duplicate request reports success with the existing id, rebuilds
                        // nothing and starts no status service.
                        if (shortcutExists) {
                            logMessage("Shortcut already exists.");
                            return new ShortcutResult(true, shortcutId);
                        }


                        Intent forShortcut = null;

                        Icon icon=null;

                        // Only switch, pgm and area build an intent. Any other type leaves
                        // forShortcut null and ends in the failure return below.
                        if (itemType.contentEquals("switch") || itemType.contentEquals("pgm")) {

                            String pgmIdStr = uri.getQueryParameter("pgm_id");

                            if (pgmIdStr == null || pgmIdStr.contentEquals("")) {

                                // A missing pgm_id becomes 0. A non-numeric value makes
                                // Integer.valueOf throw NumberFormatException out of this method.
                                pgmIdStr = "0";
                            }

                            // Only the exact string "1" counts as on, so "true" or "2" gives the
                            // off icon and is_on false.
                            icon = getSwitchIcon(iconNumber, armed.equals("1"));

                            forShortcut = new Intent(context, SwitchActionActivity.class);
                            forShortcut.putExtra("icon_number", iconNumber);
                            forShortcut.putExtra("shortcut_id", shortcutId);
                            forShortcut.putExtra("is_on", armed.equals("1"));
                            forShortcut.putExtra("pgm_id", Integer.valueOf(pgmIdStr));

                            if (itemType.contentEquals("switch")) {
                                // widget_type codes the item kind as 0 switch, 1 pgm and 2 area,
                                // the same codes updateShortcut writes.
                                forShortcut.putExtra("widget_type", 0);
                            } else if (itemType.contentEquals("pgm")) {
                                forShortcut.putExtra("widget_type", 1);
                            }

                        } else if (itemType.contentEquals("area")) {

                            // Area shortcuts use the circled status set, chosen by the icon value
                            // and whether alarmed is exactly "1".
                            icon = getStatusIcon(iconNumber, alarmed.contentEquals("1"), true);

                            forShortcut = new Intent(context, AreaActionActivity.class);
                            forShortcut.putExtra("shortcut_id", shortcutId);
                            forShortcut.putExtra("icon_number", iconNumber);
                            // item_id is parsed only for areas here and throws
                            // NumberFormatException if it is not an integer.
                            forShortcut.putExtra("area_id", Integer.parseInt(itemId));
                            forShortcut.putExtra("widget_type", 2);

                        }


                        if (icon == null) {
                            icon = Icon.createWithResource(context, R.drawable.shortcut_fallback_icon);
                        }

                        if (forShortcut == null) return new ShortcutResult(false, "");

                        // ShortcutInfo.Builder.setIntent rejects an intent that has no action, so
                        // the action must be set before the builder chain.
                        forShortcut.setAction("openShortcut");

                        String label = TextUtils.formatLabel(itemName);

                        ShortcutStubs.doNothing();

                        ShortcutInfo.Builder shortcutBuilder = ShortcutBuilders.createBuilder(context, shortcutId);

                        // The same label fills both the short and the long label; updateShortcut
                        // later reads the long label back when it is given no name.
                        shortcutBuilder
                                .setShortLabel(label)
                                .setLongLabel(label)
                                .setIcon(icon)
                                .setIntent(forShortcut)
                                .setDisabledMessage(AppPrefs.getInstance().getString("mobileapp.errors.shortcutNotAvailable"));

                        ShortcutInfo shortcutInfo = shortcutBuilder.build();

                        shortcutManager.addDynamicShortcuts(Collections.singletonList(shortcutInfo));

                        Intent receiveDataService = null;

                        // Starts a status fetch for the new shortcut, passing item_id as the raw
                        // string along with the shortcut id.
                        if (itemType.contentEquals("switch")) {
                            receiveDataService = new Intent(context, IntentServiceGetSwitchStatus.class);
                        } else if (itemType.contentEquals("pgm")) {
                            receiveDataService = new Intent(context, IntentServiceGetPgmStatus.class);
                        } else if (itemType.contentEquals("area")) {
                            receiveDataService = new Intent(context, IntentServiceGetAreaStatus.class);
                        }

                        if (receiveDataService != null) {

                            receiveDataService.setAction("get");
                            receiveDataService.putExtra("item_id", itemId);
                            receiveDataService.putExtra("shortcut_id", shortcutId);

                            context.startService(receiveDataService);
                        }

                        return new ShortcutResult(true, shortcutId);


                    } else {
                        // This and the three else branches below return the same failure result,
                        // for a missing item_name, u, item_id or type in turn.
                        return new ShortcutResult(false, "");
                    }

                } else {
                    return new ShortcutResult(false, "");
                }

            } else {
                return new ShortcutResult(false, "");
            }

        } else {
            return new ShortcutResult(false, "");
        }


    }

    /**
     * Removes every dynamic shortcut whose id ends in "|" followed by the URI's last path segment,
     * that is, whose third part equals it. Example: segment 3 removes 7|area|3 and 12|pgm|3 but
     * not 7|area|33. A URI with no path segments gives null, which matches only ids ending in
     * "|null".
     */
    public void removeShortcutsForItem(String uriStr) {

        Uri uri = Uri.parse(uriStr);
        String itemId = uri.getLastPathSegment();

        ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
        if (shortcutManager == null) return;

        List<ShortcutInfo> shortcutList = shortcutManager.getDynamicShortcuts();
        List<String> ids = new ArrayList<>();

        for (ShortcutInfo shortcutInfo : shortcutList) {

            String id = shortcutInfo.getId();
            if (id.endsWith("|" + itemId)) {
                ids.add(id);
            }

        }

        shortcutManager.removeDynamicShortcuts(ids);
    }

    /**
     * Removes the dynamic shortcut named by the shortcut query parameter. Returns false only when
     * that parameter is missing or empty, or when the manager is unavailable; an id that is not
     * found still returns true.
     */
    public boolean removeShortcutFromUri(String uriStr) {
        Uri uri = Uri.parse(uriStr);
        String shortcutId = uri.getQueryParameter("shortcut");
        if (shortcutId == null || shortcutId.equals("")) return false;

        ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
        if (shortcutManager == null) return false;

        List<ShortcutInfo> shortcuts = shortcutManager.getDynamicShortcuts();

        String shortcutIdToRemove = null;
        for (ShortcutInfo shortcutInfo : shortcuts) {

            String id = shortcutInfo.getId();
            if (id.equals(shortcutId)) {
                shortcutIdToRemove = shortcutInfo.getId();
                break;
            }
        }

        if (shortcutIdToRemove != null) {
            shortcutManager.removeDynamicShortcuts(Collections.singletonList(shortcutIdToRemove));
        } else {
            logMessage("Shortcut not found. Might have been deleted already.");
        }


        // Removing a dynamic shortcut leaves any pinned copy on the launcher. On API 26 and later,
        // disabling it makes the launcher show that copy as unavailable, with the disabled message
        // set at build time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && (shortcutIdToRemove != null
        )) {

            if (shortcutManager.isRequestPinShortcutSupported()) {
                List<String> arrayList = new ArrayList<>(1);
                arrayList.add(shortcutIdToRemove);
                shortcutManager.disableShortcuts(arrayList);
            }
        }

        return true;
    }

    public void removeShortcutById(String shortcutId) {
        logMessage("Remove shortcut by id");

        ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
        if (shortcutManager == null) {
            logMessage("Shortcut manager is null");
            return;
        }

        shortcutManager.removeDynamicShortcuts(Collections.singletonList(shortcutId));
    }


    /**
     * Rebuilds a shortcut by removing its id and adding a new ShortcutInfo with the same id, a
     * fresh icon and a new intent. A null itemName keeps the current long label, or "" when there
     * is none. For areas, on picks the alarm icon variant and is also stored as area_alarmed.
     * itemId becomes pgm_id or area_id in the new intent.
     */
    public void updateShortcut(String shortcutId, boolean on, boolean armed, String itemName, String iconNumber, String type, int itemId) {
        logMessage("UPDATE SHORTCUT");
        ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);

        if (shortcutManager == null) {
            logMessage("Shortcut manager is null");
            return;
        }



        if (itemName == null) {  //takes the existing label if no name is provided
            List<ShortcutInfo> archiveShortcutsInfo = shortcutManager.getDynamicShortcuts();
            for (ShortcutInfo shortcutInfo : archiveShortcutsInfo) {
                String id = shortcutInfo.getId();
                if (id.equals(shortcutId)) {
                    if (shortcutInfo.getLongLabel() != null) {
                        itemName = shortcutInfo.getLongLabel().toString();
                        break;
                    } else {
                        itemName = "";
                        break;
                    }
                }
            }
        }
        // Covers an id with no matching dynamic shortcut, so the label step always gets a non-null
        // string.
        if (itemName==null) itemName="";

        // Removal happens before the type check, so a type other than switch, pgm or area deletes
        // the shortcut and returns without re-adding it.
        shortcutManager.removeDynamicShortcuts(Collections.singletonList(shortcutId));

        Intent forShortcut = null;
        Icon icon = null;

        if (type.contentEquals("switch") || type.contentEquals("pgm")) {

            icon = getSwitchIcon(iconNumber, on);


            forShortcut = new Intent(context, SwitchActionActivity.class);
            forShortcut.putExtra("icon_number", iconNumber);
            forShortcut.putExtra("shortcut_id", shortcutId);
            forShortcut.putExtra("is_on", on);
            forShortcut.putExtra("pgm_id", itemId);

            if (type.contentEquals("switch")) {

                forShortcut.putExtra("widget_type", 0);
            } else if (type.contentEquals("pgm")) {

                forShortcut.putExtra("widget_type", 1);
            }

        } else if (type.contentEquals("area")) {

            icon = getStatusIcon(iconNumber, on, true);


            forShortcut = new Intent(context, AreaActionActivity.class);
            forShortcut.putExtra("shortcut_id", shortcutId);
            forShortcut.putExtra("icon_number", iconNumber);
            forShortcut.putExtra("area_id", itemId);
            forShortcut.putExtra("widget_type", 2);

            forShortcut.putExtra("area_alarmed", on);
        }


        if (icon == null) {
            icon = Icon.createWithResource(context, R.drawable.shortcut_fallback_icon);
        }

        if (forShortcut == null) return;

        // Must precede setIntent, for the same reason as in addShortcut.
        forShortcut.setAction("openShortcut");

        String label = TextUtils.formatLabel(itemName);

        ShortcutStubs.doNothing();

        ShortcutInfo.Builder shortcutBuilder = ShortcutBuilders.createBuilder(context, shortcutId);

        shortcutBuilder
                .setShortLabel(label)
                .setLongLabel(label)
                .setIcon(icon)
                .setDisabledMessage(AppPrefs.getInstance().getString("mobileapp.errors.shortcutNotAvailable"))
                .setIntent(forShortcut)
        ;

        ShortcutInfo shortcutInfo = shortcutBuilder.build();

        shortcutManager.addDynamicShortcuts(Collections.singletonList(shortcutInfo));

    }


    /**
     * Maps icon values "1" to "5" to status drawables. For "2", "3" and "4", alarmed picks the
     * alarm variant; any other value, including "-1", gives the unknown icon. inCircle selects the
     * circled set. Example: ("3", true, true) returns icon_status_stay_alarm_circle. A null
     * iconNumber throws NullPointerException.
     */
    public Icon getStatusIcon(String iconNumber, boolean alarmed, boolean inCircle) {

        if (inCircle) {
            if (iconNumber.contentEquals("1")) {
                return Icon.createWithResource(context, R.drawable.icon_status_disarmed_circle);
            } else if (iconNumber.contentEquals("2")) {
                if (alarmed) {
                    return Icon.createWithResource(context, R.drawable.icon_status_armed_alarm_circle);
                } else {
                    return Icon.createWithResource(context, R.drawable.icon_status_armed_circle);
                }
            } else if (iconNumber.contentEquals("3")) {
                if (alarmed) {
                    return Icon.createWithResource(context, R.drawable.icon_status_stay_alarm_circle);
                } else {
                    return Icon.createWithResource(context, R.drawable.icon_status_stay_circle);
                }
            } else if (iconNumber.contentEquals("4")) {
                if (alarmed) {
                    return Icon.createWithResource(context, R.drawable.icon_status_sleep_alarm_circle);
                } else {
                    return Icon.createWithResource(context, R.drawable.icon_status_sleep_circle);
                }
            } else if (iconNumber.contentEquals("5")) {
                return Icon.createWithResource(context, R.drawable.icon_status_changing_circle);
            } else {
                return Icon.createWithResource(context, R.drawable.icon_status_unknown_circle);
            }
        } else {
            if (iconNumber.contentEquals("1")) {
                return Icon.createWithResource(context, R.drawable.icon_status_disarmed);
            } else if (iconNumber.contentEquals("2")) {
                if (alarmed) {
                    return Icon.createWithResource(context, R.drawable.icon_status_armed_alarm);
                } else {
                    return Icon.createWithResource(context, R.drawable.icon_status_armed);
                }
            } else if (iconNumber.contentEquals("3")) {
                if (alarmed) {
                    return Icon.createWithResource(context, R.drawable.icon_status_stay_alarm);
                } else {
                    return Icon.createWithResource(context, R.drawable.icon_status_stay);
                }
            } else if (iconNumber.contentEquals("4")) {
                if (alarmed) {
                    return Icon.createWithResource(context, R.drawable.icon_status_sleep_alarm);
                } else {
                    return Icon.createWithResource(context, R.drawable.icon_status_sleep);
                }
            } else if (iconNumber.contentEquals("5")) {
                return Icon.createWithResource(context, R.drawable.icon_status_changing);
            } else {
                return Icon.createWithResource(context, R.drawable.icon_status_unknown);
            }
        }
    }

    /**
     * Uses the same mapping as getStatusIcon but sets the resource directly on the view, and
     * additionally maps "-1" to area_disabled in both sets.
     */
    public void setStatusImage(String iconNumber, boolean alarmed, boolean inCircle, ImageView imageView) {

        if (inCircle) {
            if (iconNumber.contentEquals("-1")) {
                imageView.setImageResource(R.drawable.area_disabled);
            } else if (iconNumber.contentEquals("1")) {
                imageView.setImageResource(R.drawable.icon_status_disarmed_circle);
            } else if (iconNumber.contentEquals("2")) {
                if (alarmed) {
                    imageView.setImageResource(R.drawable.icon_status_armed_alarm_circle);
                } else {
                    imageView.setImageResource(R.drawable.icon_status_armed_circle);
                }
            } else if (iconNumber.contentEquals("3")) {
                if (alarmed) {
                    imageView.setImageResource(R.drawable.icon_status_stay_alarm_circle);
                } else {
                    imageView.setImageResource(R.drawable.icon_status_stay_circle);
                }
            } else if (iconNumber.contentEquals("4")) {
                if (alarmed) {
                    imageView.setImageResource(R.drawable.icon_status_sleep_alarm_circle);
                } else {
                    imageView.setImageResource(R.drawable.icon_status_sleep_circle);
                }
            } else if (iconNumber.contentEquals("5")) {
                imageView.setImageResource(R.drawable.icon_status_changing_circle);
            } else {
                imageView.setImageResource(R.drawable.icon_status_unknown_circle);
            }
        } else {

            if (iconNumber.contentEquals("-1")) {
                imageView.setImageResource(R.drawable.area_disabled);
            } else if (iconNumber.contentEquals("1")) {
                imageView.setImageResource(R.drawable.icon_status_disarmed);
            } else if (iconNumber.contentEquals("2")) {
                if (alarmed) {
                    imageView.setImageResource(R.drawable.icon_status_armed_alarm);
                } else {
                    imageView.setImageResource(R.drawable.icon_status_armed);
                }
            } else if (iconNumber.contentEquals("3")) {
                if (alarmed) {
                    imageView.setImageResource(R.drawable.icon_status_stay_alarm);
                } else {
                    imageView.setImageResource(R.drawable.icon_status_stay);
                }
            } else if (iconNumber.contentEquals("4")) {
                if (alarmed) {
                    imageView.setImageResource(R.drawable.icon_status_sleep_alarm);
                } else {
                    imageView.setImageResource(R.drawable.icon_status_sleep);
                }
            } else if (iconNumber.contentEquals("5")) {
                imageView.setImageResource(R.drawable.icon_status_changing);
            } else {
                imageView.setImageResource(R.drawable.icon_status_unknown);
            }
        }

    }


    /**
     * Looks for switch_icons/<iconNumber>/on/icon.png or off/icon.png under the app files
     * directory, chosen by isArmed, and decodes it. A missing folder, a missing file or an
     * undecodable image falls back to icon_pgm_on or icon_pgm_off, so this method never returns
     * null. Example: ("4", false) reads switch_icons/4/off/icon.png.
     */
    public Icon getSwitchIcon(String iconNumber, boolean isArmed) {
        String appFolder = context.getFilesDir() + "/switch_icons";
        File iconsFolder = new File(appFolder + "/" + iconNumber);

        Icon icon = null;

        if (iconsFolder.exists() && iconsFolder.isDirectory()) {

            File iconFile = new File((iconsFolder.getPath() + (isArmed ? "/on" : "/off") + "/icon.png"));

            if (iconFile.exists()) {
                Bitmap bitmap = BitmapFactory.decodeFile(iconFile.getPath());
                if (bitmap != null) {
                    icon = Icon.createWithBitmap(bitmap);
                }
            }

            if (icon == null) {
                if (isArmed) {
                    icon = Icon.createWithResource(context, R.drawable.icon_pgm_on);
                } else {
                    icon = Icon.createWithResource(context, R.drawable.icon_pgm_off);
                }
            }


        } else {
            if (isArmed) {
                icon = Icon.createWithResource(context, R.drawable.icon_pgm_on);
            } else {
                icon = Icon.createWithResource(context, R.drawable.icon_pgm_off);
            }
        }
        return icon;


    }

    /**
     * Does nothing below API 25. Otherwise it enqueues IntentServiceSyncShortcuts with every
     * dynamic shortcut id in a shortcuts string array.
     */
    public void syncShortcuts() {
        logMessage("SYNC shortcuts");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {

            ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
            if (shortcutManager == null) {
                logMessage("Shortcut manager is null");
                return;
            }

            String[] shortcutIdsArray;

            if (shortcutManager.getDynamicShortcuts().size() == 0) {

                shortcutIdsArray = new String[1];

                // With no dynamic shortcuts, a single placeholder id in the usual three-part form
                // is sent, so the service still receives a one-element array.
                shortcutIdsArray[0] = "0|fake|0"; // Filler shortcut
                Intent getDataService = new Intent(context, IntentServiceSyncShortcuts.class);
                getDataService.putExtra("shortcuts", shortcutIdsArray);
                IntentServiceSyncShortcuts.enqueueSync(getDataService, context);

                return;
            }

            shortcutIdsArray = new String[shortcutManager.getDynamicShortcuts().size()];

            int i = 0;
            for (ShortcutInfo shortcutInfo : shortcutManager.getDynamicShortcuts()) {
                // The array is filled in the order of the list returned by this call to
                // getDynamicShortcuts.
                shortcutIdsArray[i] = shortcutInfo.getId();
                i++;
            }

            Intent getDataService = new Intent(context, IntentServiceSyncShortcuts.class);
            getDataService.putExtra("shortcuts", shortcutIdsArray);
            IntentServiceSyncShortcuts.enqueueSync(getDataService, context);

        }
    }


    /**
     * Refreshes each three-part shortcut whose intent holds pgmId in the given int extra. When
     * iconType is empty, each shortcut keeps the type in its own id.
     */
    public void updateShortcutsByPgm(int pgmId, boolean on, boolean alarmed, String iconNumber, String extra, String iconType) {
        logMessage("UPDATE SHORTCUT by PGM");
        ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);

        if (shortcutManager == null) {
            logMessage("Shortcut manager is null");
            return;
        }

        List<ShortcutInfo> archiveShortcutsInfo = shortcutManager.getDynamicShortcuts();
        // typeId starts as iconType. When iconType is empty, it is replaced by the middle part of
        // each matching id.
        String typeId = iconType;

        for (ShortcutInfo shortcutInfo : archiveShortcutsInfo) {
            String id = shortcutInfo.getId();
            Intent intent = shortcutInfo.getIntent();
            String[] shortcutInfoParts = id.split("\\|");
            // Ids that do not split into exactly three parts are skipped. For example, 7|area|3
            // splits into 7, area and 3.
            if (shortcutInfoParts.length == 3) {

                if (iconType.contentEquals("")) {
                    typeId = shortcutInfoParts[1];
                }
                if (intent != null) {
                    // A missing extra reads as 0, so a pgmId of 0 matches every shortcut whose
                    // intent lacks that extra.
                    if (intent.getIntExtra(extra, 0) == pgmId) {
                        // Passing null as the name keeps each shortcut's current label. pgmId goes
                        // in as itemId, so it becomes pgm_id or area_id in the rebuilt intent.
                        updateShortcut(id, on, alarmed, null, iconNumber, typeId, pgmId);
                    }
                }

            }
        }


    }
}
