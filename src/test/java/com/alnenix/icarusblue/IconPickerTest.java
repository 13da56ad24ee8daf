package com.alnenix.icarusblue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ImageButton;

import com.alnenix.icarusblue.Gridview.GritViewActivity;
import com.alnenix.icarusblue.host.Host;
import com.alnenix.icarusblue.host.ReceiverStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 9, the icon picker, for a button of the config records (1-4) and of the memory rows (5-8).
 */
@RunWith(RobolectricTestRunner.class)
public class IconPickerTest {
    private static void pick(Host host, String buttonNr, int position) {
        Intent intent = new Intent(host.app, GritViewActivity.class).putExtra("buttonNr", buttonNr);
        // The extra buttonNr names the button whose icon is changed.
        GritViewActivity picker = (GritViewActivity) host.launch(Robolectric.buildActivity(GritViewActivity.class, intent));
        GridView grid = picker.findViewById(R.id.gridView);
        assertEquals(MainActivity.ImageIDs.length, grid.getAdapter().getCount());
        grid.performItemClick(null, position, position);
        // Choosing an icon brings a confirmation dialog. Its positive button must return to
        // MainActivity on Home.
        assertTrue(host.runUntil(() -> Host.dialog() != null, 2000));
        ((AlertDialog) Host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof MainActivity && host.screen().contains("Screen: HomeFragment"), 2000));
        host.run(300);
    }

    @Test
    public void pickedIconIsWrittenToReceiverAndShownOnHome() {
        Host host = new Host();
        ReceiverStandIn receiver = new ReceiverStandIn("00:11:22:33:44:66", true);
        // Preset bytes that the icon writes must keep. Byte 16 is 0x30 | 64 | 2 | 4 = 0x76, the
        // character 'v', and it is still 'v' in the record expected below.
        receiver.record(3)[15] = '2';
        receiver.record(6)[16] = 0x30 | 64 | 2 | 4;
        ConnectedStart.home(host, receiver);

        pick(host, "3", 9);
        // Only the first 18 characters are compared; the preset '2' at index 15 is unchanged.
        assertEquals("3C00a1000000000200", new String(receiver.record(3), 0, 18));
        pick(host, "6", 20);
        assertEquals("M#01510000000000v0", new String(receiver.record(6), 0, 18));

        MainActivity main = (MainActivity) host.top();
        ImageButton button3 = main.findViewById(R.id.homebutton3);
        ImageButton button6 = main.findViewById(R.id.homebutton6);
        assertEquals(MainActivity.ImageIDs[9], shadowOf(button3.getDrawable()).getCreatedFromResId());
        assertEquals(MainActivity.ImageIDs[20], shadowOf(button6.getDrawable()).getCreatedFromResId());
        host.stop();
    }
}
