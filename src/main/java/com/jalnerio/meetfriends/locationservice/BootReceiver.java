/*
 * Clears all stored geo notifications, then broadcasts a TRANSITION intent with a fixed extra
 * whenever any broadcast arrives.
 */
package com.jalnerio.meetfriends.locationservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

        // The logger is set first because GeoNotificationManager may log while it is built.
        Logger.setLogger(new Logger("LocationServiceMFPlugin", context, false));

		GeoNotificationManager geoNotificationManager = new GeoNotificationManager(context);
		geoNotificationManager.removeAllGeoNotifications();

        // Same action and extra that LocatingServiceMF sends on start and update.
        Intent locationIntent = new Intent("com.jalnerio.meetfriends.locationservice.TRANSITION");
        locationIntent.putExtra("transitionData", "peter");
        context.sendBroadcast(locationIntent);
	}
}
