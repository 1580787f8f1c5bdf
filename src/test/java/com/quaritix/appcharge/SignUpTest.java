/*
 * Drives the sign-in flow end to end against the server with Robolectric. SplashScreen checks the
 * number and asks for a code. VerifyMobile waits for it, and an incoming SMS broadcast carries the
 * code back to be confirmed and turned into a sign-up or a log-in. Tests share state through the
 * app's preferences and server rows, each keyed by a fresh number from newNumber. otpFor and
 * receiveSms reproduce the two halves of that exchange, and deliverPdu builds the raw SMS those
 * broadcasts carry.
 */
package com.quaritix.appcharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.TimeUnit;

/** Sign-up and sign-in: SplashScreen, VerifyMobile, SmsListener, authenticate and the referrer. */
public class SignUpTest extends AppTestCase {

    /**
     * Application context used for broadcasts, system services and the settings provider.
     */
    Context app = RuntimeEnvironment.getApplication();

    @Before
    public void device() {
        // Every test runs with the same ANDROID_ID, so the deviceId written to the server can be
        // asserted as "device-1".
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
    }

    private SplashScreen splash() {
        // The splash acts only after a delay, so the main looper is advanced 1.5 seconds before
        // the activity is handed back.
        SplashScreen splash = Robolectric.setupActivity(SplashScreen.class);
        shadowOf(Looper.getMainLooper()).idleFor(1500, TimeUnit.MILLISECONDS);
        return splash;
    }

    @Test
    public void newInstallSendsOtpForTenDigitNumber() throws Exception {
        // The Google account on the device supplies the email that the OTP row records.
        shadowOf(AccountManager.get(app)).addAccount(new Account("user@mail.example", "com.google"));
        SplashScreen splash = splash();
        assertEquals(View.VISIBLE, splash.findViewById(R.id.LoginBox).getVisibility());
        assertTrue(((TextView) splash.findViewById(R.id.tac)).getText().toString().contains("Terms and Conditions"));

        EditText number = (EditText) splash.findViewById(R.id.number);
        // Five digits must be refused with a toast and no navigation.
        number.setText("98765");
        splash.findViewById(R.id.next).performClick();
        assertEquals("Please enter correct number.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(splash).getNextStartedActivity());

        String phone = newNumber();
        number.setText(phone);
        splash.findViewById(R.id.next).performClick();
        assertEquals(VerifyMobile.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(prefs().getBoolean("otpSend", false));
        assertEquals(phone, prefs().getString("number", ""));
        // The number is matched as a JSON number, not a string, which is how the OTP row stores
        // it.
        assertEquals("user@mail.example", find("OTP", "{\"number\":" + phone + "}").getString("email"));
    }

    @Test
    public void noConnectionOffersRetry() {
        ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        // Both mobile and Wi-Fi are marked disconnected so that no network counts as available.
        for (int type : new int[]{ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            connectivity.setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    type, 0, true, NetworkInfo.State.DISCONNECTED));
        }
        // Pressing back before the delay runs out must keep the splash from showing the offline
        // dialog.
        Robolectric.setupActivity(SplashScreen.class).onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(1500, TimeUnit.MILLISECONDS);
        assertNull(ShadowDialog.getLatestDialog());

        splash();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("No Internet connection.",
                ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("Retry", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
    }

    @Test
    public void countdownEndsInTryAgain() {
        prefs().edit().putBoolean("otpSend", true).apply();
        VerifyMobile verify = Robolectric.setupActivity(VerifyMobile.class);
        // 61 seconds runs past the countdown, so the retry controls are shown and autoComplete is
        // set.
        shadowOf(Looper.getMainLooper()).idleFor(61, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, verify.findViewById(R.id.try_again).getVisibility());
        assertEquals(View.VISIBLE, verify.findViewById(R.id.logo_text).getVisibility());
        assertTrue(prefs().getBoolean("autoComplete", false));

        // An SMS read while the screen opens with no countdown left.
        Robolectric.setupActivity(VerifyMobile.class);
        // This local broadcast stands for an SMS already read; on a screen whose countdown is over
        // it must still open the dialog.
        app.sendBroadcast(new Intent("unique_name1"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        verify.findViewById(R.id.try_again).performClick();
        // Try again clears otpSend, which sends the flow back to SplashScreen.
        assertFalse(prefs().getBoolean("otpSend", true));
        assertEquals(SplashScreen.class.getName(), shadowOf(verify).getNextStartedActivity().getComponent().getClassName());
    }

    /** Asks the server for a code for a number, as SplashScreen does, and returns it. */
    private String otpFor(String phone) throws Exception {
        // The same preferences SplashScreen leaves behind let VerifyMobile resume as though the
        // number had just been entered.
        prefs().edit().putBoolean("otpSend", true).putString("number", phone).apply();
        rest("POST", "functions/sendOTP", "{\"number\":" + phone + ",\"email\":\"\"}");
        // The code is read back from the OTP row, because the SMS is only simulated and never
        // carries it.
        return String.valueOf(find("OTP", "{\"number\":" + phone + "}").getInt("code"));
    }

    private void receiveSms(String from, String body) {
        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{deliverPdu(from, body)}));
        // The receiver's work is posted to the main looper, so it runs only once the looper is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void smsSignsNewNumberUpWithReferrer() throws Exception {
        // Sending the install referrer before sign-up lets the new user row carry "friend42".
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "friend42"));
        String phone = newNumber();
        String code = otpFor(phone);
        Robolectric.setupActivity(VerifyMobile.class);

        // The body carries the code after other words, so the listener must find it inside the
        // text.
        receiveSms("APCHRG", "Your AppCharge code is " + code);
        assertEquals("Verifying, Please Wait...", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
        assertEquals(Home.class.getName(), nextStarted().getComponent().getClassName());

        JSONObject user = find("_User", "{\"username\":\"" + phone + "\"}");
        assertEquals("friend42", user.getString("referrer"));
        assertFalse(user.getBoolean("first"));
        assertEquals(0, user.getInt("balance"));
        assertEquals("device-1", user.getString("deviceId"));
        assertTrue(prefs().getBoolean("signup", false));
        assertFalse(prefs().getBoolean("otpSend", true));
        assertEquals(user.getString("objectId"), prefs().getString("referrerlnk", ""));
        // After a successful sign-up the OTP row is deleted, so the same code cannot be used
        // again.
        assertNull(find("OTP", "{\"number\":" + phone + "}"));
    }

    @Test
    public void smsLogsKnownNumberIn() throws Exception {
        String phone = newNumber();
        String id = newUser(phone, "{\"balance\":25}").getString("objectId");
        String code = otpFor(phone);
        prefs().edit().putString("email", "user@mail.example").apply();
        Robolectric.setupActivity(VerifyMobile.class);

        // A sender with a prefix before the short code is still accepted.
        receiveSms("AD-APCHRG", "Code " + code);
        assertEquals(Home.class.getName(), nextStarted().getComponent().getClassName());
        // The 25 set on the server user is copied into the preferences on log-in.
        assertEquals(25, prefs().getInt("balance", 0));
        assertEquals(id, prefs().getString("referrerlnk", ""));
        JSONObject user = find("_User", "{\"objectId\":\"" + id + "\"}");
        assertEquals("device-1", user.getString("deviceId"));
        assertEquals("user@mail.example", user.getString("emailadd"));
    }

    @Test
    public void wrongCodeAndOtherSendersSignNobodyUp() throws Exception {
        String phone = newNumber();
        String code = otpFor(phone);
        Robolectric.setupActivity(VerifyMobile.class);

        // An unknown sender is ignored outright: no progress dialog appears.
        receiveSms("FRIEND", "Code " + code);
        assertNull(ShadowDialog.getLatestDialog());

        // Choosing 999998 when the real code happens to be 999999 guarantees a wrong code.
        receiveSms("APCHRG", "Code " + (code.equals("999999") ? "999998" : "999999"));
        waitFor(() -> "Wrong OTP code. Try again.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(prefs().getBoolean("signup", false));
        assertNull(find("_User", "{\"username\":\"" + phone + "\"}"));

        // Changing the stored number makes the correct code belong to another number, and that
        // case is reported as expired.
        prefs().edit().putString("number", newNumber()).apply();
        receiveSms("APCHRG", "Code " + code);
        waitFor(() -> "OTP expired. Click try again.".equals(ShadowToast.getTextOfLatestToast()));

        // A confirmed code whose log-in fails ends the wait too.
        String other = newNumber();
        // The user is created with a password other than the one the app derives, so the code is
        // confirmed but the log-in fails.
        rest("POST", "users", "{\"username\":\"" + other + "\",\"password\":\"changed\"}");
        receiveSms("APCHRG", "Code " + otpFor(other));
        waitFor(() -> "Error in registration, try again later.".equals(ShadowToast.getTextOfLatestToast()));
        // The progress dialog must be dismissed even on that failure.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(prefs().getBoolean("signup", false));
    }

    /** A user signed in on this device, as SmsListener leaves it. */
    private String signedIn(String fields) throws Exception {
        // signedIn logs in with the number followed by ".appcharge", the password the app's own
        // sign-up uses, and stores the object id as referrerlnk.
        String phone = newNumber();
        String id = newUser(phone, fields).getString("objectId");
        ParseUser.logIn(phone, phone + ".appcharge");
        prefs().edit().putString("referrerlnk", id).apply();
        return id;
    }

    @Test
    public void returningUserOpensHome() throws Exception {
        signedIn("{}");
        splash();
        assertEquals(Home.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void blockedOrOutdatedUserIsStopped() throws Exception {
        signedIn("{\"blocked\":true}");
        splash();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("You are blocked please contact AppCharge at support@mobiletopup.example.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // Resetting drops the blocked dialog so that the next wait sees only a new one.
        ShadowDialog.reset();

        signedIn("{}");
        // Raising minVersion above the app's version triggers the update prompt.
        rest("PUT", "config", "{\"params\":{\"minVersion\":7}}");
        try {
            splash();
            waitFor(() -> ShadowDialog.getLatestDialog() != null);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals("In order to use AppCharge you need to update the app from play store.",
                    ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertEquals("market://details?id=com.quaritix.appcharge", nextStarted().getDataString());
        } finally {
            // The server config is shared by every test, so minVersion is put back to 6 even when
            // an assertion fails.
            rest("PUT", "config", "{\"params\":{\"minVersion\":6}}");
        }
    }

    @Test
    public void failedAuthenticationFallsBack() throws Exception {
        signedIn("{}");
        // A referrerlnk matching no user makes authentication fail; with otpSend still set, the
        // splash falls back to VerifyMobile.
        prefs().edit().putString("referrerlnk", "unknown").putBoolean("otpSend", true).apply();
        splash();
        assertEquals(VerifyMobile.class.getName(), nextStarted().getComponent().getClassName());
    }

    /** An SMS-DELIVER PDU (3GPP TS 23.040) from an alphanumeric sender, in the GSM 7-bit alphabet. */
    private static byte[] deliverPdu(String from, String body) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00);
        pdu.write(0x04);
        // The address length counts semi-octets of the packed sender: for "APCHRG", 6 × 7 = 42
        // bits, and (42 + 3) / 4 = 11.
        pdu.write((from.length() * 7 + 3) / 4);
        pdu.write(0xD0);
        pdu.writeBytes(pack7(from));
        pdu.write(0x00);
        pdu.write(0x00);
        pdu.writeBytes(new byte[]{0x62, 0x21, 0x51, 0x00, 0x00, 0x00, 0x00});
        // The user-data length counts characters (septets), not packed bytes.
        pdu.write(body.length());
        pdu.writeBytes(pack7(body));
        return pdu.toByteArray();
    }

    private static byte[] pack7(String text) {
        // The array holds the rounded-up number of bytes for 7 bits per character: 6 characters
        // need (42 + 7) / 8 = 6 bytes.
        byte[] packed = new byte[(text.length() * 7 + 7) / 8];
        for (int i = 0; i < text.length(); i++) {
            int bit = i * 7;
            // Only the low seven bits of each char are kept.
            int septet = text.charAt(i) & 0x7f;
            // The septet's low bits go into the byte where its bit offset starts; the cast drops
            // whatever overflows above bit 7.
            packed[bit / 8] |= (byte) (septet << (bit % 8));
            // A septet starting at a bit offset of 2 or more does not fit in one byte. For i = 2,
            // bit 14 lands at offset 6 of byte 1, so the top 5 bits go into byte 2 via septet >>
            // 2.
            if (bit % 8 > 1) {
                packed[bit / 8 + 1] |= (byte) (septet >> (8 - bit % 8));
            }
        }
        return packed;
    }
}
