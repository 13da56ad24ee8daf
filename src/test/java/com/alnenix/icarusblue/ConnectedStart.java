package com.alnenix.icarusblue;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ListFragment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alnenix.icarusblue.host.Host;
import com.alnenix.icarusblue.host.ReceiverStandIn;
import com.alnenix.icarusblue.receivers.XMLDOMParserInternal;

import java.util.ArrayList;
import java.util.List;

/**
 * Test helpers: the app started with one stored receiver in range, run until Home shows it;
 * touches, list clicks and dialog buttons as a person gives them.
 */
class ConnectedStart {
    static MainActivity home(Host host, ReceiverStandIn receiver) {
        // Saved before start, so start-up goes past the disclaimer.
        Functions.saveSharedSetting(host.app, "dont_show_disclaimer", "true");
        new XMLDOMParserInternal(host.app).addReceiverToXMLFile(true, receiver.address, "Receiver");
        receiver.setInRange(true);
        host.start();
        // Waits until Home is shown, then lets a further 300 ms run before returning the activity.
        assertTrue(host.runUntil(() -> host.top() instanceof MainActivity && host.screen().contains("Screen: HomeFragment"), 10000));
        host.run(300);
        return (MainActivity) host.top();
    }

    /** The app's first start, no receiver stored: the first-time dialog leads to MainActivity. */
    static MainActivity firstStart(Host host) {
        Functions.saveSharedSetting(host.app, "dont_show_disclaimer", "true");
        host.start();
        assertTrue(host.runUntil(() -> Host.dialog() != null, 5000));
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertTrue(host.runUntil(() -> host.top() instanceof MainActivity, 2000));
        return (MainActivity) host.top();
    }

    static void touch(View button, int action) {
        // Down time and event time are both now; the point (5, 5) lies inside the button, and meta
        // state is 0.
        long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 5, 5, 0));
    }

    static int background(View view) {
        // The resource id the background drawable was created from, for comparing with R.drawable
        // ids.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    /** The list of the ListFragment shown in the main screen. */
    static ListView list(MainActivity main) {
        return ((ListFragment) main.getFragmentManager().findFragmentById(R.id.frame_container)).getListView();
    }

    static View row(ListView list, int position) {
        // A fresh row from the adapter, with no view passed in to recycle.
        return list.getAdapter().getView(position, null, list);
    }

    static void click(ListView list, int position) {
        // Passes row, position and item id, so the list's OnItemClickListener gets what a real tap
        // gives it.
        list.performItemClick(row(list, position), position, list.getAdapter().getItemId(position));
    }

    static void longClick(ListView list, int position) {
        // Calls the long-press listener directly with the arguments a long press would give.
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, position), position, list.getAdapter().getItemId(position));
    }

    /** The name and state texts of each row of the list. */
    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Items whose id is -1 are left out. Each kept row gives its name and state joined by
            // a space, for example "Boat Saved".
            if (list.getAdapter().getItemId(i) != -1) {
                View row = row(list, i);
                rows.add(((TextView) row.findViewById(R.id.device_name)).getText() + " " + ((TextView) row.findViewById(R.id.scan_record)).getText());
            }
        }
        return rows;
    }

    /**
     * Clicks a button of the dialog Host.dialog() returns, which must be an AlertDialog, for
     * example AlertDialog.BUTTON_POSITIVE.
     */
    static void clickDialog(int button) {
        ((AlertDialog) Host.dialog()).getButton(button).performClick();
    }
}
