/*
 * Loads a .bin radar firmware image and sends it to the device through myApp on one of three
 * update paths, logging each step and showing write progress. A picked file, or an asset copied to
 * the cache, is opened into fwFile and classified by its first 16 bytes, which sets
 * firmwareExistent, the precondition of both update buttons. The rollback button runs tiBootloader
 * after optional flash-select, erase and code dialogs; the update button runs secondBootloader, or
 * secondBootloaderBle on BLE. Worker threads send commands, poll volatile flags that the local
 * broadcast receiver sets from replies, and reach the views only through sendMsgToUI.
 */
package com.zenrevio.stj79.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.leon.lfilepickerlibrary.LFilePicker;
import com.sdsmdg.tastytoast.TastyToast;
import com.zenrevio.stj79.MainActivity;
import com.zenrevio.stj79.MyApp;
import com.zenrevio.stj79.MyTools;
import com.zenrevio.stj79.R;
import com.zenrevio.stj79.messageType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import mehdi.sakout.fancybuttons.FancyButton;

public class firmwareUpdate extends Fragment {
    /**
     * Captured when the fragment is constructed, so MainActivity.context must already be set by
     * then. The application context serves toasts, preferences and the content resolver without
     * holding on to the activity.
     */
    private final Context mContext = MainActivity.context.getApplicationContext();
    ProgressDialog dialog;
    Button selectRadarFw;
    FancyButton updateRadar;
    FancyButton updateRadarBak;
    TextView flashMessage;
    ScrollView flashMessageSv;
    /**
     * Index of the directory chosen in showMessagebox_FwPath. It is kept between openings, so the
     * dialog preselects the last choice.
     */
    int fwPathIndex = 0;
    /**
     * Flash slot 0 to 3 from showMessagebox_SelectFlash; tiBootloader adds it into three frame
     * bytes. When the "select" preference is off, that dialog is skipped and the value from the
     * last choice, or 0, is used.
     */
    int selectFlashIndex = 0;
    LinearLayout updateBakLayout;
    MyBtnClick myBtnClick = new MyBtnClick();
    MyFaBtnClick myFaBtnClick = new MyFaBtnClick();
    LocalBroadcastManager broadcastManager;
    BroadcastReceiver mReceiver;
    IntentFilter intentFilter;
    EditText rollbackCode;
    private MyApp myApp;
    /**
     * Text of the TI_BOOTLOADER_RECEIVE_VER reply, which tiBootloader logs once serNumber turns
     * true.
     */
    String romVer = "";
    boolean firmwareExistent = false;
    /**
     * The volatile flags below are set by the receiver on the main thread, and the update threads
     * poll the ones they wait for. Each thread clears the flag it waits on just before sending the
     * matching request, so a reply left over from an earlier step does not count.
     */
    volatile boolean programMode = false;
    volatile boolean recACK = false;
    volatile boolean stateOK = false;
    volatile boolean serNumber = false;
    boolean eraseFlash = false;
    boolean selectFlash = false;
    volatile boolean isWiFi = false;
    volatile boolean isStartWiFi = false;
    volatile boolean isStart = false;
    volatile boolean packageOK = false;
    volatile boolean recAllPackage = false;
    volatile boolean allPackageOK = false;
    volatile boolean isCopyOver = false;
    volatile boolean isEnd = false;
    /**
     * Number of the last SBL package sent, starting at 1. The receiver compares each
     * SBL_SINGLE_DATA_OK against it, so only the ACK for the package in flight sets packageOK.
     */
    int packageNumber = 0;
    /**
     * Blocks both click handlers while a thread runs. It is set on the UI thread when a thread is
     * started and cleared only when the receiver handles CHANGE_UPGRADE_BUTTON.
     */
    boolean isUpgrading = false;
    /**
     * Single stream shared by loading and all update threads. The threads read it forward from its
     * current position with no rewind, so each load supports one update run, and exitUpdate closes
     * it.
     */
    FileInputStream fwFile = null;
    FwType fwType = FwType.FW_INVALID;
    /**
     * Decimal value of header bytes 4 to 7, or 0 when the header fails its checks. Only fwVersion
     * % 100 is sent, as the one payload byte of the 0xAC package.
     */
    int fwVersion = 0;
    /**
     * Preferences file "dev". The keys read here are erase, select, tiBoot, sbl, bleMTU and
     * updateBak.
     */
    static SharedPreferences sharedPreferences;
    /**
     * Result of judgeFwType: FW_1_1642 for a file starting with "MSTR", FW_2_1642 for "SDK2". FW_2
     * files carry a 16-byte header that the threads skip, so those bytes are never sent to the
     * device.
     */
    public enum FwType {
        FW_INVALID,
        FW_1_1642,
        FW_2_1642,
    }

    @Override
    public @Nullable
    View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with the activity's inflater and not attached here; the container attaches it.
        return LayoutInflater.from(getActivity()).inflate(R.layout.firmware_update, container, false);
    }

    @Override
    @SuppressLint({"ResourceType", "CommitPrefEdits"})
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        @NonNull Context alertContext;
        alertContext = Objects.requireNonNull(getContext());
        this.myApp = (MyApp) alertContext.getApplicationContext();
        sharedPreferences = mContext.getSharedPreferences("dev", Context.MODE_PRIVATE);
        // The order matters: listeningButton needs the views bindWidget finds, and the receiver
        // registered in initBroadcast shows and dismisses the dialog that initDialog creates.
        // setUpdateBakLayout needs both sharedPreferences and the bound layout.
        bindWidget();
        listeningButton();
        initDialog();
        initBroadcast();
        setUpdateBakLayout();
    }

    @Override
    public void onDestroyView() {
        // The receiver registered in onActivityCreated goes with the view it writes to.
        super.onDestroyView();
        broadcastManager.unregisterReceiver(mReceiver);
    }

    /**
     * Final confirmation before tiBootloader. With erase true, a third button starts the same
     * thread with eraseFlash set, so the flash is erased before writing; OK clears eraseFlash, and
     * Cancel starts nothing. Apart from that button, both branches build the same dialog.
     */
    private void showMessagebox_TiUpdate(String title, boolean erase) {
        @NonNull Context alertContext;
        if(erase){
            alertContext = Objects.requireNonNull(getActivity());
            new AlertDialog.Builder(alertContext, R.style.Theme_AppCompat_DayNight_Dialog_MinWidth)
                    .setTitle(title)
                    .setMessage(getString(R.string.WarningBak))
                    .setIcon(R.mipmap.warning4)
                    .setPositiveButton(getString(R.string.OK), (dialog1, which) -> {
                        eraseFlash = false;
                        // isUpgrading is set on the UI thread before the thread starts, so a
                        // second tap is rejected even before the first reply arrives.
                        isUpgrading = true;
                        tiBootloader tiBoot = new tiBootloader();
                        tiBoot.start();
                    })
                    .setNegativeButton(getString(R.string.MyCancel),
                            (dialog1, which) -> {
                            })
                    .setNeutralButton(R.string.eraseUpdate, (dialog1, which) -> {
                        eraseFlash = true;
                        isUpgrading = true;
                        tiBootloader tiBoot = new tiBootloader();
                        tiBoot.start();
                    })
                    .show();
        }else {
            alertContext = Objects.requireNonNull(getActivity());
            new AlertDialog.Builder(alertContext, R.style.Theme_AppCompat_DayNight_Dialog_MinWidth)
                    .setTitle(title)
                    .setMessage(getString(R.string.WarningBak))
                    .setIcon(R.mipmap.warning4)
                    .setPositiveButton(getString(R.string.OK), (dialog1, which) -> {
                        eraseFlash = false;
                        isUpgrading = true;
                        tiBootloader tiBoot = new tiBootloader();
                        tiBoot.start();
                    })
                    .setNegativeButton(getString(R.string.MyCancel),
                            (dialog1, which) -> { })
                    .show();
        }
    }

    private void startTiBootloader(){
        // The "erase" preference only decides whether the erase button is offered. The "select"
        // preference is both stored in selectFlash and tested; when it is set, the flash slot
        // dialog comes first and then leads to the same confirmation.
        boolean erase = sharedPreferences.getBoolean("erase", false);
        if (selectFlash = sharedPreferences.getBoolean("select", false)) {
            showMessagebox_SelectFlash(getString(R.string.Warning), erase);
        } else {
            showMessagebox_TiUpdate(getString(R.string.Warning), erase);
        }
    }

    /**
     * Shown by the rollback button when no bypass applies. The entered text must equal
     * MyTools.genHardwareVersionKey() exactly, case included. A match continues through
     * startTiBootloader; anything else shows an error toast and stops there.
     */
    private void tiBootAlertDialog() {
        @SuppressLint("SetTextI18n") final
        EditText inputKeyEt = new EditText(MainActivity.context);
        LinearLayout linearLayout = new LinearLayout(MainActivity.context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);//垂直布局
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(50,0,50,0);
        linearLayout.addView(inputKeyEt,layoutParams);

        new AlertDialog.Builder(MainActivity.context)
                .setTitle(getString(R.string.InputSHA256))
                .setIcon(R.mipmap.decodesmall)
                .setView(linearLayout)
                .setPositiveButton(getString(R.string.OK),
                        (dialogInterface, which) -> {
                            final String inputKey = inputKeyEt.getText().toString();
                            final String genKey = MyTools.genHardwareVersionKey();
                            if (inputKey.equals(genKey)) {
                                startTiBootloader();
                            } else {
                                TastyToast.makeText(mContext, getString(R.string.codeErr),
                                        TastyToast.LENGTH_SHORT, TastyToast.ERROR);
                            }
                        })
                .setNegativeButton(getString(R.string.MyCancel), null)
                .show();
    }

    /**
     * Content URIs ask the content resolver. Any other scheme is resolved from the lower-cased
     * file extension in the URI string, so "fw.BIN" is looked up as "bin". The result is null when
     * the type is unknown.
     */
    public String getMimeType(Uri uri) {
        String mimeType;
        if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            ContentResolver cr = mContext.getContentResolver();
            mimeType = cr.getType(uri);
        } else {
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase());
        }
        return mimeType;
    }

    /**
     * Opens the file picker for a single .bin file, starting at path. The request code comes back
     * in onActivityResult, where the three picker codes are handled the same way.
     */
    private void selectFw(int RequestCode, String path) {
        new LFilePicker()
                .withSupportFragment(this)
                .withRequestCode(RequestCode)
                .withStartPath(path)
                .withTitle(getString(R.string.Selectfirmware))
                .withChooseMode(true)
                .withMutilyMode(false)
                .withBackIcon(0)
                .withIconStyle(0)
                .withFileFilter(new String[]{".bin"})
                .withIconStyle(2)
                .start();
    }

    /**
     * Lets the user pick one of four flash slots for tiBootloader. A tap stores the slot in
     * selectFlashIndex at once, so it persists even if the dialog is then cancelled. OK goes on to
     * the confirmation dialog with the same title and erase setting.
     */
    private void showMessagebox_SelectFlash(String title, boolean erase) {
        @NonNull Context alertContext;
        final String[] flashAddr = new String[]{ "Flash1(0x00)", "Flash2(0x200)",
                "Flash3(0x400)", "Flash4(0x600)"};
        alertContext = Objects.requireNonNull(getActivity());
        new AlertDialog.Builder(alertContext, R.style.Theme_AppCompat_Light_Dialog)
                .setTitle(R.string.SelectFlashAddr)
                .setIcon(R.mipmap.bin1)
                .setSingleChoiceItems(flashAddr, selectFlashIndex, (dialog12, which) -> selectFlashIndex = which)
                .setPositiveButton(getString(R.string.OK), (dialog1, which) -> showMessagebox_TiUpdate(title, erase))
                .setNegativeButton(getString(R.string.MyCancel), null)
                .show();
    }

    /**
     * Offers two fixed download directories and the storage root as start points for the picker. A
     * tap only updates fwPathIndex; OK acts on the stored index.
     */
    private void showMessagebox_FwPath() {
        @NonNull Context alertContext;
        final String[] path = new String[]{ getString(R.string.WeChatDirectory) + "1",
                getString(R.string.WeChatDirectory) + "2", getString(R.string.RootDirectory)};
        alertContext = Objects.requireNonNull(getActivity());
        new AlertDialog.Builder(alertContext, R.style.Theme_AppCompat_Light_Dialog)
                .setTitle(getString(R.string.SelectFwDirectory))
                .setIcon(R.mipmap.bin1)
                .setSingleChoiceItems(path, fwPathIndex, (dialog12, which) -> fwPathIndex = which)
                .setPositiveButton(getString(R.string.OK),
                        (dialog12, which) -> {
                    // Each start directory opens the picker with its own request code, 1000, 2000
                    // or 3000, and all three are loaded the same way in onActivityResult.
                    switch (fwPathIndex) {
                        case 0 -> {
                            String pathWXOld = "/storage/emulated/0/tencent/MicroMsg/Download";
                            selectFw(1000, pathWXOld);
                        }
                        case 1 -> {
                            String pathWXNew = "/storage/emulated/0/Android/data/com.tencent.mm/MicroMsg/Download";
                            selectFw(2000, pathWXNew);
                        }
                        case 2 -> {
                            String pathRoot = "/storage/emulated/0";
                            selectFw(3000, pathRoot);
                        }
                        case 3 -> readFileSdcardFile_AssetName(path[3]);
                    }
                })
                .setNegativeButton(getString(R.string.MyCancel), null)
                .show();
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed picks are ignored. Request code 0 expects a URI in data; the picker
        // codes expect a "paths" list, and only its first entry is used.
        if (resultCode == Activity.RESULT_OK) {
            String fileName;
            switch (requestCode) {
                case 0 -> {
                    Uri uri = data.getData();
                    assert uri != null;
                    fileName = uri.getPath();
                }
                case 1000, 2000, 3000 -> {
                    List<String> list = data.getStringArrayListExtra("paths");
                    assert list != null;
                    fileName = list.get(0);
                }
                // Any other request code is not a firmware pick and leaves the loaded state
                // unchanged.
                default -> {
                    return;
                }
            }
            try {
                sendMsgToUI("start load " + fileName, messageType.SHOW_UPDATE_MESSAGE);
                // Only opening the file can throw here. An unrecognised header gives FW_INVALID,
                // which exitUpdate handles by clearing firmwareExistent and restoring the select
                // button text through CHANGE_UPGRADE_BUTTON.
                readFileSdcardFile(fileName);
                if (fwType == FwType.FW_INVALID) {
                    exitUpdate();
                } else {
                    fwLoadedComplete();
                }
            } catch (IOException e) {
                e.printStackTrace();
                sendMsgToUI(e.toString(), messageType.SHOW_UPDATE_MESSAGE);
            }
        }
    }

    /**
     * Loads firmware bundled as an app asset: it is copied to the cache directory under the same
     * name, then read like a picked file. Each failure sets the select button text to a failure
     * message and logs the cause.
     */
    private void readFileSdcardFile_AssetName(String asset_file_name) {
        sendMsgToUI("start load " + asset_file_name, messageType.SHOW_UPDATE_MESSAGE);
        try {
            if (copyAssetAndWrite(asset_file_name)) {
                File f = new File(MainActivity.context.getCacheDir() + "/" + asset_file_name);
                String fileName = f.getPath();
                try {
                    readFileSdcardFile(fileName);
                    fwLoadedComplete();
                } catch ( IOException e) {
                    e.printStackTrace();
                    selectRadarFw.setText("Load "+asset_file_name+" Failed!");
                    sendMsgToUI(e.toString(), messageType.SHOW_UPDATE_MESSAGE);
                }
            } else {
                selectRadarFw.setText("Load "+asset_file_name+" Failed!");
                sendMsgToUI("Load "+asset_file_name+" Failed!", messageType.SHOW_UPDATE_MESSAGE);
            }
        } catch (Exception e) {
            selectRadarFw.setText("Load "+asset_file_name+" Failed!");
            sendMsgToUI( e.toString(), messageType.SHOW_UPDATE_MESSAGE);
        }
    }

    /**
     * Returns true when the cache copy is ready. The cache directory is created first if needed,
     * and the asset is copied in 1024-byte chunks.
     */
    private boolean copyAssetAndWrite(String fileName) {
        try {
            File cacheDir = MainActivity.context.getCacheDir();
            if (!cacheDir.exists()) {
                boolean res1 = cacheDir.mkdirs();
            }
            File outFile = new File(cacheDir, fileName);
            if (!outFile.exists()) {
                boolean res = outFile.createNewFile();
                if (!res) {
                    return false;
                }
            } else {
                // An existing cache file longer than 10 bytes is reused without comparing it to
                // the asset; a shorter one falls through and is overwritten.
                if (outFile.length() > 10) {//表示已经写入一次
                    return true;
                }
            }
            // The output stream is opened without append, so the asset replaces the file's
            // contents from the start.
            InputStream is = MainActivity.context.getAssets().open(fileName);
            FileOutputStream fos = new FileOutputStream(outFile);
            byte[] buffer = new byte[1024];
            int byteCount = 0;
            while ((byteCount = is.read(buffer)) != -1) {
                fos.write(buffer, 0, byteCount);
            }
            fos.flush();
            is.close();
            fos.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Closes the stream of an earlier choice and opens the one the update threads read from, then
     * reads the header twice more through separate streams. fwFile stays at position 0 until a
     * thread skips the FW_2 header. A file that cannot be opened throws here, before fwType and
     * fwVersion change.
     */
    private void readFileSdcardFile(String fileName) throws IOException {
        if (fwFile != null) {
            fwFile.close();
        }
        fwFile = new FileInputStream(fileName);
        fwType = judgeFwType(fileName);
        fwVersion = judgeFwVersion(fileName);
    }

    /**
     * Marks the firmware as loaded, which both update buttons require, and shows the byte count
     * that fwFile.available() reports on the newly opened stream.
     */
    @SuppressLint("SetTextI18n")
    private void fwLoadedComplete() {
        try {
            int length = fwFile.available();
            firmwareExistent = true;
            selectRadarFw.setText(getString(R.string.FwLoaded) + MyTools.getFileLengthStr(length));
            TastyToast.makeText(mContext, getString(R.string.FwLoaded), TastyToast.LENGTH_SHORT, TastyToast.SUCCESS);
        } catch (IOException ignored) {
        }
    }

    /**
     * Returns the firmware version from the 16-byte header, or 0 when the file cannot be opened,
     * the checksum fails or bytes 4 to 7 are not a number. It opens its own stream, so fwFile's
     * position is untouched.
     */
    private int judgeFwVersion(String filename) {
        int sum = 0;
        byte[] head = new byte[16];
        int[] Ihead = new int[16];
        byte[] Vserion = new byte[4];
        FileInputStream fileInputStream;
        int Len = 0;
        try {
            fileInputStream = new FileInputStream(filename);
        } catch (Exception e) {
            return 0;
        }
        try {
            Len = fileInputStream.read(head, 0, 16);
        } catch (IOException ignored) {
        }
        try {
            fileInputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (Len == 0) {
            return 0;
        }

        for (int i = 0; i < 16; i++) {
            // Java bytes are signed, so adding 256 to negative values gives 0 to 255; 0xF3 counts
            // as 243, not -13.
            Ihead[i] = (head[i] < 0) ? head[i] + 256 : head[i];
            sum += Ihead[i];
        }
        // the last header byte holds the sum of the first 15 bytes
        sum = (sum - Ihead[15]) & 0xff;
        // Example: if the first 15 bytes add up to 0x1F3, byte 15 must be 0xF3 for the header to
        // pass.
        if (sum != Ihead[15]) {
            return 0;
        }
        Vserion[0] = head[4];
        Vserion[1] = head[5];
        Vserion[2] = head[6];
        Vserion[3] = head[7];
        // Bytes 4 to 7 are read as text, so ASCII "0056" gives 56, and the threads later send 56 %
        // 100 = 56.
        String VersionStr = new String(Vserion);
        if (!MyTools.isNumber(VersionStr)) {
            return 0;
        }
        return Integer.parseInt(VersionStr);
    }

    /**
     * Classifies the file by its first four bytes only, using a separate stream, and logs FW_1,
     * FW_2 or FW_INVALID. A file that cannot be opened gives FW_INVALID rather than an exception.
     */
    private FwType judgeFwType(String filename) {
        byte[] buffer_bin_head = new byte[16];
        FileInputStream fileInputStream;
        int Len = 0;
        try {
            fileInputStream = new FileInputStream(filename);
        } catch (Exception e) {
            sendMsgToUI("FW_INVALID", messageType.SHOW_UPDATE_MESSAGE);
            return FwType.FW_INVALID;
        }
        try {
            Len = fileInputStream.read(buffer_bin_head, 0, 16);
        } catch (IOException ignored) {
        }
        try {
            fileInputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (Len == 0) {
            sendMsgToUI("FW_INVALID", messageType.SHOW_UPDATE_MESSAGE);
            return FwType.FW_INVALID;
        }
        if (buffer_bin_head[0] == 'M' && buffer_bin_head[1] == 'S' && buffer_bin_head[2] == 'T' && buffer_bin_head[3] == 'R') {
            sendMsgToUI("FW_1", messageType.SHOW_UPDATE_MESSAGE);
            return FwType.FW_1_1642;
        }
        if (buffer_bin_head[0] == 'S' && buffer_bin_head[1] == 'D' && buffer_bin_head[2] == 'K' && buffer_bin_head[3] == '2') {
            sendMsgToUI("FW_2", messageType.SHOW_UPDATE_MESSAGE);
            return FwType.FW_2_1642;
        }
        sendMsgToUI("FW_INVALID", messageType.SHOW_UPDATE_MESSAGE);
        return FwType.FW_INVALID;
    }

    /**
     * Shared exit for every update path. The firmware must be loaded again before the next update.
     * CHANGE_UPGRADE_BUTTON clears isUpgrading only when the receiver handles it, not at once.
     */
    private void exitUpdate() {
        firmwareExistent = false;
        sendMsgToUI("CHANGE_UPGRADE_BUTTON", messageType.CHANGE_UPGRADE_BUTTON);
        try {
            fwFile.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Interruption is swallowed, so an interrupt only shortens one wait; the retry loops keep
     * counting as if the full time had passed.
     */
    private void mySleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception ignored) {
        }
    }

    /**
     * Handles the select button. A disconnected link and a running update both block it, so the
     * image cannot be swapped while a thread is reading fwFile.
     */
    private class MyBtnClick implements View.OnClickListener {
        @SuppressLint("ShowToast")
        @Override
        public void onClick(View v) {
            if (myApp.connectType == MyApp.ConnectType.disconnect) {
                TastyToast.makeText(mContext, getString(R.string.Tips_Click_To_WiFi),
                        TastyToast.LENGTH_SHORT, TastyToast.WARNING);
                return;
            }
            if (isUpgrading) {
                TastyToast.makeText(mContext, getString(R.string.isUpdate),
                        TastyToast.LENGTH_SHORT, TastyToast.WARNING);
                return;
            }
            if (v.getId() == R.id.Select_Radar) {
                // Storage Permissions
                int REQUEST_EXTERNAL_STORAGE = 1;
                String[] PERMISSIONS_STORAGE = {
                        "android.permission.READ_EXTERNAL_STORAGE",
                        "android.permission.WRITE_EXTERNAL_STORAGE"};
                int permission = ContextCompat.checkSelfPermission(mContext,
                        "android.permission.WRITE_EXTERNAL_STORAGE");
                // The permission request is asynchronous; the directory dialog is shown straight
                // away, whatever the user later answers.
                if (permission != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(Objects.requireNonNull(getActivity()), PERMISSIONS_STORAGE,
                            REQUEST_EXTERNAL_STORAGE);
                }
                showMessagebox_FwPath();
            }
        }
    }
    /**
     * Handles both update buttons. The checks run in order (link connected, firmware loaded, no
     * update running), and only then is a thread started or a dialog shown.
     */
    private class MyFaBtnClick implements View.OnClickListener {
        @SuppressLint({"ShowToast", "NonConstantResourceId"})
        @Override
        public void onClick(View v) {
            if (myApp.connectType == MyApp.ConnectType.disconnect) {
                TastyToast.makeText(mContext, getString(R.string.Tips_Click_To_WiFi),
                        TastyToast.LENGTH_SHORT, TastyToast.WARNING);
                return;
            }
            if (!firmwareExistent) {
                TastyToast.makeText(mContext, getString(R.string.SelectFw),
                        TastyToast.LENGTH_SHORT, TastyToast.WARNING);
                return;
            }
            if (isUpgrading) {
                TastyToast.makeText(mContext, getString(R.string.isUpdate),
                        TastyToast.LENGTH_SHORT, TastyToast.WARNING);
                return;
            }
            switch (v.getId()) {
                // BLE connections use the small-package thread; every other type uses
                // secondBootloader. isUpgrading is set on the UI thread right after the start and
                // is cleared only by CHANGE_UPGRADE_BUTTON from exitUpdate.
                case R.id.Update_Radar -> {
                    if (myApp.connectType == MyApp.ConnectType.ble) {
                        secondBootloaderBle secondBoot = new secondBootloaderBle();
                        secondBoot.start();
                    } else {
                        secondBootloader secondBoot = new secondBootloader();
                        secondBoot.start();
                    }
                    isUpgrading = true;
                }
                case R.id.Update_Radar_Bak -> {
                    // The password dialog is skipped when "tiBoot" is true, which is its default,
                    // or when the rollback code field already holds the hardware key.
                    boolean tiBootNoPwd = sharedPreferences.getBoolean("tiBoot", true);
                    final String genKey = MyTools.genHardwareVersionKey();
                    final String inputKey = rollbackCode.getText().toString();
                    if (genKey.equals(inputKey)) {
                            tiBootNoPwd = true;
                    }
                    if (tiBootNoPwd) {
                        startTiBootloader();
                    } else {
                        tiBootAlertDialog();
                    }
                }
            }
        }
    }
    /**
     * TI bootloader path used by the rollback button. It optionally resets the chip, gets program
     * mode, checks the reported SDK against fwType and optionally erases. It then announces the
     * total length, streams frames of up to 240 bytes with a state query before each, confirms the
     * state and closes. Every failure logs a message and ends through exitUpdate.
     */
    private class tiBootloader extends Thread {
        @Override
        public void run() {
            byte[] sendbuffSopUp = MyTools.genProtocolPackage(null, 0xf6);
            byte[] sendbuffSopDown = MyTools.genProtocolPackage(null, 0xf7);
            byte[] sendbuffPowerUp = MyTools.genProtocolPackage(null, 0xf8);
            byte[] sendbuffPowerDown = MyTools.genProtocolPackage(null, 0xf9);
            byte[] sendbuffProgram = MyTools.genProtocolPackage(null, 0xf0);
            byte[] sendbuffSerial = { (byte) 0xaa, (byte) 0x00, 0x03, (byte) 0x2f, (byte) 0x2f};
            byte[] sendbuffState = { (byte) 0xaa, (byte) 0x00, 0x03, (byte) 0x23, (byte) 0x23};
            byte[] sendbuffEnd = { (byte) 0xcc};
            byte[] sendbuffFlash ={ (byte) 0xaa, (byte) 0x00, 0x0f, (byte) 0x2a, (byte) 0x28, 0x00, 0x00, 0x00, 0x02, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
            byte[] sendbuffClose = { (byte) 0xcc, (byte) 0xaa, 0x00, 0x07, (byte) 0x26, (byte) 0x22, 0x00, 0x00, 0x00, 0x04};
            int[] sendbuffCntInt = { 0xaa, 0x00, 0x13, 0x3d, 0x21, 0x00, 0x06, 0x4c, 0xc4, 0x00, 0x00, 0x00, 0x02, 0x00, 0x00, 0x00, 0x04, 0x00, 0x00, 0x00, 0x00};
            // selectFlashIndex 0 to 3 is added to three frame bytes. With slot 2, sendbuffClose[4]
            // becomes 0x24, sendbuffClose[9] 0x06 and sendbuffCntInt[16] 0x06. The checksum of
            // sendbuffCntInt is computed later, so it includes this change.
            sendbuffClose[4] += selectFlashIndex;
            sendbuffClose[9] += selectFlashIndex;
            sendbuffCntInt[16] += selectFlashIndex;
            int retryTimes, buffBinLen;
            try {
                // The length is taken before any header skip; the FW_2 branch below subtracts 16
                // once the header has been read.
                buffBinLen = fwFile.available();
            } catch (IOException e) {
                sendMsgToUI(getString(R.string.SelectFw), messageType.SHOW_UPDATE_MESSAGE);
                exitUpdate();
                return;
            }
            // Radar mode 1 first gets a reset sequence on channel 1: sendbuffSopUp,
            // sendbuffPowerDown and sendbuffPowerUp one second apart, then two seconds to settle.
            if (myApp.getRadarMode() == 1) {
                sendMsgToUI(getString(R.string.ChipReset), messageType.SHOW_UPDATE_MESSAGE);
                myApp.sendData(1, sendbuffSopUp);
                mySleep(1000);
                myApp.sendData(1, sendbuffPowerDown);
                mySleep(1000);
                myApp.sendData(1, sendbuffPowerUp);
                mySleep(1000);
                sendMsgToUI(getString(R.string.ResetCompletion), messageType.SHOW_UPDATE_MESSAGE);
                mySleep(2000);
            }


            sendMsgToUI(getString(R.string.StartBurn), messageType.SHOW_UPDATE_MESSAGE);

            // Over Wi-Fi the program command is resent every 200 polls of 10 ms (about 2 s) until
            // the receiver sets programMode (TI_BOOTLOADER_PROGRAM_MODE). After 1200 polls, about
            // 12 s on top of the first 2 s, the update stops. Over USB, a single channel-5 send and a
            // 300 ms wait replace the handshake. Other connection types go straight on.
            if (myApp.connectType == MyApp.ConnectType.wifi) {
                programMode = false;
                myApp.sendData(3, sendbuffProgram);

                mySleep(2000);
                retryTimes = 0;
                while (!programMode) {
                    retryTimes++;
                    if(retryTimes%200 ==0){
                        myApp.sendData(3, sendbuffProgram);
                    }else {
                        if (retryTimes > 1200) {
                            sendMsgToUI(getString(R.string.BurnErr), messageType.SHOW_UPDATE_MESSAGE);
                            exitUpdate();
                            return;
                        }
                    }
                    mySleep(10);
                }
            } else if (myApp.connectType == MyApp.ConnectType.usb) {
                myApp.sendData(5,null);
                mySleep(300);
            }

            sendMsgToUI(getString(R.string.StartOK), messageType.SHOW_UPDATE_MESSAGE);

            sendMsgToUI(getString(R.string.CheckVer), messageType.SHOW_UPDATE_MESSAGE);
            // The SDK version is zeroed before the serial query, so a value left from earlier
            // cannot satisfy the check after the reply.
            myApp.setSdkVer((byte) 0);

            serNumber = false;
            myApp.sendData(3, sendbuffSerial);
            mySleep(2000);

            // Same schedule as the program-mode wait: a resend every 200 polls of 10 ms and
            // failure after poll 1200, about 14 s in all with the first 2 s wait.
            retryTimes = 0;
            while (!serNumber) {
                retryTimes++;
                if(retryTimes%200 ==0){
                    myApp.sendData(3, sendbuffSerial);
                }else {
                    if (retryTimes > 1200) {
                        sendMsgToUI(getString(R.string.CheckErr), messageType.SHOW_UPDATE_MESSAGE);
                        exitUpdate();
                        return;
                    }
                }
                mySleep(10);
            }
            sendMsgToUI(getString(R.string.CheckOK), messageType.SHOW_UPDATE_MESSAGE);
            sendMsgToUI(romVer, messageType.SHOW_UPDATE_MESSAGE);
            // The image type must match the reported SDK: FW_1 needs SDK 1 and FW_2 needs SDK 2.
            // Anything else, including an SDK still at 0, ends the update.
            if (fwType == FwType.FW_1_1642 && myApp.getSdkVer() == 1) {
                sendMsgToUI(getString(R.string.VerSDK) + "1.0", messageType.SHOW_UPDATE_MESSAGE);
                dialog.setMax(buffBinLen);
            } else if (fwType == FwType.FW_2_1642 && myApp.getSdkVer() == 2) {
                byte[] buffer_bin_head = new byte[16];
                try {
                    // Skips the FW_2 header, so fwFile now points at the first byte to send, and
                    // the progress maximum covers only the bytes that follow.
                    fwFile.read(buffer_bin_head, 0, 16);
                } catch (IOException ignored) {
                }
                buffBinLen -= 16;
                sendMsgToUI(getString(R.string.VerSDK) + "2.0", messageType.SHOW_UPDATE_MESSAGE);
                dialog.setMax(buffBinLen);
            } else {
                sendMsgToUI(getString(R.string.SDKErr), messageType.SHOW_UPDATE_MESSAGE);
                exitUpdate();
                return;
            }


            // Erase gets a 15 s wait, then polls of 10 ms. The erase frame is resent once at poll
            // 1500, about 15 s later, and the update ends after poll 3000, so it waits about 45 s
            // in all.
            if (eraseFlash) {
                sendMsgToUI(getString(R.string.erase), messageType.SHOW_UPDATE_MESSAGE);
                recACK = false;

                myApp.sendData(3, sendbuffFlash);
                mySleep(15000);
                retryTimes = 0;
                while (!recACK) {
                    retryTimes++;
                    if(retryTimes==1500){
                        myApp.sendData(3, sendbuffFlash);
                    }else if(retryTimes>3000){
                        sendMsgToUI(getString(R.string.eraseErr), messageType.SHOW_UPDATE_MESSAGE);
                        exitUpdate();
                        return;
                    }
                    mySleep(10);
                }
                sendMsgToUI(getString(R.string.eraseOK), messageType.SHOW_UPDATE_MESSAGE);
            }

            sendMsgToUI(getString(R.string.SendTotalNumber), messageType.SHOW_UPDATE_MESSAGE);

            int cntSum = 0;//SUM Header

            // Builds the 21-byte length frame. Bytes 5 to 8 hold buffBinLen big-endian, so 70000
            // (0x00011170) gives 0x00, 0x01, 0x11, 0x70. Byte 3 is the low byte of the sum of
            // bytes 4 to 20, so it covers the length and the flash byte set above.
            sendbuffCntInt[5] = (buffBinLen >> 24) & 0xff;//Len
            sendbuffCntInt[6] = (buffBinLen >> 16) & 0xff;
            sendbuffCntInt[7] = (buffBinLen >> 8) & 0xff;
            sendbuffCntInt[8] = buffBinLen & 0xff;
            for (int i = 0; i < 17; i++) {
                cntSum += sendbuffCntInt[i + 4];
            }
            sendbuffCntInt[3] = cntSum & 0xff;
            byte[] sendbuffCntByte = new byte[21];
            for (int i = 0; i < 21; i++) {
                // Values above 127 are stored as their two's-complement byte, so 200 becomes -56,
                // which is 0xC8 on the wire.
                sendbuffCntByte[i] = (byte) ((sendbuffCntInt[i] > 127) ? (sendbuffCntInt[i] - 256) : sendbuffCntInt[i]);
            }
            myApp.sendData(3, sendbuffCntByte);

            // Two seconds, then polls of 10 ms: one resend at poll 300 and failure after poll 600,
            // about 8 s in all.
            recACK = false;
            mySleep(2000);
            retryTimes = 0;
            while (!recACK) {
                retryTimes++;
                if (retryTimes == 300) {
                    myApp.sendData(3, sendbuffCntByte);
                } else {
                    if (retryTimes > 600) {
                        sendMsgToUI(getString(R.string.RadarNOACK), messageType.SHOW_UPDATE_MESSAGE);
                        exitUpdate();
                        return;
                    }
                }
                mySleep(10);
            }


            sendMsgToUI(getString(R.string.StartWrite), messageType.SHOW_UPDATE_MESSAGE);
            // The receiver shows the progress dialog and resets it to 0 when this message arrives.
            sendMsgToUI("OPEN_UPGRADE_PROGRESS_BAR", messageType.OPEN_UPGRADE_PROGRESS_BAR);
            mySleep(1000);
            retryTimes = 0;
            // A state query goes out before each package. A missed state reply or ACK (about 600
            // ms each, 201 × 3 ms) increments retryTimes, and any reply resets it. The write stops
            // after more than 30 misses in a row. The package is sent even when the state reply is
            // missing.
            while (buffBinLen != 0) {
                stateOK = false;
                myApp.sendData(3, sendbuffState);
                int j = 0;
                while (!stateOK) {
                    if (j++ > 200) {
                        retryTimes++;
                        break;
                    }
                    mySleep(3);
                }
                if (stateOK) {
                    retryTimes = 0;
                }
                recACK = false;
                // Each frame carries at most 240 data bytes, so a 1000-byte image goes as four
                // frames of 240 and one of 40.
                int localBuffBinLen = Math.min(buffBinLen, 240);//Max 240
                byte[] buff_bin = new byte[localBuffBinLen];
                int[] sendbuffBinInt = new int[localBuffBinLen + 6];
                byte[] sendbuffBinByte = new byte[localBuffBinLen + 6];
                try {
                    fwFile.read(buff_bin, 0, localBuffBinLen);
                } catch (IOException ignored) {
                }

                sendbuffBinInt[0] = 0xcc;
                sendbuffBinInt[1] = 0xaa;
                sendbuffBinInt[2] = 0x00;
                // Frame layout: 0xCC, 0xAA, 0x00, data length + 3, checksum, command 0x24, then
                // the data. 240 data bytes give a length byte of 243 and a 246-byte frame.
                sendbuffBinInt[3] = localBuffBinLen + 3;//len
                sendbuffBinInt[4] = 0x54;//sum
                sendbuffBinInt[5] = 0x24;//cmd
                for (j = 0; j < localBuffBinLen; j++) {
                    sendbuffBinInt[j + 6] = (buff_bin[j] >= 0) ? buff_bin[j] : buff_bin[j] + 256;
                }
                int binSum = 0;
                // The checksum is the low byte of the command plus every data byte. With data
                // 0xF0, 0x20 the sum is 0x24 + 0xF0 + 0x20 = 0x134, so 0x34 replaces the 0x54
                // placeholder.
                for (int i = 0; i < localBuffBinLen + 1; i++) {
                    binSum += sendbuffBinInt[i + 5];
                }
                sendbuffBinInt[4] = binSum & 0xff;
                for (int i = 0; i < localBuffBinLen + 6; i++) {
                    sendbuffBinByte[i] = (byte) ((sendbuffBinInt[i] > 127) ? (sendbuffBinInt[i] - 256) : sendbuffBinInt[i]);
                }
                myApp.sendData(3, sendbuffBinByte);
                // Progress and the remaining length advance as soon as the frame is sent, before
                // its ACK. A missed ACK only counts toward the 30-miss limit, and the loop moves
                // on to the next frame.
                dialog.incrementProgressBy(localBuffBinLen);
                buffBinLen -= localBuffBinLen;
                j = 0;
                while (!recACK) {
                    if (j++ > 200) {
                        retryTimes++;
                        break;
                    }
                    mySleep(3);
                }
                if (recACK) {
                    retryTimes = 0;
                }
                if (retryTimes > 30) {
                    sendMsgToUI(getString(R.string.DateErr), messageType.SHOW_UPDATE_MESSAGE);
                    sendMsgToUI("CLOSE_UPGRADE_PROGRESS_BAR", messageType.CLOSE_UPGRADE_PROGRESS_BAR);
                    exitUpdate();
                    return;
                }
            }
            sendMsgToUI(getString(R.string.WriteOver), messageType.SHOW_UPDATE_MESSAGE);
            sendMsgToUI("CLOSE_UPGRADE_PROGRESS_BAR", messageType.CLOSE_UPGRADE_PROGRESS_BAR);

            sendMsgToUI(getString(R.string.CheckRadarState), messageType.SHOW_UPDATE_MESSAGE);

            // After writing, the thread waits 3 s, then polls every 10 ms. The state query is
            // resent once at poll 300, and the update fails after poll 600, about 9 s in all.
            stateOK = false;
            myApp.sendData(3, sendbuffState);
            mySleep(3000);
            retryTimes = 0;
            while (!stateOK) {
                retryTimes++;
                if(retryTimes==300){
                    myApp.sendData(3, sendbuffState);
                }else if(retryTimes>600){
                    sendMsgToUI(getString(R.string.CheckErr), messageType.SHOW_UPDATE_MESSAGE);
                    exitUpdate();
                    return;
                }
                mySleep(10);
            }

            sendMsgToUI(getString(R.string.CheckOK), messageType.SHOW_UPDATE_MESSAGE);
            mySleep(100);
            sendMsgToUI(getString(R.string.ExitBurn), messageType.SHOW_UPDATE_MESSAGE);
            // recACK is cleared before the close frame, so any ACK during the following sends and
            // waits (2 s, or 5 s in radar mode 1) marks the update as successful.
            recACK = false;
            myApp.sendData(3, sendbuffClose);
            mySleep(1000);
            myApp.sendData(3, sendbuffEnd);
            mySleep(1000);
            // The same reset sequence as at the start, but it begins with sendbuffSopDown instead
            // of sendbuffSopUp.
            if (myApp.getRadarMode() == 1) {
                myApp.sendData(1, sendbuffSopDown);
                mySleep(1000);
                myApp.sendData(1, sendbuffPowerDown);
                mySleep(1000);
                myApp.sendData(1, sendbuffPowerUp);
                mySleep(1000);
            }
            if (recACK) {
                sendMsgToUI(getString(R.string.UpdateOK), messageType.SHOW_UPDATE_MESSAGE);
            } else {
                sendMsgToUI(getString(R.string.UpdateErr), messageType.SHOW_UPDATE_MESSAGE);
            }
            exitUpdate();
        }
    }
    /**
     * SBL path for non-BLE links. After the image check it sends 0xA0 until program mode is
     * reported, then streams 1024-byte packages, each waiting for its own ACK. Next it sends the
     * package count and running sum in 0xA6, then 0xA8 to copy and 0xA2 to end. Failures in the
     * data, check and copy steps exit through endSBLTask, which sends 0xA2 as well.
     */
    private class secondBootloader extends Thread {
        @Override
        public void run() {
            boolean checkRadarFwVer = false;
            int totalSum = 0;
            int sendLen = 1024;
            int cmd = 0xa4;
            int retryTimes, buffBinLen;
            byte[] sendbuffBinByte;
            byte[] buffer_bin_head = new byte[16];
            byte[] sendbuffStart = MyTools.genProtocolPackage(null, 0xa0);
            byte[] sendbuffEnd = MyTools.genProtocolPackage(null, 0xa2);
            byte[] sendbuffCopy = MyTools.genProtocolPackage(null, 0xa8);
            byte[] sendbuffVersion = MyTools.genProtocolPackage(null, 0x10);
            byte[] buff_bin = new byte[sendLen];

            try {
                buffBinLen = fwFile.available();
            } catch (IOException e) {
                sendMsgToUI(getString(R.string.SelectFw), messageType.SHOW_UPDATE_MESSAGE);
                exitUpdate();
                return;
            }

            myApp.setSdkVer((byte) 0);
            sendMsgToUI(getString(R.string.CheckSDK), messageType.SHOW_UPDATE_MESSAGE);//检测SDK版本
            if (checkRadarFwVer) {
                retryTimes = 0;
                while (myApp.getSdkVer() == 0) {
                    myApp.sendData(1, sendbuffVersion);//检测SDK版本
                    mySleep(1000);
                    if (retryTimes++ > 3) {
                        sendMsgToUI(getString(R.string.IdentifyErr), messageType.SHOW_UPDATE_MESSAGE);
                        exitUpdate();
                        return;
                    }
                }
                int sdkVer = myApp.getSdkVer();
                if (fwType == FwType.FW_1_1642) {
                    if (sdkVer != 1 && sdkVer != 3) {
                        sendMsgToUI(getString(R.string.SDKErr), messageType.SHOW_UPDATE_MESSAGE);
                        exitUpdate();
                        return;
                    }
                    sendMsgToUI(getString(R.string.VerSDK) + "1.0", messageType.SHOW_UPDATE_MESSAGE);//检测SDK版本
                    dialog.setMax(buffBinLen);
                } else if (fwType == FwType.FW_2_1642) {
                    try {
                        fwFile.read(buffer_bin_head, 0, 16);
                    } catch (IOException ignored) {
                    }
                    buffBinLen -= 16;
                    if (sdkVer == 2) {
                        int localVerCode = fwVersion % 100;
                        boolean rollbackEN = sharedPreferences.getBoolean("sbl", true);
                        int radarVer = myApp.getRadarVer() % 100;
                        final String genKey = MyTools.genHardwareVersionKey();
                        final String inputKey = rollbackCode.getText().toString();
                        if (genKey.equals(inputKey)) {
                                rollbackEN = true;
                        }
                        if (radarVer > 55 && radarVer > localVerCode && !rollbackEN) {
                            sendMsgToUI(getString(R.string.fwVerLow), messageType.SHOW_UPDATE_MESSAGE);
                            exitUpdate();
                            return;
                        }else {
                            sendMsgToUI(getString(R.string.VerSDK) + "2.0", messageType.SHOW_UPDATE_MESSAGE);//检测SDK版本
                            dialog.setMax(buffBinLen);
                            byte[] binVer = new byte[1];
                            binVer[0] = (byte) localVerCode;
                            byte[] sendbuffBinVer = MyTools.genProtocolPackage(binVer, 0xac);
                            for (int i = 0; i < 3; i++) {
                                myApp.sendData(1, sendbuffBinVer);//ac cmd
                                sendMsgToUI("Send 0xAC Command...", messageType.SHOW_UPDATE_MESSAGE);
                                mySleep(1000);
                            }
                        }

                    } else if (sdkVer == 4) {
                        sendMsgToUI(getString(R.string.VerSDK) + "2.0", messageType.SHOW_UPDATE_MESSAGE);//检测SDK版本
                        dialog.setMax(buffBinLen);
                    } else {
                        sendMsgToUI(getString(R.string.SDKErr), messageType.SHOW_UPDATE_MESSAGE);
                        exitUpdate();
                        return;
                    }
                } else {
                    sendMsgToUI(getString(R.string.SDKErr), messageType.SHOW_UPDATE_MESSAGE);
                    exitUpdate();
                    return;
                }

            } else {
                // Only FW_2 images pass here. The 16-byte header is skipped, and the last two
                // digits of fwVersion are sent three times in 0xAC, one second apart, before
                // program mode is requested.
                if (fwType == FwType.FW_2_1642) {
                    try {
                        fwFile.read(buffer_bin_head, 0, 16);
                        buffBinLen -= 16;
                        sendMsgToUI(getString(R.string.VerSDK) + "2.0", messageType.SHOW_UPDATE_MESSAGE);//检测SDK版本
                    } catch (IOException ignored) {
                    }
                    dialog.setMax(buffBinLen);

                    int localVerCode = fwVersion % 100;
                    byte[] binVer = new byte[1];
                    binVer[0] = (byte) localVerCode;
                    byte[] sendbuffBinVer = MyTools.genProtocolPackage(binVer, 0xac);
                    for (int i = 0; i < 3; i++) {
                        myApp.sendData(1, sendbuffBinVer);//ac cmd
                        sendMsgToUI("Send 0xAC Command...", messageType.SHOW_UPDATE_MESSAGE);
                        mySleep(1000);
                    }
                } else {
                    sendMsgToUI(getString(R.string.SDKErr), messageType.SHOW_UPDATE_MESSAGE);
                    exitUpdate();
                    return;
                }
            }

            sendMsgToUI(getString(R.string.StartBurn), messageType.SHOW_UPDATE_MESSAGE);
            isStart = false;
            retryTimes = 0;
            // 0xA0 is repeated once a second until SBL_ENABLE_PROGRAM_MODE sets isStart. The
            // update ends after 12 unanswered sends.
            while (!isStart) {
                myApp.sendData(1, sendbuffStart);
                sendMsgToUI("Send 0xA0 Command...", messageType.SHOW_UPDATE_MESSAGE);
                mySleep(1000);
                if (retryTimes++ > 10) {
                    sendMsgToUI(getString(R.string.BurnErr), messageType.SHOW_UPDATE_MESSAGE);
                    exitUpdate();
                    return;
                }
            }
            sendMsgToUI(getString(R.string.StartWrite), messageType.SHOW_UPDATE_MESSAGE);
            sendMsgToUI("OPEN_UPGRADE_PROGRESS_BAR", messageType.OPEN_UPGRADE_PROGRESS_BAR);
            // Package numbers restart at 1 for each run and keep increasing through the whole
            // image.
            packageNumber = 0;
            int errorNum = 0;
            while (buffBinLen != 0) {
                int localbuffBinLen = Math.min(buffBinLen, sendLen);
                packageNumber++;
                try {
                    fwFile.read(buff_bin, 0, localbuffBinLen);
                } catch (IOException ignored) {
                }
                // totalSum runs across all packages, but only its low byte reaches the device in
                // 0xA6. genProtocolBinSum and genProtocolUpdatePackage receive both the number of
                // bytes read and the full package size of 1024.
                totalSum += MyTools.genProtocolBinSum(buff_bin, localbuffBinLen, sendLen);//叠加SUM
                sendbuffBinByte = MyTools.genProtocolUpdatePackage(buff_bin, localbuffBinLen, sendLen, cmd, packageNumber);
                packageOK = false;
                myApp.sendData(1, sendbuffBinByte);
                dialog.incrementProgressBy(localbuffBinLen);
                buffBinLen -= localbuffBinLen;
                retryTimes = 0;
                errorNum = 0;
                // Each try waits 200 polls of 5 ms, about 1 s. Each timeout resends the same
                // package; the fourth timeout resends once more and then gives up through
                // endSBLTask, so a package gets at most five sends.
                while (!packageOK) {
                    if (retryTimes++ < 200) {
                        mySleep(5);
                    } else {
                        retryTimes = 0;
                        myApp.sendData(1, sendbuffBinByte);
                        if (errorNum++ > 2) {
                            sendMsgToUI(getString(R.string.WriteOutTime) + packageNumber, messageType.SHOW_UPDATE_MESSAGE);
                            endSBLTask();
                            return;
                        }
                    }
                }

            }

            // The data phase is over, so the bar closes before the check steps, which are only
            // logged.
            sendMsgToUI("CLOSE_UPGRADE_PROGRESS_BAR", messageType.CLOSE_UPGRADE_PROGRESS_BAR);
            sendMsgToUI(getString(R.string.DateCheak), messageType.SHOW_UPDATE_MESSAGE);
            allPackageOK = false;
            recAllPackage = false;
            byte[] allSumByte = new byte[3];

            // The 0xA6 payload is the package count little-endian, then the low byte of totalSum;
            // 300 packages give 0x2C, 0x01.
            allSumByte[0] = (byte) (packageNumber & 0xff);//packageNumber
            allSumByte[1] = (byte) ((packageNumber >> 8) & 0xff);//packageNumber
            allSumByte[2] = (byte) (totalSum & 0xff);//allSum
            retryTimes = 0;
            // Resent once a second until SBL_TOTAL_DATA_OK arrives, at most 12 sends. A reply
            // alone is not enough, because allPackageOK also needs both totalOK and sumOK.
            while (!recAllPackage) {
                myApp.sendData(1, MyTools.genProtocolPackage(allSumByte, 0xa6));
                mySleep(1000);
                if (retryTimes++ > 10) {
                    sendMsgToUI(getString(R.string.UpdateErr), messageType.SHOW_UPDATE_MESSAGE);
                    endSBLTask();
                    return;
                }
            }
            if (!allPackageOK) {
                sendMsgToUI(getString(R.string.UpdateErr), messageType.SHOW_UPDATE_MESSAGE);
                endSBLTask();
                return;
            }

            sendMsgToUI(getString(R.string.WtiteFlash), messageType.SHOW_UPDATE_MESSAGE);

            isCopyOver = false;//copy satate OK
            retryTimes = 0;
            // The copy command is resent every 2 s. A reply with copyOK false keeps the loop
            // going, and the update ends after 7 sends without a positive copyOK.
            while (!isCopyOver) {
                myApp.sendData(1, sendbuffCopy);
                mySleep(2000);
                if (retryTimes++ > 5) {
                    sendMsgToUI(getString(R.string.FlashErr), messageType.SHOW_UPDATE_MESSAGE);
                    endSBLTask();
                    return;
                }
            }
            sendMsgToUI(getString(R.string.FalshOver), messageType.SHOW_UPDATE_MESSAGE);

            isEnd = false;
            retryTimes = 0;
            // Up to 4 sends of 0xA2, a second apart. A failure here goes straight to exitUpdate
            // rather than to endSBLTask, which would only send the same 0xA2 again.
            while (!isEnd) {
                myApp.sendData(1, sendbuffEnd);
                mySleep(1000);
                if (retryTimes++ > 2) {
                    sendMsgToUI(getString(R.string.RebootErr), messageType.SHOW_UPDATE_MESSAGE);
                    exitUpdate();
                    return;
                }
            }
            sendMsgToUI(getString(R.string.UpdateOK), messageType.SHOW_UPDATE_MESSAGE);
            exitUpdate();

        }
    }

    /**
     * SBL path for BLE links. It differs from secondBootloader in five ways: the package size
     * comes from the stored MTU, an extra 0xD0 step announces that size after 0xA0, data uses
     * command 0xAE, the ACK retry budget is longer, and 0xFF padding fills up to a 1024-byte
     * boundary before the 0xA6 check.
     */
    private class secondBootloaderBle extends Thread {
        @Override
        public void run() {
            int localLen = 1024;
            int totalSum = 0;
            int cmd = 0xae;
            int retryTimes, buffBinLen;
            byte[] sendbuffBinByte;

            // The payload per package is min(MTU, 1024) - 13. The default MTU of 23 gives 10
            // bytes; an MTU of 247 gives 234.
            int bleMtu = sharedPreferences.getInt("bleMTU", 23);
            localLen = Math.min(bleMtu, localLen);
            localLen = localLen - 10 - 3;
            int localbuffBinLen;
            byte[] pac_len = new byte[2];
            // The payload size goes little-endian into the 0xD0 package, so 234 gives 0xEA, 0x00.
            pac_len[0] = (byte) localLen;
            pac_len[1] = (byte) (localLen >> 8);
            byte[] sendbuffStartBle = MyTools.genProtocolPackage(pac_len, 0xd0);
            byte[] sendbuffStart = MyTools.genProtocolPackage(null, 0xa0);
            byte[] sendbuffEnd = MyTools.genProtocolPackage(null, 0xa2);
            byte[] sendbuffCopy = MyTools.genProtocolPackage(null, 0xa8);
            byte[] buff_bin = new byte[localLen];

            try {
                buffBinLen = fwFile.available();
            } catch (IOException e) {
                sendMsgToUI(getString(R.string.SelectFw), messageType.SHOW_UPDATE_MESSAGE);
                exitUpdate();
                return;
            }


            sendMsgToUI(getString(R.string.CheckSDK), messageType.SHOW_UPDATE_MESSAGE);

            // As in the non-BLE path, only FW_2 images are accepted; the header is skipped and
            // 0xAC is sent three times.
            if (fwType == FwType.FW_2_1642) {
                byte[] buffer_bin_head = new byte[16];
                try {
                    fwFile.read(buffer_bin_head, 0, 16);
                    buffBinLen -= 16;
                    sendMsgToUI(getString(R.string.VerSDK) + "2.0", messageType.SHOW_UPDATE_MESSAGE);//检测SDK版本
                } catch (IOException ignored) {
                }

                dialog.setMax(buffBinLen);

                int localVerCode = fwVersion % 100;
                byte[] binVer = new byte[1];
                binVer[0] = (byte) localVerCode;
                byte[] sendbuffBinVer = MyTools.genProtocolPackage(binVer, 0xac);
                for (int i = 0; i < 3; i++) {
                    myApp.sendData(1, sendbuffBinVer);//ac cmd
                    sendMsgToUI("Send 0xAC Command...", messageType.SHOW_UPDATE_MESSAGE);
                    mySleep(1000);
                }
            } else {
                sendMsgToUI(getString(R.string.SDKErr), messageType.SHOW_UPDATE_MESSAGE);
                exitUpdate();
                return;
            }


            sendMsgToUI(getString(R.string.StartBurn), messageType.SHOW_UPDATE_MESSAGE);
            isStart = false;
            retryTimes = 0;
            while (!isStart) {
                myApp.sendData(1, sendbuffStart);
                sendMsgToUI("Send 0xA0 Command...", messageType.SHOW_UPDATE_MESSAGE);
                mySleep(1000);
                if (retryTimes++ > 10) {
                    sendMsgToUI(getString(R.string.BurnErr), messageType.SHOW_UPDATE_MESSAGE);
                    exitUpdate();
                    return;
                }
            }
            // isStart is cleared again so the reply to 0xA0 cannot satisfy the 0xD0 wait; the same
            // reply kind, SBL_ENABLE_PROGRAM_MODE, ends both waits.
            isStart = false;
            retryTimes = 0;
            while (!isStart) {
                myApp.sendData(1, sendbuffStartBle);
                sendMsgToUI("Send 0xD0 Command...", messageType.SHOW_UPDATE_MESSAGE);
                mySleep(1000);
                if (retryTimes++ > 10) {
                    sendMsgToUI(getString(R.string.BurnErr), messageType.SHOW_UPDATE_MESSAGE);
                    exitUpdate();
                    return;
                }
            }
            sendMsgToUI(getString(R.string.StartWrite), messageType.SHOW_UPDATE_MESSAGE);
            sendMsgToUI("OPEN_UPGRADE_PROGRESS_BAR", messageType.OPEN_UPGRADE_PROGRESS_BAR);
            mySleep(1000);
            packageNumber = 0;
            int errorNum = 0;
            while (buffBinLen != 0) {
                localbuffBinLen = Math.min(buffBinLen, localLen);
                packageNumber++;
                try {
                    fwFile.read(buff_bin, 0, localbuffBinLen);
                } catch (IOException ignored) {
                }
                totalSum += MyTools.genProtocolBinSum(buff_bin, localbuffBinLen, localLen);//叠加SUM
                sendbuffBinByte = MyTools.genProtocolUpdatePackage(buff_bin, localbuffBinLen, localLen, cmd, packageNumber);
                packageOK = false;
                myApp.sendData(1, sendbuffBinByte);
                dialog.incrementProgressBy(localbuffBinLen);
                buffBinLen -= localbuffBinLen;
                retryTimes = 0;
                errorNum = 0;
                // Each try waits 1000 polls of 1 ms, roughly a second. A timeout resends the
                // package, and the 22nd timeout gives up through endSBLTask, so a package gets at
                // most 23 sends.
                while (!packageOK) {
                    if (retryTimes++ < 1000) {
                        mySleep(1);
                    } else {
                        retryTimes = 0;
                        myApp.sendData(1, sendbuffBinByte);

                        if (errorNum++ > 20) {
                            sendMsgToUI(getString(R.string.WriteOutTime) + packageNumber, messageType.SHOW_UPDATE_MESSAGE);
                            endSBLTask();
                            return;
                        }
                    }
                }

            }

            // pad with 0xFF packages up to the next 1024 byte boundary
            int sendSize = packageNumber * localLen % 1024;
            Arrays.fill(buff_bin, (byte) (0xFF));
            // sendSize counts every package as a full localLen, including the last short one. With
            // localLen 10 and 105 data packages, 1050 % 1024 = 26, so 100 padding packages follow
            // and sendSize ends at 1026. When the data ends exactly on a boundary, sendSize starts
            // at 0 and no padding is sent. Each padding package takes the next packageNumber and
            // waits for its own ACK, as data packages do.
            while (sendSize > 0 && sendSize < 1024) {
                sendSize += localLen;
                packageNumber++;
                totalSum += localLen * 0xFF;//叠加SUM
                sendbuffBinByte = MyTools.genProtocolUpdatePackage(buff_bin, localLen, localLen, cmd, packageNumber);
                packageOK = false;
                myApp.sendData(1, sendbuffBinByte);
                retryTimes = 0;
                errorNum = 0;
                while (!packageOK) {
                    if (retryTimes++ < 1000) {
                        mySleep(1);
                    } else {
                        retryTimes = 0;
                        myApp.sendData(1, sendbuffBinByte);
                        if (errorNum++ > 20) {
                            sendMsgToUI(getString(R.string.WriteOutTime) + packageNumber, messageType.SHOW_UPDATE_MESSAGE);
                            endSBLTask();
                            return;
                        }
                    }
                }
            }
            // The padding loop stops with sendSize at or just past 1024, and each padding package
            // added a full localLen * 0xFF to totalSum. This takes back the 0xFF bytes that lie
            // beyond the boundary. With localLen 10 and sendSize ending at 1026, 2 * 0xFF = 510 is
            // subtracted. Only the low byte of totalSum is sent.
            totalSum -= (sendSize - 1024) * 0xFF;//recalc

            sendMsgToUI("CLOSE_UPGRADE_PROGRESS_BAR", messageType.CLOSE_UPGRADE_PROGRESS_BAR);
            sendMsgToUI(getString(R.string.DateCheak), messageType.SHOW_UPDATE_MESSAGE);
            allPackageOK = false;
            recAllPackage = false;
            byte[] allSumByte = new byte[3];

            // Same 0xA6 check as in secondBootloader, but packageNumber and totalSum now include
            // the padding packages.
            allSumByte[0] = (byte) (packageNumber & 0xff);//packageNumber
            allSumByte[1] = (byte) ((packageNumber >> 8) & 0xff);//packageNumber
            allSumByte[2] = (byte) (totalSum & 0xff);//allSum
            retryTimes = 0;
            while (!recAllPackage) {
                myApp.sendData(1, MyTools.genProtocolPackage(allSumByte, 0xa6));
                mySleep(1000);
                if (retryTimes++ > 10) {
                    sendMsgToUI(getString(R.string.UpdateErr), messageType.SHOW_UPDATE_MESSAGE);
                    endSBLTask();
                    return;
                }
            }
            if (!allPackageOK) {
                sendMsgToUI(getString(R.string.UpdateErr), messageType.SHOW_UPDATE_MESSAGE);
                endSBLTask();
                return;
            }

            sendMsgToUI(getString(R.string.WtiteFlash), messageType.SHOW_UPDATE_MESSAGE);

            isCopyOver = false;//copy satate OK
            retryTimes = 0;
            while (!isCopyOver) {
                myApp.sendData(1, sendbuffCopy);
                mySleep(2000);
                if (retryTimes++ > 5) {
                    sendMsgToUI(getString(R.string.FlashErr), messageType.SHOW_UPDATE_MESSAGE);
                    endSBLTask();
                    return;
                }
            }
            sendMsgToUI(getString(R.string.FalshOver), messageType.SHOW_UPDATE_MESSAGE);

            isEnd = false;
            retryTimes = 0;
            while (!isEnd) {
                myApp.sendData(1, sendbuffEnd);
                mySleep(1000);
                if (retryTimes++ > 2) {
                    sendMsgToUI(getString(R.string.RebootErr), messageType.SHOW_UPDATE_MESSAGE);
                    exitUpdate();
                    return;
                }
            }
            sendMsgToUI(getString(R.string.UpdateOK), messageType.SHOW_UPDATE_MESSAGE);
            exitUpdate();

        }
    }



    /**
     * Runs the 0xA2 exit on its own thread, so the calling update thread can return at once.
     */
    private void endSBLTask() {
        endSecondBootloader endSBL = new endSecondBootloader();
        endSBL.start();
    }

    /**
     * Sends 0xA2 once a second until SBL_DISABLE_PROGRAM_MODE sets isEnd, at most 7 sends. Both
     * outcomes close the progress bar and finish with exitUpdate, which releases the buttons.
     */
    private class endSecondBootloader extends Thread {
        @Override
        public void run() {
            isEnd = false;
            int retryTimes = 0;
            byte[] sendbuffEnd = MyTools.genProtocolPackage(null, 0xa2);
            sendMsgToUI(getString(R.string.ExitBurnMode), messageType.SHOW_UPDATE_MESSAGE);
            while (!isEnd) {
                myApp.sendData(1, sendbuffEnd);
                mySleep(1000);
                if (retryTimes++ > 5) {
                    sendMsgToUI(getString(R.string.ExitErr), messageType.SHOW_UPDATE_MESSAGE);
                    sendMsgToUI("CLOSE_UPGRADE_PROGRESS_BAR", messageType.CLOSE_UPGRADE_PROGRESS_BAR);
                    exitUpdate();
                    return;
                }
            }
            sendMsgToUI(getString(R.string.ExitOK), messageType.SHOW_UPDATE_MESSAGE);
            sendMsgToUI("CLOSE_UPGRADE_PROGRESS_BAR", messageType.CLOSE_UPGRADE_PROGRESS_BAR);
            exitUpdate();
        }
    }

    /**
     * Registers one receiver for the "udpRcvMsg" action. The message kind travels in the intent
     * flags, not in the action, and the text in the "udpRcvMsg" extra. The bootloader kinds set
     * the flags the threads poll; the UI kinds from sendMsgToUI update the log, dialog and buttons
     * on the main thread.
     */
    private void initBroadcast() {
        @NonNull Context alertContext;
        alertContext = Objects.requireNonNull(getActivity());
        broadcastManager = LocalBroadcastManager.getInstance(alertContext);
        intentFilter = new IntentFilter();
        intentFilter.addAction("udpRcvMsg");
        mReceiver = new BroadcastReceiver() {
            @SuppressLint("SwitchIntDef")
            @Override
            public void onReceive(Context context, Intent intent) {
                String rcvUdpMsg = intent.getStringExtra("udpRcvMsg");
                assert rcvUdpMsg != null;
                // Kinds without a case here are ignored.
                switch (intent.getFlags()) {
                    case messageType.TI_BOOTLOADER_STATE_OK:
                        stateOK = true;
                        break;
                    case messageType.TI_BOOTLOADER_RECEIVE_ACK:
                        recACK = true;
                        break;
                    case messageType.TI_BOOTLOADER_PROGRAM_MODE:
                        programMode = true;
                        break;
                    case messageType.TI_BOOTLOADER_RECEIVE_VER:
                        // The version text is stored before serNumber is set, so tiBootloader can
                        // log it as soon as its wait ends.
                        romVer = rcvUdpMsg;
                        serNumber = true;
                        break;
                    case messageType.SBL_ENABLE_PROGRAM_MODE:
                        isStart = true;
                        break;
                    case messageType.SBL_DISABLE_PROGRAM_MODE:
                        isEnd = true;
                        break;
                    case messageType.SBL_SINGLE_DATA_OK:
                        int buffPackageNumber = intent.getIntExtra("packageNO", -1);
                        boolean packageOK_ = intent.getBooleanExtra("packageOK",false);
                        // A plain assignment: an ACK for another package number, a missing number
                        // (-1) or packageOK false sets the flag false. A late ACK for the previous
                        // package therefore cannot release the current wait.
                        packageOK = buffPackageNumber==packageNumber && packageOK_;
                        break;
                    case messageType.SBL_TOTAL_DATA_OK:
                        // recAllPackage ends the 0xA6 wait for any reply; allPackageOK records
                        // whether both the count and the sum matched.
                        recAllPackage = true;
                        boolean totalOK_ = intent.getBooleanExtra("totalOK",false);
                        boolean sumOK_ = intent.getBooleanExtra("sumOK",false);
                        allPackageOK = totalOK_ && sumOK_ ;
                        break;
                    case messageType.SBL_WRITE_DATA_OK:
                        isCopyOver = intent.getBooleanExtra("copyOK",false);
                        break;
                    case messageType.OPEN_UPGRADE_PROGRESS_BAR:
                        // Shown and reset on each OPEN_UPGRADE_PROGRESS_BAR, so a second run
                        // starts its bar from 0.
                        dialog.show();
                        dialog.setProgress(0);
                        break;
                    case messageType.CLOSE_UPGRADE_PROGRESS_BAR:
                        dialog.dismiss();
                        break;
                    case messageType.WIFI_FIRMWARE_UPGRADE_SUCCESS:
                    case messageType.WIFI_FIRMWARE_UPGRADE_FAIL:
                        // Adds an HH:mm:ss stamp and a line break before appending, then scrolls
                        // the log to its end.
                        rcvUdpMsg = strTime(rcvUdpMsg);
                        flashMessage.append(rcvUdpMsg);
                        flashMessageSv.smoothScrollTo(0, flashMessage.getBottom());
                        dialog.dismiss();
                        break;
                    case messageType.SHOW_UPDATE_MESSAGE:
                        rcvUdpMsg = strTime(rcvUdpMsg);
                        flashMessage.append(rcvUdpMsg);
                        flashMessageSv.smoothScrollTo(0, flashMessage.getBottom());
                        break;
                    case messageType.CHANGE_UPGRADE_BUTTON:
                        // Clearing isUpgrading here, on the main thread, is what lets the buttons
                        // start another run.
                        isUpgrading = false;
                        selectRadarFw.setText(getString(R.string.Select));
                        break;
                    case messageType.RADAR_RECEIVE_WIFI_FIRMWARE:
                        isWiFi = true;
                        break;
                    case messageType.RADAR_WRITE_WIFI_FIRMWARE:
                        isStartWiFi = true;
                        break;
                    case messageType.REFRESH_SIDE_BAR:
                        setUpdateBakLayout();
                        break;
                }
            }
        };
        broadcastManager.registerReceiver(mReceiver, intentFilter);
    }

    private void setUpdateBakLayout() {
        // The rollback controls stay hidden unless "updateBak" is set; REFRESH_SIDE_BAR reads it
        // again.
        boolean showBak = sharedPreferences.getBoolean("updateBak", false);
        int visibility = showBak ? View.VISIBLE : View.GONE;
        updateBakLayout.setVisibility(visibility);
    }


    /**
     * Looks up the widgets through the activity, so the layout inflated in onCreateView must
     * already be part of the activity's view hierarchy.
     */
    private void bindWidget() {
        FragmentActivity activity = Objects.requireNonNull(getActivity());
        selectRadarFw = activity.findViewById(R.id.Select_Radar);
        updateRadarBak = getActivity().findViewById(R.id.Update_Radar_Bak);
        updateRadar = getActivity().findViewById(R.id.Update_Radar);
        flashMessage = getActivity().findViewById(R.id.Flash_Message);
        flashMessageSv = getActivity().findViewById(R.id.Flash_Message_SV);
        updateRadar = getActivity().findViewById(R.id.Update_Radar);
        rollbackCode = getActivity().findViewById(R.id.rollbackCodeEd);
        updateBakLayout = getActivity().findViewById(R.id.updateBakLayout);
    }

    /**
     * The select button gets MyBtnClick; both update buttons share MyFaBtnClick, which tells them
     * apart by view id.
     */
    private void listeningButton() {
        Button[] My_Button = new Button[]{selectRadarFw};
        for (Button mbtn : My_Button) {
            mbtn.setOnClickListener(myBtnClick);
        }
        FancyButton[] My_FancyButton = new FancyButton[]{updateRadarBak,updateRadar};
        for (FancyButton mFabtn : My_FancyButton) {
            mFabtn.setOnClickListener(myFaBtnClick);
        }

    }

    private void initDialog() {
        Drawable progressDrawable = getResources().getDrawable(R.drawable.bar_color2);
        Drawable iconDrawable = getResources().getDrawable(R.mipmap.download);
        // The back key and outside touches cannot close it; only CLOSE_UPGRADE_PROGRESS_BAR,
        // WIFI_FIRMWARE_UPGRADE_SUCCESS and WIFI_FIRMWARE_UPGRADE_FAIL dismiss it.
        this.dialog = new ProgressDialog(getActivity(), ProgressDialog.THEME_HOLO_LIGHT);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setCancelable(false);// back key does not close the dialog
        dialog.setCanceledOnTouchOutside(false);// touching outside does not close the dialog
        dialog.setIcon(iconDrawable);//图标
        dialog.setTitle(getString(R.string.FwUpdate));
        dialog.setProgressDrawable(progressDrawable);
    }

    /**
     * Worker threads report through this local broadcast instead of touching views. The flag
     * selects the action in the receiver; SHOW_UPDATE_MESSAGE, for example, appends a timestamped
     * line.
     */
    private void sendMsgToUI(String ui_mess, int flag) {
        Intent RcvIntent = new Intent();
        RcvIntent.setFlags(flag);
        RcvIntent.setAction("udpRcvMsg");
        RcvIntent.putExtra("udpRcvMsg", ui_mess);
        LocalBroadcastManager.getInstance(MainActivity.context).sendBroadcast(RcvIntent);
    }

    /**
     * For example, at 14:05:09 "FW_2" becomes "14:05:09 FW_2" followed by the system line
     * separator.
     */
    private String strTime(String str){
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
        Date curDate = new Date(System.currentTimeMillis());
        //current time
        String timeStr = formatter.format(curDate);
        timeStr += (" "+str+ System.lineSeparator());
        return timeStr;
    }

}
