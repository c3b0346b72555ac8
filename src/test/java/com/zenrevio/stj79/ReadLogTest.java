/*
 * Robolectric tests of the log page. Most tests link to a 79-1 simulator, type start and end
 * indices, click Read_Log and wait for the ProgressDialog to close; the others use a bare
 * MainActivity with no link. They cover: the log tab appearing only after logging is switched on
 * in specialSettings, entries across index 32767/32768, lost-entry counting when no reply comes,
 * toasts for bad input, Cover versus Append saving into files/log.txt and showing it again,
 * sharing through FileProvider, an address pair that opens developerMode, and a recreated screen
 * leaving its old view untouched. entryStart builds the expected prefix of each entry line.
 */
package com.zenrevio.stj79;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

/** The log page (page 1): reading log entries from the radar stand-in, saving, showing and sharing them. */
@RunWith(RobolectricTestRunner.class)
public class ReadLogTest {
    /**
     * Upper bound in ms for a whole read to end, whether it succeeds or not.
     */
    private static final long READ_MS = 15000;
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void logTabReadsEntriesWithProgress() throws Exception {
        try (RadarLink link = RadarLink.connect("79-1", 1)) {
            BottomNavigationView nav = link.main.findViewById(R.id.bottom_navigation);
            assertFalse(nav.getMenu().findItem(R.id.bottom_menu_found).isVisible());
            specialSettings settings = Robolectric.buildActivity(specialSettings.class).setup().get();
            // The log tab is hidden until logEN is clicked in special settings; after speBack,
            // idling lets the change reach the bottom navigation.
            settings.findViewById(R.id.logEN).performClick();
            settings.findViewById(R.id.speBack).performClick();
            RadarLink.idle();
            assertTrue(nav.getMenu().findItem(R.id.bottom_menu_found).isVisible());
            nav.setSelectedItemId(R.id.bottom_menu_found);
            assertEquals(1, ((NoScrollViewPager) link.main.findViewById(R.id.view_pager)).getCurrentItem());

            // The end index is exclusive: 32773 − 32763 gives 10 entries, which matches the
            // progress maximum and the 10 lines checked below.
            ProgressDialog progress = startRead(link, "32763", "32773");  // indices cross 32767 / 32768
            assertTrue(progress.isShowing());
            assertEquals(10, progress.getMax());
            assertFalse(link.main.findViewById(R.id.Read_Log).isEnabled());
            RadarLink.idleUntil(() -> !progress.isShowing(), READ_MS);

            // trim drops the trailing break, and \R splits on any kind of line break.
            String[] lines = logText(link).trim().split("\\R");
            assertEquals(10, lines.length);
            for (int i = 0; i < 10; i++) assertTrue(lines[i], lines[i].startsWith(entryStart(32763 + i)));
            assertTrue(link.main.findViewById(R.id.Read_Log).isEnabled());
            // When the read ends, a dialog carrying the note text is showing; readAndSave fills
            // that same dialog.
            assertTrue(RadarLink.allText(RadarLink.dialogView()).contains(link.main.getString(R.string.note)));
        }
    }

    @Test
    public void silentRadarEndsReadAndCountsLostEntries() throws Exception {
        try (RadarLink link = RadarLink.connect("79-1", 1)) {
            // With the server stopped, no entry comes back; the read must still end within
            // READ_MS, toast DateLose with the 5 missing entries, leave the log empty and
            // re-enable the button.
            link.radar.close();
            ProgressDialog progress = startRead(link, "0", "5");
            RadarLink.idleUntil(() -> !progress.isShowing(), READ_MS);
            assertEquals(link.main.getString(R.string.DateLose) + ":5", ShadowToast.getTextOfLatestToast());
            assertEquals("", logText(link));
            assertTrue(link.main.findViewById(R.id.Read_Log).isEnabled());
        }
    }

    @Test
    public void badAddressesGiveToasts() throws Exception {
        try (RadarLink link = RadarLink.connect("79-1", 1)) {
            String format = link.main.getString(R.string.Invalid_Format);
            String range = link.main.getString(R.string.Input_Range) + ":0-65535";
            // Each case is start, end and expected toast: empty start, non-numeric start, end
            // above 65535, and start equal to end.
            String[][] cases = {{"", "10", format}, {"abc", "10", format}, {"0", "65536", range}, {"10", "10", format}};
            for (String[] c : cases) {
                ShadowToast.reset();
                clickRead(link, c[0], c[1]);
                assertEquals(c[0] + "/" + c[1], c[2], ShadowToast.getTextOfLatestToast());
                assertTrue(link.main.findViewById(R.id.Read_Log).isEnabled());
            }
            // Checked after every case: the latest dialog is not a ProgressDialog, so none of them
            // started a read.
            assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        }
    }

    @Test
    public void coverReplacesAppendAddsAndSavedLogShows() throws Exception {
        try (RadarLink link = RadarLink.connect("79-1", 1)) {
            link.main.findViewById(R.id.Ser).performClick();
            // Ser with no saved file only toasts NoFiles.
            assertEquals(link.main.getString(R.string.NoFiles), ShadowToast.getTextOfLatestToast());

            readAndSave(link, "0", "3", "first", R.string.Cover);
            assertEquals(link.main.getString(R.string.CoverSave), ShadowToast.getTextOfLatestToast());
            String first = savedLog();
            String[] lines = first.split("\\R");
            // Cover of 0..3 writes 5 lines: a save timestamp with two spaces between date and
            // time, the note, and entries 0, 1 and 2.
            assertEquals(5, lines.length);
            assertTrue(lines[0], lines[0].matches("\\d{4}-\\d\\d-\\d\\d  \\d\\d:\\d\\d:\\d\\d"));
            assertEquals("first", lines[1]);
            assertTrue(lines[2].startsWith(entryStart(0)) && lines[4].startsWith(entryStart(2)));

            readAndSave(link, "7", "9", "second", R.string.Cover);
            String second = savedLog();
            // The second Cover, of 7..9, gives timestamp, note and entries 7 and 8, 4 lines in
            // all, and replaces the first save entirely.
            assertEquals(4, second.split("\\R").length);
            assertTrue(second.contains(entryStart(8)) && !second.contains("first"));

            readAndSave(link, "0", "3", "third", R.string.Append);
            assertEquals(link.main.getString(R.string.AppendSave), ShadowToast.getTextOfLatestToast());
            String both = savedLog();
            // Append keeps the previous file as an exact prefix and adds the same 5-line block
            // shape after it.
            assertTrue(both.startsWith(second));
            String[] added = both.substring(second.length()).split("\\R");
            assertEquals(5, added.length);
            assertEquals("third", added[1]);
            assertTrue(added[2].startsWith(entryStart(0)) && added[4].startsWith(entryStart(2)));

            // Clearing the view and clicking Ser must reload the file verbatim and toast Over.
            logView(link).setText("");
            link.main.findViewById(R.id.Ser).performClick();
            assertEquals(both, logText(link));
            assertEquals(link.main.getString(R.string.Over), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void shareOffersSavedLogThroughFileProvider() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Each getNextStartedActivity call removes one recorded start, so the loop drains the
        // queue.
        while (shadowOf(main).getNextStartedActivity() != null) { /* drop the start-up permission request */ }
        main.findViewById(R.id.Share).performClick();
        assertEquals(main.getString(R.string.NoFiles), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(main).getNextStartedActivity());

        // Writes log.txt in the app's private files directory, the same file savedLog reads and
        // Share offers.
        try (FileOutputStream out = app.openFileOutput("log.txt", Context.MODE_PRIVATE)) {
            out.write("saved log\n".getBytes(StandardCharsets.UTF_8));
        }
        main.findViewById(R.id.Share).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertNotNull(uri);
        assertEquals("content", uri.getScheme());
        assertEquals("com.zenrevio.stj79.fileprovider", uri.getAuthority());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The shared URI must equal the one FileProvider builds for that file under the same
        // authority.
        assertEquals(FileProvider.getUriForFile(app, "com.zenrevio.stj79.fileprovider", new File(app.getFilesDir(), "log.txt")), uri);
    }

    @Test
    public void addressPairOpensDeveloperMode() throws Exception {
        try (RadarLink link = RadarLink.connect("79-1", 1)) {
            while (shadowOf(link.main).getNextStartedActivity() != null) { /* drop earlier starts */ }
            // This pair starts developerMode instead of a read, so no ProgressDialog appears.
            clickRead(link, "632456", "173");
            Intent started = shadowOf(link.main).getNextStartedActivity();
            assertNotNull(started);
            assertEquals(developerMode.class.getName(), started.getComponent().getClassName());
            assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        }
    }

    @Test
    public void readWithoutLinkAsksForWifiOnce() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Resetting makes the count below cover only this click, which must give exactly one
        // toast.
        ShadowToast.reset();
        ((EditText) main.findViewById(R.id.Start_Addr)).setText("0");
        ((EditText) main.findViewById(R.id.End_Addr)).setText("10");
        main.findViewById(R.id.Read_Log).performClick();
        RadarLink.idle();
        assertEquals(main.getString(R.string.Tips_Click_To_WiFi), ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    @Test
    public void recreatedScreenLeavesOldLogPageAlone() {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        TextView old = screen.get().findViewById(R.id.Log_Message);
        // recreate replaces the activity; the RADAR_LOG broadcast must reach only the new
        // Log_Message view, which gets "entry" plus the line separator, while the old view stays
        // empty.
        screen.recreate();
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("udpRcvMsg").setFlags(messageType.RADAR_LOG).putExtra("udpRcvMsg", "entry"));
        RadarLink.idle();
        assertEquals("", old.getText().toString());
        assertEquals("entry" + System.lineSeparator(), ((TextView) screen.get().findViewById(R.id.Log_Message)).getText().toString());
    }

    private static void clickRead(RadarLink link, String start, String end) {
        ((EditText) link.main.findViewById(R.id.Start_Addr)).setText(start);
        ((EditText) link.main.findViewById(R.id.End_Addr)).setText(end);
        link.main.findViewById(R.id.Read_Log).performClick();
        // Runs the looper once and does not wait for the read to end.
        RadarLink.idle();
    }

    private static ProgressDialog startRead(RadarLink link, String start, String end) {
        clickRead(link, start, end);
        // Expects the latest dialog to be the read's ProgressDialog; otherwise the cast throws.
        return (ProgressDialog) ShadowDialog.getLatestDialog();
    }

    /** Reads, types the note, OK, then Cover or Append in the save dialog. */
    private static void readAndSave(RadarLink link, String start, String end, String note, int saveButton) {
        ProgressDialog progress = startRead(link, start, end);
        RadarLink.idleUntil(() -> !progress.isShowing(), READ_MS);
        // After the read, the note prompt is the latest dialog; findEdit fills its first EditText,
        // OK opens the save dialog, and saveButton chooses Cover or Append.
        View noteDialog = RadarLink.dialogView();
        RadarLink.findEdit(noteDialog).setText(note);
        RadarLink.clickText(noteDialog, link.main.getString(R.string.OK));
        RadarLink.clickText(RadarLink.dialogView(), link.main.getString(saveButton));
    }

    private static TextView logView(RadarLink link) {
        return link.main.findViewById(R.id.Log_Message);
    }

    private static String logText(RadarLink link) {
        return logView(link).getText().toString();
    }

    private String savedLog() throws Exception {
        // Reads files/log.txt as UTF-8 and throws if no save has made it yet.
        return new String(Files.readAllBytes(new File(app.getFilesDir(), "log.txt").toPath()), StandardCharsets.UTF_8);
    }

    /** "ccccc yyyy-MM-dd HH:mm:ss-mmm " of the stand-in's entry idx (its time base 2024-05-01 plus idx seconds). */
    private static String entryStart(int idx) {
        // The expected time is a fixed base in the system zone plus a constant offset plus idx
        // seconds, formatted without millis.
        String time = LocalDateTime.of(2018, 1, 1, 0, 0).atZone(ZoneId.systemDefault())
                .plusSeconds(199_843_200L + idx).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        // The index is zero-padded to 5 digits and the millis field is idx % 200 padded to 3
        // digits, followed by a space; for example idx 32763 gives "32763 <time>-163 ".
        return String.format("%05d %s-%03d ", idx, time, idx % 200);
    }
}
