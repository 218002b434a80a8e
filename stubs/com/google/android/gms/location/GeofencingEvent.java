/*
 * Stand-in for Google Play services (play-services-location), which only talks to the Play services
 * app on a device: a plain replacement of the members that the app calls, nothing more.
 */
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/** Reads what GeofencingApi.send put on the intent. */
public class GeofencingEvent {
    static final String EXTRA_TRANSITION = "standin.geofence.transition";
    static final String EXTRA_IDS = "standin.geofence.ids";
    static final String EXTRA_ERROR = "standin.geofence.error";

    private final Intent intent;

    private GeofencingEvent(Intent intent) {
        this.intent = intent;
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        return new GeofencingEvent(intent);
    }

    public boolean hasError() {
        return getErrorCode() != 0;
    }

    public int getErrorCode() {
        return intent.getIntExtra(EXTRA_ERROR, 0);
    }

    public int getGeofenceTransition() {
        return intent.getIntExtra(EXTRA_TRANSITION, -1);
    }

    public List<Geofence> getTriggeringGeofences() {
        List<Geofence> triggering = new ArrayList<Geofence>();
        for (String id : intent.getStringArrayListExtra(EXTRA_IDS)) {
            // These geofences carry only their request id, so their transition types, centre and
            // radius stay zero.
            triggering.add(new Geofence.Builder().setRequestId(id).build());
        }
        return triggering;
    }
}
