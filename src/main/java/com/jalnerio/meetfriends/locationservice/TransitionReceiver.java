/*
 * Turns a broadcast into one fresh location fix and then into a place name: onReceive registers a
 * listener, and the first fix that passes a 10-second throttle starts a chain of AsyncTasks. The
 * chain runs reverse geocoding, then an optional forward geocode and upload, and ends in a
 * notification. In parallel it rebuilds three exit rings around the fix. Each task retries itself
 * on a Timer, and any chain that runs out of retries ends in addErrorGeofences, which starts a
 * second listener that places three fixed "error-*" rings instead. The context field set in
 * onReceive, the mGoogleApiClient created by MyLocationListener and the throttle timestamps in the
 * default preferences are shared by all of them, so onReceive must run before anything else.
 */
package com.jalnerio.meetfriends.locationservice;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.jalnerio.meetfriends.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationServices;
import com.github.kevinsawicki.http.HttpRequest;

import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives geofence transition broadcasts. On a transition it requests a fresh location,
 * resolves the user's city, optionally uploads it, notifies the user and re-registers the
 * geofences around the new location.
 */
public class TransitionReceiver extends BroadcastReceiver {
    /**
     * Delay in milliseconds before each retry of GetCityWithGoogle, GeocodeCityWithGoogle and
     * UploadToParse; it is static, so one value governs all three.
     */
    private static int delayForTimer = 5000;
    /**
     * Set at the start of onReceive and read by every helper and inner class below; none of them
     * has a usable context before onReceive has run.
     */
    private Context context;
    /**
     * Assigned only in MyLocationListener's constructor, so a new transition replaces the client;
     * removeGeofences and addGeofences use it whenever LocatingServiceMF.geoNotificationManager is
     * null.
     */
    private GoogleApiClient mGoogleApiClient;

    /**
     * Removes the fence with this id and then re-adds one with the same id at loc and radius,
     * unless the id contains "error" in any case. For example, "two-and-only" is re-created, but
     * "error-two" is only removed.
     */
    private void removeGeofences(String id, Location loc, float radius) {

        // Two backends: a non-null LocatingServiceMF.geoNotificationManager takes the call
        // directly and the re-add follows at once; otherwise the Play services GeofencingApi is
        // used.
        if (LocatingServiceMF.geoNotificationManager != null) {
            LocatingServiceMF.geoNotificationManager.removeGeoNotification(id);
            if (!id.toLowerCase().contains("error")) {
                addGeofences(loc, id, radius);
            }
        } else {
            // The removal is asynchronous, so the re-add is placed in the callback to order it
            // after the result. Both the success and failure branches re-add, so a failed removal
            // still leads to an add with the same id.
            LocationServices.GeofencingApi.removeGeofences(mGoogleApiClient, Arrays.asList(id)).setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(Status status) {
                    if (status.isSuccess()) {
                        Log.println(Log.INFO, "MeetFriends", "Geofences successfully removed");
                        if (!id.toLowerCase().contains("error")) {
                            addGeofences(loc, id, radius);
                        }
                    } else {
                        Log.println(Log.INFO, "MeetFriends", "Removing geofences failed");
                        if (!id.toLowerCase().contains("error")) {
                            addGeofences(loc, id, radius);
                        }
                    }
                }
            });
        }
    }

    /**
     * Places one exit-only circular fence at loc under this id, on the same backend choice as
     * removeGeofences, so a removal and the following add always go to the same backend.
     */
    private void addGeofences(Location loc, String id, float radius) {
        if (LocatingServiceMF.geoNotificationManager != null) {
            GeoNotification geo = new GeoNotification();
            geo.id = id;
            geo.transitionType = Geofence.GEOFENCE_TRANSITION_EXIT;
            geo.latitude = loc.getLatitude();
            geo.longitude = loc.getLongitude();
            // The int cast drops fractional metres, for example 31500.7f becomes 31500.
            geo.radius = (int) radius;
            List<GeoNotification> list = new ArrayList<GeoNotification>();
            list.add(geo);
            LocatingServiceMF.geoNotificationManager.addGeoNotifications(list);
        } else {
            // On this path exit events are delivered by the PendingIntent below to
            // ReceiveTransitionsIntentService.
            Intent intent = new Intent(context, ReceiveTransitionsIntentService.class);
            Geofence geo = new Geofence.Builder()
                    .setRequestId(id)
                    .setTransitionTypes(
                            Geofence.GEOFENCE_TRANSITION_EXIT)
                    .setCircularRegion(loc.getLatitude(), loc.getLongitude(), radius)
                    .setExpirationDuration(Long.MAX_VALUE)
                    .build();

            // Only ACCESS_FINE_LOCATION is checked here. With just coarse permission the Play
            // services add is skipped without a log entry.
            if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED) {
                // Request code 0 with FLAG_UPDATE_CURRENT resolves to the same PendingIntent on
                // every call, so all fences on this path share one delivery target.
                LocationServices.GeofencingApi.addGeofences(mGoogleApiClient, Arrays.asList(geo), PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)).setResultCallback(new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {
                        if (status.isSuccess()) {
                            Log.println(Log.INFO, "MeetFriends", "Geofences successfully added");
                        } else {
                            Log.println(Log.INFO, "MeetFriends", "Adding geofences failed");
                        }
                    }
                });
            }
        }
    }

    /**
     * Handles the first fix after a transition that the 10 s throttle lets through, then stops
     * listening. Its constructor creates the outer mGoogleApiClient that removeGeofences and
     * addGeofences use.
     */
    private class MyLocationListener implements LocationListener, GoogleApiClient.ConnectionCallbacks,
            GoogleApiClient.OnConnectionFailedListener {
        /**
         * connect() returns at once and the connection completes in the background; onConnected is
         * empty, so no work waits for the connection.
         */
        public MyLocationListener(Context context) {
            mGoogleApiClient = new GoogleApiClient.Builder(context)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
            mGoogleApiClient.connect();
        }

        @Override
        public void onLocationChanged(Location loc) {
            // The throttle timestamp lives in the default preferences. The radius, autoUpload,
            // userNotification and the upload credentials live in "LocationServiceMFPrefs".
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // "0" is the default when no run has been recorded; it passes the throttle through the
            // first clause of the check below.
            String time = prefs.getString("dateGeo", "0");
            // The same pattern is used to write the timestamp below, so a stored value parses back
            // with it. If parsing fails, timeToSend stays at "now", the difference is about 0 and
            // this fix is skipped.
            DateFormat format = new SimpleDateFormat("yyyy.MM.dd G 'at' HH:mm:ss z", Locale.ENGLISH);
            Date timeToSend = new Date();
            if (!time.equals("0")) {
                try {
                    timeToSend = format.parse(time);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            // Example: stored 12:00:00 and now 12:00:07 gives 7 seconds, below 10, so the fix is
            // ignored and the listener stays registered. At 12:00:10 it passes. toSeconds
            // truncates, so 9.9 s counts as 9.
            long duration = new Date().getTime() - timeToSend.getTime();
            long diffInSeconds = TimeUnit.MILLISECONDS.toSeconds(duration);
            Log.println(Log.INFO, "MeetFriends", "Timetosend Seconds: " + diffInSeconds);
            // Throttle: the city lookup and ring reset run at most once per 10 seconds, however
            // often the listener fires. The timestamp is committed before the work starts, and
            // the listener is removed, so that later fixes wait for the next transition.
            if (time.equals("0") || diffInSeconds >= 10) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("dateGeo", format.format(new Date()));
                // commit() writes synchronously, so the new timestamp is stored before the lookup
                // and the fence reset start.
                editor.commit();
                ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
                // Starts the lookup chain with 0, which the constructor raises to 1. The task runs
                // asynchronously, so the fence reset below does not wait for the city result.
                new GetCityWithGoogle(loc, 0).execute();

                // The stored radius is multiplied by 1000. With the default 30 this gives rings of
                // 30000, 31500 and 33000 m, all centred on this fix.
                float radius = context.getSharedPreferences("LocationServiceMFPrefs", Context.MODE_PRIVATE).getFloat("radius", 30) * 1000;
                removeGeofences("one-and-only", loc, radius);
                removeGeofences("two-and-only", loc, radius + 1500);
                removeGeofences("three-and-only", loc, radius + 3000);

                // These ids contain "error", so removeGeofences only clears any rings left by a
                // failed lookup and does not re-create them.
                removeGeofences("error-one", loc, 1000);
                removeGeofences("error-two", loc, 2500);
                removeGeofences("error-three", loc, 4000);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }

        public void onConnected(Bundle bundle) {
        }

        @Override
        public void onConnectionSuspended(int i) {

        }

        @Override
        public void onConnectionFailed(ConnectionResult connectionResult) {

        }
    }

    /**
     * Handles the first fix after the city lookup failed that its throttle lets through, then
     * stops listening. It only places the three fixed-size "error-*" rings around the position.
     */
    private class MyErrorLocationListener implements LocationListener, GoogleApiClient.ConnectionCallbacks,
            GoogleApiClient.OnConnectionFailedListener {
        /**
         * Built and connected in the constructor, the same way as the client in
         * MyLocationListener.
         */
        private GoogleApiClient mGoogleApiClientError;

        public MyErrorLocationListener(Context context) {
            mGoogleApiClientError = new GoogleApiClient.Builder(context)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
            mGoogleApiClientError.connect();
        }

        @Override
        public void onLocationChanged(Location loc) {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // A separate key from "dateGeo", so the error throttle and the transition throttle do
            // not block each other.
            String time = prefs.getString("dateGeoError", "0");
            DateFormat format = new SimpleDateFormat("yyyy.MM.dd G 'at' HH:mm:ss z", Locale.ENGLISH);
            Date timeToSend = new Date();
            if (!time.equals("0")) {
                try {
                    timeToSend = format.parse(time);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            long duration = new Date().getTime() - timeToSend.getTime();
            long diffInSeconds = TimeUnit.MILLISECONDS.toSeconds(duration);
            Log.println(Log.INFO, "MeetFriends", "Timetosend Seconds: " + diffInSeconds);
            if (time.equals("0") || diffInSeconds >= 10) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("dateGeoError", format.format(new Date()));
                editor.commit();
                ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);

                // Added without a prior removal, at fixed sizes of 1000, 2500 and 4000 m. A later
                // successful transition clears them through removeGeofences.
                addGeofences(loc, "error-one", 1000);
                addGeofences(loc, "error-two", 2500);
                addGeofences(loc, "error-three", 4000);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }

        public void onConnected(Bundle bundle) {
        }

        @Override
        public void onConnectionSuspended(int i) {

        }

        @Override
        public void onConnectionFailed(ConnectionResult connectionResult) {

        }
    }

    /**
     * The end point of every lookup or upload chain that runs out of retries or finds no usable
     * place name. It registers a fresh MyErrorLocationListener that places the error rings on its
     * first fix that passes the throttle.
     */
    private void addErrorGeofences() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // The listener is built before the permission check, so its client connects even when no
        // updates are requested below.
        LocationListener locationListener = new MyErrorLocationListener(context);
        if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED) {
            boolean gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

            boolean network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            // Preference order is GPS, then network, then passive. Each request asks for updates
            // at least 5000 ms and 10 m apart.
            if (gps_enabled) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 10, locationListener);
            } else if (network_enabled) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 10, locationListener);
            } else {
                // The passive provider only forwards fixes that other requesters obtain, so the
                // listener may wait a long time for its first fix.
                locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 5000, 10, locationListener);
                Log.println(Log.INFO, "MeetFriends", "Everything deactivated");
            }
        }
    }

    /**
     * Reverse geocodes loc into a place name. doInBackground returns the body only for HTTP 200
     * and returns null on any exception. onPostExecute then takes the name or retries. Because the
     * constructor adds one, the first run has durchlaeufe 1. Runs 1 and 2 pass the check
     * durchlaeufe < 3 and schedule a retry. Run 3 fails it and calls addErrorGeofences, so there
     * are at most three requests.
     */
    private class GetCityWithGoogle extends AsyncTask<Void, Void, String> {
        private Location loc;
        /**
         * Number of runs including this one; each retry passes the current value and the
         * constructor increments it.
         */
        private int durchlaeufe;

        public GetCityWithGoogle(Location loc, int durchlaeufe) {
            this.loc = loc;
            this.durchlaeufe = durchlaeufe + 1;
        }

        @Override
        protected String doInBackground(Void... params) {
            String s = null;
            try {
                String url = "https://maps.googleapis.com/maps/api/geocode/json?latlng=" +
                        loc.getLatitude() + "," + loc.getLongitude() +
                        "&key=YOUR_GOOGLE_MAPS_API_KEY";
                java.net.URL obj = new java.net.URL(url);
                HttpRequest request = HttpRequest.get(obj);
                // HttpRequest.ok() is true only for status 200; any other code leaves s null and
                // sends it to the retry branch.
                if (request.ok()) {
                    s = request.body();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return s;
        }

        protected void onPostExecute(String results) {
            if (results != null) {
                try {
                    JSONObject jsonObject = new JSONObject(results);
                    // A response that parses but whose status is not "OK" is retried in the same
                    // way as a network failure.
                    if (jsonObject.getString("status").equals("OK")) {
                        JSONArray resultsArray = jsonObject.getJSONArray("results");
                        String location = "";
                        String country = "";
                        String plz = "";
                        // Only the first result is inspected. Each component's types are matched,
                        // and later matches overwrite earlier ones. An empty string means the type
                        // was not found. locality and country take long_name, while
                        // administrative_area_level_2 takes short_name into plz.
                        for (int i = 0; i < resultsArray.getJSONObject(0).getJSONArray("address_components").length(); i++) {
                            JSONArray types = resultsArray.getJSONObject(0).getJSONArray("address_components").getJSONObject(i).getJSONArray("types");
                            JSONObject addresses = resultsArray.getJSONObject(0).getJSONArray("address_components").getJSONObject(i);
                            for (int z = 0; z < types.length(); z++) {
                                String type = types.getString(z);
                                if (type.equals("locality")) {
                                    location = addresses.getString("long_name");
                                }
                                if (type.equals("country")) {
                                    country = addresses.getString("long_name");
                                }
                                if (type.equals("administrative_area_level_2")) {
                                    plz = addresses.getString("short_name");
                                }
                            }
                        }
                        SharedPreferences prefs = context.getSharedPreferences(
                                "LocationServiceMFPrefs", Context.MODE_PRIVATE);
                        // If there is no locality, the first administrative_area_level_1 name is
                        // used instead. Because the reverse result already carries coordinates,
                        // the upload goes straight to UploadToParse with the result's geometry and
                        // skips the forward geocode.
                        if (location.length() == 0) {
                            boolean checkForAdmin = false;
                            for (int i = 0; i < resultsArray.getJSONObject(0).getJSONArray("address_components").length(); i++) {
                                JSONArray types = resultsArray.getJSONObject(0).getJSONArray("address_components").getJSONObject(i).getJSONArray("types");
                                JSONObject addresses = resultsArray.getJSONObject(0).getJSONArray("address_components").getJSONObject(i);
                                for (int z = 0; z < types.length(); z++) {
                                    String type = types.getString(z);
                                    if (type.equals("administrative_area_level_1")) {
                                        location = addresses.getString("long_name");
                                        if (prefs.getBoolean("autoUpload", false)) {
                                            double lat = resultsArray.getJSONObject(0).getJSONObject("geometry").getJSONObject("location").getDouble("lat");
                                            double lon = resultsArray.getJSONObject(0).getJSONObject("geometry").getJSONObject("location").getDouble("lng");
                                            new UploadToParse(lat, lon, location, 0).execute();
                                        } else {
                                            fireNotificationToUser(location);
                                        }
                                        checkForAdmin = true;
                                        break;
                                    }
                                }
                            }
                            // No locality and no level-1 area: the error rings are placed at once,
                            // without a retry, because a repeat would return the same components.
                            if (!checkForAdmin) {
                                addErrorGeofences();
                            }
                        } else {
                            // With a locality, upload first resolves the name back to coordinates
                            // through GeocodeCityWithGoogle, so the reverse-geocoded point itself
                            // is not uploaded. Without autoUpload the user only sees the name.
                            if (prefs.getBoolean("autoUpload", false)) {
                                new GeocodeCityWithGoogle(location, country, plz, 0).execute();
                            } else {
                                fireNotificationToUser(location);
                            }
                        }
                    } else {
                        if (durchlaeufe < 3) {
                            // Each retry uses a one-shot Timer; timer.cancel() inside run() ends
                            // that timer's thread after the single execution.
                            java.util.Timer timer = new java.util.Timer();
                            timer.schedule(new java.util.TimerTask() {
                                @Override
                                public void run() {
                                    timer.cancel();
                                    new GetCityWithGoogle(loc, durchlaeufe).execute();
                                }
                            }, delayForTimer);
                        } else {
                            addErrorGeofences();
                        }
                    }
                } catch (JSONException e) {
                    // Missing keys or malformed JSON, including an empty results array, land here
                    // and follow the same retry rule as a non-OK status.
                    if (durchlaeufe < 3) {
                        java.util.Timer timer = new java.util.Timer();
                        timer.schedule(new java.util.TimerTask() {
                            @Override
                            public void run() {
                                timer.cancel();
                                new GetCityWithGoogle(loc, durchlaeufe).execute();
                            }
                        }, delayForTimer);
                    } else {
                        addErrorGeofences();
                    }
                    e.printStackTrace();
                }
            } else {
                // A null body means a non-200 status or an exception in doInBackground.
                if (durchlaeufe < 3) {
                    java.util.Timer timer = new java.util.Timer();
                    timer.schedule(new java.util.TimerTask() {
                        @Override
                        public void run() {
                            timer.cancel();
                            new GetCityWithGoogle(loc, durchlaeufe).execute();
                        }
                    }, delayForTimer);
                } else {
                    addErrorGeofences();
                }
            }
        }
    }

    /**
     * Forward geocodes "plz,address,country" to coordinates for the upload. It uses the same
     * three-run retry rule as GetCityWithGoogle and ends in addErrorGeofences. Each part is
     * URL-encoded as UTF-8, and empty parts stay as empty segments. For example, plz "" with
     * "Berlin" and "Germany" gives ",Berlin,Germany".
     */
    private class GeocodeCityWithGoogle extends AsyncTask<Void, Void, String> {
        private String address;
        private String country;
        private String plz;
        private int durchlaeufe;

        public GeocodeCityWithGoogle(String address, String country, String plz, int durchlaeufe) {
            this.address = address;
            this.country = country;
            this.plz = plz;
            this.durchlaeufe = durchlaeufe + 1;
        }

        @Override
        protected String doInBackground(Void... params) {
            String s = null;
            try {
                String url = "https://maps.googleapis.com/maps/api/geocode/json?address=" +
                        URLEncoder.encode(plz, "UTF-8") +
                        "," + URLEncoder.encode(address, "UTF-8") + "," + URLEncoder.encode(country, "UTF-8") +
                        "&key=YOUR_GOOGLE_MAPS_API_KEY";
                java.net.URL obj = new java.net.URL(url);
                // Sent as POST, but all parameters are in the query string and no request body is
                // written.
                HttpRequest request = HttpRequest.post(obj);
                if (request.ok()) {
                    s = request.body();
                } else {
                    // A non-200 reply is printed with its status code and body, and null is
                    // returned, which leads to a retry.
                    System.out.println("HttpRequest FAILED " + request.code() + request.body());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return s;
        }

        protected void onPostExecute(String results) {
            if (results != null) {
                try {
                    JSONObject jsonObject = new JSONObject(results);
                    if (jsonObject.getString("status").equals("OK")) {
                        JSONArray resultsArray = jsonObject.getJSONArray("results");
                        double lat = resultsArray.getJSONObject(0).getJSONObject("geometry").getJSONObject("location").getDouble("lat");
                        double lon = resultsArray.getJSONObject(0).getJSONObject("geometry").getJSONObject("location").getDouble("lng");
                        // The city name, not the formatted address of the result, is uploaded with
                        // the first result's coordinates. The upload starts its own counter at 0.
                        new UploadToParse(lat, lon, address, 0).execute();
                    } else {
                        if (durchlaeufe < 3) {
                            java.util.Timer timer = new java.util.Timer();
                            timer.schedule(new java.util.TimerTask() {
                                @Override
                                public void run() {
                                    timer.cancel();
                                    new GeocodeCityWithGoogle(address, country, plz, durchlaeufe).execute();
                                }
                            }, delayForTimer);
                        } else {
                            addErrorGeofences();
                        }
                    }
                } catch (JSONException e) {
                    if (durchlaeufe < 3) {
                        java.util.Timer timer = new java.util.Timer();
                        timer.schedule(new java.util.TimerTask() {
                            @Override
                            public void run() {
                                timer.cancel();
                                new GeocodeCityWithGoogle(address, country, plz, durchlaeufe).execute();
                            }
                        }, delayForTimer);
                    } else {
                        addErrorGeofences();
                    }
                    e.printStackTrace();
                }
            } else {
                if (durchlaeufe < 3) {
                    java.util.Timer timer = new java.util.Timer();
                    timer.schedule(new java.util.TimerTask() {
                        @Override
                        public void run() {
                            timer.cancel();
                            new GeocodeCityWithGoogle(address, country, plz, durchlaeufe).execute();
                        }
                    }, delayForTimer);
                } else {
                    addErrorGeofences();
                }
            }
        }
    }

    /**
     * Posts the place name and coordinates as JSON to the userLocationUpdate cloud function and
     * notifies the user only after a 200 reply. It follows the same three-run retry rule and ends
     * in addErrorGeofences.
     */
    private class UploadToParse extends AsyncTask<Void, Void, String> {
        private String address;
        private int durchlaeufe;
        private double lat;
        private double lon;

        public UploadToParse(double lat, double lon, String address, int durchlaeufe) {
            this.lat = lat;
            this.lon = lon;
            this.address = address;
            this.durchlaeufe = durchlaeufe + 1;
        }

        @Override
        protected String doInBackground(Void... params) {
            String s = null;
            try {
                SharedPreferences prefs = context.getSharedPreferences(
                        "LocationServiceMFPrefs", Context.MODE_PRIVATE);
                String url = "https://api.parse.com/1/functions/userLocationUpdate";

                java.net.URL obj = new java.net.URL(url);
                HttpRequest request = HttpRequest.post(obj).contentType("application/json");

                // Both header values come from LocationServiceMFPrefs; when a key is missing, the
                // literal default is sent as the header value.
                request.header("X-Parse-Application-Id", prefs.getString("parseId", "notfound"));
                request.header("X-Parse-REST-API-Key", prefs.getString("parseKey", "notfound"));
                // Body shape: {"location": name, "geopoint": {"__type": "GeoPoint", "latitude":
                // lat, "longitude": lon}, "user": stored JSON object}.
                JSONObject geopoint = new JSONObject();
                geopoint.put("__type", "GeoPoint");
                geopoint.put("latitude", lat);
                geopoint.put("longitude", lon);
                JSONObject keyArg = new JSONObject();
                keyArg.put("location", address);
                keyArg.put("geopoint", geopoint);
                // If "user" is missing, the default text cannot be parsed as a JSON object. The
                // exception is caught below, null is returned, and the upload is retried like a
                // failed request.
                keyArg.put("user", new JSONObject(prefs.getString("user", "{notfound}")));

                request.send(keyArg.toString().getBytes("UTF8"));
                if (request.ok()) {
                    s = request.body();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return s;
        }

        /**
         * With autoUpload on, this is the only place a notification follows a successful chain, so
         * a failed upload never tells the user about the new place.
         */
        protected void onPostExecute(String results) {
            if (results != null) {
                fireNotificationToUser(address);
            } else {
                if (durchlaeufe < 3) {
                    java.util.Timer timer = new java.util.Timer();
                    timer.schedule(new java.util.TimerTask() {
                        @Override
                        public void run() {
                            timer.cancel();
                            new UploadToParse(lat, lon, address, durchlaeufe).execute();
                        }
                    }, delayForTimer);
                } else {
                    addErrorGeofences();
                }
            }
        }
    }

    /**
     * Shows the place name when the userNotification preference (default true) is set and this
     * app's process is not in the foreground. In the foreground, neither the notification nor the
     * web view call happens.
     */
    private void fireNotificationToUser(String address) {
        SharedPreferences prefs = context.getSharedPreferences(
                "LocationServiceMFPrefs", Context.MODE_PRIVATE);
        boolean userNotification = prefs.getBoolean("userNotification", true);

        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appList = am.getRunningAppProcesses();
        boolean isInForeground = false;
        // The foreground test compares names. If getAppName returns "", no process matches and
        // isInForeground stays false.
        String processName = getAppName(android.os.Process.myPid());
        for (ActivityManager.RunningAppProcessInfo app : appList) {
            if (app.processName.equals(processName) && app.importance
                    == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                isInForeground = true;
                break;
            }
        }

        if (userNotification && !isInForeground) {
            String text;
            if (prefs.getBoolean("autoUpload", false)) {
                text = prefs.getString("locationText", "Your Place is now ") + address
                        + ".";
            } else {
                text = prefs.getString("locationText", "Your Place right now would have been updated to /*LOCATION*/." +
                        " Enable Auto-City-Update - your friends would be happy, if your Place is" +
                        " always up to date!").replace("/*LOCATION*/", address);
            }
            // The cast keeps the low 32 bits of the millisecond clock. The value serves as the
            // request code, so each notification gets its own PendingIntent.
            int requestID = (int) System.currentTimeMillis();
            // Tapping the notification sends a broadcast with this custom action.
            Intent intent = new Intent("com.jalnerio.meetfriends.locationservice.LAUNCHTRANSITION");
            PendingIntent contentIntent = PendingIntent.getBroadcast(context, requestID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(context)
                            .setSmallIcon(R.drawable.icon_notification)
                            .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_notification))
                            .setContentTitle("Meet Friends")
                            .setContentText(text)
                            .setContentIntent(contentIntent);
            // A fixed id makes each new notification replace the previous one instead of stacking.
            int mNotificationId = 969;
            NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(
                    Context.NOTIFICATION_SERVICE);
            mNotifyMgr.notify(mNotificationId, mBuilder.build());
            // The text is passed as an escaped JS string literal
            final String js = "javascript:setTimeout(notificationFromNative(" + JSONObject.quote(text) + "),0);";
            // LocatingServiceMF.webView is only used when it has been set; a javascript: URL runs
            // the script in the loaded page.
            if (LocatingServiceMF.webView != null) {
                LocatingServiceMF.webView.loadUrl(js);
            }
        }
    }

    /**
     * Returns the process name whose pid equals pID, or "" if none matches. The name is kept only
     * when getApplicationInfo accepts it as a package name. A name such as "pkg:remote" throws,
     * the exception is swallowed and the result stays "". The label that is looked up is
     * discarded.
     */
    private String getAppName(int pID) {
        String processName = "";
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List l = am.getRunningAppProcesses();
        Iterator i = l.iterator();
        PackageManager pm = context.getPackageManager();
        while (i.hasNext()) {
            ActivityManager.RunningAppProcessInfo info = (ActivityManager.RunningAppProcessInfo) (i.next());
            try {
                if (info.pid == pID) {
                    pm.getApplicationLabel(pm.getApplicationInfo(info.processName, PackageManager.GET_META_DATA));
                    processName = info.processName;
                }
            } catch (Exception e) {
            }
        }
        return processName;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Stored first, because every listener, task and helper started below reads this field.
        this.context = context;
        // An intent that carries an "error" extra is only logged; no location is requested and no
        // fences change.
        String error = intent.getStringExtra("error");
        if (error != null) {
            Log.println(Log.ERROR, "MeetFriends", error);
        } else {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // Created before the permission check, so its constructor replaces and connects
            // mGoogleApiClient even when no updates are requested.
            LocationListener locationListener = new MyLocationListener(context);
            if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED) {
                // Same provider choice as addErrorGeofences: GPS, then network, then passive, at
                // 5000 ms and 10 m. The listener outlives this call and removes itself after the
                // first fix that passes its throttle.
                boolean gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

                boolean network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

                if (gps_enabled) {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 10, locationListener);
                } else if (network_enabled) {
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 10, locationListener);
                } else {
                    locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 5000, 10, locationListener);
                    Log.println(Log.INFO, "MeetFriends", "Everything deactivated");
                }
            }
        }
    }
}
