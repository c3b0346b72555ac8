/*
 * Exercises the 79-1 parameter page (radar mode 1) over RadarLink. It covers sets through confirm
 * dialogs and a read that refills the widgets through "Use as settings". It also covers the
 * refusal of radar values that are out of range or not numbers, the background amplitude set and
 * read, the list rows, the object table and a set the radar refuses. Helpers wrap each user action
 * in a bounded wait: awaitDialog compares the latest dialog before and after the action, and
 * awaitToast clears earlier toasts first. setAndConfirm chains the two for one set.
 */
package com.zenrevio.stj79;

import static com.zenrevio.stj79.RadarLink.allText;
import static com.zenrevio.stj79.RadarLink.clickText;
import static com.zenrevio.stj79.RadarLink.idle;
import static com.zenrevio.stj79.RadarLink.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;

import radarsim.RadarSim;

/** Parameter page of the 79-1 (radarMode 1) against the radar stand-in over Wi-Fi. */
@RunWith(RobolectricTestRunner.class)
public class Parameter79_1Test {
    /**
     * One wait bound in milliseconds shared by every dialog and toast wait.
     */
    private static final long WAIT = 10000;
    private RadarLink link;

    @After
    public void tearDown() {
        if (link != null) link.close();
    }

    private RadarLink connect() throws Exception {
        link = RadarLink.connect("79-1", 1);
        return link;
    }

    private String str(int id) {
        return link.main.getString(id);
    }

    private TextView text(int id) {
        return link.main.findViewById(id);
    }

    private void click(int id) {
        link.main.findViewById(id).performClick();
        idle();
    }

    private void choose(int spinnerId, int position) {
        ((Spinner) link.main.findViewById(spinnerId)).setSelection(position, false);
        idle();
    }

    /** Runs the action and waits for the dialog it opens. */
    private Dialog awaitDialog(Runnable action) {
        Dialog before = ShadowDialog.getLatestDialog();
        action.run();
        // The dialog must also be showing, so a new dialog that is already dismissed does not
        // count.
        idleUntil(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing(), WAIT);
        return ShadowDialog.getLatestDialog();
    }

    /** Runs the action and waits for a toast with the given text. */
    private void awaitToast(String text, Runnable action) {
        // Cleared so an identical toast from an earlier step cannot satisfy the wait.
        ShadowToast.reset();
        action.run();
        idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()), WAIT);
    }

    /** Set button → confirm dialog naming the value → OK → the radar's answer as a toast. */
    private void setAndConfirm(int setButton, String titlePart) {
        Dialog confirm = awaitDialog(() -> click(setButton));
        assertTrue(allText(confirm.getWindow().getDecorView()).contains(titlePart));
        awaitToast(str(R.string.Tips_Set_Successful), () -> clickText(confirm.getWindow().getDecorView(), str(R.string.OK)));
    }

    private void tapRow(int position) {
        ListView list = link.main.findViewById(R.id.list);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    private Dialog readParameters() {
        // read_para_ed switches to the read list; tapping its row 0 asks the radar and opens the
        // parameter dialog.
        click(R.id.read_para_ed);
        return awaitDialog(() -> tapRow(0));
    }

    /** Row of the object table: number 1, a time, the state. */
    private static void assertRow(LinearLayout table, int index, String state) {
        String[] cells = allText(table.getChildAt(index)).split("\n");
        assertEquals("1", cells[0]);
        // The time cell carries milliseconds after a third colon, e.g. 12:03:45:067.
        assertTrue(cells[1], cells[1].matches("\\d\\d:\\d\\d:\\d\\d:\\d{3}"));
        assertEquals(state, cells[2]);
    }

    private static byte[] f32(float f) {
        // Little-endian f32 bytes, the payload form the simulator's set frames take.
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(f).array();
    }

    @Test
    public void setsReachTheRadarAndReadParametersFillsTheWidgets() throws Exception {
        connect();
        click(R.id.base_para);
        link.main.findViewById(R.id.base_para).performLongClick();  // presets 3.0 m, 6.0 s
        idle();
        // 3.0 + 0.1 gives 3.1, and 6.0 - 0.1 gives 5.9, the values the confirm dialogs must name.
        click(R.id.Max_DisUp);
        click(R.id.Down_TimeDown);
        setAndConfirm(R.id.Set_MaxDistance, "3.1");
        setAndConfirm(R.id.Set_Down_Time, "5.9");
        choose(R.id.Car_Person_sp, 1);
        setAndConfirm(R.id.Set_Car_Person, str(R.string.DPV_Y));
        choose(R.id.face_to_face_sp, 2);
        setAndConfirm(R.id.Set_Face, str(R.string.FaceB));

        // Widgets moved off the set values; reading the radar and "Use as settings" brings them back.
        click(R.id.Max_DisDown);
        click(R.id.Down_TimeUp);
        choose(R.id.Car_Person_sp, 0);
        choose(R.id.face_to_face_sp, 0);
        Dialog para = readParameters();
        String shown = allText(para.getWindow().getDecorView());
        assertTrue(shown, shown.contains(str(R.string.RadarPara)));
        assertTrue(shown, shown.contains(str(R.string.Pole_Dis) + ":3.1"));
        assertTrue(shown, shown.contains(str(R.string.SetDownTime) + ":5.9"));
        assertTrue(shown, shown.contains(str(R.string.Person_Car) + ":" + str(R.string.Tips_YES)));
        assertTrue(shown, shown.contains(str(R.string.Face_To_Face) + ":B"));

        // Max_DisDown moved 3.1 back to 3.0; the read alone does not change the widget, only "Use
        // as settings" does.
        assertEquals("3.0", text(R.id.Max_Distance).getText().toString());
        clickText(para.getWindow().getDecorView(), str(R.string.As_SetVal));
        idle();
        assertEquals("3.1", text(R.id.Max_Distance).getText().toString());
        assertEquals("5.9", text(R.id.Down_Time).getText().toString());
        assertEquals(1, ((Spinner) link.main.findViewById(R.id.Car_Person_sp)).getSelectedItemPosition());
        assertEquals(2, ((Spinner) link.main.findViewById(R.id.face_to_face_sp)).getSelectedItemPosition());
    }

    @Test
    public void radarValuesOutOfRangeOrNotNumbersAreNotSet() throws Exception {
        connect();
        // The radar holds values this page never sends (set by other means): 7 m, a fall time
        // that is no number, face-to-face code 3.
        RadarSim sim = link.radar.getSim();
        sim.handle(RadarSim.frame(0x1A, f32(7f)));
        sim.handle(RadarSim.frame(0x1B, f32(Float.NaN)));
        sim.handle(RadarSim.frame(0x21, new byte[]{3}));

        Dialog para = readParameters();
        // Applying these values is refused with Para_Error, and the face-to-face spinner stays at
        // its first entry.
        awaitToast(str(R.string.Para_Error), () -> clickText(para.getWindow().getDecorView(), str(R.string.As_SetVal)));
        assertEquals(0, ((Spinner) link.main.findViewById(R.id.face_to_face_sp)).getSelectedItemPosition());

        // 7 lies outside 0-6, and the non-number fails its format check; neither Set opens a
        // confirm dialog.
        awaitToast(str(R.string.Input_Range) + ":0-6", () -> click(R.id.Set_MaxDistance));
        awaitToast(str(R.string.Invalid_Format), () -> click(R.id.Set_Down_Time));
        assertSame(para, ShadowDialog.getLatestDialog());  // no confirm dialog opened
    }

    @Test
    public void rebuiltPageListsEachRowOnceAndTakesAReplyOnce() throws Exception {
        connect();
        // The rebuilt 79-1 page lists 7 rows, and the one toast shows the SET_FAIL reply was
        // handled once.
        assertEquals(7, link.rebuildParameterPage(messageType.SET_FAIL));
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void backgroundUpdateAndRead() throws Exception {
        connect();
        click(R.id.base_para);
        // The background set has its own confirm dialog naming the amplitude update.
        Dialog confirm = awaitDialog(() -> click(R.id.Set_Back));
        assertTrue(allText(confirm.getWindow().getDecorView()).contains(str(R.string.UpdateBackAm)));
        awaitToast(str(R.string.Tips_Set_Successful), () -> clickText(confirm.getWindow().getDecorView(), str(R.string.OK)));

        Dialog back = awaitDialog(() -> click(R.id.Read_Back));
        String shown = allText(back.getWindow().getDecorView());
        assertTrue(shown, shown.contains(str(R.string.BackgroundAmplitude)));
        // The stand-in's first amplitudes are 300, 337, 374, ...; index 63 is 300 + 63*37 % 900.
        assertTrue(shown, shown.contains("00-00300  01-00337  02-00374  \r\n03-00411"));
        // 63 * 37 = 2331, 2331 % 900 = 531, and 300 + 531 = 831; each value is zero-padded to five
        // digits after its two-digit index.
        assertTrue(shown, shown.contains("63-00831"));
    }

    @Test
    public void listRowsShowWhatTheRadarReports() throws Exception {
        connect();
        click(R.id.read_para_ed);
        TextView message = text(R.id.Message);
        String[] expected = {
                str(R.string.Car_Cnt) + ":12",
                "1.1.5.2",
                str(R.string.Machine_SN) + ":SIM-79-1-000123",
                str(R.string.PCB_SN) + ":PCB-SIM-000456"};
        // Rows 2 to 5 map to expected[0] to expected[3].
        for (int row = 2; row <= 5; row++) {
            String want = expected[row - 2];
            tapRow(row);
            idleUntil(() -> want.equals(message.getText().toString()), WAIT);
        }
        tapRow(6);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Row 6 shows the radar's clock; after the text takes the date-time form, it is parsed in
        // the default time zone and must lie within 10 s of now.
        idleUntil(() -> message.getText().toString().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"), WAIT);
        long shownMs = format.parse(message.getText().toString()).getTime();
        assertTrue(message.getText().toString(), Math.abs(shownMs - System.currentTimeMillis()) < 10000);
    }

    @Test
    public void targetRowsAndToolbarIconFollowTheRadarButARefusedSetAddsNoRow() throws Exception {
        connect();
        click(R.id.car_list_ed);
        LinearLayout table = link.main.findViewById(R.id.MyTable_Car);
        Toolbar toolbar = link.main.findViewById(R.id.toolbar);
        // The header row count is read rather than assumed, so new rows are counted from it.
        int header = table.getChildCount();

        idleUntil(() -> link.radar.sendTarget(true), WAIT);  // once the radar has heard from the app
        idleUntil(() -> table.getChildCount() == header + 1 && toolbar.getMenu().findItem(R.id.objState).isVisible(), WAIT);
        assertRow(table, header, str(R.string.YES));

        link.radar.sendTarget(false);
        idleUntil(() -> table.getChildCount() == header + 2 && !toolbar.getMenu().findItem(R.id.objState).isVisible(), WAIT);
        assertRow(table, header + 1, str(R.string.NO));

        // A set the radar refuses (0x50 {255}) arrives as code 46, as dataProcess sends it.
        awaitToast(str(R.string.Tips_Set_Unsuccessful), () -> {
            // The intent flags carry the message code and the extra carries the text, as the
            // page's receiver takes them.
            Intent refused = new Intent("udpRcvMsg").setFlags(messageType.SET_FAIL).putExtra("udpRcvMsg", str(R.string.Tips_Set_Unsuccessful));
            LocalBroadcastManager.getInstance(link.main).sendBroadcast(refused);
            idle();
        });
        // A refused set adds no table row and leaves the objState icon hidden.
        assertEquals(header + 2, table.getChildCount());
        assertFalse(toolbar.getMenu().findItem(R.id.objState).isVisible());
    }
}
