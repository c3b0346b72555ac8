/*
 * Reads a set of information items from the connected radar and shows them in a text view.
 * readRadarInfo starts a worker thread that sends each code in cmdArray in turn, waits a second
 * and retries when no reply was flagged, then sends one text command through a second sendData
 * call and finally broadcasts RADAR_READ_INFO_OVER. Replies arrive as local broadcasts with action
 * udpRcvMsg. The receiver picks a label from the intent flags, appends the text, and sets the
 * volatile recRadarInfo flag that the worker polls. The end broadcast goes through the same
 * receiver, which closes the loading dialog and re-enables the button.
 */
package com.zenrevio.stj79;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.tu.loadingdialog.LoadingDailog;
import com.sdsmdg.tastytoast.TastyToast;

import java.util.Objects;

public class radarInfo extends AppCompatActivity {
    Button backBtn, getRadarInfoBtn;
    TextView radarInfoTv;
    /**
     * Set in onCreate; the worker thread reads it to get the LocalBroadcastManager for its final
     * broadcast.
     */
    @SuppressLint("StaticFieldLeak")
    public static Context context;
    private MyApp myApp;
    LoadingDailog loadingDailog;
    LocalBroadcastManager broadcastManager;
    IntentFilter intentFilter;
    BroadcastReceiver mReceiver;
    /**
     * Codes sent in this order by the worker thread, one protocol package each; the replies come
     * back as broadcasts whose flags select the label the receiver prints.
     */
    int[] cmdArray = {0x1E, 0x10, 0x54, 0xF4, 0xFC, 0x84, 0x86, 0x6E, 0x52, 0x75, 0x13};
    /**
     * Written true by the receiver on the main thread, and reset and polled by the worker thread;
     * volatile so the worker sees the receiver's write after its one-second wait.
     */
    volatile Boolean recRadarInfo = false;
    /**
     * Unanswered sends counted by the worker. A reply does not reset it, so misses add up across
     * commands until the limit tested in run is passed.
     */
    int retryCnt = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_radarinfo);
        context = this;
        // The dialog cannot be dismissed by the user; only the RADAR_READ_INFO_OVER case closes
        // it.
        LoadingDailog.Builder loadBuilder = new LoadingDailog.Builder(this)
                .setShowMessage(true)
                .setMessage("loading...")
                .setCancelable(false)
                .setCancelOutside(false);
        loadingDailog = loadBuilder.create();

        myApp = ((MyApp) getApplication());
        backBtn = findViewById(R.id.radarInfoBackBtn);
        getRadarInfoBtn = findViewById(R.id.getRadarInfoBtn);
        radarInfoTv = findViewById(R.id.radarInfoTv);
        backBtn.setOnClickListener(view -> this.finish());
        getRadarInfoBtn.setOnClickListener(view -> readRadarInfo());

        // Appended after each item so the entries stay visibly separated in the text view.
        String dividingLine = "\r\n~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~\r\n";

        Objects.requireNonNull(context);
        broadcastManager = LocalBroadcastManager.getInstance(context);
        intentFilter = new IntentFilter();
        intentFilter.addAction("udpRcvMsg");
        mReceiver = new BroadcastReceiver() {
            @SuppressLint({"SwitchIntDef", "HardwareIds"})
            @RequiresApi(api = Build.VERSION_CODES.O)
            @Override
            public void onReceive(Context context, Intent intent) {
                // Every broadcast on this action must carry the text extra; a missing one ends in
                // an AssertionError.
                String s = intent.getStringExtra("udpRcvMsg");
                if (s == null) {
                    throw new AssertionError();
                }
                // The message type travels in the intent flags rather than in an extra, so the
                // switch cases are messageType constants.
                int flag = intent.getFlags();
                // Set before the switch so any recognised type counts as a reply for the waiting
                // worker; the default case takes it back for unknown flags.
                recRadarInfo = true;
                switch (flag) {
                    case messageType.RADAR_HARDWARE_VERSION:
                        radarInfoTv.append("HardwareVer: ");
                        radarInfoTv.append(s);
                        radarInfoTv.append(dividingLine);
                        break;
                    case messageType.RADAR_PARAMETER_INFO:
                        radarInfoTv.append(s);
                        radarInfoTv.append(dividingLine);
                        break;
                    case messageType.RADAR_SOFTWARE_VER_INFO:
                        radarInfoTv.append("SoftwareVer: ");
                        radarInfoTv.append(s);
                        radarInfoTv.append(dividingLine);
                        break;
                    case messageType.RADAR_FLASH_KEY_INFO:
                        radarInfoTv.append("Key: ");
                        radarInfoTv.append(s);
                        radarInfoTv.append(dividingLine);
                        break;
                    case messageType.RADAR_WIFI_SSID_INFO:
                        radarInfoTv.append("WiFi/BLE ID: ");
                        radarInfoTv.append(s);
                        radarInfoTv.append(dividingLine);
                        break;
                    case messageType.RADAR_WIFI_VER_INFO:
                        radarInfoTv.append("WiFi/BLE Ver: ");
                        radarInfoTv.append(s);
                        radarInfoTv.append(dividingLine);
                        break;
                    case messageType.RADAR_MACHINE_SN_INFO:
                        radarInfoTv.append("MSN: ");
                        radarInfoTv.append(s);
                        radarInfoTv.append(dividingLine);
                        break;
                    case messageType.RADAR_PCB_SN_INFO:
                        radarInfoTv.append("PSN: ");
                        radarInfoTv.append(s);
                        radarInfoTv.append(dividingLine);
                        break;
                    case messageType.RADAR_TIME_INFO:
                        radarInfoTv.append("RadarTime: ");
                        radarInfoTv.append(s);
                        radarInfoTv.append(dividingLine);
                        break;
                    case messageType.RADAR_CHIP_ID_INFO:
                        radarInfoTv.append("ChipID: ");
                        radarInfoTv.append(s);
                        radarInfoTv.append(dividingLine);
                        break;
                    case messageType.RADAR_READ_INFO_OVER:
                        // MAC and time are added only on a WiFi connection; with any other connect
                        // type the dialog is just closed.
                        if (myApp.connectType == MyApp.ConnectType.wifi) {
                            @SuppressLint("WrongConstant") WifiManager wifiManager = (WifiManager)
                                    context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                            if (wifiManager != null) {
                                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                                radarInfoTv.append("Mac: ");
                                // The MAC shown is the BSSID of the access point the phone is
                                // connected to.
                                radarInfoTv.append(wifiInfo.getBSSID());
                                radarInfoTv.append("\r\n");
                                radarInfoTv.append("Time: ");
                                radarInfoTv.append(MyTools.currentTimeText());
                            }
                        }
                        // Closing the dialog and enabling the button here ends one read cycle, so
                        // readRadarInfo can be started again.
                        loadingDailog.dismiss();
                        getRadarInfoBtn.setEnabled(true);
                        break;
                    case messageType.Debug_0x76:
                        radarInfoTv.append(s);
                        radarInfoTv.append(dividingLine);
                        break;
                    case messageType.Debug_0x14:
                        radarInfoTv.append(s);
                        radarInfoTv.append(dividingLine);
                        break;
                    default:
                        // Flags outside the listed types do not count as a reply, so the worker
                        // keeps retrying its current command.
                        recRadarInfo = false;
                        break;
                }
            }
        };
        // Registered before readRadarInfo starts the worker, so replies to the first command are
        // not missed.
        broadcastManager.registerReceiver(mReceiver, intentFilter);
        readRadarInfo();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        broadcastManager.unregisterReceiver(mReceiver);
    }

    /**
     * Blocks the calling thread for one second. It is called only from the worker thread, and an
     * interrupt just ends the wait early.
     */
    private void mySleep() {
        try {
            Thread.sleep(1000);
        } catch (Exception ignored) {
        }
    }

    /**
     * Starts one read cycle. With no connection it only shows a warning toast. Otherwise it clears
     * earlier output, launches the worker, shows the blocking dialog and disables the button until
     * the end broadcast re-enables it.
     */
    private void readRadarInfo() {
        if (myApp.connectType == MyApp.ConnectType.disconnect) {
            TastyToast.makeText(context, getString(R.string.Tips_Click_To_WiFi), TastyToast.LENGTH_SHORT, TastyToast.WARNING);
            return;
        }
        radarInfoTv.setText("");
        @SuppressLint("StaticFieldLeak") getRadarInfoThread getRadarInfo = new getRadarInfoThread();
        getRadarInfo.start();
        loadingDailog.show();
        getRadarInfoBtn.setEnabled(false);
        retryCnt = 0;
    }

    /**
     * Runs the whole request sequence off the main thread, since each step sleeps while waiting
     * for the receiver to flag a reply.
     */
    class getRadarInfoThread extends Thread {
        @Override
        @SuppressLint("WrongConstant")
        public void run() {
            for (int i = 0; i < cmdArray.length; i++) {
                recRadarInfo = false;
                myApp.sendData(4, MyTools.genProtocolPackage(null, cmdArray[i]));
                mySleep();
                if (!recRadarInfo) {
                    // An unanswered send repeats the same command until retryCnt was already 4
                    // when tested. For example, if the first command stays silent, sends 1 to 4
                    // see retryCnt 0 to 3 and repeat, and send 5 sees 4 > 3. At that point the
                    // loop ends when it is the first command; for any later command the counter is
                    // reset and the next code is sent.
                    if (retryCnt++ > 3) {
                        if (i == 0) {
                            break;
                        } else {
                            retryCnt = 0;
                        }
                    } else {
                        // Undone by the loop's i++, so the same command is sent again.
                        i--;
                    }
                }
            }
            // Sent after the loop whether it finished or broke early, with setShowHardVer(false)
            // called before each send.
            byte[] sendbuffReadHwVer = "%T17\r\n".getBytes();
            recRadarInfo = false;
            myApp.setShowHardVer(false);
            myApp.sendData(2, sendbuffReadHwVer);
            mySleep();
            // Sent once more if nothing was flagged within a second; there is no further retry.
            if (!recRadarInfo) {
                myApp.setShowHardVer(false);
                myApp.sendData(2, sendbuffReadHwVer);
            }
            // Gives a reply to the last send time to arrive before the end broadcast.
            mySleep();

            // The end marker reuses the reply action so this activity's own receiver handles it
            // through its RADAR_READ_INFO_OVER case.
            Intent RcvIntent = new Intent();
            RcvIntent.setFlags(messageType.RADAR_READ_INFO_OVER);
            RcvIntent.setAction("udpRcvMsg");
            RcvIntent.putExtra("udpRcvMsg", "DismissDialog");
            LocalBroadcastManager.getInstance(radarInfo.context).sendBroadcast(RcvIntent);
        }
    }
}
