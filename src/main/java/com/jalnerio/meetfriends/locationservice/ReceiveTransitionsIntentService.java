/*
 * An IntentService that turns each geofencing event into one TRANSITION broadcast. On an error
 * event it only logs and puts the message in "error". Otherwise it builds a GeoNotification for
 * every triggering fence, hands the list to LocatingServiceMF.onTransitionReceived and adds its
 * JSON as "transitionData".
 */
package com.jalnerio.meetfriends.locationservice;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives the geofencing service's events for the registered rings and passes them on as the
 * TRANSITION broadcast: with an "error" extra for an error event, else with the triggered geo
 * notifications as "transitionData", which starts a location update.
 */
public class ReceiveTransitionsIntentService extends IntentService {

    public ReceiveTransitionsIntentService() {
        super("ReceiveTransitionsIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The logger is set on every intent, before the getLogger calls below, because this
        // service can run when nothing else has set one. toast is false here.
        Logger.setLogger(new Logger(LocatingServiceMF.TAG, this, false));
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        Intent transition = new Intent("com.jalnerio.meetfriends.locationservice.TRANSITION");
        if (event.hasError()) {
            String error = "Geofencing error code " + event.getErrorCode();
            Logger.getLogger().log(Log.ERROR, error);
            transition.putExtra("error", error);
        } else {
            List<GeoNotification> notifications = new ArrayList<GeoNotification>();
            // Only the id and the event's transition are filled in, so latitude, longitude and
            // radius stay 0. JobsTest.job10 expects exactly that JSON.
            for (Geofence geofence : event.getTriggeringGeofences()) {
                GeoNotification geo = new GeoNotification();
                geo.id = geofence.getRequestId();
                geo.transitionType = event.getGeofenceTransition();
                notifications.add(geo);
            }
            Logger.getLogger().log(Log.INFO, "Geofence transition: " + notifications.size() + " rings");
            // LocatingServiceMF is told before the broadcast goes out.
            LocatingServiceMF.onTransitionReceived(notifications);
            transition.putExtra("transitionData", Gson.get().toJson(notifications));
        }
        // Both branches send the broadcast with the same action. Receivers tell them apart by
        // which extra is present.
        sendBroadcast(transition);
    }
}
