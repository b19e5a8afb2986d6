/*
 * Reports whether the device has a usable connection by asking ConnectivityManager about the Wi-Fi
 * network first and then, if that check fails, the mobile network. Each helper needs the network
 * to be both available and connected, and returns false when the service is absent or the query
 * throws.
 */
package com.sytadex.stampcard.wallet.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkCheck {

    public static boolean isAvailable(Context context) {
        return IsWifiAvailable(context) || Is3GAvailable(context);
    }

    private static boolean IsWifiAvailable(Context context)
    {
        ConnectivityManager mgr;
        NetworkInfo info;
        boolean rtnVal = false;

        mgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if ( mgr == null) return false;

        try {
            info = mgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            // getNetworkInfo can return null when the device lacks that network type; the
            // resulting exception is caught and yields false.
            if (info.isAvailable() && info.isConnected())
                rtnVal = true;
        }
        catch (Exception ignored) {
        }
        return rtnVal;
    }

    private static boolean Is3GAvailable(Context context)
    {
        ConnectivityManager mgr;
        NetworkInfo info;
        boolean rtnVal = false;

        mgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if ( mgr == null) return false;

        try {
            info = mgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (info.isAvailable() && info.isConnected())
                rtnVal = true;
        }
        catch (Exception ignored) {
        }
        return rtnVal;
    }
}
