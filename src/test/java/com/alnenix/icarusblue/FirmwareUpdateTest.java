package com.alnenix.icarusblue;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import com.alnenix.icarusblue.host.Host;
import com.alnenix.icarusblue.host.ReceiverStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;

/**
 * Job 8, the receiver's firmware update, and the part transfer it rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {
    /** The data bytes of an image, as the receiver should hold them. */
    private static byte[] data(String[] image) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String record : image) {
            // Characters before index 9 and the last two of each record are skipped, and each pair
            // in between is parsed in base 16. For example, ":0200000012AB41" (length 15) gives i
            // = 9 and i = 11, which are the bytes 0x12 and 0xAB.
            for (int i = 9; i < record.length() - 2; i += 2) {
                out.write(Integer.parseInt(record.substring(i, i + 2), 16));
            }
        }
        return out.toByteArray();
    }

    private static MainActivity openUpdate(Host host, ReceiverStandIn receiver) {
        MainActivity main = ConnectedStart.home(host, receiver);
        ((ListView) main.findViewById(R.id.list_slidermenu)).performItemClick(null, 3, 3);
        host.run(100);
        return main;
    }

    private static void updatedAndBackHome(Host host, ReceiverStandIn receiver, String[] image, int connections) {
        assertTrue(host.runUntil(() -> receiver.imageComplete, 10000));
        assertArrayEquals(data(image), receiver.image.toByteArray());
        assertTrue(host.runUntil(() -> receiver.connections == connections && host.screen().contains("Screen: HomeFragment"), 15000));
        assertFalse(receiver.inBootloader);
    }

    @Test
    public void updateSendsEveryPartWithProgressRestartsAndReconnects() {
        Host host = new Host();
        ReceiverStandIn receiver = new ReceiverStandIn("00:11:22:33:44:55", false);
        MainActivity main = openUpdate(host, receiver);
        // Progress must reach "100 %" on the screen.
        assertTrue(host.runUntil(() -> "100 %".equals(((TextView) main.findViewById(R.id.RxProgrammingPercent_Text)).getText().toString()), 10000));
        updatedAndBackHome(host, receiver, HexFileData.HexFileData, 2);
        host.stop();
    }

    @Test
    public void rejectedPartIsResentAfterStallAndLastPartEndsTransfer() {
        Host host = new Host();
        ReceiverStandIn receiver = new ReceiverStandIn("00:11:22:33:44:66", true);
        receiver.rejectPartOnce = 4;
        openUpdate(host, receiver);
        assertTrue(host.runUntil(() -> MainActivity.OTAP_HexPartSendCounter == 4, 10000));
        // 600 ms later the counter must still be 4. A rejected part holds sending until it is
        // resent.
        host.run(600);
        assertEquals("a rejected part holds the transfer", 4, MainActivity.OTAP_HexPartSendCounter);
        // OTAP_ModuleStopProgramming_Send marks the end of the transfer; by then the counter
        // equals the number of records in the image.
        assertTrue(host.runUntil(() -> MainActivity.OTAP_ModuleStopProgramming_Send, 5000));
        assertEquals(HexFileData.HexFileDataPLUS.length, MainActivity.OTAP_HexPartSendCounter);
        updatedAndBackHome(host, receiver, HexFileData.HexFileDataPLUS, 2);
        host.stop();
    }

    @Test
    public void receiverNotRespondingBringsDialogWhoseRetryReconnectsAndStartsAgain() {
        Host host = new Host();
        ReceiverStandIn receiver = new ReceiverStandIn("00:11:22:33:44:55", false);
        ConnectedStart.home(host, receiver);
        receiver.answering = false;
        MainActivity main = (MainActivity) host.top();
        ((ListView) main.findViewById(R.id.list_slidermenu)).performItemClick(null, 3, 3);
        assertTrue(host.runUntil(() -> Host.dialog() != null, 15000));
        assertTrue(host.screen().contains(host.app.getString(R.string.RxUpdateNotResponding_Title)));

        // Retry with answering back on must reconnect, which is the third connection, and run the
        // whole update again.
        receiver.answering = true;
        ((AlertDialog) Host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        updatedAndBackHome(host, receiver, HexFileData.HexFileData, 3);
        host.stop();
    }
}
