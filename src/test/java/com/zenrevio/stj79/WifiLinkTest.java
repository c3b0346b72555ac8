package com.zenrevio.stj79;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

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
}
