/*
 * Keeps each geo notification in two places: as a JSON string in the private
 * "GeoNotificationStore" preferences, keyed by its id, and as a Play Services geofence with the
 * same request id. Adding writes the store first and then registers the rings. Removing deletes
 * the store entries and then unregisters the same ids. Both results are only logged, through the
 * global Logger, so Logger.setLogger must have run before a callback arrives.
 */
package com.jalnerio.meetfriends.locationservice;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps the geo notifications stored (each as its JSON, under its id) and registered as Play
 * Services geofences whose transitions go to ReceiveTransitionsIntentService.
 */
public class GeoNotificationManager {
    /**
     * The context builds the PendingIntent for each addGeoNotifications call.
     */
    private final Context context;
    /**
     * The source of truth for removeAllGeoNotifications: it removes exactly the ids whose keys are
     * stored here.
     */
    private final SharedPreferences store;
    private final GoogleApiClient googleApiClient;

    public GeoNotificationManager(Context context) {
        this.context = context;
        store = context.getSharedPreferences("GeoNotificationStore", Context.MODE_PRIVATE);
        // The client is connected once, here, and every add and remove below goes through it.
        googleApiClient = new GoogleApiClient.Builder(context).addApi(LocationServices.API).build();
        googleApiClient.connect();
    }

    /**
     * An id that is already stored is overwritten in the store. Its fence is then sent again under
     * the same request id.
     */
    public void addGeoNotifications(List<GeoNotification> geoNotifications) {
        List<Geofence> geofences = new ArrayList<Geofence>();
        SharedPreferences.Editor editor = store.edit();
        for (GeoNotification geo : geoNotifications) {
            // Each store key is the ring's id, so the store holds at most one JSON string per id.
            editor.putString(geo.id, geo.toJson());
            // transitionType goes to setTransitionTypes unchanged, and radius is the circle's
            // radius in metres.
            geofences.add(new Geofence.Builder()
                    .setRequestId(geo.id)
                    .setTransitionTypes(geo.transitionType)
                    .setCircularRegion(geo.latitude, geo.longitude, geo.radius)
                    .setExpirationDuration(Long.MAX_VALUE)
                    .build());
        }
        // commit writes synchronously, so the store already holds the rings before Play Services
        // is asked to register them.
        editor.commit();
        // The same PendingIntent as TransitionReceiver's own branch: request code 0, FLAG_UPDATE_CURRENT.
        Intent intent = new Intent(context, ReceiveTransitionsIntentService.class);
        LocationServices.GeofencingApi.addGeofences(googleApiClient, geofences,
                PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT))
                .setResultCallback(logResult("Geofences added"));
    }

    public void removeGeoNotification(String id) {
        removeGeoNotifications(Collections.singletonList(id));
    }

    public void removeAllGeoNotifications() {
        // The key set is copied into a new list before it is handed to removeGeoNotifications,
        // which then edits the same preferences.
        removeGeoNotifications(new ArrayList<String>(store.getAll().keySet()));
    }

    private void removeGeoNotifications(List<String> ids) {
        SharedPreferences.Editor editor = store.edit();
        for (String id : ids) {
            editor.remove(id);
        }
        editor.commit();
        // With an empty list, such as removeAll on an empty store, only the empty commit runs and
        // Play Services is not called.
        if (!ids.isEmpty()) {
            LocationServices.GeofencingApi.removeGeofences(googleApiClient, ids)
                    .setResultCallback(logResult("Geofences removed: " + ids));
        }
    }

    /**
     * Both result callbacks are built here. A successful Status logs the caller's text and any
     * failed one logs the same fixed message.
     */
    private ResultCallback<Status> logResult(final String success) {
        return new ResultCallback<Status>() {
            @Override
            public void onResult(Status status) {
                Logger.getLogger().log(Log.INFO, status.isSuccess() ? success : "Geofence request failed");
            }
        };
    }
}
