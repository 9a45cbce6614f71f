/*
 * Sends the device's install id to the server once per process, with a last-known position and a
 * reverse-geocoded address when available. start() either reports at once or launches the
 * permission request, after which the caller's result handler must call onPermissionResult.
 * report() then gathers everything on a background thread and send() posts it. The static
 * sentThisSession flag is set before the work starts and cleared only when the network call fails,
 * so later start() calls in the same run send nothing more.
 */
package com.calbetro.zagolive.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.util.Log;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.core.content.ContextCompat;

import com.calbetro.zagolive.network.ApiClient;
import com.calbetro.zagolive.network.model.ApiModels;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Sends one location report per app session. The geocoder runs only when a
 * location fix is available; any failure simply omits the address fields.
 */
public final class LocationReporter {

    private static final String TAG = "LocationReporter";
    /**
     * Static, so it lasts for the process; report() sets it and send() clears it on network
     * failure.
     */
    private static boolean sentThisSession;

    private LocationReporter() {}

    /**
     * Reports right away when location permission is granted, otherwise asks for
     * it through {@code launcher}.
     */
    public static void start(ComponentActivity activity,
                             ActivityResultLauncher<String[]> launcher) {
        // Also true while a report is still in flight, since the flag is set before any work
        // starts.
        if (sentThisSession) return;
        // Already granted — just report, no prompt.
        if (hasPermission(activity)) {
            report(activity);
            return;
        }
        // Ask for permission; the report follows from onPermissionResult.
        launcher.launch(new String[]{
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION});
    }

    /** Call from the permission callback once the user answers the prompt. */
    public static void onPermissionResult(Context context) {
        // Reports even if permission was denied; lastKnown then returns null and only the install
        // id is sent.
        report(context);
    }

    public static boolean hasPermission(Context context) {
        // Either the coarse or the fine permission is enough.
        return granted(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                || granted(context, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private static boolean granted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** Sends the report for whatever permission state currently holds. */
    private static void report(Context context) {
        Context app = context.getApplicationContext();
        // Set synchronously, so a second start() on the calling thread returns early.
        sentThisSession = true;

        // A fresh single-thread executor per report; shutdown() below still lets the queued task
        // run to completion, after which the thread ends.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            ApiModels.LocationRequest body = new ApiModels.LocationRequest();
            body.installId = installId(app);

            // Provider queries and geocoding block, so they run here off the calling thread.
            // Without a fix, latitude, longitude and the address fields stay unset.
            Location location = lastKnown(app);
            if (location != null) {
                body.latitude = location.getLatitude();
                body.longitude = location.getLongitude();
                fillAddress(app, location, body);
            }
            send(app, body);
        });
        executor.shutdown();
    }

    /** Newest cached fix from any enabled provider; no active location request. */
    private static Location lastKnown(Context context) {
        // Checked again because report() also runs after a denied prompt.
        if (!hasPermission(context)) return null;
        LocationManager manager =
                (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) return null;
        Location best = null;
        try {
            // Only enabled providers are asked, and the fix with the latest timestamp wins
            // whatever its provider.
            for (String provider : manager.getProviders(true)) {
                Location candidate = manager.getLastKnownLocation(provider);
                if (candidate != null && (best == null || candidate.getTime() > best.getTime())) {
                    best = candidate;
                }
            }
        } catch (SecurityException | IllegalArgumentException e) {
            Log.w(TAG, "location unavailable", e);
        }
        return best;
    }

    private static void fillAddress(Context context, Location location,
                                    ApiModels.LocationRequest body) {
        // Without a geocoder backend the address fields stay null.
        if (!Geocoder.isPresent()) return;
        try {
            // English place names.
            Geocoder geocoder = new Geocoder(context, Locale.ENGLISH);
            List<Address> result = geocoder.getFromLocation(
                    location.getLatitude(), location.getLongitude(), 1);
            if (result == null || result.isEmpty()) return;
            Address a = result.get(0);
            body.country = a.getCountryName();
            body.countryCode = a.getCountryCode();
            // City falls back to the sub-admin area when the locality is missing.
            body.city = a.getLocality() != null ? a.getLocality() : a.getSubAdminArea();

            // District: subAdminArea, falling back to adminArea.
            String district = a.getSubAdminArea() != null ? a.getSubAdminArea() : a.getAdminArea();
            if (district != null) {
                // Strip a trailing administrative word such as "District" or "Division".
                district = district.replaceAll("(?i)\\s+(district|division|zila|zilla)$", "").trim();
                // A name left empty after stripping and trimming is sent as null.
                body.district = district.isEmpty() ? null : district;
            }
        } catch (Exception e) {
            // Fields filled before an exception keep their values, so a report can carry a country
            // without a district.
            Log.w(TAG, "geocode failed", e);
        }
    }

    private static void send(Context context, ApiModels.LocationRequest body) {
        // Any HTTP response, error codes included, counts as sent; only a transport failure clears
        // the session flag.
        ApiClient.get(context).auth().updateLocation(body)
                .enqueue(new Callback<ApiModels.SimpleResponse>() {
                    @Override public void onResponse(Call<ApiModels.SimpleResponse> call,
                                                     Response<ApiModels.SimpleResponse> response) {
                        Log.d(TAG, "location sent: " + response.code());
                    }
                    @Override public void onFailure(Call<ApiModels.SimpleResponse> call, Throwable t) {
                        // Allow another attempt on the next start.
                        sentThisSession = false;
                    }
                });
    }

    private static String installId(Context context) {
        String id = Settings.Secure.getString(
                context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // ANDROID_ID can be null, in which case "unknown" is sent.
        return id != null ? id : "unknown";
    }
}
