/*
 * Drives the Home screen's buttons by touch against a ReceiverStandIn reached through
 * ConnectedStart.home, then checks the receiver's output flags and each button's background
 * drawable. Each test builds its own Host and receiver. Each test waits with runUntil because the
 * button frames and the receiver's answers travel through the main looper. Each test ends with
 * host.stop so no activity outlives it. The tests cover a button whose output is on only while
 * held, an interlock, an OR function and the eight-button PLUS model.
 */
package com.alnenix.icarusblue;

import static com.alnenix.icarusblue.ConnectedStart.background;
import static com.alnenix.icarusblue.ConnectedStart.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;

import com.alnenix.icarusblue.host.Host;
import com.alnenix.icarusblue.host.ReceiverStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 5, remote control on Home, and the button rules it rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteControlTest {
    @Test
    public void holdingButtonSwitchesItsOutputAndColourFollows() {
        Host host = new Host();
        ReceiverStandIn receiver = new ReceiverStandIn("00:11:22:33:44:55", false);
        MainActivity main = ConnectedStart.home(host, receiver);
        View button1 = main.findViewById(R.id.homebutton1);
        // Before any touch the button shows neither pressed nor received.
        assertEquals(R.drawable.button_border_notpressed_notreceived, background(button1));

        touch(button1, MotionEvent.ACTION_DOWN);
        // Output 1 turning on and the pressed_received background must both hold within 2 s, the
        // time allowed for the write and the receiver's status answer.
        assertTrue(host.runUntil(() -> receiver.outputs[0] && background(button1) == R.drawable.button_border_pressed_received, 2000));
        // Only output 1 follows button 1, so output 2 stays off.
        assertFalse(receiver.outputs[1]);

        touch(button1, MotionEvent.ACTION_UP);
        // Releasing turns the output off, and the background goes back to its idle drawable.
        assertTrue(host.runUntil(() -> !receiver.outputs[0] && background(button1) == R.drawable.button_border_notpressed_notreceived, 2000));
        host.stop();
    }

    @Test
    public void interlockRefusesPressAndOrFunctionDrivesSeveralOutputs() {
        Host host = new Host();
        ReceiverStandIn receiver = new ReceiverStandIn("00:11:22:33:44:55", false);
        // '1' is the '0' base with bit 1 set, at index 15 where the record keeps its interlock
        // byte.
        receiver.record(2)[15] = '1';                  // button 2 locked while output 1 is on
        // 0x30 | 64 | 4 | 8 is 0x7C: the '0' base, the visible bit and one bit for each driven
        // output.
        receiver.record(3)[16] = 0x30 | 64 | 4 | 8;    // button 3 visible, drives outputs 3 and 4
        receiver.record(4)[16] = 0x30 | 8;             // button 4 in an OR group, hidden
        MainActivity main = ConnectedStart.home(host, receiver);
        // Without bit 64, the OR-group button is laid out but not visible.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.homebutton4).getVisibility());

        touch(main.findViewById(R.id.homebutton1), MotionEvent.ACTION_DOWN);
        // Button 2 is pressed only after the app's own flag shows output 1 on, so the interlock is
        // already in force.
        assertTrue(host.runUntil(() -> MainActivity.Output1_flg, 2000));
        touch(main.findViewById(R.id.homebutton2), MotionEvent.ACTION_DOWN);
        // The 300 ms run gives a wrongly accepted press time to reach the receiver, so output 2
        // must still be off afterwards.
        host.run(300);
        assertTrue(receiver.outputs[0]);
        assertFalse(receiver.outputs[1]);
        touch(main.findViewById(R.id.homebutton1), MotionEvent.ACTION_UP);
        touch(main.findViewById(R.id.homebutton2), MotionEvent.ACTION_UP);

        touch(main.findViewById(R.id.homebutton3), MotionEvent.ACTION_DOWN);
        assertTrue(host.runUntil(() -> receiver.outputs[2] && receiver.outputs[3], 2000));
        // Output 1 stays off because button 1 was released before button 3 was pressed.
        assertFalse(receiver.outputs[0]);
        touch(main.findViewById(R.id.homebutton3), MotionEvent.ACTION_UP);
        assertTrue(host.runUntil(() -> !receiver.outputs[2] && !receiver.outputs[3], 2000));
        host.stop();
    }

    @Test
    public void plusReceiverShowsEightButtonsAndSwitchesOutputsFiveToEight() {
        Host host = new Host();
        // With plus true the receiver reports model P and switches outputs 5 to 8 as well.
        ReceiverStandIn receiver = new ReceiverStandIn("00:11:22:33:44:66", true);
        // Button 6's record is memory row 3, and index 4 is its second icon digit, so the icon
        // reads 0c (twelve), which the test expects to show as ImageIDs[11].
        receiver.record(6)[4] = 'c';
        MainActivity main = ConnectedStart.home(host, receiver);
        View button6 = main.findViewById(R.id.homebutton6);
        assertTrue(button6.isEnabled());
        assertEquals(MainActivity.ImageIDs[11], org.robolectric.Shadows.shadowOf(((android.widget.ImageButton) button6).getDrawable()).getCreatedFromResId());

        touch(button6, MotionEvent.ACTION_DOWN);
        // outputs[5] is output 6, the one button 6 drives.
        assertTrue(host.runUntil(() -> receiver.outputs[5] && background(button6) == R.drawable.button_border_pressed_received, 2000));
        touch(button6, MotionEvent.ACTION_UP);
        assertTrue(host.runUntil(() -> !receiver.outputs[5], 2000));
        host.stop();
    }
}
