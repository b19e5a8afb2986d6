/*
 * Reports whether the device has a usable connection by asking ConnectivityManager about Wi-Fi and
 * then mobile data. Each check returns false when the service is unavailable, when the network
 * info cannot be read, or when the network is not both available and connected.
 */
package com.norletro.sytadex.service.sdk.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkCheck {
	// Wi-fi 망 접속 여부 반환함수.
    private static boolean isWifiConnected( Context ct )
    {
        ConnectivityManager cm = (ConnectivityManager) ct.getSystemService( Context.CONNECTIVITY_SERVICE );

        if( cm == null )
        {
            return false;
        }

        boolean bIsWifi = false;

        try
        {
            // getNetworkInfo returns null for a network type the device lacks, and the resulting
            // NullPointerException is caught, leaving the result false.
            NetworkInfo ni = cm.getNetworkInfo( ConnectivityManager.TYPE_WIFI );

            if( ( ni.isAvailable() && ni.isConnected() ) == true )
            {
                bIsWifi = true;
            }
        }
        catch( Exception ignored )
        {
        }

        return bIsWifi;
    }

    // 모바일(GPRS 등) 접속 여부 반환함수.
    private static boolean isMobileConnected( Context ct )
    {
        ConnectivityManager cm = (ConnectivityManager) ct.getSystemService( Context.CONNECTIVITY_SERVICE );

        if( cm == null )
        {
            return false;
        }

        boolean bIsMobile = false;

        try
        {
            NetworkInfo ni = cm.getNetworkInfo( ConnectivityManager.TYPE_MOBILE );

            if( ( ni.isAvailable() && ni.isConnected() ) == true )
            {
                bIsMobile = true;
            }
        }
        catch( Exception ignored )
        {
        }

        return bIsMobile;
    }

    public static boolean isAvailable( Context ct )
    {
        // The mobile check runs only when Wi-Fi is not connected.
        return isWifiConnected( ct ) || isMobileConnected( ct );
    }
}
