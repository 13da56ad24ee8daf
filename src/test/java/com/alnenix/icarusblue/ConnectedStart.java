package com.alnenix.icarusblue;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.alnenix.icarusblue.host.Host;
import com.alnenix.icarusblue.host.ReceiverStandIn;
import com.alnenix.icarusblue.receivers.XMLDOMParserInternal;

/**
 * Test helper: the app started with one stored receiver in range, run until Home shows it.
 */
class ConnectedStart {
    static MainActivity home(Host host, ReceiverStandIn receiver) {
        Functions.saveSharedSetting(host.app, "dont_show_disclaimer", "true");
        new XMLDOMParserInternal(host.app).addReceiverToXMLFile(true, receiver.address, "Receiver");
        receiver.setInRange(true);
        host.start();
        assertTrue(host.runUntil(() -> host.top() instanceof MainActivity && host.screen().contains("Screen: HomeFragment"), 10000));
        host.run(300);
        return (MainActivity) host.top();
    }

    static void touch(View button, int action) {
        long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 5, 5, 0));
    }

    static int background(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }
}
