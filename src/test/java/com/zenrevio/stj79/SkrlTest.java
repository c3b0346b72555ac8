/*
 * Tests the SKRL screen, activity_skrl, and its drawer entry on the main screen, over a RadarLink
 * connection opened with the model name 79-3-SKRL. Each radar test opens the link in
 * try-with-resources and first waits until the app knows the radar type. It then presses the
 * screen's buttons and waits with RadarLink.idleUntil for the reply to show in a field or a toast.
 * confirm answers the Set dialogs and leaves time for the radar's acknowledgement. readBaud and
 * readCfar clear old results first, so a stale value cannot satisfy the wait.
 */
package com.zenrevio.stj79;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.navigation.NavigationView;
import com.zenrevio.stj79.skrl.activity_skrl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The SKRL screen (drawer "SKRL", behind the special setting and a password) against the 79-3-SKRL stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SkrlTest {

    @Test
    public void drawerItemNeedsSettingAndSkrlRadarPasswordGuardsScreen() throws Exception {
        try (RadarLink link = RadarLink.connect("79-3-SKRL", 3)) {
            // The test waits up to 5000 ms for the app to recognise the SKRL type. The drawer item
            // depends on that type as well as on the setting.
            RadarLink.idleUntil(link.app::is79_3_SKRL, 5000);
            assertFalse(skrlItem(link).isVisible());
            skrlSetting();
            assertTrue(skrlItem(link).isVisible());

            // Empties the queue of started activities, so the check after the wrong password only
            // sees starts caused by the dialog.
            while (shadowOf(link.main).getNextStartedActivity() != null) { /* drop earlier starts */ }
            enterPassword(link, "abc1234");
            // A seven-character password is refused with a toast and starts no activity.
            assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(link.main).getNextStartedActivity());
            enterPassword(link, "abc12345");
            StartAppTest.next(link.main, activity_skrl.class);
        }
    }

    @Test
    public void drawerItemHiddenOnPlain79_3() throws Exception {
        // This plain 79-3 model never becomes SKRL, so the test waits for radarTypeReceived
        // instead. With the setting on, the item must still stay hidden.
        try (RadarLink link = RadarLink.connect("79-3", 3)) {
            RadarLink.idleUntil(() -> link.main.radarTypeReceived, 5000);
            skrlSetting();
            assertFalse(skrlItem(link).isVisible());
        }
    }

    @Test
    public void closedScreenIgnoresALaterLinkDrop() {
        ActivityController<activity_skrl> skrl = Robolectric.buildActivity(activity_skrl.class).setup();
        TextView config = skrl.get().findViewById(R.id.skrl_config_text);
        String before = config.getText().toString();
        // The screen is taken through pause, stop and destroy before the broadcast is sent.
        skrl.pause().stop().destroy();
        LocalBroadcastManager.getInstance(skrl.get()).sendBroadcast(new Intent("udpRcvMsg").setFlags(messageType.BLUETOOTH_DISCONNECT_SUCCESS).putExtra("udpRcvMsg", ""));
        RadarLink.idle();
        // The text is unchanged, so the destroyed screen no longer reacts to the disconnect
        // message.
        assertEquals(before, config.getText().toString());
    }

    @Test
    public void baudSetAndRead() throws Exception {
        try (RadarLink link = skrlLink()) {
            activity_skrl skrl = Robolectric.buildActivity(activity_skrl.class).setup().get();
            Spinner baud = skrl.findViewById(R.id.baud_rate_sp);
            // With no rate chosen, Set only shows the select-a-rate toast.
            skrl.findViewById(R.id.set_485_btn).performClick();  // blank entry preselected
            assertEquals(skrl.getString(R.string.skrl_select_baud_rate), ShadowToast.getTextOfLatestToast());

            // The first read selects position 0. Position 1 is then set and confirmed as 115200.
            // Position 2 is picked locally, and the second read moves the spinner back to 1,
            // showing that a read replaces the local choice.
            readBaud(skrl);
            assertEquals(0, baud.getSelectedItemPosition());
            baud.setSelection(1);
            skrl.findViewById(R.id.set_485_btn).performClick();
            confirm(skrl, "115200?");
            baud.setSelection(2);
            readBaud(skrl);
            assertEquals(1, baud.getSelectedItemPosition());
        }
    }

    @Test
    public void ampPhaseCorrectionRunAndRead() throws Exception {
        try (RadarLink link = skrlLink()) {
            activity_skrl skrl = Robolectric.buildActivity(activity_skrl.class).setup().get();
            TextView info = skrl.findViewById(R.id.radarInfo_skrl);
            // The exact-match check below shows that the run output replaces this placeholder text
            // rather than being added to it.
            info.setText("old");
            skrl.findViewById(R.id.amp_pha_do_btn).performClick();
            RadarLink.idleUntil(() -> info.getText().toString().contains("maxVal"), 5000);
            String run = "rangeIdx = 37\r\ndopplerIdx = 12\r\nmaxVal = 1234.5\r\n";
            assertEquals(run, info.getText().toString());
            assertEquals(skrl.getString(R.string.Tips_Set_Successful), ShadowToast.getTextOfLatestToast());

            skrl.findViewById(R.id.amp_pha_para_read_btn).performClick();
            RadarLink.idleUntil(() -> info.getText().toString().contains("para12"), 5000);
            // The parameter read appends para1 to para12 after the run output. Each value is i +
            // 0.25f printed as a float, so para1 = 1.25 and para12 = 12.25.
            StringBuilder paras = new StringBuilder(run);
            for (int i = 1; i <= 12; i++) paras.append("para").append(i).append(" = ").append(i + 0.25f).append("\r\n");
            assertEquals(paras.toString(), info.getText().toString());
            assertEquals(skrl.getString(R.string.Tips_Read_Successful), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void cfarReadSetAndRangeChecks() throws Exception {
        try (RadarLink link = skrlLink()) {
            activity_skrl skrl = Robolectric.buildActivity(activity_skrl.class).setup().get();
            // fields and sets are parallel, so index i pairs a field with its Set button.
            int[] fields = {R.id.cfar_save_unit_txt, R.id.cfar_refer_unit_txt, R.id.cfar_limit_txt, R.id.dpk_limit_txt};
            int[] sets = {R.id.cfar_save_unit_btn_set, R.id.cfar_refer_unit_btn_set, R.id.cfar_limit_btn_set, R.id.dpk_limit_btn_set};
            // The radar's initial values, read in field order and joined with single spaces.
            assertEquals("4 8 12 1000", readCfar(skrl, fields));

            // The first three values lie within 0 to 255. The fourth lies within 0 to 4294967294.
            String[] values = {"200", "0", "255", "4000000001"};
            for (int i = 0; i < 4; i++) {
                ((TextView) skrl.findViewById(fields[i])).setText(values[i]);
                skrl.findViewById(sets[i]).performClick();
                // Only the first dialog title starts with the field's label. The others end with
                // the value alone, as in " 0 ?".
                confirm(skrl, i == 0 ? skrl.getString(R.string.cfar_save_unit) + " 200 ?" : " " + values[i] + " ?");
            }
            assertEquals("200 0 255 4000000001", readCfar(skrl, fields));

            String format = skrl.getString(R.string.Invalid_Format), range = skrl.getString(R.string.Input_Range);
            // Each row gives a field index, the text entered, and the expected toast. 256 is above
            // 255, -1 is below 0, "abc" is not a number, and 4294967295 is one above the fourth
            // field's limit.
            String[][] refused = {{"0", "256", range + ":0-255"}, {"1", "-1", range + ":0-255"}, {"2", "abc", format},
                    {"3", "4294967295", range + ":0-4294967294"}};
            for (String[] c : refused) {
                int i = Integer.parseInt(c[0]);
                ((TextView) skrl.findViewById(fields[i])).setText(c[1]);
                // The toast is reset so that a toast left from an earlier step cannot match.
                ShadowToast.reset();
                skrl.findViewById(sets[i]).performClick();
                RadarLink.idle();
                assertEquals(c[1], c[2], ShadowToast.getTextOfLatestToast());
            }
            // The stored values are unchanged, so none of the refused entries reached the radar.
            assertEquals("200 0 255 4000000001", readCfar(skrl, fields));
        }
    }

    /** Linked to the 79-3-SKRL stand-in, its type known (the 0x95 reply is read by type). */
    private static RadarLink skrlLink() throws Exception {
        // The link is not closed here. Each caller closes it through try-with-resources.
        RadarLink link = RadarLink.connect("79-3-SKRL", 3);
        RadarLink.idleUntil(link.app::is79_3_SKRL, 5000);
        return link;
    }

    private static MenuItem skrlItem(RadarLink link) {
        NavigationView nav = link.main.findViewById(R.id.nav_view);
        return nav.getMenu().findItem(R.id.SKRL_Show_Button);
    }

    /** About → special settings → "SKRL configuration" on, back. */
    private static void skrlSetting() {
        // Clicking toggles the switch, so this turns the setting on only from a fresh off state.
        // speBack leaves the settings screen.
        specialSettings settings = Robolectric.buildActivity(specialSettings.class).setup().get();
        settings.findViewById(R.id.SKRL_Config).performClick();
        settings.findViewById(R.id.speBack).performClick();
        RadarLink.idle();
    }

    private static void enterPassword(RadarLink link, String password) {
        // Opens the drawer item, expects the password prompt, types the password and presses OK.
        link.drawer(R.id.SKRL_Show_Button);
        View dialog = RadarLink.dialogView();
        assertTrue(RadarLink.allText(dialog).contains(link.main.getString(R.string.functionPassword)));
        RadarLink.findEdit(dialog).setText(password);
        RadarLink.clickText(dialog, link.main.getString(R.string.OK));
    }

    /** The confirmation dialog (its title ends with the given text) → Set, then time for the radar's ok. */
    private static void confirm(activity_skrl skrl, String titleEnd) {
        // The app gets a chance to run first, so the dialog is showing before it is read.
        RadarLink.idle();
        View dialog = RadarLink.dialogView();
        // allText output must contain the title end followed by a line break, which is where the
        // title text stops.
        assertTrue(RadarLink.allText(dialog), RadarLink.allText(dialog).contains(titleEnd + "\n"));
        RadarLink.clickText(dialog, skrl.getString(R.string.Set));
        // The 300 ms wait gives the radar's answer time to arrive before the next step.
        waitMs(300);
    }

    private static void readBaud(activity_skrl skrl) {
        // The toast is reset so that the wait below only ends on the toast from this read.
        ShadowToast.reset();
        skrl.findViewById(R.id.read_485_btn).performClick();
        RadarLink.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null, 5000);
        assertEquals(skrl.getString(R.string.Tips_Read_Successful), ShadowToast.getTextOfLatestToast());
    }

    /** Empties the four fields, Read, and returns what they show. */
    private static String readCfar(activity_skrl skrl, int[] fields) {
        // The fields are cleared first, so a non-empty fourth field means a new reply arrived.
        // Only the last field is waited on.
        for (int id : fields) ((TextView) skrl.findViewById(id)).setText("");
        skrl.findViewById(R.id.cfar_4cmd_read).performClick();
        RadarLink.idleUntil(() -> ((TextView) skrl.findViewById(fields[3])).getText().length() > 0, 5000);
        StringBuilder s = new StringBuilder();
        // Joins the four texts with single spaces, giving for example "4 8 12 1000".
        for (int id : fields) s.append(s.length() > 0 ? " " : "").append(((TextView) skrl.findViewById(id)).getText());
        return s.toString();
    }

    private static void waitMs(long ms) {
        // Waits on the wall clock through idleUntil, so queued work keeps running. The timeout of
        // ms + 5000 is always later than the target time.
        long end = System.currentTimeMillis() + ms;
        RadarLink.idleUntil(() -> System.currentTimeMillis() >= end, ms + 5000);
    }
}
