/*
 * Supplies a fresh WifiNetworkSpecifier.Builder through one static factory method.
 */
package lt.lanlelin.protegus_gator.activities;

import android.net.wifi.WifiNetworkSpecifier;

public abstract class WifiSpecifierFactory {
    public static WifiNetworkSpecifier.Builder newWifiBuilder() {
        return new WifiNetworkSpecifier.Builder();
    }
}
