/*
 * One test: with a Wi-Fi link up, the drawer's Wi-Fi switch starts WiFiScan and the link drops to
 * disconnected within 5 s.
 */
package com.zenrevio.stj79;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Drawer "Wi-Fi switch" with a Wi-Fi link to the radar stand-in up. */
@RunWith(RobolectricTestRunner.class)
public class WifiSwitchTest {

    @Test
    public void wifiSwitchClosesTheLinkAndOpensTheScan() throws Exception {
        try (RadarLink link = RadarLink.connect("79-3", 3)) {
            link.drawer(R.id.wifi_switch);
            assertEquals(WiFiScan.class.getName(), shadowOf(link.main).getNextStartedActivity().getComponent().getClassName());
            RadarLink.idleUntil(() -> link.app.connectType == MyApp.ConnectType.disconnect, 5000);
        }
    }
}
