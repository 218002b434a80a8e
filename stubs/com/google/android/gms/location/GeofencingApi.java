/*
 * Stand-in for Google Play services (play-services-location), which only talks to the Play services
 * app on a device: a plain replacement of the members that the app calls, nothing more.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the registered geofences with the PendingIntent that each was added with, as the geofencing
 * service does, and sends a geofence's exit (or an error) through that PendingIntent.
 */
public class GeofencingApi {
    private final Map<String, Geofence> geofences = Collections.synchronizedMap(new LinkedHashMap<String, Geofence>());
    private final Map<String, PendingIntent> pendingIntents = Collections.synchronizedMap(new LinkedHashMap<String, PendingIntent>());

    public PendingResult<Status> addGeofences(GoogleApiClient client, List<Geofence> geofenceList, PendingIntent pendingIntent) {
        for (Geofence geofence : geofenceList) {
            // Adding a request id that is already registered replaces that geofence and its
            // PendingIntent, as Play services does.
            geofences.put(geofence.getRequestId(), geofence);
            pendingIntents.put(geofence.getRequestId(), pendingIntent);
        }
        // Always succeeds at once, and the client argument is never used, whether it is connected
        // or not.
        return new PendingResult<Status>(new Status(true));
    }

    public PendingResult<Status> removeGeofences(GoogleApiClient client, List<String> geofenceRequestIds) {
        for (String id : geofenceRequestIds) {
            geofences.remove(id);
            pendingIntents.remove(id);
        }
        return new PendingResult<Status>(new Status(true));
    }

    /** The registered geofences by request id, in the order they were added. */
    public Map<String, Geofence> registered() {
        return geofences;
    }

    /** Sends the exit of the registered geofence id; errorCode 0 means none. */
    public void send(Context context, String id, int errorCode) throws PendingIntent.CanceledException {
        Intent event = new Intent();
        event.putExtra(GeofencingEvent.EXTRA_TRANSITION, Geofence.GEOFENCE_TRANSITION_EXIT);
        event.putStringArrayListExtra(GeofencingEvent.EXTRA_IDS, new ArrayList<String>(Collections.singletonList(id)));
        event.putExtra(GeofencingEvent.EXTRA_ERROR, errorCode);
        pendingIntents.get(id).send(context, 0, event);
    }
}
