package com.parse;

/**
 * Test helper: Parse keeps static state from one Robolectric test to the next, and AppCharge
 * initialises it in every test. Parse.destroy() is package-private.
 */
public class ParseReset {

    public static void reset() {
        try {
            Parse.destroy();
        } catch (NullPointerException e) {
            // Thrown when ACCESS_NETWORK_STATE wasn't granted; the plugins are reset by hand.
            ParseCorePlugins.getInstance().reset();
            ParsePlugins.reset();
        }
    }
}
