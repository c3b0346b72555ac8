/*
 * Lets the user read and change a radar's settings over the app's link from one fragment screen.
 * Spinners and step buttons edit values locally. Each Set button checks its value, builds a
 * package with MyTools.genProtocolPackage and sends it through myApp.sendData only after a confirm
 * dialog; the read list sends requests with no payload. Replies return as local broadcasts on the
 * action "udpRcvMsg" with a message code in the intent flags, and one receiver turns them into
 * text, toasts, dialogs, target-table rows or a fence decision. Two worker threads feed that
 * receiver: a long-press poller that posts one broadcast per step, and a fence check that opens a
 * two-second window through setFenceIndex.
 */
package com.zenrevio.stj79.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sdsmdg.tastytoast.TastyToast;
import com.zenrevio.stj79.MainActivity;
import com.zenrevio.stj79.MyAdapter;
import com.zenrevio.stj79.MyApp;
import com.zenrevio.stj79.MyTableTextView;
import com.zenrevio.stj79.MyTools;
import com.zenrevio.stj79.R;
import com.zenrevio.stj79.messageType;
import com.zenrevio.stj79.radarInfo;
import com.yarolegovich.lovelydialog.LovelyInfoDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import net.cachapa.expandablelayout.ExpandableLayout;

//配置参数

public class Parameter79_3 extends Fragment implements AdapterView.OnItemClickListener {
    /**
     * Read once, when the fragment object is built, so MainActivity.context must already be set by
     * then. The application context outlives this fragment, and the toasts and spinner adapters
     * use it.
     */
    private final Context mContext = MainActivity.context.getApplicationContext();
    /**
     * Cast from the application context in onActivityCreated. Every outgoing package goes through
     * its sendData with a first argument of 1, and its connectType decides whether link-bound
     * buttons and list rows do anything.
     */
    private MyApp myApp;

    /**
     * The edit and Set controls below are found in bindWidget and wired in listeningButton.
     * updateWidgetStateWithMode sets which of them are enabled, according to the chosen work mode.
     */
    Button workMode;
    Spinner workModeSp;
    Button leftDisDown;
    Button leftDisUp;
    TextView leftDistanceTv;
    Button setLeftDistance;
    Button rightDisDown;
    Button rightDisUp;
    TextView rightDistanceTv;
    Button setRightDistance;
    Button setDPV;
    Spinner DPVSp;
    Button setDecDir;
    Spinner directionSp;
    Button maxDisDown;
    Button maxDisUp;
    Button setMaxDistance;
    TextView maxDistanceTv;
    Button minDisDown;
    Button minDisUp;
    Button setMinDistance;
    TextView minDistanceTv;
    Button senDown;
    Button senUp;
    Button setSen;
    TextView senTv;
    Button fallTimeDown;
    Button fallTimeUp;
    Button setFallTime;
    TextView fallTimeTv;

    /**
     * Link-state icon: the receiver switches it between broadcast1 and broadcast_no on the connect
     * and disconnect messages, and it is not touched anywhere else.
     */
    ImageView imageView;
    Button basePara;
    Button highPara;
    Button readPara;
    Button objList;
    Button testParaBt;

    /**
     * Text area for short replies such as counts, serial numbers, time and link changes; each
     * reply replaces the previous text.
     */
    TextView showMessage;

    /**
     * Test-pane buttons. Each Set button sends the matching test spinner's position as a one-byte
     * payload, and each Read button sends an empty request.
     */
    Button  testWorkModeSet;
    Button  testWorkModeRead;
    Button  testLeftRightSet;
    Button  testLeftRightRead;
    Button  testTruckModeSet;
    Button  testTruckModeRead;

    Spinner testWorkModeSp;
    Spinner testLeftRightSp;
    Spinner testTruckModeSp;

    /**
     * Holds whichever table row was inflated most recently. The header and every target row reuse
     * this field, so after each insert it refers only to the newest row.
     */
    private RelativeLayout relativeLayout;
    ScrollView scrollView;


    /**
     * One listener instance of each kind serves every button registered in listeningButton; the
     * handlers tell the buttons apart by view id.
     */
    MyBtnClick myBtnClick = new MyBtnClick();
    MyBtnLongClick MyBtnLongClick = new MyBtnLongClick();

    /**
     * These three mirror the selected positions of workModeSp, directionSp and DPVSp. Only their
     * selection listeners write them, and setPoleDir, setDecDir and setCarPerson read them to
     * build a package. Until a listener runs they stay 0, the first entry of each list.
     */
    int checkItemPole = 0;
    int checkItemDir = 0;
    int checkItemCar = 0;
    /**
     * Set when a parameter reply changes the work mode, so the mode listener that follows keeps
     * the advanced values the reply applied.
     */
    boolean keepAdvanced = false;

    /**
     * Created and registered in initBroadcast and released in onDestroyView. The receiver also
     * gets this fragment's own posts from sendMessage, because they use the same action.
     */
    LocalBroadcastManager broadcastManager;
    IntentFilter intentFilter;
    BroadcastReceiver mReceiver;

    /**
     * Collapsible panes: 0 to 3 are the basic, advanced, read and target-list panes, and 4 is the
     * test pane. The header button of each pane toggles it in MyBtnClick.
     */
    private ExpandableLayout expandableLayout0;
    private ExpandableLayout expandableLayout1;
    private ExpandableLayout expandableLayout2;
    private ExpandableLayout expandableLayout3;
    private ExpandableLayout expandableLayout4;
    private LinearLayout mainLinerLayout;

    /**
     * Lower bounds for the left and right distance step buttons and for their Set range check.
     * updateWidgetStateWithMode raises one of them to 0.5 in the side modes, and the general
     * branch clears both to 0.
     */
    private float minLeftDistance = 0;
    private float minRightDistance = 0;
    /**
     * Which step button the polling thread last found pressed, as a code from 1 to 12 in the order
     * used by buttonLongClickProcess. The thread writes it, and the main thread reads it when the
     * matching broadcast arrives.
     */
    private int   buttonLongClickIndex = 0;

    /**
     * Row number for the target table. It counts TARGET_APPEAR messages since the view was set up
     * or since a long press on the list button last cleared the table.
     */
    int carCntTime = 0;
    /**
     * 0 outside a fence check. getFwVer stores 4 or 5 here for two seconds, and while it holds
     * either value a RADAR_SOFTWARE_VERSION message drives the fence decision instead of being
     * shown as text.
     */
    int setFenceIndex =
            0;


    /**
     * Shows a picture of the selected work mode; the workModeSp listener swaps it.
     */
    ImageView modeImage;


    /**
     * Rows of the read list. Their order is the position order that onItemClick switches on, so
     * moving a row means moving its case too.
     */
    private final List<MyAdapter.LinkMain> linkMains = new ArrayList<>();
    ListView listView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflates without attaching to the container. bindWidget later finds the controls through
        // the activity, which works once this view is attached to the activity's hierarchy.
        return LayoutInflater.from(getActivity()).inflate(R.layout.parameter79_3, container, false);
    }


    //控件已经实例化
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A null context fails here, before the cast, instead of further on.
        Context context = getContext();
        Objects.requireNonNull(context);
        myApp = (MyApp) context.getApplicationContext();

        // bindWidget has to come first. listeningButton calls a method on every bound button, and
        // the init steps write into bound views, so any field still null would throw.
        bindWidget();       //绑定控件
        listeningButton();  //监听控件

        // Order of the init steps: initObjListTitle adds the header row before the receiver can
        // add target rows. initSpinnerWidget gives the spinners their adapters and listeners
        // before initBasicParameter and initAdvancedParameter select positions in them.
        initReadParaList();
        initObjListTitle();
        initBroadcast();
        initSpinnerWidget();
        initBasicParameter();
        initAdvancedParameter();

    }

    /**
     * The receiver registered in onActivityCreated goes with the view; a new view registers its
     * own.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        broadcastManager.unregisterReceiver(mReceiver);
    }

    //点击读取监听
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        //如果网络不是连接的，则返回
        if (myApp.connectType == MyApp.ConnectType.disconnect) {
            // The link check covers every row, including rows 0 and 7, which only open an
            // activity.
            TastyToast.makeText(mContext, getString(R.string.Tips_Click_To_WiFi), TastyToast.LENGTH_SHORT, TastyToast.WARNING);

            return;
        }
        // Only the read list is handled; taps from any other AdapterView that shares this listener
        // fall through.
        int itemId = parent.getId();
        if (itemId == R.id.list) {

            // Each position sends an empty request with its own package id: 1 sends 24 (vehicle
            // count), 2 sends 16 (firmware version), 3 sends 132, 4 sends 134, 5 sends 110 and 6
            // sends 84. Replies come back through the receiver, which shows messages such as
            // VEHICLE_COUNT or MACHINE_SERIAL_NUMBER in showMessage and FLASH_KEY in a dialog.
            // Positions 0 and 7 open radarInfo instead.
            switch (position) {
                case (0):
                    startRadarInfoActivity();
                    break;
                case (1):
                    myApp.sendData(1, MyTools.genProtocolPackage(null, 24)); //读取车辆数
                    break;
                case (2):
                    myApp.sendData(1, MyTools.genProtocolPackage(null, 16)); //读取固件版本
                    break;
                case (3):
                    myApp.sendData(1, MyTools.genProtocolPackage(null, 132)); //读取机器SN
                    break;
                case (4):
                    myApp.sendData(1, MyTools.genProtocolPackage(null, 134)); //读取主板SN
                    break;
                case (5):
                    myApp.sendData(1, MyTools.genProtocolPackage(null, 110)); //读取系统时间
                    break;
                case (6):
                    myApp.sendData(1, MyTools.genProtocolPackage(null, 84)); //读取FlashKey
                    break;
                case (7):
                    startRadarInfoActivity();
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Opens radarInfo on top of the current activity. Both the first and the last row of the read
     * list reach it.
     */
    private void startRadarInfoActivity() {
        Intent intent = new Intent();
        intent.setClass(mContext, radarInfo.class);
        startActivity(intent);
    }


    /**
     * A position in this list is the work-mode code used throughout the fragment: 0 trigger, 1
     * single pole, 2 and 3 the Rail_L_Radar and Rail_R_Radar entries, and 4 and 5 the left and
     * right fences. The image switch in the mode listener, updateWidgetStateWithMode and
     * setPoleDir all switch on these same numbers.
     */
    private List<String> getDataSourceWorkMode() {
        List<String> list = new ArrayList<>();
        list.add(getString(R.string.Tips_Trigger_Mode));
        list.add(getString(R.string.Tips_Single_pole) + "-" + getString(R.string.antiFall));
        list.add(getString(R.string.Rail_L_Radar) + "-" + getString(R.string.antiFall));
        list.add(getString(R.string.Rail_R_Radar) + "-" + getString(R.string.antiFall));
        list.add(getString(R.string.fenceLeft) + "-" + getString(R.string.antiFall));
        list.add(getString(R.string.fenceRight) + "-" + getString(R.string.antiFall));
        return list;
    }

    /**
     * Position 0 is the Tips_NO entry and 1 the Tips_YES entry; setCarPerson sends the position
     * itself as the payload byte.
     */
    private List<String> getDataSourceDPV() {
        List<String> list = new ArrayList<>();
        list.add(getString(R.string.Tips_NO));
        list.add(getString(R.string.Tips_YES));
        return list;
    }

    /**
     * setDecDir sends positions 0 to 2 unchanged. initAdvancedParameter selects 2, the Any entry.
     */
    private List<String> getDataSourceDirection() {
        List<String> list = new ArrayList<>();
        list.add(getString(R.string.Tips_L_R));
        list.add(getString(R.string.Tips_R_L));
        list.add(getString(R.string.Any));
        return list;
    }

    /**
     * Each of the three test lists has two entries, so a test Set button always sends 0 or 1, and
     * the receiver accepts only 0 or 1 back.
     */
    private List<String> getDataSourceTestMode() {
        List<String> list = new ArrayList<>();
        list.add("防砸");
        list.add("触发");
        return list;
    }

    private List<String> getDataSourceTestLeftRight() {
        List<String> list = new ArrayList<>();
        list.add("杆在左侧");
        list.add("杆在右侧");
        return list;
    }

    private List<String> getDataSourceTestTruckMode() {
        List<String> list = new ArrayList<>();
        list.add("正常模式");
        list.add("大车模式");
        return list;
    }


    /**
     * Shows a RADAR_PARAMETER reply. OK only closes the dialog. The neutral button copies the
     * values carried in the intent's extras into the edit widgets, so they can be adjusted and
     * sent again with the Set buttons.
     */
    private void showMessagebox(String title, String message, final Intent intent) {
        // Count of the three coded fields (work, filter, dir) still unchecked. Each field that is
        // in range subtracts one, so a count above zero afterwards means at least one code was out
        // of range. Example: work 7, filter 1, dir 2 gives 3 - 2 = 1 and an error toast, while the
        // valid fields and all the distances are still applied.
        int res = 3;

        @SuppressLint("InflateParams")

        AlertDialog.Builder builder = new AlertDialog.Builder(Objects.requireNonNull(getActivity()), R.style.Theme_AppCompat_DayNight_Dialog_MinWidth).setTitle(title).setMessage(message).setIcon(R.mipmap.para200).setPositiveButton(getString(R.string.OK), null).setNeutralButton(getString(R.string.As_SetVal), (dialog, which) -> {
            // The lambda cannot change a captured local, so it counts down a copy of it.
            int res1 = res;

            // Missing float extras read as 0, so an absent value shows as 0.0 rather than leaving
            // the old text.
            maxDistanceTv.setText(String.valueOf(intent.getFloatExtra("max", 0)));
            fallTimeTv.setText(String.valueOf(intent.getFloatExtra("fall", 0)));

            // A missing work extra reads as 0 and is mapped exactly like a real 0.
            int ret = intent.getIntExtra("work", 0);

            // Device codes are not spinner positions. 0 and 1 select positions 2 and 3, 2 selects
            // 1 and 3 selects 0, while 4 and 5 map to themselves. This is the inverse of the bytes
            // setPoleDir sends for positions 0 to 3. Example: a reply with work 3 selects position
            // 0, the trigger entry.
            if ((ret >= 0) && (ret <= 5)) {
                int oldMode = workModeSp.getSelectedItemPosition();
                switch (ret) {
                    case 0:     //分体式
                        workModeSp.setSelection(workMode_oldToNew(2));
                        break;
                    case 1:
                        workModeSp.setSelection(workMode_oldToNew(3));
                        break;
                    case 2:     //防砸
                        workModeSp.setSelection(workMode_oldToNew(1));
                        break;
                    case 3:     //触发
                        workModeSp.setSelection(workMode_oldToNew(0));
                        break;
                    case 4:     //左围栏
                        workModeSp.setSelection(workMode_oldToNew(4));
                        break;
                    case 5:
                        workModeSp.setSelection(workMode_oldToNew(5));
                        break;
                    default:
                        break;
                }
                // The mode listener runs after this handler and would reset the values below.
                keepAdvanced = workModeSp.getSelectedItemPosition() != oldMode;
                res1--;
            }

            // The filter and dir codes equal their spinner positions, so they are selected
            // directly.
            ret = intent.getIntExtra("filter", 0);
            if ((ret >= 0) && (ret <= 1)) {
                DPVSp.setSelection(ret);
                res1--;
            }

            ret = intent.getIntExtra("dir", 0);
            if ((ret >= 0) && (ret <= 2)) {
                directionSp.setSelection(ret);
                res1--;
            }

            // These four fields have no range check here and are written whatever the coded checks
            // found.
            leftDistanceTv.setText(String.valueOf(intent.getFloatExtra("left", 0)));
            rightDistanceTv.setText(String.valueOf(intent.getFloatExtra("right", 0)));
            minDistanceTv.setText(String.valueOf(intent.getFloatExtra("min", 0)));
            senTv.setText(String.valueOf(intent.getFloatExtra("sens", 0)));

            // The error toast comes only after every field has been applied, so a partly valid
            // reply still fills the widgets.
            if (res1 != 0) {
                TastyToast.makeText(mContext, getString(R.string.Para_Error), TastyToast.LENGTH_LONG, TastyToast.ERROR);
            }

        });
        builder.show();
    }

    /**
     * Shows a FLASH_KEY reply as plain text, with only an OK button.
     */
    private void showMessagebox_flashKey(String title, String message) {
        new AlertDialog.Builder(Objects.requireNonNull(getActivity()), R.style.Theme_AppCompat_DayNight_Dialog_MinWidth).setTitle(title).setMessage(message).setIcon(R.mipmap.miyao200).setPositiveButton(getString(R.string.OK), null).show();
    }


    /**
     * Every Set path ends in this confirmation. The package is built before the dialog opens and
     * is sent only if the user presses Set; cancel sends nothing.
     */
    private void showMessagebox_Button(String title, final byte[] sendbuff) {
        new AlertDialog.Builder(Objects.requireNonNull(getActivity()), R.style.Theme_AppCompat_DayNight_Dialog_MinWidth).setTitle(title).setIcon(R.mipmap.warning4).setPositiveButton(getString(R.string.Set), (dialog, which) -> myApp.sendData(1, sendbuff)).setNegativeButton(getString(R.string.MyCancel), (dialog, which) -> {

        }).show();
    }

    /**
     * Shown after every left or right distance Set attempt whose text parsed as a number.
     */
    private void showMessagebox_Tips() {
        LovelyInfoDialog lovelyInfoDialog = new LovelyInfoDialog(Objects.requireNonNull(getActivity()))
                .setTopColorRes(R.color.colorGreen).setNotShowAgainOptionEnabled(0)
                .setNotShowAgainOptionChecked(false).setIcon(R.mipmap.tips).setTitle(R.string.tips).setMessage(R.string.width);

        lovelyInfoDialog.show();
    }

    /**
     * Shown when the receiver's firmware check refuses fence mode; in that case no setFenceMode
     * confirmation appears.
     */
    private void showMessagebox_fence() {
        LovelyInfoDialog lovelyInfoDialog = new LovelyInfoDialog(Objects.requireNonNull(getActivity()))
                .setTopColorRes(R.color.colorGreen).setIcon(R.mipmap.tips).setTitle(R.string.tips).setMessage(R.string.fenceTips);
        lovelyInfoDialog.show();
    }

    /**
     * Mode is the work-mode code. Only mode 0 enables the direction setting, and it is the one
     * mode that disables fall time. Modes 2 and 4 disable the left distance controls and give the
     * right side a floor of 0.5; modes 3 and 5 do the reverse. Example: in mode 3, setting the
     * left distance to 0.3 gives a range warning of 0.5-2.0.
     */
    private void updateWidgetStateWithMode(int Mode) {
        setDecDir.setEnabled(Mode == 0);
        directionSp.setEnabled(Mode == 0);
        setFallTime.setEnabled(Mode != 0);
        fallTimeDown.setEnabled(Mode != 0);
        fallTimeUp.setEnabled(Mode != 0);

        // Only the right floor is assigned in this branch; the left floor keeps whatever value it
        // had before.
        if ((Mode == 2) || (Mode == 4))    //左道闸,左围栏
        {
            setLeftDistance.setEnabled(false);
            leftDisDown.setEnabled(false);
            leftDisUp.setEnabled(false);

            setRightDistance.setEnabled(true);
            rightDisDown.setEnabled(true);
            rightDisUp.setEnabled(true);
            minRightDistance = 0.5f;

        } else if ((Mode == 3) || (Mode == 5))     //右道闸,右围栏
        {
            setLeftDistance.setEnabled(true);
            leftDisDown.setEnabled(true);
            leftDisUp.setEnabled(true);
            minLeftDistance = 0.5f;

            setRightDistance.setEnabled(false);
            rightDisDown.setEnabled(false);
            rightDisUp.setEnabled(false);

        } else {
            setLeftDistance.setEnabled(true);
            leftDisDown.setEnabled(true);
            leftDisUp.setEnabled(true);

            setRightDistance.setEnabled(true);
            rightDisDown.setEnabled(true);
            rightDisUp.setEnabled(true);

            minLeftDistance = 0;
            minRightDistance = 0;
        }

        // Every mode change resets the advanced fields to their defaults. Values typed before
        // switching mode are lost. A mode applied from a parameter reply keeps the reply's values.
        if (!keepAdvanced) {
            initAdvancedParameter();
        }
        keepAdvanced = false;
    }

    /**
     * Reads the widget text, checks that it is a number and lies within minVal to maxVal
     * inclusive, encodes it with MyTools.FloatToByte, and asks for confirmation before sending
     * package pkgId. Example: "6.5" checked against 0 to 6 shows the warning Input_Range:0.0-6.0
     * and sends nothing. The dialog title shows the text as typed.
     */
    private void setFloatValuePara(TextView widget, float minVal, float maxVal, String para, String strUnit, Byte pkgId) {
        String ParaNum = widget.getText().toString();

        if (!MyTools.isNumber(ParaNum)) {
            TastyToast.makeText(mContext, getString(R.string.Invalid_Format), TastyToast.LENGTH_LONG, TastyToast.ERROR);
            return;
        }

        float value = Float.parseFloat(ParaNum);

        if ((value < minVal) || (value > maxVal) || Objects.equals(ParaNum, "")) {
            TastyToast.makeText(mContext, getString(R.string.Input_Range) + ":" + minVal + "-" + maxVal, TastyToast.LENGTH_LONG, TastyToast.WARNING);
        } else {
            // Package 37 carries the left distance, and its value is sent negated: a typed 1.2
            // goes out as -1.2. The dialog still shows 1.2, and the range check above used the
            // positive value.
            if (pkgId == 37)   //左边的参数是负值
            {
                value = -value;
            }

            byte[] value1 = MyTools.FloatToByte(value);
            showMessagebox_Button(para + " " + ParaNum + " " + strUnit + "?", MyTools.genProtocolPackage(value1, pkgId));
        }

        // The width tip follows every left or right attempt, in range or not; text that is not a
        // number has already returned above.
        if ((pkgId == 37) || (pkgId == 38)) {
            showMessagebox_Tips();
        }

    }

    /**
     * Sends package 39 with one byte chosen from checkItemPole: trigger 3, single pole 2,
     * Rail_L_Radar 0 (the new array's zero default) and Rail_R_Radar 1. The two fence modes
     * instead start getFwVer and return at once, and the receiver decides when the version reply
     * arrives.
     */
    private void setPoleDir() {
        byte[] sendbuff = new byte[1];
        String title = "";

        switch (checkItemPole) {
            case 0: //触发
                title = getString(R.string.Tips_Trigger_Mode) + "?";
                sendbuff[0] = 3;
                break;

            case 1: //防砸
                title = getString(R.string.Tips_Single_pole) + "?";
                sendbuff[0] = 2;
                break;

            case 2: //左道闸
                title = getString(R.string.Rail_L_Radar) + "?";
                break;


            case 3: //右道闸
                title = getString(R.string.Rail_R_Radar) + "?";
                sendbuff[0] = 1;
                break;

            case 4: //左围栏
            case 5: { //右围栏
                // No dialog appears here. For a fence mode the confirmation comes later from the
                // receiver through setFenceMode, and only if the version check passes.
                getFwVer getver = new getFwVer();
                getver.start();
            }
            return;

            default:
                return;
        }
        showMessagebox_Button(title, MyTools.genProtocolPackage(sendbuff, 39));

    }

    /**
     * Reached only from the receiver after the firmware check. The mode code itself is the payload
     * byte of package 39, the same package setPoleDir uses, and any mode other than 4 or 5 returns
     * without a dialog.
     */
    private void setFenceMode(int mode) {
        byte[] sendbuff = new byte[1];
        String title = "";

        sendbuff[0] = (byte) mode;

        if (mode == 4)    //左围栏
        {
            title = getString(R.string.fenceLeft) + "?";
        } else if (mode == 5)  //右围栏
        {
            title = getString(R.string.fenceRight) + "?";
        } else {
            return;
        }


        showMessagebox_Button(title, MyTools.genProtocolPackage(sendbuff, 39));
    }

    /**
     * Sends checkItemCar as the payload byte of package 29. Any position other than 0 or 1 returns
     * without a dialog.
     */
    private void setCarPerson() {
        byte[] sendbuff = new byte[1];
        String title = "";
        sendbuff[0] = (byte) checkItemCar;

        switch (checkItemCar) {
            case 0:
                title = getString(R.string.DPV_N);
                break;
            case 1:
                title = getString(R.string.DPV_Y);
                break;
            default:
                return;
        }
        showMessagebox_Button(title, MyTools.genProtocolPackage(sendbuff, 29));
    }

    /**
     * Sends checkItemDir, 0 to 2, as the payload byte of package 32; the title joins Dec_Dir with
     * the chosen direction text.
     */
    private void setDecDir() {
        byte[] sendbuff = new byte[1];
        String title = "";
        sendbuff[0] = (byte) checkItemDir;

        switch (checkItemDir) {
            case 0:
                title = getString(R.string.Dec_Dir) + " " + getString(R.string.Tips_L_R) + "?";
                break;
            case 1:
                title = getString(R.string.Dec_Dir) + " " + getString(R.string.Tips_R_L) + "?";
                break;
            case 2:
                title = getString(R.string.Dec_Dir) + " " + getString(R.string.Any) + "?";
                break;
            default:
                return;
        }
        showMessagebox_Button(title, MyTools.genProtocolPackage(sendbuff, 32));
    }

    /**
     * Posts on the action initBroadcast listens for, so this fragment's own receiver handles it,
     * and the flags the caller set choose the case. LocalBroadcastManager.getInstance returns one
     * shared manager per process, so the application-wide MainActivity.context reaches the same
     * manager the receiver is registered on.
     */
    private void sendMessage(Intent intent, StringBuilder Msg) {
        intent.setAction("udpRcvMsg");
        intent.putExtra("udpRcvMsg", Msg.toString());
        Context context = MainActivity.context;
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Applies one step for the code buttonLongClick last recorded. Each case uses the same
     * direction and bounds as the matching single-click step in MyBtnClick. Example: code 6 steps
     * leftDistanceTv up, bounded by minLeftDistance and 2. Code 0 or any value outside 1 to 12
     * does nothing.
     */
    private void buttonLongClickProcess() {
        switch (buttonLongClickIndex)
        {
            case 1:    //Max_DisDown
            {
                MyTools.updateTextViewNum(maxDistanceTv, -1, 0, 6);
                break;
            }

            case 2:     //Max_DisUp
            {
                MyTools.updateTextViewNum(maxDistanceTv, 1, 0, 6);
                break;
            }

            case 3:     //Down_TimeDown
            {
                MyTools.updateTextViewNum(fallTimeTv, -1, 0.5f, 8);
                break;
            }

            case 4:     //Down_TimeUp
            {
                MyTools.updateTextViewNum(fallTimeTv, 1, 0.5f, 8);
                break;
            }

            case 5:     //Left_DisDown:
            {
                MyTools.updateTextViewNum(leftDistanceTv, -1, minLeftDistance, 2);
                break;
            }

            case 6:     //Left_DisUp:
            {
                MyTools.updateTextViewNum(leftDistanceTv, 1, minLeftDistance, 2);
                break;
            }

            case 7:     //Right_DisDown:
            {
                MyTools.updateTextViewNum(rightDistanceTv, -1, minRightDistance, 2);
                break;
            }

            case 8:     //Right_DisUp:
            {
                MyTools.updateTextViewNum(rightDistanceTv, 1, minRightDistance, 2);
                break;
            }

            case 9:     //Min_DisDown:
            {
                MyTools.updateTextViewNum(minDistanceTv, -1, 0, 6);
                break;
            }

            case 10:     //Min_DisUp:
            {
                MyTools.updateTextViewNum(minDistanceTv, 1, 0, 6);
                break;
            }

            case 11:     //Sen_Down:
            {
                MyTools.updateTextViewNum(senTv, -1, 0, 1);
                break;
            }

            case 12:     //Sen_Up:
            {
                MyTools.updateTextViewNum(senTv, 1, 0, 1);
                break;
            }

            default:
                break;
        }
    }

    /**
     * Single taps: Set buttons validate and confirm before sending, step buttons change only the
     * text on screen, pane headers toggle their pane, and test buttons send at once without a
     * dialog.
     */
    private class MyBtnClick implements View.OnClickListener {
        @SuppressLint({"ShowToast", "NonConstantResourceId"})
        @Override
        public void onClick(View v) {
            //如果网络不是连接的，则返回

            if ((v.getId() != R.id.base_para) && (v.getId() != R.id.high_para) && (v.getId() != R.id.read_para_ed) && (v.getId() != R.id.car_list_ed) && (v.getId() != R.id.testParaBt)) {
                if (myApp.connectType == MyApp.ConnectType.disconnect) {
                    TastyToast.makeText(mContext, getString(R.string.Tips_Click_To_WiFi), TastyToast.LENGTH_SHORT, TastyToast.WARNING);
                    return;
                }
            }

            switch (v.getId()) {

                case R.id.Pole_Dir:    //分工作模式
                    setPoleDir();
                    break;

                case R.id.Set_Car_Person:    //是否区分车或者人
                    setCarPerson();
                    break;

                case R.id.Set_Dec_Dir:  //设置检测方向
                    setDecDir();
                    break;

                case R.id.Set_MaxDistance:  //设置最远检测距离
                    // Ranges checked by the Set cases: maximum and minimum distance 0 to 6, left
                    // and right distance from the current mode floor to 2, sensitivity 0 to 1 with
                    // no unit, fall time 0.5 to 8. The package ids are 26, 41, 37, 38, 40 and 27.
                    setFloatValuePara(maxDistanceTv, 0, 6, getString(R.string.Pole_Dis), getString(R.string.Meter), (byte) 26); //设置最大范围
                    break;

                case R.id.Set_MinDistance:  //设置最近检测距离
                    setFloatValuePara(minDistanceTv, 0, 6, getString(R.string.Min_Dis), getString(R.string.Meter), (byte) 41); //设置最小范围
                    break;

                case R.id.Set_LeftDistance:  //设置左杆边距
                    setFloatValuePara(leftDistanceTv, minLeftDistance, 2f, getString(R.string.Left), getString(R.string.Meter), (byte) 37); //设置左侧距离
                    break;

                case R.id.Set_RightDistance:  //设置右杆边距
                    setFloatValuePara(rightDistanceTv, minRightDistance, 2f, getString(R.string.Right), getString(R.string.Meter), (byte) 38); //设置右侧距离
                    break;

                case R.id.Set_Sen:  //设置rssi敏感度
                    setFloatValuePara(senTv, 0, 1, getString(R.string.Sen_Val), "", (byte) 40); //rssi敏感度
                    break;

                case R.id.Set_Down_Time:  //设置自由下落时间
                    setFloatValuePara(fallTimeTv, 0.5f, 8, getString(R.string.SetDownTime), getString(R.string.Seconds), (byte) 27); //设置自由下落时间
                    break;

                // The step cases pass the same bounds that the matching Set case checks.
                case R.id.Sen_Down: //Rssi敏感度减
                    MyTools.updateTextViewNum(senTv, -1, 0, 1);
                    break;

                case R.id.Sen_Up: //Rssi敏感度加
                    MyTools.updateTextViewNum(senTv, 1, 0, 1);
                    break;

                case R.id.Min_DisDown: //最小测量距离减
                    MyTools.updateTextViewNum(minDistanceTv, -1, 0, 6);
                    break;

                case R.id.Min_DisUp: //最小测量距离加
                    MyTools.updateTextViewNum(minDistanceTv, 1, 0, 6);
                    break;


                case R.id.Max_DisDown: //最大范围减
                    MyTools.updateTextViewNum(maxDistanceTv, -1, 0, 6);
                    break;

                case R.id.Max_DisUp: //最大范围加
                    MyTools.updateTextViewNum(maxDistanceTv, 1, 0, 6);
                    break;

                case R.id.Left_DisDown: //左侧距离减
                    MyTools.updateTextViewNum(leftDistanceTv, -1, minLeftDistance, 2);
                    break;

                case R.id.Left_DisUp: //左侧距离加
                    MyTools.updateTextViewNum(leftDistanceTv, 1, minLeftDistance, 2);
                    break;

                case R.id.Right_DisDown: //右侧距离减
                    MyTools.updateTextViewNum(rightDistanceTv, -1, minRightDistance, 2);
                    break;

                case R.id.Right_DisUp: //右侧距离加
                    MyTools.updateTextViewNum(rightDistanceTv, 1, minRightDistance, 2);
                    break;


                case R.id.Down_TimeDown: //自由下落时间减
                    MyTools.updateTextViewNum(fallTimeTv, -1, 0.5f, 8);
                    break;

                case R.id.Down_TimeUp: //自由下落时间加
                    MyTools.updateTextViewNum(fallTimeTv, 1, 0.5f, 8);
                    break;


                //单击基本参数
                case R.id.base_para:
                    // Toggling needs no link and sends nothing.
                    expandableLayout0.toggle();
                    break;

                //单击高级参数
                case R.id.high_para:
                    expandableLayout1.toggle();
                    break;

                //单击读取参数
                case R.id.read_para_ed:
                    expandableLayout2.toggle();
                    break;

                //单击车辆列表
                case R.id.car_list_ed:
                    expandableLayout3.toggle();
                    break;

                //测试参数
                case R.id.testParaBt:
                    expandableLayout4.toggle();
                    break;


                // The test spinners' positions are sent unchanged as the value. Set uses packages
                // 1, 4 and 7, and the matching reads use 2, 5 and 8; replies come back as flags
                // TEST_WORK_MODE, TEST_LEFT_RIGHT and TEST_TRUCK_MODE.
                case R.id.testWorkModeSet: {
                    byte[] sendbuff = new byte[1];
                    sendbuff[0] = (byte) testWorkModeSp.getSelectedItemPosition();
                    myApp.sendData(1, MyTools.genProtocolPackage(sendbuff, 1));
                    break;
                }
                case R.id.testWorkModeRead: {
                    myApp.sendData(1, MyTools.genProtocolPackage(null, 2));
                    break;
                }
                case R.id.testLeftRightSet: {
                    byte[] sendbuff = new byte[1];
                    sendbuff[0] = (byte) testLeftRightSp.getSelectedItemPosition();
                    myApp.sendData(1, MyTools.genProtocolPackage(sendbuff, 4));
                    break;
                }
                case R.id.testLeftRightRead: {
                    myApp.sendData(1, MyTools.genProtocolPackage(null, 5));
                    break;
                }
                case R.id.testTruckModeSet: {
                    byte[] sendbuff = new byte[1];
                    sendbuff[0] = (byte) testTruckModeSp.getSelectedItemPosition();
                    myApp.sendData(1, MyTools.genProtocolPackage(sendbuff, 7));
                    break;
                }
                case R.id.testTruckModeRead: {
                    myApp.sendData(1, MyTools.genProtocolPackage(null, 8));
                    break;
                }
            }
        }
    }

    /**
     * A long press on a step button starts a poller that repeats the step every 50 ms until
     * release. On the basic or advanced header it restores that pane's defaults, and on the list
     * header it clears the target table. No link check is made here. Returning true for every id
     * consumes the press, so no ordinary click follows it, even for buttons with no case below.
     */
    private class MyBtnLongClick implements View.OnLongClickListener {
        @SuppressLint({"ShowToast", "NonConstantResourceId"})
        @Override
        public boolean onLongClick(View v) {
            switch (v.getId()) {
                case R.id.Sen_Down: //Rssi敏感度减
                case R.id.Sen_Up: //Rssi敏感度加
                case R.id.Min_DisDown: //最小测量距离减
                case R.id.Min_DisUp: //最小测量距离加
                case R.id.Max_DisDown: //最大范围减
                case R.id.Max_DisUp: //最大范围加
                case R.id.Left_DisDown: //左侧距离减
                case R.id.Left_DisUp: //左侧距离加
                case R.id.Right_DisDown: //右侧距离减
                case R.id.Right_DisUp: //右侧距离加
                case R.id.Down_TimeDown: //设置自由下落时间减
                case R.id.Down_TimeUp: //设置自由下落时间加
                {
                    // A new thread for each long press; each one ends by itself once no step
                    // button is pressed.
                    buttonLongClick thread1 = new buttonLongClick();
                    thread1.start();
                    break;
                }

                //单击基本参数
                case R.id.base_para:
                    initBasicParameter();
                    break;
                //单击高级参数
                case R.id.high_para:
                    initAdvancedParameter();
                    break;

                //清除车辆列表
                case R.id.car_list_ed:
                    // removeAllViews also drops the header, so the header is added again and the
                    // row count restarts, making the next TARGET_APPEAR row number 1.
                    mainLinerLayout.removeAllViews();
                    carCntTime = 0;
                    initObjListTitle();
                    break;
            }
            return true;
        }
    }

    /**
     * Returns its argument unchanged, so a spinner position and the work-mode code it stands for
     * are the same number.
     */
    private int workMode_newToOld(int newWorkMode) {
        return newWorkMode;
    }

    /**
     * The same unchanged mapping in the other direction, used when a RADAR_PARAMETER reply selects
     * a mode.
     */
    private int workMode_oldToNew(int oldWorkMode) {
        return oldWorkMode;
    }

    /**
     * 绑定控件
     */
    private void bindWidget() {
        // Every lookup goes through the activity. Each id must exist in the inflated layout,
        // because the fields are used later without null checks.
        maxDisDown = Objects.requireNonNull(getActivity()).findViewById(R.id.Max_DisDown);
        maxDisUp = Objects.requireNonNull(getActivity()).findViewById(R.id.Max_DisUp);
        setMaxDistance = Objects.requireNonNull(getActivity()).findViewById(R.id.Set_MaxDistance);
        maxDistanceTv = getActivity().findViewById(R.id.Max_Distance);

        minDisDown = Objects.requireNonNull(getActivity()).findViewById(R.id.Min_DisDown);
        minDisUp = Objects.requireNonNull(getActivity()).findViewById(R.id.Min_DisUp);
        setMinDistance = Objects.requireNonNull(getActivity()).findViewById(R.id.Set_MinDistance);
        minDistanceTv = getActivity().findViewById(R.id.Min_Distance);

        leftDisDown = Objects.requireNonNull(getActivity()).findViewById(R.id.Left_DisDown);
        leftDisUp = Objects.requireNonNull(getActivity()).findViewById(R.id.Left_DisUp);
        leftDistanceTv = getActivity().findViewById(R.id.Left_Distance);
        setLeftDistance = Objects.requireNonNull(getActivity()).findViewById(R.id.Set_LeftDistance);

        rightDisDown = Objects.requireNonNull(getActivity()).findViewById(R.id.Right_DisDown);
        rightDisUp = Objects.requireNonNull(getActivity()).findViewById(R.id.Right_DisUp);
        rightDistanceTv = getActivity().findViewById(R.id.Right_Distance);
        setRightDistance = Objects.requireNonNull(getActivity()).findViewById(R.id.Set_RightDistance);

        senDown = Objects.requireNonNull(getActivity()).findViewById(R.id.Sen_Down);
        senUp = Objects.requireNonNull(getActivity()).findViewById(R.id.Sen_Up);
        setSen = Objects.requireNonNull(getActivity()).findViewById(R.id.Set_Sen);
        senTv = getActivity().findViewById(R.id.Sen);

        fallTimeDown = Objects.requireNonNull(getActivity()).findViewById(R.id.Down_TimeDown);
        fallTimeUp = Objects.requireNonNull(getActivity()).findViewById(R.id.Down_TimeUp);
        setFallTime = Objects.requireNonNull(getActivity()).findViewById(R.id.Set_Down_Time);
        fallTimeTv = getActivity().findViewById(R.id.Down_Time);

        workMode = getActivity().findViewById(R.id.Pole_Dir);
        setDPV = getActivity().findViewById(R.id.Set_Car_Person);
        setDecDir = getActivity().findViewById(R.id.Set_Dec_Dir);


        workModeSp = getActivity().findViewById(R.id.pole_dir_sp);
        DPVSp = getActivity().findViewById(R.id.Car_Person_sp);
        directionSp = getActivity().findViewById(R.id.Dec_Dir_sp);

        basePara = getActivity().findViewById(R.id.base_para);
        highPara = getActivity().findViewById(R.id.high_para);
        readPara = getActivity().findViewById(R.id.read_para_ed);
        showMessage = getActivity().findViewById(R.id.Message);
        objList = getActivity().findViewById(R.id.car_list_ed);


        scrollView = getActivity().findViewById(R.id.ScroView_Main);
        imageView = getActivity().findViewById(R.id.broadcast_3);
        modeImage = getActivity().findViewById(R.id.Mode_Image);


        expandableLayout0 = Objects.requireNonNull(getActivity()).findViewById(R.id.expandable_layout_0);
        expandableLayout1 = Objects.requireNonNull(getActivity()).findViewById(R.id.expandable_layout_1);
        expandableLayout2 = Objects.requireNonNull(getActivity()).findViewById(R.id.expandable_layout_2);
        expandableLayout3 = Objects.requireNonNull(getActivity()).findViewById(R.id.expandable_layout_3);

        mainLinerLayout = Objects.requireNonNull(getActivity()).findViewById(R.id.MyTable_Car);
        testParaBt = getActivity().findViewById(R.id.testParaBt);

        //----------- TEST
        testWorkModeSet = getActivity().findViewById(R.id.testWorkModeSet);
        testWorkModeRead = getActivity().findViewById(R.id.testWorkModeRead);
        testLeftRightSet = getActivity().findViewById(R.id.testLeftRightSet);
        testLeftRightRead = getActivity().findViewById(R.id.testLeftRightRead);
        testTruckModeSet = getActivity().findViewById(R.id.testTruckModeSet);
        testTruckModeRead = getActivity().findViewById(R.id.testTruckModeRead);

        testWorkModeSp = getActivity().findViewById(R.id.testWorkModeSp);
        testLeftRightSp = getActivity().findViewById(R.id.testLeftRightSp);
        testTruckModeSp = getActivity().findViewById(R.id.testTruckModeSp);

        expandableLayout4 = Objects.requireNonNull(getActivity()).findViewById(R.id.expandable_layout_test);
    }

    /**
     * 按钮监听
     */
    private void listeningButton() {
        // The array holds 32 buttons and all 32 slots are filled below; an empty slot or an
        // unbound button would throw in the loop. Every button gets both listeners, including Set
        // and test buttons, whose long press does nothing but consume the event.
        Button[] My_Button = new Button[32];

        My_Button[0] = maxDisDown;
        My_Button[1] = maxDisUp;
        My_Button[2] = setMaxDistance;
        My_Button[3] = fallTimeDown;
        My_Button[4] = fallTimeUp;
        My_Button[5] = setFallTime;
        My_Button[6] = workMode;

        My_Button[7] = leftDisDown;
        My_Button[8] = leftDisUp;
        My_Button[9] = setLeftDistance;

        My_Button[10] = rightDisDown;
        My_Button[11] = rightDisUp;
        My_Button[12] = setRightDistance;

        My_Button[13] = setDPV;
        My_Button[14] = setDecDir;

        My_Button[15] = minDisDown;
        My_Button[16] = minDisUp;
        My_Button[17] = setMinDistance;

        My_Button[18] = senDown;
        My_Button[19] = senUp;
        My_Button[20] = setSen;

        My_Button[21] = basePara;
        My_Button[22] = highPara;
        My_Button[23] = readPara;
        My_Button[24] = objList;

        My_Button[25] = testParaBt;
        My_Button[26] = testWorkModeSet;
        My_Button[27] = testWorkModeRead;
        My_Button[28] = testLeftRightSet;
        My_Button[29] = testLeftRightRead;
        My_Button[30] = testTruckModeSet;
        My_Button[31] = testTruckModeRead;

        for (Button button : My_Button)
        {
            button.setOnClickListener(myBtnClick);
            button.setOnLongClickListener(MyBtnLongClick);
        }
    }


    /**
     * Builds the read list and sets the ListView's height to the total height of its rows, so all
     * eight rows are visible without the list scrolling on its own.
     */
    private void initReadParaList() {
        listView = Objects.requireNonNull(getActivity()).findViewById(R.id.list);
        // Clearing first means a second call rebuilds the rows instead of adding a duplicate set.
        linkMains.clear();


        linkMains.add(new MyAdapter.LinkMain(R.mipmap.para200, getString(R.string.Detection_Parameters), "", ""));
        linkMains.add(new MyAdapter.LinkMain(R.mipmap.number200, getString(R.string.Car_Cnt), "", ""));
        linkMains.add(new MyAdapter.LinkMain(R.mipmap.ver200, getString(R.string.Firmware_Ver), "", ""));
        linkMains.add(new MyAdapter.LinkMain(R.mipmap.zsn200, getString(R.string.Machine_SN), "", ""));
        linkMains.add(new MyAdapter.LinkMain(R.mipmap.dsn200, getString(R.string.PCB_SN), "", ""));
        linkMains.add(new MyAdapter.LinkMain(R.mipmap.time200, getString(R.string.Sys_Time), "", ""));
        linkMains.add(new MyAdapter.LinkMain(R.mipmap.miyao200, getString(R.string.FlashKey), "", ""));
        linkMains.add(new MyAdapter.LinkMain(R.mipmap.sysinfo200, getString(R.string.radarInfo), "", ""));

        MyAdapter myAdapter = new MyAdapter(getActivity(), R.layout.items, linkMains);
        listView.setAdapter(myAdapter);

        // Height is the sum of the row heights plus one divider between each pair of rows.
        // Example: 8 rows of 120 px with 2 px dividers give 960 + 2 * 7 = 974 px.
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        ListAdapter listAdapter = listView.getAdapter();
        int totalHeight = 0;
        int i = 0;
        for (int len = listAdapter.getCount(); i < len; i++) { // listAdapter.getCount()返回数据项的数目
            View listItem = listAdapter.getView(i, null, listView);
            // Zero for both arguments is an UNSPECIFIED measure spec, so each row reports its
            // natural size.
            listItem.measure(0, 0); // 计算子项View 的宽高
            totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
        }
        assert listAdapter != null;
        params.height = totalHeight + listView.getDividerHeight() * (listAdapter.getCount() - 1);
        listView.setLayoutParams(params);
        // Taps on rows reach onItemClick, which checks the link and then sends the request for
        // that position.
        listView.setOnItemClickListener(this);
    }

    /**
     * Gives all six spinners their adapters, and gives the three main spinners listeners that keep
     * checkItemPole, checkItemCar and checkItemDir current. The test spinners get no listener;
     * their positions are read when a test Set button is pressed.
     */
    @SuppressLint("InflateParams")
    private void initSpinnerWidget() {
        //参数1：父activity中的context
        //参数2：每一项显示的内容
        //参数3：这是一个系统自带的layout样式，我们也可以自己写自己的layout
        ArrayAdapter<String> adapter = new ArrayAdapter<>(mContext, R.layout.custom_spiner_text_item, getDataSourceWorkMode());

        //设置下拉时具体某一项样式
        adapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
        //将数据源适配器和Spinner绑定起来
        workModeSp.setAdapter(adapter);


        adapter = new ArrayAdapter<>(mContext, R.layout.custom_spiner_text_item, getDataSourceDPV());
        //设置下拉时具体某一项样式
        adapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
        //将数据源适配器和Spinner绑定起来
        DPVSp.setAdapter(adapter);

        adapter = new ArrayAdapter<>(mContext, R.layout.custom_spiner_text_item, getDataSourceDirection());
        //设置下拉时具体某一项样式
        adapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
        //将数据源适配器和Spinner绑定起来
        directionSp.setAdapter(adapter);

        adapter = new ArrayAdapter<>(mContext, R.layout.custom_spiner_text_item, getDataSourceTestMode());
        //设置下拉时具体某一项样式
        adapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
        //将数据源适配器和Spinner绑定起来
        testWorkModeSp.setAdapter(adapter);

        adapter = new ArrayAdapter<>(mContext, R.layout.custom_spiner_text_item, getDataSourceTestLeftRight());
        //设置下拉时具体某一项样式
        adapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
        //将数据源适配器和Spinner绑定起来
        testLeftRightSp.setAdapter(adapter);

        adapter = new ArrayAdapter<>(mContext, R.layout.custom_spiner_text_item, getDataSourceTestTruckMode());
        //设置下拉时具体某一项样式
        adapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
        //将数据源适配器和Spinner绑定起来
        testTruckModeSp.setAdapter(adapter);

        workModeSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // 条目选中时调用
            //第一个参数parent：发生点击动作的AdapterView。
            //第二个参数view：在AdapterView中被点击的视图。
            //第三个参数position：视图在AdapterView中的位置（下标）。
            //第四个参数id：被点击的元素的行id。
            @SuppressLint("UseCompatLoadingForDrawables")
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // With the unchanged mapping, the mode equals the position.
                int mode = workMode_newToOld(position);

                checkItemPole = mode;
                //判断点击的是哪一项

                switch (mode) {
                    case (0):
                        modeImage.setImageDrawable(getResources().getDrawable(R.mipmap.cf));   //触发模式
                        break;
                    case (1):
                        modeImage.setImageDrawable(getResources().getDrawable(R.mipmap.fz));   //防砸模式
                        break;
                    case (2):
                        modeImage.setImageDrawable(getResources().getDrawable(R.mipmap.boomleft));   //左道闸
                        break;
                    case (3):
                        modeImage.setImageDrawable(getResources().getDrawable(R.mipmap.boomright));   //右道闸
                        break;

                    case (4): {
                        modeImage.setImageDrawable(getResources().getDrawable(R.mipmap.fenceleft));   //左围栏
                        break;
                    }

                    case (5): {
                        modeImage.setImageDrawable(getResources().getDrawable(R.mipmap.fenceright));   //右围栏
                        break;
                    }
                }

                // Runs on every selection, including setSelection calls from initBasicParameter
                // and from the RADAR_PARAMETER dialog. In those cases keepAdvanced decides whether
                // the advanced values survive.
                updateWidgetStateWithMode(mode);

            }

            //没有条目被选择
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        DPVSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // 条目选中时调用
            //第一个参数parent：发生点击动作的AdapterView。
            //第二个参数view：在AdapterView中被点击的视图。
            //第三个参数position：视图在AdapterView中的位置（下标）。
            //第四个参数id：被点击的元素的行id。
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                checkItemCar = position;
            }

            //没有条目被选择
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        directionSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // 条目选中时调用
            //第一个参数parent：发生点击动作的AdapterView。
            //第二个参数view：在AdapterView中被点击的视图。
            //第三个参数position：视图在AdapterView中的位置（下标）。
            //第四个参数id：被点击的元素的行id。
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                checkItemDir = position;
            }

            //没有条目被选择
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Registers one receiver for the action "udpRcvMsg". Which message it is comes from the intent
     * flags, not from the action, and the text comes from the extra with the same name.
     */
    private void initBroadcast() {
        broadcastManager = LocalBroadcastManager.getInstance(Objects.requireNonNull(getActivity()));
        intentFilter = new IntentFilter();
        intentFilter.addAction("udpRcvMsg");

        mReceiver = new BroadcastReceiver() {
            @RequiresApi(api = Build.VERSION_CODES.O)
            @SuppressLint({"InflateParams", "ResourceType", "UseCompatLoadingForDrawables", "SwitchIntDef"})
            @Override
            public void onReceive(Context context, Intent intent) {

                String msg = intent.getStringExtra("udpRcvMsg");
                assert msg != null;

                // Flags outside the listed message types fall to default and are ignored.
                switch (intent.getFlags()) {
                    // These replies only replace the text in showMessage.
                    case messageType.MACHINE_SERIAL_NUMBER:
                    case messageType.PCB_SERIAL_NUMBER:
                    case messageType.RADAR_TIME:
                    case messageType.VEHICLE_COUNT: {
                        showMessage.setText(msg);
                    }
                    break;

                    // Any disconnect message switches the link icon to broadcast_no and shows the
                    // text; any connect message below switches it back.
                    case messageType.WIFI_DISCONNECT_SUCCESS:
                    case messageType.USB_DISCONNECT_SUCCESS:
                    case messageType.BLUETOOTH_DISCONNECT_SUCCESS: {
                        imageView.setImageDrawable(getResources().getDrawable(R.mipmap.broadcast_no));
                        showMessage.setText(msg);
                    }
                    break;

                    case messageType.WIFI_CONNECT_SUCCESS:
                    case messageType.USB_CONNECT_SUCCESS:
                    case messageType.BLUETOOTH_CONNECT_SUCCESS: {
                        imageView.setImageDrawable(getResources().getDrawable(R.mipmap.broadcast1));
                        showMessage.setText(msg);
                    }
                    break;

                    // Failures give an error toast and success a success toast; none of these
                    // messages changes any widget.
                    case messageType.DATA_CHECK_ERR:
                    case messageType.SET_FAIL: {
                        TastyToast.makeText(mContext, msg, TastyToast.LENGTH_SHORT, TastyToast.ERROR);
                    }
                    break;

                    case messageType.SET_SUCCESS: {
                        TastyToast.makeText(mContext, msg, TastyToast.LENGTH_SHORT, TastyToast.SUCCESS);
                    }
                    break;

                    // The whole intent goes to the dialog so its neutral button can read the
                    // individual extras, while msg is only the text shown.
                    case messageType.RADAR_PARAMETER: {
                        showMessagebox(getString(R.string.RadarPara), msg, intent);
                    }
                    break;

                    case messageType.TARGET_APPEAR: {
                        // Only TARGET_APPEAR advances the row counter. TARGET_DISAPPEAR rows reuse
                        // the current count, so they share the number of the last TARGET_APPEAR row.
                        carCntTime++;

                        // Milliseconds are included, so events within the same second still get
                        // different stamps; the time comes from the phone's clock at receipt.
                        SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss:SSS");
                        String time = df.format(new Date());

                        // Inflated with no parent and appended after the header and any earlier
                        // rows, so the table grows in arrival order.
                        relativeLayout = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.table_aim, null);

                        MyTableTextView tv1 = relativeLayout.findViewById(R.id.list_1_1);
                        tv1.setText(String.valueOf(carCntTime));

                        tv1 = relativeLayout.findViewById(R.id.list_1_2);
                        tv1.setText(time);

                        tv1 = relativeLayout.findViewById(R.id.list_1_3);
                        tv1.setText(R.string.YES);
                        tv1.setTextColor(Color.RED);
                        mainLinerLayout.addView(relativeLayout);
                    }
                    break;

                    case messageType.TARGET_DISAPPEAR: {
                        // Same row layout as TARGET_APPEAR, with NO in green instead of YES in
                        // red.
                        SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss:SSS");
                        String time = df.format(new Date());

                        relativeLayout = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.table_aim, null);

                        MyTableTextView tv1 = relativeLayout.findViewById(R.id.list_1_1);
                        tv1.setText(String.valueOf(carCntTime));

                        tv1 = relativeLayout.findViewById(R.id.list_1_2);
                        tv1.setText(time);

                        tv1 = relativeLayout.findViewById(R.id.list_1_3);
                        tv1.setText(R.string.NO);
                        tv1.setTextColor(Color.GREEN);
                        mainLinerLayout.addView(relativeLayout);
                    }
                    break;

                    // Inside the fence window the version decides: if myApp.getRadarVer() modulo
                    // 100 is above 50, the fence confirmation is shown; otherwise the fence tip
                    // is. Example: 1251 gives 51 and the confirmation, and 1250 gives 50 and the
                    // tip. Outside the window the text is only shown.
                    case messageType.RADAR_SOFTWARE_VERSION: {
                        //围栏
                        if ((setFenceIndex == 4) || (setFenceIndex == 5)) {
                            int fwVer = myApp.getRadarVer();

                            if ((fwVer % 100) > 50) {
                                setFenceMode(setFenceIndex);
                            } else {
                                showMessagebox_fence();
                            }
                            // Clearing it here means only the first RADAR_SOFTWARE_VERSION inside
                            // the window triggers the fence decision.
                            setFenceIndex = 0;

                        } else {
                            showMessage.setText(msg);
                        }
                    }
                    break;

                    case messageType.FLASH_KEY: {
                        showMessagebox_flashKey(getString(R.string.FlashKey), msg);
                    }
                    break;

                    // Toasts the text, then answers by sending the raw bytes of the text "RESET",
                    // not wrapped by genProtocolPackage.
                    case messageType.RADAR_HARDWARE_VERSION_REBOOT: {
                        TastyToast.makeText(context, msg, TastyToast.LENGTH_SHORT, TastyToast.SUCCESS);
                        String connInfo = "RESET";
                        byte[] sendbuff_reset = connInfo.getBytes();
                        myApp.sendData(1, sendbuff_reset);
                    }
                    break;

                    // One step per poll tick of buttonLongClick, run on the receiver's thread,
                    // where changing views is allowed.
                    case messageType.LONG_CLICK_BUTTON: {
                        buttonLongClickProcess();
                    }
                    break;


                    case messageType.TEST_WORK_MODE:
                    {
                        // The extra defaults to 2 when missing, which falls outside 0 and 1 and
                        // gives the ERROR toast; only 0 or 1 select a spinner entry.
                        int TestWorkMode = intent.getIntExtra("TestWorkMode", 2);

                        if ((TestWorkMode == 0) || (TestWorkMode == 1)) {
                            testWorkModeSp.setSelection(TestWorkMode);
                            TastyToast.makeText(mContext, "OK", TastyToast.LENGTH_SHORT, TastyToast.SUCCESS);
                        } else {
                            TastyToast.makeText(mContext, "ERROR", TastyToast.LENGTH_SHORT, TastyToast.ERROR);
                        }
                        break;
                    }

                    case messageType.TEST_LEFT_RIGHT:
                    {
                        // Same rule as TEST_WORK_MODE: a missing extra yields 2 and an ERROR toast.
                        int TestLeftRight = intent.getIntExtra("TestLeftRight", 2);

                        if ((TestLeftRight == 0) || (TestLeftRight == 1)) {
                            testLeftRightSp.setSelection(TestLeftRight);
                            TastyToast.makeText(mContext, "OK", TastyToast.LENGTH_SHORT, TastyToast.SUCCESS);
                        } else {
                            TastyToast.makeText(mContext, "ERROR", TastyToast.LENGTH_SHORT, TastyToast.ERROR);
                        }

                        break;
                    }

                    case messageType.TEST_TRUCK_MODE:
                    {
                        // Same rule as TEST_WORK_MODE: a missing extra yields 2 and an ERROR toast.
                        int TestTruckMode = intent.getIntExtra("TestTruckMode", 2);

                        if ((TestTruckMode == 0) || (TestTruckMode == 1)) {
                            testTruckModeSp.setSelection(TestTruckMode);
                            TastyToast.makeText(mContext, "OK", TastyToast.LENGTH_SHORT, TastyToast.SUCCESS);
                        } else {
                            TastyToast.makeText(mContext, "ERROR", TastyToast.LENGTH_SHORT, TastyToast.ERROR);
                        }

                        break;
                    }

                    default:
                        break;
                }
            }
        };
        // Registered on each onActivityCreated and released in onDestroyView, so each live view
        // has exactly one receiver.
        broadcastManager.registerReceiver(mReceiver, intentFilter);
    }

    @SuppressLint("InflateParams")
    private void initObjListTitle() {
        // Adds the header row of the target table. It must be the first child of mainLinerLayout,
        // ahead of the rows added by TARGET_APPEAR and TARGET_DISAPPEAR.
        relativeLayout = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.table_aim, null);
        MyTableTextView tv1;

        // The header uses the same table_aim layout as the data rows, so its three blue titles
        // line up with the number, time and state columns.
        String[] str = {getString(R.string.Serial_number), getString(R.string.Sys_Time), getString(R.string.Target_State)};

        tv1 = relativeLayout.findViewById(R.id.list_1_1);
        tv1.setText(str[0]);
        tv1.setTextColor(Color.BLUE);

        tv1 = relativeLayout.findViewById(R.id.list_1_2);
        tv1.setText(str[1]);
        tv1.setTextColor(Color.BLUE);

        tv1 = relativeLayout.findViewById(R.id.list_1_3);
        tv1.setText(str[2]);
        tv1.setTextColor(Color.BLUE);

        mainLinerLayout.addView(relativeLayout);

    }

    /**
     * Basic defaults: maximum distance "3.0", fall time "6.0" and work-mode position 1, the
     * single-pole entry. A long press on the basic header runs this again.
     */
    private void initBasicParameter() {
        String str = String.valueOf(3f);
        maxDistanceTv.setText(str);

        str = String.valueOf(6f);
        fallTimeTv.setText(str);

        // When this changes the position, the work-mode listener runs, and it also resets the
        // advanced fields.
        workModeSp.setSelection(1); //默认防砸
    }

    /**
     * Advanced defaults: DPV no, direction Any, left and right distance 1.0, minimum distance and
     * sensitivity 0.3. All of these lie within the Set ranges, even with the 0.5 floor of the side
     * modes. Mode changes and a long press on the advanced header also call this.
     */
    private void initAdvancedParameter() {
        DPVSp.setSelection(0);
        directionSp.setSelection(2);

        String str = String.valueOf(1f);
        leftDistanceTv.setText(str);

        str = String.valueOf(1f);
        rightDistanceTv.setText(str);

        str = String.valueOf(0.3f);
        minDistanceTv.setText(str);

        str = String.valueOf(0.3f);
        senTv.setText(str);
    }


    /**
     * Polls every 50 ms while any step button stays pressed. It never touches views directly: each
     * tick posts a LONG_CLICK_BUTTON broadcast, and the receiver applies the step on the main
     * thread through buttonLongClickProcess.
     */
    private class buttonLongClick extends Thread {
        @SuppressLint("WrongConstant")
        @Override
        public void run() {
            // The first tick comes 50 ms after the long press is recognised. The thread never
            // sends anything to the device; each tick only posts a local broadcast.
            StringBuilder RcvMsg;
            Intent RcvIntent = new Intent();

            do
            {
                try {
                    Thread.sleep(50);
                } catch (Exception e) {
                    //ignore
                }

                // The buttons are checked in a fixed order and the first pressed one wins, so the
                // code always names a single button.
                if(maxDisDown.isPressed())      //Max_DisDown
                {
                    buttonLongClickIndex = 1;
                }
                else if(maxDisUp.isPressed())     //Max_DisUp
                {
                    buttonLongClickIndex = 2;
                }
                else if(fallTimeDown.isPressed())  //Down_TimeDown
                {
                    buttonLongClickIndex = 3;
                }
                else if(fallTimeUp.isPressed())   //Down_TimeUp
                {
                    buttonLongClickIndex = 4;
                }
                else if(leftDisDown.isPressed())     //Left_DisDown:
                {
                    buttonLongClickIndex = 5;
                }
                else if(leftDisUp.isPressed())     //Left_DisUp:
                {
                    buttonLongClickIndex = 6;
                }
                else if(rightDisDown.isPressed())     //Right_DisDown:
                {
                    buttonLongClickIndex = 7;
                }
                else if(rightDisUp.isPressed())     //Right_DisUp:
                {
                    buttonLongClickIndex = 8;
                }
                else if(minDisDown.isPressed())     //Min_DisDown:
                {
                    buttonLongClickIndex = 9;
                }
                else if(minDisUp.isPressed())     //Min_DisUp:
                {
                    buttonLongClickIndex = 10;
                }
                else if(senDown.isPressed())     //Sen_Down:
                {
                    buttonLongClickIndex = 11;
                }
                else if(senUp.isPressed())     //Sen_Up:
                {
                    buttonLongClickIndex = 12;
                }

                else
                {
                    // Once no step button is pressed the loop exits and the thread ends, with
                    // buttonLongClickIndex left at the last code.
                    break;
                }

                // Intent flags carry the message code here rather than real Intent flags.
                // LONG_CLICK_BUTTON routes to buttonLongClickProcess in the receiver.
                RcvIntent.setFlags(messageType.LONG_CLICK_BUTTON);
                RcvMsg = new StringBuilder("ButtonLongClick");
                sendMessage(RcvIntent, RcvMsg);
            } while (true);
        }
    }


    /**
     * Runs off the main thread so the 2000 ms wait does not block the UI. It sets setFenceIndex to
     * the chosen fence mode (4 or 5), sends the firmware-version request, and keeps the index for
     * the length of the sleep.
     */
    private class getFwVer extends Thread {
        @Override
        public void run() {
            // The window opens before the request, so a fast reply falls inside it.
            setFenceIndex = checkItemPole;
            // The receiver waits for a RADAR_SOFTWARE_VERSION message and then reads the number
            // from myApp.getRadarVer().
            myApp.sendData(1, MyTools.genProtocolPackage(null, 16)); //读取固件版本

            try {
                // A reply that has not arrived within these 2000 ms produces no fence dialog at
                // all.
                Thread.sleep(2000);
            } catch (Exception e) {
                //ignore
            }
            // After the window, a late reply no longer triggers setFenceMode and is displayed like
            // any other RADAR_SOFTWARE_VERSION message.
            setFenceIndex = 0;
        }
    }
}
