/*
 * Receives incoming SMS and, during phone verification, reads a six-character OTP from messages
 * whose sender ends in "apchrg". The code is forwarded to a waiting activity through a
 * "unique_name1" broadcast and confirmed with the Parse cloud function "confirmOTP". On success,
 * the phone number saved in SharedPreferences either logs into its existing Parse account or signs
 * up a new one. The outcome is reported through a "unique_name2" broadcast carrying a submit flag.
 * A success also writes signup and referrerlnk to preferences and clears otpSend, so later
 * messages are ignored. The nested callbacks share the sharedPreferences, deviceId and parseUser
 * fields set earlier in the chain.
 */
package com.quaritix.appcharge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.SmsMessage;
import android.widget.Toast;

import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.LogInCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.parse.SignUpCallback;

import java.util.HashMap;
import java.util.List;

public class SmsListener extends BroadcastReceiver {

    /**
     * Set in onReceive before sendOTP runs; sendOTP and all its callbacks read from it.
     */
    private SharedPreferences sharedPreferences;
    /**
     * Written by the login callback and read by the save callbacks nested inside it to store
     * balance and objectId.
     */
    ParseUser parseUser;
    /**
     * ANDROID_ID read in onReceive and stored on the Parse user at login or sign-up.
     */
    String deviceId;

    /**
     * Suppresses the warning for the single-argument SmsMessage.createFromPdu used below.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the SMS_RECEIVED action is handled; any other action returns without doing
        // anything.
        if(intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")){
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

            final Bundle bundle = intent.getExtras();

            if(bundle!=null) {
                try {
                    // Each entry is the raw byte[] of one PDU; a long text arrives as several
                    // PDUs, and the loop below examines each one separately.
                    Object[] pdus = (Object[]) bundle.get("pdus");

                    final SmsMessage[] msgs = new SmsMessage[pdus.length];

                    for(int i=0;i<msgs.length;i++){
                        msgs[i] = SmsMessage.createFromPdu((byte[])pdus[i]);

                        String msgFrom = msgs[i].getOriginatingAddress();

                        // Lowercasing makes the sender check case-insensitive, so "XY-APCHRG"
                        // becomes "xy-apchrg" and matches.
                        msgFrom = msgFrom.toLowerCase();

                        String msgBody = msgs[i].getMessageBody();

                        ParseUser currentUser = ParseUser.getCurrentUser();

                        // Acts only while an OTP request is pending (otpSend true) and no Parse
                        // user is logged in.
                        if(sharedPreferences.getBoolean("otpSend", false) && currentUser == null) {
                                   if(msgFrom.endsWith("apchrg")){
                                    // The OTP is the last six characters of the body; for "Your
                                    // code is 123456" this gives "123456". A body shorter than six
                                    // characters throws StringIndexOutOfBoundsException, which the
                                    // catch below prints.
                                    msgBody = msgBody.substring(msgBody.length() - 6);

                                    // The activity receives the code before server verification
                                    // starts.
                                    updateMyActivity(context, msgBody);

                                           sendOTP(msgBody, context);
                               }
                           }
                       }
                   } catch(Exception e){
                       // Any failure in this loop is only printed, including a number or OTP that
                       // sendOTP cannot parse, and the remaining PDUs are skipped.
                       e.printStackTrace();
                   }
               }
         }
    }

    /**
     * Broadcasts the extracted code under the "otp" extra with action "unique_name1".
     */
    static void updateMyActivity(Context context,String message) {
        Intent intent = new Intent("unique_name1");
        intent.putExtra("otp", message);
        context.sendBroadcast(intent);
    }

    /**
     * Signals the end of verification with action "unique_name2"; submit is true only after a
     * successful login save or sign-up.
     */
    static void finishMyActivity(Context context, Boolean submit) {
        Intent intent = new Intent("unique_name2");
        intent.putExtra("submit", submit);
        context.sendBroadcast(intent);
    }

    /**
     * Confirms the code with the server, then logs in or registers the user named by the saved
     * number. The saved number must parse as a long and the code as an int, otherwise
     * NumberFormatException reaches the caller before any network call; for example, an empty
     * saved number makes Long.valueOf("") throw.
     */
    public void sendOTP(String otp, final Context context){
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("number",  Long.valueOf(sharedPreferences.getString("number", "")));
        // Integer.valueOf drops leading zeros, so a code of "012345" is sent as 12345.
        params.put("otp", Integer.valueOf(otp));

        ParseCloud.callFunctionInBackground("confirmOTP", params, new FunctionCallback<String>() {
            @Override
            public void done(String result, ParseException e) {
                // Only an error-free "success" result goes on to look up the account.
                if (e == null && result.equals("success")) {
                    ParseQuery<ParseUser> query = ParseUser.getQuery();
                    // Usernames are the saved phone numbers, so the number of matches decides
                    // between logging in and signing up.
                    query.whereEqualTo("username", sharedPreferences.getString("number", ""));
                    query.findInBackground(new FindCallback<ParseUser>() {
                        @Override
                        public void done(List<ParseUser> objects, ParseException e) {
                            if(e==null){
                                // Exactly one match logs in and zero matches signs up; two or more
                                // matches reach neither branch, so no finish broadcast is sent.
                                if(objects.size() == 1){
                                    ParseUser.logInInBackground(sharedPreferences.getString("number", ""),
                                            sharedPreferences.getString("number", "") + ".appcharge", new LogInCallback() {
                                                @Override
                                                public void done(ParseUser user, ParseException e) {
                                                    // Kept in the field so the save callbacks below can
                                                    // read balance and objectId from it.
                                                    parseUser = user;
                                                    if(user != null){
                                                        // emailadd is overwritten only when an email is
                                                        // stored; otherwise the else branch updates deviceId
                                                        // alone.
                                                        if(!sharedPreferences.getString("email", "").equals("")) {
                                                            user.put("emailadd", sharedPreferences.getString("email", ""));
                                                            user.put("deviceId", deviceId);
                                                            user.saveInBackground(new SaveCallback() {
                                                                @Override
                                                                public void done(ParseException e) {
                                                                    if (e == null) {
                                                                        SharedPreferences.Editor editor = sharedPreferences.edit();
                                                                        editor.putBoolean("signup", true);
                                                                        editor.putBoolean("otpSend", false);
                                                                        // Copies the balance and objectId from the logged-in
                                                                        // user into preferences; clearing otpSend stops
                                                                        // further SMS from starting verification.
                                                                        editor.putInt("balance", parseUser.getInt("balance"));
                                                                        editor.putString("referrerlnk", parseUser.getObjectId());
                                                                        editor.apply();

                                                                        finishMyActivity(context, true);

                                                                    } else {
                                                                        finishMyActivity(context, false);
                                                                        Toast.makeText(context, "Something went wrong try again.", Toast.LENGTH_LONG).show();
                                                                    }
                                                                }
                                                            });

                                                        } else{
                                                            user.put("deviceId", deviceId);
                                                            user.saveInBackground(new SaveCallback() {
                                                                @Override
                                                                public void done(ParseException e) {
                                                                    if (e == null) {
                                                                        SharedPreferences.Editor editor = sharedPreferences.edit();
                                                                        editor.putBoolean("signup", true);
                                                                        editor.putBoolean("otpSend", false);
                                                                        editor.putInt("balance", parseUser.getInt("balance"));
                                                                        editor.putString("referrerlnk", parseUser.getObjectId());
                                                                        editor.apply();

                                                                        finishMyActivity(context, true);

                                                                    } else {
                                                                        finishMyActivity(context, false);
                                                                        Toast.makeText(context, "Something went wrong try again.", Toast.LENGTH_LONG).show();
                                                                    }
                                                                }
                                                            });
                                                        }
                                                    }else{
                                                        // A failed login reports failure to the activity.
                                                        finishMyActivity(context, false);
                                                        Toast.makeText(context, "Error in registration, try again later.", Toast.LENGTH_LONG).show();
                                                        e.printStackTrace();
                                                    }
                                                }
                                            });
                                }else if(objects.size() == 0){
                                    // New accounts use the saved number as username and start with
                                    // a balance of 0.
                                    ParseUser user = new ParseUser();
                                    user.setUsername(sharedPreferences.getString("number", ""));
                                    user.setPassword(sharedPreferences.getString("number", "") + ".appcharge");
                                    user.put("emailadd", sharedPreferences.getString("email", ""));
                                    user.put("balance", 0);
                                    user.put("deviceId", deviceId);
                                    // A stored referrer is attached and marks the user as not
                                    // first; without one, first is true.
                                    if(!sharedPreferences.getString("referrer", "").equals("")){
                                        user.put("referrer", sharedPreferences.getString("referrer", ""));
                                        user.put("first", false);
                                    }else{
                                        user.put("first", true);
                                    }
                                    user.signUpInBackground(new SignUpCallback() {
                                        @Override
                                        public void done(ParseException e) {
                                            if (e == null) {
                                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                                editor.putBoolean("signup", true);
                                                editor.putBoolean("otpSend", false);
                                                // After a successful signUpInBackground,
                                                // ParseUser.getCurrentUser returns the new user,
                                                // whose objectId becomes referrerlnk; balance is not
                                                // written to preferences here.
                                                editor.putString("referrerlnk", ParseUser.getCurrentUser().getObjectId());
                                                editor.apply();

                                                finishMyActivity(context, true);

                                            } else {
                                                finishMyActivity(context, false);
                                                Toast.makeText(context, "Error in registration, try again later.", Toast.LENGTH_LONG).show();
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                }
                            }else{
                                // A failed user query reports failure to the activity.
                                finishMyActivity(context, false);
                                Toast.makeText(context, "Something went wrong. Try again.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }else{
                    // Failure is broadcast before any message is chosen, so the activity is told
                    // even when no exception is present.
                    finishMyActivity(context, false);
                    if(e != null) {
                        e.printStackTrace();
                        // Server errors are matched by their exact message text; any other text
                        // falls through to the generic error toast.
                        if (e.getMessage().equals("wrong otp")) {
                            Toast.makeText(context, "Wrong OTP code. Try again.", Toast.LENGTH_SHORT).show();
                        } else if (e.getMessage().equals("number failed")) {
                            Toast.makeText(context, "OTP expired. Click try again.", Toast.LENGTH_LONG).show();
                        } else if (e.getMessage().equals("maintenance")) {
                            Toast.makeText(context, "Sorry! app is under maintenance.", Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(context, "Error. Please try again.", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        });
    }
}
