/*
 * Teaches new receivers through the teach list. openTeach reaches that list from the slide menu,
 * and teach names the chosen row in a dialog. A ReceiverStandIn set in range advertises and
 * accepts connections. stored reads the receivers saved in XML afresh on each call, so every check
 * sees what was last written. The tests cover a full teach with a reconnect after the receiver
 * goes away, removal of a taught receiver that never returns, the 24-receiver memory limit, and a
 * scan that reports a repeatedly advertising receiver once.
 */
package com.alnenix.icarusblue;

import static com.alnenix.icarusblue.ConnectedStart.click;
import static com.alnenix.icarusblue.ConnectedStart.clickDialog;
import static com.alnenix.icarusblue.ConnectedStart.list;
import static com.alnenix.icarusblue.ConnectedStart.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;

import com.alnenix.icarusblue.bluetoothscan.BluetoothLEScanAdapter;
import com.alnenix.icarusblue.bluetoothscan.BluetoothScanItemFound;
import com.alnenix.icarusblue.host.Host;
import com.alnenix.icarusblue.host.ReceiverStandIn;
import com.alnenix.icarusblue.receivers.Receiver;
import com.alnenix.icarusblue.receivers.XMLDOMParserInternal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Job 2, teaching a new receiver.
 */
@RunWith(RobolectricTestRunner.class)
public class TeachTest {
    private static List<Receiver> stored(Host host) {
        // A new parser on every call, so nothing is cached between checks.
        return new XMLDOMParserInternal(host.app).getAllReceiversFromXML();
    }

    /**
     * Clicks position and id 2 of the slide menu without a view, then waits for one row, one
     * advertising receiver, and prints the screen on failure.
     */
    private static MainActivity openTeach(Host host, MainActivity main) {
        ((ListView) main.findViewById(R.id.list_slidermenu)).performItemClick(null, 2, 2);
        host.run(100);
        assertTrue(host.screen(), host.runUntil(() -> rows(list(main)).size() == 1, 3000));
        return main;
    }

    /**
     * Opens the naming dialog from list row 1, types the name and confirms; the 100 ms run lets
     * the app act on the click.
     */
    private static void teach(Host host, MainActivity main, String name) {
        click(list(main), 1);
        assertTrue(host.runUntil(() -> Host.dialog() != null, 1000));
        ((EditText) Host.dialog().findViewById(R.id.edittext)).setText(name);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        host.run(100);
    }

    @Test
    public void newReceiverIsListedNamedStoredAndConnected() {
        Host host = new Host();
        ReceiverStandIn stored = new ReceiverStandIn("00:11:22:33:44:55", false);
        ReceiverStandIn fresh = new ReceiverStandIn("00:11:22:33:44:77", false);
        fresh.setInRange(true);
        MainActivity main = openTeach(host, ConnectedStart.home(host, stored));
        host.run(500);
        // The single row's text is the new-device string followed by a space.
        assertEquals(Arrays.asList(host.app.getString(R.string.DeviceManagerFragment_NewDevice) + " "), rows(list(main)));

        teach(host, main, "Garage");
        // The taught receiver is appended after the stored one, at index 1, with the typed name
        // and its own address.
        assertEquals(2, stored(host).size());
        assertEquals("Garage", stored(host).get(1).getDeviceName());
        assertEquals("00:11:22:33:44:77", stored(host).get(1).getDeviceAddress());
        assertTrue(host.screen().contains("Screen: AanleerFragment"));
        // Exactly one GATT link was accepted and has since ended, because connections counts every
        // accepted link and isConnected is false once it is dropped.
        assertTrue(host.runUntil(() -> fresh.connections == 1 && !fresh.isConnected(), 10000));
        fresh.setInRange(false);
        // Six seconds out of range must neither end the teach screen nor raise a dialog.
        host.run(6000);
        assertTrue("waits while the restarting receiver is not found", host.screen().contains("Screen: AanleerFragment") && Host.dialog() == null);
        fresh.setInRange(true);
        assertTrue(host.screen(), host.runUntil(() -> host.screen().contains("Screen: HomeFragment"), 20000));
        // Back in range, the app makes a second connection and goes Home with the taught receiver
        // as the connected one.
        assertEquals(2, fresh.connections);
        assertTrue(fresh.isConnected());
        assertEquals("00:11:22:33:44:77", MainActivity.ConnectedDeviceAddress);
        host.stop();
    }

    @Test
    public void receiverThatNeverComesBackIsRemovedAgain() {
        Host host = new Host();
        ReceiverStandIn fresh = new ReceiverStandIn("00:11:22:33:44:77", false);
        fresh.setInRange(true);
        MainActivity main = ConnectedStart.firstStart(host);
        assertTrue(host.screen(), host.runUntil(() -> rows(list(main)).size() == 1, 3000));

        // Teaches an empty name, as the only stored receiver.
        teach(host, main, "");
        assertEquals("an empty name is stored too", "", stored(host).get(0).getDeviceName());
        fresh.setInRange(false);
        // With the receiver gone, the connection-failure title must appear within 15 s.
        assertTrue(host.runUntil(() -> host.screen().contains(host.app.getString(R.string.MainActivity_ConnectionFail_Title)), 15000));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.runUntil(() -> host.screen().contains("Screen: DeviceLearnManagerFragment"), 5000));
        // Confirming the failure removes the taught receiver, leaving no receivers stored.
        assertEquals(0, stored(host).size());
        host.stop();
    }

    @Test
    public void twentyFourStoredReceiversFillTheMemory() {
        Host host = new Host();
        // Marking the disclaimer as not to be shown lets the start go straight on.
        Functions.saveSharedSetting(host.app, "dont_show_disclaimer", "true");
        XMLDOMParserInternal parser = new XMLDOMParserInternal(host.app);
        for (int i = 0; i < 24; i++) {
            // %02X gives addresses ending 00 to 17 (23 is hex 17), none equal to the advertising
            // receiver's.
            parser.addReceiverToXMLFile(true, String.format("00:11:22:33:55:%02X", i), "R" + i);
        }
        new ReceiverStandIn("00:11:22:33:44:77", false).setInRange(true);
        host.start();
        assertTrue(host.runUntil(() -> host.top() instanceof MainActivity, 8000));
        MainActivity main = openTeach(host, (MainActivity) host.top());
        click(list(main), 1);
        // Choosing the advertising receiver with 24 stored shows the memory-full dialog, and the
        // count stays at 24.
        assertTrue(host.runUntil(() -> host.screen().contains(host.app.getString(R.string.DeviceManagerFragment_AanleerMemFullTitle)), 1000));
        assertEquals(24, stored(host).size());
        host.stop();
    }

    @Test
    public void scanReportsAnAdvertisingReceiverOnce() {
        Host host = new Host();
        new ReceiverStandIn("00:11:22:33:44:77", false).setInRange(true);
        // Set directly because no StartupActivity is started in this test.
        StartupActivity.mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        List<String> reports = new ArrayList<>();
        // Replaces the app's scan listener with one that records each reported address.
        MainActivity.bluetoothScanItemFound = new BluetoothScanItemFound() {
            @Override
            public void itemAddedToList(BluetoothDevice device, String name) {
                reports.add(device.getAddress());
            }

            @Override
            public void removeItemFromList(BluetoothDevice device) {
            }
        };
        BluetoothLEScanAdapter scanner = new BluetoothLEScanAdapter();
        // Filters on the UART service UUID, which the receiver's advertisement carries.
        scanner.startScanning(new String[]{UartService.MELODY_SERVICE_UUID.toString()});
        // In 1000 ms the receiver advertises about four times, once every 250 ms, yet exactly one
        // report is expected.
        host.run(1000);
        scanner.stopScanning();
        assertEquals(Arrays.asList("00:11:22:33:44:77"), reports);
    }
}
