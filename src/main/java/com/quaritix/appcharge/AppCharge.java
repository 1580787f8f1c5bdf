/*
 * Sets up the Parse client once per process from the app id, client key and server address held as
 * string resources, so every later Parse call, such as Report's saves, has a configured client.
 */
package com.quaritix.appcharge;

import android.app.Application;

import com.parse.Parse;

/**
 * Initialises Parse before any screen or receiver runs, since SmsListener and ParsePushReceiver
 * can be the first part of the app to start.
 */
public class AppCharge extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Changing servers only means changing these three string resources.
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_app_id))
                .clientKey(getString(R.string.parse_client_key))
                .server(getString(R.string.parse_server))
                .build());
    }
}
