/*
 * Starts the app with no receiver stored through the first-time dialog, then clicks each of the
 * five drawer entries. For each one it checks the screen that opens, plus what Home and About show
 * without a link.
 */
package com.alnenix.icarusblue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alnenix.icarusblue.adapter.NavDrawerItem;
import com.alnenix.icarusblue.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * From the start with no stored receiver, the drawer opens each of its screens.
 */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
    @Test
    public void drawerOpensEachScreenWithoutReceiver() {
        Host host = new Host();
        MainActivity main = ConnectedStart.firstStart(host);
        ListView drawer = main.findViewById(R.id.list_slidermenu);
        assertEquals(5, drawer.getAdapter().getCount());
        // Row 0 is built first and handed back as the convertView for row 3. This checks that the
        // adapter rebinds a reused view instead of keeping row 0's title.
        View recycled = drawer.getAdapter().getView(0, null, drawer);
        TextView title = drawer.getAdapter().getView(3, recycled, drawer).findViewById(R.id.Drawer_title);
        assertEquals("a recycled row shows its new item", ((NavDrawerItem) drawer.getAdapter().getItem(3)).getTitle(), title.getText().toString());
        // Indexed by drawer position, so screens[position] is the screen that click must open.
        String[] screens = {"HomeFragment", "DeviceManagerFragment", "DeviceLearnManagerFragment", "RxUpdate_Fragment", "AboutFragment"};
        // Position 3, the update screen, is visited last, after About.
        for (int position : new int[]{0, 1, 2, 4, 3}) {
            drawer.performItemClick(null, position, position);
            host.run(200);
            assertTrue(host.screen(), host.screen().contains("Screen: " + screens[position]));
            // With no receiver, Home disables its buttons and shows the connection-lost notice.
            if (position == 0) {
                assertFalse(main.findViewById(R.id.homebutton1).isEnabled());
                assertEquals(View.VISIBLE, main.findViewById(R.id.Home_ConnectionLost).getVisibility());
                assertTrue(host.texts().contains(host.app.getString(R.string.Home_ConnectionLost)));
            } else if (position == 4) {
                assertTrue(host.texts().contains("not connected"));
            }
        }
        host.stop();
    }
}
