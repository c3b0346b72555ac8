/*
 * Tests the point-cloud collection screen. With a RadarLink to a "79-1" radar, Start makes 0x97
 * frames arrive as one line each in pointCloudDataTv, and the progress bar counts those lines
 * until Stop. Save writes the view to pointCloudData.txt in the app's files directory under a
 * timestamp and a note, with Cover replacing the file and Append adding to it; Search shows the
 * file and Share offers it through FileProvider. Helpers take fixed steps: open drains earlier
 * starts before picking the menu item, collect starts, waits and stops, and save walks the note
 * and Cover/Append dialogs.
 */
package com.zenrevio.stj79;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Point-cloud collection (options menu "Collect data"): the stand-in sends 0x97 frames while collection is on. */
@RunWith(RobolectricTestRunner.class)
public class CollectDataTest {
    /** The stand-in's first 0x97 frame after a start: three points "x y speed ". */
    private static final String FIRST_LINE = "-2.0 3.0 2.5 -1.0 4.5 1.9 0.0 6.0 1.3 ";
    /**
     * Application context, used for the files directory, openFileOutput and the local broadcast.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void startFillsPointsAndProgressStopEndsIt() throws Exception {
        // try-with-resources closes the link at the end even when an assertion fails.
        try (RadarLink link = RadarLink.connect("79-1", 1)) {
            CollectData screen = open(link);
            TextView points = screen.findViewById(R.id.pointCloudDataTv);
            ProgressBar bar = screen.findViewById(R.id.receiveDataPB);
            screen.findViewById(R.id.startCollectDataIB).performClick();
            // Five lines is enough to see a first frame of three points and a next one of four.
            RadarLink.idleUntil(() -> lines(points).length >= 5, 5000);
            screen.findViewById(R.id.stopCollectDataIB).performClick();
            waitMs(400);  // frames already on the way
            String[] got = lines(points);
            assertEquals(FIRST_LINE, got[0]);
            assertEquals(4 * 3, got[1].split(" ").length);  // the next frame has four points
            // The progress bar counts lines, so it must equal the lines shown after Stop.
            assertEquals(got.length, bar.getProgress());

            // Another half second with no new line proves Stop ended the stream, not just the
            // display.
            waitMs(500);
            assertEquals(got.length, lines(points).length);
            screen.findViewById(R.id.startCollectDataIB).performClick();  // a new start clears the view first
            RadarLink.idle();
            assertEquals("", points.getText().toString());
            RadarLink.idleUntil(() -> lines(points).length >= 1, 5000);
            // Stops again so the radar is not left sending when the link closes.
            screen.findViewById(R.id.stopCollectDataIB).performClick();
        }
    }

    @Test
    public void saveCoverAppendAndShowSaved() throws Exception {
        try (RadarLink link = RadarLink.connect("79-1", 1)) {
            CollectData screen = open(link);
            TextView points = screen.findViewById(R.id.pointCloudDataTv);

            // Two lines collected for a first save that covers the file.
            String first = collect(screen, 2);
            save(screen, "first", R.string.Cover);
            assertEquals(screen.getString(R.string.CoverSave), ShadowToast.getTextOfLatestToast());
            // A successful save empties the view, which is why the next Save finds nothing.
            assertEquals("", points.getText().toString());
            String saved = savedFile();
            // Limit 3 keeps the collected text whole in head[2] even though it spans several
            // lines.
            String[] head = saved.split("\\R", 3);
            // Timestamp line: date, two spaces, then time.
            assertTrue(head[0], head[0].matches("\\d{4}-\\d\\d-\\d\\d  \\d\\d:\\d\\d:\\d\\d"));
            assertEquals("first", head[1]);
            assertEquals(first, head[2]);

            screen.findViewById(R.id.saveCollectDataIB).performClick();  // nothing new to save
            assertEquals(screen.getString(R.string.NoFiles), ShadowToast.getTextOfLatestToast());

            String second = collect(screen, 3);
            save(screen, "second", R.string.Append);
            assertEquals(screen.getString(R.string.AppendSave), ShadowToast.getTextOfLatestToast());
            String both = savedFile();
            // Append keeps the earlier content as a prefix; the remainder splits into timestamp,
            // note and points.
            assertTrue(both.startsWith(saved));
            String[] added = both.substring(saved.length()).split("\\R", 3);
            assertEquals("second", added[1]);
            assertEquals(second, added[2]);

            screen.findViewById(R.id.searchCollectDataIB).performClick();
            // Search shows the whole file, so the view holds both saves.
            assertEquals(both, points.getText().toString());
            assertEquals(screen.getString(R.string.Over), ShadowToast.getTextOfLatestToast());
            // Text shown by Search is not counted as new data, so Save refuses.
            screen.findViewById(R.id.saveCollectDataIB).performClick();  // shown file is not saved again
            assertEquals(screen.getString(R.string.NoFiles), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void shareOffersShownFileThroughFileProvider() throws Exception {
        // Writes the file directly, so Share has something to offer with no link.
        try (FileOutputStream out = app.openFileOutput("pointCloudData.txt", Context.MODE_PRIVATE)) {
            out.write("saved points\n".getBytes(StandardCharsets.UTF_8));
        }
        CollectData screen = Robolectric.buildActivity(CollectData.class).setup().get();
        // Share needs the file to be shown first; before Search it only toasts and starts nothing.
        screen.findViewById(R.id.shareCollectDataIB).performClick();  // not shown yet
        assertEquals(screen.getString(R.string.NoFiles), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());

        screen.findViewById(R.id.searchCollectDataIB).performClick();
        screen.findViewById(R.id.shareCollectDataIB).performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Read permission must be granted, or the receiving app can't open the content URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.zenrevio.stj79.fileprovider", uri.getAuthority());
        // Built from the same authority and file, so any other path or authority fails the
        // equality.
        assertEquals(FileProvider.getUriForFile(app, "com.zenrevio.stj79.fileprovider",
                new File(app.getFilesDir(), "pointCloudData.txt")), uri);
    }

    @Test
    public void withoutLinkOrFileEveryButtonRefuses() {
        CollectData screen = Robolectric.buildActivity(CollectData.class).setup().get();
        int[] linkButtons = {R.id.startCollectDataIB, R.id.stopCollectDataIB};
        // Resets toasts before each click so every assertion sees that button's toast and not the
        // previous one.
        for (int id : linkButtons) {
            ShadowToast.reset();
            screen.findViewById(id).performClick();
            assertEquals(screen.getString(R.string.Tips_Click_To_WiFi), ShadowToast.getTextOfLatestToast());
        }
        int[] fileButtons = {R.id.saveCollectDataIB, R.id.searchCollectDataIB, R.id.shareCollectDataIB};
        for (int id : fileButtons) {
            ShadowToast.reset();
            screen.findViewById(id).performClick();
            assertEquals(screen.getString(R.string.NoFiles), ShadowToast.getTextOfLatestToast());
        }
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals("", ((TextView) screen.findViewById(R.id.pointCloudDataTv)).getText().toString());
    }

    @Test
    public void closedScreenTakesNoMorePoints() {
        ActivityController<CollectData> screen = Robolectric.buildActivity(CollectData.class).setup();
        screen.pause().stop().destroy();
        // The message type travels in the intent's flags; a destroyed screen must not react.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("udpRcvMsg").setFlags(messageType.ONE_HUNDRED_POINT_CLOUD).putExtra("udpRcvMsg", ""));
        RadarLink.idle();
        // Progress still 0 shows the destroyed screen no longer receives these broadcasts.
        assertEquals(0, ((ProgressBar) screen.get().findViewById(R.id.receiveDataPB)).getProgress());
    }

    /** Options menu "Collect data", as on the main screen. */
    private static CollectData open(RadarLink link) {
        // Empties the queue so StartAppTest.next finds the start caused by this selection.
        while (shadowOf(link.main).getNextStartedActivity() != null) { /* drop earlier starts */ }
        Toolbar toolbar = link.main.findViewById(R.id.toolbar);
        // Calls the handler with the real toolbar menu item rather than opening the menu.
        link.main.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.data));
        return StartAppTest.next(link.main, CollectData.class);
    }

    /** Start, wait for at least n lines, stop; returns the view's text once no more frames come. */
    private static String collect(CollectData screen, int n) {
        TextView points = screen.findViewById(R.id.pointCloudDataTv);
        screen.findViewById(R.id.startCollectDataIB).performClick();
        RadarLink.idleUntil(() -> lines(points).length >= n, 5000);
        screen.findViewById(R.id.stopCollectDataIB).performClick();
        // Waits out frames already on the way, so the returned text is final.
        waitMs(400);
        return points.getText().toString();
    }

    /** Save, type the note, OK, then Cover or Append. */
    private static void save(CollectData screen, String note, int button) {
        screen.findViewById(R.id.saveCollectDataIB).performClick();
        RadarLink.idle();
        View noteDialog = RadarLink.dialogView();
        RadarLink.findEdit(noteDialog).setText(note);
        // OK closes the note dialog; the next dialog offers Cover or Append.
        RadarLink.clickText(noteDialog, screen.getString(R.string.OK));
        RadarLink.clickText(RadarLink.dialogView(), screen.getString(button));
    }

    private static String[] lines(TextView view) {
        String text = view.getText().toString();
        // Empty text gives zero lines; split would return one empty string instead.
        return text.isEmpty() ? new String[0] : text.split("\\R");
    }

    private static void waitMs(long ms) {
        long end = System.currentTimeMillis() + ms;
        // The timeout exceeds the wait by 5000 so idleUntil never gives up before the clock
        // reaches end.
        RadarLink.idleUntil(() -> System.currentTimeMillis() >= end, ms + 5000);
    }

    private String savedFile() throws Exception {
        // Reads the saved file as UTF-8, the charset the tests use for their own writes.
        return new String(Files.readAllBytes(new File(app.getFilesDir(), "pointCloudData.txt").toPath()), StandardCharsets.UTF_8);
    }
}
