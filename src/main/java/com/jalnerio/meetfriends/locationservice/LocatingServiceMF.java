/*
 * Cordova plugin that turns named actions from JavaScript into settings writes, broadcasts or
 * manager calls. initialize must run before execute, because it sets the context, the logger and
 * the static GeoNotificationManager that the stop action uses. The start, change and update
 * actions save their values to the "LocationServiceMFPrefs" preferences and/or broadcast the
 * TRANSITION intent that other receivers handle. deviceReady passes notification data from the
 * launching intent to the web view as a JavaScript call.
 */
package com.jalnerio.meetfriends.locationservice;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class LocatingServiceMF extends CordovaPlugin {
	public static final String TAG = "LocationServiceMFPlugin";

	/**
	 * Static, so each initialize replaces the manager that every instance of the plugin shares.
	 */
	protected static GeoNotificationManager geoNotificationManager;
	protected static CordovaWebView webView = null;
	/**
	 * Application context, not the activity, so the preferences and broadcasts do not hold on to
	 * the activity.
	 */
	private Context context;

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);

        LocatingServiceMF.webView = webView;
		this.context = this.cordova.getActivity().getApplicationContext();

		// The logger is set before the manager is built, the same order BootReceiver uses.
		Logger.setLogger(new Logger(TAG, context, false));
		geoNotificationManager = new GeoNotificationManager(context);
    }

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        Log.d(TAG, "GeofencePlugin execute action: " + action + " args: " + args.toString());

		// The start action expects seven positional args: user object, radius, autoUpload,
		// userNotification, parseId, parseKey, locationText. A missing index throws JSONException
		// to Cordova.
		if (action.equals("startLocatingService")) {
            JSONObject user = args.getJSONObject(0);
            // The JSON number is read as a double and narrowed to float, so 150.0 is stored as
            // 150.0f.
            float radius = (float) args.getDouble(1);
            boolean autoUpload = args.getBoolean(2);
            boolean userNotification = args.getBoolean(3);
            String parseId = args.getString(4);
            String parseKey = args.getString(5);
            String locationText = args.getString(6);

            //saving data into preferences
            SharedPreferences prefs = context.getSharedPreferences("LocationServiceMFPrefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // The user is stored as its JSON text, so readers must parse it back.
            editor.putString("user", String.valueOf(user));
            editor.putFloat("radius", radius);
            editor.putBoolean("autoUpload", autoUpload);
            editor.putBoolean("userNotification", userNotification);
            editor.putString("parseId", parseId);
            editor.putString("parseKey", parseKey);
            editor.putString("locationText", locationText);
            // commit writes synchronously, so the settings are saved before the broadcast below is
            // sent.
            editor.commit();


            Intent locationIntent = new Intent("com.jalnerio.meetfriends.locationservice.TRANSITION");
            locationIntent.putExtra("transitionData", "peter");
            context.sendBroadcast(locationIntent);

            callbackContext.success();
		} else if (action.equals("stopLocatingService")) {
            // Stopping only clears geo notifications; the saved settings stay in place.
            geoNotificationManager.removeAllGeoNotifications();
			callbackContext.success();
        } else if (action.equals("updateLocation")) {
            Intent locationIntent = new Intent("com.jalnerio.meetfriends.locationservice.TRANSITION");
            locationIntent.putExtra("transitionData", "peter");
            context.sendBroadcast(locationIntent);
            callbackContext.success();
        } else if (action.equals("changeAutoUpload")) {
            // Updates just the autoUpload flag and its text, leaving radius and the other keys as
            // they were.
            boolean autoUpload = args.getBoolean(0);
            String locationText = args.getString(1);
            SharedPreferences prefs = context.getSharedPreferences("LocationServiceMFPrefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("autoUpload", autoUpload);
            editor.putString("locationText", locationText);
            editor.commit();
            callbackContext.success();
        } else if (action.equals("changeRadius")) {
            float radius = (float) args.getDouble(0);
            SharedPreferences prefs = context.getSharedPreferences("LocationServiceMFPrefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putFloat("radius", radius);
            editor.commit();
            callbackContext.success();
        } else if (action.equals("changeUserNotification")) {
            boolean userNotification = args.getBoolean(0);
            SharedPreferences prefs = context.getSharedPreferences("LocationServiceMFPrefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("userNotification", userNotification);
            editor.commit();
            callbackContext.success();
        } else if (action.equals("initialize")) {
			callbackContext.success();
		} else if (action.equals("deviceReady")) {
			deviceReady();
			callbackContext.success();
		} else {
			// Returning false tells Cordova the action name was not handled.
			return false;
		}
		return true;
	}

	private GeoNotification parseFromJSONObject(JSONObject object) {
		return GeoNotification.fromJson(object.toString());
	}

	/**
	 * Called when a transition event is received; only logs it.
	 *
	 * @param notifications the notifications of the transition
	 */
    public static void onTransitionReceived(List<GeoNotification> notifications) {
		Log.d(TAG, "Transition Event Received!");
    }

	/**
	 * Called when the device is ready and JS sent the "deviceready" event.
	 *
	 * At this time the JavaScript environment should be set up to receive commands.
	 */
	private void deviceReady() {
		Intent intent = cordova.getActivity().getIntent();
		String data = intent.getStringExtra("geofence.notification.data");
		if(data == null) {
			Log.d(TAG, "No notifications clicked.");
		} else {
			// setTimeout with 0 runs the handler after the current JavaScript task, not inside the
			// injection call.
			String js = "setTimeout(function(){geofence.onNotificationClicked(" + toJavaScriptValue(data) + ")},0)";
			webView.sendJavascript(js);
		}
	}

	/**
	 * Turns notification data into a JavaScript literal. JSON objects, arrays, numbers and
	 * booleans are kept as they are, for example "42" becomes 42. Any other text, including text
	 * that is not valid JSON, is quoted as a string, so abc becomes "abc".
	 */
	private static String toJavaScriptValue(String data) {
		try {
			// JSONTokener also accepts unquoted words and returns them as String, which falls
			// through to the quoting below.
			Object value = new JSONTokener(data).nextValue();
			if (value instanceof JSONObject || value instanceof JSONArray) {
				return value.toString();
			}
			if (value instanceof Number || value instanceof Boolean) {
				return String.valueOf(value);
			}
		} catch (JSONException e) {
			Log.d(TAG, "Notification data is not JSON.");
		}
		// quote escapes quotes and backslashes, so the data cannot end the string literal early.
		return JSONObject.quote(data);
	}
}
