/*
 * Push receiver that runs the base class's default handling first, then parses the
 * "com.parse.Data" JSON. A nonzero "amount" adds a history row, updates progress for "adid" and
 * refreshes the home wallet text. An amount of zero stores the push's alert and title as a message
 * instead.
 */
package com.quaritix.appcharge;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.parse.ParsePushBroadcastReceiver;

import org.json.JSONException;
import org.json.JSONObject;

public class ParsePushReceiver extends ParsePushBroadcastReceiver {

    SharedPreferences sharedPreferences;

    @Override
    public void onPushReceive(Context context, Intent intent) {
        super.onPushReceive(context, intent);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        Bundle bundle = intent.getExtras();
        try {
            JSONObject extras = new JSONObject(bundle.getString("com.parse.Data"));
            // "amount" arrives as a string. A non-numeric value throws NumberFormatException,
            // which is caught below, so nothing is stored.
            if(Integer.valueOf(extras.getString("amount"))!=0){
                SQLiteHelper dbHelper = new SQLiteHelper(context);
                dbHelper.addHistory(Integer.valueOf(extras.getString("amount")), extras.getString("name"), 1);
                dbHelper.updateProgress(extras.getInt("adid"));
                // Home.wallet is a static view that is null when no home screen exists. The text
                // shows the stored "balance" plus the amount, for example 50 + "10" gives "60",
                // but the preference itself is not changed here.
                if(Home.wallet!=null){
                    Home.wallet.setText(""+(sharedPreferences.getInt("balance",0)+Integer.valueOf(extras.getString("amount"))));
                }
            }else{
                SQLiteHelper dbHelper = new SQLiteHelper(context);
                dbHelper.addMessage(extras.getString("alert"),extras.getString("title"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }
}
