/*
 * Starts Cordova's activity and loads its launch page, under whose web view Cordova sets up
 * plug-ins such as ExoPlayer.
 */
package com.elvezo.app.app5ccafc2e2b6d955e43703a42;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set by <content src="index.html" /> in config.xml
        loadUrl(launchUrl);
    }
}
