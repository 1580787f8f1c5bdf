/*
 * Saves the referrer extra of a received broadcast into default shared preferences, where sign-up
 * later reads it.
 */
package com.quaritix.appcharge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

/**
 * Keeps the referrer that the store hands over after an install from a referral link, so that
 * SmsListener signs the new user up with it.
 */
public class InstallReferrerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Each broadcast replaces the last value; a missing extra gives null, which for putString
        // removes the key.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("referrer", intent.getStringExtra("referrer")).apply();
    }
}
