/*
 * Clears Parse's static setup after each test so the next test's AppCharge can initialise it
 * again, falling back to resetting the plugin singletons by hand when destroy() throws.
 */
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
            // Thrown when the command cache never started; the plugins are reset by hand.
            ParseCorePlugins.getInstance().reset();
            // Both singletons must be reset, or the next initialize sees stale state.
            ParsePlugins.reset();
        }
    }
}
