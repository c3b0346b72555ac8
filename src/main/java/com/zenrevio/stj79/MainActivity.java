/*
 * Runs the main screen of the radar tool. A drawer and the toolbar menu open a link (USB serial,
 * UDP over Wi-Fi or BLE) and send device commands, and a bottom-navigation pager shows pages
 * chosen by the radar mode. Every component reports through local broadcasts with action
 * "udpRcvMsg", whose intent flags carry a message code; one receiver turns these into changes of
 * myApp.connectType, dialogs and menu refreshes. Outgoing bytes from NEED_SEND_DATA first set the
 * reply parser in recDataProcess and then go to SendDataTask, and incoming bytes from all three
 * links feed that same parser. After a link opens, background threads resend the type query, and
 * on BLE the password, until the receiver flips a shared flag.
 */
package com.zenrevio.stj79;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.android.tu.loadingdialog.LoadingDailog;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;
import com.inuker.bluetooth.library.BluetoothClient;
import com.inuker.bluetooth.library.Constants;
import com.inuker.bluetooth.library.connect.listener.BleConnectStatusListener;
import com.inuker.bluetooth.library.connect.response.BleNotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;
import com.sdsmdg.tastytoast.TastyToast;
import com.zenrevio.stj79.driver.UsbSerialDriver;
import com.zenrevio.stj79.driver.UsbSerialPort;
import com.zenrevio.stj79.driver.UsbSerialProber;
import com.zenrevio.stj79.fragment.Parameter60_1;
import com.zenrevio.stj79.fragment.Parameter79_1;
import com.zenrevio.stj79.fragment.Parameter79_3;
import com.zenrevio.stj79.fragment.Parameter79_4;
import com.zenrevio.stj79.fragment.firmwareUpdate_PACKAGE;
import com.zenrevio.stj79.fragment.readLog;
import com.zenrevio.stj79.fragment.systemInfo60_1;
import com.zenrevio.stj79.fragment.systemInfo79_1;
import com.zenrevio.stj79.fragment.systemInfo79_3;
import com.zenrevio.stj79.skrl.activity_skrl;
import com.zenrevio.stj79.util.SerialInputOutputManager;
import com.wenming.library.LogReport;
import com.wenming.library.save.imp.CrashWriter;
import com.yarolegovich.lovelydialog.LovelyInfoDialog;
import com.yarolegovich.lovelydialog.LovelyStandardDialog;

import java.io.IOException;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves as its own drawer listener. The open link is held only in myApp.connectType, and every
 * command path checks it before building a packet.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    @SuppressLint("StaticFieldLeak")
    public static Context context;
    /**
     * Backed by the private "dev" preferences file. It holds the developer flags read by
     * onPrepareOptionsMenu and the dialogs, plus the "language" and "bleMTU" values written in
     * this class.
     */
    static SharedPreferences sharedPreferences;
    static SharedPreferences.Editor editor;
    BroadcastReceiver mReceiver;
    List<Fragment> listFragment = new ArrayList<>();
    private BottomNavigationView bottomNavigationView;
    private NoScrollViewPager viewPager;
    private MenuItem menuItem;
    public UDPClient udpClient = null;
    private MyApp myApp;
    /**
     * Last payload taken from a NEED_SEND_DATA message. Each SendDataTask copies this reference
     * when it is constructed, not when it runs.
     */
    private byte[] sendData;
    /**
     * The one parser for bytes from USB, UDP and BLE. Its proType is switched by sendData(Intent)
     * and usbSendBreak so that it reads the next reply in the matching format.
     */
    private dataProcess recDataProcess;
    /**
     * Holds the USB manager, the found drivers, the open port and connection, the bulk endpoints,
     * and the device details shown after connecting. It is filled by initUsbSerial and
     * permissionAllow.
     */
    private final USBPara usbPara = new USBPara();
    /**
     * Action of the PendingIntent broadcast that carries the USB permission answer;
     * UsbPermissionActionReceiver matches against it.
     */
    private static final String ACTION_USB_PERMISSION = "com.zenrevio.stj79.USB_PERMISSION";
    BluetoothClient bluetoothClient;
    /**
     * Taken from the BLUETOOTH_CONNECT_SUCCESS extra "bleMacAddress"; every BLE call in this class
     * addresses this device.
     */
    private String bluetoothMAC = "";
    /**
     * Selections remembered between openings of the language and hardware-version dialogs; both
     * start on the first entry.
     */
    int checkItemLanguage = 0, checkItemHwVer = 0;
    selfUpdate tmSelfUpdate;
    /**
     * Time of the last back press that showed the exit toast; onKeyDown compares against it.
     */
    private long exitTime = 0;
    boolean objAppear = false;
    /**
     * Written on the UI thread by the message receiver and by the dialogs, and read by the
     * JudgeBlePassword thread to end its retries.
     */
    boolean blePwdAccepted = false;
    /**
     * Non-cancelable loading dialog shown while the BLE password is checked; built once in
     * initWaitBleDailog.
     */
    LoadingDailog waitBleDailog;

    /**
     * Default service and characteristic UUIDs. updateBleMessage replaces each one for which the
     * scan result supplies a value longer than 10 characters; otherwise the previous value stays.
     */
    private UUID notifyServiceUUID = UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb");
    private UUID writeServiceUUID = UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb");
    private UUID writeNoResServiceUUID = UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb");
    private UUID notifyCharacterUUID = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb");
    private UUID writeCharacterUUID = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb");
    private UUID writeNoResCharacterUUID = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb");

    /**
     * Selects the BLE write call in SendDataTask: 0 writes nothing, 1 writes with response, 2
     * writes without response.
     */
    private int bleWriteType = 0;
    /**
     * Cached pool that runs each SendDataTask, so writes on any link happen off the UI thread.
     */
    ExecutorService sendDataServer = Executors.newCachedThreadPool();
    SendDataTask sendDataTask = new SendDataTask();


    //224_uart
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    /**
     * Receives bytes read from the USB serial port on the reader thread. onNewData posts them to
     * the UI thread before they are parsed, so USB data reaches recDataProcess only there. Read
     * errors are dropped.
     */
    private final SerialInputOutputManager.Listener mListener = new SerialInputOutputManager.Listener() {
        @Override
        public void onRunError(Exception e) {

        }

        @Override
        public void onNewData(final byte[] data) {
            MainActivity.this.runOnUiThread(() -> updateReceivedData(data));

        }
    };


    /**
     * Local broadcast manager used to register mReceiver; unregisterBroadcastReceiver removes the
     * receiver through it.
     */
    LocalBroadcastManager broadcastManager;
    IntentFilter intentFilter;
    /**
     * Registered for the current device in bluetoothStateListen, so it reports only on the
     * connected MAC.
     */
    private final BleConnectStatusListener mBleConnectStatusListener = new BleConnectStatusListener() {
        @Override
        @SuppressLint({"SetTextI18n", "WrongConstant"})
        public void onConnectStatusChanged(String mac, int status) {
            // Acts only if the current link is BLE, so a BLE drop can't tear down a Wi-Fi or USB
            // session. BLUETOOTH_DISCONNECT_SUCCESS is routed to disConnect by the message receiver.
            if (status == Constants.STATUS_DISCONNECTED && myApp.connectType == MyApp.ConnectType.ble) {
                myApp.connectType = MyApp.ConnectType.disconnect;
                Intent RcvIntent = new Intent();
                StringBuilder RcvMsg;
                RcvIntent.setFlags(messageType.BLUETOOTH_DISCONNECT_SUCCESS);
                RcvMsg = new StringBuilder(getString(R.string.WiFiDisconnect));
                sendMessage(RcvIntent, RcvMsg);
            }
        }
    };
    /**
     * Cleared by JudgeRadarTypeBy0xE1 when it starts and set by the GetRadarTypeByE1 message; the
     * retry loop stops once it reads true.
     */
    boolean radarTypeReceived = false;

    /**
     * The order matters: context and myApp must be set before initToolBar and initViewPage read
     * the radar mode, and the message receiver must be registered before any connect path
     * broadcasts. The BLE client is created here and handed to myApp so that both use the same
     * instance.
     */
    @RequiresApi(api = Build.VERSION_CODES.R)
    @SuppressLint({"RestrictedApi", "NonConstantResourceId"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusUtil.initStatusView(this);
        setContentView(R.layout.activity_main);
        context = this;
        recDataProcess = new dataProcess(context);
        bluetoothClient = new BluetoothClient(context);
        sharedPreferences = getSharedPreferences("dev", Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
        myApp = (MyApp) getApplication();
        myApp.setBluetoothClient(bluetoothClient);
        initCrashReport();
        initWiFiStateBroadcast();
        initMsgBroadcast();
        initToolBar();
        initViewPage();
        initNavigationView();
        initStoragePermissions();
        initWaitBleDailog();
        getPermission();
        // Self-update runs only when the package name has no "60" in it and hasStoragePermission
        // is already true at this point.
        boolean is60 = getPackageName().contains("60");
        if (hasStoragePermission) {
            if (!is60) {
                //初始化自动更新
                initSelfUpdate();
            }
        }
    }

    /**
     * A press while the drawer is open only closes the drawer; otherwise the default back handling
     * runs.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * Removes the three broadcast receivers this activity registered.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterBroadcastReceiver();
    }

    /**
     * For an appcompat MenuBuilder, calls its setOptionalIconsVisible(true) through reflection so
     * overflow items show their icons. Any reflection failure is printed and the menu opens
     * without icons.
     */
    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {

        if (menu != null) {
            if (menu.getClass().getSimpleName().equalsIgnoreCase("MenuBuilder")) {
                try {
                    Method method = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", Boolean.TYPE);
                    method.setAccessible(true);
                    method.invoke(menu, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return super.onMenuOpened(featureId, menu);
    }

    /**
     * Each entry except language and exit starts its own activity with a fresh explicit intent;
     * language opens the selection dialog.
     */
    @SuppressLint("NonConstantResourceId")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        Intent intent = new Intent();
        switch (id) {
            case R.id.language:
                showMessagebox_language();
                break;
            case R.id.data:
                intent.setClass(context, CollectData.class);
                startActivity(intent);
                break;
            case R.id.aliyun:
                intent.setClass(context, mqttAliYun.class);
                startActivity(intent);
                break;
            case R.id.port:
                intent.setClass(context, USBSacn.class);
                startActivity(intent);
                break;
            case R.id.help:
                intent.setClass(context, pdfView.class);
                startActivity(intent);
                break;
            case R.id.more:
                intent.setClass(context, About.class);
                startActivity(intent);
                break;
            // Finishes the activity and then ends the whole process; returning true stops the base
            // handling.
            case R.id.exit:
                finish();
                System.exit(0);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs again after every invalidateOptionsMenu call. It redraws the link icon from
     * myApp.connectType and shows or hides drawer, toolbar and bottom items from the "dev"
     * preference flags, so changed preferences take effect on the next refresh.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        switch (myApp.connectType) {
            case disconnect:
                menu.findItem(R.id.connectState).setIcon(R.mipmap.disconnet1);
                // objAppear is cleared on disconnect so the object indicator hides. TARGET_APPEAR and
                // TARGET_DISAPPEAR set and clear it while connected.
                objAppear = false;
                break;
            case wifi:
                menu.findItem(R.id.connectState).setIcon(R.mipmap.wifi111);
                break;
            case usb:
                menu.findItem(R.id.connectState).setIcon(R.mipmap.usb444);
                break;
            case ble:
                menu.findItem(R.id.connectState).setIcon(R.mipmap.bluetooth6);
                break;
        }
        // Each flag defaults to hidden except "help", which is shown unless it is set to false.
        boolean showUsb = sharedPreferences.getBoolean("usb", false);
        boolean showLog = sharedPreferences.getBoolean("log", false);
        boolean showHelp = sharedPreferences.getBoolean("help", true);

        boolean clearNum = sharedPreferences.getBoolean("clearNum", false);
        boolean setTime = sharedPreferences.getBoolean("setTime", false);
        boolean readId = sharedPreferences.getBoolean("readId", false);
        boolean decodeChip = sharedPreferences.getBoolean("decodeChip", false);
        boolean setHw = sharedPreferences.getBoolean("setHw", false);
        boolean showScatter = sharedPreferences.getBoolean("scatter", false);

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.getMenu().findItem(R.id.serial_connet).setVisible(showUsb);
        navigationView.getMenu().findItem(R.id.clear_car_num).setVisible(clearNum);
        navigationView.getMenu().findItem(R.id.set_time).setVisible(setTime);
        navigationView.getMenu().findItem(R.id.read_chipid).setVisible(readId);
        navigationView.getMenu().findItem(R.id.Decode).setVisible(decodeChip);
        navigationView.getMenu().findItem(R.id.SetHVer).setVisible(setHw);
        navigationView.getMenu().findItem(R.id.Scatter).setVisible(showScatter);

        menu.findItem(R.id.port).setVisible(showUsb);
        menu.findItem(R.id.help).setVisible(showHelp);
        menu.findItem(R.id.objState).setVisible(objAppear);

        Update_SKRL_Slider();

        // Without the "log" flag, the bottom item for page 1 is hidden and swiping is disabled. If
        // page 1 is on screen, the pager moves back to page 0 so that the hidden page cannot stay
        // visible.
        bottomNavigationView.getMenu().findItem(R.id.bottom_menu_found).setVisible(showLog);
        viewPager.setScroll(showLog);
        if (!showLog) {
            if (viewPager.getCurrentItem() == 1) {
                viewPager.setCurrentItem(0);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The SKRL entry needs both the "skrl_config" preference and a radar type that myApp reports
     * as 79-3 SKRL. Before a type reply arrives, or after disConnect resets the type, it stays
     * hidden.
     */
    private void Update_SKRL_Slider() {
        NavigationView navigationView = findViewById(R.id.nav_view);

        boolean isStj79_3_SKRL = myApp.is79_3_SKRL();
        boolean show_SKRL = sharedPreferences.getBoolean("skrl_config", false);
        show_SKRL = show_SKRL && isStj79_3_SKRL;
        navigationView.getMenu().findItem(R.id.SKRL_Show_Button).setVisible(show_SKRL);
    }

    /**
     * Every entry routes to a helper that checks the link state itself, and the drawer is closed
     * after any selection, including unknown ids.
     */
    @SuppressLint("NonConstantResourceId")
    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        switch (id) {
            case R.id.serial_connet:
                serialConnect();
                break;
            case R.id.wifi_connet:
                wifiConnect();
                break;
            case R.id.bluetooth_connet:
                bluetoothConnect();
                break;
            case R.id.wifi_switch:
                wifiSwitch();
                break;
            case R.id.disconnect:
                disConnect();
                break;
            case R.id.clear_car_num:
                clearCarNum();
                break;
            case R.id.set_time:
                setRadarTime();
                break;
            case R.id.read_chipid:
                readChipId();
                break;
            case R.id.Decode:
                chipDecode();
                break;
            case R.id.SetHVer:
                setHwVer();
                break;
            case R.id.Scatter:
                openScatter();
                break;

            case R.id.SKRL_Show_Button:
                ShowSkrlConfig();
                break;
            default:
                break;
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Asks for a function password in a non-cancelable dialog and opens the SKRL activity only
     * when the text matches the fixed string exactly. A mismatch shows a warning toast.
     */
    private void ShowSkrlConfig() {
        EditText etPass = new EditText(context);
        LinearLayout layout_pass = new LinearLayout(context);
        layout_pass.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params_pass = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params_pass.setMargins(50, 0, 50, 0);
        layout_pass.addView(etPass, params_pass);
        final AlertDialog.Builder pwdDialog = new AlertDialog.Builder(context)
                .setTitle(getString(R.string.functionPassword))
                .setIcon(R.mipmap.setpasshigh)
                .setView(layout_pass)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.OK), (dialogInterface, k) -> {

                    // Clearing blePwdAccepted here means that the next SET_SUCCESS again calls
                    // Read_DebugPara1_Bt when a 60-1 page exists.
                    blePwdAccepted = false;
                    if (etPass.getText().toString().equals("abc12345")) {
                        Intent intent = new Intent();
                        intent.setClass(context, activity_skrl.class);
                        startActivity(intent);
                    } else TastyToast.makeText(context, "密码错误", Toast.LENGTH_SHORT, TastyToast.WARNING);
                }).setNegativeButton(getString(R.string.MyCancel), (dialogInterface, k) -> {

                });
        pwdDialog.show();
    }

    /**
     * Opens the first USB serial device only while no link is active. The result is reported as a
     * local broadcast, and the receiver sets connectType to usb on success.
     */
    @SuppressLint("WrongConstant")
    private void serialConnect() {
        Intent RcvIntent = new Intent();
        String messaegStr;
        if (myApp.connectType != MyApp.ConnectType.disconnect) {
            TastyToast.makeText(context, getString(R.string.Tips_conn), Toast.LENGTH_SHORT, TastyToast.WARNING);
        } else {
            if (initUsbSerial()) {
                // The reader runs on the single-thread mExecutor and passes bytes to mListener
                // until the port fails or closes.
                SerialInputOutputManager mSerialIoManager = new SerialInputOutputManager(usbPara.serialPort, mListener);
                mExecutor.submit(mSerialIoManager);
                String dialogStr = "DeviceName:  " + usbPara.deviceName + System.lineSeparator() + "SerialNumber:" + usbPara.serialNumber + System.lineSeparator()
                        + "ProductName: " + usbPara.productName + System.lineSeparator() + "ProductId:   " + usbPara.productId + System.lineSeparator()
                        + "DeviceId:    " + usbPara.deviceId + System.lineSeparator() + "VendorId:    " + usbPara.vendorId;
                showMessagebox_usbMsg(getString(R.string.VerInfo), dialogStr);
                RcvIntent.setFlags(messageType.USB_CONNECT_SUCCESS);
                messaegStr = getString(R.string.Tips_SerPort_open) + ":" + usbPara.productName;
            } else {
                // A false return from initUsbSerial covers both no device found and a permission
                // request that has just been sent.
                RcvIntent.setFlags(messageType.WIFI_BLE_USB_CONNECT_FAIL);
                messaegStr = getString(R.string.Tips_SerPort_open_Err);
            }
            RcvIntent.setAction("udpRcvMsg");
            RcvIntent.putExtra("udpRcvMsg", messaegStr);
            LocalBroadcastManager.getInstance(context).sendBroadcast(RcvIntent);
        }

    }

    /**
     * Only starts when no link is active. If the phone is not on Wi-Fi, a dialog offers the system
     * Wi-Fi settings (OK), connecting anyway (neutral) or giving up (no). With Wi-Fi up, the UDP
     * client starts at once.
     */
    private void wifiConnect() {
        if (myApp.connectType != MyApp.ConnectType.disconnect) {
            TastyToast.makeText(context, getString(R.string.Tips_conn), Toast.LENGTH_SHORT, TastyToast.WARNING);
        } else {
            String wifiSSID = "";
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            boolean connected = wifiManager.isWifiEnabled();
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            wifiSSID = wifiInfo.getSSID();
            if (!NetUtils.isWifiConnected(context)){
                final LovelyStandardDialog dialog = new LovelyStandardDialog(this, LovelyStandardDialog.ButtonLayout.HORIZONTAL);
                dialog.setTopColorRes(R.color.colorGreen)
                        .setButtonsColorRes(R.color.colorPrimary)
                        .setIcon(R.mipmap.wifi222)
                        .setTitle(getString(R.string.CurrentNetwork))
                        .setMessage(getString(R.string.Tips_Conn_Radarwifi) + "?")
                        .setPositiveButton(android.R.string.ok, v -> {
                            startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                        })
                        .setNeutralButton(R.string.CurrentNetwork, v -> {
                            buildUDP();
                        })
                        .setNegativeButton(android.R.string.no, null)
                        .show();
            }else {
                buildUDP();
            }

        }

    }


    /**
     * Sends a message to mReceiver: the caller sets the flag code on the intent first, and the
     * text goes in the "udpRcvMsg" extra. LocalBroadcastManager delivers it on the main thread, so
     * background threads can use it to reach the UI.
     */
    private void sendMessage(Intent intent, StringBuilder Msg) {
        intent.setAction("udpRcvMsg");
        intent.putExtra("udpRcvMsg", Msg.toString());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Opens the BLE scan screen only while disconnected; the message receiver finishes the link
     * when BLUETOOTH_CONNECT_SUCCESS arrives.
     */
    private void bluetoothConnect() {
        if (myApp.connectType != MyApp.ConnectType.disconnect) {
            TastyToast.makeText(context, getString(R.string.Tips_conn), Toast.LENGTH_SHORT, TastyToast.WARNING);
        } else {
            Intent deviceIntent = new Intent(context, BluetoothScan.class);
            startActivity(deviceIntent);
        }
    }

    /**
     * An open UDP session is closed before the Wi-Fi scan screen opens. Other link types are left
     * open.
     */
    private void wifiSwitch() {
        if (myApp.connectType == MyApp.ConnectType.wifi) {
            udpClient.udpClose();
        }
        Intent intent = new Intent();
        intent.setClass(context, WiFiScan.class);
        startActivity(intent);
    }

    /**
     * Ends whichever link is active. Each branch only starts the teardown, and the state change
     * reaches the UI through the matching disconnect message.
     */
    @SuppressLint("WrongConstant")
    private void disConnect() {
        // The radar type is reset on every call, even when nothing is connected, so type-dependent
        // menu items fall back until a new GetRadarTypeByE1 reply.
        myApp.SetRadarTypeByE1(MyApp.RadarType._valid);

        switch(myApp.connectType){
            case disconnect:
                TastyToast.makeText(context, getString(R.string.Tips_Not_Conn), Toast.LENGTH_SHORT, TastyToast.WARNING);
                break;
            case wifi:
                udpClient.udpClose();
                break;
            case usb:
                // Closing the port and then broadcasting USB_DISCONNECT_SUCCESS is what sets
                // connectType to disconnect for USB. If close throws, no message is sent and only
                // the restart hint is shown.
                try {
                    usbPara.serialPort.close();
                    String rec = getString(R.string.Tips_SerPort_Close);
                    Intent RcvIntent = new Intent();
                    RcvIntent.setFlags(messageType.USB_DISCONNECT_SUCCESS);
                    RcvIntent.setAction("udpRcvMsg");
                    RcvIntent.putExtra("udpRcvMsg", rec);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(RcvIntent);
                } catch (IOException e) {
                    TastyToast.makeText(context, getString(R.string.Tips_Reboot_App), Toast.LENGTH_LONG, TastyToast.SUCCESS);
                }
                break;
            case ble:
                // The BLE status listener sees the drop and posts BLUETOOTH_DISCONNECT_SUCCESS.
                bluetoothClient.disconnect(bluetoothMAC);
                break;
        }
    }

    /**
     * Sends command 23 with no payload. Like the other drawer commands, it needs an open link and
     * only shows a hint otherwise.
     */
    private void clearCarNum() {
        if (myApp.connectType == MyApp.ConnectType.disconnect) {
            TastyToast.makeText(context, getString(R.string.Tips_Click_To_WiFi), Toast.LENGTH_SHORT, TastyToast.WARNING);
            return;
        } else {
            byte[] data = MyTools.genProtocolPackage(null, 23);
            myApp.sendData(1, data);
        }
    }

    /**
     * Sends the local time as whole seconds since the fixed reference instant parsed below, packed
     * by LongToByte under command 109.
     */
    private void setRadarTime() {
        if (myApp.connectType == MyApp.ConnectType.disconnect) {
            TastyToast.makeText(context, getString(R.string.Tips_Click_To_WiFi), Toast.LENGTH_SHORT, TastyToast.WARNING);
            return;
        }
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Formatting to seconds and parsing back drops the milliseconds, so the difference below
        // is an exact whole-second count.
        String systemTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date().getTime());
        try {
            Date systemDate = dateFormat.parse(systemTime);
            Date paramDate = dateFormat.parse("2018-01-01 00:00:00");
            assert systemDate != null;
            assert paramDate != null;
            // Both dates are parsed in the same local zone. For example, 100,000 ms between them
            // gives 100000 / 1000 = 100 seconds in the packet.
            long difference = (systemDate.getTime() - paramDate.getTime()) / 1000;
            byte[] data;
            data = MyTools.LongToByte(difference);
            data = MyTools.genProtocolPackage(data, 109);
            myApp.sendData(1, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void readChipId() {
        if (myApp.connectType == MyApp.ConnectType.disconnect) {
            TastyToast.makeText(context, getString(R.string.Tips_Click_To_WiFi), Toast.LENGTH_SHORT, TastyToast.WARNING);
        } else {
            byte[] data = MyTools.genProtocolPackage(null, 82);
            myApp.sendData(1, data);
        }
    }

    /**
     * Takes a 64-character hex string, turns it into 32 bytes and sends them under command 86. Any
     * other length is rejected with an error toast and nothing is sent.
     */
    private void chipDecode() {
        if (myApp.connectType == MyApp.ConnectType.disconnect) {
            TastyToast.makeText(context, getString(R.string.Tips_Click_To_WiFi), Toast.LENGTH_SHORT, TastyToast.WARNING);
        } else {
            EditText et = new EditText(context);
            editLayout editLayout = new editLayout(context, et, "ABCDEFabcdef1234567890", "", 100);
            AlertDialog.Builder pwdDialog = new AlertDialog.Builder(context)
                    .setTitle(getString(R.string.InputSHA256))
                    .setIcon(R.mipmap.decodesmall)
                    .setView(editLayout)
                    .setPositiveButton(getString(R.string.OK), (dialogInterface, k) -> {
                        String passStr = et.getText().toString();
                        if (passStr.length() != 64) {
                            TastyToast.makeText(context, getString(R.string.Invalid_Format), Toast.LENGTH_SHORT, TastyToast.ERROR);
                        } else {

                            byte[] pass = new byte[32];
                            // Each pair of characters becomes one byte. For example, "ff" parses
                            // to 255 and is stored as (byte) -1, and "0a" gives 10. Index i steps
                            // by 2, so pass[i / 2] fills slots 0 to 31.
                            for (int i = 0; i < 64; i += 2) {
                                pass[i / 2] = (byte) Integer.parseInt(passStr.substring(i, i + 2), 16);
                            }
                            byte[] data = MyTools.genProtocolPackage(pass, 86);
                            myApp.sendData(1, data);
                        }

                    }).setNegativeButton(getString(R.string.MyCancel), null);
            pwdDialog.show();
        }
    }

    /**
     * Needs an open link before the version dialog is shown.
     */
    private void setHwVer() {
        if (myApp.connectType == MyApp.ConnectType.disconnect) {
            TastyToast.makeText(context, getString(R.string.Tips_Click_To_WiFi), Toast.LENGTH_SHORT, TastyToast.WARNING);
        } else {
            showMessagebox_setHwVer();
        }
    }

    /**
     * Sends command 102 with the one-byte payload 0x01.
     */
    private void openScatter() {
        if (myApp.connectType == MyApp.ConnectType.disconnect) {
            TastyToast.makeText(context, getString(R.string.Tips_Click_To_WiFi), Toast.LENGTH_SHORT, TastyToast.WARNING);
        } else {
            byte[] data = {0x01};
            data = MyTools.genProtocolPackage(data, 102);
            myApp.sendData(1, data);
        }
    }


    /**
     * Reads the saved port and address from FileSave. A read that throws IOException keeps the
     * default for that value only. Then it starts the UDP client on a new thread pool and starts
     * the type query thread right away, without waiting for any connect message.
     */
    private void buildUDP() {
        int target_port = 20000;
        String target_ip = "192.168.4.1";
        // The radar's address and port as developer mode saved them; the defaults otherwise.
        FileSave fileSave = new FileSave(context);
        try {
            target_port = Integer.parseInt(fileSave.read("port"));
        } catch (IOException ignored) {}
        try {
            target_ip = fileSave.read("ipAddr");
        } catch (IOException ignored) {}
        // Above API 25 the fine-location permission is requested with code 10 if missing. The UDP
        // client starts whether or not the permission is granted.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            if (ContextCompat.checkSelfPermission(MainActivity.this,
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(MainActivity.this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 10);
            }
        }
        ExecutorService exec = Executors.newCachedThreadPool();
        udpClient = new UDPClient(target_port, target_ip,recDataProcess);
        exec.execute(udpClient);
        JudgeRadarTypeBy0xE1 thread = new JudgeRadarTypeBy0xE1();
        thread.start();
    }

    /**
     * Keeps up to 30 * 1024 * 1024 = 31,457,280 bytes of crash logs in a folder named after the
     * app label under "sdcard/". Uploads go over Wi-Fi only.
     */
    private void initCrashReport() {
        LogReport.getInstance()
                .setCacheSize(30 * 1024 * 1024)
                .setLogDir(getApplicationContext(), "sdcard/" + getString(getApplicationInfo().labelRes) + "/")
                .setWifiOnly(true)
                .setLogSaver(new CrashWriter(getApplicationContext()))
                .init(getApplicationContext());

    }

    /**
     * When the "ble" preference is true, no password is asked and blePwdAccepted keeps its current
     * value. Otherwise the non-cancelable dialog either sends the password or, on cancel, calls
     * disConnect.
     */
    private void blePwdDialog() {
        boolean debugPara = sharedPreferences.getBoolean("ble", false);
        if (debugPara) {
            return;
        }

        EditText etPass = new EditText(context);
        LinearLayout layout_pass = new LinearLayout(context);
        layout_pass.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params_pass = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params_pass.setMargins(50, 0, 50, 0);
        layout_pass.addView(etPass, params_pass);
        // OK sends the packet once, shows the waiting dialog and starts JudgeBlePassword with the
        // same packet for the resends.
        final AlertDialog.Builder pwdDialog = new AlertDialog.Builder(context)
                .setTitle(getString(R.string.InputSHA256))
                .setIcon(R.mipmap.setpasshigh)
                .setView(layout_pass)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.OK), (dialogInterface, k) -> {
                    byte[] data;
                    blePwdAccepted = false;
                    String passStr = etPass.getText().toString();
                    // The password text goes out as bytes in the platform default charset, under
                    // command 248. The loading dialog stays up until BLUETOOTH_PWD_SUCCESS or
                    // BLUETOOTH_PWD_FAIL dismisses it.
                    data = MyTools.genProtocolPackage(passStr.getBytes(), 248);
                    myApp.sendData(1, data);
                    waitBleDailog.show();
                    JudgeBlePassword judgeBlePassword = new JudgeBlePassword(data);
                    judgeBlePassword.start();
                }).setNegativeButton(getString(R.string.MyCancel), (dialogInterface, k) -> disConnect());
        pwdDialog.show();
    }

    /**
     * Sends the prepared version packet with flag 2 only when the typed text equals the key from
     * MyTools.genHardwareVersionKey; otherwise it shows a code error toast.
     */
    private void setHwVerAlertDialog(byte[] send) {
        EditText etPass = new EditText(context);
        LinearLayout layout_pass = new LinearLayout(context);
        layout_pass.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params_pass = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params_pass.setMargins(50, 0, 50, 0);
        layout_pass.addView(etPass, params_pass);
        final AlertDialog.Builder pwdDialog = new AlertDialog.Builder(context)
                .setTitle(getString(R.string.InputSHA256))
                .setIcon(R.mipmap.decodesmall)
                .setView(layout_pass)
                .setPositiveButton(getString(R.string.OK), (dialogInterface, k) -> {
                    String passStr = etPass.getText().toString();
                    String key = MyTools.genHardwareVersionKey();

                    if (passStr.equals(key)) {
                        myApp.sendData(2, send);
                    } else {
                        TastyToast.makeText(context, getString(R.string.codeErr), Toast.LENGTH_SHORT, TastyToast.ERROR);
                    }
                }).setNegativeButton(getString(R.string.MyCancel), null);
        pwdDialog.show();
    }

    /**
     * Shows the USB details collected in initUsbSerial in an info dialog.
     */
    private void showMessagebox_usbMsg(String title, String message) {

        final LovelyInfoDialog dialog = new LovelyInfoDialog(this)
                .setTopColorRes(R.color.colorAccent)
                .setIcon(R.mipmap.serial3)
                .setTitle(title)
                .setMessage(message);
        dialog.show();
    }

    /**
     * Offers three hardware versions, a set action and a read action. The packet array is built
     * fresh on each opening, and the lambdas change its bytes 5 and 6 before sending.
     */
    private void showMessagebox_setHwVer() {

        byte[] setHwVer = {0x25, 0x54, 0x31, 0x36, 0x2d, 0x78, 0x78, 0x0d, 0x0a};
        final String[] items = {"1.4", "1.6", "2.0"};
        AlertDialog.Builder alertDialog3 = new AlertDialog.Builder(context, R.style.Theme_AppCompat_Light_Dialog)
                .setTitle(getString(R.string.hwVer))
                .setIcon(R.mipmap.select)
                .setSingleChoiceItems(items, checkItemHwVer, (dialog1, which) -> checkItemHwVer = which)
                .setPositiveButton(getString(R.string.Set), (dialog1, which) -> {
                    switch (checkItemHwVer) {
                        case 0:
                            // Bytes 5 and 6 get the two digits of the chosen version as numeric
                            // values; for example, "2.0" sets them to 2 and 0.
                            setHwVer[5] = 1;
                            setHwVer[6] = 4;
                            break;
                        case 1:
                            setHwVer[5] = 1;
                            setHwVer[6] = 6;
                            break;
                        case 2:
                            setHwVer[5] = 2;
                            setHwVer[6] = 0;
                            break;
                    }

                    // The "hwVer" preference skips the key dialog and sends right away.
                    boolean debugPara = sharedPreferences.getBoolean("hwVer", false);
                    if (debugPara) {
                        myApp.sendData(2, setHwVer);
                    } else {
                        setHwVerAlertDialog(setHwVer);
                    }
                }).setNegativeButton(getString(R.string.MyCancel), null)
                .setNeutralButton(R.string.readHwVer, (dialog1, which) -> {
                    byte[] readHwVer = {0x25, 0x54, 0x31, 0x37, 0x0d, 0x0a};
                    // The flag must be set before the read is sent; otherwise the
                    // RADAR_HARDWARE_VERSION reply would not be shown.
                    myApp.setShowHardVer(true);
                    myApp.sendData(2, readHwVer);
                });
        alertDialog3.show();
    }

    /**
     * Shows the chip ID text from a CHIP_ID message. The Copy button puts the same text on the
     * system clipboard and confirms with a toast.
     */
    private void showMessagebox_chipID(String title, String message) {
        AlertDialog.Builder alertDialog3 = new AlertDialog.Builder(context, R.style.Theme_AppCompat_DayNight_Dialog_MinWidth)
                .setTitle(title)
                .setMessage(message)
                .setIcon(R.mipmap.chip1small)
                .setPositiveButton(getString(R.string.OK), null)
                .setNegativeButton(getString(R.string.Copy), (dialog1, which) -> {
                    ClipboardManager cm = (ClipboardManager) getBaseContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    assert cm != null;
                    cm.setPrimaryClip(ClipData.newPlainText(null, message));
                    TastyToast.makeText(context, getString(R.string.CopySysBroad), Toast.LENGTH_SHORT, TastyToast.SUCCESS);
                });
        alertDialog3.show();
    }

    /**
     * Shows the hardware version from a RADAR_HARDWARE_VERSION message in the dialog title.
     */
    private void showMessagebox_hwVer(String version) {
        String s = getString(R.string.hwVer) + ":" + version;
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context, R.style.Theme_AppCompat_DayNight_Dialog_MinWidth)
                .setTitle(s)
                .setIcon(R.mipmap.pcb)
                .setPositiveButton(getString(R.string.OK), null);
        alertDialog.show();
    }

    /**
     * Saves the chosen index from 0 to 3 as "language". Only if the synchronous commit succeeds
     * does it start SplashActivity in a new task and kill this process, so the whole app restarts.
     */
    private void showMessagebox_language() {
        final String[] items = {"简体中文", "繁體中文", "English", "한국어"};

        AlertDialog.Builder alertDialog3 = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog)
                .setTitle(R.string.SelectLanguage)
                .setIcon(R.mipmap.select)
                .setSingleChoiceItems(items, checkItemLanguage, (dialog1, which) -> checkItemLanguage = which)
                .setPositiveButton(getString(R.string.Set), (dialog1, which) -> {
                    editor.putInt("language", checkItemLanguage);
                    if (editor.commit()) {
                        Intent intent = new Intent(context, SplashActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                        android.os.Process.killProcess(android.os.Process.myPid());
                    } else {
                        TastyToast.makeText(getApplicationContext(), getString(R.string.SaveFailed), Toast.LENGTH_SHORT, TastyToast.ERROR);
                    }
                }).setNegativeButton(getString(R.string.MyCancel), null);
        alertDialog3.show();

    }

    /**
     * USB bytes arrive here on the UI thread; the full array length is passed as the byte count.
     */
    private void updateReceivedData(byte[] data) {
        recDataProcess.recData(data, data.length);
    }

    /**
     * BLE notifications pass their whole value to the same parser as USB and UDP data.
     */
    private void bluetoothReceivedData(byte[] data) {
        recDataProcess.recData(data, data.length);
    }

    /**
     * Sleeps for the given milliseconds and ignores an interrupt, so a callback thread cannot be
     * stopped early this way.
     */
    private void mySleep(int time) {
        try {
            Thread.sleep(time);
        } catch (Exception ignored) {
        }
    }

    /**
     * Message 1 disconnects. MODIFY_SSID_DISCONNECT posts it with a one-second delay.
     */
    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler() {
        @Override
        @SuppressLint("UseCompatLoadingForDrawables")
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    disConnect();
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * The first back press shows a toast and stores the time, and a second press within 2000 ms
     * exits. For example, presses at t and t+1500 ms give 1500, which is not above 2000, so the
     * app ends; a second press at t+2500 only shows the toast again.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                TastyToast.makeText(getApplicationContext(), getString(R.string.Tips_Exit_App), Toast.LENGTH_SHORT, TastyToast.INFO);
                exitTime = System.currentTimeMillis();
            } else {
                finish();
                System.exit(0);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Sends a break by lowering the baud rate to 300 while keeping the other three parameters,
     * writing one zero byte with a 100 ms timeout, waiting 100 ms, and then restoring the stored
     * rate from serial[0]. At 300 baud a start bit and eight zero bits hold the line low for about
     * 9 × 3.33 ≈ 30 ms.
     */
    private void usbSendBreak() {
        byte[] breakCmd = {0};
        try {
            usbPara.serialPort.setParameters(300, usbPara.serial[1], usbPara.serial[2], usbPara.serial[3]);
            usbPara.serialPort.write(breakCmd, 100);
            mySleep(100);
            usbPara.serialPort.setParameters(usbPara.serial[0], usbPara.serial[1], usbPara.serial[2], usbPara.serial[3]);
            // The next reply is read in the bootloader format; flag 5 in sendData(Intent) leads
            // here.
            recDataProcess.proType = dataProcess.protocolType.ti_bootloader;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the pages for myApp.getRadarMode(): a mode-specific parameter page, then readLog and
     * firmwareUpdate_PACKAGE, then a mode-specific info page. Modes 1, 3, 4 and 5 each give four
     * pages, matching the four bottom items.
     */
    private void initViewPage() {
        viewPager = findViewById(R.id.view_pager);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the bottom selection in step with swipes. Before the first change menuItem
                // is null, so item 0, checked at start, is unchecked instead.
                if (menuItem != null) {
                    menuItem.setChecked(false);
                } else {
                    bottomNavigationView.getMenu().getItem(0).setChecked(false);
                }
                menuItem = bottomNavigationView.getMenu().getItem(position);
                menuItem.setChecked(true);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        if (myApp.getRadarMode() == 1) {
            listFragment.add(new Parameter79_1());
        } else if (myApp.getRadarMode() == 3) {
            listFragment.add(new Parameter79_3());
        } else if (myApp.getRadarMode() == 4) {
            listFragment.add(new Parameter79_4());
        } else if (myApp.getRadarMode() == 5) {
            // The 60-1 page is kept in a field so that Update60_1 and SET_SUCCESS can reach it
            // later.
            view_Parameter60_1 = new Parameter60_1();
            listFragment.add(view_Parameter60_1);
            Update60_1();
        }

        listFragment.add(new readLog());
        listFragment.add(new firmwareUpdate_PACKAGE());

        if (myApp.getRadarMode() == 1) {
            listFragment.add(new systemInfo79_1());
        } else if (myApp.getRadarMode() == 3) {
            listFragment.add(new systemInfo79_3());
        } else if (myApp.getRadarMode() == 4) {
            // Mode 4 reuses the 79-3 info page.
            listFragment.add(new systemInfo79_3());
        } else if (myApp.getRadarMode() == 5) {
            listFragment.add(new systemInfo60_1());
        }


        BottomViewAdapter adapter = new BottomViewAdapter(getSupportFragmentManager(), listFragment);
        viewPager.setAdapter(adapter);
        // A limit of 4 keeps every page of a four-page list alive, so page state survives
        // switches.
        viewPager.setOffscreenPageLimit(4);
        viewPager.setCurrentItem(0);
    }

    /**
     * Creates the BLE password wait dialog once; it cannot be closed by back or by an outside
     * touch, only by the password messages.
     */
    private void initWaitBleDailog() {
        LoadingDailog.Builder loadBuilder = new LoadingDailog.Builder(this)
                .setShowMessage(true)
                .setMessage("loading...")
                .setCancelable(false)
                .setCancelOutside(false);
        waitBleDailog = loadBuilder.create();
    }

    @SuppressLint("NonConstantResourceId")
    private void initNavigationView() {

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        bottomNavigationView = findViewById(R.id.bottom_navigation);
        // Bottom items map to pages 0 to 3 in order. Unknown ids return false, so the selection
        // does not change.
        bottomNavigationView.setOnNavigationItemSelectedListener(item -> {
            switch (item.getItemId()) {
                case R.id.bottom_menu_home:
                    viewPager.setCurrentItem(0);
                    return true;
                case R.id.bottom_menu_found:
                    viewPager.setCurrentItem(1);
                    return true;
                case R.id.bottom_menu_message:
                    viewPager.setCurrentItem(2);
                    return true;
                case R.id.bottom_menu_user:
                    viewPager.setCurrentItem(3);
                    return true;
                default:
                    return false;
            }
        });
    }

    /**
     * Sets the title from the radar mode: 5, 1 and 4 have their own titles, and every other mode,
     * including 3, gets the 79-3 title.
     */
    @SuppressLint("RestrictedApi")
    private void initToolBar() {
        Toolbar toolbar = findViewById(R.id.toolbar);

        if (myApp.getRadarMode() == 5) {
            toolbar.setTitle("STJ60-3");
        } else if (myApp.getRadarMode() == 1) {
            toolbar.setTitle("STJ60/79-1");
        } else if (myApp.getRadarMode() == 4) {
            toolbar.setTitle("STJ79-4");
        } else {
            toolbar.setTitle("STJ79-3");
        }


        // The appcompat MenuBuilder is used directly so toolbar menu icons are shown.
        MenuBuilder menuBuilder = (MenuBuilder) toolbar.getMenu();
        //show icon
        menuBuilder.setOptionalIconsVisible(true);


        setSupportActionBar(toolbar);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The toggle links the toolbar's navigation button to the drawer, and syncState draws the
        // icon for the current drawer state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();


    }

    /**
     * Collects runtime permissions into mPermissionList and requests them together with code 1001.
     * From API 31 the three Bluetooth permissions are always added, so a request is made on every
     * start there.
     */
    @SuppressLint("WrongConstant")
    private void getPermission() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            int check = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
            // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum is 0 only when both
            // are granted. For example, fine granted and coarse denied gives 0 + -1 = -1, and both
            // location permissions are added.
            check += checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
            if (check != PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
                mPermissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            mPermissionList.add(Manifest.permission.BLUETOOTH_SCAN);
            mPermissionList.add(Manifest.permission.BLUETOOTH_ADVERTISE);
            mPermissionList.add(Manifest.permission.BLUETOOTH_CONNECT);
        } else {
            mPermissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            mPermissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        if (mPermissionList.size() > 0) {
            ActivityCompat.requestPermissions(this, mPermissionList.toArray(new String[]{}), 1001);
        }
    }

    /**
     * Filled by getPermission and then turned into the request array; entries may repeat.
     */
    private List<String> mPermissionList = new ArrayList<>();
    /**
     * The only request code that onRequestPermissionsResult acts on.
     */
    private final int ACCESS_LOCATION = 1;

    /**
     * Only code 1 is handled, and only by logging. Results for codes 10 and 1001 fall to no case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case ACCESS_LOCATION:
                if (hasAllPermissionGranted(grantResults)) {
                    Log.i("Main", "onRequestPermissionsResult: 用户允许权限");
                } else {
                    Log.i("Main", "onRequestPermissionsResult: 拒绝搜索设备权限");
                }
                break;
        }
    }

    /**
     * Returns false at the first denied result. An empty array counts as all granted.
     */
    private boolean hasAllPermissionGranted(@NonNull int[] grantResults) {
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    /**
     * 这是一个简单地适配器
     */
    public static class BottomViewAdapter extends FragmentPagerAdapter {

        private final List<Fragment> mFragmentList;

        BottomViewAdapter(FragmentManager fm, List<Fragment> mFragmentList) {
            super(fm);
            this.mFragmentList = mFragmentList;
        }


        /**
         * Returns the existing fragment at that position, not a new one. The list is the
         * activity's listFragment, so its order defines the page indices.
         */
        @NonNull
        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

    }

    /**
     * Set only by the XXPermissions callbacks, which arrive after the request, so its value in
     * onCreate depends on when the callback has run.
     */
    boolean hasStoragePermission = false;

    /**
     * Asks for all-files access and phone state together. If either is denied permanently, the
     * app's permission settings screen is opened.
     */
    private void initStoragePermissions() {
        XXPermissions.with(this)
                .permission(Permission.MANAGE_EXTERNAL_STORAGE)
                .permission(Permission.READ_PHONE_STATE)
                .request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(List<String> permissions, boolean all) {
                        hasStoragePermission = true;
                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean never) {
                        hasStoragePermission = false;
                        if (never) {
                            XXPermissions.startPermissionActivity(MainActivity.this, permissions);
                        }
                    }
                });
    }

    /**
     * Registers the drop listener, turns on notifications from the notify characteristic, and asks
     * for a 512-byte MTU. The type query starts only when the MTU answer arrives.
     */
    private void bluetoothStateListen() {
        bluetoothClient.registerConnectStatusListener(bluetoothMAC, mBleConnectStatusListener);
        bluetoothClient.notify(bluetoothMAC, notifyServiceUUID, notifyCharacterUUID, new BleNotifyResponse() {
            @Override
            public void onNotify(UUID service, UUID character, byte[] value) {
                // 收到数据
                bluetoothReceivedData(value);
            }

            @Override
            public void onResponse(int code) {
            }
        });


        bluetoothClient.requestMtu(bluetoothMAC, 512, (code, mtu) -> {
            // The MTU the stack reports is stored as "bleMTU" without checking the result code,
            // and it is shown in a toast.
            editor.putInt("bleMTU", mtu);
            editor.commit();
            TastyToast.makeText(context, "ble MTU = " + String.valueOf(mtu), Toast.LENGTH_SHORT, TastyToast.INFO);
            JudgeRadarTypeBy0xE1 thread = new JudgeRadarTypeBy0xE1();
            thread.start();
        });
    }

    /**
     * Takes the device MAC and the service and characteristic UUIDs from the connect intent. Each
     * UUID is replaced only when its extra is longer than 10 characters, and the StringBuilder
     * only collects the values.
     */
    private void updateBleMessage(Intent intent) {
        // Reset first, so a scan result without write services leaves BLE writes off.
        bleWriteType = 0;
        bluetoothMAC = intent.getStringExtra("bleMacAddress");
        String lineSeparator = System.lineSeparator();
        StringBuilder sb = new StringBuilder();
        String WriteService = intent.getStringExtra("WriteService");
        String WriteNoResService = intent.getStringExtra("WriteNoResService");
        String NotifyService = intent.getStringExtra("NotifyService");
        String WriteCharacter = intent.getStringExtra("WriteCharacter");
        String WriteNoResCharacter = intent.getStringExtra("WriteNoResCharacter");
        String NotifyCharacter = intent.getStringExtra("NotifyCharacter");


        if (WriteService != null && WriteService.length() > 10) {
            sb.append("WriteService:");
            sb.append(lineSeparator);
            sb.append(WriteService);
            sb.append(lineSeparator);
            writeServiceUUID = UUID.fromString(WriteService);
            bleWriteType = 1;
        }

        if (WriteNoResService != null && WriteNoResService.length() > 10) {
            sb.append("WriteNoResService:");
            sb.append(lineSeparator);
            sb.append(WriteNoResService);
            sb.append(lineSeparator);
            writeNoResServiceUUID = UUID.fromString(WriteNoResService);
            // Checked after the write service, so when both are present the write without response
            // wins and bleWriteType ends at 2.
            bleWriteType = 2;
        }

        if (NotifyService != null && NotifyService.length() > 10) {
            sb.append("NotifyService:");
            sb.append(lineSeparator);
            sb.append(NotifyService);
            sb.append(lineSeparator);
            notifyServiceUUID = UUID.fromString(NotifyService);
        }

        if (WriteCharacter != null && WriteCharacter.length() > 10) {
            sb.append("WriteCharacter:");
            sb.append(lineSeparator);
            sb.append(WriteCharacter);
            sb.append(lineSeparator);
            writeCharacterUUID = UUID.fromString(WriteCharacter);
        }

        if (WriteNoResCharacter != null && WriteNoResCharacter.length() > 10) {
            sb.append("WriteNoResCharacter:");
            sb.append(lineSeparator);
            sb.append(WriteNoResCharacter);
            sb.append(lineSeparator);
            writeNoResCharacterUUID = UUID.fromString(WriteNoResCharacter);
        }

        if (NotifyCharacter != null && NotifyCharacter.length() > 10) {
            sb.append("NotifyCharacter:");
            sb.append(lineSeparator);
            sb.append(NotifyCharacter);
            sb.append(lineSeparator);
            notifyCharacterUUID = UUID.fromString(NotifyCharacter);
        }
    }

    /**
     * Registers one receiver for action "udpRcvMsg" that dispatches on the intent flags. Delivery
     * comes through LocalBroadcastManager on the main thread, so the dialogs and menu refreshes
     * below run there, even for messages posted by worker threads.
     */
    private void initMsgBroadcast() {
        Context ctx = context;
        Objects.requireNonNull(ctx);
        broadcastManager = LocalBroadcastManager.getInstance(ctx);
        intentFilter = new IntentFilter();
        intentFilter.addAction("udpRcvMsg");
        mReceiver = new BroadcastReceiver() {
            @SuppressLint("SwitchIntDef")
            @RequiresApi(api = Build.VERSION_CODES.O)
            @Override
            public void onReceive(Context context, Intent intent) {
                // The text extra is read for every code, though only some cases use it.
                String data = intent.getStringExtra("udpRcvMsg");
                assert data != null;

                // The intent flags act as message codes within this app, not as real Intent flags.
                // Each code is matched to a sender elsewhere, e.g. USB_CONNECT_SUCCESS and
                // WIFI_BLE_USB_CONNECT_FAIL come from serialConnect, BLUETOOTH_DISCONNECT_SUCCESS
                // from the BLE status listener, and the two BLUETOOTH_PWD codes from
                // JudgeBlePassword.
                switch (intent.getFlags()) {
                    // SET_SUCCESS triggers Read_DebugPara1_Bt only on its first arrival while
                    // blePwdAccepted is still false. Setting blePwdAccepted to true also ends the
                    // JudgeBlePassword retry loop as accepted.
                    case messageType.SET_SUCCESS:
                        if (view_Parameter60_1 != null && blePwdAccepted == false) {

                            view_Parameter60_1.Read_DebugPara1_Bt();
                        }
                        blePwdAccepted = true;
                        break;
                    case messageType.TARGET_APPEAR://obj_server
                        objAppear = true;
                        invalidateOptionsMenu();
                        break;
                    case messageType.TARGET_DISAPPEAR:
                        objAppear = false;
                        invalidateOptionsMenu();
                        break;
                    // The three connection codes set the link type before starting the data
                    // processing thread.
                    case messageType.WIFI_CONNECT_SUCCESS://wifi
                        myApp.connectType = MyApp.ConnectType.wifi;
                        recDataProcess.startDataProcessThread();
                        invalidateOptionsMenu();
                        break;
                    case messageType.WIFI_BLE_USB_CONNECT_FAIL:
                        TastyToast.makeText(context, data, Toast.LENGTH_SHORT, TastyToast.ERROR);
                        break;
                    // WIFI_DISCONNECT_SUCCESS and BLUETOOTH_DISCONNECT_SUCCESS end the session through
                    // disConnect; USB_DISCONNECT_SUCCESS comes from disConnect once the port is
                    // closed. All three force the disconnected state.
                    case messageType.WIFI_DISCONNECT_SUCCESS:
                    // The fall-through is intended: the two Wi-Fi and BLE codes call disConnect
                    // and then continue into the USB case's state change.
                    case messageType.BLUETOOTH_DISCONNECT_SUCCESS:
                        disConnect();
                    case messageType.USB_DISCONNECT_SUCCESS:
                        myApp.connectType = MyApp.ConnectType.disconnect;
                        invalidateOptionsMenu();
                        break;
                    case messageType.USB_CONNECT_SUCCESS://show port name
                        myApp.connectType = MyApp.ConnectType.usb;
                        recDataProcess.startDataProcessThread();
                        invalidateOptionsMenu();
                        break;
                    case messageType.CHIP_ID:
                        showMessagebox_chipID(MainActivity.this.getString(R.string.chipID), data);
                        break;
                    case messageType.RADAR_HARDWARE_VERSION:
                        if (myApp.getShowHarVer()) {
                            showMessagebox_hwVer(data);
                        }
                        break;
                    case messageType.REFRESH_SIDE_BAR:
                        invalidateOptionsMenu();
                        Update60_1();
                        break;
                    // All four self-update results only drop the tmSelfUpdate reference.
                    case messageType.SELF_UPDATE_CHECK_FAILURE:
                    case messageType.SELF_UPDATE_NO_UPDATE:
                        if (tmSelfUpdate != null) {
                            tmSelfUpdate = null;
                        }
                        break;
                    case messageType.SELF_UPDATE_METHOD_NORMAL:
                    case messageType.SELF_UPDATE_METHOD_BY_PATCH:
                        if (tmSelfUpdate != null) {
                            tmSelfUpdate = null;
                        }
                        break;
                    // The UUIDs must be loaded before bluetoothStateListen uses them. connectType
                    // is set to ble before the password dialog, so its first send goes over BLE.
                    case messageType.BLUETOOTH_CONNECT_SUCCESS://bluetooth state
                        updateBleMessage(intent);
                        bluetoothStateListen();
                        myApp.connectType = MyApp.ConnectType.ble;
                        recDataProcess.startDataProcessThread();
                        invalidateOptionsMenu();
                        blePwdDialog();
                        break;
                    case messageType.BLUETOOTH_PWD_SUCCESS:
                        waitBleDailog.dismiss();
                        break;
                    case messageType.BLUETOOTH_PWD_FAIL:
                        waitBleDailog.dismiss();
                        disConnect();
                        TastyToast.makeText(context, MainActivity.this.getString(R.string.codeErr), Toast.LENGTH_SHORT, TastyToast.ERROR);
                        break;
                    // MODIFY_SSID_DISCONNECT disconnects one second later, through handler message 1,
                    // instead of right away.
                    case messageType.MODIFY_SSID_DISCONNECT:
                        // Posting to the handler gives a delay of 1000 ms before message 1 calls
                        // disConnect.
                        Message msg = handler.obtainMessage(1);
                        handler.sendMessageDelayed(msg, 1000);
                        break;
                    case messageType.NEED_SEND_DATA:
                        sendData(intent);
                        break;
                    // GetRadarTypeByE1 carries the reply to the 225 query. Setting radarTypeReceived
                    // stops the JudgeRadarTypeBy0xE1 retries. A missing extra defaults to 2 and so
                    // selects _60_3.
                    case messageType.GetRadarTypeByE1:
                        radarTypeReceived = true;
                        int radartypeValueE2 = intent.getIntExtra("radartypeValueE2", 2);
                        switch (radartypeValueE2){
                            case 1:
                                myApp.SetRadarTypeByE1(MyApp.RadarType._79_3);
                                break;
                            case 2:
                                myApp.SetRadarTypeByE1(MyApp.RadarType._60_3);
                                break;
                            case 10:
                                myApp.SetRadarTypeByE1(MyApp.RadarType._79_3_SKRL);
                                break;
                            default:
                                myApp.SetRadarTypeByE1(MyApp.RadarType._valid);
                                break;
                        }

                        invalidateOptionsMenu();
                        break;
                    default:
                        break;
                }
            }
        };

        broadcastManager.registerReceiver(mReceiver, intentFilter);
    }

    /**
     * Pushes the "debugPara" and "MoreWorkMode" preferences to the 60-1 page. It does nothing
     * unless radar mode 5 created that page.
     */
    private void Update60_1() {
        boolean debugVisible = sharedPreferences.getBoolean("debugPara", false);
        boolean isMoreWorkMode = sharedPreferences.getBoolean("MoreWorkMode", false);
        if (view_Parameter60_1 != null) {
            view_Parameter60_1.SetDebugVisible(debugVisible);
            view_Parameter60_1.SetMoreWorkMode(isMoreWorkMode);
        }
    }

    /**
     * Drops the request while disconnected. Otherwise the "flag" extra sets how the reply will be
     * parsed before the payload is queued: 1 normal, 2 string, 3 bootloader, 4 radar info, 5 sends
     * a break without a payload, and any other value, including a missing one (0), sends nothing.
     */
    private void sendData(Intent intent) {
        if (myApp.connectType == MyApp.ConnectType.disconnect)
            return;
        int sendFlag = intent.getIntExtra("flag", 0);
        switch (sendFlag) {
            case 1:
                recDataProcess.proType = dataProcess.protocolType.normal_mode;
                break;
            case 2:
                recDataProcess.proType = dataProcess.protocolType.string_mode;
                break;
            case 3:
                recDataProcess.proType = dataProcess.protocolType.ti_bootloader;
                break;
            case 4:
                recDataProcess.proType = dataProcess.protocolType.radar_info;
                break;
            case 5:
                usbSendBreak();
                return;
            default:
                return;
        }
        // Each SendDataTask takes this payload when it is made, so a later send cannot replace it
        // before the task runs.
        sendData = intent.getByteArrayExtra("data");
        // A missing "data" extra leaves the parser mode changed but sends nothing.
        if ((sendData != null)) {
            sendDataServer.execute(new SendDataTask());
        }

    }

    /**
     * Looks only at the device of the first driver found and records its details for the info
     * dialog. With permission it opens the port now. Without it, it asks the system and returns
     * false; the answer arrives later in UsbPermissionActionReceiver.
     */
    private boolean initUsbSerial() {
        usbPara.usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        usbPara.drivers = UsbSerialProber.getDefaultProber().findAllDrivers(usbPara.usbManager);
        if (usbPara.drivers.size() <= 0) {
            TastyToast.makeText(context, getString(R.string.Tips_Nothing_Serial), Toast.LENGTH_SHORT, TastyToast.ERROR);
            return false;
        }
        UsbDevice device = usbPara.drivers.get(0).getDevice();

        usbPara.deviceName = device.getDeviceName();
        usbPara.serialNumber = device.getSerialNumber();
        usbPara.productName = device.getProductName();
        usbPara.productId = device.getProductId();
        usbPara.deviceId = device.getDeviceId();
        usbPara.vendorId = device.getVendorId();

        if (usbPara.usbManager.hasPermission(device)) {
            //if has already got permission, just goto connect it
            //that means: user has choose yes for your previously popup window asking for grant perssion for this usb device
            return permissionAllow(device);
        } else {
            //如果没有权限，需要声明一个PendingIntent来进行usb设备的监听
            TastyToast.makeText(context, "no permission", Toast.LENGTH_SHORT, TastyToast.ERROR);
            Intent usbPermissionIntent = new Intent(ACTION_USB_PERMISSION);
            // The permission answer comes back as a broadcast of ACTION_USB_PERMISSION carrying
            // the device and a granted flag.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, usbPermissionIntent, 0);
            IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
            // 注册广播: once, and unregistered with the others at destroy
            if (mUsbPermissionActionReceiver == null) {
                mUsbPermissionActionReceiver = new UsbPermissionActionReceiver();
                registerReceiver(mUsbPermissionActionReceiver, filter);
            }
            usbPara.usbManager.requestPermission(device, pendingIntent);
        }
        return false;

    }

    /**
     * Collects the ports of every driver and opens the first one. An IOException is printed and
     * returns false.
     */
    private boolean permissionAllow(UsbDevice device) {
        List<UsbSerialPort> result = new ArrayList<>();
        for (final UsbSerialDriver driver : usbPara.drivers) {
            final List<UsbSerialPort> ports = driver.getPorts();
            result.addAll(ports);
        }
        // The connection is kept in usbPara because SendDataTask writes through it with
        // bulkTransfer, not through the port object.
        usbPara.usbDeviceConnection = usbPara.usbManager.openDevice(device);
        try {
            usbPara.serialPort = result.get(0);
            usbPara.serialPort.open(usbPara.usbDeviceConnection);
            // Port settings come from myApp.getSerialPara() as four values in the order
            // setParameters takes them; usbSendBreak later restores from the same array.
            usbPara.serial = myApp.getSerialPara();
            usbPara.serialPort.setParameters(usbPara.serial[0], usbPara.serial[1], usbPara.serial[2], usbPara.serial[3]);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        // Scans interface 0 for bulk endpoints. If there are several, the last IN and the last OUT
        // found are kept, and usbEndpointOut is the one SendDataTask writes to.
        usbPara.anInterface = device.getInterface(0);
        for (int i = 0; i < usbPara.anInterface.getEndpointCount(); i++) {
            UsbEndpoint ep = usbPara.anInterface.getEndpoint(i);
            if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                    usbPara.usbEndpointIn = ep;
                } else if(ep.getDirection() == UsbConstants.USB_DIR_OUT){
                    usbPara.usbEndpointOut = ep;
                }
            }
        }
        return true;
    }

    /**
     * Sends its payload over whichever link is active. On BLE, bleWriteType 0 sends
     * nothing. USB bulk writes time out after 100 ms.
     */
    private class SendDataTask implements Runnable {
        /**
         * Copies the activity's current payload when the task is created, so each queued send
         * keeps its own bytes.
         */
        private final byte[] sendData = MainActivity.this.sendData;

        @Override
        public void run() {
            // The link type is read when the task runs, not when it was queued, so a link that
            // changes in between decides where the bytes go.
            switch (myApp.connectType) {
                case wifi:
                    udpClient.sendByte(sendData);
                    break;
                case usb:
                    usbPara.usbDeviceConnection.bulkTransfer(usbPara.usbEndpointOut, sendData, sendData.length, 100);
                    break;
                case ble:
                    if (bleWriteType == 1) {
                        bluetoothClient.write(bluetoothMAC, writeServiceUUID, writeCharacterUUID, sendData, bleWriteResponse);
                    } else if (bleWriteType == 2) {
                        bluetoothClient.writeNoRsp(bluetoothMAC, writeNoResServiceUUID, writeNoResCharacterUUID, sendData, bleWriteResponse);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Shared by both BLE write calls; the result code is ignored.
     */
    BleWriteResponse bleWriteResponse = code -> {
    };

    /**
     * Registered once by initUsbSerial. A grant opens the port through permissionAllow and ignores
     * its result, so no connect message is posted from here; a refusal only shows a toast.
     */
    private class UsbPermissionActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        //user choose YES for your previously popup window asking for grant perssion for this usb device
                        if (null != usbDevice) {
                            permissionAllow(usbDevice);
                        }
                    } else {
                        //user choose NO for your previously popup window asking for grant perssion for this usb device
                        TastyToast.makeText(context, "permission denied for device" + usbDevice, Toast.LENGTH_SHORT, TastyToast.ERROR);
                    }
                }
            }
        }
    }

    /**
     * Registered for five system actions, but only NETWORK_STATE_CHANGED_ACTION is handled. When
     * the network reports DISCONNECTED during a Wi-Fi session, connectType is set to disconnect
     * before the UDP client is closed.
     */
    private void initWiFiStateBroadcast() {
        wifiStateBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                assert action != null;
                if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                    NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    assert info != null;
                    if (info.getState().equals(NetworkInfo.State.DISCONNECTED)) {
                        if (myApp.connectType == MyApp.ConnectType.wifi) {
                            myApp.connectType = MyApp.ConnectType.disconnect;
                            udpClient.udpClose();
                        }
                    }
                }
            }
        };

        IntentFilter mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);//scanResult
        mIntentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);//networkInfo
        mIntentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);//wifiState
        mIntentFilter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
        mIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        registerReceiver(wifiStateBroadcastReceiver, mIntentFilter);
    }

    private BroadcastReceiver wifiStateBroadcastReceiver;
    private UsbPermissionActionReceiver mUsbPermissionActionReceiver;

    /**
     * The system Wi-Fi receiver, the USB permission receiver if one was registered, and the local
     * message receiver.
     */
    private void unregisterBroadcastReceiver() {
        // The local receiver is removed through the same LocalBroadcastManager that registered it;
        // the other two are system receivers.
        unregisterReceiver(wifiStateBroadcastReceiver);
        if (mUsbPermissionActionReceiver != null) unregisterReceiver(mUsbPermissionActionReceiver);
        broadcastManager.unregisterReceiver(mReceiver);
    }

    /*OTA*/
    private void initSelfUpdate() {

    }
    /*END OTA*/


    private class JudgeBlePassword extends Thread {
        /**
         * The complete password packet built in blePwdDialog, resent as it is.
         */
        byte[] data;

        @SuppressLint("WrongConstant")
        @Override
        public void run() {
            // The password was already sent once by the dialog. This loop resends it up to three
            // times, one second apart, and stops early once SET_SUCCESS sets blePwdAccepted. The
            // verdict is then posted as BLUETOOTH_PWD_SUCCESS or BLUETOOTH_PWD_FAIL.
            for (int i = 0; i < 3; i++) {
                mySleep(1000);
                if (blePwdAccepted) {
                    break;
                }
                myApp.sendData(1, data);
            }
            Intent RcvIntent = new Intent();
            RcvIntent.setFlags(blePwdAccepted ? messageType.BLUETOOTH_PWD_SUCCESS : messageType.BLUETOOTH_PWD_FAIL);
            StringBuilder RcvMsg = new StringBuilder("");
            sendMessage(RcvIntent, RcvMsg);

        }

        /**
         * Takes the packet that was already sent once.
         */
        public JudgeBlePassword(byte[] data) {
            this.data = data;
        }
    }

    /**
     * Retries the type query until GetRadarTypeByE1 answers or three sends are done. It is started
     * after a UDP client starts and after a BLE MTU answer.
     */
    private class JudgeRadarTypeBy0xE1 extends Thread {
        @SuppressLint("WrongConstant")
        @Override
        public void run() {
            radarTypeReceived = false;
            // Command 225 asks the radar for its type. The answer returns as GetRadarTypeByE1.
            byte[] data = MyTools.genProtocolPackage(null, 225);
            // Each pass checks the flag, then sleeps 1 s, then sends. For example, a reply after
            // the second send is seen on the third pass, so only two queries go out.
            for (int i = 0; i < 3; i++) {
                if (radarTypeReceived) {
                    break;
                }
                mySleep(1000);
                myApp.sendData(1, data);
            }
        }
    }

    /**
     * Non-null only in radar mode 5; every use checks it first.
     */
    Parameter60_1 view_Parameter60_1 = null;
}
