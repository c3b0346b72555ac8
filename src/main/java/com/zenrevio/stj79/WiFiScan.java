package com.zenrevio.stj79;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.sdsmdg.tastytoast.TastyToast;

import java.util.ArrayList;
import java.util.List;

/**
 * Scans for Wi-Fi networks, lists them, and connects the phone to the one tapped (normally the
 * radar's access point). The connection is made with WifiConfiguration, which works only while the
 * target SDK is at most 28. The activity finishes once the phone is on the chosen network.
 */
public class WiFiScan extends AppCompatActivity implements AdapterView.OnItemClickListener {

    @SuppressLint("StaticFieldLeak")
    public static Context context;
    boolean isScanWifi = false;
    /**
     * SSID of the network being joined, without quotes; empty when no connection is pending.
     */
    private String currConnectSSID = "";
    /**
     * wifiLinkMains and wifiResults are parallel lists, cleared together. An index in the list view
     * is an index into both.
     */
    private final List<MyAdapterBle.LinkMain> wifiLinkMains = new ArrayList<>();
    private final List<ScanResult> wifiResults = new ArrayList<>();
    MyAdapterBle myAdapter;
    ProgressBar pbScanning;
    ListView wifiLv;
    Button scanBt, backBt;
    TextView tvTitle;
    WifiManager wifiManager;
    BroadcastReceiver wifiReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_wifiscan);
        findChildViews();
        requestPermission();
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        pbScanning.setVisibility(View.GONE);
        myAdapter = new MyAdapterBle(context, R.layout.items_bluetooth, wifiLinkMains);
        wifiLv.setAdapter(myAdapter);
        wifiLv.setOnItemClickListener(this);
        scanBt.setOnClickListener(view -> startScanWifi());
        backBt.setOnClickListener(view -> finish());

        // Scan results and connection changes are system broadcasts, so this receiver is
        // registered on the activity rather than through LocalBroadcastManager.
        wifiReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
                    showScanResults();
                } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                    NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    if (info != null && info.isConnected()) {
                        checkConnected();
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        registerReceiver(wifiReceiver, filter);
        tvTitle.setText(R.string.wifiScanTitle);
    }

    private void findChildViews() {
        pbScanning = findViewById(R.id.wifiScanningPb);
        wifiLv = findViewById(R.id.wifiLv);
        scanBt = findViewById(R.id.wifiScanBt);
        backBt = findViewById(R.id.wifiBackBt);
        tvTitle = findViewById(R.id.wifiTitleTv);
    }

    /**
     * Scan results carry no networks without location permission from API 23 on.
     */
    private void requestPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }
    }

    /**
     * Turns Wi-Fi on first when it is off (allowed up to target SDK 28). The list is refilled when
     * SCAN_RESULTS_AVAILABLE_ACTION arrives.
     */
    private void startScanWifi() {
        if (isScanWifi) {
            TastyToast.makeText(context, getString(R.string.wifiScanning), Toast.LENGTH_SHORT, TastyToast.WARNING);
            return;
        }
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }
        isScanWifi = true;
        tvTitle.setText(R.string.wifiScanning);
        pbScanning.setVisibility(View.VISIBLE);
        if (!wifiManager.startScan()) {
            // A refused scan (throttled or Wi-Fi still starting) still lists the last results.
            showScanResults();
        }
    }

    /**
     * Networks with an empty SSID (hidden) are skipped, and each SSID is listed once with its
     * strongest access point.
     */
    private void showScanResults() {
        isScanWifi = false;
        pbScanning.setVisibility(View.GONE);
        tvTitle.setText(R.string.wifiScanDone);
        wifiLinkMains.clear();
        wifiResults.clear();
        List<ScanResult> results = wifiManager.getScanResults();
        for (ScanResult result : results) {
            if (result.SSID == null || result.SSID.isEmpty()) continue;
            int index = -1;
            for (int i = 0; i < wifiResults.size(); i++) {
                if (wifiResults.get(i).SSID.equals(result.SSID)) {
                    index = i;
                    break;
                }
            }
            if (index >= 0) {
                if (wifiResults.get(index).level >= result.level) continue;
                wifiResults.set(index, result);
                wifiLinkMains.set(index, linkMainOf(result));
            } else {
                wifiResults.add(result);
                wifiLinkMains.add(linkMainOf(result));
            }
        }
        myAdapter.notifyDataSetChanged();
    }

    /**
     * Same signal icons and thresholds as BluetoothScan uses for BLE.
     */
    private MyAdapterBle.LinkMain linkMainOf(ScanResult result) {
        int Rssi = result.level;
        int signalIcon;
        if (Rssi > -60) signalIcon = R.mipmap.wifi_open_4;
        else if (Rssi > -70) signalIcon = R.mipmap.wifi_open_3;
        else if (Rssi > -80) signalIcon = R.mipmap.wifi_open_2;
        else if (Rssi > -90) signalIcon = R.mipmap.wifi_open_1;
        else signalIcon = R.mipmap.wifi_open_0;
        return new MyAdapterBle.LinkMain(signalIcon, result.SSID, result.BSSID, Rssi + " dBm");
    }

    /**
     * Open networks are joined at once; any other network asks for its password first, which is
     * used as a WPA/WPA2 pre-shared key.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        ScanResult result = wifiResults.get(i);
        if (isOpenNetwork(result)) {
            connectWifi(result.SSID, null);
            return;
        }
        EditText pwdEt = new EditText(this);
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.wifiPassword) + result.SSID)
                .setView(pwdEt)
                .setPositiveButton(android.R.string.ok, (dialogInterface, k) -> connectWifi(result.SSID, pwdEt.getText().toString()))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private boolean isOpenNetwork(ScanResult result) {
        String capabilities = result.capabilities == null ? "" : result.capabilities;
        return !capabilities.contains("WEP") && !capabilities.contains("PSK") && !capabilities.contains("EAP")
                && !capabilities.contains("SAE");
    }

    /**
     * password is null for an open network. The network is added, enabled with the others
     * disabled, and reconnected; NETWORK_STATE_CHANGED_ACTION then tells when it is up.
     */
    @SuppressLint("SetTextI18n")
    private void connectWifi(String ssid, String password) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + ssid + "\"";
        if (password == null) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else {
            config.preSharedKey = "\"" + password + "\"";
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        }
        int netId = wifiManager.addNetwork(config);
        if (netId == -1 || !wifiManager.enableNetwork(netId, true)) {
            currConnectSSID = "";
            TastyToast.makeText(context, getString(R.string.wifiConnectFailed) + ssid, Toast.LENGTH_SHORT, TastyToast.ERROR);
            return;
        }
        wifiManager.reconnect();
        currConnectSSID = ssid;
        tvTitle.setText(getString(R.string.wifiConnecting) + ssid + "...");
        checkConnected();
    }

    /**
     * getSSID quotes the name when it is valid UTF-8, so the quotes are stripped before comparing.
     */
    private void checkConnected() {
        if (currConnectSSID.isEmpty()) return;
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo == null) return;
        String ssid = wifiInfo.getSSID();
        if (ssid != null && ssid.startsWith("\"") && ssid.endsWith("\"") && ssid.length() > 1) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        if (currConnectSSID.equals(ssid)) {
            TastyToast.makeText(context, getString(R.string.wifiConnected) + currConnectSSID, Toast.LENGTH_SHORT, TastyToast.SUCCESS);
            currConnectSSID = "";
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(wifiReceiver);
    }
}
