/*
 * The app's start under Robolectric (its host here): one receiver stand-in in range, the app
 * launched from its launcher activity, run for a few seconds, and what the screen shows printed.
 */
package com.alnenix.icarusblue.host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        Host host = new Host();
        new ReceiverStandIn("00:11:22:33:44:55", false).setInRange(true);
        host.start();
        host.run(Long.getLong("start.seconds", 3) * 1000);
        System.out.println("\n==== screen ====\n" + host.screen() + "================");
        host.stop();
    }
}
