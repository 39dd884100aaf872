/*
 * Receives push data messages and turns each one into one of three effects, chosen by the "type"
 * key. "pgm" updates launcher shortcuts and switch widgets for one output, "area" updates
 * shortcuts and area widgets for one area, and any other value posts a system notification. That
 * notification is built from the message, icon, systemName, sound, customSound and path keys.
 * Every message first advances a rolling notification ID stored in AppPrefs; the ID identifies
 * both the posted notification and its tap PendingIntent. On a token refresh, the token and an
 * action marker go into shared preferences, and IntentServiceGCMRegistration is queued.
 */
package lt.lanlelin.protegus_gator.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.view.View;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import app.shortcut.AppPrefs;
import app.shortcut.ShortcutController;

import util.AppLog;

import java.util.Map;

import lt.lanlelin.protegus_gator.AppContext;
import lt.lanlelin.protegus_gator.AreaWidgetProvider;
import lt.lanlelin.protegus_gator.R;
import lt.lanlelin.protegus_gator.SwitchWidget;

public class ServiceGCMListener extends FirebaseMessagingService {

    private void logMessage(String message){
    }

    /**
     * Maps a status code string to a bundled bitmap, for example "3" gives icon_status_armed and
     * "7" gives icon_event_alarm. Any other value, including "", falls back to the launcher icon.
     */
    private Bitmap getStatusIcon(String status){
        Bitmap bmp;
        if(status.contentEquals("3")){
            bmp = BitmapFactory.decodeResource(getResources(), R.drawable.icon_status_armed);
        } else if(status.contentEquals("4")){
            bmp = BitmapFactory.decodeResource(getResources(), R.drawable.icon_status_disarmed);
        } else if(status.contentEquals("1")){
            bmp = BitmapFactory.decodeResource(getResources(), R.drawable.icon_event_online);
        } else if(status.contentEquals("2")){
            bmp = BitmapFactory.decodeResource(getResources(), R.drawable.icon_event_offline);
        } else if(status.contentEquals("5")){
            bmp = BitmapFactory.decodeResource(getResources(), R.drawable.icon_status_stay);
        } else if(status.contentEquals("6")){
            bmp = BitmapFactory.decodeResource(getResources(), R.drawable.icon_status_sleep);
        } else if(status.contentEquals("7")){
            bmp = BitmapFactory.decodeResource(getResources(), R.drawable.icon_event_alarm);
        } else {
            bmp = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        }
        return bmp;
    }

    private int getNotificationIconId(){
        return R.drawable.notification_icn;
    }

    /**
     * Tries the global AppContext first, then the application context, then the service itself.
     * The result is therefore non-null.
     */
    private Context getAppContext(){
        Context appContext = AppContext.getContext();
        if (appContext == null) {
            appContext = this.getApplicationContext();
        }
        if (appContext == null) {
            appContext = this;
        }
        return appContext;
    }

    /**
     * Static, so it is shared by all instances of this service. It is filled on first use on
     * Android O and above and then reused.
     */
    private static NotificationManager notificationManager;

    private void showNotification(Map data) {
        // message, icon, systemName, sound, customSound

        // notificationId
        int notId = AppPrefs.getInstance().getNotificationId();
        // Cycles IDs through 0..50: a stored 49 becomes 50, and a stored 50 wraps to 0. After 51
        // notifications an ID repeats, and the new notification replaces the older one shown with
        // that ID.
        if (notId >= 50) {
            notId = 0;
        } else {
            notId++;
        }
        // Saved before the type dispatch, so pgm and area messages also use up an ID even though
        // they post nothing.
        AppPrefs.getInstance().setNotificationId(notId);

        // A missing "type" key leaves "", which falls through to the default notification branch.
        String type = "";
        if (data.containsKey("type")) {
            type = data.get("type").toString();
        }

        // PGM
        if(type.contentEquals("pgm")){
            // id, on, enabled, icon_number
            if(!data.containsKey("id")){ return; }
            // A non-numeric id makes Integer.valueOf throw NumberFormatException, which nothing in
            // this class catches.
            int pgmId = Integer.valueOf(data.get("id").toString());
            boolean shortcutOn = false;
            if(data.containsKey("on")){
                // Only the exact string "1" counts here; unlike the area branch, "true" leaves the
                // flag false.
                if(data.get("on").toString().contentEquals("1")) {
                    shortcutOn = true;
                }
            }
            boolean shortcutActive = false;
            if(data.containsKey("enabled")){
                if(data.get("enabled").toString().contentEquals("1")) {
                    shortcutActive = true;
                }
            }
            String shortcutStatus = "";
            if(data.containsKey("icon_number")){
                shortcutStatus = data.get("icon_number").toString();
            }
            // A missing or empty icon_number becomes "0", so the Integer.valueOf call for the
            // widget update gets a number.
            if(shortcutStatus == null || shortcutStatus.contentEquals("")){
                shortcutStatus = "0";
            }
            Context appContext = getAppContext();
            if (appContext == null) { return; }
            // The launcher shortcut API exists only from API 25 (N_MR1). Widgets are still updated
            // on older versions.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                ShortcutController shortcutController = new ShortcutController(appContext);
                shortcutController.updateShortcutsByPgm(pgmId, shortcutOn, shortcutActive, shortcutStatus, "pgm_id", "");
            }

            SwitchWidget.updateWidgetsForPgm(appContext, pgmId, shortcutOn, Integer.valueOf(shortcutStatus));
            return;

        } else if(type.contentEquals("area")) {
            // id, alarmed, status, is_bound_to_pgm, pgm_enabled
            if(!data.containsKey("id")){ return; }
            // Same parsing rule as the pgm id: a non-numeric value throws.
            int areaId = Integer.valueOf(data.get("id").toString());

            boolean areaAlarmed = false;
            String areaAlarmedStr = "";
            if(data.containsKey("alarmed")){
                areaAlarmedStr = data.get("alarmed").toString();
            }
            // Accepts either "1" or "true"; any other value, or a missing key, means not alarmed.
            if(areaAlarmedStr.contentEquals("1") || areaAlarmedStr.contentEquals("true")) {
                areaAlarmed = true;
            }

            String status = "";
            if(data.containsKey("status")){
                status = data.get("status").toString();
            }
            if(status == null || status.contentEquals("")){
                status = "0";
            }

            boolean isBoundToPgm = false;
            if(data.containsKey("is_bound_to_pgm")){
                if( data.get("is_bound_to_pgm").toString().contentEquals("1")
                        || data.get("is_bound_to_pgm").toString().contentEquals("true")
                        ) {
                    isBoundToPgm = true;
                }
            }

            boolean pgmEnabled = false;
            if(data.containsKey("pgm_enabled")){
                if( data.get("pgm_enabled").toString().contentEquals("1")
                        || data.get("pgm_enabled").toString().contentEquals("true")
                        ) {
                    pgmEnabled = true;
                }
            }

            Context appContext = getAppContext();
            if (appContext == null) { return; }
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                ShortcutController shortcutController = new ShortcutController(appContext);
                // Reuses the pgm shortcut update with the area ID, "area_id" and "area" as the
                // last arguments, and always passes true for the active flag.
                shortcutController.updateShortcutsByPgm(areaId, areaAlarmed, true, status, "area_id", "area");
            }

            AreaWidgetProvider.updateWidgetsForArea(appContext, areaId, areaAlarmed, Integer.valueOf(status), isBoundToPgm, pgmEnabled);
            return;
        }

        // default
        String message = "";
        if(data.containsKey("message")){
            message = data.get("message").toString();
        }
        String icon = "";
        if(data.containsKey("icon")){
            icon = data.get("icon").toString();
        }
        String systemName = null;
        if(data.containsKey("systemName")){
            systemName = data.get("systemName").toString();
        }
        String sound = null;
        if(data.containsKey("sound")){
            sound = data.get("sound").toString();
        }
        String customSound = null;
        if(data.containsKey("customSound")){
            customSound = data.get("customSound").toString();
        }

        Uri soundUri = null;

        // Sound plays only when "sound" is exactly "true". For example, sound "true" with no
        // customSound gives the default notification tone, while sound "true" with customSound
        // "customSound.wav" gives the bundled raw resource. A missing sound leaves soundUri null,
        // which later selects the muted channel.
        if(sound != null && sound.contentEquals("true")){
            soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            if(customSound != null && customSound.equals("customSound.wav")){
                soundUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.appleiphone_zapsplat_cartoon_wobble_string_from_single_view_02);
            }
            AppLog.log(false, "MyGcmListenerService", "play sound");
        } else {
            AppLog.log(false, "MyGcmListenerService", "play sound - no");
        }

        NotificationCompat.Builder notificationBuilder = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Fetched once and kept in the static field for later messages.
            if(notificationManager == null){
                notificationManager = getSystemService(NotificationManager.class);
            }

            if(notificationManager == null){ return; }

            String channelLegacy = "protegus_ch";
            // The legacy channel is deleted on every message, before the three current channels
            // are ensured.
            notificationManager.deleteNotificationChannel(channelLegacy);

            String channelSound = "protegus_sound";
            String channelNoSound = "protegus_muted";
            String channelCustomSound = "protegus_alert";
            CharSequence channelSoundName = "Notifications (Phone default sound)";
            CharSequence channelNoSoundName = "Notifications (No sound)";
            CharSequence channelCustomSoundName = "Notifications (Alert sound)";
            int soundChannelImportance = NotificationManager.IMPORTANCE_HIGH;
            int noSoundChannelImportance = NotificationManager.IMPORTANCE_DEFAULT;

            // Each channel is created only when absent. Android does not let an app change a
            // channel's sound or importance after creation, so edits to these settings reach
            // existing installs only under a new channel ID.
            NotificationChannel defaultSoundChannel = notificationManager.getNotificationChannel(channelSound);
            if (defaultSoundChannel == null) {
                defaultSoundChannel = new NotificationChannel(channelSound, channelSoundName, soundChannelImportance);
                defaultSoundChannel.setDescription("");
                notificationManager.createNotificationChannel(defaultSoundChannel);
            }

            NotificationChannel noSoundChannel = notificationManager.getNotificationChannel(channelNoSound);
            if (noSoundChannel == null) {
                noSoundChannel = new NotificationChannel(channelNoSound, channelNoSoundName, noSoundChannelImportance);
                noSoundChannel.setDescription("");
                // A null sound makes this channel silent regardless of what the builder sets.
                noSoundChannel.setSound(null, null);
                notificationManager.createNotificationChannel(noSoundChannel);
            }

            NotificationChannel customSoundChannel = notificationManager.getNotificationChannel(channelCustomSound);
            if (customSoundChannel == null) {
                customSoundChannel = new NotificationChannel(channelCustomSound, channelCustomSoundName, soundChannelImportance);
                customSoundChannel.setDescription("");
                customSoundChannel.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.appleiphone_zapsplat_cartoon_wobble_string_from_single_view_02), null);
                notificationManager.createNotificationChannel(customSoundChannel);
            }

            // The alert channel plays the bundled sound, so it is used only when that sound was
            // picked above.
            if (soundUri != null) {
                if (customSound != null && customSound.equals("customSound.wav")) {
                    notificationBuilder = new NotificationCompat.Builder(this, channelCustomSound);
                } else {
                    notificationBuilder = new NotificationCompat.Builder(this, channelSound);
                }
                // On Android O and above the channel's own sound is what plays, so this call
                // matters mainly for consistency with the pre-O path.
                notificationBuilder.setSound(soundUri);
            } else {
                notificationBuilder = new NotificationCompat.Builder(this, channelNoSound);
            }

        } else {

            // Before O there are no channels, so the sound, if any, is set directly on the
            // builder.
            notificationBuilder = new NotificationCompat.Builder(this);

            if (soundUri != null) {
                notificationBuilder.setSound(soundUri);
            }
        }

        notificationBuilder.setContentText(message).setSmallIcon(getNotificationIconId()).setAutoCancel(true);

        // When systemName is missing, the title falls back to the app name.
        if(systemName != null) {
            notificationBuilder.setContentTitle(systemName);
        } else {
            notificationBuilder.setContentTitle(getResources().getString(R.string.app_name));
        }

        boolean largeIconPresent = false;
        // icon starts as "" rather than null, so a missing icon key still gives the launcher icon
        // as the large icon. Only "0" suppresses the large icon.
        if(icon != null && !icon.contentEquals("0")) {
            Bitmap icon_bmp_large = getStatusIcon(icon);
            largeIconPresent = true;
            // Only bitmaps wider than they are tall are scaled, and only on N and above. They are
            // resized to the platform's large-icon dimensions without filtering.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && icon_bmp_large.getWidth() > icon_bmp_large.getHeight()){
                // Scale wide icons down to the system large icon size
                int height = (int) getResources().getDimension(android.R.dimen.notification_large_icon_height);
                int width = (int) getResources().getDimension(android.R.dimen.notification_large_icon_width);
                icon_bmp_large = Bitmap.createScaledBitmap(icon_bmp_large, width, height, false);
            }
            notificationBuilder.setLargeIcon(icon_bmp_large);
        }

        applyBigText(notificationBuilder, message);

        if(data.containsKey("path")){
            String path = data.get("path").toString();
            if(path != null && !path.isEmpty()){
                Context appContext = getAppContext();
                if (appContext != null) {
                    // Tapping the notification starts IServiceOpenNotification with the path as an
                    // extra.
                    Intent intent = new Intent(appContext, IServiceOpenNotification.class);
                    intent.putExtra("path", path);
                    PendingIntent contentIntent = null;
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // notId is used as the request code so PendingIntents for different
                        // notifications stay distinct and do not share extras. FLAG_IMMUTABLE
                        // exists only from API 23, hence the version split.
                        contentIntent = PendingIntent.getService(appContext, notId, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_ONE_SHOT);
                    } else {
                        contentIntent = PendingIntent.getService(appContext, notId, intent, PendingIntent.FLAG_ONE_SHOT);
                    }
                    notificationBuilder.setContentIntent(contentIntent);

                }
            }
        }

        // This lookup is separate from the static cache and runs on every API level.
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if(mNotificationManager == null){ return; }
        Notification notificationBuild = notificationBuilder.build();
        if(notificationBuild == null){ return; }

        // On pre-N layouts, the right_icon view is looked up by name in the android package. An id
        // of 0 means this platform build has no such view, so nothing is hidden.
        if(largeIconPresent && android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.N){
            // Hide the small icon shown over the large icon on older layouts
            int id = getResources().getIdentifier("right_icon", "id", android.R.class.getPackage().getName());
            if (id != 0){
                if(notificationBuild.contentView != null){
                    notificationBuild.contentView.setViewVisibility(id, View.INVISIBLE);
                }
                if(notificationBuild.headsUpContentView != null){
                    notificationBuild.headsUpContentView.setViewVisibility(id, View.INVISIBLE);
                }
                if(notificationBuild.bigContentView != null){
                    notificationBuild.bigContentView.setViewVisibility(id, View.INVISIBLE);
                }
            }

        }

        // Posting with an ID that is already shown replaces that notification.
        mNotificationManager.notify(notId, notificationBuild);
    }

    private void applyBigText(NotificationCompat.Builder mBuilder, String text) {
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle().bigText(text);
        mBuilder.setStyle(style);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {

        AppLog.log(false, "MyGcmListenerService", "Notification received");

        // Only the data payload map is read, and all handling runs synchronously inside this
        // callback.
        showNotification(message.getData());

    }

    @Override
    public void onNewToken(String token) {

        try {

            Context appContext = getAppContext();
            if ( appContext == null ){
                logMessage("Token refresh negalimas, nes nepavyko gaut konteksto.");
                return;
            }
            // apply() writes asynchronously, but the in-memory values are visible right away to
            // readers in the same process.
            SharedPreferences prefs = appContext.getSharedPreferences("lt.lanlelin.protegus_gator.SwitchWidget", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // Each refresh overwrites the previously stored token and action under the same keys.
            editor.putString("fcm-actions", "action_register_to_gcm_and_send_token");
            editor.putString("new-fcm-token", token);
            editor.apply();

            // Queued after the preference edit, so the new values are already in memory when the
            // job starts.
            IntentServiceGCMRegistration.enqueueRegistration(appContext);

        } catch (Exception ex){

            // Exceptions without a message are reported through logMessage instead of AppLog.
            if(ex.getMessage() != null){
                AppLog.log(false, "ServiceInstanceIDListen", ex.getMessage());
            } else {
                logMessage("Token refresh nepavyko, bet klaidos teksto negauta.");
            }

        }
    }

}
