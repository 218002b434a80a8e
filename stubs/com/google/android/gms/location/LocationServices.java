/*
 * Stand-in for Google Play services (play-services-location), which only talks to the Play services
 * app on a device: a plain replacement of the members that the app calls, nothing more.
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public final class LocationServices {
    public static final Api API = new Api();
    public static final GeofencingApi GeofencingApi = new GeofencingApi();

    private LocationServices() {
    }
}
