/*
 * Tracks the device position and writes it into AppDataManager's in-memory map as the string keys
 * "latitude" and "longitude". Creating it, through getInstance, runs setLocation at once. With a
 * provider enabled and fine-location permission granted, this subscribes the object to network
 * updates, and to GPS updates when no cached network fix exists, and stores the last known fix.
 * Later fixes reach onLocationChanged, which overwrites the same keys, and stopUsingGPS
 * unsubscribes. It extends Service but is built with a plain constructor around the supplied
 * context.
 */
package com.sytadex.stampcard.wallet.manager;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;

public class CustomLocationManager extends Service implements LocationListener {

    private static CustomLocationManager _instance = null;

    Location location; // location

    // The minimum distance to change Updates in meters
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10; // 10 meters

    // The minimum time between updates in milliseconds
    private static final long MIN_TIME_BW_UPDATES = 1000 * 60 * 1; // 1 minute

    // Declaring a Location Manager
    protected LocationManager locationManager;

    /**
     * Every system-service lookup and permission check here goes through this supplied context.
     */
    private final Context mContext;

    public CustomLocationManager(Context context) {
        this.mContext = context;
        setLocation();
    }


    /**
     * The context only matters on the first call; later calls return the instance bound to the
     * first context.
     */
    public static CustomLocationManager getInstance(Context context){
        if (_instance == null) {
            synchronized (AppDataManager.class) {
                _instance = new CustomLocationManager(context);
            }
        }
        return _instance;
    }

    public void setLocation() {

        try
        {
            // Coordinates are stored as text through double + "", e.g. 37.5 is stored as "37.5".
            double defLatitude = 0d;
            double defLongitude = 0d;

            locationManager = (LocationManager) this.mContext.getSystemService(LOCATION_SERVICE);

            // getting GPS status
            boolean isGPSEnabled = locationManager
                    .isProviderEnabled(LocationManager.GPS_PROVIDER);

            // getting network status
            boolean isNetworkEnabled = locationManager
                    .isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            if (!isGPSEnabled && !isNetworkEnabled) {
                // no network provider is enabled
            } else {

                // Without fine-location permission it returns before subscribing, so no
                // coordinates are stored and no updates arrive.
                if(ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                {
                    return;
                }

                // First get location from Network Provider
                if (isNetworkEnabled) {

                    // Subscribes this listener with the one-minute and ten-metre thresholds above,
                    // so later network fixes arrive in onLocationChanged.
                    locationManager.requestLocationUpdates(
                            LocationManager.NETWORK_PROVIDER,
                            MIN_TIME_BW_UPDATES,
                            MIN_DISTANCE_CHANGE_FOR_UPDATES, this);

                    if (locationManager != null) {
                        location = locationManager
                                .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                        if( location != null ) {
                            defLatitude = location.getLatitude();
                            defLongitude = location.getLongitude();

                            AppDataManager.getInstance().putData("latitude", defLatitude+"");
                            AppDataManager.getInstance().putData("longitude", defLongitude+"");
                        }
                    }
                }


                // if GPS Enabled and no location yet, get lat/long using GPS Services
                if (isGPSEnabled && location == null) {
                        locationManager.requestLocationUpdates(
                                LocationManager.GPS_PROVIDER,
                                MIN_TIME_BW_UPDATES,
                                MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                        if (locationManager != null) {
                            location = locationManager
                                    .getLastKnownLocation(LocationManager.GPS_PROVIDER);

                            // With no cached GPS fix either, nothing is stored until
                            // onLocationChanged first runs.
                            if( location == null ) {
                                return;
                            }

                            defLatitude = location.getLatitude();
                            defLongitude = location.getLongitude();

                            AppDataManager.getInstance().putData("latitude", defLatitude+"");
                            AppDataManager.getInstance().putData("longitude", defLongitude+"");
                        }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Stop using GPS listener
     * Calling this function will stop using GPS in your app
     * */
    public void stopUsingGPS(){
        if(locationManager != null && ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED){
            // Both the network and the GPS subscriptions use this listener, so a single
            // removeUpdates call cancels both.
            locationManager.removeUpdates(CustomLocationManager.this);
        }
    }

    /**
     * Function to check GPS/wifi enabled
     * @return boolean
     * */
    public boolean canGetLocation() {

        LocationManager locationManager = (LocationManager)this.mContext.getSystemService(Context.LOCATION_SERVICE);

        boolean isGPSEnabled = locationManager.isProviderEnabled(locationManager.GPS_PROVIDER);

        boolean isNetworkEnabled = locationManager.isProviderEnabled(locationManager.NETWORK_PROVIDER);

        int permissionCheck = ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION);

        // && binds tighter than ||, so this reads as (neither provider enabled) or (permission not
        // granted); true needs at least one provider and the permission.
        if(!isGPSEnabled && !isNetworkEnabled || (permissionCheck != PackageManager.PERMISSION_GRANTED) )
        {
            return false;
        }
        else
        {
            return true;
        }

    }

    @Override
    public void onLocationChanged(Location location) {


        Double latitude  = location.getLatitude();
        Double longitude = location.getLongitude();

        // Each fix overwrites the same two keys, so only the latest position is kept.
        AppDataManager.getInstance().putData("latitude", latitude+"");
        AppDataManager.getInstance().putData("longitude", longitude+"");

    }

    @Override
    public void onProviderDisabled(String provider) {}

    @Override
    public void onProviderEnabled(String provider) {}

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}

    @Override
    public IBinder onBind(Intent arg0) {
        // Returning null means clients cannot bind to it as a service.
        return null;
    }


}
