/*
 * Lets the user switch Bluetooth on or off, scan for BLE devices and connect to one picked from
 * the list. Scan callbacks fill bleLinkMains and bleAddress, and the list adapter shows those
 * rows. Tapping a row starts a connect. Its result is broadcast locally under the action
 * "udpRcvMsg", with the message type in the intent flags and the GATT service and characteristic
 * UUIDs in the extras. The flags bluetoothState, isScanBle and isConnectBle keep scans and
 * connects from overlapping. When a scan starts, mHandler grays out all three buttons, and a
 * background thread re-enables them once six whole seconds have passed since the scan began.
 */
package com.zenrevio.stj79;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.inuker.bluetooth.library.BluetoothClient;
import com.inuker.bluetooth.library.Constants;
import com.inuker.bluetooth.library.connect.listener.BluetoothStateListener;
import com.inuker.bluetooth.library.connect.options.BleConnectOptions;
import com.inuker.bluetooth.library.model.BleGattCharacter;
import com.inuker.bluetooth.library.model.BleGattService;
import com.inuker.bluetooth.library.search.SearchRequest;
import com.inuker.bluetooth.library.search.SearchResult;
import com.inuker.bluetooth.library.search.response.SearchResponse;
import com.sdsmdg.tastytoast.TastyToast;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BluetoothScan extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * Set to this activity in onCreate and used by isLocationOn, openLocationSettings, sendMessage
     * and the adapter. It keeps pointing at this activity until another instance replaces it.
     */
    @SuppressLint("StaticFieldLeak")
    public static Context context;
    /**
     * Mirrors whether Bluetooth is on: read from the client in onCreate and updated by the state
     * listener. The middle button uses it to choose between open and close, and
     * startSearchBluetooth refuses to scan while it is false.
     */
    boolean bluetoothState = false;
    /**
     * True from onSearchStarted until the search stops or is canceled; while set, new scans and
     * row taps are refused.
     */
    boolean isScanBle = false;
    /**
     * Set when a row is tapped and cleared only on a failed connect. On success the activity
     * finishes instead.
     */
    boolean isConnectBle = false;
    /**
     * Rows shown by the adapter, and bleAddress holds their addresses for duplicate checks. Both
     * are cleared together at scan start and appended together per device, so index i matches in
     * both.
     */
    private final List<MyAdapterBle.LinkMain> bleLinkMains = new ArrayList<>();
    private final List<String> bleAddress = new ArrayList<>();
    private String currConnectMAC = "";
    MyAdapterBle myAdapter;
    ProgressBar pbScanning;
    ListView bleDeviceLv;
    Button leftBt, middleBt, rightBt;
    TextView tvTitle;
    BluetoothClient mClient;
    /**
     * Start time of the latest scan, polled by DaoJiShi to decide when to re-enable the buttons.
     */
    public Date date_last;
    BluetoothStateListener mBluetoothStateListener;
    /**
     * Distinct what codes for mHandler: isOk enables the three buttons, isNotOk grays and disables
     * them.
     */
    private static final int isOk = 0x1234;
    private static final int isNotOk = 0x1235;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        MyApp myApp = (MyApp) getApplication();
        setContentView(R.layout.activity_bluetoothscan);
        findChildViews();
        configChildViews();
        requestPermission();
        mClient = myApp.getBluetoothClient();
        // A missing client stops onCreate before the listener is registered or the adapter is
        // built.
        if (mClient == null) throw new AssertionError();
        // The labels are set from the current state here; the listener below keeps them in step
        // afterward.
        bluetoothState = mClient.isBluetoothOpened();
        if (bluetoothState) {
            middleBt.setText(R.string.closeBLE);
            tvTitle.setText(R.string.bleOpen);
        } else {
            middleBt.setText(R.string.openBLE);
            tvTitle.setText(R.string.bleClose);
        }
        mBluetoothStateListener = new BluetoothStateListener() {
            @Override
            public void onBluetoothStateChanged(boolean openOrClosed) {
                BluetoothScan.this.bluetoothState = openOrClosed;
                if (openOrClosed) {
                    middleBt.setText(R.string.closeBLE);
                    tvTitle.setText(R.string.bleOpen);
                    // When Bluetooth comes on while the location mode is off, the system location
                    // settings screen is opened so the user can turn it on.
                    if( ! isLocationOn()){
                        openLocationSettings();
                    }
                } else {
                    middleBt.setText(R.string.openBLE);
                    tvTitle.setText(R.string.bleClose);
                }
            }
        };
        // Unregistered in onDestroy.
        mClient.registerBluetoothStateListener(mBluetoothStateListener);
        pbScanning.setVisibility(View.GONE);
        bleDeviceLv.setOnItemClickListener(this);
        // The adapter gets the same list instance, so notifyDataSetChanged after changing
        // bleLinkMains is enough to refresh the rows.
        myAdapter = new MyAdapterBle(context, R.layout.items_bluetooth, bleLinkMains);
        bleDeviceLv.setAdapter(myAdapter);
    }

    public boolean isLocationOn() {
        int locationMode;
        // If the setting cannot be read it defaults to LOCATION_MODE_OFF; any other mode counts as
        // on.
        locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        return locationMode != Settings.Secure.LOCATION_MODE_OFF;
    }
    public void openLocationSettings() {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // NEW_TASK lets startActivity work from a context that is not an activity; here context is
        // the activity stored in onCreate.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private void findChildViews() {
        pbScanning = findViewById(R.id.pbScanning);
        bleDeviceLv = findViewById(R.id.bleDeviceLv);
        leftBt = findViewById(R.id.leftBt);
        middleBt = findViewById(R.id.middleBt);
        rightBt = findViewById(R.id.rightBt);
        tvTitle = findViewById(R.id.tvTitle);
    }

    private void sendMessage(Intent intent, StringBuilder Msg) {
        // The action and extra key are both "udpRcvMsg". The caller sets the message type through
        // the intent flags, which receivers such as CollectData compare.
        intent.setAction("udpRcvMsg");
        intent.putExtra("udpRcvMsg", Msg.toString());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private void requestPermission() {
        // Below API 23 permissions are granted at install, so there is nothing to request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Both in one request: a second request while the first is pending is refused.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Coarse is already granted, so only fine location is asked for.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }
    }

    //Delay in appropriate time
    private void mySleep(int Millis) {
        try {
            // Runs only on the DaoJiShi thread, so the UI thread never blocks. An interrupt is
            // swallowed and the caller's loop simply continues.
            Thread.sleep(Millis);
        } catch (Exception ignored) {
        }
    }

    private void startSearchBluetooth() {
        if (!bluetoothState) {
            TastyToast.makeText(context, getString(R.string.openBluetooth), Toast.LENGTH_SHORT, TastyToast.WARNING);
            return;
        }
        if (isScanBle) {
            TastyToast.makeText(context, getString(R.string.isScan), Toast.LENGTH_SHORT, TastyToast.WARNING);
            return;
        }
        // The builder arguments are the library's scan duration in milliseconds and the number of
        // passes.
        SearchRequest request = new SearchRequest.Builder()
                .searchBluetoothLeDevice(10000, 3).build();
        mClient.search(request, new SearchResponse() {
            @Override
            @SuppressLint({"SetTextI18n", "ResourceAsColor"})
            public void onSearchStarted() {
                // Grays out the buttons at once. The DaoJiShi thread started below posts isOk to
                // restore them.
                Message m = new Message();
                m.what = isNotOk;
                mHandler.sendMessage(m);
                // Set before the thread starts, because the thread reads it on its first pass.
                date_last = new Date();
                tvTitle.setText(R.string.isScan);
                isScanBle = true;
                pbScanning.setVisibility(View.VISIBLE);
                // Both lists are cleared together so the duplicate check and the rows stay
                // aligned.
                bleLinkMains.clear();
                bleAddress.clear();
                myAdapter.notifyDataSetChanged();
                new DaoJiShi().start();
            }

            @Override
            public void onDeviceFounded(SearchResult device) {
                int Rssi = device.rssi;
                String RawAddress = device.getAddress();
                String Name = device.getName();
                // Drops devices whose name is the text "NULL" or whose RSSI is 0.
                if (Name.equals("NULL") || Rssi == 0) return;
                // A device reported again during the same scan keeps its first row and RSSI.
                if (bleAddress.contains(RawAddress)) return;
                StringBuilder rssiStr = new StringBuilder();
                rssiStr.append(Rssi).append(" dBm");
                int signalIcon = R.mipmap.wifi_open_0;
                // Example: RSSI -65 is not above -60 but is above -70, so wifi_open_3 is used; -95
                // falls through to wifi_open_0.
                if (Rssi > -60) signalIcon = R.mipmap.wifi_open_4;
                else if (Rssi > -70) signalIcon = R.mipmap.wifi_open_3;
                else if (Rssi > -80) signalIcon = R.mipmap.wifi_open_2;
                else if (Rssi > -90) signalIcon = R.mipmap.wifi_open_1;
                else signalIcon = R.mipmap.wifi_open_0;
                bleAddress.add(RawAddress);
                bleLinkMains.add(new MyAdapterBle.LinkMain(signalIcon, Name, RawAddress, rssiStr.toString()));
                myAdapter.notifyDataSetChanged();
            }

            @Override
            @SuppressLint("SetTextI18n")
            public void onSearchStopped() {
                // Both stop and cancel only reset scan state. Re-enabling the buttons is left to
                // DaoJiShi.
                tvTitle.setText(R.string.stopScan);
                isScanBle = false;
                pbScanning.setVisibility(View.GONE);
            }

            @Override
            @SuppressLint("SetTextI18n")
            public void onSearchCanceled() {
                tvTitle.setText(R.string.stopScan);
                isScanBle = false;
                pbScanning.setVisibility(View.GONE);
            }
        });
    }

    private void stopSearchBluetooth() {
        mClient.stopSearch();
    }

    @SuppressLint({"SetTextI18n", "WrongConstant"})
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        switch (adapterView.getId()) {
            case R.id.bleDeviceLv:
                // No connect while a scan is running.
                if (isScanBle) {
                    TastyToast.makeText(context, getString(R.string.isScan), Toast.LENGTH_SHORT, TastyToast.WARNING);
                    return;
                }
                // Only one connect at a time; the toast names the address still in progress.
                if (isConnectBle) {
                    TastyToast.makeText(context, getString(R.string.connectBle) + currConnectMAC + "...", Toast.LENGTH_SHORT, TastyToast.WARNING);
                    return;
                }
                // Set before connect is called so that further taps are refused until the callback
                // runs.
                isConnectBle = true;
                currConnectMAC = bleLinkMains.get(i).getAddress();
                String Name = bleLinkMains.get(i).getName();
                // Two retries with a 20000 ms timeout.
                BleConnectOptions options = new BleConnectOptions.Builder()
                        .setConnectRetry(2)
                        .setConnectTimeout(20000)
                        .build();
                tvTitle.setText(getString(R.string.connectBle) + currConnectMAC + "...");
                mClient.connect(currConnectMAC, options, (code, gattProfile) -> {
                    Intent RcvIntent = new Intent();
                    StringBuilder RcvMsg;
                    // REQUEST_SUCCESS is the library's success code. Any other code is reported as
                    // a failure.
                    if (code == Constants.REQUEST_SUCCESS) {
                        RcvIntent.setFlags(messageType.BLUETOOTH_CONNECT_SUCCESS);
                        RcvMsg = new StringBuilder(getString(R.string.WiFiConnet) + Name);
                        List<BleGattService> services = gattProfile.getServices();
                        // Each characteristic goes to the first branch whose property bit matches,
                        // in the order write-without-response, write, then notify. A later match
                        // of the same kind overwrites earlier extras, so the last such
                        // characteristic wins. Example: a characteristic with both
                        // write-without-response and notify fills only the WriteNoRes keys.
                        for (BleGattService service : services) {
                            List<BleGattCharacter> characters = service.getCharacters();
                            for (BleGattCharacter character : characters) {
                                if ((character.getProperty() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
                                    RcvIntent.putExtra("WriteNoResService", service.getUUID().toString());
                                    RcvIntent.putExtra("WriteNoResCharacter", character.getUuid().toString());
                                } else if ((character.getProperty() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) {
                                    RcvIntent.putExtra("WriteService", service.getUUID().toString());
                                    RcvIntent.putExtra("WriteCharacter", character.getUuid().toString());
                                } else if ((character.getProperty() & 0x0C) != 0) {
                                    RcvIntent.putExtra("WriteService", service.getUUID().toString());
                                    RcvIntent.putExtra("WriteCharacter", character.getUuid().toString());
                                } else if ((character.getProperty() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                                    RcvIntent.putExtra("NotifyService", service.getUUID().toString());
                                    RcvIntent.putExtra("NotifyCharacter", character.getUuid().toString());
                                }
                            }
                        }
                        RcvIntent.putExtra("bleMacAddress", currConnectMAC);
                        sendMessage(RcvIntent, RcvMsg);
                        // The success broadcast is sent before finishing, so isConnectBle is never
                        // reset on this path.
                        finish();
                    } else {
                        RcvIntent.setFlags(messageType.WIFI_BLE_USB_CONNECT_FAIL);
                        RcvMsg = new StringBuilder(getString(R.string.WiFiConnetFail));
                        sendMessage(RcvIntent, RcvMsg);
                        // Cleared only on failure, so the user can tap another row and retry.
                        isConnectBle = false;
                    }
                });
                break;
            default:
                break;
        }
    }

    @SuppressLint({"ResourceAsColor", "NotifyDataSetChanged"})
    private void configChildViews() {
        leftBt.setOnClickListener((view) -> {
            startSearchBluetooth();
        });
        // Only asks the client to switch Bluetooth. The labels and bluetoothState change later,
        // through the state listener.
        middleBt.setOnClickListener((view) -> {
            if (bluetoothState) {
                mClient.closeBluetooth();
            } else {
                mClient.openBluetooth();
            }
        });
        rightBt.setOnClickListener((view) -> {
            stopSearchBluetooth();
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Polls once per second until at least six whole seconds have passed since date_last, then
     * posts isOk. Because the check runs before each sleep, the thread exits about seven seconds
     * after the scan start. Rereading date_last on every pass means a newer scan start lengthens
     * the wait.
     */
    private class DaoJiShi extends Thread {
        @SuppressLint({"WrongConstant", "ResourceAsColor"})
        @Override
        public void run() {
            int diffSenonds = 0;
            while (diffSenonds < 6) {
                long diff;
                Date date_now = new Date();
                diff = date_now.getTime() - date_last.getTime();
                // Integer division truncates, for example 5999 ms gives 5.
                diffSenonds = (int) (diff / 1000);
                mySleep(1000);
            }
            Message m = new Message();
            m.what = isOk;
            mHandler.sendMessage(m);
        }
    }

    /**
     * The no-argument Handler is bound to the looper of the thread that creates it, here the main
     * thread. That lets DaoJiShi, on its own thread, change views through messages.
     */
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case isOk:
                    leftBt.setBackground(getResources().getDrawable(R.drawable.color_new_primary));
                    leftBt.setEnabled(true);
                    rightBt.setBackground(getResources().getDrawable(R.drawable.color_new_primary));
                    rightBt.setEnabled(true);
                    middleBt.setBackground(getResources().getDrawable(R.drawable.color_new_primary));
                    middleBt.setEnabled(true);
                    break;
                case isNotOk:
                    leftBt.setBackground(getResources().getDrawable(R.drawable.color_new_gray));
                    leftBt.setEnabled(false);
                    rightBt.setBackground(getResources().getDrawable(R.drawable.color_new_gray));
                    rightBt.setEnabled(false);
                    middleBt.setBackground(getResources().getDrawable(R.drawable.color_new_gray));
                    middleBt.setEnabled(false);
                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the state listener and stops any running scan when the activity is destroyed.
        mClient.unregisterBluetoothStateListener(mBluetoothStateListener);
        mClient.stopSearch();
    }

}
