/*
 * Starts the app from StartupActivity with no receiver stored and walks through the disclaimer and
 * first-time dialogs by clicking their buttons. It then checks Host.screen and the stored
 * "dont_show_disclaimer" setting. dialogShows identifies a dialog by its title text in the screen
 * print, because Host.dialog only gives the latest dialog that is still showing. A setting saved
 * under one Host is read by the next Host started in the same test.
 */
package com.alnenix.icarusblue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;

import com.alnenix.icarusblue.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 1, start-up, with no stored receiver.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    private static boolean dialogShows(Host host, int titleId) {
        // Both must hold: some dialog is showing, and the title text appears in the print, which
        // includes dialog texts only for an AlertDialog.
        return Host.dialog() != null && host.screen().contains(host.app.getString(titleId));
    }

    /**
     * Needs a showing AlertDialog; with none, Host.dialog gives null and the call throws.
     */
    private static void click(int button) {
        ((AlertDialog) Host.dialog()).getButton(button).performClick();
    }

    @Test
    public void acceptedDisclaimerLeadsToTeachScreenAndIsNotShownAgain() {
        Host host = new Host();
        host.start();
        assertTrue(host.runUntil(() -> dialogShows(host, R.string.ScanActivity_Disclaimer_Title), 3000));
        ((CheckBox) Host.dialog().findViewById(R.id.checkBox_dont_show)).setChecked(true);
        // Ticking "don't show" before accepting stores the setting that the second start below
        // relies on.
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.runUntil(() -> dialogShows(host, R.string.ScanActivity_FirstTimeTitle), 5000));
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.runUntil(() -> host.top() instanceof MainActivity, 2000));
        assertTrue(host.screen().contains("Screen: DeviceLearnManagerFragment"));
        host.stop();

        // The second launch skips the disclaimer, so the first dialog to appear must already be
        // the first-time one.
        Host again = new Host();
        again.start();
        assertTrue(again.runUntil(() -> Host.dialog() != null, 5000));
        assertTrue(dialogShows(again, R.string.ScanActivity_FirstTimeTitle));
        again.stop();
    }

    @Test
    public void declinedDisclaimerClosesTheApp() {
        Host host = new Host();
        host.start();
        assertTrue(host.runUntil(() -> dialogShows(host, R.string.ScanActivity_Disclaimer_Title), 3000));
        click(DialogInterface.BUTTON_NEGATIVE);
        host.run(300);
        // Declining finishes StartupActivity, and Host.follow removes finished activities, which
        // leaves none.
        assertEquals(0, host.activities.size());
        // "false" is the fallback when the setting is absent; declining must not store true.
        assertFalse(Boolean.parseBoolean(Functions.readSharedSetting(host.app, "dont_show_disclaimer", "false")));
    }

    @Test
    public void acceptedDisclaimerGoesOnAfterPauseAndResume() {
        Host host = new Host();
        host.start();
        assertTrue(host.runUntil(() -> dialogShows(host, R.string.ScanActivity_Disclaimer_Title), 3000));
        click(DialogInterface.BUTTON_POSITIVE);
        host.run(300);
        // The start activity is paused and resumed while the accept is being handled, and the flow
        // must still reach the first-time dialog.
        host.activities.get(0).pause().resume();
        assertTrue(host.runUntil(() -> dialogShows(host, R.string.ScanActivity_FirstTimeTitle), 5000));
        host.stop();
    }

    @Test
    public void declinedGpsShowsHintAndInterruptedPermissionRequestIsIgnored() {
        Host host = new Host();
        StartupActivity startup = (StartupActivity) host.start();
        // Empty arrays are what a permission result carries when the request was interrupted; the
        // test expects no reaction to them.
        startup.onRequestPermissionsResult(1, new String[0], new int[0]);   // 1: LOCATION
        startup.onActivityResult(StartupActivity.GPS_SETTINGS, Activity.RESULT_CANCELED, null);
        // The hint is found as a visible text of the activity through Host.texts, not as a dialog.
        assertTrue(host.runUntil(() -> host.texts().contains(host.app.getString(R.string.ScanActivity_Snackbar_Message)), 2000));
        host.stop();
    }
}
