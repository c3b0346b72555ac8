/*
 * Works the 60-3 parameter page in link.main the way a user would, by clicking its buttons, list
 * rows and dialogs. RadarLink connects that page over Wi-Fi in radar mode 5. Each test checks what
 * the page shows and what the RadarSim behind it received or holds. The helpers share two pieces
 * of state: link, made by connect() in each test and closed after it, and firstOkSeen. firstOkSeen
 * exists because the first successful set in a test also starts a read pass, and confirmSet must
 * wait for that pass and dismiss its dialog. Every read pass ends in awaitReadPass. radarHolds
 * writes values straight into the simulator so the page's handling of bad readings can be checked.
 */
package com.zenrevio.stj79;

import static com.zenrevio.stj79.RadarLink.allText;
import static com.zenrevio.stj79.RadarLink.clickText;
import static com.zenrevio.stj79.RadarLink.dialogView;
import static com.zenrevio.stj79.RadarLink.idle;
import static com.zenrevio.stj79.RadarLink.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;

import radarsim.RadarSim;

/** The 60-3 parameter page (radar mode 5) over Wi-Fi against the radar stand-in, as a user works it. */
@RunWith(RobolectricTestRunner.class)
public class Parameter60_1Test {
    /**
     * Compared exactly against the latest toast text, so any change in the page's wording breaks
     * every read wait.
     */
    private static final String READ_DONE = "Get Para Success!";

    private RadarLink link;
    /**
     * JUnit builds a fresh instance per test, so this starts false in each test and only the first
     * confirmSet awaits a read pass.
     */
    private boolean firstOkSeen;

    @After
    public void close() {
        // Null when connect() threw before assigning the link.
        if (link != null) link.close();
    }

    @Test
    public void marginsSetAfterConfirmAndRadarValuesOutOfRangeOrNotNumbersAreRefused() throws Exception {
        connect();
        click(R.id.Up_DisDown);                         // 1.0 -> 0.9
        click(R.id.Set_UpDistance);
        // The confirm dialog names the margin, the new value and the unit before anything is sent.
        assertTrue(allText(dialogView()).contains(str(R.string.topMargin) + " 0.9 " + str(R.string.Meter) + "?"));
        confirmSet();                                   // first ok: the read pass shows the radar's values
        // Both values come from the read pass the first ok started; -0.5 is what the radar already
        // held for the bottom margin.
        assertEquals("0.9", text(R.id.Up_Distance));
        assertEquals("-0.5", text(R.id.Down_Distance));

        click(R.id.Down_DisDown);                       // -0.5 -> -0.6
        click(R.id.Set_DownDistance);
        confirmSet();
        // Later sets start no read pass, so a read from list row 0 is needed to see the radar's
        // value on the page.
        readFromRow();
        assertEquals("-0.6", text(R.id.Down_Distance));

        // The radar now holds a non-number and -1.5; the read pass below puts them on the page,
        // and each Set must then refuse its value without a confirm dialog.
        radarHolds(0x23, Float.NaN);
        radarHolds(0x24, -1.5f);
        readFromRow();
        refused(R.id.Set_UpDistance, str(R.string.Invalid_Format));
        refused(R.id.Set_DownDistance, str(R.string.Input_Range) + ":-1.0-0.0");
    }

    @Test
    public void thresholdsSetAndReadBack() throws Exception {
        connect();
        click(R.id.rangeThresholdUp);                   // 0 -> 0.1
        click(R.id.setRangeThreshold);
        confirmSet();
        // Filled by the read pass that the first confirm started, before any doppler edit.
        assertEquals("15.0", text(R.id.dopplerThreshold));
        click(R.id.dopplerThresholdDown);               // 15.0 -> 14.9
        click(R.id.setDopplerThreshold);
        confirmSet();

        // Both widgets are moved off the set values so that each read has to overwrite them with
        // 0.1 and 14.9.
        click(R.id.rangeThresholdUp);
        click(R.id.dopplerThresholdDown);
        readThreshold(R.id.readRangeThreshold);
        assertEquals("0.1", text(R.id.rangeThreshold));
        readThreshold(R.id.readDopplerThreshold);
        assertEquals("14.9", text(R.id.dopplerThreshold));
    }

    @Test
    public void debugParametersShowWithTheSwitchReadAndSet() throws Exception {
        connect();
        // The debug section's button stays hidden until the switch in special settings is turned
        // on.
        assertEquals(View.INVISIBLE, link.main.findViewById(R.id.debugParaBt).getVisibility());
        showDebug();
        refused(R.id.Set_BackgroundLearningTimes, str(R.string.Input_Range) + ":100.0-2000.0");   // "0" before a read

        readDebug();
        assertEquals("10", text(R.id.TriggerNumber_Value));
        assertEquals("20", text(R.id.voidanceNumber_Value));
        assertEquals("0.3", text(R.id.SpreadBoundary_Value));
        assertEquals("500", text(R.id.BackgroundLearningTimes_Value));
        assertEquals("15.0", text(R.id.rangeThreshold));
        // The relay spinner is set from the radar's value by the read pass.
        assertEquals(0, relay().getSelectedItemPosition());

        click(R.id.TriggerNumber_DisUp);
        click(R.id.Set_TriggerNumber);
        confirmSet();
        click(R.id.voidanceNumber_DisDown);
        click(R.id.Set_voidanceNumber);
        confirmSet();
        click(R.id.SpreadBoundary_DisUp);
        click(R.id.Set_SpreadBoundary);
        confirmSet();
        relay().setSelection(1);
        // Lets the spinner's selection listener run before the Set click reads it.
        idle();
        click(R.id.Set_RelayMode);
        assertTrue(allText(dialogView()).contains(str(R.string.RelayMode_CloseDes)));
        confirmSet();

        // Moved away again so the next read has to bring it back to 1.
        relay().setSelection(0);
        readDebug();
        assertEquals("11", text(R.id.TriggerNumber_Value));
        assertEquals("19", text(R.id.voidanceNumber_Value));
        assertEquals("0.4", text(R.id.SpreadBoundary_Value));
        assertEquals(1, relay().getSelectedItemPosition());

        // A u32 value with every bit set; the page shows it unsigned as 4294967295. The refusal
        // range top 2.14748365E9 is Integer.MAX_VALUE printed as a float, since 2147483647 rounds
        // to 2147483648f.
        radarHolds(0x71, 0xFFFFFFFFL);
        readDebug();
        assertEquals("4294967295", text(R.id.TriggerNumber_Value));
        refused(R.id.Set_TriggerNumber, str(R.string.Input_Range) + ":0.0-2.14748365E9");
        click(R.id.TriggerNumber_DisUp);                // above the int range: clamped to the field's top
        assertEquals("2147483647", text(R.id.TriggerNumber_Value));
        ((TextView) link.main.findViewById(R.id.TriggerNumber_Value)).setText("0.5");
        click(R.id.TriggerNumber_DisUp);                // not a whole number: left as it is
        assertEquals("0.5", text(R.id.TriggerNumber_Value));
    }

    @Test
    public void backgroundLearningOpensProgressForTheSetCountAndAdvancesPerFrame() throws Exception {
        connect();
        showDebug();
        readDebug();
        click(R.id.BackgroundLearningTimes_DisDown);     // 500 -> 499
        click(R.id.Set_BackgroundLearningTimes);
        confirmSet();
        assertEquals("499", text(R.id.BackgroundLearningTimes_Value));

        ShadowToast.reset();
        // Row 7 starts background learning; the wait ends only once a ProgressDialog has been
        // opened and closed again.
        row(7);
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog
                && !ShadowDialog.getLatestDialog().isShowing(), 15000);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(str(R.string.updateback), shadowOf(progress).getTitle().toString());
        // The bar's maximum is the learning count just set, 499, not the 500 read earlier.
        assertEquals(499, progress.getMax());
        assertEquals(2, progress.getProgress());    // one step per 0x4D frame; the bar keeps the last one shown
        assertEquals(str(R.string.Tips_Set_Successful), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void listRowsShowWhatTheRadarReports() throws Exception {
        connect();
        // Each row queries the radar and shows the reply in the Message view, so each wait is for
        // that exact text.
        row(1);
        idleUntil(() -> text(R.id.Message).equals(str(R.string.Car_Cnt) + ":12"), 5000);
        row(2);
        idleUntil(() -> text(R.id.Message).equals("1.1.5.2"), 5000);
        row(3);
        idleUntil(() -> text(R.id.Message).equals(str(R.string.Machine_SN) + ":SIM-60-3-000123"), 5000);
        row(4);
        idleUntil(() -> text(R.id.Message).equals(str(R.string.PCB_SN) + ":PCB-SIM-000456"), 5000);
        // Row 5 answers with a new dialog, so the earlier one is kept to tell them apart.
        Dialog before = ShadowDialog.getLatestDialog();
        row(5);
        idleUntil(() -> ShadowDialog.getLatestDialog() != before, 5000);
        String key = allText(dialogView());
        assertTrue(key.contains(str(R.string.FlashKey)));
        // The flash key is shown as lowercase hex without separators.
        assertTrue(key.contains("202122232425262728292a2b2c2d2e2f303132333435363738393a3b3c3d3e3f"));
        row(6);
        // Row 6 opens no query but starts the radarInfo activity.
        assertEquals(radarInfo.class.getName(), shadowOf(link.main).getNextStartedActivity().getComponent().getClassName());

        // After disconnecting, row 1 sends nothing and only tells the user to connect Wi-Fi.
        link.drawer(R.id.disconnect);
        idleUntil(() -> link.app.connectType == MyApp.ConnectType.disconnect, 5000);
        row(1);
        assertEquals(str(R.string.Tips_Click_To_WiFi), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void objectTableRowsAndToolbarIconFollowTheTarget() throws Exception {
        connect();
        LinearLayout table = link.main.findViewById(R.id.MyTable_Car);
        Toolbar toolbar = link.main.findViewById(R.id.toolbar);
        assertEquals(1, table.getChildCount());         // the title row
        // A target frame adds one table row and shows the objState toolbar icon; a frame without a
        // target adds a NO row and hides the icon.
        link.radar.sendTarget(true);
        idleUntil(() -> table.getChildCount() == 2, 5000);
        assertEquals("1\n" + str(R.string.YES), rowText(table.getChildAt(1)));
        assertTrue(toolbar.getMenu().findItem(R.id.objState).isVisible());

        link.radar.sendTarget(false);
        idleUntil(() -> table.getChildCount() == 3, 5000);
        assertEquals("1\n" + str(R.string.NO), rowText(table.getChildAt(2)));
        assertFalse(toolbar.getMenu().findItem(R.id.objState).isVisible());
    }

    @Test
    public void rebuiltPageListsEachRowOnceAndTakesAReplyOnce() throws Exception {
        connect();
        // The page rebuilt by RadarLink must list 8 rows, and the single toast shows that the
        // RADAR_READ_INFO_OVER reply was handled once.
        assertEquals(8, link.rebuildParameterPage(messageType.RADAR_READ_INFO_OVER));
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void readPassSendsEachCommandOnceWhenTheRadarAnswers() throws Exception {
        connect();
        readFromRow();
        // Counts each command code in the simulator's received list; a repeat would mean the pass
        // re-sent a command the radar had answered.
        for (int cmd : new int[]{0x75, 0x13, 0x62, 0x64, 0x1E}) {
            assertEquals(1, Collections.frequency(link.radar.getSim().received(), cmd));
        }
    }

    private void connect() throws Exception {
        link = RadarLink.connect("60-3", 5);
        idleUntil(() -> link.main.radarTypeReceived, 5000);  // the 0xE1 type query has its answer
    }

    private String str(int id) {
        return link.main.getString(id);
    }

    private String text(int id) {
        return ((TextView) link.main.findViewById(id)).getText().toString();
    }

    private Spinner relay() {
        return link.main.findViewById(R.id.RelayMode_sp);
    }

    private void click(int id) {
        link.main.findViewById(id).performClick();
        idle();
    }

    private void row(int position) {
        ListView list = link.main.findViewById(R.id.list);
        // performItemClick needs a row view, so one is built from the adapter for that position.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    /** Serial number and state of an object table row (the time column left out). */
    private static String rowText(View row) {
        // Cells come one per line: serial number, time, state; the time is dropped because it
        // changes on every run.
        String[] cells = allText(row).split("\n");
        return cells[0] + "\n" + cells[2];
    }

    private static void awaitToast(String text) {
        idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()), 15000);
    }

    /**
     * "Set" in the open confirm dialog, then the radar's ok. Over Wi-Fi the first ok also starts a
     * read pass (MainActivity, code 7): it is awaited and its parameter dialog taken with OK.
     */
    private void confirmSet() {
        // Cleared so a success toast from an earlier step cannot end the wait.
        ShadowToast.reset();
        // Held so awaitReadPass can recognise the read pass's dialog as a different one.
        Dialog confirm = ShadowDialog.getLatestDialog();
        clickText(dialogView(), str(R.string.Set));
        awaitToast(str(R.string.Tips_Set_Successful));
        if (!firstOkSeen) {
            firstOkSeen = true;
            awaitReadPass(confirm);
        }
    }

    /** A Set the page refuses: the toast says why and no confirm dialog opens. */
    private void refused(int setButton, String toast) {
        Dialog before = ShadowDialog.getLatestDialog();
        click(setButton);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        assertSame(before, ShadowDialog.getLatestDialog());
    }

    /**
     * The read pass (0x75, 0x13, 0x62, 0x64, 0x1E) shows its toast and the parameters dialog
     * (0x1F); OK takes the parameters.
     */
    private void awaitReadPass(Dialog before) {
        // All three must hold: the read toast, a dialog other than the one before, and that dialog
        // showing the radar parameter title.
        idleUntil(() -> READ_DONE.equals(ShadowToast.getTextOfLatestToast()) && ShadowDialog.getLatestDialog() != before
                && allText(dialogView()).contains(str(R.string.RadarPara)), 15000);
        // OK copies the read parameters into the page's widgets.
        clickText(dialogView(), str(R.string.OK));
    }

    private void readFromRow() {
        ShadowToast.reset();
        Dialog before = ShadowDialog.getLatestDialog();
        row(0);
        awaitReadPass(before);
    }

    private void readDebug() {
        ShadowToast.reset();
        Dialog before = ShadowDialog.getLatestDialog();
        click(R.id.Read_DebugPara_Bt);
        awaitReadPass(before);
    }

    private void readThreshold(int button) {
        ShadowToast.reset();
        click(button);
        awaitToast("Read Sucess");
    }

    /** Special settings' "debug parameters" switch shows the page's debug section; opened here. */
    private void showDebug() {
        // A separate special settings activity turns the switch on; the main page then shows its
        // debug button, which opens the section.
        specialSettings settings = Robolectric.buildActivity(specialSettings.class).setup().get();
        settings.findViewById(R.id.debugParaEN).performClick();
        idle();
        settings.finish();
        View debug = link.main.findViewById(R.id.debugParaBt);
        assertEquals(View.VISIBLE, debug.getVisibility());
        debug.performClick();
        idle();
    }

    /** Puts a value into the radar as another client would set it (f32 or u32 set frame). */
    private void radarHolds(int cmd, Number value) {
        // Float values go out as little-endian f32, anything else as a little-endian int;
        // 0xFFFFFFFFL.intValue() is -1, which gives the same four 0xFF bytes as the u32.
        ByteBuffer b = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
        if (value instanceof Float) b.putFloat(value.floatValue()); else b.putInt(value.intValue());
        // The frame goes to the simulator directly, not through the app's connection, as a set
        // from another client would.
        link.radar.getSim().handle(RadarSim.frame(cmd, b.array()));
    }
}
