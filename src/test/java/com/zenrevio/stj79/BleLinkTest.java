/*
 * Drives the app's Bluetooth LE path under Robolectric. Each test builds MainActivity and opens
 * the scan screen from the drawer, then connects to a BlePeripheral whose RadarSim answers writes
 * on ff02 with notifications on ff01. The helpers chain in a fixed order: openScanScreen takes the
 * started BluetoothScan intent off the main screen, and connect turns Bluetooth on if needed,
 * advertises, lets the scan run out, taps the only row and waits for MyApp.connectType to become
 * ble. Assertions then read UI text, toolbar icons, toasts, preferences and the frames the
 * peripheral recorded. RadarLink.idle and idleUntil turn the main looper between steps so queued
 * callbacks reach the screens.
 */
package com.zenrevio.stj79;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The Bluetooth LE link, from the scan screen to the radar stand-in behind a simulated peripheral. */
@RunWith(RobolectricTestRunner.class)
public class BleLinkTest {
    /**
     * Address of the peripheral in the connection tests; the scan test advertises three other
     * devices on the same adapter.
     */
    private static final String MAC = "C8:47:8C:00:12:34";

    /**
     * Cast to MyApp so tests can set the radar mode and read connectType, the radar type and the
     * version.
     */
    private final MyApp app = (MyApp) RuntimeEnvironment.getApplication();
    private MainActivity main;

    /**
     * Runs before every test: permissions and radar mode are in place before MainActivity is
     * built, so its setup already sees them.
     */
    @Before
    public void start() {
        // what the user grants at the app's permission prompts
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        app.setRadarMode(3);
        // setup() takes the activity through create, start and resume, so its views and toolbar
        // menu exist when tests look them up.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void scanScreenSwitchesBluetoothListsNamedDevicesWithSignalAndStops() {
        // With the adapter off, the middle button offers to turn Bluetooth on, and Scan only shows
        // a toast.
        shadowOf(BlePeripheral.adapter()).setState(BluetoothAdapter.STATE_OFF);
        BluetoothScan scan = openScanScreen();
        TextView middle = scan.findViewById(R.id.middleBt), title = scan.findViewById(R.id.tvTitle);
        assertEquals(main.getString(R.string.openBLE), middle.getText().toString());
        scan.findViewById(R.id.leftBt).performClick();
        assertEquals(main.getString(R.string.openBluetooth), ShadowToast.getTextOfLatestToast());

        // The middle button toggles the adapter; idle lets the state change reach the title and
        // button text.
        middle.performClick();
        RadarLink.idle();
        assertTrue(BlePeripheral.adapter().isEnabled());
        assertEquals(main.getString(R.string.closeBLE), middle.getText().toString());
        assertEquals(main.getString(R.string.bleOpen), title.getText().toString());

        // Three advertisements: the nameless one must not be listed, and the expected icons tie
        // signal to bars, -55 to wifi_open_4 and -85 to wifi_open_1.
        BlePeripheral.advertise(BlePeripheral.adapter().getRemoteDevice("C8:47:8C:00:00:01"), "Radar-near", -55);
        BlePeripheral.advertise(BlePeripheral.adapter().getRemoteDevice("C8:47:8C:00:00:02"), null, -40);
        BlePeripheral.advertise(BlePeripheral.adapter().getRemoteDevice("C8:47:8C:00:00:03"), "Radar-far", -85);
        scan.findViewById(R.id.leftBt).performClick();
        RadarLink.idle();
        assertEquals(main.getString(R.string.isScan), title.getText().toString());
        ListView list = scan.findViewById(R.id.bleDeviceLv);
        List<String> rows = new ArrayList<>();
        // Rows are rendered through the adapter's getView, so each becomes "name iconResId"
        // exactly as the list would draw it.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.bleName)).getText() + " "
                    + shadowOf(((ImageView) row.findViewById(R.id.bleIcon)).getDrawable()).getCreatedFromResId());
        }
        // Sorting removes any dependence on the order in which the scanner reports results.
        Collections.sort(rows);
        assertEquals(Arrays.asList("Radar-far " + R.mipmap.wifi_open_1, "Radar-near " + R.mipmap.wifi_open_4), rows);

        // the buttons come back some seconds after the scan started
        View stop = scan.findViewById(R.id.rightBt);
        // Stop stays disabled while the scan runs; idleUntil keeps the looper turning until it is
        // enabled or the timeout passes.
        RadarLink.idleUntil(stop::isEnabled, 10000);
        stop.performClick();
        RadarLink.idle();
        assertEquals(main.getString(R.string.stopScan), title.getText().toString());
        // Stop must end the LE scan itself, not just change the title, so the shadow scanner must
        // report no active scan.
        assertTrue(shadowOf(BlePeripheral.adapter().getBluetoothLeScanner()).getActiveScans().isEmpty());

        middle.performClick();
        RadarLink.idle();
        assertFalse(BlePeripheral.adapter().isEnabled());
        assertEquals(main.getString(R.string.openBLE), middle.getText().toString());
        assertEquals(main.getString(R.string.bleClose), title.getText().toString());
    }

    /**
     * With both location permissions denied, opening the scan screen must request them in one
     * call.
     */
    @Test
    public void scanScreenAsksForBothLocationPermissionsAtOnce() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        BluetoothScan scan = openScanScreen();
        // Lists are compared in order, so a request naming fine before coarse fails too.
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION),
                Arrays.asList(shadowOf(scan).getLastRequestedPermission().requestedPermissions));
    }

    @Test
    public void tappedDeviceConnectsSubscribesStoresGrantedMtuAndReadsTypeUntilPeerDrops() {
        // The developer "ble" switch is set before connecting; the assertion below relies on it to
        // skip the password.
        bleSwitch(true);
        // The peripheral caps any requested MTU at 247, so the stored bleMTU shows both the
        // request and the grant.
        BlePeripheral radar = new BlePeripheral("60-3", MAC, 247);  // the 79-3 page: the type must come from 0xE2
        BluetoothScan scan = connect(radar);
        // Tapping a device finishes the scan screen as well as starting the connection.
        assertTrue(scan.isFinishing());
        assertEquals(R.mipmap.bluetooth6, connectIcon());
        assertTrue(radar.subscribed);
        // The type arrives in a later notification, so the test waits for it rather than asserting
        // at once.
        RadarLink.idleUntil(() -> app.GetRadarType() == MyApp.RadarType._60_3, 5000);
        assertEquals(247, main.getSharedPreferences("dev", Context.MODE_PRIVATE).getInt("bleMTU", 0));
        assertEquals(0xE1, (int) radar.commands().get(0));  // no password with the developer switch on
        // Either no dialog was ever shown or the latest one is not the password prompt.
        assertTrue(lastDialogText() == null || !lastDialogText().contains(main.getString(R.string.InputSHA256)));
        // ff02 offers both: the app writes without response
        assertTrue(radar.writeTypes.stream().allMatch(t -> t == BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE));

        // Drawer "Bluetooth connect" while connected only shows a toast; startedScanScreen drains
        // queued starts and must find none.
        drawer(R.id.bluetooth_connet);
        assertEquals(main.getString(R.string.Tips_conn), ShadowToast.getTextOfLatestToast());
        assertNull(startedScanScreen());

        // The peripheral reports a disconnected state with success status, as a link lost from the
        // far side.
        radar.dropLink();
        RadarLink.idleUntil(() -> app.connectType == MyApp.ConnectType.disconnect, 5000);
        RadarLink.idle();
        assertEquals(R.mipmap.disconnet1, connectIcon());
    }

    /**
     * Wrong password first, then the right one on a second connection to the same peripheral.
     */
    @Test
    public void wrongPasswordIsRetriedThenRefusedAndRightOneClosesWaitingDialog() {
        BlePeripheral radar = new BlePeripheral("79-3", MAC, 247);
        // Takes effect at the next accept, so every write of this test must use the default write
        // type.
        radar.writeProperties = BluetoothGattCharacteristic.PROPERTY_WRITE;  // this one takes writes with response only
        connect(radar);
        // The waiting dialog stays up while the app resends the password.
        enterPassword("654321");
        assertTrue(main.waitBleDailog.isShowing());
        // Longer timeout than elsewhere because the retries run before the app gives up and
        // disconnects.
        RadarLink.idleUntil(() -> app.connectType == MyApp.ConnectType.disconnect, 8000);
        RadarLink.idle();
        assertTrue(ShadowToast.showedToast(main.getString(R.string.codeErr)));
        assertFalse(main.waitBleDailog.isShowing());
        assertEquals(R.mipmap.disconnet1, connectIcon());
        // sent, then 3 more tries; the last one is sent from a pool thread as the refusal is
        // posted, and the disconnect may come first
        int tries = Collections.frequency(radar.commands(), 0xF8);
        assertTrue(String.valueOf(tries), tries == 3 || tries == 4);

        // The peripheral's writes list spans both connections, so counts below include the failed
        // attempt's frames.
        connect(radar);
        enterPassword(radarsim.RadarSim.DEFAULT_PASSWORD);
        RadarLink.idleUntil(() -> !main.waitBleDailog.isShowing(), 5000);
        assertEquals(MyApp.ConnectType.ble, app.connectType);
        // The right password is accepted on the first try: exactly one 0xF8 frame more than
        // before.
        assertEquals(tries + 1, Collections.frequency(radar.commands(), 0xF8));
        assertTrue(radar.writeTypes.stream().allMatch(t -> t == BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT));
    }

    @Test
    public void parameterSetAndListReadOverBleThenDrawerDisconnects() {
        bleSwitch(true);
        connect(new BlePeripheral("79-3", MAC, 247));
        // Waits for the radar type so the page's commands are sent to a radar the app has
        // identified.
        RadarLink.idleUntil(() -> main.radarTypeReceived, 5000);

        ((TextView) main.findViewById(R.id.Max_Distance)).setText("5");
        main.findViewById(R.id.Set_MaxDistance).performClick();
        RadarLink.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        RadarLink.idleUntil(() -> main.getString(R.string.Tips_Set_Successful).equals(ShadowToast.getTextOfLatestToast()), 5000);

        ListView list = main.findViewById(R.id.list);
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);  // firmware version row
        TextView message = main.findViewById(R.id.Message);
        // The version text comes from the simulated radar's reply to the tap on that row.
        RadarLink.idleUntil(() -> "1.1.5.2".contentEquals(message.getText()), 5000);

        // Drawer "disconnect" must end the link from the app side and restore the disconnected
        // icon.
        drawer(R.id.disconnect);
        RadarLink.idleUntil(() -> app.connectType == MyApp.ConnectType.disconnect, 5000);
        RadarLink.idle();
        assertEquals(R.mipmap.disconnet1, connectIcon());
    }

    @Test
    public void firmwareUpdateTakesBlePathWithChunksSizedByGrantedMtu() throws Exception {
        bleSwitch(true);
        BlePeripheral radar = new BlePeripheral("79-3", MAC, 247);
        connect(radar);
        RadarLink.idleUntil(() -> main.radarTypeReceived, 5000);
        // 3056 bytes, not a whole number of chunks or pages, so both the partial last chunk and
        // the padding get checked.
        byte[] image = new byte[3056];
        // A position-dependent pattern: a chunk written twice, skipped or out of place changes the
        // compared image.
        for (int i = 0; i < image.length; i++) image[i] = (byte) (i * 7 + i / 256);
        pick(radar, RadarLink.sdk2File(Environment.getExternalStorageDirectory(), image));

        main.findViewById(R.id.Update_Radar).performClick();
        TextView select = main.findViewById(R.id.Select_Radar);
        // The update is over when the Select button's text returns to Select; the long timeout
        // covers every chunk round trip.
        RadarLink.idleUntil(() -> main.getString(R.string.Select).contentEquals(select.getText()), 60000);

        String log = ((TextView) main.findViewById(R.id.Flash_Message)).getText().toString().trim();
        assertTrue(log, log.endsWith(main.getString(R.string.UpdateOK)));
        List<Integer> cmds = radar.commands();
        // Which command bytes appear tells the BLE update path from the other one.
        assertTrue(cmds.contains(0xD0) && cmds.contains(0xAE) && !cmds.contains(0xA4));
        // 247 - 13 = 234 data bytes a chunk: 14 chunks of image, the rest FF to whole 1024-byte pages
        byte[] expected = Arrays.copyOf(image, 4096);
        // Worked: 14 chunks × 234 = 3276 bytes, past three 1024-byte pages, so 4096 bytes are
        // compared with bytes 3056 to 4095 set to 0xFF.
        Arrays.fill(expected, image.length, expected.length, (byte) 0xFF);
        assertArrayEquals(expected, radar.sim.firmwareImage());
    }

    /** Drawer "Bluetooth connect": the scan screen the app opens. */
    private BluetoothScan openScanScreen() {
        // Robolectric records activity starts without launching them, so the started intent is
        // looked up and built by hand.
        drawer(R.id.bluetooth_connet);
        Intent started = startedScanScreen();
        assertNotNull(started);
        return Robolectric.buildActivity(BluetoothScan.class, started).setup().get();
    }

    /** The scan screen among the screens the main screen started since the last look (permission prompts aside). */
    private Intent startedScanScreen() {
        // Drains the queue; intents with no component are skipped, and other starts are consumed
        // and lost to later lookups.
        for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && BluetoothScan.class.getName().equals(i.getComponent().getClassName())) return i;
        }
        return null;
    }

    /** Scan screen: Bluetooth on, Scan, let the scan run out, tap the radar. */
    private BluetoothScan connect(BlePeripheral radar) {
        BluetoothScan scan = openScanScreen();
        // The middle button toggles the adapter, so it is pressed only when the adapter is off.
        if (!BlePeripheral.adapter().isEnabled()) {
            scan.findViewById(R.id.middleBt).performClick();
            RadarLink.idle();
        }
        radar.advertise("STJ79-Radar", -62);
        scan.findViewById(R.id.leftBt).performClick();
        // Advances the main looper's clock by 31 seconds so the scan rounds run out without real
        // waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));  // three 10 s scan rounds
        ListView list = scan.findViewById(R.id.bleDeviceLv);
        // A second connect in the same test advertises the same device again, so the list must
        // still show it once.
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // A tap only starts the connection; connectType turns to ble later, from the GATT
        // callbacks.
        RadarLink.idleUntil(() -> app.connectType == MyApp.ConnectType.ble, 5000);
        return scan;
    }

    private void enterPassword(String password) {
        // The dialog is taken before typing; the next line checks that it is the password prompt,
        // not some other dialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(RadarLink.allText(RadarLink.dialogView()).contains(main.getString(R.string.InputSHA256)));
        RadarLink.findEdit(RadarLink.dialogView()).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        RadarLink.idle();
    }

    /** Firmware page: Select → "Root" → the picker, browsed to the file. */
    private void pick(BlePeripheral radar, File file) {
        // Only commands written after this point count in the wait below.
        int before = radar.commands().size();
        main.findViewById(R.id.Select_Radar).performClick();
        RadarLink.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        // Row 2 of the Select dialog's list, then OK opens the picker.
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        RadarLink.idle();
        // The picker request is taken off the queue before waiting, so later starts can't be
        // mistaken for it.
        Intent request = shadowOf(main).getNextStartedActivity();
        RadarLink.idleUntil(() -> {
            List<Integer> cmds = radar.commands();
            // Waits until Select has sent 0x10 and the app knows a nonzero radar version before
            // the file is picked.
            return cmds.subList(before, cmds.size()).contains(0x10) && app.getRadarVer() != 0;
        }, 5000);
        RadarLink.browsePicker(main, request, file);
    }

    private void drawer(int itemId) {
        NavigationView nav = main.findViewById(R.id.nav_view);
        // Calls the activity's handler with the real menu item rather than opening the drawer.
        main.onNavigationItemSelected(nav.getMenu().findItem(itemId));
        RadarLink.idle();
    }

    /** Developer mode's "ble" switch, as a user sets it. */
    private static void bleSwitch(boolean on) {
        // The switch is set on a freshly built developerMode screen, the way a user would toggle
        // it.
        developerMode dev = Robolectric.buildActivity(developerMode.class).setup().get();
        ((Switch) dev.findViewById(R.id.bleEn)).setChecked(on);
    }

    private int connectIcon() {
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // Returns the resource id the connection icon was created from, which the tests compare
        // with mipmap ids.
        return shadowOf(toolbar.getMenu().findItem(R.id.connectState).getIcon()).getCreatedFromResId();
    }

    private static String lastDialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        // All text in the latest dialog's window, or null when no dialog has been shown.
        return d == null ? null : RadarLink.allText(d.getWindow().getDecorView());
    }
}
