package util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.concurrent.atomic.AtomicInteger;

import lt.lanlelin.protegus_gator.AppContext;

/**
 * Logging and small device checks shared by the screens, widgets and services.
 */
public class AppLog {
    /**
     * The seed is the low 16 bits of the clock, from 0 to 65535, so codes also differ across
     * process restarts. incrementAndGet keeps calls from different threads distinct.
     */
    private static final AtomicInteger requestCode = new AtomicInteger((int) (System.currentTimeMillis() & 0xFFFF));

    /**
     * Writes to the debug log only when debug is true.
     */
    public static void log(boolean debug, String tag, String message) {
        if (debug) {
            Log.d(tag, message);
        }
    }

    public static boolean isNetworkAvailable() {
        Context context = AppContext.getContext();
        // When called before the Application's onCreate, this reports no network. isPushSupported
        // likewise reports no push.
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isPushSupported() {
        Context context = AppContext.getContext();
        return context != null
                && GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    /**
     * A request code that differs on each call, so PendingIntents made with it do not replace each
     * other.
     */
    public static int getRequestCode(Context context) {
        // The context is not used; the code depends only on the counter.
        return requestCode.incrementAndGet();
    }
}
