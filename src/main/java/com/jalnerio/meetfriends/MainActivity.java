/*
 * Cordova activity that, once created, loads the configured launch URL into its web view.
 */
package com.jalnerio.meetfriends;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loadUrl(launchUrl);
    }
}
