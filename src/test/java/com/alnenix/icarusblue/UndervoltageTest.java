/*
 * Checks the undervoltage warning on Home against a ReceiverStandIn. The receiver's voltage field
 * sets the tenths reported in each status frame, and its memory row 0 holds the threshold, the
 * display mode and the blocking flag. item reads the activity's options menu through Robolectric:
 * menu_stop carries the voltage title and menu_search shows the warning. One test covers blocking,
 * where an unsafe output is still let through, and the output stream closing and reopening. The
 * other covers the delays and the band between the threshold and half a volt above it.
 */
package com.alnenix.icarusblue;

import static com.alnenix.icarusblue.ConnectedStart.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;

import com.alnenix.icarusblue.host.Host;
import com.alnenix.icarusblue.host.ReceiverStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 6, battery undervoltage on Home, and its hysteresis.
 */
@RunWith(RobolectricTestRunner.class)
public class UndervoltageTest {
    /**
     * Reads the menu Robolectric recorded for the activity, so the result reflects the latest menu
     * state the app set.
     */
    private static MenuItem item(MainActivity main, int id) {
        Menu menu = shadowOf(main).getOptionsMenu();
        return menu.findItem(id);
    }

    @Test
    public void lowVoltageShowsVoltageBlinksAndBlocksOutputsNotUnsafe() {
        Host host = new Host();
        ReceiverStandIn receiver = new ReceiverStandIn("00:11:22:33:44:55", false);
        // Row 0 keeps its default threshold of 11.5 V, from the digits 1, 1 and 5 at indexes 3 to
        // 5.
        receiver.memory[0][6] = '1';     // blocking
        receiver.record(2)[2] = '1';     // output 2 unsafe
        MainActivity main = ConnectedStart.home(host, receiver);
        // At the default 12.6 V, with display mode 1, the voltage title stays hidden.
        assertFalse(item(main, R.id.menu_stop).isVisible());

        // 10.9 is reported as 109 tenths, which is below 11.5.
        receiver.voltage = 10.9;
        assertTrue(host.runUntil(() -> item(main, R.id.menu_stop).isVisible(), 3000));
        assertTrue(item(main, R.id.menu_stop).getTitle().toString().contains("10.9 V"));
        // The search icon appearing and then clearing is the blink.
        assertTrue(host.runUntil(() -> item(main, R.id.menu_search).getIcon() != null, 2000));
        assertTrue(host.runUntil(() -> item(main, R.id.menu_search).getIcon() == null, 2000));
        // Blocking closes the output stream, so the receiver has taken D0.
        assertTrue(host.runUntil(() -> !receiver.streamOpen, 2000));

        touch(main.findViewById(R.id.homebutton1), MotionEvent.ACTION_DOWN);
        touch(main.findViewById(R.id.homebutton2), MotionEvent.ACTION_DOWN);
        // Only the unsafe output 2 switches; after the extra 300 ms, output 1 is still blocked.
        assertTrue(host.runUntil(() -> receiver.outputs[1], 2000));
        host.run(300);
        assertFalse(receiver.outputs[0]);
        touch(main.findViewById(R.id.homebutton1), MotionEvent.ACTION_UP);
        touch(main.findViewById(R.id.homebutton2), MotionEvent.ACTION_UP);

        // 12.4 is above 11.5 + 0.5, so the stream must reopen with D1 and the title must hide
        // again.
        receiver.voltage = 12.4;
        assertTrue(host.runUntil(() -> receiver.streamOpen && !item(main, R.id.menu_stop).isVisible(), 4000));
        host.stop();
    }

    @Test
    public void undervoltageNeedsSecondLowIdleAndClearsHalfVoltAbove() {
        Host host = new Host();
        ReceiverStandIn receiver = new ReceiverStandIn("00:11:22:33:44:55", false);
        receiver.memory[0][2] = '2';     // voltage always shown
        MainActivity main = ConnectedStart.home(host, receiver);
        // The first status frame reports 126 tenths, shown as 12.6 V.
        assertTrue(host.runUntil(() -> item(main, R.id.menu_stop).getTitle().toString().contains("12.6 V"), 2000));

        touch(main.findViewById(R.id.homebutton1), MotionEvent.ACTION_DOWN);
        // 11.2 is below 11.5, but button 1 is still held.
        receiver.voltage = 11.2;
        host.run(1600);
        assertFalse("no undervoltage while a button is held", item(main, R.id.menu_search).isVisible());
        touch(main.findViewById(R.id.homebutton1), MotionEvent.ACTION_UP);
        host.run(600);
        assertFalse("not before 21 low idle ticks", item(main, R.id.menu_search).isVisible());
        assertTrue(host.runUntil(() -> item(main, R.id.menu_search).isVisible(), 2000));

        // 11.9 lies between 11.5 and 12.0, so the warning stays on.
        receiver.voltage = 11.9;
        host.run(1600);
        assertTrue("between the two levels nothing changes", item(main, R.id.menu_search).isVisible());
        // 12.1 is above 12.0 and clears the warning, while the title still shows the value with
        // one decimal.
        receiver.voltage = 12.1;
        assertTrue(host.runUntil(() -> !item(main, R.id.menu_search).isVisible(), 3000));
        assertEquals("12.1 V", item(main, R.id.menu_stop).getTitle().toString());
        host.stop();
    }
}
