/*
 * Tests the main screen's firmware page over a RadarSim radar in mode 3. It picks a .bin file
 * through the folder dialog and the LFilePicker screen, loads plain images or multi-image
 * packages, runs the update and compares the bytes the simulation stored. pick drives Select, the
 * folder choice and the picker. finished polls the Select button's text to tell when a run has
 * ended, and log reads the page's message view. pattern, padded and packageFile build the inputs
 * and expected images, and makeDownloads prepares the Download folder before each test.
 */
package com.zenrevio.stj79;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.leon.lfilepickerlibrary.ui.LFilePickerActivity;
import com.zenrevio.stj79.fragment.firmwareUpdate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** Firmware page (page 2, firmwareUpdate_PACKAGE) over the Wi-Fi link to the radar stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {
    /**
     * Upper bound in milliseconds for waits on a whole update run.
     */
    private static final long RUN_MS = 60000;

    /** The user's firmware folder in external storage. */
    private File downloads;

    @Before
    public void makeDownloads() {
        downloads = new File(Environment.getExternalStorageDirectory(), "Download");
        // mkdirs returns false when the folder already exists, so this also asserts that the test
        // starts without it.
        assertTrue(downloads.mkdirs());
    }

    @Test
    public void selectAsksVersionThenOpensPickerInChosenFolder() throws Exception {
        try (RadarLink link = RadarLink.connect("79-3", 3)) {
            // Counts the commands already received, so only those sent from here on are checked at
            // the end.
            int before = link.radar.getSim().received().size();
            String[] starts = {"/storage/emulated/0/tencent/MicroMsg/Download",
                    "/storage/emulated/0/Android/data/com.tencent.mm/MicroMsg/Download",
                    "/storage/emulated/0",
                    "/storage/emulated/0/Android/data/com.tencent.mobileqq/Tencent/QQfile_recv/"};
            for (int folder = 0; folder < starts.length; folder++) {
                link.main.findViewById(R.id.Select_Radar).performClick();
                RadarLink.idle();
                AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
                ListView list = dialog.getListView();
                // The folder dialog's fixed entries: position 0 ends with 1, position 2 is the
                // root directory, and position 3 is a short plain label.
                assertEquals(link.main.getString(R.string.WeChatDirectory) + "1", list.getAdapter().getItem(0));
                assertEquals(link.main.getString(R.string.RootDirectory), list.getAdapter().getItem(2));
                assertEquals("QQ", list.getAdapter().getItem(3));
                // Clicking a row view of the dialog's list selects that folder, and the positive
                // button then starts the picker.
                list.performItemClick(list.getAdapter().getView(folder, null, list), folder, folder);
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                RadarLink.idle();

                Intent picker = shadowOf(link.main).getNextStartedActivity();
                assertEquals(LFilePickerActivity.class.getName(), picker.getComponent().getClassName());
                assertEquals(starts[folder], picker.getStringExtra(LFilePickerActivity.EXTRA_START_PATH));
                // The picker must start in the chosen folder and list only .bin files.
                assertArrayEquals(new String[]{".bin"}, picker.getStringArrayExtra(LFilePickerActivity.EXTRA_FILTER));
            }
            // Select also asks the radar for its version. The test waits until the app holds 1152
            // and checks that command 0x10 was among the new commands.
            RadarLink.idleUntil(() -> link.app.getRadarVer() == 1152, 5000);
            List<Integer> received = link.radar.getSim().received();
            assertTrue(received.subList(before, received.size()).contains(0x10));
        }
    }

    @Test
    public void sdk2FirmwareLoadsAndUpdatesThroughSecondBootloader() throws Exception {
        try (RadarLink link = RadarLink.connect("79-3", 3)) {
            byte[] image = pattern(3056, 7);
            // The label gives the loaded file's size in kilobytes: 3072 bytes read as 3.0K.
            pick(link, RadarLink.sdk2File(downloads, image));  // 16 + 3056 = 3072 bytes
            assertEquals(link.main.getString(R.string.FwLoaded) + "3.0K", selectButton(link).getText().toString());

            // A one-element array lets the lambda keep the progress dialog while it is showing.
            // The test later checks that the dialog was dismissed.
            ProgressDialog[] progress = new ProgressDialog[1];
            link.main.findViewById(R.id.Update_Radar).performClick();
            RadarLink.idleUntil(() -> {
                Dialog d = ShadowDialog.getLatestDialog();
                if (d instanceof ProgressDialog && d.isShowing()) progress[0] = (ProgressDialog) d;
                return finished(link);
            }, RUN_MS);

            // Progress counts image bytes, 3056, not the 3072-byte file or the padded image.
            assertEquals(image.length, progress[0].getMax());
            assertEquals(image.length, progress[0].getProgress());
            assertFalse(progress[0].isShowing());
            assertTrue(log(link), log(link).endsWith(link.main.getString(R.string.UpdateOK)));
            // The simulation must hold the image padded to three 1024-byte chunks: the 3056 bytes
            // plus 16 FF bytes.
            assertArrayEquals(padded(image, 3 * 1024), link.radar.getSim().firmwareImage());
        }
    }

    @Test
    public void packageForOtherModelIsRefusedAndOwnPackageSendsImageForRadarVersion() throws Exception {
        try (RadarLink link = RadarLink.connect("79-3", 3)) {
            // The steps differ between the three images, so the stored image shows which one was
            // sent.
            byte[][] images = {pattern(500, 3), pattern(500, 5), pattern(2648, 11)};
            pick(link, packageFile("-02", images));
            // A package for another model is refused on load: the log reports the mismatch, the
            // button keeps its plain text, and Update only asks for a file by toast.
            assertTrue(log(link), log(link).contains("固件为_60_3，与界面_79_3不匹配"));
            assertEquals(link.main.getString(R.string.Select), selectButton(link).getText().toString());
            link.main.findViewById(R.id.Update_Radar).performClick();
            RadarLink.idle();
            assertEquals(link.main.getString(R.string.SelectFw), ShadowToast.getTextOfLatestToast());
            // Command 0xAC never reached the simulation, so nothing of the refused package was
            // sent.
            assertFalse(link.radar.getSim().received().contains(0xAC));

            pick(link, packageFile("-01", images));  // 64 + 3 * 128 + 3648 = 4096 bytes
            // 4096 bytes read as 4.0K.
            assertEquals(link.main.getString(R.string.FwLoaded) + "4.0K", selectButton(link).getText().toString());
            link.main.findViewById(R.id.Update_Radar).performClick();
            RadarLink.idleUntil(() -> finished(link), RUN_MS);

            assertTrue(log(link), log(link).endsWith(link.main.getString(R.string.UpdateOK)));
            // radar version 1152 (thousands digit 1) takes the third image of a 79-3 package
            assertArrayEquals(padded(images[2], 3 * 1024), link.radar.getSim().firmwareImage());
        }
    }

    @Test
    public void missingChunkAnswerShowsWriteTimeoutAndLeavesBurnMode() throws Exception {
        try (RadarLink link = RadarLink.connect("79-3", 3)) {
            pick(link, RadarLink.sdk2File(downloads, pattern(3056, 7)));
            // The simulation stops answering command 0xA4 for the rest of the test, so no chunk
            // ever gets a reply.
            link.radar.getSim().dropAnswers(0xA4, Integer.MAX_VALUE);
            link.main.findViewById(R.id.Update_Radar).performClick();
            // Waits both for the Select text to return and for the latest dialog to close.
            RadarLink.idleUntil(() -> finished(link) && !ShadowDialog.getLatestDialog().isShowing(), RUN_MS);

            // WriteOutTime is followed by the number 1, joined as text.
            assertTrue(log(link), log(link).contains(link.main.getString(R.string.WriteOutTime) + 1));
            // After the timeout the page still leaves burn mode. The log ends with ExitOK, 0xA6
            // never went out, and 0xA2 is the last command received.
            assertTrue(log(link), log(link).endsWith(link.main.getString(R.string.ExitOK)));
            List<Integer> received = link.radar.getSim().received();
            assertFalse(received.contains(0xA6));
            assertEquals(0xA2, (int) received.get(received.size() - 1));
        }
    }

    @Test
    public void rollbackRunsTiBootloaderWithSwitchAndRefusesWrongKey() throws Exception {
        try (RadarLink link = RadarLink.connect("79-3", 3)) {
            // Turning updateBakEN on in special settings makes the rollback controls visible on
            // the main screen once idled.
            specialSettings special = Robolectric.buildActivity(specialSettings.class).setup().get();
            ((Switch) special.findViewById(R.id.updateBakEN)).setChecked(true);
            RadarLink.idle();
            assertEquals(View.VISIBLE, link.main.findViewById(R.id.updateBakLayout).getVisibility());
            byte[] image = pattern(3056, 13);
            pick(link, RadarLink.sdk2File(downloads, image));

            // With tiBootEn off, rollback first asks for a SHA-256 key. "0000" is refused with
            // codeErr, and command 0xF0 never goes out.
            tiBootSwitch(false);
            link.main.findViewById(R.id.Update_Radar_Bak).performClick();
            RadarLink.idle();
            AlertDialog key = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(RadarLink.allText(RadarLink.dialogView()).contains(link.main.getString(R.string.InputSHA256)));
            RadarLink.findEdit(RadarLink.dialogView()).setText("0000");
            key.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            RadarLink.idle();
            assertEquals(link.main.getString(R.string.codeErr), ShadowToast.getTextOfLatestToast());
            assertFalse(link.radar.getSim().received().contains(0xF0));

            // With tiBootEn on, the key step is skipped and a warning dialog is confirmed instead.
            tiBootSwitch(true);
            link.main.findViewById(R.id.Update_Radar_Bak).performClick();
            RadarLink.idle();
            assertTrue(RadarLink.allText(RadarLink.dialogView()).contains(link.main.getString(R.string.WarningBak)));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            RadarLink.idleUntil(() -> finished(link), RUN_MS);

            assertTrue(log(link), log(link).endsWith(link.main.getString(R.string.UpdateOK)));
            // tiImage is compared with the picked image as it is, with no FF padding.
            assertArrayEquals(image, link.radar.getSim().tiImage());
        }
    }

    @Test
    public void recreatedScreenLeavesOldFirmwarePageAlone() {
        // The old page's log must stay empty after recreation, so a message reaches only the
        // current view.
        assertEquals("", oldLogAfterRecreate(Robolectric.buildActivity(MainActivity.class).setup()));
    }

    @Test
    public void recreatedSingleImagePageLeavesItsOldViewAlone() {
        Robolectric.buildActivity(MainActivity.class).setup();  // the page takes MainActivity.context
        // A plain FragmentActivity hosts the firmwareUpdate fragment alone. commitNow attaches it
        // at once, so its view can be found straight away.
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, new firmwareUpdate()).commitNow();
        assertEquals("", oldLogAfterRecreate(host));
    }

    /** After the screen is recreated (as on rotation) a log line is sent; returns the old page's log. */
    private static String oldLogAfterRecreate(ActivityController<? extends FragmentActivity> screen) {
        // The old view is kept before recreate. Afterwards, findViewById on the recreated activity
        // returns the new page's view.
        TextView old = screen.get().findViewById(R.id.Flash_Message);
        screen.recreate();
        // The message type travels in the intent's flags, and the text travels under the
        // "udpRcvMsg" extra, the same name as the action.
        LocalBroadcastManager.getInstance(screen.get()).sendBroadcast(new Intent("udpRcvMsg").setFlags(messageType.SHOW_UPDATE_MESSAGE).putExtra("udpRcvMsg", "line"));
        RadarLink.idle();
        // The new view ends with the line and the platform line separator, so the broadcast was
        // handled. The caller then checks that the old view got nothing.
        assertTrue(((TextView) screen.get().findViewById(R.id.Flash_Message)).getText().toString().endsWith("line" + System.lineSeparator()));
        return old.getText().toString();
    }

    /**
     * Select → folder "Root" → in the picker, up from the start folder (or the nearest existing
     * one above it) and down to the file, tapped; its answer goes back to the page.
     */
    private void pick(RadarLink link, File file) {
        // Counts the commands received before Select, so the wait below sees only what this Select
        // triggers.
        int before = link.radar.getSim().received().size();
        link.main.findViewById(R.id.Select_Radar).performClick();
        RadarLink.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        // Position 2 is the root-directory entry of the folder dialog.
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        RadarLink.idle();
        Intent request = shadowOf(link.main).getNextStartedActivity();
        // the version the page asks for on Select has come back
        RadarLink.idleUntil(() -> {
            List<Integer> received = link.radar.getSim().received();
            return received.subList(before, received.size()).contains(0x10) && link.app.getRadarVer() != 0;
        }, 5000);
        // The file is handed to the picker only after the app holds a nonzero radar version.
        RadarLink.browsePicker(link.main, request, file);
    }

    /** The page has left the update: the Select button is back to its plain text. */
    private static boolean finished(RadarLink link) {
        // contentEquals compares characters with the button's CharSequence, whatever type that
        // text is.
        return link.main.getString(R.string.Select).contentEquals(selectButton(link).getText());
    }

    private static TextView selectButton(RadarLink link) {
        return link.main.findViewById(R.id.Select_Radar);
    }

    private static String log(RadarLink link) {
        // trim drops trailing line breaks, so endsWith checks the last message itself.
        return ((TextView) link.main.findViewById(R.id.Flash_Message)).getText().toString().trim();
    }

    /** Developer mode's "tiBootEn" switch, as a user sets it. */
    private static void tiBootSwitch(boolean on) {
        // Builds a new developerMode screen each time and sets the switch directly.
        developerMode dev = Robolectric.buildActivity(developerMode.class).setup().get();
        ((Switch) dev.findViewById(R.id.tiBootEn)).setChecked(on);
    }

    private static byte[] pattern(int n, int step) {
        byte[] b = new byte[n];
        // Each byte is i * step plus i / 256, cut to 8 bits. For example, with step 7, i = 300
        // gives 2100 + 1 = 2101, stored as 53. The i / 256 term shifts each 256-byte block, so a
        // block written at the wrong offset does not match.
        for (int i = 0; i < n; i++) b[i] = (byte) (i * step + i / 256);
        return b;
    }

    /** The image as the radar gets it: filled with FF up to whole 1024-byte chunks. */
    private static byte[] padded(byte[] image, int length) {
        // copyOf zero-fills past the image, and the fill turns those bytes into 0xFF. A 3056-byte
        // image padded to 3072 gets 16 FF bytes, and a 2648-byte image gets 424.
        byte[] b = Arrays.copyOf(image, length);
        Arrays.fill(b, image.length, length, (byte) 0xFF);
        return b;
    }

    /** PACKAGE V1001 file for a model ("-01" 79-3, "-02" 60-3), not forced, one 128-byte sub-header per image. */
    private File packageFile(String model, byte[][] images) throws IOException {
        // The 64-byte header starts zero-filled. The ASCII tag and then the sizes are written from
        // its start, little-endian.
        ByteBuffer head = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
        // For three images and "-01" the tag reads PACKAGE1001-01-03-00, 20 bytes.
        head.put(("PACKAGE1001" + model + String.format("-%02d", images.length) + "-00").getBytes(StandardCharsets.US_ASCII));
        // Each size includes its 128-byte sub-header: 128 + 500 = 628 for the first image.
        for (byte[] image : images) head.putInt(128 + image.length);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(head.array());
        for (byte[] image : images) {
            // A zero-filled sub-header, then the image bytes.
            out.write(new byte[128]);
            out.write(image);
        }
        return write("package" + model + ".bin", out.toByteArray());
    }

    private File write(String name, byte[] bytes) throws IOException {
        File f = new File(downloads, name);
        // Files.write creates the file or truncates an existing one.
        Files.write(f.toPath(), bytes);
        return f;
    }
}
