/*
 * Drives the main screen's navigation drawer commands against a RadarSim radar in mode 3. Each
 * command's drawer item appears only when its flag in the "dev" preferences is on, and link sets
 * that flag before the main screen starts. Tests then pick the item and wait for a toast, a dialog
 * or parameter-page text that shows the radar's answer. Waits are bounded by WAIT, and ShadowToast
 * is reset between steps so an earlier toast cannot satisfy a later check.
 */
package com.zenrevio.stj79;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;

import radarsim.RadarSim;

/** The drawer's radar commands, each shown by its special setting, against the radar stand-in (79-3). */
@RunWith(RobolectricTestRunner.class)
public class DrawerCommandsTest {
    /**
     * Upper bound in milliseconds for each idleUntil wait in this class.
     */
    private static final long WAIT = 10000;
    /**
     * link writes its setting flag into this preferences file before the main screen is built.
     */
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences("dev", Context.MODE_PRIVATE);

    @Test
    public void itemShownBySpecialSettingAndNeedsLink() {
        ((MyApp) RuntimeEnvironment.getApplication()).setRadarMode(3);
        // The mode is set on the application and the screen is built without any radar link.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MenuItem clear = item(main, R.id.clear_car_num);
        // Hidden while the clearNumEn switch is off.
        assertFalse(clear.isVisible());

        specialSettings settings = Robolectric.buildActivity(specialSettings.class).setup().get();
        // Clicking the switch on a separate specialSettings screen is enough for the already-built
        // main screen's item to appear once idled.
        settings.findViewById(R.id.clearNumEn).performClick();
        RadarLink.idle();
        assertTrue(clear.isVisible());

        main.onNavigationItemSelected(clear);
        RadarLink.idle();
        // With no link, choosing the command only shows the tip to connect over Wi-Fi.
        assertEquals(main.getString(R.string.Tips_Click_To_WiFi), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void clearCountThenCountReadsZero() throws Exception {
        try (RadarLink link = link("clearNum")) {
            command(link, R.id.clear_car_num, R.string.Tips_Set_Successful);
            // Opening the car-count row makes the page show the label, a colon and the count,
            // expected as 0 after clearing.
            row(link, R.string.Car_Cnt);
            TextView message = link.main.findViewById(R.id.Message);
            String zero = link.main.getString(R.string.Car_Cnt) + ":0";
            RadarLink.idleUntil(() -> zero.equals(message.getText().toString()), WAIT);
        }
    }

    @Test
    public void setTimeThenRadarTimeIsNow() throws Exception {
        try (RadarLink link = link("setTime")) {
            // Four zero bytes set the simulated clock far from now, so a shown time close to now
            // can only come from the set-time command.
            link.radar.getSim().handle(RadarSim.frame(0x6D, new byte[4]));  // radar clock at 2018-01-01
            command(link, R.id.set_time, R.string.Tips_Set_Successful);
            row(link, R.string.Sys_Time);
            TextView message = link.main.findViewById(R.id.Message);
            // Waits for a full yyyy-MM-dd HH:mm:ss timestamp, because parsing partial text would
            // throw.
            RadarLink.idleUntil(() -> message.getText().toString().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"), WAIT);
            // The timestamp is parsed in the default time zone and must be within 10 seconds of
            // the test's clock. The shown text serves as the failure message.
            long shown = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(message.getText().toString()).getTime();
            assertTrue(message.getText().toString(), Math.abs(shown - System.currentTimeMillis()) < 10000);
        }
    }

    @Test
    public void chipIdDialogCopiesTheId() throws Exception {
        try (RadarLink link = link("readId")) {
            String id = "101112131415161718191a1b1c1d1e1f";
            link.drawer(visible(link, R.id.read_chipid));
            // The dialog is polled until the 32-hex-digit id appears, and then its Copy button is
            // clicked.
            RadarLink.idleUntil(() -> RadarLink.allText(RadarLink.dialogView()).contains(id), WAIT);
            RadarLink.clickText(RadarLink.dialogView(), link.main.getString(R.string.Copy));
            ClipboardManager cm = (ClipboardManager) link.main.getSystemService(Context.CLIPBOARD_SERVICE);
            // The clipboard's first item must be exactly the id, and a toast must confirm the
            // copy.
            assertEquals(id, cm.getPrimaryClip().getItemAt(0).getText().toString());
            assertEquals(link.main.getString(R.string.CopySysBroad), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void decodeSendsOnly64HexCharacters() throws Exception {
        try (RadarLink link = link("decodeChip")) {
            String key = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";
            link.drawer(visible(link, R.id.Decode));
            // With 63 characters, one short of 64, the key is refused with Invalid_Format.
            enterAndOk(link, key.substring(1));
            assertEquals(link.main.getString(R.string.Invalid_Format), ShadowToast.getTextOfLatestToast());

            // Cleared so the wait below can only pass on a toast raised by the valid key.
            ShadowToast.reset();
            link.drawer(R.id.Decode);
            enterAndOk(link, key);
            awaitToast(link, R.string.Tips_Set_Successful);
        }
    }

    @Test
    public void hardwareVersionWrongKeyRefusedThenSetWithDeveloperSwitch() throws Exception {
        try (RadarLink link = link("setHw")) {
            // Picks list position 2 and then Set. The wrong key is refused with codeErr, and the
            // read-back still shows 1.6, so nothing was written.
            hwDialog(link, 2);
            RadarLink.clickText(RadarLink.dialogView(), link.main.getString(R.string.Set));
            enterAndOk(link, "not-a-key");
            assertEquals(link.main.getString(R.string.codeErr), ShadowToast.getTextOfLatestToast());
            readHwVersion(link, "1.6");

            developerMode dev = Robolectric.buildActivity(developerMode.class).setup().get();
            // After the developer hwVerEn switch is clicked, Set asks for no key. The read-back
            // then shows 2.0, the version at position 2.
            dev.findViewById(R.id.hwVerEn).performClick();
            ShadowToast.reset();
            hwDialog(link, 2);
            RadarLink.clickText(RadarLink.dialogView(), link.main.getString(R.string.Set));
            awaitToast(link, R.string.Tips_Set_Successful);
            readHwVersion(link, "2.0");
        }
    }

    @Test
    public void scatterShowsThePointsOnTheSystemPage() throws Exception {
        try (RadarLink link = link("scatter")) {
            link.drawer(visible(link, R.id.Scatter));
            TextView frames = link.main.findViewById(R.id.Track_RecNum);
            TextView points = link.main.findViewById(R.id.Track_AimNum);
            // Waits for the frame count 1, then checks that the point count is 3 and the table on
            // that page is visible.
            RadarLink.idleUntil(() -> "1".equals(frames.getText().toString()), WAIT);
            assertEquals("3", points.getText().toString());
            assertEquals(View.VISIBLE, link.main.findViewById(R.id.MyTableOneHundred).getVisibility());
        }
    }

    /** 79-3 stand-in linked, with the given special setting on before the main screen starts. */
    private RadarLink link(String setting) throws Exception {
        // commit() writes synchronously, so the flag is in place before connect builds the main
        // screen.
        prefs.edit().putBoolean(setting, true).commit();
        RadarLink link = RadarLink.connect("79-3", 3);
        // Waits out the link's opening type query, then drops any toast it raised.
        link.awaitTypeQueryDone();
        ShadowToast.reset();
        return link;
    }

    private static MenuItem item(MainActivity main, int itemId) {
        return ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(itemId);
    }

    /**
     * Asserts that the item is shown and returns its id, so calls can pass it straight on.
     */
    private static int visible(RadarLink link, int itemId) {
        assertTrue(item(link.main, itemId).isVisible());
        return itemId;
    }

    /**
     * Picks the item, waits for the given toast, then clears toasts for the next step.
     */
    private static void command(RadarLink link, int itemId, int toast) {
        link.drawer(visible(link, itemId));
        awaitToast(link, toast);
        ShadowToast.reset();
    }

    private static void awaitToast(RadarLink link, int text) {
        String expected = link.main.getString(text);
        RadarLink.idleUntil(() -> expected.equals(ShadowToast.getTextOfLatestToast()), WAIT);
    }

    /** Clicks the parameter page's list row with that name. */
    private static void row(RadarLink link, int name) {
        ListView list = link.main.findViewById(R.id.list);
        String text = link.main.getString(name);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are matched by the LinkMain item's name, not by row text. The click passes no
            // view, only the position and id.
            if (text.equals(((MyAdapter.LinkMain) list.getAdapter().getItem(i)).getName())) {
                list.performItemClick(null, i, i);
                // Idled so the page's reaction to the click runs before the caller starts waiting.
                RadarLink.idle();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** Types into the latest dialog's text field and presses its OK button. */
    private static void enterAndOk(RadarLink link, String text) {
        RadarLink.findEdit(RadarLink.dialogView()).setText(text);
        RadarLink.clickText(RadarLink.dialogView(), link.main.getString(R.string.OK));
    }

    /** Opens the drawer's hardware version dialog and picks the version at that list position. */
    private static void hwDialog(RadarLink link, int position) {
        link.drawer(visible(link, R.id.SetHVer));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, position, position);
        // Lets the dialog's reaction to the choice run before the caller clicks Set.
        RadarLink.idle();
    }

    private static void readHwVersion(RadarLink link, String version) {
        link.drawer(R.id.SetHVer);
        RadarLink.clickText(RadarLink.dialogView(), link.main.getString(R.string.readHwVer));
        // The expected text joins the hwVer label, a colon and the version, for example ending in
        // ":2.0".
        String title = link.main.getString(R.string.hwVer) + ":" + version;
        RadarLink.idleUntil(() -> RadarLink.allText(RadarLink.dialogView()).contains(title), WAIT);
    }
}
