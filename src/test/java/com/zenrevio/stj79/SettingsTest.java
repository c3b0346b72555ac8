/*
 * Checks that the special-settings and developer screens store each switch in the "dev" shared
 * preferences and that an already built main screen reacts to the change. flip turns a switch on
 * and then off, checking the stored key and a visible effect each time, such as a drawer item,
 * bottom-menu item, view visibility or spinner size. The developer tests also check that values
 * survive into a second instance, and that IP and port input is validated before FileSave stores
 * it. The crash-log test calls the default uncaught-exception handler that the main screen
 * installs, then reads the file it wrote.
 */
package com.zenrevio.stj79;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** Special settings, developer mode and the crash log. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * This cast needs the test application to be MyApp. prefs opens the same "dev" file that the
     * settings screens write.
     */
    private final MyApp app = (MyApp) RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("dev", Context.MODE_PRIVATE);

    /**
     * The radar mode is set before the main screen is built, so the screen sees it while it is
     * created.
     */
    private MainActivity main(int radarMode) {
        app.setRadarMode(radarMode);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Looks the item up in the drawer menu. An id the menu lacks returns null and throws here.
     */
    private static boolean drawerItem(MainActivity main, int itemId) {
        return ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(itemId).isVisible();
    }

    /** Turns the switch on then off, checking its stored key and what it shows each time. */
    private void flip(Activity screen, int switchId, String key, BooleanSupplier shown) {
        // Each pass sets the switch, gives queued work a chance to run, then checks both the
        // stored value and the effect.
        CompoundButton sw = screen.findViewById(switchId);
        for (boolean on : new boolean[]{true, false}) {
            sw.setChecked(on);
            RadarLink.idle();
            // The default passed is the opposite of the expected value, so a key that was never
            // written fails. For example, with on = true and no key, getBoolean returns false.
            assertEquals(key, on, prefs.getBoolean(key, !on));
            assertEquals(key, on, shown.getAsBoolean());
        }
    }

    @Test
    public void specialSettingsShowAndHideTheirItems() {
        // The main screen must exist before the switches change, so its views can be observed
        // reacting.
        MainActivity main = main(5);
        specialSettings special = Robolectric.buildActivity(specialSettings.class).setup().get();
        // Each row pairs a switch with the drawer item it controls, and keys uses the same order.
        // For example, i = 2 flips readIdEN, expects "readId" stored, and watches read_chipid.
        int[][] drawer = {{R.id.clearNumEn, R.id.clear_car_num}, {R.id.setTimeEn, R.id.set_time},
                {R.id.readIdEN, R.id.read_chipid}, {R.id.decodeChipEN, R.id.Decode},
                {R.id.setHwEN, R.id.SetHVer}, {R.id.scatterEN, R.id.Scatter}};
        String[] keys = {"clearNum", "setTime", "readId", "decodeChip", "setHw", "scatter"};
        for (int i = 0; i < keys.length; i++) {
            int item = drawer[i][1];
            // The item id is copied to a local so the lambda can capture it.
            flip(special, drawer[i][0], keys[i], () -> drawerItem(main, item));
        }
        BottomNavigationView bottom = main.findViewById(R.id.bottom_navigation);
        flip(special, R.id.logEN, "log", () -> bottom.getMenu().findItem(R.id.bottom_menu_found).isVisible());
        View updateBak = main.findViewById(R.id.updateBakLayout);
        flip(special, R.id.updateBakEN, "updateBak", () -> updateBak.getVisibility() == View.VISIBLE);
        View debugPara = main.findViewById(R.id.debugParaBt);
        flip(special, R.id.debugParaEN, "debugPara", () -> debugPara.getVisibility() == View.VISIBLE);
        Spinner workMode = main.findViewById(R.id.pole_dir_sp);
        // With MoreWorkMode on, the work-mode spinner has 6 entries; with it off, any other count
        // passes.
        flip(special, R.id.MoreWorkMode, "MoreWorkMode", () -> workMode.getAdapter().getCount() == 6);

        // The SKRL item also needs the radar to report itself as SKRL (type 10 in its 0xE1 answer).
        CompoundButton skrl = special.findViewById(R.id.SKRL_Config);
        skrl.setChecked(true);
        RadarLink.idle();
        assertTrue(prefs.getBoolean("skrl_config", false));
        // The setting alone does not show the SKRL item; it stays hidden until the radar reports
        // its type.
        assertFalse(drawerItem(main, R.id.SKRL_Show_Button));
        // Sends the local broadcast the main screen listens for. setFlags carries the message type
        // and radartypeValueE2 carries type 10.
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("udpRcvMsg")
                .setFlags(messageType.GetRadarTypeByE1).putExtra("udpRcvMsg", "").putExtra("radartypeValueE2", 10));
        RadarLink.idle();
        assertTrue(drawerItem(main, R.id.SKRL_Show_Button));
        // Turning the setting off hides the item again, even though type 10 has been reported.
        skrl.setChecked(false);
        RadarLink.idle();
        assertFalse(drawerItem(main, R.id.SKRL_Show_Button));
    }

    @Test
    public void developerSwitchesAreStoredAndUsbShowsSerialConnect() {
        MainActivity main = main(3);
        developerMode dev = Robolectric.buildActivity(developerMode.class).setup().get();
        int[] switches = {R.id.eraseFlashEn, R.id.selectFlashEN, R.id.hwVerEn, R.id.tiBootEn, R.id.sblEn, R.id.bleEn,
                R.id.wifiSSIDAnyCharactersEN, R.id.wifiPWDAnyCharactersEN};
        String[] keys = {"erase", "select", "hwVer", "tiBoot", "sbl", "ble", "ssid", "pwd"};
        for (int i = 0; i < keys.length; i++) {
            CompoundButton sw = dev.findViewById(switches[i]);
            boolean initial = sw.isChecked();
            // Every switch is then inverted, and its key must hold the new value; the default
            // given equals the old one, so a missing write fails.
            assertEquals(keys[i], i == 3 || i == 4, initial); // tiBoot and sbl start on
            sw.setChecked(!initial);
            assertEquals(keys[i], !initial, prefs.getBoolean(keys[i], initial));
        }
        // A fresh instance reads the stored values. It should show every switch inverted: tiBoot
        // and sbl off, the other six on.
        developerMode again = Robolectric.buildActivity(developerMode.class).setup().get();
        for (int i = 0; i < keys.length; i++) {
            assertEquals(keys[i], i != 3 && i != 4, ((CompoundButton) again.findViewById(switches[i])).isChecked());
        }
        // The USB switch controls the serial-connect drawer item on the main screen.
        flip(again, R.id.usbEN, "usb", () -> drawerItem(main, R.id.serial_connet));
    }

    @Test
    public void developerIpAndPortAreCheckedSavedAndDefaultedOnLongPress() throws IOException {
        developerMode dev = Robolectric.buildActivity(developerMode.class).setup().get();
        EditText ip = dev.findViewById(R.id.ipAddrEd);
        EditText port = dev.findViewById(R.id.portEd);
        View setIp = dev.findViewById(R.id.setIpAddrBt);
        View setPort = dev.findViewById(R.id.setPortBt);
        File files = dev.getFilesDir();

        // 256 is outside 0 to 255. The error toast is expected and no ipAddr.txt file may be
        // created.
        ip.setText("192.168.4.256");
        setIp.performClick();
        assertEquals("非法IP地址，请重新输入！", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(files, "ipAddr.txt").exists());
        ip.setText("10.1.2.3");
        setIp.performClick();
        // A valid address is stored through FileSave under the key ipAddr.
        assertEquals("10.1.2.3", new FileSave(dev).read("ipAddr"));

        // Zero is below the range, 65536 is above it, and "20x" is not a number. Each gives the
        // same range toast and leaves port.txt absent.
        for (String bad : new String[]{"0", "65536", "20x"}) {
            port.setText(bad);
            setPort.performClick();
            assertEquals(bad, "输入1-65535之间的数值！", ShadowToast.getTextOfLatestToast());
            assertFalse(new File(files, "port.txt").exists());
        }
        // 65535 is the upper bound and is accepted.
        port.setText("65535");
        setPort.performClick();
        assertEquals("65535", new FileSave(dev).read("port"));

        // A long press only fills in the default; nothing is saved or connected.
        assertTrue(setIp.performLongClick());
        assertTrue(setPort.performLongClick());
        assertEquals("192.168.4.1", ip.getText().toString());
        assertEquals("20000", port.getText().toString());
        assertEquals("10.1.2.3", new FileSave(dev).read("ipAddr"));
        assertEquals("65535", new FileSave(dev).read("port"));
        // connectType is still disconnect, so neither long press started a connection.
        assertEquals(MyApp.ConnectType.disconnect, app.connectType);

        // A new instance shows the saved values, not the defaults the long press filled in.
        developerMode again = Robolectric.buildActivity(developerMode.class).setup().get();
        assertEquals("10.1.2.3", ((EditText) again.findViewById(R.id.ipAddrEd)).getText().toString());
        assertEquals("65535", ((EditText) again.findViewById(R.id.portEd)).getText().toString());
    }

    @Test
    public void uncaughtExceptionLeavesACrashLog() throws IOException {
        // Robolectric and JUnit set no default handler (it is null, or the crash log's own when an
        // earlier test in this JVM started the main screen). A do-nothing one stands in for the
        // platform's, which ends the process, so the crash log's handler hands on to it harmlessly.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // A handler is installed only when none exists. When the crash-log handler is already
        // present, it is used as it is.
        if (before == null) Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> { });
        try {
            // Building the main screen installs the crash-log handler that is called next.
            MainActivity main = main(3);
            // The handler is called directly on the test thread instead of throwing, so the test
            // keeps running and can read the file.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new RuntimeException("boom"));
            File dir = new File(Environment.getExternalStorageDirectory(), main.getString(R.string.app_name));
            File[] logs = dir.listFiles();
            // Exactly one log is expected, so the directory must not hold files from earlier runs.
            assertTrue(dir + " has no log", logs != null && logs.length == 1);
            assertTrue(new String(Files.readAllBytes(logs[0].toPath())).contains("java.lang.RuntimeException: boom"));
        } finally {
            // The finally block restores the handler seen at the start, including null, so later
            // tests start from the same state.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
