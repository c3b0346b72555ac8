/*
 * Drives the app's screens under Robolectric and checks what the user sees and which activity
 * starts next. Document links on the licence and splash screens, and the Help menu item, each
 * start pdfView. showsDocument then builds that pdfView from the captured intent and checks its
 * title and the asset copied to the cache. NoPagesPdfRenderer replaces the platform renderer so
 * that setup can finish. The About test clicks list rows 1 to 5. The Wi-Fi tests load
 * ShadowWifiManager with scan results, run a scan, and read back which network was configured and
 * enabled.
 */
package com.zenrevio.stj79;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.pdf.PdfRenderer;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.ParcelFileDescriptor;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zenrevio.stj79.licence.SoftwareLicenceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/** Documents (licence and splash links, help), About, and the Wi-Fi scan screen. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Robolectric has no PDF renderer: the platform's PdfRenderer fails in its constructor
     * (ParcelFileDescriptor.detachFd reaches Android-only FileDescriptor methods). This one only
     * refuses a file that is not a PDF, as the platform does, and renders no pages.
     */
    @Implements(PdfRenderer.class)
    public static class NoPagesPdfRenderer {
        /**
         * Runs in place of the platform constructor. It reads up to five bytes from the descriptor
         * and throws IOException unless it got all five and they spell the PDF header, so a
         * non-PDF file still reaches the app's failure path. A short read, such as a 3-byte file,
         * also throws.
         */
        @Implementation
        protected void __constructor__(ParcelFileDescriptor fd) throws IOException {
            byte[] head = new byte[5];
            int n = new FileInputStream(fd.getFileDescriptor()).read(head);
            if (n != 5 || !"%PDF-".equals(new String(head, StandardCharsets.US_ASCII))) throw new IOException("not a PDF");
        }

        /**
         * Reporting zero pages means no page is ever opened, so nothing beyond this shadow is
         * needed.
         */
        @Implementation
        protected int getPageCount() {
            return 0;
        }

        /**
         * Replaces the platform close, so closing a renderer whose real constructor never ran does
         * nothing.
         */
        @Implementation
        protected void close() {
        }
    }

    /**
     * Finds the first occurrence of link in the view's styled text, requires exactly one
     * ClickableSpan over it, and clicks it. It then takes the activity that click started and
     * asserts that it is pdfView. Example: "Privacy Policy" found at index 40 looks up spans over
     * 40 to 54. If the text is missing, indexOf returns -1 and the span count check fails. The
     * cast to Spanned fails if the view holds plain text.
     */
    private static Intent tapLink(Activity activity, int textViewId, String link) {
        TextView view = activity.findViewById(textViewId);
        Spanned text = (Spanned) view.getText();
        int at = text.toString().indexOf(link);
        ClickableSpan[] spans = text.getSpans(at, at + link.length(), ClickableSpan.class);
        assertEquals(link, 1, spans.length);
        spans[0].onClick(view);
        // getNextStartedActivity removes the oldest recorded start. If the click started nothing
        // it returns null, and the getComponent call below throws.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(pdfView.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** pdfView started with the intent shows the name and copies that asset to the cache. */
    private static void showsDocument(Intent intent, String name) throws IOException {
        // setup() takes the activity through creation and resume, so it has opened and copied the
        // document before the checks run.
        pdfView pdf = Robolectric.buildActivity(pdfView.class, intent).setup().get();
        assertEquals(name, ((TextView) pdf.findViewById(R.id.pdfTitleTv)).getText().toString());
        // The expected bytes come from the module's source assets by relative path, so the test
        // must run with the module directory as working directory.
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets", name)),
                Files.readAllBytes(new File(pdf.getCacheDir(), name).toPath()));
        // No toast at all shows the open did not fall into the failure toast that
        // missingDocumentShowsError expects.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(shadows = NoPagesPdfRenderer.class)
    public void licenceSplashAndHelpOpenTheirDocuments() throws IOException {
        SoftwareLicenceActivity licence = Robolectric.buildActivity(SoftwareLicenceActivity.class).setup().get();
        Intent intent = tapLink(licence, R.id.weibo_content, "Software License Agreement");
        // The outsideFileName extra carries the asset name to pdfView.
        assertEquals("Software License Agreement2024V1_OK.pdf", intent.getStringExtra("outsideFileName"));
        showsDocument(intent, "Software License Agreement2024V1_OK.pdf");

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        intent = tapLink(splash, R.id.textView_Privacy, "Privacy Policy");
        assertEquals("隐私声明2024_EN.pdf", intent.getStringExtra("outsideFileName"));
        showsDocument(intent, "隐私声明2024_EN.pdf");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.help);
        intent = shadowOf(main).getNextStartedActivity();
        assertEquals(pdfView.class.getName(), intent.getComponent().getClassName());
        // The Help path sends no file name, yet help.pdf is expected below, so pdfView falls back
        // to it when the extra is absent.
        assertFalse(intent.hasExtra("outsideFileName"));
        showsDocument(intent, "help.pdf");
    }

    @Test
    @Config(shadows = NoPagesPdfRenderer.class)
    public void missingDocumentShowsError() {
        // The asset does not exist, so the failure toast is expected: the message string directly
        // followed by the file name, with no separator.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), pdfView.class).putExtra("outsideFileName", "none.pdf");
        pdfView pdf = Robolectric.buildActivity(pdfView.class, intent).setup().get();
        assertEquals(pdf.getString(R.string.pdfOpenFailed) + "none.pdf", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aboutShowsVersionDialogsAndScreens() {
        Robolectric.buildActivity(MainActivity.class).setup();
        About about = Robolectric.buildActivity(About.class).setup().get();
        // Only containment is checked, so the label may add text around the version name.
        assertTrue(((TextView) about.findViewById(R.id.textVer)).getText().toString().contains(BuildConfig.VERSION_NAME));

        ListView list = about.findViewById(R.id.list_about);
        // Rows 1 and 2 open dialogs whose text includes the protocol and privacy strings. Row 0 is
        // not exercised.
        shadowOf(list).performItemClick(1);
        assertTrue(RadarLink.allText(RadarLink.dialogView()).contains(about.getString(R.string.ProtocolStr)));
        shadowOf(list).performItemClick(2);
        assertTrue(RadarLink.allText(RadarLink.dialogView()).contains(about.getString(R.string.PrivacyStr)));

        // Rows 3, 4 and 5 start these screens in this order. For example, i = 1 clicks row 4 and
        // expects CollectData.
        Class<?>[] screens = {specialSettings.class, CollectData.class, debugTools.class};
        for (int i = 0; i < screens.length; i++) {
            shadowOf(list).performItemClick(3 + i);
            assertEquals(screens[i].getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
        }
    }

    /** The Wi-Fi scan screen after its Scan button found these networks. */
    private static ListView scanned(ScanResult... results) {
        // The order matters. The scan results are set first, then the Scan button is clicked and
        // the results-available broadcast is sent. Whatever the screen reads in response is
        // therefore exactly this list. idle gives the queued work a chance to run.
        WiFiScan scan = Robolectric.buildActivity(WiFiScan.class).setup().get();
        shadowOf(scan.getApplicationContext().getSystemService(WifiManager.class)).setScanResults(Arrays.asList(results));
        scan.findViewById(R.id.wifiScanBt).performClick();
        scan.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        RadarLink.idle();
        ListView list = scan.findViewById(R.id.wifiLv);
        // populateItems makes the ListView create its row views, which RadarLink.allText and
        // findIndexOfItemContainingText read.
        shadowOf(list).populateItems();
        return list;
    }

    /** The network the phone was last told to join; ShadowWifiManager then reports it connected. */
    private static WifiConfiguration joined(Activity screen) {
        // getLastEnabledNetwork returns a pair whose first element is the network id. The id must
        // also be enabled, and its stored configuration is returned for field checks.
        ShadowWifiManager wifi = shadowOf(screen.getApplicationContext().getSystemService(WifiManager.class));
        int netId = wifi.getLastEnabledNetwork().first;
        assertTrue(wifi.isNetworkEnabled(netId));
        return wifi.getWifiConfiguration(netId);
    }

    @Test
    public void wifiScanListsNetworksAndJoinsTheTappedOne() {
        // Office is kept in a variable because the second half of the test scans it again on its
        // own.
        ScanResult office = ShadowScanResult.newInstance("Office", "00:00:00:00:00:04", "[WPA2-PSK-CCMP][ESS]", -65, 2462);
        ListView list = scanned(
                ShadowScanResult.newInstance("RADAR_AP", "00:00:00:00:00:01", "[ESS]", -75, 2412),
                ShadowScanResult.newInstance("RADAR_AP", "00:00:00:00:00:02", "[ESS]", -50, 2437),
                ShadowScanResult.newInstance("", "00:00:00:00:00:03", "[ESS]", -40, 2412),
                office);
        Activity scan = (Activity) list.getContext();
        // Four results give two rows: the entry with an empty SSID is dropped, and the two
        // RADAR_AP entries collapse into one. That row shows the stronger -50 dBm signal, not -75
        // dBm.
        assertEquals(2, list.getAdapter().getCount());
        String shown = RadarLink.allText(list);
        assertTrue(shown, shown.contains("RADAR_AP") && shown.contains("-50 dBm") && !shown.contains("-75 dBm"));

        // An open network is joined at once, and the screen closes when the phone is on it.
        shadowOf(list).performItemClick(shadowOf(list).findIndexOfItemContainingText("RADAR_AP"));
        // A single tap on the open network is enough; no password dialog is involved.
        WifiConfiguration radar = joined(scan);
        // The SSID is stored wrapped in double quotes, as WifiConfiguration expects for a text
        // SSID.
        assertEquals("\"RADAR_AP\"", radar.SSID);
        // KeyMgmt.NONE marks the configuration as an open network.
        assertTrue(radar.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
        // The success toast is the connected string directly followed by the SSID.
        assertEquals(scan.getString(R.string.wifiConnected) + "RADAR_AP", ShadowToast.getTextOfLatestToast());
        assertTrue(scan.isFinishing());

        // A secured one asks its password first.
        list = scanned(office);
        shadowOf(list).performItemClick(0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The password goes into the edit field inside the dialog's decor view before the positive
        // button is pressed.
        RadarLink.findEdit(dialog.getWindow().getDecorView()).setText("secret12");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        RadarLink.idle();
        WifiConfiguration secured = joined((Activity) list.getContext());
        assertEquals("\"Office\"", secured.SSID);
        // The passphrase is stored quoted, the form WifiConfiguration uses for a text pre-shared
        // key.
        assertEquals("\"secret12\"", secured.preSharedKey);
        assertTrue(((Activity) list.getContext()).isFinishing());
    }
}
