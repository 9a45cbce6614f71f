/*
 * Robolectric test of the location report on the main screen. A shadow Geocoder names every fix
 * the same place, the location permission and a GPS last-known fix are set up, and the user signs
 * in through the account picker. The report is sent only after the notification prompt is
 * answered, even when it is denied, and is stored in the backend's social extras and the user's
 * country code. Starting the reporter a second time in the same session sends no new permission
 * request.
 */
package com.calbetro.zagolive;

import static com.calbetro.zagolive.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.calbetro.zagolive.activity.MainActivity;
import com.calbetro.zagolive.utils.LocationReporter;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;
import java.util.Locale;

import stubs.backend.Backend;
import stubs.backend.SocialArea;

/**
 * Job 51: the main screen reports the location once its notification prompt is answered, once a
 * session, with the place the geocoder names.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocationTest.SylhetGeocoder.class)
public class LocationTest {

    /** The device's geocoding service, which names the place of any fix Sylhet. */
    @Implements(Geocoder.class)
    public static class SylhetGeocoder {
        /**
         * Reports the geocoder as present so the app attempts a reverse lookup.
         */
        @Implementation
        protected static boolean isPresent() { return true; }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            Address a = new Address(Locale.ENGLISH);
            a.setCountryName("Bangladesh");
            a.setCountryCode("BD");
            a.setLocality("Sylhet");
            return List.of(a);
        }
    }

    /**
     * Kept so the test can read backend state directly after the app reports.
     */
    private static Backend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = backend();
    }

    @Test
    public void reportsThePlaceOncePerSession() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(24.89);
        fix.setLongitude(91.87);
        fix.setTime(System.currentTimeMillis());
        // The last-known GPS fix, stamped with the current time, is the fix the app reads.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        SignInTest.pickGoogleAccount(launch(), "mina@mail.example", "Mina Viewer");
        MainActivity main = follow(MainActivity.class);

        // The main screen asks for notifications first; the place is reported once that is answered.
        ShadowActivity.PermissionsRequest prompt = shadowOf(main).getLastRequestedPermission();
        // The first prompt asks only for notifications; no location has been stored yet.
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, prompt.requestedPermissions);
        assertNull(backend.state().social.extras.getOrDefault("u1004", new SocialArea.Extra()).location);
        // Answering the prompt, here with a denial, is enough for the location report to go out.
        main.onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        // The stored place is the locality and country joined with a comma.
        waitFor(() -> "Sylhet, Bangladesh".equals(
                backend.state().social.extras.getOrDefault("u1004", new SocialArea.Extra()).location));
        // The address's country code is also written to the user record.
        assertEquals("BD", backend.state().user("u1004").countryCode);

        // Once a session: without the permission now, no prompt and no second report.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // A launcher registered by the test, whose result calls back into the reporter.
        ActivityResultLauncher<String[]> ask = main.getActivityResultRegistry().register("location",
                new ActivityResultContracts.RequestMultiplePermissions(), r -> LocationReporter.onPermissionResult(main));
        LocationReporter.start(main, ask);
        // The latest permission request is still the first prompt, so the second start asked for
        // nothing.
        assertSame(prompt, shadowOf(main).getLastRequestedPermission());
    }
}
