/*
 * Feeds three pushes through the receiver before Home starts, then checks which land in history,
 * which in messages, and that each clear button empties only its own list.
 */
package com.quaritix.appcharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The history and messages screens, filled by pushes through ParsePushReceiver. */
public class HistoryTest extends AppTestCase {

    @Test
    public void pushesShowUpUntilCleared() {
        // A non-numeric amount; the assertions below show it produces no history row.
        HomeTest.push("com.parse.push.intent.RECEIVE", "{\"amount\":\"ten\",\"name\":\"Broken\",\"adid\":51}");
        HomeTest.push("com.parse.push.intent.RECEIVE", "{\"amount\":\"10\",\"name\":\"Offer 51\",\"adid\":51}");
        // Amount "0" with a title and alert ends up only in the message list.
        HomeTest.push("com.parse.push.intent.RECEIVE", "{\"amount\":\"0\",\"alert\":\"New offers today\",\"title\":\"News\"}");
        Home home = Robolectric.setupActivity(Home.class);

        HistoryFragment history = HomeTest.screen(home, HistoryFragment.class);
        assertEquals(1, history.adapter.getCount());
        // Only the start is compared because the stored date follows on the next line.
        assertTrue(history.adapter.getItem(0).startsWith("Offer 51  \u20B9 10\n"));
        MessageFragment messages = HomeTest.screen(home, MessageFragment.class);
        assertEquals(1, messages.adapter.getCount());
        assertEquals("News\nNew offers today", messages.adapter.getItem(0));

        history.getView().findViewById(R.id.clear).performClick();
        assertEquals(0, history.adapter.getCount());
        // Clearing history leaves the message table untouched.
        assertEquals(1, messages.adapter.getCount());
        messages.getView().findViewById(R.id.clear).performClick();
        assertEquals(0, messages.adapter.getCount());
    }
}
