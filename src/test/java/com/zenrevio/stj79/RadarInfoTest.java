/*
 * Robolectric tests of the radarInfo screen. The first test links to a 79-3 simulator and gives
 * the Wi-Fi manager a fixed BSSID. It then waits for the type query to finish and opens the screen
 * from the parameter page's row. It checks that the read button stays disabled while a read runs
 * and that each expected line appears exactly once, with a radar time near the present. The second
 * test checks that a destroyed screen ignores a late broadcast. open finds the row by its
 * localized name and launches the activity from the intent the page recorded.
 */
package com.zenrevio.stj79;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWifiInfo;

import java.text.SimpleDateFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The radar info screen, opened from the 79-3 parameter page, reading the radar stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RadarInfoTest {

    @Test
    public void readListsEverythingTheRadarAnswers() throws Exception {
        try (RadarLink link = RadarLink.connect("79-3", 3)) {
            WifiInfo wifi = ShadowWifiInfo.newInstance();        // the access point the screen lists as Mac
            shadowOf(wifi).setBSSID("02:11:22:33:44:55");
            shadowOf((WifiManager) link.app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
            // The connect's type query may send once more after the type is known, and that send
            // switches the reply parser; waiting here keeps it ahead of the screen's reads.
            link.awaitTypeQueryDone();
            radarInfo info = open(link);
            Button read = info.findViewById(R.id.getRadarInfoBtn);
            TextView text = info.findViewById(R.id.radarInfoTv);
            // The button is already disabled right after setup because the screen starts a read on
            // opening; the next line waits up to 60 s for that read to end.
            assertFalse(read.isEnabled());                 // the screen reads once on opening
            RadarLink.idleUntil(read::isEnabled, 60000);

            read.performClick();
            assertFalse(read.isEnabled());
            // A click clears the text before the new read fills it, so the checks below see only
            // this second read.
            assertEquals("", text.getText().toString());
            RadarLink.idleUntil(read::isEnabled, 60000);

            String all = text.getText().toString();
            for (String line : new String[]{
                    info.getString(R.string.Pole_Dis) + ":4.0 m",
                    "SoftwareVer: 1.1.5.2",
                    "Key: 202122232425262728292a2b2c2d2e2f303132333435363738393a3b3c3d3e3f",
                    "WiFi/BLE ID: SIM-RADAR",
                    "WiFi/BLE Ver: 2.1.3",
                    "MSN: SIM-79-3-000123",
                    "PSN: PCB-SIM-000456",
                    "ChipID: 101112131415161718191a1b1c1d1e1f",
                    info.getString(R.string.TrigerNumber) + " = 10",
                    info.getString(R.string.BackgroundLearningTimes) + " = 500",
                    "HardwareVer: 1.6",
                    "Mac: 02:11:22:33:44:55"}) {
                // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus
                // one equals the occurrence count; for example "aXbX" split on "X" gives 3 pieces,
                // so 2 occurrences. Pattern.quote makes dots and slashes match literally.
                assertEquals(line + " once in\n" + all, 1, all.split(Pattern.quote(line), -1).length - 1);
            }
            // Takes the two space-free tokens after "RadarTime: " as date and time, parses them in
            // the default zone, and requires them to be within 120000 ms (2 minutes) of now.
            Matcher time = Pattern.compile("RadarTime: (\\S+ \\S+)").matcher(all);
            assertTrue(all, time.find());
            long shown = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time.group(1)).getTime();
            assertTrue(time.group(1), Math.abs(shown - System.currentTimeMillis()) < 120000);
        }
    }

    @Test
    public void closedScreenShowsNoLateReply() {
        // The screen is built directly, without RadarLink, and setup runs it through create, start
        // and resume.
        ActivityController<radarInfo> info = Robolectric.buildActivity(radarInfo.class).setup();  // no link: reads nothing
        info.get().findViewById(R.id.radarInfoBackBtn).performClick();
        info.pause().stop().destroy();
        // A Debug_0x14 reply sent after destroy must leave the text empty, so the destroyed screen
        // no longer writes replies.
        LocalBroadcastManager.getInstance(info.get()).sendBroadcast(new Intent("udpRcvMsg").setFlags(messageType.Debug_0x14).putExtra("udpRcvMsg", "late"));
        RadarLink.idle();
        assertEquals("", ((TextView) info.get().findViewById(R.id.radarInfoTv)).getText().toString());
    }

    /** Clicks the parameter page's "radar info" row and starts the screen it asks for. */
    private static radarInfo open(RadarLink link) {
        ListView list = link.main.findViewById(R.id.list);
        String name = link.main.getString(R.string.radarInfo);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(((MyAdapter.LinkMain) list.getAdapter().getItem(i)).getName())) {
                // The click passes no view, with position and id both set to i; the page's
                // resulting startActivity is recorded by its shadow and read back on the next
                // line.
                list.performItemClick(null, i, i);
                Intent started = shadowOf(link.main).getNextStartedActivity();
                assertEquals(radarInfo.class.getName(), started.getComponent().getClassName());
                // Launching from the recorded intent hands the screen whatever extras the page put
                // in it.
                return Robolectric.buildActivity(radarInfo.class, started).setup().get();
            }
        }
        throw new AssertionError("no row " + name);
    }
}
