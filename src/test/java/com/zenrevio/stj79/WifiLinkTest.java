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
            Toolbar toolbar = link.main.findViewById(R.id.toolbar);
            RadarLink.idleUntil(() -> link.app.GetRadarType() == MyApp.RadarType._60_3, 5000);
            assertEquals(R.mipmap.wifi111,
                    shadowOf(toolbar.getMenu().findItem(R.id.connectState).getIcon()).getCreatedFromResId());

            link.drawer(R.id.disconnect);
            RadarLink.idleUntil(() -> link.app.connectType == MyApp.ConnectType.disconnect, 5000);
            assertEquals(R.mipmap.disconnet1,
                    shadowOf(toolbar.getMenu().findItem(R.id.connectState).getIcon()).getCreatedFromResId());
            link.drawer(R.id.disconnect);
            assertEquals(link.main.getString(R.string.Tips_Not_Conn), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void twoSendsInARowBothReachTheRadar() throws Exception {
        try (RadarLink link = RadarLink.connect("79-3", 3)) {
            link.awaitTypeQueryDone();
            int before = link.radar.getSim().received().size();
            link.app.sendData(1, MyTools.genProtocolPackage(null, 0x18));
            link.app.sendData(1, MyTools.genProtocolPackage(null, 0x6E));
            RadarLink.idleUntil(() -> link.radar.getSim().received().size() >= before + 2, 5000);
            List<Integer> got = new ArrayList<>(link.radar.getSim().received().subList(before, before + 2));
            Collections.sort(got);  // two pool threads: either may send first
            assertEquals(List.of(0x18, 0x6E), got);
        }
    }
}
