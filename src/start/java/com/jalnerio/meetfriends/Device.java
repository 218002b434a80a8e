/*
 * Drives the app under Robolectric the way a device, its page and its user would. The constructor
 * launches MainActivity with location permissions granted and completes the Cordova bridge
 * handshake, and every later bridge call needs the secret it returns. The event methods call, fix,
 * home, exit, boot and tap push input in. run and until advance the main looper in step with real
 * time and drain the bridge's messages into page. report then lists only what changed since its
 * previous call, using the seen* counters and references as its marks.
 */
package com.jalnerio.meetfriends;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import com.google.android.gms.location.LocationServices;
import com.jalnerio.meetfriends.locationservice.ReceiveTransitionsIntentService;

import org.apache.cordova.ExposedJsApi;
import org.apache.cordova.PluginResult;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.WebServices;

/**
 * The host's part, under Robolectric: the device that runs the app, the page that calls the
 * plugin, and the user. Each event returns what the app did, a line each.
 */
public class Device {
    /**
     * The web services start with this id and key. A different key, such as JobsTest's
     * "wrong-key", gets its uploads answered with 401.
     */
    public static final String PARSE_ID = "meetfriends-app";
    public static final String PARSE_KEY = "meetfriends-rest-key";

    public final Application app = RuntimeEnvironment.getApplication();
    public final ShadowApplication shadowApp = shadowOf(app);
    public final WebServices services;
    public final ActivityController<MainActivity> controller;
    public final WebView webView;
    /** What reached the page: JavaScript that the native side sent or loaded. */
    public final List<String> page = new ArrayList<String>();
    private final ExposedJsApi bridge;
    private final int bridgeSecret;
    /**
     * The counter is incremented before use, so the first call's callback id is
     * "LocatingServiceMF1".
     */
    private int callbackId;
    /**
     * seenBroadcasts, seenExchanges, seenNotification and seenUrl mark where the previous report
     * stopped.
     */
    private int seenBroadcasts;
    private int seenExchanges;
    private Notification seenNotification;
    private String seenUrl;
    /**
     * The real time up to which the main looper has been idled. run advances the looper by the gap
     * since this value.
     */
    private long clock = System.currentTimeMillis();

    /** Opens the app from the launcher; the user has granted the location permission. */
    public Device(Intent launchIntent) throws Exception {
        services = WebServices.start(PARSE_ID, PARSE_KEY);
        // registered() is a static map that outlives any one Device, so it is emptied here to keep
        // an earlier test's rings out.
        LocationServices.GeofencingApi.registered().clear();
        shadowApp.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        controller = Robolectric.buildActivity(MainActivity.class, launchIntent).setup();
        webView = (WebView) controller.get().findViewById(100);
        // The launch page's URL is taken as already seen, so the first report doesn't list it as
        // page JavaScript.
        seenUrl = shadowOf(webView).getLastLoadedUrl();
        bridge = (ExposedJsApi) shadowOf(webView).getJavascriptInterface("_cordovaNative");
        // The page's cordova.js asks for the bridge (mode 0, polled) as its first prompt.
        JsPromptResult prompt = new JsPromptResult(result -> { });
        shadowOf(webView).getWebChromeClient().onJsPrompt(webView, "https://localhost/", "", "gap_init:0", prompt);
        // The prompt's answer is the bridge secret. Both exec and retrieveJsMessages are refused
        // without it.
        bridgeSecret = Integer.parseInt(prompt.getStringResult());
    }

    /** The page calls cordova.exec(success, error, "LocatingServiceMF", action, args); returns the result it gets. */
    public String call(String action, String argsJson) throws Exception {
        String id = "LocatingServiceMF" + ++callbackId;
        String messages = bridge.exec(bridgeSecret, "LocatingServiceMF", action, id, argsJson);
        String result = "no result";
        // Only S and F messages carry a plugin result. If several arrive, the last one wins, and
        // with none the call returns "no result".
        for (String message : decode(messages)) {
            if (message.startsWith("S") || message.startsWith("F")) {
                String[] parts = message.split(" ", 3);
                // After S or F and one more character, the digits give n, which selects
                // PluginResult.Status.values()[n]. parts[1] is the callback id and parts[2] is the
                // payload.
                PluginResult.Status status = PluginResult.Status.values()[Integer.parseInt(parts[0].substring(2))];
                // A non-OK string payload starts with "s", which gives results such as
                // "INVALID_ACTION: Invalid action". An OK result is reported as its status alone.
                result = status + (parts[2].startsWith("s") && status != PluginResult.Status.OK ? ": " + parts[2].substring(1) : "");
            }
        }
        // One looper pass lets asynchronous work started by the action run, and it drains any
        // messages that this work queued.
        run(0);
        return result;
    }

    /** Splits the bridge's packed messages ("LENGTH BODY" each); JavaScript ones go to the page. */
    private List<String> decode(String messages) {
        List<String> decoded = new ArrayList<String>();
        // A '*' marks the end of the usable messages. Example: "4 Jx()" has space=1 and
        // end=1+1+4=6, so the message is "Jx()" and the page receives "x()".
        for (int at = 0; messages != null && at < messages.length() && messages.charAt(at) != '*'; ) {
            int space = messages.indexOf(' ', at);
            int end = space + 1 + Integer.parseInt(messages.substring(at, space));
            String message = messages.substring(space + 1, end);
            if (message.startsWith("J")) {
                page.add(message.substring(1));
            }
            decoded.add(message);
            at = end;
        }
        return decoded;
    }

    /** The device reports a GPS fix to the app's location listeners. */
    public void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // The fix is stamped with the current wall and elapsed time, so it reads as a fresh fix.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    /** The user leaves the app: the activity stops and the process is no longer in the foreground. */
    public void home() {
        // The activity has to be paused before it can be stopped.
        controller.pause().stop();
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), android.os.Process.myPid(), null);
        // Marking the process as cached makes foreground checks see the app as in the background.
        // JobsTest.job8 relies on that to get notifications.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
    }

    /** The geofencing service sends the exit of ring id (errorCode 0) or an error event for it. */
    public void exit(String id, int errorCode) throws Exception {
        LocationServices.GeofencingApi.send(app, id, errorCode);
        // The geofencing send starts the service through the PendingIntent. Its intent is taken
        // here and handled synchronously, so the broadcast exists once exit returns.
        Intent service = shadowApp.getNextStartedService();
        Robolectric.buildIntentService(ReceiveTransitionsIntentService.class, service).create().handleIntent().destroy();
    }

    public void boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    }

    /** The user taps the last notification: its content intent is sent. */
    public void tap() throws Exception {
        // A notification must have been posted first, because lastNotification returns null when
        // there is none.
        lastNotification().contentIntent.send();
    }

    public Notification lastNotification() {
        List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Notifications are in posting order, so the last entry is the newest.
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    /**
     * Runs the main looper while real time passes, so that background tasks and timers finish; the
     * device's clock keeps step with real time.
     */
    public void run(long millis) throws Exception {
        // run(500) makes about 25 passes of 20 ms each. The do-while means run(0) still makes one
        // pass.
        long end = System.currentTimeMillis() + millis;
        do {
            Thread.sleep(20);
            long now = System.currentTimeMillis();
            // The looper is idled by the real time since the previous pass, so timers posted by
            // the app fire when real time says they should.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock));
            clock = now;
            // Messages are drained on every pass. JavaScript messages reach page, and all others
            // are dropped here.
            decode(bridge.retrieveJsMessages(bridgeSecret, false));
        } while (System.currentTimeMillis() < end);
    }

    /** Runs the main looper until the condition holds or timeoutMillis of real time have passed. */
    public boolean until(java.util.function.BooleanSupplier condition, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        // The condition is checked before the first pass, so a condition that already holds
        // returns at once without running the looper.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            run(0);
        }
        return condition.getAsBoolean();
    }

    /** What the app did since the last report. */
    public List<String> report() {
        List<String> lines = new ArrayList<String>();
        List<Intent> broadcasts = shadowApp.getBroadcastIntents();
        // Only broadcasts after the mark are listed. The list itself keeps growing, so
        // JobsTest.transitions still counts them all.
        for (Intent intent : broadcasts.subList(seenBroadcasts, broadcasts.size())) {
            lines.add("broadcast: " + intent.getAction() + (intent.getExtras() == null ? "" : " " + intent.getExtras()));
        }
        seenBroadcasts = broadcasts.size();
        Notification notification = lastNotification();
        // Notifications are compared by identity, so a newly posted notification is listed even
        // when its text matches the previous one.
        if (notification != null && notification != seenNotification) {
            lines.add("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            seenNotification = notification;
        }
        String url = shadowOf(webView).getLastLoadedUrl();
        // A javascript: URL loaded since the last report is added to the page lines, together with
        // the bridge's JavaScript.
        if (url != seenUrl && url.startsWith("javascript:")) {
            page.add(url);
        }
        seenUrl = url;
        for (String js : page) {
            lines.add("page: " + js);
        }
        page.clear();
        // The list's lock is held while reading, as in JobsTest.exchanges, because the services
        // append to it from their own thread.
        synchronized (services.exchanges) {
            for (String exchange : services.exchanges.subList(seenExchanges, services.exchanges.size())) {
                lines.add("stand-in " + exchange);
            }
            seenExchanges = services.exchanges.size();
        }
        // Each started activity is taken off the queue, so it appears in one report only.
        for (Intent started; (started = shadowApp.getNextStartedActivity()) != null; ) {
            lines.add("started activity: " + started.getComponent().getClassName());
        }
        // These two lines close every report. The TreeSet sorts the stored ids, so they print in a
        // stable order.
        lines.add("geofences: " + LocationServices.GeofencingApi.registered().values());
        lines.add("stored geo notifications: " + new java.util.TreeSet<String>(app.getSharedPreferences("GeoNotificationStore", 0).getAll().keySet()));
        return lines;
    }
}
