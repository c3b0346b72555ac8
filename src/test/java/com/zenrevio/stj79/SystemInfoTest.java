/*
 * Works the system info page (page 3) of the 79-1, 79-3, 79-4 and 60-3 modes through RadarLink:
 * each test connects, waits for the type answer, turns to page 3 and taps buttons, menus and
 * dialogs as a user does. Replies arrive asynchronously, so nearly every check waits with
 * idleUntil on a visible sign that the answer has come: a count, a toast, a new dialog or a
 * changed field. The helpers at the end share the single link field, which each connect replaces
 * and close releases after the test.
 */
package com.zenrevio.stj79;

import static com.zenrevio.stj79.RadarLink.allText;
import static com.zenrevio.stj79.RadarLink.clickText;
import static com.zenrevio.stj79.RadarLink.dialogView;
import static com.zenrevio.stj79.RadarLink.idle;
import static com.zenrevio.stj79.RadarLink.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.zenrevio.stj79.fragment.systemInfo79_3;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.view.LineChartView;

/** The system info page (page 3) of each model over Wi-Fi against the radar stand-in, as a user works it. */
@RunWith(RobolectricTestRunner.class)
public class SystemInfoTest {
    private RadarLink link;

    @After
    public void close() {
        if (link != null) link.close();
    }

    // ---- 79-1 ----

    @Test
    public void background79_1UpdatedAfterConfirmAndReadOntoChartAndText() throws Exception {
        connect("79-1", 1);
        click(R.id.setBackGroundBtn);
        assertTrue(allText(dialogView()).contains(str(R.string.UpdateBackAm)));
        clickText(dialogView(), str(R.string.MyCancel));                // sends nothing
        click(R.id.setBackGroundBtn);
        confirmOk();
        // Counting 0x16 in what the radar received shows exactly one send, from the confirmed tap
        // alone.
        assertEquals(1, link.radar.getSim().received().stream().filter(c -> c == 0x16).count());

        click(R.id.readBackGroundBtn);
        idleUntil(() -> !text(R.id.backgroundValueTv).isEmpty(), 10000);
        String values = text(R.id.backgroundValueTv);
        // Worked: value i is 300 + (i·37) mod 900, so i=1 gives 337 and i=4 gives 448; each shows
        // as a two-digit index, a dash, five digits and three spaces, four per line, so 64 values
        // make 16 lines.
        assertTrue(values, values.startsWith("00-00300   01-00337   02-00374   03-00411   " + System.lineSeparator() + "04-00448"));
        assertTrue(values, values.endsWith("63-00831   "));
        assertEquals(16, values.split(System.lineSeparator()).length);
        List<PointValue> curve = points(R.id.line_chart_background);
        assertEquals(64, curve.size());
        for (int i = 0; i < 64; i++) assertEquals(300 + (i * 37) % 900, curve.get(i).getY(), 0);
    }

    // ---- 79-3 series ----

    @Test
    public void page79_4IsThe79_3PageAndWithoutLinkItsButtonsOnlyWarn() {
        ((MyApp) RuntimeEnvironment.getApplication()).setRadarMode(4);
        // Mode 4 uses the 79-3 page; with no link the background button only shows the Wi-Fi hint
        // toast and opens no popup menu.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(main.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof systemInfo79_3));

        main.findViewById(R.id.Updata_Backgrpund).performClick();
        idle();
        assertEquals(main.getString(R.string.Tips_Click_To_WiFi), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
    }

    @Test
    public void track79_3ShowsTargetsInTableAndChartAndCountsFramesUntilOff() throws Exception {
        connect("79-3", 3);
        click(R.id.Track);
        idleUntil(() -> number(R.id.Track_RecNum) >= 3, 10000);
        assertEquals("3", text(R.id.Track_AimNum));
        LinearLayout table = link.main.findViewById(R.id.MyTableTen);
        assertEquals(View.VISIBLE, table.getVisibility());
        assertEquals("0\n-1.2\n1.5\n800.0\n", allText(table.getChildAt(1)));
        assertEquals("1\n0.4\n3.0\n950.0\n", allText(table.getChildAt(2)));   // amplitude -950 shown unsigned
        assertEquals("2\n1.1\n4.2\n600.0\n", allText(table.getChildAt(3)));
        // Three targets fill rows 1 to 3 after the header and row 4 stays empty. Worked chart
        // point: x=-1.2, y=1.5 gives (4 - 2.4, 6 - 1.5) = (1.6, 4.5).
        assertEquals("\n\n\n\n", allText(table.getChildAt(4)));
        assertPoints(points(R.id.line_chart), 1.6f, 4.5f, 4.8f, 3.0f, 6.2f, 1.8f);   // (4 + 2x, 6 - y)

        click(R.id.Track_Close);
        // Half a second lets frames already under way land; the count must then stay the same over
        // the next 700 ms, so polling has stopped.
        waitMs(500);
        int frames = number(R.id.Track_RecNum);
        waitMs(700);
        assertEquals(frames, number(R.id.Track_RecNum));
    }

    @Test
    public void background79_3MenuReadsClearsAndUpdatesAfterConfirm() throws Exception {
        connect("79-3", 3);
        LinearLayout table = link.main.findViewById(R.id.MyTableHalfHundred);
        // The background read lists 5 points in this table, row 5 holding point 4 and row 6 empty.
        readBackground79_3("5");
        assertEquals(View.VISIBLE, table.getVisibility());
        assertEquals("0\n-1.2\n1.5\nnull\n", allText(table.getChildAt(1)));
        assertEquals("4\n1.1\n4.2\nnull\n", allText(table.getChildAt(5)));
        assertEquals("\n\n\n\n", allText(table.getChildAt(6)));
        assertPoints(points(R.id.line_chart), 1.6f, 4.5f, 3.2f, 3.7f, 4f, 2.9f, 5.2f, 4.2f, 6.2f, 1.8f);

        // Toasts are reset first so the success toast awaited is the one this clear produces, not
        // an earlier one.
        ShadowToast.reset();
        menu(R.id.Updata_Backgrpund, R.string.clearbackground);
        awaitToast(str(R.string.Tips_Set_Successful));
        // After clearing, a read shows 0 points, an empty first row and an empty chart; the
        // confirmed update below brings the 5 back.
        readBackground79_3("0");
        assertEquals("\n\n\n\n", allText(table.getChildAt(1)));
        assertEquals(0, points(R.id.line_chart).size());

        menu(R.id.Updata_Backgrpund, R.string.updateback);
        assertTrue(allText(dialogView()).contains(str(R.string.updateBackTips)));
        confirmOk();
        readBackground79_3("5");
    }

    // ---- 60-3 ----

    @Test
    public void viewChooser60_3ShowsOneChartAtATime() throws Exception {
        connect("60-3", 5);
        int[] charts = {R.id.line_chart_xy, R.id.line_chart_xz, R.id.line_chart_yz, R.id.line_chart_background};
        // Views run from 3 down to 0 so each selection differs from the one before; a Spinner
        // gives no selection callback when the same position is set again. Each time only the
        // chosen chart is visible and the rest are INVISIBLE.
        for (int view = 3; view >= 0; view--) {
            chooseView(view);
            for (int c = 0; c < charts.length; c++)
                assertEquals("view " + view + " chart " + c, c == view ? View.VISIBLE : View.INVISIBLE,
                        link.main.findViewById(charts[c]).getVisibility());
        }
    }

    @Test
    public void background60_3MenuReadsClearsAndUpdates() throws Exception {
        connect("60-3", 5);
        // View 3 shows the background chart that backgroundPoint reads.
        chooseView(3);
        menu(R.id.Updata_Backgrpund, R.string.readbackground);
        // Worked: point i is 1000 + (i·53) mod 3000, so point 1 is 1053; a 128-point curve with
        // that value marks the read as done.
        idleUntil(() -> backgroundPoint(1) == 1053, 10000);
        List<PointValue> curve = points(R.id.line_chart_background);
        assertEquals(128, curve.size());
        for (int i = 0; i < 128; i++) assertEquals(1000 + (i * 53) % 3000, curve.get(i).getY(), 0);

        menu(R.id.Updata_Backgrpund, R.string.clearbackground);
        // The clear is the first ok on this link, so its read pass and dialog are dealt with
        // before the next menu tap; a read then shows point 1 as 0.
        awaitFirstOkReadPass();
        menu(R.id.Updata_Backgrpund, R.string.readbackground);
        idleUntil(() -> backgroundPoint(1) == 0, 10000);

        ShadowToast.reset();
        menu(R.id.Updata_Backgrpund, R.string.updateback);  // no confirm on this page: the learned background comes back
        awaitToast(str(R.string.Tips_Set_Successful));
        idleUntil(() -> backgroundPoint(1) == 1053, 10000);
    }

    @Test
    public void pointTable60_3AfterBackgroundReadListsTheLastPoints() throws Exception {
        connect("60-3", 5);
        View poll = link.main.findViewById(R.id.cySwitch);
        poll.performClick();
        idleUntil(() -> number(R.id.Track_RecNum) >= 1, 10000);
        // dropAnswers is called with code 0x94 and Integer.MAX_VALUE before the background read;
        // turning polling off afterwards must still list the header and the 3 points.
        link.radar.getSim().dropAnswers(0x94, Integer.MAX_VALUE);
        menu(R.id.Updata_Backgrpund, R.string.readbackground);
        idleUntil(() -> backgroundPoint(1) == 1053, 10000);
        poll.performClick();
        idle();
        assertEquals(4, ((LinearLayout) link.main.findViewById(R.id.MyTable)).getChildCount());  // header and 3 points
    }

    // ---- recreated screen (as on rotation): the old page's receiver is gone ----

    @Test
    public void recreated79_1ScreenLeavesOldPageAlone() {
        // 79-1 shows the Wi-Fi name in wifiMessageEd, 79-3 and 60-3 in wifi_ssid; the field from
        // before recreation must stay empty.
        assertEquals("", oldTextAfterRecreate(1, R.id.wifiMessageEd));
    }

    @Test
    public void recreated79_3ScreenLeavesOldPageAlone() {
        assertEquals("", oldTextAfterRecreate(3, R.id.wifi_ssid));
    }

    @Test
    public void recreated60_3ScreenLeavesOldPageAlone() {
        assertEquals("", oldTextAfterRecreate(5, R.id.wifi_ssid));
    }

    // ---- Wi-Fi menu (the same on every page; worked through the 79-1 page) ----

    @Test
    public void wifiMenuReadsNamePasswordVersionAndSetsNameAndPasswordThenLinkDrops() throws Exception {
        connect("79-1", 1);
        // Each read returns a value different from what the field held, which readWifi needs in
        // order to see the answer arrive.
        assertEquals("SIM-RADAR", readWifi(R.string.ReadID));
        assertEquals("12345678", readWifi(R.string.ReadPass));
        assertEquals("2.1.3", readWifi(R.string.ReadVer));

        setWifi(R.string.SetID, "NewRadar7", R.string.SetWiFiID);
        // Setting the name drops the link, so it is rejoined before the new name is read back.
        reconnect();
        assertEquals("NewRadar7", readWifi(R.string.ReadID));

        setWifi(R.string.SetPWD, "Secret123", R.string.SetWiFiPWD);   // 9 characters, the shortest taken
        reconnect();
        assertEquals("Secret123", readWifi(R.string.ReadPass));
    }

    @Test
    public void wifiNameEmptyAndPasswordTooShortRefusedAndLengthsCapped() throws Exception {
        connect("79-1", 1);
        refusedWifi(R.string.SetID, "", str(R.string.IDNull));
        refusedWifi(R.string.SetPWD, "Abcd1234", str(R.string.PWDTooShort));   // 8 characters

        // Longer entries are cut at the field (31 / 63 characters), so IDTooLen / PWDTooLen never show.
        assertEquals(31, typed(R.string.SetID, "A".repeat(40)).length());
        assertEquals(63, typed(R.string.SetPWD, "B".repeat(70)).length());
    }

    @Test
    public void wifiFieldsTakeLettersAndDigitsUnlessTheDeveloperSwitchAllowsAny() throws Exception {
        connect("79-1", 1);
        // The developer screen's switch lets the password take any character; that screen is
        // finished before the menus are used.
        developerMode dev = Robolectric.buildActivity(developerMode.class).setup().get();
        dev.findViewById(R.id.wifiPWDAnyCharactersEN).performClick();   // password: any character
        dev.finish();

        EditText ssid = keyed(R.string.SetID, "AB@C 1");
        // Keyed into the name field only letters and digits stay, so @ and the space are dropped,
        // while the password keeps them and shows no hint.
        assertEquals("ABC1", ssid.getText().toString());
        assertEquals(str(R.string.SSIDTips), ssid.getHint().toString());
        EditText password = keyed(R.string.SetPWD, "AB@C 1");
        assertEquals("AB@C 1", password.getText().toString());
        assertEquals("", password.getHint().toString());
    }

    // ---- helpers ----

    /** Recreates the mode's main screen, then sends a Wi-Fi name reply (code 11); returns the old view's text. */
    private static String oldTextAfterRecreate(int radarMode, int id) {
        ((MyApp) RuntimeEnvironment.getApplication()).setRadarMode(radarMode);
        // The old page's field is kept before recreate; a WIFI_SSID broadcast afterwards must
        // reach only the new page's field.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        TextView old = screen.get().findViewById(id);
        screen.recreate();
        LocalBroadcastManager.getInstance(screen.get()).sendBroadcast(new Intent("udpRcvMsg").setFlags(messageType.WIFI_SSID).putExtra("udpRcvMsg", "SIM-RADAR"));
        idle();
        assertEquals("SIM-RADAR", ((TextView) screen.get().findViewById(id)).getText().toString());
        return old.getText().toString();
    }

    private void connect(String model, int radarMode) throws Exception {
        link = RadarLink.connect(model, radarMode);
        idleUntil(() -> link.main.radarTypeReceived, 5000);  // the 0xE1 type query has its answer
        ((ViewPager) link.main.findViewById(R.id.view_pager)).setCurrentItem(3);
        idle();
    }

    private void reconnect() {
        // Opens the drawer's Wi-Fi item and picks the current network, then waits up to 5 s for
        // the link to be wifi again.
        link.drawer(R.id.wifi_connet);
        clickText(dialogView(), str(R.string.CurrentNetwork));
        idleUntil(() -> link.app.connectType == MyApp.ConnectType.wifi, 5000);
    }

    private String str(int id) {
        return link.main.getString(id);
    }

    private String text(int id) {
        return ((TextView) link.main.findViewById(id)).getText().toString();
    }

    private int number(int id) {
        String t = text(id);
        // Gives -1 until the view shows only digits, so waits on it keep going while it is blank
        // or holds other text.
        return t.matches("\\d+") ? Integer.parseInt(t) : -1;
    }

    private void click(int id) {
        link.main.findViewById(id).performClick();
        // Idles after the tap so work it posts to the main looper runs before the next check.
        idle();
    }

    /** OK in the open confirm dialog; the radar's ok shows the success toast. */
    private void confirmOk() {
        // The reset makes sure the toast awaited is one shown after this OK.
        ShadowToast.reset();
        clickText(dialogView(), str(R.string.OK));
        awaitToast(str(R.string.Tips_Set_Successful));
    }

    private static void awaitToast(String text) {
        idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()), 10000);
    }

    private static void waitMs(long ms) {
        long end = System.currentTimeMillis() + ms;
        // Waits for the wall clock, not the looper clock, while idling; the idleUntil limit is 5 s
        // longer than the wait, leaving room for it to end on its own.
        idleUntil(() -> System.currentTimeMillis() >= end, ms + 5000);
    }

    /** Taps a button that opens a TopRightMenu, then the menu row with the given text. */
    private void menu(int button, int item) {
        click(button);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // The menu label is found by its text and its parent view is clicked; the popup must then
        // have closed.
        View label = labelled(popup.getContentView(), str(item));
        assertNotNull("no menu item " + str(item), label);
        ((View) label.getParent()).performClick();
        idle();
        assertFalse(popup.isShowing());
    }

    private static View labelled(View root, String text) {
        // Depth-first search for the first TextView whose text equals the given string, using
        // contentEquals so styled text compares by its characters; null if none matches.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = labelled(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private List<PointValue> points(int chart) {
        // The first line of the chart data holds the plotted points.
        return ((LineChartView) link.main.findViewById(chart)).getLineChartData().getLines().get(0).getValues();
    }

    private static void assertPoints(List<PointValue> points, float... xy) {
        // xy holds x,y pairs, so its length must be twice the number of points; x and y are
        // compared within 1e-4.
        assertEquals(xy.length / 2, points.size());
        for (int i = 0; i < points.size(); i++) {
            assertEquals("x" + i, xy[2 * i], points.get(i).getX(), 1e-4);
            assertEquals("y" + i, xy[2 * i + 1], points.get(i).getY(), 1e-4);
        }
    }

    /** Each read here changes the count shown (5, 0, 5), so its new value tells the answer has come. */
    private void readBackground79_3(String count) {
        menu(R.id.Updata_Backgrpund, R.string.readbackground);
        idleUntil(() -> count.equals(text(R.id.Track_AimNum)), 10000);
    }

    private void chooseView(int position) {
        Spinner chooser = link.main.findViewById(R.id.selectView);
        chooser.setSelection(position);
        idle();
    }

    private float backgroundPoint(int i) {
        List<PointValue> curve = points(R.id.line_chart_background);
        // Gives -1 until the curve holds all 128 points, so a wait never reads a curve still being
        // filled.
        return curve.size() == 128 ? curve.get(i).getY() : -1;
    }

    /**
     * Over Wi-Fi the first ok of a 60-3 also starts the parameter page's read pass (MainActivity,
     * code 7); it is awaited and its parameter dialog taken with OK.
     */
    private void awaitFirstOkReadPass() {
        Dialog before = ShadowDialog.getLatestDialog();
        // Comparing with the dialog open before keeps an older dialog with the same text from
        // counting; 15 s covers the whole read pass.
        idleUntil(() -> "Get Para Success!".equals(ShadowToast.getTextOfLatestToast()) && ShadowDialog.getLatestDialog() != before
                && allText(dialogView()).contains(str(R.string.RadarPara)), 15000);
        clickText(dialogView(), str(R.string.OK));
    }

    /** Wi-Fi menu read item: the field shows the radar's answer in place of what it held. */
    private String readWifi(int item) {
        String before = text(R.id.wifiMessageEd);
        menu(R.id.setWifiBtn, item);
        idleUntil(() -> !text(R.id.wifiMessageEd).isEmpty() && !text(R.id.wifiMessageEd).equals(before), 10000);
        return text(R.id.wifiMessageEd);
    }

    /** Wi-Fi menu set item: typed into the input dialog, OK, then OK in the confirm dialog. */
    private void setWifi(int item, String value, int question) {
        // The value must fit the field unchanged; then OK on the input and OK on the confirm that
        // asks the given question.
        assertEquals(value, typed(item, value));
        clickText(dialogView(), str(R.string.OK));
        assertTrue(allText(dialogView()).contains(str(question)));
        clickText(dialogView(), str(R.string.OK));
        assertEquals(MyApp.ConnectType.wifi, link.app.connectType);         // the link drops a second later
        idleUntil(() -> link.app.connectType == MyApp.ConnectType.disconnect, 5000);
    }

    /** Opens the set item's input dialog and types the value; returns what the field holds. */
    private String typed(int item, String value) {
        menu(R.id.setWifiBtn, item);
        EditText field = RadarLink.findEdit(dialogView());
        assertNotNull(field);
        field.setText(value);
        return field.getText().toString();
    }

    /** Opens the set item's input dialog and types the text key by key, as on a keyboard. */
    private EditText keyed(int item, String text) {
        menu(R.id.setWifiBtn, item);
        EditText field = RadarLink.findEdit(dialogView());
        assertNotNull(field);
        // The field takes focus and gets the virtual keyboard map's key events for each character,
        // so the value goes in as typed keys rather than through setText.
        field.requestFocus();
        for (KeyEvent key : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray()))
            field.dispatchKeyEvent(key);
        idle();
        return field;
    }

    private void refusedWifi(int item, String value, String toast) {
        typed(item, value);
        // The input dialog is noted before OK so the check below can show that no other dialog
        // followed.
        Dialog input = ShadowDialog.getLatestDialog();
        clickText(dialogView(), str(R.string.OK));
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        assertSame(input, ShadowDialog.getLatestDialog());  // no confirm dialog
    }
}
