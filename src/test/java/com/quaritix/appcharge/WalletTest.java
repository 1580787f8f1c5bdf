/*
 * Tests that picking an operator in WalletFragment's drawer updates DetailFragment's label and
 * saves the choice in the preferences. The drawer and the label are reached through static fields,
 * and a fresh Home must read the saved choice back into them.
 */
package com.quaritix.appcharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Gravity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.concurrent.TimeUnit;

/** The wallet's operator: picked in WalletFragment's drawer, shown and kept by DetailFragment. */
public class WalletTest extends AppTestCase {

    /** Lets the drawer slide to its end; Robolectric draws no frames, which would do it. */
    private static void settle() {
        // The drawer slides on scheduled callbacks: the looper is advanced one second,
        // computeScroll is called once by hand, and the idle then runs whatever that posts.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        WalletFragment.dLayout.computeScroll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pickedOperatorIsShownAndKept() {
        Home home = Robolectric.setupActivity(Home.class);
        assertEquals("Select your operator", DetailFragment.selectOperator.getText().toString());
        DetailFragment.selectOperator.performClick();
        settle();
        assertTrue(WalletFragment.dLayout.isDrawerOpen(Gravity.END));

        WalletFragment wallet = HomeTest.screen(home, WalletFragment.class);
        // A click on the header row at position 0 must change neither the label nor the
        // preferences.
        wallet.dList.performItemClick(wallet.headerView, 0, 0);
        assertEquals("Select your operator", DetailFragment.selectOperator.getText().toString());
        assertFalse(prefs().contains("operator"));

        // Position 2 selects Vodafone; the click closes the drawer and stores both the name and
        // its opcode.
        wallet.dList.performItemClick(null, 2, 0);
        settle();
        assertFalse(WalletFragment.dLayout.isDrawerOpen(Gravity.END));
        assertEquals("Vodafone", DetailFragment.selectOperator.getText().toString());
        assertEquals("Vodafone", prefs().getString("operator", ""));
        assertEquals(27, prefs().getInt("opcode", 0));

        // A new Home reads the saved operator and opcode back into DetailFragment's static fields.
        Robolectric.setupActivity(Home.class);
        assertEquals("Vodafone", DetailFragment.selectOperator.getText().toString());
        assertEquals(27, DetailFragment.opcode);
    }
}
