/*
 * A single geofence ring held as plain public fields, turned to and from JSON through the
 * package's Gson holder so that GeoNotificationManager can store it under its id.
 */
package com.jalnerio.meetfriends.locationservice;

import com.google.gson.annotations.Expose;

/**
 * One geofence ring that the service keeps: its id, the transition it watches and its circle.
 */
public class GeoNotification {
    @Expose
    public String id;
    @Expose
    public int transitionType;
    @Expose
    public double latitude;
    @Expose
    public double longitude;
    @Expose
    public int radius;

    public static GeoNotification fromJson(String json) {
        return Gson.get().fromJson(json, GeoNotification.class);
    }

    public String toJson() {
        return Gson.get().toJson(this);
    }
}
