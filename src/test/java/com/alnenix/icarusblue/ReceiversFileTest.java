/*
 * Tests MainActivity.receivers against Receivers.xml in the app's files directory. It covers
 * adding, renaming and deleting by list position, reading the file back, and how a missing or
 * truncated file is handled. setUp loads the static list from the file, so each test starts from
 * what the file holds.
 */
package com.alnenix.icarusblue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.alnenix.icarusblue.receivers.XMLDOMParserInternal;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/**
 * The receivers file the teach and manage jobs keep their receivers in.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiversFileTest {
    private Context context;
    private File file;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        file = new File(context.getFilesDir(), "Receivers.xml");
        new XMLDOMParserInternal(context);
        // Reloads the static list from the file before each test.
        MainActivity.receivers.getAllReceivers(context);
    }

    private String names() {
        StringBuilder names = new StringBuilder();
        // Names are joined by spaces, with the trailing space trimmed, for example "Garden Van".
        for (int i = 0; i < MainActivity.receivers.getReceiverCount(); i++) {
            names.append(MainActivity.receivers.getReceiver(i).getDeviceName()).append(' ');
        }
        return names.toString().trim();
    }

    @Test
    public void addRenameAndDeleteByPositionAreKeptInFile() throws Exception {
        MainActivity.receivers.addReceiver("Boat", "00:11:22:33:44:01", false, context);
        MainActivity.receivers.addReceiver("Shed", "00:11:22:33:44:02", false, context);
        MainActivity.receivers.addReceiver("Van", "00:11:22:33:44:03", false, context);
        // Position 1 is Shed, now Garden. Deleting position 0 then removes Boat, leaving Garden at
        // 0 and Van at 1.
        MainActivity.receivers.updateReceiverName("Garden", 1, context);
        MainActivity.receivers.deleteReceiver(0, context);

        // Reloaded from the file, so the checks see what was stored rather than what stayed in
        // memory.
        MainActivity.receivers.getAllReceivers(context);
        assertEquals("Garden Van", names());
        assertEquals("00:11:22:33:44:03", MainActivity.receivers.getReceiver(1).getDeviceAddress());
        assertEquals(1, MainActivity.receivers.getReceiverPosition("00:11:22:33:44:03"));
        String xml = new String(Files.readAllBytes(file.toPath()));
        // Addresses are stored without colons and with the six byte pairs in reverse order, so
        // 00:11:22:33:44:03 becomes 034433221100. The plain form must not appear anywhere in the
        // file.
        assertTrue(xml, xml.contains("<deviceaddress>034433221100</deviceaddress>"));
        assertFalse(xml.contains("00:11:22:33:44:03"));
    }

    @Test
    public void addressEncodingRoundTrips() {
        // The pairs 45 67 89 AB CD EF are reversed into EFCDAB896745, and decoding restores the
        // colons.
        assertEquals("EFCDAB896745", Functions.addressEncryption("45:67:89:AB:CD:EF"));
        assertEquals("45:67:89:AB:CD:EF", Functions.addressDecryption(Functions.addressEncryption("45:67:89:AB:CD:EF")));
    }

    @Test
    public void missingOrBrokenFileGivesNoReceiversAndIsWrittenAnew() throws Exception {
        // Before any add there is no file and the list is empty.
        assertFalse(file.exists());
        assertEquals(0, MainActivity.receivers.getReceiverCount());

        // A file cut off mid-element gives an empty list, and the next add must write a whole file
        // that reads back as just Boat.
        Files.write(file.toPath(), "<devicelist><device><deviceaddress>".getBytes());
        MainActivity.receivers.getAllReceivers(context);
        assertEquals(0, MainActivity.receivers.getReceiverCount());

        MainActivity.receivers.addReceiver("Boat", "00:11:22:33:44:01", false, context);
        MainActivity.receivers.getAllReceivers(context);
        assertEquals("Boat", names());
    }
}
