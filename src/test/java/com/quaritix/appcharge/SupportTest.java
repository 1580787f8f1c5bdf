/*
 * Checks that each SupportFragment button opens its report screen, and that a report screen
 * refuses an empty message but sends a written one to the server's Report class. Report rows are
 * looked up by a fresh number stored in the preferences, so each run finds only its own report.
 */
package com.quaritix.appcharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The support screens: SupportFragment's buttons and the reports they send. */
public class SupportTest extends AppTestCase {

    @Test
    public void eachButtonOpensItsScreen() {
        Home home = Robolectric.setupActivity(Home.class);
        // The two arrays are parallel: the button at index i must start the screen at index i.
        int[] buttons = {R.id.referrel, R.id.no_app, R.id.no_recharge, R.id.other, R.id.feedback};
        Class<?>[] screens = {ReportRefer.class, ReportApp.class, ReportRecharge.class, ReportOther.class, Feedback.class};
        for (int i = 0; i < buttons.length; i++) {
            // The fragment's view is fetched again on each pass, because a click starts an
            // activity and the loop uses whatever view is current.
            HomeTest.screen(home, SupportFragment.class).getView().findViewById(buttons[i]).performClick();
            // getNextStartedActivity consumes the intent, so each pass sees only the activity
            // started by its own click.
            assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void reportIsSentToServer() throws Exception {
        String phone = newNumber();
        prefs().edit().putString("number", phone).apply();
        ReportApp report = Robolectric.setupActivity(ReportApp.class);
        report.findViewById(R.id.send).performClick();
        assertEquals("Please write your message.", ShadowToast.getTextOfLatestToast());
        // An empty message is refused before any request, so no Report row exists yet.
        assertNull(find("Report", "{\"number\":\"" + phone + "\"}"));

        ((EditText) report.findViewById(R.id.message)).setText("No credit for Offer 31");
        report.findViewById(R.id.send).performClick();
        // The screen finishes only after the send completes, so polling isFinishing waits for the
        // server write.
        waitFor(report::isFinishing);
        JSONObject sent = find("Report", "{\"number\":\"" + phone + "\"}");
        // The kind field holds the name of the screen class that sent the report.
        assertEquals("ReportApp", sent.getString("kind"));
        assertEquals("No credit for Offer 31", sent.getString("message"));
    }
}
