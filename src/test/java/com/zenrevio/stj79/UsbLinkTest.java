/*
 * Robolectric tests drive the app's USB serial link from the screens down to UsbDeviceSim, whose
 * Chip shadow is installed by the class's @Config. Each test builds MainActivity and turns on
 * developer mode's usb switch. It may also attach the simulated device, then acts through drawer
 * items, buttons, list rows and dialogs. Checks cover toasts, the toolbar's connect icon, the
 * Message text, the chip's recorded events and what RadarSim ends up holding. State shared across
 * a test lives in the app object (connectType, stored serial parameters, radar mode), in sim and
 * in main, and unplug tears the link down after each test.
 */
package com.zenrevio.stj79;

import static com.zenrevio.stj79.RadarLink.allText;
import static com.zenrevio.stj79.RadarLink.clickText;
import static com.zenrevio.stj79.RadarLink.dialogView;
import static com.zenrevio.stj79.RadarLink.idle;
import static com.zenrevio.stj79.RadarLink.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.zenrevio.stj79.fragment.firmwareUpdate_PACKAGE;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The USB serial link against a simulated USB serial chip with the radar stand-in behind it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbDeviceSim.Chip.class)
public class UsbLinkTest {
    /**
     * The same application object the screens use, so tests read connectType, the stored serial
     * parameters and the radar version straight from it.
     */
    private final MyApp app = (MyApp) RuntimeEnvironment.getApplication();
    /**
     * Stays null in tests that never create a device; unplug checks for that.
     */
    private UsbDeviceSim sim;
    /**
     * Null until a test builds MainActivity; unplug uses it to tell whether there is a drawer to
     * disconnect from.
     */
    private MainActivity main;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Disconnect runs only while USB is the connection type, so tests that never connected or
     * already disconnected skip it. It runs before close because close clears
     * UsbDeviceSim.current, after which the Chip shadow neither records nor hands the connection
     * to the pump. close also interrupts the pump thread.
     */
    @After
    public void unplug() {
        if (main != null && app.connectType == MyApp.ConnectType.usb) drawer(R.id.disconnect);
        if (sim != null) sim.close();
    }

    /**
     * The port toolbar item and the serial-connect drawer item follow developer mode's usb switch:
     * hidden at start, shown when it is on, hidden again when it is off.
     */
    @Test
    public void usbSwitchShowsPortOptionAndSerialConnect() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        NavigationView nav = main.findViewById(R.id.nav_view);
        assertFalse(toolbar.getMenu().findItem(R.id.port).isVisible());
        assertFalse(nav.getMenu().findItem(R.id.serial_connet).isVisible());

        usbSwitch(true);
        assertTrue(toolbar.getMenu().findItem(R.id.port).isVisible());
        assertTrue(nav.getMenu().findItem(R.id.serial_connet).isVisible());
        main.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.port));
        // getNextStartedActivity gives the intent the port item fired, which must target the
        // serial-port screen.
        assertEquals(USBSacn.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        usbSwitch(false);
        assertFalse(toolbar.getMenu().findItem(R.id.port).isVisible());
        assertFalse(nav.getMenu().findItem(R.id.serial_connet).isVisible());
    }

    @Test
    public void serialScreenStoresChosenParametersAndInitRestoresDefaults() {
        // Arguments are list positions in each setting's dialog, not values; the stored array
        // below shows 1.5 stop bits kept as 3 and EVEN as 2.
        storeSerial(3, 2, 1, 2);                        // 9600, 7, 1.5, EVEN
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.Over), ShadowToast.getTextOfLatestToast());
        assertArrayEquals(new int[]{9600, 7, 3, 2}, app.getSerialPara());

        USBSacn screen = Robolectric.buildActivity(USBSacn.class).setup().get();
        assertEquals("9600 7 1.5 EVEN", serialTexts(screen));
        // Init_Para only resets the screen's four fields; the stored parameters stay at the
        // earlier values until Set_Serial is pressed.
        screen.findViewById(R.id.Init_Para).performClick();
        assertEquals("115200 8 1 NONE", serialTexts(screen));
        assertArrayEquals(new int[]{9600, 7, 3, 2}, app.getSerialPara());
        screen.findViewById(R.id.Set_Serial).performClick();
        // The defaults store as 115200 8 1 NONE = {115200, 8, 1, 0}, so 1 stop bit keeps code 1
        // while 1.5 used 3.
        assertArrayEquals(new int[]{115200, 8, 1, 0}, app.getSerialPara());
    }

    @Test
    public void serialConnectNeedsDeviceThenOpensPortWithStoredParameters() {
        // Positions 6, 3, 2, 1 give 57600 baud, 8 data bits, 2 stop bits, ODD parity.
        storeSerial(6, 3, 2, 1);                        // 57600, 8, 2, ODD
        sim = new UsbDeviceSim("60-3");
        app.setRadarMode(5);
        startMain();
        // With no device attached the connect shows Tips_Nothing_Serial and then the open error,
        // which is the latest toast, and the link stays disconnected.
        drawer(R.id.serial_connet);
        assertTrue(ShadowToast.showedToast(str(R.string.Tips_Nothing_Serial)));
        assertEquals(str(R.string.Tips_SerPort_open_Err), ShadowToast.getTextOfLatestToast());
        assertEquals(MyApp.ConnectType.disconnect, app.connectType);

        sim.attach();
        drawer(R.id.serial_connet);
        idleUntil(() -> app.connectType == MyApp.ConnectType.usb, 5000);
        // At this point the chip has seen exactly one event, the line coding with the stored
        // parameters and no bulk write yet. In CDC order it reads baud 57600, stop code 2 (2
        // bits), parity 1 (odd), 8 data bits.
        assertEquals(Collections.singletonList("line 57600 2 1 8"), sim.events());   // CDC: 2 stop bits = 2, odd = 1
        // A connected port shows a dialog with the version info and the device's product name, the
        // usb444 icon and an open message ending in the product name.
        String info = allText(dialogView());
        assertTrue(info, info.contains(str(R.string.VerInfo)) && info.contains("ProductName: " + UsbDeviceSim.PRODUCT));
        assertEquals(R.mipmap.usb444, connectStateIcon());
        assertEquals(str(R.string.Tips_SerPort_open) + ":" + UsbDeviceSim.PRODUCT, text(R.id.Message));

        // Connecting again while already connected only toasts Tips_conn.
        drawer(R.id.serial_connet);
        assertEquals(str(R.string.Tips_conn), ShadowToast.getTextOfLatestToast());
    }

    /**
     * claimedElsewhere makes Chip.claimInterface return false, so opening fails even though the
     * device is attached with permission. The app gives the same open-error toast and stays
     * disconnected.
     */
    @Test
    public void portThatCannotBeOpenedIsReportedAsNotOpen() {
        sim = new UsbDeviceSim("60-3");
        sim.attach();
        sim.claimedElsewhere = true;
        startMain();
        drawer(R.id.serial_connet);
        assertEquals(str(R.string.Tips_SerPort_open_Err), ShadowToast.getTextOfLatestToast());
        assertEquals(MyApp.ConnectType.disconnect, app.connectType);
    }

    @Test
    public void parameterSetAndListReadGoOverUsb() {
        connect("60-3", 5);
        // Lowers the shown upper distance one step, 1.0 to 0.9, before Set_UpDistance asks for
        // confirmation.
        click(R.id.Up_DisDown);                         // 1.0 -> 0.9
        click(R.id.Set_UpDistance);
        // Kept so the later wait can tell the parameters dialog apart from this confirmation
        // dialog.
        Dialog confirm = ShadowDialog.getLatestDialog();
        // Cleared so the success-toast wait cannot match a toast left from earlier.
        ShadowToast.reset();
        clickText(dialogView(), str(R.string.Set));
        idleUntil(() -> str(R.string.Tips_Set_Successful).equals(ShadowToast.getTextOfLatestToast()), 15000);
        // the first ok starts a read pass; its parameters dialog shows what the radar now holds
        idleUntil(() -> ShadowDialog.getLatestDialog() != confirm && allText(dialogView()).contains(str(R.string.RadarPara)), 15000);
        clickText(dialogView(), str(R.string.OK));
        // After OK the field still shows 0.9, the value the read pass brought back.
        assertEquals("0.9", text(R.id.Up_Distance));

        row(2);
        idleUntil(() -> text(R.id.Message).equals("1.1.5.2"), 5000);
    }

    @Test
    public void tiRollbackSendsBreakAtLowBaudThenBurnsOverUsb() throws Exception {
        // Model "79-3" with mode 3; the two switches below are set by building their screens and
        // checking them as a user would.
        connect("79-3", 3);
        specialSettings special = Robolectric.buildActivity(specialSettings.class).setup().get();
        ((Switch) special.findViewById(R.id.updateBakEN)).setChecked(true);
        developerMode dev = Robolectric.buildActivity(developerMode.class).setup().get();
        ((Switch) dev.findViewById(R.id.tiBootEn)).setChecked(true);
        idle();
        byte[] image = new byte[3056];
        // A pattern that differs between 256-byte blocks: i=1 gives 13, i=256 gives (3328 + 1) &
        // 0xFF = 1 instead of 0, so misplaced blocks would not compare equal.
        for (int i = 0; i < image.length; i++) image[i] = (byte) (i * 13 + i / 256);
        // The file RadarLink.sdk2File makes from image in the temporary folder is fed through the
        // firmware page's picker.
        pick(RadarLink.sdk2File(tmp.getRoot(), image));

        // The backup-update button shows a WarningBak dialog whose positive button starts the
        // burn. The wait then lasts up to 90 s, until the Select_Radar button reads Select again.
        main.findViewById(R.id.Update_Radar_Bak).performClick();
        idle();
        assertTrue(allText(dialogView()).contains(str(R.string.WarningBak)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> str(R.string.Select).contentEquals(((TextView) main.findViewById(R.id.Select_Radar)).getText()), 90000);

        // The burn counts as done when the Flash_Message log ends with UpdateOK and RadarSim holds
        // the image byte for byte.
        String log = ((TextView) main.findViewById(R.id.Flash_Message)).getText().toString().trim();
        assertTrue(log, log.endsWith(str(R.string.UpdateOK)));
        assertArrayEquals(image, sim.radar.tiImage());
        // the break: a zero byte at 300 baud, then the stored settings again (115200 8N1)
        List<String> events = sim.events();
        // The three events must be consecutive: 300 baud, 1 stop bit (code 0), no parity, 8 data
        // bits, then a single zero byte, then 115200 8N1 again. The > 0 test also requires
        // something before them, which the connect's own line coding provides.
        assertTrue(events.toString(), Collections.indexOfSubList(events,
                List.of("line 300 0 0 8", "write 00", "line 115200 0 0 8")) > 0);
    }

    @Test
    public void disconnectClosesPortAndSerialConnectOpensItAgain() {
        connect("60-3", 5);
        ShadowToast.reset();
        // Disconnect gives the disconnet1 icon and the close message, the chip's last event is the
        // interface release, and no Tips_Reboot_App toast is shown.
        drawer(R.id.disconnect);
        idleUntil(() -> app.connectType == MyApp.ConnectType.disconnect, 5000);
        assertEquals(R.mipmap.disconnet1, connectStateIcon());
        assertEquals(str(R.string.Tips_SerPort_Close), text(R.id.Message));
        List<String> events = sim.events();
        assertEquals("release", events.get(events.size() - 1));
        assertFalse(ShadowToast.showedToast(str(R.string.Tips_Reboot_App)));

        // the app reads on one thread: the new port's data arrives only if the old read loop ended
        drawer(R.id.serial_connet);
        // The same list read as in parameterSetAndListReadGoOverUsb must still get its answer on
        // the reopened port.
        idleUntil(() -> app.connectType == MyApp.ConnectType.usb, 5000);
        row(2);
        idleUntil(() -> text(R.id.Message).equals("1.1.5.2"), 5000);
    }

    /**
     * The device is created and attached before the drawer connect; without the attach the connect
     * fails as in serialConnectNeedsDeviceThenOpensPortWithStoredParameters. The radar mode is set
     * before MainActivity is built. The call returns once connectType is usb or the 5 s wait has
     * passed.
     */
    private void connect(String model, int radarMode) {
        sim = new UsbDeviceSim(model);
        sim.attach();
        app.setRadarMode(radarMode);
        startMain();
        drawer(R.id.serial_connet);
        idleUntil(() -> app.connectType == MyApp.ConnectType.usb, 5000);
    }

    private void startMain() {
        // The usb switch must be on or the serial-connect drawer item stays hidden.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        usbSwitch(true);
    }

    /** Developer mode's "usb" switch, as a user sets it. */
    private static void usbSwitch(boolean on) {
        // A new developerMode screen each call; setChecked reaches the switch's listener only when
        // the state changes, so asking for the state it already has does nothing.
        developerMode dev = Robolectric.buildActivity(developerMode.class).setup().get();
        ((Switch) dev.findViewById(R.id.usbEN)).setChecked(on);
        idle();
    }

    /** The serial-port screen: each setting's dialog with the item at the given index, then Set. */
    private static void storeSerial(int baud, int dataBits, int stopBits, int parity) {
        // Each choose opens one setting's dialog and confirms a position, and Set_Serial then
        // stores all four; the last idle lets the Over toast and the store finish.
        USBSacn screen = Robolectric.buildActivity(USBSacn.class).setup().get();
        choose(screen, R.id.BaudRate_Button, baud);
        choose(screen, R.id.DateBit_Button, dataBits);
        choose(screen, R.id.StopBit_Button, stopBits);
        choose(screen, R.id.PriBit_Button, parity);
        screen.findViewById(R.id.Set_Serial).performClick();
        idle();
    }

    private static void choose(USBSacn screen, int button, int index) {
        // The button opens a single-choice AlertDialog. The row view is made from the adapter just
        // to pass to performItemClick, and the positive button confirms the choice.
        screen.findViewById(button).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        list.performItemClick(list.getAdapter().getView(index, null, list), index, index);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static String serialTexts(USBSacn screen) {
        int[] ids = {R.id.BaudRate_Text, R.id.DateBit_Text, R.id.StopBit_Text, R.id.PriBit_Text};
        StringBuilder sb = new StringBuilder();
        // Joins the four field texts with one space between them and none in front, as in "9600 7
        // 1.5 EVEN".
        for (int id : ids) sb.append(sb.length() == 0 ? "" : " ").append(((TextView) screen.findViewById(id)).getText());
        return sb.toString();
    }

    private void drawer(int itemId) {
        NavigationView nav = main.findViewById(R.id.nav_view);
        // Calls the activity's handler directly; findItem also returns hidden items, so visibility
        // is not checked here.
        main.onNavigationItemSelected(nav.getMenu().findItem(itemId));
        idle();
    }

    private int connectStateIcon() {
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // The resource id the connectState icon was created from, compared by tests with R.mipmap
        // ids.
        return shadowOf(toolbar.getMenu().findItem(R.id.connectState).getIcon()).getCreatedFromResId();
    }

    private String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        main.findViewById(id).performClick();
        idle();
    }

    private void row(int position) {
        ListView list = main.findViewById(R.id.list);
        // Clicks the row at the given position of main's R.id.list, using a row view made from its
        // adapter.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    /** Firmware page: Select, folder "Root", then the picker's answer for the file. */
    private void pick(File file) {
        // Select opens a folder dialog; position 2 is the Root folder, confirmed with the positive
        // button.
        main.findViewById(R.id.Select_Radar).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Takes the picker intent off the started-activity queue without running it; the result is
        // handed in below instead.
        shadowOf(main).getNextStartedActivity();
        // Waits until getRadarVer is no longer 0, so the version request Select makes has been
        // answered before the file is handed over.
        idleUntil(() -> app.getRadarVer() != 0, 10000);   // the version Select asks for has come back
        Intent result = new Intent();
        // The picked file goes in a "paths" string list, under request code 3000 with RESULT_OK.
        result.putStringArrayListExtra("paths", new ArrayList<>(List.of(file.getPath())));
        // Every firmwareUpdate_PACKAGE fragment attached to main gets the result.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof firmwareUpdate_PACKAGE) f.onActivityResult(3000, Activity.RESULT_OK, result);
        }
        idle();
    }
}
