/*
 * Exercises the 79-3 parameter page (radar mode 3) over RadarLink. It covers the work mode, whose
 * fence modes are gated by the radar's firmware version, and each parameter set. It also covers
 * the minimum left distance in rail mode, applying radar parameters from another mode, the rebuilt
 * page, and the test section. Each set goes through set(), which waits for a new confirm dialog
 * naming the value, presses Set and awaits the success toast. radar() then reads what the RadarSim
 * holds by handing it a 0x1E frame directly, so the checks do not depend on the page's own read
 * path.
 */
package com.zenrevio.stj79;

import static com.zenrevio.stj79.RadarLink.allText;
import static com.zenrevio.stj79.RadarLink.clickText;
import static com.zenrevio.stj79.RadarLink.idle;
import static com.zenrevio.stj79.RadarLink.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import radarsim.RadarSim;

/** Parameter page of the 79-3 (radarMode 3) against the radar stand-in over Wi-Fi. */
@RunWith(RobolectricTestRunner.class)
public class Parameter79_3Test {
    private static final long WAIT = 10000;
    private RadarLink link;

    @After
    public void tearDown() {
        if (link != null) link.close();
    }

    private void connect() throws Exception {
        link = RadarLink.connect("79-3", 3);
        // Every test starts with the base and high parameter buttons clicked.
        click(R.id.base_para);
        click(R.id.high_para);
    }

    private String str(int id) {
        return link.main.getString(id);
    }

    private void click(int id) {
        link.main.findViewById(id).performClick();
        idle();
    }

    private void click(int id, int times) {
        for (int i = 0; i < times; i++) click(id);
    }

    private Spinner spinner(int id) {
        return link.main.findViewById(id);
    }

    private void choose(int spinnerId, int position) {
        spinner(spinnerId).setSelection(position, false);
        idle();
    }

    private String value(int id) {
        return ((TextView) link.main.findViewById(id)).getText().toString();
    }

    /** Runs the action and waits for a new dialog showing the given text. */
    private Dialog awaitDialog(String textPart, Runnable action) {
        // A copy of the dialogs shown so far, so the wait only accepts a dialog opened by the
        // action.
        List<Dialog> before = new ArrayList<>(ShadowDialog.getShownDialogs());
        action.run();
        // A one-element array carries the match out of the lambda, whose captured locals must be
        // effectively final.
        Dialog[] found = new Dialog[1];
        idleUntil(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (!before.contains(d) && d.isShowing() && allText(d.getWindow().getDecorView()).contains(textPart)) {
                    found[0] = d;
                    return true;
                }
            }
            return false;
        }, WAIT);
        return found[0];
    }

    private void awaitToast(String text, Runnable action) {
        ShadowToast.reset();
        action.run();
        idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()), WAIT);
    }

    /** Set button → confirm dialog naming the value → Set → the radar's answer as a toast. */
    private void set(int setButton, String titlePart) {
        Dialog confirm = awaitDialog(titlePart, () -> click(setButton));
        awaitToast(str(R.string.Tips_Set_Successful), () -> clickText(confirm.getWindow().getDecorView(), str(R.string.Set)));
    }

    /** The parameters the radar holds now (its 0x1F payload: max 0, fall 4, filter 9, dir 10, left 16, right 20, work 24, sens 25, min 29). */
    private ByteBuffer radar() {
        // handle returns the reply frames; the first holds the parameters.
        byte[] f = link.radar.getSim().handle(RadarSim.frame(0x1E, new byte[0])).get(0);
        // Skips 5 leading bytes and drops the last one, then slices so that index 0 is the
        // payload's first byte and the offsets in the Javadoc apply.
        return ByteBuffer.wrap(f, 5, f.length - 6).slice().order(ByteOrder.LITTLE_ENDIAN);
    }

    @Test
    public void workModeSetsIncludingFenceAfterTheFirmwareCheck() throws Exception {
        connect();
        choose(R.id.pole_dir_sp, 2);  // left rail: sent as 0
        set(R.id.Pole_Dir, str(R.string.Rail_L_Radar) + "?");
        // The confirm dialog named the left rail, but byte 24 holds 0, the code that mode is sent
        // as.
        assertEquals(0, radar().get(24));

        // Fence modes ask the radar's version first; the stand-in's 1.1.5.2 (52 > 50) allows them.
        choose(R.id.pole_dir_sp, 4);
        set(R.id.Pole_Dir, str(R.string.fenceLeft) + "?");
        assertEquals(4, radar().get(24));

        // Firmware 1.1.5.0 (50, not above 50) gets the fence tips instead, and nothing is set.
        link.radar.getSim().setVersion(1, 1, 5, 0);
        choose(R.id.pole_dir_sp, 5);
        awaitDialog(str(R.string.fenceTips), () -> click(R.id.Pole_Dir));
        // Still 4: with the fence tips shown instead, no set reached the radar.
        assertEquals(4, radar().get(24));
    }

    @Test
    public void eachParameterSetIsConfirmedAndReachesTheRadar() throws Exception {
        connect();
        choose(R.id.pole_dir_sp, 0);  // trigger mode: direction on, fall time off
        // In trigger mode only the direction Set is enabled; anti-fall mode reverses this.
        assertTrue(link.main.findViewById(R.id.Set_Dec_Dir).isEnabled());
        assertFalse(link.main.findViewById(R.id.Set_Down_Time).isEnabled());

        click(R.id.Max_DisUp);
        set(R.id.Set_MaxDistance, "3.1");
        choose(R.id.Car_Person_sp, 1);
        set(R.id.Set_Car_Person, str(R.string.DPV_Y));
        choose(R.id.Dec_Dir_sp, 1);
        set(R.id.Set_Dec_Dir, str(R.string.Tips_R_L));
        click(R.id.Left_DisDown);
        set(R.id.Set_LeftDistance, "0.9");
        // The left distance confirm also names the width.
        assertTrue(allText(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(str(R.string.width)));
        click(R.id.Right_DisUp);
        set(R.id.Set_RightDistance, "1.1");
        click(R.id.Min_DisUp);
        set(R.id.Set_MinDistance, "0.4");
        click(R.id.Sen_Up);
        set(R.id.Set_Sen, "0.4");

        choose(R.id.pole_dir_sp, 1);  // anti-fall: fall time on, direction off
        assertFalse(link.main.findViewById(R.id.Set_Dec_Dir).isEnabled());
        click(R.id.Down_TimeDown);
        set(R.id.Set_Down_Time, "5.9");

        ByteBuffer p = radar();
        // Offsets follow radar()'s payload layout; floats are compared within 1e-6 because 3.1f
        // and similar values are not exact in binary.
        assertEquals(3.1f, p.getFloat(0), 1e-6);
        assertEquals(5.9f, p.getFloat(4), 1e-6);
        // Spinner position 1 for the car/person filter and for the direction both arrive as 1.
        assertEquals(1, p.get(9));
        assertEquals(1, p.get(10));
        assertEquals(-0.9f, p.getFloat(16), 1e-6);  // the left distance goes out negated
        assertEquals(1.1f, p.getFloat(20), 1e-6);
        assertEquals(0.4f, p.getFloat(25), 1e-6);
        assertEquals(0.4f, p.getFloat(29), 1e-6);
    }

    @Test
    public void railModeKeepsTheOtherSideAtLeastHalfAMetre() throws Exception {
        connect();
        choose(R.id.pole_dir_sp, 3);  // right rail: right distance locked, left at least 0.5 m
        assertFalse(link.main.findViewById(R.id.Set_RightDistance).isEnabled());
        // The left distance starts at 1.0, as the 0.9 after one step in the other test shows.
        // Eight 0.1 steps would pass 0.5, but rail mode stops there.
        click(R.id.Left_DisDown, 8);
        assertEquals("0.5", value(R.id.Left_Distance));
        set(R.id.Set_LeftDistance, "0.5");
        assertEquals(-0.5f, radar().getFloat(16), 1e-6);

        choose(R.id.pole_dir_sp, 1);  // anti-fall: no minimum
        click(R.id.Left_DisDown, 8);
        // Without the rail minimum the same eight clicks go down to 0.2.
        assertEquals("0.2", value(R.id.Left_Distance));
    }

    @Test
    public void radarParametersInAnotherModeKeepTheirValuesWhenApplied() throws Exception {
        connect();  // the page shows anti-fall; the stand-in holds trigger mode, min 0.5, sensitivity 0.5
        // The app itself sends the 0x1E read request, and the parameter dialog it opens is awaited
        // by its title.
        Dialog para = awaitDialog(str(R.string.RadarPara), () -> link.app.sendData(1, MyTools.genProtocolPackage(null, 0x1E)));
        clickText(para.getWindow().getDecorView(), str(R.string.As_SetVal));
        // Applying switches the page to the radar's trigger mode and takes its 0.5 values,
        // although the page showed anti-fall.
        assertEquals(0, spinner(R.id.pole_dir_sp).getSelectedItemPosition());
        assertEquals("0.5", value(R.id.Min_Distance));
        assertEquals("0.5", value(R.id.Sen));
    }

    @Test
    public void rebuiltPageListsEachRowOnceAndTakesAReplyOnce() throws Exception {
        connect();
        // The rebuilt 79-3 page lists 8 rows, and the SET_SUCCESS reply gives exactly one toast.
        assertEquals(8, link.rebuildParameterPage(messageType.SET_SUCCESS));
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void testSectionSetsAndReadsBack() throws Exception {
        connect();
        click(R.id.testParaBt);
        int[][] rows = {
                {R.id.testWorkModeSp, R.id.testWorkModeSet, R.id.testWorkModeRead},
                {R.id.testLeftRightSp, R.id.testLeftRightSet, R.id.testLeftRightRead},
                {R.id.testTruckModeSp, R.id.testTruckModeSet, R.id.testTruckModeRead}};
        for (int[] row : rows) {
            // For each row the test sets position 1, moves the spinner back to 0, and expects the
            // read, answered with an "OK" toast, to restore 1.
            choose(row[0], 1);
            awaitToast(str(R.string.Tips_Set_Successful), () -> click(row[1]));
            choose(row[0], 0);
            awaitToast("OK", () -> click(row[2]));
            assertEquals(1, spinner(row[0]).getSelectedItemPosition());
        }
    }
}
