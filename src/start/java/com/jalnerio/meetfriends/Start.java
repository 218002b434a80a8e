/*
 * Opens the app on a Device, runs it for half a second and prints the launch page and a first
 * report. Then it reads the file named by the "events" system property line by line. Each event is
 * dispatched to the matching Device method, the device runs for a settle time, and the changes are
 * printed.
 */
package com.jalnerio.meetfriends;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start: opens the app on the Robolectric device, then plays the events of the file named by
 * -Devents, one a line, and prints after each what the app did. See the README.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        Device device = new Device(new Intent(Intent.ACTION_MAIN));
        device.run(500);
        System.out.println("> open the app\n  launch page: " + org.robolectric.Shadows.shadowOf(device.webView).getLastLoadedUrl());
        print(device);
        // A missing "events" property leaves Paths.get with null, and the run stops there.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("events")), StandardCharsets.UTF_8)) {
            // Splitting into at most three words keeps a call's JSON arguments whole, spaces
            // included.
            String[] words = line.trim().split("\\s+", 3);
            // A blank line splits to [""], so it is skipped just like a "#" line.
            if (words[0].isEmpty() || words[0].startsWith("#")) {
                continue;
            }
            System.out.println("> " + line.trim());
            // Every event settles for 1.5 s, except wait, which replaces that time. For example,
            // "wait 2.5" gives 2500 ms.
            long settle = 1500;
            switch (words[0]) {
                case "call":
                    // A call without arguments passes "[]".
                    System.out.println("  result: " + device.call(words[1], words.length > 2 ? words[2] : "[]"));
                    break;
                case "home":
                    device.home();
                    break;
                case "fix":
                    device.fix(Double.parseDouble(words[1]), Double.parseDouble(words[2]));
                    break;
                case "wait":
                    settle = (long) (Double.parseDouble(words[1]) * 1000);
                    break;
                case "exit":
                    device.exit(words[1], 0);
                    break;
                case "boot":
                    device.boot();
                    break;
                case "tap":
                    device.tap();
                    break;
                // An unknown event is still followed by the settle time and a report.
                default:
                    System.out.println("  unknown event: " + words[0]);
            }
            device.run(settle);
            print(device);
        }
    }

    private static void print(Device device) {
        for (String line : device.report()) {
            System.out.println("  " + line);
        }
    }
}
