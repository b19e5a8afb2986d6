/*
 * Checks that opening a page screen stores the device position in AppDataManager as latitude and
 * longitude strings and keeps them current, but only when fine location permission is held. setUp
 * enables the network provider with a known last location, so each test starts from the same
 * device state.
 */
package com.sytadex.stampcard.wallet.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.sytadex.stampcard.wallet.TestState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class CustomLocationManagerTest {

    Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the system LocationManager, used to enable providers and push new fixes.
     */
    ShadowLocationManager device;

    @Before
    public void setUp() throws Exception {
        TestState.reset();
        device = shadowOf(app.getSystemService(LocationManager.class));
        device.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        device.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, at(LocationManager.NETWORK_PROVIDER, 35.6812, 139.7671));
    }

    static Location at(String provider, double lat, double lng) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lng);
        // The time is set to now so the fix counts as recent.
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void pageScreenStoresTheLastAndTheUpdatedPosition() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With the permission granted, opening the screen stores the last known fix straight away.
        TestState.open("STAMP/main.html", "none");
        assertEquals("35.6812", AppDataManager.getInstance().getData("latitude"));
        assertEquals("139.7671", AppDataManager.getInstance().getData("longitude"));

        // A new fix is delivered to the registered listeners; idle lets the main-thread update
        // run.
        device.simulateLocation(at(LocationManager.NETWORK_PROVIDER, 34.7025, 135.4959));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("34.7025", AppDataManager.getInstance().getData("latitude"));
        assertEquals("135.4959", AppDataManager.getInstance().getData("longitude"));
    }

    @Test
    public void withoutPermissionNothingIsStored() {
        // No permission is granted here, so both keys stay unset even though a last location
        // exists.
        TestState.open("STAMP/main.html", "none");
        assertNull(AppDataManager.getInstance().getData("latitude"));
        assertNull(AppDataManager.getInstance().getData("longitude"));
    }
}
