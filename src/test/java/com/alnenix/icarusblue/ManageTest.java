package com.alnenix.icarusblue;

import static com.alnenix.icarusblue.ConnectedStart.click;
import static com.alnenix.icarusblue.ConnectedStart.clickDialog;
import static com.alnenix.icarusblue.ConnectedStart.list;
import static com.alnenix.icarusblue.ConnectedStart.longClick;
import static com.alnenix.icarusblue.ConnectedStart.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import com.alnenix.icarusblue.host.Host;
import com.alnenix.icarusblue.host.ReceiverStandIn;
import com.alnenix.icarusblue.receivers.Receiver;
import com.alnenix.icarusblue.receivers.XMLDOMParserInternal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/**
 * Job 3, managing the stored receivers.
 */
@RunWith(RobolectricTestRunner.class)
public class ManageTest {
    private ReceiverStandIn boat;
    private ReceiverStandIn shed;

    /** Boat and Shed stored and in range, Van stored and away: start-up opens the device manager. */
    private MainActivity startWithThreeStored(Host host) {
        Functions.saveSharedSetting(host.app, "dont_show_disclaimer", "true");
        XMLDOMParserInternal parser = new XMLDOMParserInternal(host.app);
        parser.addReceiverToXMLFile(true, "00:11:22:33:44:01", "Boat");
        parser.addReceiverToXMLFile(true, "00:11:22:33:44:02", "Shed");
        parser.addReceiverToXMLFile(true, "00:11:22:33:44:03", "Van");
        boat = new ReceiverStandIn("00:11:22:33:44:01", false);
        shed = new ReceiverStandIn("00:11:22:33:44:02", false);
        boat.setInRange(true);
        shed.setInRange(true);
        host.start();
        assertTrue(host.runUntil(() -> host.top() instanceof MainActivity, 8000));
        // Lets 200 ms more run so the device list is filled before it is read.
        host.run(200);
        return (MainActivity) host.top();
    }

    private static void scan(Host host, MainActivity main) {
        // menu_search starts a scan. The first time, it shows a disclaimer dialog first.
        shadowOf(main).clickMenuItem(R.id.menu_search);
        host.run(100);
    }

    /**
     * Long-presses a row, checks the radio button whose id is choice, and confirms. For example,
     * position 2 with RBdelete asks to delete Van, which brings a second confirmation.
     */
    private static void menu(Host host, MainActivity main, int position, int choice) {
        longClick(list(main), position);
        ((RadioButton) Host.dialog().findViewById(choice)).setChecked(true);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        host.run(100);
    }

    @Test
    public void listShowsStatesScansAndConnectsInRangeReceiver() {
        Host host = new Host();
        MainActivity main = startWithThreeStored(host);
        assertTrue(host.screen().contains("Screen: DeviceManagerFragment"));
        assertEquals(Arrays.asList("Boat Saved", "Shed Saved", "Van Saved"), rows(list(main)));
        // Two, with three receivers stored and two of them in range.
        assertEquals(2, MainActivity.DeviceCounter);

        scan(host, main);
        assertTrue(host.screen().contains(host.app.getString(R.string.DeviceManagerFragment_AlertScan_Message)));
        ((CheckBox) Host.dialog().findViewById(R.id.UnsafeAccept_Checkbox)).setChecked(true);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.runUntil(() -> rows(list(main)).equals(Arrays.asList("Boat In range", "Shed In range", "Van Saved")), 3000));
        // Stopping the scan hides the stop item again.
        shadowOf(main).clickMenuItem(R.id.menu_stop);
        host.run(100);
        assertFalse(shadowOf(main).getOptionsMenu().findItem(R.id.menu_stop).isVisible());

        // Tapping Shed connects it and switches to Home. Drawer position 1 then returns to the
        // device manager to read the states.
        click(list(main), 1);
        assertTrue(host.runUntil(() -> host.screen().contains("Screen: HomeFragment") && shed.isConnected(), 8000));
        ((ListView) main.findViewById(R.id.list_slidermenu)).performItemClick(null, 1, 1);
        host.run(200);
        assertEquals(Arrays.asList("Boat Saved", "Shed Connected", "Van Saved"), rows(list(main)));
        scan(host, main);
        assertNull("the scan disclaimer is not shown again", Host.dialog());
        assertTrue(host.runUntil(() -> rows(list(main)).get(0).equals("Boat In range"), 3000));
        host.stop();
    }

    @Test
    public void longPressConnectsDisconnectsRenamesAndDeletesKeptInFile() {
        Host host = new Host();
        MainActivity main = startWithThreeStored(host);
        // Saved directly, so this test's scan shows no disclaimer.
        Functions.saveSharedSetting(host.app, "dont_show_scan", "true");
        ((ListView) main.findViewById(R.id.list_slidermenu)).performItemClick(null, 1, 1);
        host.run(100);
        scan(host, main);
        assertTrue(host.runUntil(() -> rows(list(main)).get(0).equals("Boat In range"), 3000));

        menu(host, main, 0, R.id.RBconnect);
        assertTrue(host.runUntil(() -> host.screen().contains("Screen: HomeFragment") && boat.isConnected(), 8000));
        ((ListView) main.findViewById(R.id.list_slidermenu)).performItemClick(null, 1, 1);
        host.run(200);
        // Row 1 is Shed. It is renamed while Boat stays connected, and the connected name must
        // stay "Boat".
        menu(host, main, 1, R.id.RBrename);
        ((EditText) Host.dialog().findViewById(R.id.edittext)).setText("Garden");
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        host.run(100);
        assertEquals("renaming another receiver keeps the connected one's name", "Boat", MainActivity.ConnectedDeviceName);
        menu(host, main, 0, R.id.RBdisconnect);
        assertTrue(host.runUntil(() -> !boat.isConnected(), 2000));

        menu(host, main, 2, R.id.RBdelete);
        // Deleting asks once more; this confirms it.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        host.run(100);
        host.stop();

        // Read back with a new parser after the host stops. Van is gone, and Shed keeps its
        // address under the name Garden, second in order.
        List<Receiver> kept = new XMLDOMParserInternal(host.app).getAllReceiversFromXML();
        assertEquals(2, kept.size());
        assertEquals("Boat", kept.get(0).getDeviceName());
        assertEquals("Garden", kept.get(1).getDeviceName());
        assertEquals("00:11:22:33:44:02", kept.get(1).getDeviceAddress());
    }
}
