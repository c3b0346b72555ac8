package com.zenrevio.stj79;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.navigation.NavigationView;
import com.leon.lfilepickerlibrary.ui.LFilePickerActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import radarsim.RadarSim;
import radarsim.RadarUdpServer;

/**
 * Test support: the radar stand-in on loopback, its address and port set in developer mode, and
 * the main screen linked to it through the drawer's "Wi-Fi connect", as a user does it.
 */
public class RadarLink implements AutoCloseable {
    public final RadarUdpServer radar;
    public final MyApp app = (MyApp) RuntimeEnvironment.getApplication();
    public MainActivity main;

    /** radarMode as the splash stores it: 1 (79-1), 3 (79-3), 4 (79-4), 5 (60-3). */
    public static RadarLink connect(String model, int radarMode) throws Exception {
        return connect(model, radarMode, "127.0.0.1");
    }

    /** The same with the IP field's text as typed. */
    public static RadarLink connect(String model, int radarMode, String ip) throws Exception {
        RadarLink link = new RadarLink(model);
        link.setAddress(ip, String.valueOf(link.radar.getPort()));
        link.app.setRadarMode(radarMode);
        link.main = Robolectric.buildActivity(MainActivity.class).setup().get();
        link.drawer(R.id.wifi_connet);
        clickText(dialogView(), link.main.getString(R.string.CurrentNetwork));
        idleUntil(() -> link.app.connectType == MyApp.ConnectType.wifi, 5000);
        return link;
    }

    public RadarLink(String model) throws Exception {
        radar = new RadarUdpServer(0, new RadarSim(model)).start();
        radar.setPeriodicTargets(false);
    }

    /** Developer mode's IP and port fields and their Set buttons. */
    public void setAddress(String ip, String port) {
        developerMode dev = Robolectric.buildActivity(developerMode.class).setup().get();
        ((EditText) dev.findViewById(R.id.ipAddrEd)).setText(ip);
        dev.findViewById(R.id.setIpAddrBt).performClick();
        ((EditText) dev.findViewById(R.id.portEd)).setText(port);
        dev.findViewById(R.id.setPortBt).performClick();
    }

    public void drawer(int itemId) {
        NavigationView nav = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(itemId));
        idle();
    }

    /**
     * Waits until the connect's radar type query (MainActivity.JudgeRadarTypeBy0xE1) has stopped
     * and its last answer is in: it may send once more after the type is known, and that send
     * switches the reply parser back to normal mode.
     */
    public void awaitTypeQueryDone() {
        idleUntil(() -> main.radarTypeReceived, 10000);
        idleUntil(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(
                t -> t.isAlive() && t.getClass().getSimpleName().equals("JudgeRadarTypeBy0xE1")), 10000);
        long end = System.currentTimeMillis() + 1000;
        idleUntil(() -> System.currentTimeMillis() > end, 5000);
    }

    @Override
    public void close() {
        if (app.connectType == MyApp.ConnectType.wifi) {
            drawer(R.id.disconnect);
            idleUntil(() -> app.connectType == MyApp.ConnectType.disconnect, 5000);
        }
        radar.close();
    }

    /**
     * Takes the parameter page's view away and builds it again on the same page (as a return from
     * the back stack does), then sends one reply with the given code; returns the list's rows.
     */
    public int rebuildParameterPage(int replyCode) {
        FragmentManager fm = main.getSupportFragmentManager();
        Fragment page = fm.getFragments().get(0);
        fm.beginTransaction().detach(page).commitNow();
        fm.beginTransaction().attach(page).commitNow();
        ShadowToast.reset();
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("udpRcvMsg").setFlags(replyCode).putExtra("udpRcvMsg", "x"));
        idle();
        return ((ListView) main.findViewById(R.id.list)).getCount();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper (where broadcasts arrive) until the condition holds, failing after ms. */
    public static void idleUntil(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static View dialogView() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return dialog.getWindow().getDecorView();
    }

    /** Clicks the visible button (clickable view) whose text is the given one. */
    public static void clickText(View root, String text) {
        View view = findText(root, text);
        assertNotNull("no view with text " + text, view);
        view.performClick();
        idle();
    }

    public static View findText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && root.isClickable() && text.equalsIgnoreCase(((TextView) root).getText().toString())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A firmware file "radar.bin" in dir: "SDK2", ASCII version, zeros, byte 15 = sum of bytes 0..14, image from 16. */
    public static File sdk2File(File dir, byte[] image) throws IOException {
        byte[] file = new byte[16 + image.length];
        System.arraycopy("SDK21160".getBytes(StandardCharsets.US_ASCII), 0, file, 0, 8);
        int sum = 0;
        for (int i = 0; i < 15; i++) sum += file[i] & 0xff;
        file[15] = (byte) sum;
        System.arraycopy(image, 0, file, 16, image.length);
        File f = new File(dir, "radar.bin");
        Files.write(f.toPath(), file);
        return f;
    }

    public static EditText findEdit(View root) {
        if (root instanceof EditText) return (EditText) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                EditText e = findEdit(((ViewGroup) root).getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

    public static String allText(View root) {
        StringBuilder sb = new StringBuilder();
        if (root instanceof TextView) sb.append(((TextView) root).getText()).append('\n');
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) sb.append(allText(((ViewGroup) root).getChildAt(i)));
        }
        return sb.toString();
    }

    /**
     * The firmware picker opened by request, as a user works it: up from its folder until that
     * holds the file, down into it and a tap on the file; its answer goes back to main.
     */
    public static void browsePicker(MainActivity main, Intent request, File file) {
        LFilePickerActivity picker = Robolectric.buildActivity(LFilePickerActivity.class, request).setup().get();
        ViewGroup screen = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        TextView folder = (TextView) screen.getChildAt(1);
        ListView rows = (ListView) screen.getChildAt(2);
        String target = file.getAbsolutePath();
        for (int step = 0; step < 30 && !picker.isFinishing(); step++) {
            String here = folder.getText().toString();
            if (!here.endsWith("/")) here += "/";
            String row = "\u2191 ..";
            if (target.startsWith(here)) {
                String rest = target.substring(here.length());
                row = rest.contains("/") ? rest.substring(0, rest.indexOf('/') + 1) : rest;
            }
            int i = 0;
            while (!row.equals(rows.getAdapter().getItem(i))) i++;
            rows.performItemClick(null, i, i);
        }
        assertTrue(picker.isFinishing());
        shadowOf(main).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle();
    }
}
