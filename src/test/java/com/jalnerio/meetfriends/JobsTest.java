/*
 * Each test opens a fresh Device, with opening notification data in its launch intent, and drives
 * the plugin through Device.call and events. Assertions read the app's preferences, the registered
 * rings, the broadcasts, the location listeners, the notifications and the exchanges logged by the
 * web services. Several helpers exist only to shorten waiting: tenSecondsPass clears two time keys
 * and idles the looper, and retryDelay shortens TransitionReceiver's static retry delay, which
 * close resets for the next test.
 */
package com.jalnerio.meetfriends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationServices;
import com.jalnerio.meetfriends.locationservice.TransitionReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

/** One test a job of ../shared/JOBS.md, through the real activity, Cordova, the plugin and the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * The action of every broadcast sent by ReceiveTransitionsIntentService and counted by
     * transitions().
     */
    private static final String TRANSITION = "com.jalnerio.meetfriends.locationservice.TRANSITION";
    private static final String MUNICH = "48.14, 11.58";
    private Device device;

    @Before
    public void open() throws Exception {
        // job6 expects this JSON to reach the page after deviceReady.
        device = new Device(new Intent(Intent.ACTION_MAIN).putExtra("geofence.notification.data", "{\"ring\":\"one-and-only\"}"));
    }

    @After
    public void close() throws Exception {
        device.services.stop();
        // delayForTimer is static, so a 50 ms delay set by a job9 test would otherwise carry into
        // later tests.
        retryDelay(5000);
    }

    /**
     * Builds the seven arguments in order: user, radius in km, autoUpload, userNotification, id,
     * key and text. start(5, true, false, KEY, "Now ") sends [{"objectId":"u1"}, 5.0, true, false,
     * "meetfriends-app", "meetfriends-rest-key", "Now "].
     */
    private String start(double radiusKm, boolean autoUpload, boolean userNotification, String parseKey, String text) throws Exception {
        return device.call("startLocatingService", "[{\"objectId\":\"u1\"}, " + radiusKm + ", " + autoUpload + ", "
                + userNotification + ", \"" + Device.PARSE_ID + "\", \"" + parseKey + "\", \"" + text + "\"]");
    }

    private SharedPreferences settings() {
        return device.app.getSharedPreferences("LocationServiceMFPrefs", 0);
    }

    private Map<String, Geofence> rings() {
        return LocationServices.GeofencingApi.registered();
    }

    /**
     * This counts every TRANSITION broadcast since the app opened, not just those since the last
     * report.
     */
    private int transitions() {
        int count = 0;
        for (Intent intent : device.shadowApp.getBroadcastIntents()) {
            count += TRANSITION.equals(intent.getAction()) ? 1 : 0;
        }
        return count;
    }

    /**
     * The number of registered location listeners. The tests use it to see whether a location
     * update has started.
     */
    private int locationRequests() {
        return shadowOf((LocationManager) device.app.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().size();
    }

    private long exchanges(String fragment) {
        synchronized (device.services.exchanges) {
            return device.services.exchanges.stream().filter(e -> e.contains(fragment)).count();
        }
    }

    private String notificationText() {
        return device.lastNotification() == null ? null
                : String.valueOf(device.lastNotification().extras.getCharSequence(android.app.Notification.EXTRA_TEXT));
    }

    /** As if 10 s had passed: the throttles of the location update and the fallback, and the device's clock. */
    private void tenSecondsPass() {
        // Both keys are removed through the default preferences, not LocationServiceMFPrefs, and
        // the looper is then idled for 10 s.
        PreferenceManager.getDefaultSharedPreferences(device.app).edit().remove("dateGeo").remove("dateGeoError").commit();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    }

    private static void retryDelay(int millis) throws Exception {
        // The private static int is set by reflection, and setInt(null, …) works because the field
        // is static.
        Field delay = TransitionReceiver.class.getDeclaredField("delayForTimer");
        delay.setAccessible(true);
        delay.setInt(null, millis);
    }

    private void fix(String latLng) {
        String[] point = latLng.split(", ");
        device.fix(Double.parseDouble(point[0]), Double.parseDouble(point[1]));
    }

    /** Switches the service on (radius 5 km, no upload, no notification) and takes a fix in Munich. */
    private void ringsAroundMunich() throws Exception {
        start(5, false, false, Device.PARSE_KEY, "");
        fix(MUNICH);
        // Three rings, for ids one, two and three, must be registered within 5 s of the fix.
        assertTrue(device.until(() -> rings().size() == 3, 5000));
    }

    @Test
    public void job1_openTheAppLoadsTheLaunchPage() {
        assertEquals("https://localhost/index.html", shadowOf(device.webView).getLastLoadedUrl());
    }

    @Test
    public void job2_startStoresTheSevenValuesAndUpdates() throws Exception {
        // Three arguments instead of seven give JSON_EXCEPTION. Nothing is stored and no
        // transition is broadcast.
        assertEquals("JSON_EXCEPTION: JSON error", device.call("startLocatingService", "[{\"objectId\":\"u1\"}, 5, true]"));
        assertTrue(settings().getAll().isEmpty());
        assertEquals(0, transitions());

        assertEquals("OK", start(5, true, false, Device.PARSE_KEY, "Now "));
        assertEquals("{\"objectId\":\"u1\"}", settings().getString("user", null));
        assertEquals(5f, settings().getFloat("radius", 0), 0);
        assertTrue(settings().getBoolean("autoUpload", false));
        assertFalse(settings().getBoolean("userNotification", true));
        assertEquals(Device.PARSE_ID, settings().getString("parseId", null));
        assertEquals(Device.PARSE_KEY, settings().getString("parseKey", null));
        assertEquals("Now ", settings().getString("locationText", null));
        // A successful start sends exactly one transition.
        assertEquals(1, transitions());
    }

    @Test
    public void job3_stopRemovesEveryStoredRing() throws Exception {
        ringsAroundMunich();

        assertEquals("OK", device.call("stopLocatingService", "[]"));
        assertTrue(rings().isEmpty());
        assertTrue(device.app.getSharedPreferences("GeoNotificationStore", 0).getAll().isEmpty());
    }

    @Test
    public void job4_updateLocationSendsTransition() throws Exception {
        assertEquals("OK", device.call("updateLocation", "[]"));
        assertEquals(1, transitions());
    }

    @Test
    public void job5_settingsAreStored() throws Exception {
        assertEquals("OK", device.call("changeAutoUpload", "[true, \"Here: \"]"));
        assertEquals("OK", device.call("changeRadius", "[12.5]"));
        assertEquals("OK", device.call("changeUserNotification", "[false]"));
        assertTrue(settings().getBoolean("autoUpload", false));
        assertEquals("Here: ", settings().getString("locationText", null));
        assertEquals(12.5f, settings().getFloat("radius", 0), 0);
        assertFalse(settings().getBoolean("userNotification", true));
    }

    @Test
    public void job6_deviceReadyPassesTheOpeningDataAndUnknownActionsAreInvalid() throws Exception {
        assertEquals("OK", device.call("initialize", "[]"));
        assertEquals("OK", device.call("deviceReady", "[]"));
        assertEquals("[setTimeout(function(){geofence.onNotificationClicked({\"ring\":\"one-and-only\"})},0)]", device.page.toString());
        assertEquals("INVALID_ACTION: Invalid action", device.call("fly", "[]"));
    }

    @Test
    public void job7_aFixRecentresTheRingsAtTheStoredRadiusAtMostOnceIn10sAndOnceAnUpdate() throws Exception {
        ringsAroundMunich();
        device.call("updateLocation", "[]");
        fix("48.3705, 10.8978");
        device.run(300);

        // With radius 5 km the rings are 5000, 6500 and 8000 m, each 1500 m wider than the one
        // before. The ring stays at Munich because this fix came within 10 s of the first, and one
        // "latlng=" exchange was made.
        assertEquals("one-and-only at 48.14,11.58 radius 5000.0 m", rings().get("one-and-only").toString());
        assertEquals(6500f, rings().get("two-and-only").radius, 0);
        assertEquals(8000f, rings().get("three-and-only").radius, 0);
        assertEquals(1, exchanges("latlng="));

        tenSecondsPass();
        fix("48.37, 10.9");
        // After 10 s the pending update lets this fix recentre the rings.
        assertTrue(device.until(() -> rings().get("one-and-only").toString().startsWith("one-and-only at 48.37,10.9 "), 5000));
        tenSecondsPass();
        fix(MUNICH);
        device.run(300);
        // A further fix after another 10 s, with no new updateLocation call, leaves the rings
        // where they are. That makes two lookups in all.
        assertEquals("one-and-only at 48.37,10.9 radius 5000.0 m", rings().get("one-and-only").toString());
        assertEquals(2, exchanges("latlng="));
    }

    @Test
    public void job8_autoUploadSendsTheTownToParseThenNotifiesTheUserAndThePage() throws Exception {
        start(5, true, true, Device.PARSE_KEY, "Your Place is now ");
        device.home();
        fix(MUNICH);

        assertTrue(device.until(() -> device.lastNotification() != null, 5000));
        // The locality is appended to the text with a full stop, and the same town is stored for
        // the user's JSON.
        assertEquals("Your Place is now Munich.", notificationText());
        assertEquals("Munich", device.services.userPlaces.get("{\"objectId\":\"u1\"}"));
        assertEquals("javascript:setTimeout(notificationFromNative(\"Your Place is now Munich.\"),0);",
                shadowOf(device.webView).getLastLoadedUrl());
    }

    @Test
    public void job8_withoutAutoUploadAPlaceWithoutLocalityIsNamedByItsState() throws Exception {
        start(5, false, true, Device.PARSE_KEY, "Your Place right now would have been updated to /*LOCATION*/.");
        device.home();
        fix("47.08, 12.70");

        assertTrue(device.until(() -> device.lastNotification() != null, 5000));
        assertEquals("Your Place right now would have been updated to Tyrol.", notificationText());
        assertEquals(0, exchanges("parse"));
    }

    @Test
    public void job8_noNotificationInTheForegroundOrWithUserNotificationOff() throws Exception {
        start(5, true, true, Device.PARSE_KEY, "Now ");
        fix(MUNICH);
        // The app is in the foreground here, so the upload happens but no notification is posted.
        assertTrue(device.until(() -> exchanges("parse POST") == 1, 5000));
        device.run(200);
        assertNull(device.lastNotification());

        device.home();
        device.call("changeUserNotification", "[false]");
        device.call("updateLocation", "[]");
        tenSecondsPass();
        // Now in the background, but with userNotification off, a second upload is made and still
        // no notification appears.
        fix("48.15, 11.58");
        assertTrue(device.until(() -> exchanges("parse POST") == 2, 5000));
        device.run(200);
        assertNull(device.lastNotification());
    }

    @Test
    public void job9_noPlaceNearbyIsTriedThreeTimesThenErrorRingsFollowUntilANormalUpdate() throws Exception {
        // A 50 ms retry delay lets the three attempts finish inside the 5 s waits.
        retryDelay(50);
        start(5, false, true, Device.PARSE_KEY, "");
        fix("40.0, -30.0");
        assertTrue(device.until(() -> exchanges("ZERO_RESULTS") == 3, 5000));
        assertTrue(device.until(() -> locationRequests() == 1, 5000));
        fix("40.0, -30.0");
        assertTrue(device.until(() -> rings().containsKey("error-three"), 5000));

        // The error rings are centred on the failing fix at 1000, 2500 and 4000 m, again 1500 m
        // apart. No fourth lookup is made.
        assertEquals("error-one at 40.0,-30.0 radius 1000.0 m", rings().get("error-one").toString());
        assertEquals(2500f, rings().get("error-two").radius, 0);
        assertEquals(4000f, rings().get("error-three").radius, 0);
        assertEquals(3, exchanges("ZERO_RESULTS"));

        device.call("updateLocation", "[]");
        tenSecondsPass();
        fix(MUNICH);
        // A normal update after updateLocation removes the error rings, and the next fix keeps
        // exactly three rings.
        assertTrue(device.until(() -> !rings().containsKey("error-one"), 5000));
        tenSecondsPass();
        fix("48.15, 11.58");
        device.run(300);
        assertEquals(3, rings().size());
    }

    @Test
    public void job9_aRejectedUploadIsTriedThreeTimes() throws Exception {
        retryDelay(50);
        start(5, true, true, "wrong-key", "");
        fix(MUNICH);
        // The wrong key is rejected with 401 three times, then a location update follows.
        assertTrue(device.until(() -> exchanges("-> 401") == 3, 5000));
        assertTrue(device.until(() -> locationRequests() == 1, 5000));
        fix(MUNICH);

        assertTrue(device.until(() -> rings().containsKey("error-one"), 5000));
        assertEquals(3, exchanges("-> 401"));
        // A failed upload falls back to error rings without notifying the user.
        assertNull(device.lastNotification());
    }

    @Test
    public void job10_aRingsExitStartsALocationUpdateAndAnErrorIsOnlyLogged() throws Exception {
        ringsAroundMunich();
        int requests = locationRequests();

        device.exit("two-and-only", 0);
        device.run(0);
        // Broadcast 0 is start's transition, so index 1 is the exit's. Transition type 2 is
        // Geofence.GEOFENCE_TRANSITION_EXIT.
        Intent transition = device.shadowApp.getBroadcastIntents().get(1);
        assertEquals("[{\"id\":\"two-and-only\",\"transitionType\":2,\"latitude\":0.0,\"longitude\":0.0,\"radius\":0}]",
                transition.getStringExtra("transitionData"));
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.equals("Transition Event Received!")));
        // The exit starts exactly one new location request.
        assertEquals(requests + 1, locationRequests());

        device.exit("one-and-only", 1000);
        device.run(0);
        // The error event only produces the "error" extra at index 2. The listener count stays the
        // same.
        assertEquals("Geofencing error code 1000", device.shadowApp.getBroadcastIntents().get(2).getStringExtra("error"));
        assertEquals(requests + 1, locationRequests());
    }

    @Test
    public void job11_bootClearsTheRingsAndUpdates() throws Exception {
        ringsAroundMunich();
        int requests = locationRequests();

        device.boot();
        device.run(0);
        assertTrue(rings().isEmpty());
        assertTrue(device.app.getSharedPreferences("GeoNotificationStore", 0).getAll().isEmpty());
        // Two transitions: one from start and one from the boot.
        assertEquals(2, transitions());
        assertEquals(requests + 1, locationRequests());
    }

    @Test
    public void job12_tappingTheNotificationStartsTheLaunchActivity() throws Exception {
        // The LAUNCHTRANSITION broadcast stands in for the notification's tap, and the receiver
        // must start MainActivity.
        device.app.sendBroadcast(new Intent("com.jalnerio.meetfriends.locationservice.LAUNCHTRANSITION"));
        device.run(0);
        assertEquals(MainActivity.class.getName(), device.shadowApp.getNextStartedActivity().getComponent().getClassName());
    }
}
