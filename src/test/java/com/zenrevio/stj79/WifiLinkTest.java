/*
 * Wi-Fi link tests against RadarSim through RadarLink.connect, in try-with-resources so each link
 * is closed at the end. One test checks the type answer, the connect icon, disconnect and a second
 * disconnect. The other sends a burst of commands and checks that every one reaches the radar.
 */
package com.zenrevio.stj79;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Drawer "Wi-Fi connect" and "Disconnect" against the radar stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WifiLinkTest {

    @Test
    public void connectAnswersTypeAndDisconnects() throws Exception {
        // the IP as a keyboard may leave it, with a space before and after
        try (RadarLink link = RadarLink.connect("60-3", 3, " 127.0.0.1 ")) {
            // With model "60-3" the app must settle on RadarType._60_3 within 5 s, and the icon
            // must show wifi111.
            Toolbar toolbar = link.main.findViewById(R.id.toolbar);
            RadarLink.idleUntil(() -> link.app.GetRadarType() == MyApp.RadarType._60_3, 5000);
            assertEquals(R.mipmap.wifi111,
                    shadowOf(toolbar.getMenu().findItem(R.id.connectState).getIcon()).getCreatedFromResId());

            link.drawer(R.id.disconnect);
            RadarLink.idleUntil(() -> link.app.connectType == MyApp.ConnectType.disconnect, 5000);
            assertEquals(R.mipmap.disconnet1,
                    shadowOf(toolbar.getMenu().findItem(R.id.connectState).getIcon()).getCreatedFromResId());
            // A second disconnect, with nothing connected, only toasts Tips_Not_Conn.
            link.drawer(R.id.disconnect);
            assertEquals(link.main.getString(R.string.Tips_Not_Conn), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void sendsInARowAllReachTheRadar() throws Exception {
        try (RadarLink link = RadarLink.connect("79-3", 3)) {
            link.awaitTypeQueryDone();
            // The count of commands RadarSim had received before the burst, so traffic such as the
            // type query is left out of the check.
            int before = link.radar.getSim().received().size();
            List<Integer> sent = List.of(0x10, 0x18, 0x52, 0x54, 0x6E, 0x84, 0x86, 0xE1);
            for (int cmd : sent) link.app.sendData(1, MyTools.genProtocolPackage(null, cmd));
            RadarLink.idleUntil(() -> link.radar.getSim().received().size() >= before + sent.size(), 5000);
            // Exactly the next sent.size() commands; sorting them works because sent is already
            // listed in ascending order, 0x10 up to 0xE1.
            List<Integer> got = new ArrayList<>(link.radar.getSim().received().subList(before, before + sent.size()));
            Collections.sort(got);  // pool threads: any may send first
            assertEquals(sent, got);
        }
    }
}
