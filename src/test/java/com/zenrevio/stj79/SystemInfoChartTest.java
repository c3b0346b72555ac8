/*
 * Runs the 60-3 system info page against a radar reached over RadarLink in two ways: polling
 * through the page's switch, and a single frame sent straight to UDP port 20000. The results are
 * read off the track counters, the top view chart, the point table and the application's per-point
 * arrays.
 */
package com.zenrevio.stj79;

import static com.zenrevio.stj79.RadarLink.allText;
import static com.zenrevio.stj79.RadarLink.idle;
import static com.zenrevio.stj79.RadarLink.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

import cn.icheny.view.CySwitch;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.view.LineChartView;
import radarsim.RadarSim;

/**
 * The 60-3 system info page's point cloud (radar mode 5): the switch polls the radar onto the top
 * view chart, saved as target/screens/sys_60_3_point_cloud.png, and fills the table when turned off.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SystemInfoChartTest {
    private RadarLink link;

    @After
    public void close() {
        // Closed after every test, passed or failed, so the next one starts without the old link.
        if (link != null) link.close();
    }

    @Test
    public void pointCloud60_3PolledOntoChartAndTableFilledWhenOff() throws Exception {
        link = RadarLink.connect("60-3", 5);
        idleUntil(() -> link.main.radarTypeReceived, 5000);
        ((ViewPager) link.main.findViewById(R.id.view_pager)).setCurrentItem(3);
        idle();
        CySwitch poll = link.main.findViewById(R.id.cySwitch);
        LinearLayout table = link.main.findViewById(R.id.MyTable);

        poll.performClick();
        // frames() gives -1 until the counter shows digits, so this waits for at least three
        // received frames.
        idleUntil(() -> frames() >= 3, 10000);
        assertEquals("3", text(R.id.Track_AimNum));
        List<PointValue> points = ((LineChartView) link.main.findViewById(R.id.line_chart_xy)).getLineChartData().getLines().get(0).getValues();
        // Worked: the first point x=-1, y=2 gives (4 - 2, 6 - 2) = (2, 4); the table rows below
        // hold these same x and y values.
        float[] xy = {2f, 4f, 5f, 2.5f, 6.5f, 2f};  // top view: (4 + 2x, 6 - y)
        assertEquals(3, points.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(xy[2 * i], points.get(i).getX(), 1e-4);
            assertEquals(xy[2 * i + 1], points.get(i).getY(), 1e-4);
        }
        assertEquals(0, table.getChildCount());  // not filled while polling
        StartAppTest.screenshot(link.main, "sys_60_3_point_cloud");
        assertTrue(new File("target/screens/sys_60_3_point_cloud.png").length() > 0);

        poll.performClick();
        idle();
        // Turning polling off fills the table with a header row and one row per point, 3 here.
        assertEquals(4, table.getChildCount());
        assertEquals("0\n-1.00\n2.00\n0.50\n1.50\n", allText(table.getChildAt(1)));
        assertEquals("1\n0.50\n3.50\n-0.50\n-2.00\n", allText(table.getChildAt(2)));
        assertEquals("2\n1.25\n4.00\n1.00\n0.00\n", allText(table.getChildAt(3)));
    }

    @Test
    public void pointCloudOf20BytePointsIn0x95IsReadPointByPoint() throws Exception {
        link = RadarLink.connect("60-3", 5);
        link.awaitTypeQueryDone();
        ((ViewPager) link.main.findViewById(R.id.view_pager)).setCurrentItem(3);
        idle();
        // Two 20-byte points, 40 bytes in all, each four little-endian floats and a zero int; the
        // second point's values landing at index 1 of each array shows a 20-byte step per point.
        ByteBuffer points = ByteBuffer.allocate(40).order(ByteOrder.LITTLE_ENDIAN);
        points.putFloat(1f).putFloat(2f).putFloat(3f).putFloat(4f).putInt(0);
        points.putFloat(5f).putFloat(6f).putFloat(7f).putFloat(8f).putInt(0);
        byte[] frame = RadarSim.frame(0x95, points.array());
        // The frame goes over UDP to port 20000 on the loopback address, and the wait ends once
        // the page counts two targets.
        try (DatagramSocket radar = new DatagramSocket()) {
            radar.send(new DatagramPacket(frame, frame.length, InetAddress.getLoopbackAddress(), 20000));
        }
        idleUntil(() -> "2".equals(text(R.id.Track_AimNum)), 5000);
        assertEquals(5f, link.app.xAxis[1], 0);
        assertEquals(6f, link.app.yAxis[1], 0);
        assertEquals(7f, link.app.zAxis[1], 0);
        assertEquals(8f, link.app.speedValue[1], 0);
    }

    private String text(int id) {
        return ((TextView) link.main.findViewById(id)).getText().toString();
    }

    private int frames() {
        String t = text(R.id.Track_RecNum);
        return t.matches("\\d+") ? Integer.parseInt(t) : -1;
    }
}
