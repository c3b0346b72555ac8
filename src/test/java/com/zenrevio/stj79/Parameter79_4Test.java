/*
 * Robolectric tests of the parameter page, with the main screen linked over loopback UDP to a
 * radar simulator running model 79-4 with radarMode 4. Each test opens its own RadarLink, and
 * tearDown closes it. The private helpers click views and run the main looper, wait for a toast's
 * text, and gather all the text in a dialog. The tests check three things: a left-distance set
 * reaches the simulator and is refused once the link is down, a rebuilt page neither duplicates
 * rows nor replies, and the flash-key row shows the radar's key.
 */
package com.zenrevio.stj79;

import static com.zenrevio.stj79.RadarLink.allText;
import static com.zenrevio.stj79.RadarLink.clickText;
import static com.zenrevio.stj79.RadarLink.idle;
import static com.zenrevio.stj79.RadarLink.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import radarsim.RadarSim;

/** Parameter page of the 79-4 (stored model 4) against the radar stand-in over Wi-Fi. */
@RunWith(RobolectricTestRunner.class)
public class Parameter79_4Test {
    private static final long WAIT = 10000;
    private RadarLink link;

    @After
    public void tearDown() {
        // link stays null when connect throws, so nothing is closed then; close disconnects a
        // Wi-Fi link and stops the UDP server.
        if (link != null) link.close();
    }

    private String str(int id) {
        return link.main.getString(id);
    }

    private void click(int id) {
        link.main.findViewById(id).performClick();
        idle();
    }

    private void awaitToast(String text, Runnable action) {
        // Clearing toasts first keeps an earlier toast with the same text from ending the wait at
        // once; idleUntil fails after WAIT ms.
        ShadowToast.reset();
        action.run();
        idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()), WAIT);
    }

    private static String decor(Dialog d) {
        return allText(d.getWindow().getDecorView());
    }

    @Test
    public void leftDistanceSetReachesTheRadarAndNeedsAConnection() throws Exception {
        link = RadarLink.connect("79-4", 4);
        click(R.id.high_para);
        click(R.id.Left_DisDown);
        click(R.id.Set_LeftDistance);
        Dialog confirm = null;  // the width tips open over the confirm dialog
        // Every showing dialog whose text contains "0.9" overwrites confirm, so the last match in
        // the shown list wins and not the tips opened over it.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing() && decor(d).contains("0.9")) confirm = d;
        Dialog set = confirm;
        awaitToast(str(R.string.Tips_Set_Successful), () -> clickText(set.getWindow().getDecorView(), str(R.string.Set)));
        // Queries the simulator directly with frame code 0x1E and an empty payload and keeps the
        // first reply frame; its float at byte offset 21, read little-endian, must be -0.9 within
        // 1e-6.
        byte[] f = link.radar.getSim().handle(RadarSim.frame(0x1E, new byte[0])).get(0);
        assertEquals(-0.9f, ByteBuffer.wrap(f).order(ByteOrder.LITTLE_ENDIAN).getFloat(5 + 16), 1e-6);  // sent negated

        link.drawer(R.id.disconnect);
        idleUntil(() -> link.app.connectType == MyApp.ConnectType.disconnect, WAIT);
        // With the link down, Set must only toast Tips_Click_To_WiFi; the latest dialog staying
        // the same object proves no new dialog opened.
        Dialog latest = ShadowDialog.getLatestDialog();
        awaitToast(str(R.string.Tips_Click_To_WiFi), () -> click(R.id.Set_LeftDistance));
        assertSame(latest, ShadowDialog.getLatestDialog());
    }

    @Test
    public void rebuiltPageListsEachRowOnceAndTakesAReplyOnce() throws Exception {
        link = RadarLink.connect("79-4", 4);
        // Detaching and reattaching the page's fragment and then broadcasting one SET_SUCCESS
        // reply must leave 8 rows and give exactly one toast, so the rebuilt view adds neither
        // rows nor a second reply handler.
        assertEquals(8, link.rebuildParameterPage(messageType.SET_SUCCESS));
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void flashKeyRowShowsTheRadarsKey() throws Exception {
        link = RadarLink.connect("79-4", 4);
        click(R.id.read_para_ed);
        ListView list = link.main.findViewById(R.id.list);
        Dialog before = ShadowDialog.getLatestDialog();
        // The row at position 6 is clicked with the view the adapter builds for it and id 6.
        list.performItemClick(list.getAdapter().getView(6, null, list), 6, 6);
        idleUntil(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing(), WAIT);
        String shown = decor(ShadowDialog.getLatestDialog());
        assertTrue(shown, shown.contains(str(R.string.FlashKey)));
        StringBuilder key = new StringBuilder();  // the stand-in's key bytes 0x20..0x3f
        // Builds the 64 lower-case hex digits "2021…3f" that the dialog must contain.
        for (int b = 0x20; b < 0x40; b++) key.append(String.format("%02x", b));
        assertTrue(shown, shown.contains(key));
    }
}
