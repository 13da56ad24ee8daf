/*
 * Starts the app with one stored receiver in range and checks Home, About and recovery from a lost
 * link. Host runs the app's clock. ReceiverStandIn plays the receiver and counts its connections.
 */
package com.alnenix.icarusblue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import com.alnenix.icarusblue.host.Host;
import com.alnenix.icarusblue.host.ReceiverStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 4, connect and read a receiver, and job 7, About.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    @Test
    public void storedReceiverInRangeIsConnectedAndShownOnHome() {
        Host host = new Host();
        ReceiverStandIn receiver = new ReceiverStandIn("00:11:22:33:44:55", false);
        // The two record bytes changed here lead Home to show button 3 with ImageIDs[8] and to
        // hide button 4.
        receiver.record(3)[4] = '9';
        receiver.record(4)[5] = '0';
        MainActivity main = ConnectedStart.home(host, receiver);
        assertTrue(receiver.isConnected());
        assertEquals("00:11:22:33:44:55", MainActivity.ConnectedDeviceAddress);
        ImageButton button3 = main.findViewById(R.id.homebutton3);
        assertTrue(button3.isEnabled());
        assertEquals(MainActivity.ImageIDs[8], shadowOf(button3.getDrawable()).getCreatedFromResId());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.homebutton4).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.Home_ConnectionLost).getVisibility());

        ListView drawer = main.findViewById(R.id.list_slidermenu);
        // Drawer position 4 opens About, which must show the three version texts checked below.
        drawer.performItemClick(null, 4, 4);
        host.run(200);
        assertTrue(host.texts().contains("B1.04"));
        assertTrue(host.texts().contains("IB 2.3"));
        assertTrue(host.texts().contains("FW 1.7"));

        drawer.performItemClick(null, 0, 0);
        host.run(300);
        receiver.dropLink();
        assertTrue(host.runUntil(() -> main.findViewById(R.id.Home_ConnectionLost).getVisibility() == View.VISIBLE, 2000));
        assertTrue(host.runUntil(() -> receiver.connections == 2 && main.findViewById(R.id.Home_ConnectionLost).getVisibility() == View.GONE, 10000));
        assertTrue(MainActivity.DeviceConnected_flg);
        host.stop();
    }
}
