/*
 * Runs radar firmware updates from a fragment: the user picks a .bin file, and its header decides
 * whether it is one of two raw image kinds or a package parsed by Package_V1001. One of three
 * worker threads then streams the file to the radar. secondBootloader and secondBootloaderBle send
 * numbered packets on channel 1 and confirm a running total, while tiBootloader sends 240-byte
 * frames on channel 3, each after a state query. Threads post log text and control codes through
 * sendMsgToUI as local broadcasts, and the receiver built in initBroadcast turns replies into the
 * volatile flags the threads poll. The open fwFile stream, fwType, firmwareExistent and
 * isUpgrading link loading to updating, and exitUpdate resets them when a run ends.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.leon.lfilepickerlibrary.LFilePicker;
import com.sdsmdg.tastytoast.TastyToast;
import com.zenrevio.stj79.MainActivity;
import com.zenrevio.stj79.MyApp;
import com.zenrevio.stj79.MyTools;
import com.zenrevio.stj79.Protocol_PACKAGE.Package_V1001;
import com.zenrevio.stj79.Protocol_PACKAGE.RadarModelFlag;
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

import static com.zenrevio.stj79.MyTools.genHardwareVersionKey;
import static com.zenrevio.stj79.MyTools.genProtocolBinSum;
import static com.zenrevio.stj79.MyTools.genProtocolPackage;
import static com.zenrevio.stj79.MyTools.genProtocolUpdatePackage;
import static com.zenrevio.stj79.MyTools.getFileLengthStr;
import static com.zenrevio.stj79.MyTools.isNumber;

public class firmwareUpdate_PACKAGE extends Fragment {
    /**
     * Taken from the static MainActivity.context when the fragment object is constructed, so
     * MainActivity.context must already be set by then; toasts, preferences and content lookups
     * use this application context rather than the fragment's own.
     */
    private final Context mContext = MainActivity.context.getApplicationContext();
    ProgressDialog dialog;
    Button selectRadarFw;
    FancyButton updateRadar, updateRadarBak;
    TextView flashMessage;
    ScrollView flashMessageSv;
    EditText rollbackCode;
    LocalBroadcastManager broadcastManager;
    BroadcastReceiver mReceiver;
    IntentFilter intentFilter;
    /**
     * Both keep the last choice made in their single-choice dialogs, so reopening a dialog
     * preselects it; selectFlashIndex ranges 0 to 3 and is later added into three bytes of the
     * tiBootloader frames.
     */
    int fwPathIndex = 0, selectFlashIndex = 0;
    MyBtnClick myBtnClick = new MyBtnClick();
    MyFaBtnClick myFaBtnClick = new MyFaBtnClick();
    private MyApp myApp;
    String romVer="";
    /**
     * Set once a file has been loaded and cleared by exitUpdate; MyFaBtnClick refuses to start any
     * update while it is false.
     */
    boolean firmwareExistent = false;
    /**
     * Written by the broadcast receiver on the main thread and busy-polled by worker threads,
     * hence volatile; each thread clears a flag just before sending the command whose reply sets
     * it, so a reply from an earlier step is not taken for the new one.
     */
    volatile boolean programMode = false, recACK = false, stateOK = false, serNumber = false;
    boolean eraseFlash = false, selectFlash = false;
    /**
     * packageOK is only set when a reply's package number equals packageNumber; recAllPackage
     * means a total-check reply arrived, and allPackageOK says whether it confirmed both count and
     * sum.
     */
    volatile boolean isWiFi = false, isStartWiFi = false, isStart = false, packageOK = false, recAllPackage = false, allPackageOK = false, isCopyOver = false, isEnd = false;
    /**
     * Number of the packet in flight, restarting at 1 for each transfer; the receiver compares
     * incoming acknowledgements against it.
     */
    int packageNumber = 0;
    /**
     * True from the moment an update is started until the CHANGE_UPGRADE_BUTTON broadcast sent by
     * exitUpdate is handled; both click handlers refuse to act while it is set.
     */
    boolean isUpgrading = false;
    /**
     * The single open firmware stream shared by all update threads; they read it sequentially, so
     * once an update has consumed it the file must be picked again, and exitUpdate closes it.
     */
    FileInputStream fwFile = null;
    FwType fwType = FwType.FW_INVALID;
    /**
     * Decimal value parsed from header bytes 4 to 7 of a raw image; only its last two digits
     * (fwVersion % 100) are sent with command 0xAC. Package files do not change it.
     */
    int fwVersion = 0;
    /**
     * Static and opened on the private "dev" file; the keys read in this class are erase, select,
     * sbl, tiBoot, updateBak and bleMTU.
     */
    static SharedPreferences sharedPreferences;
    LinearLayout updateBakLayout;

    // 升级关键：1、设置雷达类型、2、判断是否具备升级条件、3、读取固件总大小、4、升级过程总校验值、5、模块是否擦除、
    //5.1、本地串口、5.2、WiFi、5.3、蓝牙
    Package_V1001 package_v1001= new Package_V1001();
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with attachToRoot false; the fragment manager adds the returned view to
        // container itself.
        return LayoutInflater.from(getActivity()).inflate(R.layout.firmware_update, container, false);
    }

    @Override
    @SuppressLint({"ResourceType", "CommitPrefEdits"})
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Context context = Objects.requireNonNull(getContext());
        myApp = ((MyApp) context.getApplicationContext());
        // The static field is reassigned on every creation, always from the application context.
        sharedPreferences = mContext.getSharedPreferences("dev", Context.MODE_PRIVATE);
        // Order matters: widgets must be bound before listeners are attached, and
        // setUpdateBakLayout needs updateBakLayout from bindWidget; the receiver registered by
        // initBroadcast is removed in onDestroyView.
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
     * Final confirmation before a tiBootloader run. With erase true a third button starts the same
     * thread with eraseFlash set so the chip is erased before writing; the OK button in both forms
     * clears eraseFlash, since the field otherwise keeps its value from the previous run.
     */
    private void showMessagebox_TiUpdate(String title, boolean erase) {
        if (erase) {
            // 可选择擦除后再升级
            new AlertDialog.Builder(Objects.requireNonNull(getActivity()), R.style.Theme_AppCompat_DayNight_Dialog_MinWidth)
                    .setTitle(title)
                    .setMessage(getString(R.string.WarningBak))
                    .setIcon(R.mipmap.warning4)
                    .setPositiveButton(getString(R.string.OK), (dialog, which) -> {
                        eraseFlash = false;
                        // isUpgrading is set on the main thread before the thread starts, so a
                        // quick second click is rejected by the click handlers.
                        isUpgrading = true;
                        tiBootloader tiBoot = new tiBootloader();
                        tiBoot.start();
                    })
                    .setNegativeButton(getString(R.string.MyCancel), (dialog, which) -> {
                    })
                    .setNeutralButton(R.string.eraseUpdate, (dialog, which) -> {
                        eraseFlash = true;
                        isUpgrading = true;
                        tiBootloader tiBoot = new tiBootloader();
                        tiBoot.start();
                    })
                    .show();
        } else {
            new AlertDialog.Builder(Objects.requireNonNull(getActivity()), R.style.Theme_AppCompat_DayNight_Dialog_MinWidth)
                    .setTitle(title)
                    .setMessage(getString(R.string.WarningBak))
                    .setIcon(R.mipmap.warning4)
                    .setPositiveButton(getString(R.string.OK), (dialog, which) -> {
                        eraseFlash = false;
                        isUpgrading = true;
                        tiBootloader tiBoot = new tiBootloader();
                        tiBoot.start();
                    })
                    .setNegativeButton(getString(R.string.MyCancel), (dialog, which) -> {
                    })
                    .show();
        }
    }

    /**
     * Reads the "erase" and "select" preferences, both defaulting to false; with select on, the
     * user first picks a flash slot and the confirmation dialog is opened from that dialog's OK
     * button.
     */
    private void startTiBootloader() {
        boolean erase = sharedPreferences.getBoolean("erase", false);
        selectFlash = sharedPreferences.getBoolean("select", false);
        if (selectFlash) {
            showMessagebox_SelectFlash(getString(R.string.Warning), erase);
        } else {
            showMessagebox_TiUpdate(getString(R.string.Warning), erase);
        }
    }

    /**
     * Builds the key prompt in code, with the EditText given 50 px left and right margins; the
     * entered text must equal genHardwareVersionKey() exactly, otherwise only an error toast
     * appears and nothing starts.
     */
    @SuppressLint("InflateParams")
    private void tiBootAlertDialog() {
        final EditText inputKeyEt = new EditText(MainActivity.context);
        LinearLayout linearLayout = new LinearLayout(MainActivity.context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(50, 0, 50, 0);
        linearLayout.addView(inputKeyEt, layoutParams);
        new AlertDialog.Builder(MainActivity.context)
                .setTitle(getString(R.string.InputSHA256))
                .setIcon(R.mipmap.decodesmall)
                .setView(linearLayout)
                .setPositiveButton(getString(R.string.OK), (dialogInterface, k) -> {
                    String inputKey = inputKeyEt.getText().toString();
                    String genKey = genHardwareVersionKey();

                    if (inputKey.equals(genKey)) {
                        startTiBootloader();
                    } else {
                        TastyToast.makeText(mContext, getString(R.string.codeErr), Toast.LENGTH_SHORT, TastyToast.ERROR);
                    }

                })
                .setNegativeButton(getString(R.string.MyCancel), null)
                .show();
    }

    /**
     * For content: URIs the type comes from the ContentResolver; for any other scheme it is looked
     * up from the lower-cased extension found in the URI string, and the result may be null when
     * no type matches.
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
     * Opens LFilePicker as a single-file chooser limited to .bin files and starting at path; the
     * choice comes back to this fragment's onActivityResult under RequestCode, with the chosen
     * path first in the "paths" list.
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
     * The four labels map to indices 0 to 3 stored in selectFlashIndex as they are tapped; OK
     * hands title and erase on to the confirmation dialog, so no thread starts until that second
     * dialog is confirmed too.
     */
    private void showMessagebox_SelectFlash(String title, boolean erase) {
        final String[] flashAddr = new String[]{"Flash1(0x00)", "Flash2(0x200)", "Flash3(0x400)", "Flash4(0x600)"};

        new AlertDialog.Builder(Objects.requireNonNull(getActivity()), R.style.Theme_AppCompat_Light_Dialog)
                .setTitle(R.string.SelectFlashAddr)
                .setIcon(R.mipmap.bin1)
                .setSingleChoiceItems(flashAddr, selectFlashIndex, (dialog, which) -> selectFlashIndex = which)
                .setPositiveButton(getString(R.string.OK), (dialog, which) -> {
                    showMessagebox_TiUpdate(title, erase);
                })
                .setNegativeButton(getString(R.string.MyCancel), null)
                .show();
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    private void showMessagebox_FwPath() {
        // The chosen index selects both the start directory and the request code, 0 giving 1000 up
        // to 3 giving 4000, which are the codes onActivityResult accepts from the picker.
        final String[] path = new String[]{getString(R.string.WeChatDirectory) + "1", getString(R.string.WeChatDirectory) + "2", getString(R.string.RootDirectory), "QQ"};
        new AlertDialog.Builder(Objects.requireNonNull(getActivity()), R.style.Theme_AppCompat_Light_Dialog)
                .setTitle(getString(R.string.SelectFwDirectory))
                .setIcon(R.mipmap.bin1)
                .setSingleChoiceItems(path, fwPathIndex, (dialog, which) -> fwPathIndex = which)
                .setPositiveButton(getString(R.string.OK), (dialog, which) -> {
                    switch (fwPathIndex) {
                        case 0:
                            String pathWXOld = "/storage/emulated/0/tencent/MicroMsg/Download";
                            selectFw(1000, pathWXOld);
                            break;
                        case 1:
                            String pathWXNew = "/storage/emulated/0/Android/data/com.tencent.mm/MicroMsg/Download";
                            selectFw(2000, pathWXNew);
                            break;
                        case 2:
                            String pathRoot = "/storage/emulated/0";
                            selectFw(3000, pathRoot);
                            break;
                        case 3:
                            String QQRoot = "/storage/emulated/0/Android/data/com.tencent.mobileqq/Tencent/QQfile_recv/";
                            selectFw(4000, QQRoot);
                            break;
                        case 4:
                            readFileSdcardFile_AssetName(path[3]);
                            break;
                        default:
                            break;
                    }
                })
                .setNegativeButton(getString(R.string.MyCancel), null)
                .show();
    }


    @SuppressLint("SetTextI18n")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            String fileName;
            if (requestCode == 0) {
                final Uri uri = data.getData();
                if (uri == null) throw new AssertionError();
                fileName = uri.getPath();
            } else if (requestCode == 1000 || requestCode == 2000 || requestCode == 3000 || requestCode == 4000) {
                List<String> list = data.getStringArrayListExtra("paths");
                if (list == null) throw new AssertionError();
                fileName = list.get(0);
            } else {
                return;
            }
            try {
                // Nothing is loaded until GetVersionThread has stored a nonzero radar version; if
                // it has not answered yet, the pick is dropped silently and has to be repeated.
                if (myApp.getRadarVer()==0){return;}
                sendMsgToUI("SoftwareVersion:" + myApp.getRadarVer(), messageType.SHOW_UPDATE_MESSAGE);
                // Sets the current radar model in package_v1001 before the file is examined,
                // because judgeFwType compares a package's model against it.
                UpdatePackage_V1001_RadarState();
                sendMsgToUI("start load " + fileName, messageType.SHOW_UPDATE_MESSAGE);
                readFileSdcardFile(fileName);
                // FW_INVALID closes the stream and clears the loaded state; raw images and
                // packages each mark the firmware as loaded and show its size.
                if (fwType == FwType.FW_INVALID) {
                    exitUpdate();
                } else if (fwType != FwType.FW_PACKAGE) {
                    fwLoadedComplete();
                } else{
                    fwLoadedComplete_PACKAGE();
                }
            } catch (IOException e) {
                e.printStackTrace();
                sendMsgToUI(e.toString(), messageType.SHOW_UPDATE_MESSAGE);
                exitUpdate();
            }
        }
    }
    /**
     * Maps radar mode 1, 3 and 5 to RadarModelFlag._79_1, _79_3 and _60_3; only mode 3 also copies
     * the radar version into package_v1001. Any other mode leaves package_v1001 untouched and
     * returns false.
     */
    private boolean UpdatePackage_V1001_RadarState() {
        int nowType = myApp.getRadarMode();
        switch (nowType) {
            case 1:// 79_1
                package_v1001._当前实际雷达型号 = RadarModelFlag._79_1;
                break;
            case 3:// 79_3
                package_v1001._当前实际雷达型号 = RadarModelFlag._79_3;
                package_v1001._当前雷达版本号=myApp.getRadarVer();
                Log.e("fw20240717_1640","当前雷达版本号："+myApp.getRadarVer());
                break;
            case 5:// 60_3
                package_v1001._当前实际雷达型号 = RadarModelFlag._60_3;
                break;
            default:
                return false;

        }
        return true;
    }

    /**
     * Copies the named asset into the cache directory, then loads it like a picked file and marks
     * it loaded; each failure path shows "Load <name> Failed!" on the select button and writes the
     * reason to the log.
     */
    private void readFileSdcardFile_AssetName(String assetName) {
        sendMsgToUI("start load " + assetName, messageType.SHOW_UPDATE_MESSAGE);
        try {
            if (copyAssetAndWrite(assetName)) {
                File f = new File(MainActivity.context.getCacheDir(), assetName);
                String fileName = f.getPath();
                try {
                    readFileSdcardFile(fileName);
                    fwLoadedComplete();
                } catch (IOException e) {
                    e.printStackTrace();
                    selectRadarFw.setText("Load " + assetName + " Failed!");
                    sendMsgToUI(e.toString(), messageType.SHOW_UPDATE_MESSAGE);
                }
            } else {
                selectRadarFw.setText("Load " + assetName + " Failed!");
                sendMsgToUI("Load " + assetName + " Failed!", messageType.SHOW_UPDATE_MESSAGE);
            }
        } catch (Exception e) {
            selectRadarFw.setText("Load " + assetName + " Failed!");
            sendMsgToUI(e.toString(), messageType.SHOW_UPDATE_MESSAGE);
        }
    }

    /**
     * A cached file longer than 10 bytes is reused as is, so a changed asset is only picked up
     * once the cache copy is gone. Otherwise the asset is copied in 1 KB chunks; any IOException
     * returns false.
     */
    private boolean copyAssetAndWrite(String fileName) {
        try {
            File cacheDir = MainActivity.context.getCacheDir();
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }
            File outFile = new File(cacheDir, fileName);
            // An existing file of 10 bytes or less falls through to the copy below and is
            // overwritten.
            if (!outFile.exists()) {
                boolean res = outFile.createNewFile();
                if (!res) {
                    return false;
                }
            } else {
                if (outFile.length() > 10) {
                    return true;
                }
            }

            InputStream is = MainActivity.context.getAssets().open(fileName);
            FileOutputStream fos = new FileOutputStream(outFile);
            byte[] buffer = new byte[1024];
            int byteCount;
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
     * Any stream from an earlier pick is closed before the new one is opened, so only one file is
     * held. judgeFwType and judgeFwVersion open the file separately, leaving fwFile at position 0
     * for the update thread.
     */
    private void readFileSdcardFile(String fileName) throws IOException {
            if (fwFile != null) {
                fwFile.close();
            }
            fwFile = new FileInputStream(fileName);
            // fwVersion is only read when the file is not a package.
            if ((fwType = judgeFwType(fileName)) != FwType.FW_PACKAGE) {
                fwVersion = judgeFwVersion(fileName);
            }
    }

    /**
     * Shows the number of bytes still available in fwFile, which right after opening is the whole
     * file, and sets firmwareExistent so the update buttons become usable.
     */
    @SuppressLint("SetTextI18n")
    private void fwLoadedComplete() {
        try {
            int length = fwFile.available();
            firmwareExistent = true;
            selectRadarFw.setText(getString(R.string.FwLoaded) + getFileLengthStr(length));
            TastyToast.makeText(mContext, getString(R.string.FwLoaded), Toast.LENGTH_SHORT, TastyToast.SUCCESS);
        } catch (IOException ignored) {
        }
    }
    /**
     * Same steps as fwLoadedComplete, called for package files.
     */
    @SuppressLint("SetTextI18n")
    private void fwLoadedComplete_PACKAGE() {
        try {
            int length = fwFile.available();
            firmwareExistent = true;
            selectRadarFw.setText(getString(R.string.FwLoaded) + getFileLengthStr(length));
            TastyToast.makeText(mContext, getString(R.string.FwLoaded), Toast.LENGTH_SHORT, TastyToast.SUCCESS);
        } catch (IOException ignored) {
        }
    }
    /**
     * Validates a 16-byte header: bytes are made unsigned, bytes 0 to 14 are summed and the low 8
     * bits must equal byte 15. Bytes 4 to 7 are then read as text digits. Example: if bytes 0 to
     * 14 sum to 0x1234, byte 15 must be 0x34, and digits "1057" give 1057. An open failure,
     * checksum mismatch or non-numeric field returns 0.
     */
    private int judgeFwVersion(String filename) {
        byte[] byteHead = new byte[16];
        byte[] byteVersion = new byte[4];
        FileInputStream fileInputStream;
        int readLen = 0;
        try {
            fileInputStream = new FileInputStream(filename);
        } catch (Exception e) {
            return 0;
        }

        try {
            readLen = fileInputStream.read(byteHead, 0, 16);
        } catch (IOException ignored) {
        }

        try {
            fileInputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (readLen == 0)
            return 0;

        int sum = 0;
        int[] intHead = new int[16];
        for (int i = 0; i < 16; ++i) {
            // Java bytes are signed, so adding 256 to negatives maps them to 0 to 255 and the sum
            // matches an unsigned checksum.
            intHead[i] = byteHead[i] < 0 ? byteHead[i] + 256 : byteHead[i];
            sum += intHead[i];
        }
        // Byte 15 holds the checksum itself, so it is taken back out of the total before
        // comparing.
        sum -= intHead[15];

        if ((sum & 0xFF) != intHead[15])
            return 0;

        byteVersion[0] = byteHead[4];
        byteVersion[1] = byteHead[5];
        byteVersion[2] = byteHead[6];
        byteVersion[3] = byteHead[7];

        String valueStr = new String(byteVersion);
        if (!isNumber(valueStr))
            return 0;
        return Integer.parseInt(valueStr);
    }

    /**
     * Classifies by the first four bytes: "MSTR" gives FW_1_1642 and "SDK2" gives FW_2_1642;
     * otherwise package_v1001.Analyse decides whether the file is a package. Each outcome is also
     * written to the log.
     */
    private FwType judgeFwType(String filename) {
        byte[] binHead = new byte[16];
        FileInputStream fileInputStream;
        int readLen = 0;
        try {
            fileInputStream = new FileInputStream(filename);
        } catch (Exception e) {
            sendMsgToUI("FW_INVALID", messageType.SHOW_UPDATE_MESSAGE);
            return FwType.FW_INVALID;
        }

        try {
            readLen = fileInputStream.read(binHead, 0, 16);
        } catch (IOException ignored) {
        }

        try {
            fileInputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (readLen == 0) {
            sendMsgToUI("FW_INVALID", messageType.SHOW_UPDATE_MESSAGE);
            return FwType.FW_INVALID;
        } else if (binHead[0] == 'M' && binHead[1] == 'S' && binHead[2] == 'T' && binHead[3] == 'R') {
            sendMsgToUI("FW_1", messageType.SHOW_UPDATE_MESSAGE);
            return FwType.FW_1_1642;
        } else if (binHead[0] == 'S' && binHead[1] == 'D' && binHead[2] == 'K' && binHead[3] == '2') {
            sendMsgToUI("FW_2", messageType.SHOW_UPDATE_MESSAGE);
            return FwType.FW_2_1642;
        } else if(package_v1001.Analyse(filename)){
            if(package_v1001.RadarUIType_IsMatch_FirmType()) {
                // Logs the package head, firmware size and GetNeedUpdateNum() + 1 as a 1-based
                // index.
                sendMsgToUI(package_v1001.PackageHead20+"; size="+package_v1001.GetFirmSize()+"; index="+(package_v1001.GetNeedUpdateNum()+1), messageType.SHOW_UPDATE_MESSAGE);
            } else {
                sendMsgToUI("固件为"+package_v1001._雷达型号标识+"，与界面"+package_v1001._当前实际雷达型号+"不匹配", messageType.SHOW_UPDATE_MESSAGE);
                exitUpdate();
            }
            return FwType.FW_PACKAGE;
        } else{
            sendMsgToUI("FW_INVALID", messageType.SHOW_UPDATE_MESSAGE);
            Log.e("fw20240716_1626","FW_INVALID");
            return FwType.FW_INVALID;
        }
    }
    /**
     * Called from both the main thread and worker threads. Clearing firmwareExistent forces a
     * reload before the next update, and the CHANGE_UPGRADE_BUTTON broadcast makes the main thread
     * clear isUpgrading and restore the select button text.
     */
    private void exitUpdate() {
        firmwareExistent = false;
        sendMsgToUI("CHANGE_UPGRADE_BUTTON", messageType.CHANGE_UPGRADE_BUTTON);
        try {
            // 尚未选择固件时没有可关闭的文件
            if (fwFile != null) {
                fwFile.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the exit sequence on a new thread; the calling thread returns right after starting it.
     */
    private void endSBLTask() {
        endSecondBootloader endSBL = new endSecondBootloader();
        endSBL.start();
    }

    /**
     * Wired transfer through the second-stage loader on channel 1: size the data, send the version
     * byte with 0xAC, open programming with 0xA0, send 1024-byte numbered packets that each wait
     * for their own acknowledgement, then check the total with 0xA6, send sendBufferCopy (0xA8)
     * and end with 0xA2. Failures once packets are flowing go through endSBLTask, earlier ones
     * straight to exitUpdate.
     */
    private class secondBootloader extends Thread {
        @Override
        public void run() {
            boolean checkRadarFwVer = false;//此处禁用校验版本号
            int cmd = 0xA4, packageSize = 1024, dataLength, txSum, allSum = 0;
            byte[] fwHead = new byte[16];
            // Fixed command frames built once from command codes without payload; only the 0xAC
            // and 0xA6 frames need data and are built later.
            byte[] sendBufferBinVer, sendBufferStart = genProtocolPackage(null, 0xA0), sendBufferVer = genProtocolPackage(null, 0x10), sendBufferEnd = genProtocolPackage(null, 0xA2), sendBufferCopy = genProtocolPackage(null, 0xA8), sendBufferBinVersion = genProtocolPackage(null, 0xAB);

            byte[] binBuffer = new byte[packageSize];
            if(fwType != FwType.FW_PACKAGE) {
                try {
                    // available() on the stream as loaded gives the full file length.
                    dataLength = fwFile.available();
                } catch (IOException e) {
                    sendMsgToUI(getString(R.string.SelectFw), messageType.SHOW_UPDATE_MESSAGE);
                    exitUpdate();
                    return;
                }

                // Reset so the version query loop below can tell when a fresh SDK version has been
                // reported.
                myApp.setSdkVer((byte) 0x00);

                sendMsgToUI(getString(R.string.CheckSDK), messageType.SHOW_UPDATE_MESSAGE);

                // checkRadarFwVer is fixed to false a few lines above, so the else branch further
                // down is the one that runs.
                if (checkRadarFwVer) {
                    // Sends the version query once a second; retryTimes++ > 3 fails on the fifth
                    // pass, after about five seconds.
                    for (int retryTimes = 0; myApp.getSdkVer() == 0; ) {
                        myApp.sendData(1, sendBufferVer);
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
                        } else {
                            sendMsgToUI(getString(R.string.VerSDK) + "1.0", messageType.SHOW_UPDATE_MESSAGE);
                            dialog.setMax(dataLength);
                        }
                    } else if (fwType == FwType.FW_2_1642) {
                        try {

                            fwFile.read(fwHead, 0, 16);
                        } catch (IOException ignored) {
                        }
                        // The 16-byte header has already been read off the stream, so only the
                        // remainder is counted and sent.
                        dataLength -= 16;

                        if (sdkVer == 2) {
                            int fw = fwVersion % 100;
                            boolean rollbackEN = sharedPreferences.getBoolean("sbl", true);

                            int radar = myApp.getRadarVer() % 100;

                            String genKey = genHardwareVersionKey();
                            String inputKey = rollbackCode.getText().toString();
                            if(genKey.equals(inputKey)){
                                rollbackEN= true;
                            }

                            // Compares last two digits: radar 1060 and file 1057 give 60 and 57,
                            // so with the radar above 55 and newer than the file the update is
                            // refused unless the "sbl" preference or a matching rollback code
                            // allows it.
                            if (radar > 55 && radar > fw && !rollbackEN) {
                                sendMsgToUI(getString(R.string.fwVerLow), messageType.SHOW_UPDATE_MESSAGE);
                                exitUpdate();
                                return;
                            } else {
                                sendMsgToUI(getString(R.string.VerSDK) + "2.0", messageType.SHOW_UPDATE_MESSAGE);
                                dialog.setMax(dataLength);
                            }

                            byte[] binVer = new byte[1];
                            binVer[0] = (byte) fw;
                            sendBufferBinVer = genProtocolPackage(binVer, 0xAC);
                            // The single payload byte is fw, the version's last two digits; it is
                            // sent three times one second apart with no reply awaited.
                            for (int i = 0; i < 3; ++i) {
                                myApp.sendData(1, sendBufferBinVer);
                                sendMsgToUI("Send 0xAC Command...", messageType.SHOW_UPDATE_MESSAGE);
                                mySleep(1000);
                            }
                        } else if (sdkVer == 4) {
                            sendMsgToUI(getString(R.string.VerSDK) + "2.0", messageType.SHOW_UPDATE_MESSAGE);
                            dialog.setMax(dataLength);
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
                    //以下为不检查雷达芯片时的操作
                    if (fwType == FwType.FW_2_1642) {
                        try {
                            fwFile.read(fwHead, 0, 16);
                            dataLength -= 16;
                            sendMsgToUI(getString(R.string.VerSDK) + "2.0", messageType.SHOW_UPDATE_MESSAGE);
                        } catch (IOException ignored) {
                        }
                    } else {
                        // Any non-package file other than FW_2_1642, FW_1_1642 included, stops
                        // here.
                        sendMsgToUI(getString(R.string.SDKErr), messageType.SHOW_UPDATE_MESSAGE);
                        exitUpdate();
                        return;
                    }
                }
            } else {
                // Repeats the radar-mode mapping of UpdatePackage_V1001_RadarState, but an unknown
                // mode ends the update, and the package's model must equal the current radar's.
                switch (myApp.getRadarMode()) {
                    case 1: // 79_1
                        package_v1001._当前实际雷达型号 = RadarModelFlag._79_1;
                        break;
                    case 3:// 79_3
                        package_v1001._当前实际雷达型号 = RadarModelFlag._79_3;
                        package_v1001._当前雷达版本号=myApp.getRadarVer();
                        Log.e("fw20240717_1640","当前雷达版本号："+myApp.getRadarVer());
                        break;
                    case 5: // 60_3
                        package_v1001._当前实际雷达型号 = RadarModelFlag._60_3;
                        break;
                    default:
                        exitUpdate();
                        return;
                }
                if(package_v1001._当前实际雷达型号 != package_v1001._雷达型号标识){
                    sendMsgToUI("当前固件型号与雷达界面不匹配", messageType.SHOW_UPDATE_MESSAGE);
                    exitUpdate();
                    return;
                }
                // For a package only its firmware section is sent; the stream is moved to
                // GetFirmStartPos() just before the packet loop.
                dataLength = package_v1001.GetFirmSize();
            }

            // A zero length ends the update before any programming command goes to the radar.
            if (dataLength == 0) {
                sendMsgToUI("dataLength = 0,Stop!", messageType.SHOW_UPDATE_MESSAGE);
                exitUpdate();
                return;
            }

            dialog.setMax(dataLength);
            int fw = fwVersion % 100;
            byte[] binVer = new byte[1];
            binVer[0] = (byte) fw;
            sendBufferBinVer = genProtocolPackage(binVer, 0xAC);
            // 0xAC is sent three times, one second apart, and no reply is awaited.
            for (int i = 0; i < 3; ++i) {
                myApp.sendData(1, sendBufferBinVer);
                sendMsgToUI("Send 0xAC Command...", messageType.SHOW_UPDATE_MESSAGE);
                mySleep(1000);
            }
            sendMsgToUI(getString(R.string.StartBurn), messageType.SHOW_UPDATE_MESSAGE);
            isStart = false;
            // isStart is set by an SBL_ENABLE_PROGRAM_MODE broadcast. 0xA0 is resent every second,
            // and retryTimes++ > 10 gives up on the twelfth pass, about 12 seconds in.
            for (int retryTimes = 0; !isStart; ) {
                if (fwType == FwType.FW_PACKAGE && package_v1001.GetNeedUpdateNum() == 0 && package_v1001._雷达型号标识 == RadarModelFlag._79_3) {
                    // 此处不发送0xAB命令，始终发送0xA0
                }
                myApp.sendData(1, sendBufferStart);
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
            mySleep(1000);
            // Packet numbers restart at 1 for each transfer; the receiver compares each
            // acknowledgement's number against this field.
            packageNumber = 0;
            try {
                if(fwType == FwType.FW_PACKAGE) {
                    // skip moves past the package header so the first read starts at the firmware
                    // data.
                    fwFile.skip(package_v1001.GetFirmStartPos());
                }
                while (dataLength != 0) {
                    // Example: 2500 bytes go out as packets 1, 2 and 3 of 1024, 1024 and 452
                    // bytes.
                    int readLen = Math.min(dataLength, packageSize);
                    packageNumber++;
                    try {
                        fwFile.read(binBuffer, 0, readLen);
                    } catch (IOException ignored) {
                    }
                    txSum = genProtocolBinSum(binBuffer, readLen, packageSize);
                    // allSum collects every packet sum; only its low byte is sent in the final
                    // 0xA6 check.
                    allSum += txSum;

                    byte[] sendbuffBinByte = genProtocolUpdatePackage(binBuffer, readLen, packageSize, cmd, packageNumber);
                    // Cleared before sending so an acknowledgement for an earlier packet cannot
                    // end this wait.
                    packageOK = false;
                    myApp.sendData(1, sendbuffBinByte);
                    // Progress advances when a packet is sent, before it is acknowledged.
                    dialog.incrementProgressBy(readLen);

                    dataLength -= readLen;

                    // Waits 200 × 5 ms, about one second, then resends; errTimes++ > 2 aborts
                    // right after the fourth resend, so a packet is sent at most five times.
                    for (int retryTimes = 0, errTimes = 0; !packageOK; ) {
                        if (retryTimes++ < 200) {
                            mySleep(5);
                            continue;
                        }
                        retryTimes = 0;
                        myApp.sendData(1, sendbuffBinByte);
                        if (errTimes++ > 2) {
                            sendMsgToUI(getString(R.string.WriteOutTime) + packageNumber, messageType.SHOW_UPDATE_MESSAGE);
                            endSBLTask();
                            return;
                        }
                    }
                }

                sendMsgToUI("CLOSE_UPGRADE_PROGRESS_BAR", messageType.CLOSE_UPGRADE_PROGRESS_BAR);
                sendMsgToUI(getString(R.string.DateCheak), messageType.SHOW_UPDATE_MESSAGE);

                allPackageOK = false;
                recAllPackage = false;
                byte[] dataSum = new byte[3];
                // Payload is packet count low byte, high byte, then the low byte of allSum; 3
                // packets with allSum 0x1A2B give 03 00 2B.
                dataSum[0] = (byte) (packageNumber & 0xFF);
                dataSum[1] = (byte) ((packageNumber >> 8) & 0xFF);
                dataSum[2] = (byte) (allSum & 0xFF);
                // recAllPackage only says a reply arrived; allPackageOK, checked next, says
                // whether the radar accepted both count and sum. Sent every second, failing on the
                // twelfth pass.
                for (int retryTimes = 0; !recAllPackage; ) {
                    myApp.sendData(1, genProtocolPackage(dataSum, 0xA6));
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
                isCopyOver = false;
                // isCopyOver only becomes true when the reply carries copyOK; sent every 2 s,
                // failing on the seventh pass.
                for (int retryTimes = 0; !isCopyOver; ) {
                    myApp.sendData(1, sendBufferCopy);
                    mySleep(2000);
                    if (retryTimes++ > 5) {
                        sendMsgToUI(getString(R.string.FlashErr), messageType.SHOW_UPDATE_MESSAGE);
                        endSBLTask();
                        return;
                    }
                }

                sendMsgToUI(getString(R.string.FalshOver), messageType.SHOW_UPDATE_MESSAGE);
                isEnd = false;
                // The final 0xA2 is tried every 3 s; failing on the fourth pass goes straight to
                // exitUpdate without the separate exit sequence.
                for (int retryTimes = 0; !isEnd; ) {
                    myApp.sendData(1, sendBufferEnd);
                    mySleep(3000);
                    if (retryTimes++ > 2) {
                        sendMsgToUI(getString(R.string.RebootErr), messageType.SHOW_UPDATE_MESSAGE);
                        exitUpdate();
                        return;
                    }
                }

                sendMsgToUI(getString(R.string.UpdateOK), messageType.SHOW_UPDATE_MESSAGE);
            } catch (Exception e) {
                sendMsgToUI(e.toString(), messageType.SHOW_UPDATE_MESSAGE);
            }
            // Reached after success or a caught exception; each early return above calls
            // exitUpdate or endSBLTask itself.
            exitUpdate();
        }
    }


    /**
     * Transfer over a second protocol on channel 3, with reset commands on channel 1 for radar
     * mode 1. It resets the chip if needed, enters programming, reads the version reply, matches
     * SDK version to file type, optionally erases, sends the byte count, streams 240-byte frames
     * each preceded by a state query, checks state and closes. Waits poll the volatile flags in 10
     * ms or 3 ms ticks.
     */
    private class tiBootloader extends Thread {
        @Override
        public void run() {
            byte[] sendbuffSopUp = genProtocolPackage(null, 0xF6);
            byte[] sendbuffSopDown = genProtocolPackage(null, 0xF7);
            byte[] sendbuffPowerUp = genProtocolPackage(null, 0xF8);
            byte[] sendbuffPowerDown = genProtocolPackage(null, 0xF9);
            byte[] sendbuffProgram = genProtocolPackage(null, 0xF0);
            byte[] sendbuffSerial = {(byte) 0xAA, 0x00, 0x03, 0x2F, 0x2F};
            byte[] sendbuffState = {(byte) 0xAA, 0x00, 0x03, 0x23, 0x23};
            byte[] sendbuffEnd = {(byte) 0xCC};
            byte[] sendbuffFlash = {(byte) 0xAA, 0x00, 0x0F, 0x2A, 0x28, 0x00, 0x00, 0x00, 0x02, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
            byte[] sendbuffClose = {(byte) 0xCC, (byte) 0xAA, 0x00, 0x07, 0x26, 0x22, 0x00, 0x00, 0x00, 0x04};
            int[] sendbuffCntInt = new int[]{0xAA, 0x00, 0x13, 0x3D, 0x21, 0x00, 0x06, 0x4C, 0xC4, 0x00, 0x00, 0x00, 0x02, 0x00, 0x00, 0x00, 0x04, 0x00, 0x00, 0x00, 0x00};
            // The chosen slot index 0 to 3 is added to three fixed bytes, so index 2 adds 2 to
            // each; the frames are otherwise constant.
            sendbuffClose[4] += selectFlashIndex;
            sendbuffClose[9] += selectFlashIndex;
            sendbuffCntInt[16] += selectFlashIndex;

            int dataLength;
            try {
                dataLength = fwFile.available();
            } catch (IOException e) {
                sendMsgToUI(getString(R.string.SelectFw), messageType.SHOW_UPDATE_MESSAGE);
                exitUpdate();
                return;
            }

            // Only radar mode 1 is reset before programming: sendbuffSopUp, sendbuffPowerDown and
            // sendbuffPowerUp go out one second apart, followed by a 2 s pause.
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


            // Over WiFi the thread waits for TI_BOOTLOADER_PROGRAM_MODE: after a 2 s pause it
            // ticks every 10 ms, resends on every 200th tick (about 2 s) and fails at tick 1201,
            // about 12 s. Over USB a channel-5 send and a 300 ms pause replace the handshake;
            // other connection types go straight on.
            if (myApp.connectType == MyApp.ConnectType.wifi) {
                programMode = false;
                myApp.sendData(3, sendbuffProgram);
                mySleep(2000);

                int retryTimes = 0;
                while (!programMode) {
                    if (++retryTimes % 200 == 0)
                        myApp.sendData(3, sendbuffProgram);
                    else if (retryTimes > 1200) {
                        sendMsgToUI(getString(R.string.BurnErr), messageType.SHOW_UPDATE_MESSAGE);
                        exitUpdate();
                        return;
                    }
                    mySleep(10);
                }
            } else if (myApp.connectType == MyApp.ConnectType.usb) {
                myApp.sendData(5, null);
                mySleep(300);
            }

            sendMsgToUI(getString(R.string.StartOK), messageType.SHOW_UPDATE_MESSAGE);
            sendMsgToUI(getString(R.string.CheckVer), messageType.SHOW_UPDATE_MESSAGE);
            // Cleared so a value left from an earlier run cannot pass the type check below.
            myApp.setSdkVer((byte) 0x00);
            serNumber = false;
            myApp.sendData(3, sendbuffSerial);
            mySleep(2000);

            int retryTimes = 0;
            // Same 10 ms polling as the program-mode wait; TI_BOOTLOADER_RECEIVE_VER sets
            // serNumber and stores the reply text in romVer, which is logged next.
            while (!serNumber) {
                if (++retryTimes % 200 == 0)
                    myApp.sendData(3, sendbuffSerial);
                else if (retryTimes > 1200) {
                    sendMsgToUI(getString(R.string.CheckErr), messageType.SHOW_UPDATE_MESSAGE);
                    exitUpdate();
                    return;
                }
                mySleep(10);
            }
            sendMsgToUI(getString(R.string.CheckOK), messageType.SHOW_UPDATE_MESSAGE);
            sendMsgToUI(romVer, messageType.SHOW_UPDATE_MESSAGE);


            // Only FW_1_1642 with SDK version 1, or FW_2_1642 with version 2, continue; a version
            // 2 image has its 16-byte header read off first so it is not sent.
            if (fwType == FwType.FW_1_1642 && myApp.getSdkVer() == 1) {
                sendMsgToUI(getString(R.string.VerSDK) + "1.0", messageType.SHOW_UPDATE_MESSAGE);
                dialog.setMax(dataLength);
            } else if (fwType == FwType.FW_2_1642 && myApp.getSdkVer() == 2) {
                byte[] buffer_bin_head = new byte[16];
                try {
                    fwFile.read(buffer_bin_head, 0, 16);
                } catch (IOException ignored) {
                }
                dataLength -= 16;
                sendMsgToUI(getString(R.string.VerSDK) + "2.0", messageType.SHOW_UPDATE_MESSAGE);
                dialog.setMax(dataLength);
            } else {
                sendMsgToUI(getString(R.string.SDKErr), messageType.SHOW_UPDATE_MESSAGE);
                exitUpdate();
                return;
            }

            // Erase waits 15 s first, then polls every 10 ms: one resend at tick 1500 (about 15 s)
            // and failure after tick 3000, about 45 s after the first send.
            if (eraseFlash) {
                sendMsgToUI(getString(R.string.erase), messageType.SHOW_UPDATE_MESSAGE);
                recACK = false;
                myApp.sendData(3, sendbuffFlash);
                mySleep(15000);

                retryTimes = 0;
                while (!recACK) {
                    if (++retryTimes == 1500)
                        myApp.sendData(3, sendbuffFlash);
                    else if (retryTimes > 3000) {
                        sendMsgToUI(getString(R.string.eraseErr), messageType.SHOW_UPDATE_MESSAGE);
                        exitUpdate();
                        return;
                    }
                    mySleep(10);
                }

                sendMsgToUI(getString(R.string.eraseOK), messageType.SHOW_UPDATE_MESSAGE);
            }

            sendMsgToUI(getString(R.string.SendTotalNumber), messageType.SHOW_UPDATE_MESSAGE);
            // Bytes 5 to 8 hold the length big-endian; 128000 (0x0001F400) gives 00 01 F4 00.
            sendbuffCntInt[5] = dataLength >> 24 & 0xFF;
            sendbuffCntInt[6] = dataLength >> 16 & 0xFF;
            sendbuffCntInt[7] = dataLength >> 8 & 0xFF;
            sendbuffCntInt[8] = dataLength & 0xFF;
            // Checksum byte 3 is the low byte of the sum of indices 4 to 20.
            int sum = 0;
            for (int i = 0; i < 17; ++i)
                sum += sendbuffCntInt[i + 4];
            sendbuffCntInt[3] = sum & 0XFF;
            byte[] sendbuffCntByte = new byte[21];
            // Values above 127 are shifted into the signed byte range, so 0xF4 (244) becomes -12,
            // which has the same bit pattern.
            for (int i = 0; i < 21; ++i)
                sendbuffCntByte[i] = (byte) (sendbuffCntInt[i] > 127 ? sendbuffCntInt[i] - 256 : sendbuffCntInt[i]);
            myApp.sendData(3, sendbuffCntByte);
            recACK = false;
            mySleep(2000);
            retryTimes = 0;
            // One resend at tick 300 and failure after tick 600, about 8 s after the first send
            // including the 2 s pause.
            while (!recACK) {
                if (++retryTimes == 300)
                    myApp.sendData(3, sendbuffCntByte);
                else if (retryTimes > 600) {
                    sendMsgToUI(getString(R.string.RadarNOACK), messageType.SHOW_UPDATE_MESSAGE);
                    exitUpdate();
                    return;
                }
                mySleep(10);
            }

            sendMsgToUI(getString(R.string.StartWrite), messageType.SHOW_UPDATE_MESSAGE);
            sendMsgToUI("OPEN_UPGRADE_PROGRESS_BAR", messageType.OPEN_UPGRADE_PROGRESS_BAR);
            mySleep(1000);
            // Counts consecutive missed replies from both the state query and the frame
            // acknowledgement; any reply resets it, and more than 30 in a row end the transfer.
            int okRetryTimes = 0;
            while (dataLength != 0) {
                stateOK = false;
                myApp.sendData(3, sendbuffState);
                retryTimes = 0;
                // About 200 × 3 ms per state query; a timeout only counts a miss and the frame is
                // sent anyway.
                while (!stateOK) {
                    if (retryTimes++ > 200) {
                        okRetryTimes++;
                        break;
                    }
                    mySleep(3);
                }
                if (stateOK) {
                    okRetryTimes = 0;
                }
                recACK = false;

                // Example: 1000 bytes go out as four 240-byte frames followed by one 40-byte
                // frame.
                int readLen = Math.min(dataLength, 240);
                byte[] binBuffer = new byte[readLen];
                int[] sendbuffBinInt = new int[readLen + 6];
                byte[] sendbuffBinByte = new byte[readLen + 6];
                try {
                    fwFile.read(binBuffer, 0, readLen);
                } catch (IOException ignored) {
                }
                sendbuffBinInt[0] = 0xCC;
                sendbuffBinInt[1] = 0xAA;
                sendbuffBinInt[2] = 0x00;
                // Byte 3 is the data length plus 3, 243 for a full frame; byte 4 is a placeholder
                // that the checksum overwrites below.
                sendbuffBinInt[3] = readLen + 3;
                sendbuffBinInt[4] = 0x54;
                sendbuffBinInt[5] = 0x24;
                for (int i = 0; i < readLen; ++i)
                    sendbuffBinInt[i + 6] = binBuffer[i] >= 0 ? binBuffer[i] : 256 + binBuffer[i];
                sum = 0;
                // Sums indices 5 through readLen + 5, the fixed 0x24 byte and all data bytes; the
                // low 8 bits become byte 4.
                for (int i = 0; i < readLen + 1; ++i)
                    sum += sendbuffBinInt[i + 5];
                sendbuffBinInt[4] = sum & 0xFF;
                for (int i = 0; i < readLen + 6; ++i)
                    sendbuffBinByte[i] = (byte) (sendbuffBinInt[i] > 127 ? sendbuffBinInt[i] - 256 : sendbuffBinInt[i]);
                myApp.sendData(3, sendbuffBinByte);

                // As in the wired variant, progress moves when the frame is sent.
                dialog.incrementProgressBy(readLen);
                dataLength -= readLen;

                // A frame is not resent here; no acknowledgement within about 600 ms only adds to
                // okRetryTimes.
                for (int retryTimesACK = 0; !recACK; mySleep(3)) {
                    if (retryTimesACK++ > 200) {
                        okRetryTimes++;
                        break;
                    }
                }
                if (recACK) {
                    okRetryTimes = 0;
                }
                if (okRetryTimes > 30) {
                    sendMsgToUI(getString(R.string.DateErr), messageType.SHOW_UPDATE_MESSAGE);
                    sendMsgToUI("CLOSE_UPGRADE_PROGRESS_BAR", messageType.CLOSE_UPGRADE_PROGRESS_BAR);
                    exitUpdate();
                    return;
                }
            }
            sendMsgToUI(getString(R.string.WriteOver), messageType.SHOW_UPDATE_MESSAGE);
            sendMsgToUI("CLOSE_UPGRADE_PROGRESS_BAR", messageType.CLOSE_UPGRADE_PROGRESS_BAR);
            sendMsgToUI(getString(R.string.CheckRadarState), messageType.SHOW_UPDATE_MESSAGE);

            // Final state check: a 3 s pause, then one resend at tick 300 and failure after tick
            // 600.
            stateOK = false;
            myApp.sendData(3, sendbuffState);
            mySleep(3000);
            retryTimes = 0;
            while (!stateOK) {
                if (++retryTimes == 300)
                    myApp.sendData(3, sendbuffState);
                else if (retryTimes > 600) {
                    sendMsgToUI(getString(R.string.CheckErr), messageType.SHOW_UPDATE_MESSAGE);
                    exitUpdate();
                    return;

                }
                mySleep(10);
            }
            sendMsgToUI(getString(R.string.CheckOK), messageType.SHOW_UPDATE_MESSAGE);
            mySleep(100);
            sendMsgToUI(getString(R.string.ExitBurn), messageType.SHOW_UPDATE_MESSAGE);

            // recACK is cleared before the close frames; its value after the sends and pauses
            // below decides whether success or failure is reported.
            recACK = false;
            myApp.sendData(3, sendbuffClose);
            mySleep(1000);
            myApp.sendData(3, sendbuffEnd);
            mySleep(1000);
            // Radar mode 1 gets the matching release sequence, sendbuffSopDown followed by a power
            // cycle.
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
     * Sends 0xA2 once a second until SBL_DISABLE_PROGRAM_MODE sets isEnd, failing on the seventh
     * pass, about 7 s. Either way it closes the progress bar and calls exitUpdate.
     */
    private class endSecondBootloader extends Thread {
        @Override
        public void run() {
            int retryTimes = 0;
            isEnd = false;
            byte[] sendBufferEnd = genProtocolPackage(null, 0xA2);
            sendMsgToUI(getString(R.string.ExitBurnMode), messageType.SHOW_UPDATE_MESSAGE);
            while (!isEnd) {
                myApp.sendData(1, sendBufferEnd);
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
     * Clears the stored radar version and sends the 0x10 query once a second until myApp reports a
     * nonzero version; after the fifth pass it logs a failure and calls exitUpdate. On success
     * package_v1001 is refreshed with the new version.
     */
    private class GetVersionThread extends Thread{
        @Override
        public void run(){
            myApp.setRadarVer(0);
            for (int retryTimes = 0; myApp.getRadarVer() == 0; ) {
                myApp.sendData(1, genProtocolPackage(null, 0x10));
                mySleep(1000);
                if (retryTimes++ > 3) {
                    sendMsgToUI("获取当前雷达软件版本号失败,请重试", messageType.SHOW_UPDATE_MESSAGE);
                    exitUpdate();
                    return;
                }
            }
            UpdatePackage_V1001_RadarState();
        }
    }

    /**
     * Shows the backup update row only when the "updateBak" preference is true; REFRESH_SIDE_BAR
     * broadcasts call it again.
     */
    private void setUpdateBakLayout() {
        boolean showBak = sharedPreferences.getBoolean("updateBak", false);
        int visibility = showBak ? View.VISIBLE : View.GONE;
        updateBakLayout.setVisibility(visibility);
    }

    /**
     * Widgets are looked up through the activity, so the fragment's view must already be attached
     * when this runs from onActivityCreated.
     */
    private void bindWidget() {
        selectRadarFw = getActivity().findViewById(R.id.Select_Radar);
        updateRadarBak = getActivity().findViewById(R.id.Update_Radar_Bak);
        updateRadar = getActivity().findViewById(R.id.Update_Radar);
        flashMessage = getActivity().findViewById(R.id.Flash_Message);
        flashMessageSv = getActivity().findViewById(R.id.Flash_Message_SV);
        updateRadar = getActivity().findViewById(R.id.Update_Radar);
        rollbackCode = getActivity().findViewById(R.id.rollbackCodeEd);
        updateBakLayout = getActivity().findViewById(R.id.updateBakLayout);
    }

    /**
     * selectRadarFw goes to MyBtnClick; both update buttons share MyFaBtnClick, which tells them
     * apart by view id.
     */
    private void listeningButton() {
        Button[] My_Button = {selectRadarFw};
        for (Button button : My_Button)
            button.setOnClickListener(myBtnClick);

        FancyButton[] My_FancyButton = {updateRadarBak, updateRadar};
        for (FancyButton fancyButton : My_FancyButton)
            fancyButton.setOnClickListener(myFaBtnClick);
    }

    /**
     * Neither back nor a touch outside can dismiss it, so only the CLOSE_UPGRADE_PROGRESS_BAR and
     * WIFI_FIRMWARE_* broadcasts close it; max and progress are set by the update threads.
     */
    private void initDialog() {
        Drawable progressDrawable = getResources().getDrawable(R.drawable.bar_color2);
        Drawable iconDrawable = getResources().getDrawable(R.mipmap.download);
        dialog = new ProgressDialog(getActivity(), ProgressDialog.THEME_HOLO_LIGHT);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setIcon(iconDrawable);
        dialog.setTitle(getString(R.string.FwUpdate));
        dialog.setProgressDrawable(progressDrawable);// 设置ProgressDialog 进度条样式
    }

    @SuppressLint("HandlerLeak")
    private void initBroadcast() {
        broadcastManager = LocalBroadcastManager.getInstance(Objects.requireNonNull(getActivity()));
        intentFilter = new IntentFilter();
        intentFilter.addAction("udpRcvMsg");

        // The message type travels in the intent's flags and the text in the "udpRcvMsg" extra, as
        // sendMsgToUI builds them; an intent without the extra raises an AssertionError.
        mReceiver = new BroadcastReceiver() {
            @SuppressLint("SwitchIntDef")
            @Override
            public void onReceive(Context context, Intent intent) {
                String data = intent.getStringExtra("udpRcvMsg");
                if (data == null) throw new AssertionError();
                int type = intent.getFlags();

                // TI_BOOTLOADER_* types drive tiBootloader, SBL_* types the two second-stage
                // threads, and the remaining types update views on this main thread.
                switch (type) {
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
                        romVer = data;
                        serNumber = true;
                        break;
                    case messageType.SBL_ENABLE_PROGRAM_MODE:
                        isStart = true;
                        break;
                    case messageType.SBL_DISABLE_PROGRAM_MODE:
                        isEnd = true;
                        break;
                    case messageType.SBL_SINGLE_DATA_OK:
                        // -1 when the extra is missing, which cannot match a packet in flight
                        // since numbering starts at 1.
                        int packageNO = intent.getIntExtra("packageNO", -1);
                        boolean packOK = intent.getBooleanExtra("packageOK", false);
                        packageOK = (packageNO == packageNumber) && packOK;
                        break;
                    case messageType.SBL_TOTAL_DATA_OK:
                        recAllPackage = true;
                        boolean totalOK = intent.getBooleanExtra("totalOK", false);
                        boolean sumOK = intent.getBooleanExtra("sumOK", false);
                        // Both the count and the sum must be confirmed for the transfer to pass.
                        allPackageOK = totalOK && sumOK;
                        break;
                    case messageType.SBL_WRITE_DATA_OK:
                        // Assigned rather than only set, so a reply with copyOK false keeps the
                        // copy loop waiting.
                        isCopyOver = intent.getBooleanExtra("copyOK", false);
                        break;
                    case messageType.CLOSE_UPGRADE_PROGRESS_BAR:
                        dialog.dismiss();
                        break;
                    case messageType.OPEN_UPGRADE_PROGRESS_BAR:
                        // Progress is reset to 0 each time the bar opens because the same dialog
                        // object is reused across updates.
                        dialog.show();// 显示进度条
                        dialog.setProgress(0);// 设置初始进度
                        break;
                    case messageType.CHANGE_UPGRADE_BUTTON:
                        // Ends the isUpgrading lock set when an update starts; sent by exitUpdate.
                        isUpgrading = false;
                        selectRadarFw.setText(getString(R.string.Select));
                        break;
                    case messageType.RADAR_RECEIVE_WIFI_FIRMWARE:
                        isWiFi = true;
                        break;
                    case messageType.RADAR_WRITE_WIFI_FIRMWARE:
                        isStartWiFi = true;
                        break;
                    case messageType.WIFI_FIRMWARE_UPGRADE_FAIL:
                    case messageType.WIFI_FIRMWARE_UPGRADE_SUCCESS:
                        // Both WiFi firmware results are logged with a time prefix and also close
                        // the progress bar.
                        data = strTime(data);
                        flashMessage.append(data);
                        flashMessageSv.smoothScrollTo(0, flashMessage.getBottom());
                        dialog.dismiss();// 关闭进度条
                        break;
                    case messageType.SHOW_UPDATE_MESSAGE:
                        data = strTime(data);
                        flashMessage.append(data);
                        flashMessageSv.smoothScrollTo(0, flashMessage.getBottom());
                        break;
                    case messageType.REFRESH_SIDE_BAR:
                        setUpdateBakLayout();
                        break;
                    default:
                        break;
                }
            }
        };

        broadcastManager.registerReceiver(mReceiver, intentFilter);
    }

    private class MyBtnClick implements View.OnClickListener {
        @SuppressLint({"ShowToast", "NonConstantResourceId"})
        @Override
        public void onClick(View v) {
            // Both checks come first, so a click while disconnected or during an update only shows
            // a warning.
            if (myApp.connectType == MyApp.ConnectType.disconnect) {
                TastyToast.makeText(mContext, getString(R.string.Tips_Click_To_WiFi), Toast.LENGTH_SHORT, TastyToast.WARNING);
                return;
            }

            if (isUpgrading) {
                TastyToast.makeText(mContext, getString(R.string.isUpdate), Toast.LENGTH_SHORT, TastyToast.WARNING);
                return;
            }

            // 弹出窗口之前获取当前雷达版本号，并更新至升级界面，以方便后续版本检测
            GetVersionThread thread=new GetVersionThread();
            thread.start();
            switch (v.getId()) {
                case R.id.Select_Radar:
                    // The path dialog is shown in the same click, without waiting for the result
                    // of the permission request.
                    final String[] PERMISSIONS_STORAGE = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
                    final int REQUEST_EXTERNAL_STORAGE = 1;
                    final int permission = ContextCompat.checkSelfPermission(mContext, "android.permission.WRITE_EXTERNAL_STORAGE");
                    if (permission != PackageManager.PERMISSION_GRANTED) // 没有写文件的权限，去申请读写文件的权限，系统会弹出权限许可对话框
                        ActivityCompat.requestPermissions(Objects.requireNonNull(getActivity()), PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);

                    showMessagebox_FwPath();
            }
        }
    }

    private class MyFaBtnClick implements View.OnClickListener {
        @SuppressLint({"ShowToast", "NonConstantResourceId"})
        @Override
        public void onClick(View v) {
            // Requires a connection, a loaded file and no running update, checked in that order.
            if (myApp.connectType == MyApp.ConnectType.disconnect) {
                TastyToast.makeText(mContext, getString(R.string.Tips_Click_To_WiFi), Toast.LENGTH_SHORT, TastyToast.WARNING);
                return;
            }
            if (!firmwareExistent) {
                TastyToast.makeText(mContext, getString(R.string.SelectFw), Toast.LENGTH_SHORT, TastyToast.WARNING);
                return;
            }
            if (isUpgrading) {
                TastyToast.makeText(mContext, getString(R.string.isUpdate), Toast.LENGTH_SHORT, TastyToast.WARNING);
                return;
            }

            switch (v.getId()) {
                case R.id.Update_Radar_Bak:
                    // The ti-boot path starts without a key when the "tiBoot" preference is true,
                    // its default, or the rollback field already holds the generated key;
                    // otherwise tiBootAlertDialog asks for it.
                    boolean tiBootNoPwd = sharedPreferences.getBoolean("tiBoot", true);
                    String genKey = genHardwareVersionKey();
                    String inputKey = rollbackCode.getText().toString();
                    if(genKey.equals(inputKey)){
                        tiBootNoPwd= true;
                    }

                    if (tiBootNoPwd) {
                        startTiBootloader();
                    } else {
                        tiBootAlertDialog();
                    }
                    break;
                case R.id.Update_Radar:
                    // BLE connections use the MTU-sized variant; every other connection type uses
                    // the 1024-byte wired one.
                    if (myApp.connectType == MyApp.ConnectType.ble) {
                        secondBootloaderBle secondBoot = new secondBootloaderBle();
                        secondBoot.start();
                    } else {
                        secondBootloader secondBoot = new secondBootloader();
                        secondBoot.start();
                    }
                    // Set on the main thread right after the thread starts; the thread's
                    // exitUpdate clears it through the broadcast.
                    isUpgrading = true;
                    break;
                default:
            }
        }
    }

    /**
     * BLE form of secondBootloader: packets are sized from the stored MTU, the start is confirmed
     * twice (0xA0 or 0xAB, then 0xD0 carrying the packet size), a packet is aborted on its 22nd
     * resend, and the stream is padded with 0xFF packets to a 1024-byte boundary before the total
     * check.
     */
    private class secondBootloaderBle extends Thread {
        @Override
        public void run() {
            int cmd = 0xAE, packageSize, dataLength, txSum, allSum = 0;
            byte[] fwHead = new byte[16];
            // 蓝牙MTU控制
            int bleMTU = sharedPreferences.getInt("bleMTU", 23);
            // MTU defaults to 23 and is capped at 1024, then 10 + 3 is subtracted, so MTU 23 gives
            // 10-byte packets and 247 gives 234.
            packageSize = Math.min(bleMTU, 1024);
            byte[] startBle = new byte[2];
            packageSize = packageSize - 10 - 3;
            // startBle carries the packet size little-endian, 234 giving EA 00; it is the payload
            // of both the 0xD0 and 0xAB frames.
            startBle[0] = (byte) (packageSize);
            startBle[1] = (byte) (packageSize >> 8);
            byte[] sendBufferBinVer, sendBufferStart = genProtocolPackage(null, 0xA0), sendBufferEnd = genProtocolPackage(null, 0xA2), sendBufferCopy = genProtocolPackage(null, 0xA8);
            byte[] sendBufferStartBle = genProtocolPackage(startBle, 0xD0);
            byte[] sendBufferStartBle_AB = genProtocolPackage(startBle, 0xAB);
            byte[] binBuffer =new byte[packageSize];
            if(fwType != FwType.FW_PACKAGE) {
                try {
                    dataLength = fwFile.available();
                } catch (IOException e) {
                    sendMsgToUI(getString(R.string.SelectFw), messageType.SHOW_UPDATE_MESSAGE);
                    exitUpdate();
                    return;
                }

                sendMsgToUI(getString(R.string.CheckSDK), messageType.SHOW_UPDATE_MESSAGE);
                if (fwType == FwType.FW_2_1642) {
                    try {
                        fwFile.read(fwHead, 0, 16);
                        dataLength -= 16;
                        sendMsgToUI(getString(R.string.VerSDK) + "2.0", messageType.SHOW_UPDATE_MESSAGE);
                    } catch (IOException ignored) {
                    }
                } else {
                    sendMsgToUI(getString(R.string.SDKErr), messageType.SHOW_UPDATE_MESSAGE);
                    exitUpdate();
                    return;
                }
            } else {
                switch (myApp.getRadarMode()) {
                    case 1: // 79_1
                        package_v1001._当前实际雷达型号 = RadarModelFlag._79_1;
                        break;
                    case 3:// 79_3
                        package_v1001._当前实际雷达型号 = RadarModelFlag._79_3;
                        package_v1001._当前雷达版本号=myApp.getRadarVer();
                        Log.e("fw20240717_1640","当前雷达版本号："+myApp.getRadarVer());
                        break;
                    case 5: // 60_3
                        package_v1001._当前实际雷达型号 = RadarModelFlag._60_3;
                        break;
                    default:
                        exitUpdate();
                        return;
                }
                if(package_v1001._当前实际雷达型号 != package_v1001._雷达型号标识){
                    sendMsgToUI("当前固件型号与雷达界面不匹配", messageType.SHOW_UPDATE_MESSAGE);
                    exitUpdate();
                    return;
                }
                dataLength = package_v1001.GetFirmSize();
            }
            if (dataLength == 0) {
                sendMsgToUI("dataLength = 0,Stop!", messageType.SHOW_UPDATE_MESSAGE);
                exitUpdate();
                return;
            }

            dialog.setMax(dataLength);
            int fw = fwVersion % 100;
            byte[] binVer = new byte[1];
            binVer[0] = (byte) fw;
            sendBufferBinVer = genProtocolPackage(binVer, 0xAC);
            for (int i = 0; i < 3; ++i) {
                myApp.sendData(1, sendBufferBinVer);
                sendMsgToUI("Send 0xAC Command...", messageType.SHOW_UPDATE_MESSAGE);
                mySleep(1000);
            }
            sendMsgToUI(getString(R.string.StartBurn), messageType.SHOW_UPDATE_MESSAGE);
            isStart = false;
            for (int retryTimes = 0; !isStart; ) {
                // A package with GetNeedUpdateNum() of 0 on a _79_3 radar opens with 0xAB carrying
                // startBle; all other cases send 0xA0. Same twelve-pass limit as the wired
                // variant.
                if(fwType == FwType.FW_PACKAGE && package_v1001.GetNeedUpdateNum() == 0 && package_v1001._雷达型号标识 == RadarModelFlag._79_3){
                    myApp.sendData(1, sendBufferStartBle_AB);
                    sendMsgToUI("Send 0xAB Command...", messageType.SHOW_UPDATE_MESSAGE);
                }else {
                    myApp.sendData(1, sendBufferStart);
                    sendMsgToUI("Send 0xA0 Command...", messageType.SHOW_UPDATE_MESSAGE);
                }
                mySleep(1000);
                if (retryTimes++ > 10) {
                    sendMsgToUI(getString(R.string.BurnErr), messageType.SHOW_UPDATE_MESSAGE);
                    exitUpdate();
                    return;
                }
            }

            // Cleared again because the same SBL_ENABLE_PROGRAM_MODE flag confirms the 0xD0 step.
            isStart = false;
            for (int retryTimes = 0; !isStart; ) {
                myApp.sendData(1, sendBufferStartBle);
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
            try {
                if(fwType == FwType.FW_PACKAGE) {
                    fwFile.skip(package_v1001.GetFirmStartPos());
                }
                while (dataLength != 0) {
                    int readLen = Math.min(dataLength, packageSize);
                    packageNumber++;
                    try {
                        fwFile.read(binBuffer, 0, readLen);
                    } catch (IOException ignored) {
                    }
                    txSum = genProtocolBinSum(binBuffer, readLen, packageSize);
                    allSum += txSum;

                    byte[] sendbuffBinByte = genProtocolUpdatePackage(binBuffer, readLen, packageSize, cmd, packageNumber);
                    packageOK = false;
                    myApp.sendData(1, sendbuffBinByte);
                    dialog.incrementProgressBy(readLen);

                    dataLength -= readLen;

                    // 1000 × 1 ms per wait, about one second, then resend; errTimes++ > 20 aborts
                    // right after the 22nd resend.
                    for (int retryTimes = 0, errTimes = 0; !packageOK; ) {
                        if (retryTimes++ < 1000) {
                            mySleep(1);
                            continue;
                        }
                        retryTimes = 0;
                        myApp.sendData(1, sendbuffBinByte);
                        if (errTimes++ > 20) {
                            sendMsgToUI(getString(R.string.WriteOutTime) + packageNumber, messageType.SHOW_UPDATE_MESSAGE);
                            endSBLTask();
                            return;
                        }
                    }

                }
                //以下为将最后一包补到指定字节
                int sendSize = packageNumber * packageSize % 1024;
                // sendSize counts every packet, a short last one included, as packageSize bytes,
                // modulo 1024. With packageSize 234 and 1000 bytes, five packets give 1170 % 1024
                // = 146, so 0xFF packets 6 to 9 follow until the count reaches 1082, and
                // afterwards 58 × 255 for the bytes past 1024 is taken off allSum again.
                Arrays.fill(binBuffer, (byte) 0xff);
                while (true) {
                    if (sendSize == 0 || sendSize >= 1024) {
                        break;
                    }
                    sendSize = sendSize + packageSize;
                    packageNumber++;
                    // Each padding byte is 0xFF, so a padding packet adds packageSize × 255 to the
                    // running sum.
                    allSum += packageSize * 255;

                    // Padding packets are numbered on from the data packets and use the same
                    // acknowledgement wait, but they do not move the progress bar.
                    byte[] sendbuffBinByte = genProtocolUpdatePackage(binBuffer, packageSize, packageSize, cmd, packageNumber);
                    packageOK = false;
                    myApp.sendData(1, sendbuffBinByte);

                    for (int retryTimes = 0, errTimes = 0; !packageOK; ) {
                        if (retryTimes++ < 1000) {
                            mySleep(1);
                            continue;
                        }
                        retryTimes = 0;
                        myApp.sendData(1, sendbuffBinByte);
                        if (errTimes++ > 20) {
                            sendMsgToUI(getString(R.string.WriteOutTime) + packageNumber, messageType.SHOW_UPDATE_MESSAGE);
                            endSBLTask();
                            return;
                        }
                    }
                }
                // 校验和中去掉超出1024字节部分的填充
                allSum -= (sendSize - 1024) * 255;

                sendMsgToUI("CLOSE_UPGRADE_PROGRESS_BAR", messageType.CLOSE_UPGRADE_PROGRESS_BAR);
                sendMsgToUI(getString(R.string.DateCheak), messageType.SHOW_UPDATE_MESSAGE);

                allPackageOK = false;
                recAllPackage = false;
                byte[] dataSum = new byte[3];
                dataSum[0] = (byte) (packageNumber & 0xFF);
                dataSum[1] = (byte) ((packageNumber >> 8) & 0xFF);
                // The count and sum sent here include the padding packets.
                dataSum[2] = (byte) (allSum & 0xFF);
                for (int retryTimes = 0; !recAllPackage; ) {
                    myApp.sendData(1, genProtocolPackage(dataSum, 0xA6));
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
                isCopyOver = false;
                for (int retryTimes = 0; !isCopyOver; ) {
                    myApp.sendData(1, sendBufferCopy);
                    mySleep(2000);
                    if (retryTimes++ > 5) {
                        sendMsgToUI(getString(R.string.FlashErr), messageType.SHOW_UPDATE_MESSAGE);
                        endSBLTask();
                        return;
                    }
                }

                sendMsgToUI(getString(R.string.FalshOver), messageType.SHOW_UPDATE_MESSAGE);
                isEnd = false;
                for (int retryTimes = 0; !isEnd; ) {
                    myApp.sendData(1, sendBufferEnd);
                    mySleep(3000);
                    if (retryTimes++ > 2) {
                        sendMsgToUI(getString(R.string.RebootErr), messageType.SHOW_UPDATE_MESSAGE);
                        exitUpdate();
                        return;
                    }
                }

                sendMsgToUI(getString(R.string.UpdateOK), messageType.SHOW_UPDATE_MESSAGE);
            } catch (Exception e) {
                sendMsgToUI(e.toString(), messageType.SHOW_UPDATE_MESSAGE);
            }
            exitUpdate();

        }
    }

    /**
     * Interrupts are swallowed, so a sleeping update thread keeps running after interrupt().
     */
    private void mySleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (Exception ignored) {
        }
    }

    /**
     * Every status line and control code from any thread goes through this local broadcast, with
     * the type in the intent flags and the text in the "udpRcvMsg" extra; LocalBroadcastManager
     * delivers it to the receiver from initBroadcast on the main thread.
     */
    private void sendMsgToUI(String ui_mess, int flag) {
        Intent RcvIntent = new Intent();
        RcvIntent.setFlags(flag);
        RcvIntent.setAction("udpRcvMsg");
        RcvIntent.putExtra("udpRcvMsg", ui_mess);
        LocalBroadcastManager.getInstance(MainActivity.context).sendBroadcast(RcvIntent);
    }

    /**
     * Prefixes the current time and appends the platform line separator, so "FW_2" becomes
     * something like "14:05:09 FW_2" plus a newline.
     */
    private String strTime(String str) {
        @SuppressLint("SimpleDateFormat") SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
        Date curDate = new Date(System.currentTimeMillis());
        return formatter.format(curDate) + " " + str + System.lineSeparator();
    }

    /**
     * FW_1_1642 and FW_2_1642 come from the "MSTR" and "SDK2" header tags, FW_PACKAGE from a
     * successful Package_V1001 analysis, and FW_INVALID otherwise.
     */
    public enum FwType {
        FW_INVALID, FW_1_1642, FW_2_1642, FW_PACKAGE
    }
    @Override
        public void onResume() {
            super.onResume();
        }
    }
