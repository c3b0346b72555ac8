/*
 * Provides a parameter screen that reads and writes settings on a device connected through MyApp.
 * Set buttons check the typed value against a range, build a packet with
 * MyTools.genProtocolPackage, and send it with myApp.sendData only after the user confirms a
 * dialog. Replies come back as local broadcasts with action "udpRcvMsg"; the receiver switches on
 * the intent flags as a message type and updates views, toasts, the progress dialog and a table of
 * target events. Two worker threads send command sequences with 500 ms waits and use the shared
 * recRadarInfo flag, which the receiver sets, to decide whether to resend. While a plus or minus
 * button is held, a polling thread records which button is down and hands each step back to the
 * main thread through the same receiver.
 */
package com.zenrevio.stj79.fragment;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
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

/**
 * One instance is both the screen and the item click listener of the read list; initReadParaList
 * registers it with listView.setOnItemClickListener(this).
 */
public class Parameter60_1 extends Fragment implements AdapterView.OnItemClickListener {
    /**
     * Most editable values have a down, an up and a set button. The down and up fields are also
     * polled by buttonLongClick and listed in MyBtnLongClick, so a new stepper must be added
     * there, in MyBtnClick and in listeningButton.
     */
    Button			maxDisDown, maxDisUp, setMaxDistance, fallTimeDown, fallTimeUp, setFallTime, leftDisUp, leftDisDown, setLeftDistance, rightDisDown, rightDisUp, setRightDistance, upDisUp,upDisDown, setUpDistance,  belowDisDown, belowDisUp, setBelowDistance;
    Button			senDown, senUp, setSen,
            minDisDown, minDisUp, setMinDistance;
    /**
     * These views hold the only copy of each editable value. Set handlers parse the text back out,
     * so whatever the steppers, a RADAR_PARAMETER reply or the default initialisers last wrote is
     * what gets sent.
     */
    TextView		maxDistanceTv, fallTimeTv, leftDistanceTv, rightDistanceTv, topDistanceTv,  belowDistanceTv, minDistanceTv;
    TextView		senTv, rangeThreshold, dopplerThreshold;

    /**
     * The spinner positions are copied into the checkItem fields by their listeners, and that
     * position becomes the single data byte of the matching set command.
     */
    Spinner			workModeSp, DPVSp, directionSp, RelayMode_sp;
    Button			basePara, highPara, readPara, objList, setDecDir, workMode, setDPV, readRangeThreshold, setDopplerThreshold, setRangeThreshold, dopplerThresholdUp, dopplerThresholdDown, rangeThresholdUp,rangeThresholdDown;

    /**
     * Each section is opened and closed by its header button in MyBtnClick; the debug section is
     * also forced closed by SetDebugVisible.
     */
    private ExpandableLayout expandableLayout0, expandableLayout1, expandableLayout2, expandableLayout3, expandable_layout_debug;
    TextView		showMessage;
    ImageView		imageView, modeImage;
    /**
     * These three are created together in initBroadcast, and onDestroyView unregisters mReceiver,
     * so the receiver lives only as long as the view it updates.
     */
    LocalBroadcastManager broadcastManager;
    IntentFilter	intentFilter;
    BroadcastReceiver mReceiver;
    ListView		listView;
    ScrollView		scrollView;
    Button			readDopplerThreshold, debugParaBt, Set_TriggerNumber,Set_voidanceNumber,Set_SpreadBoundary,Set_RelayMode,Set_BackgroundLearningTimes,Read_DebugPara_Bt;
    TextView		TriggerNumber_Value, voidanceNumber_Value, SpreadBoundary_Value, BackgroundLearningTimes_Value;
    Button			TriggerNumber_DisDown, voidanceNumber_DisDown, SpreadBoundary_DisDown, BackgroundLearningTimes_DisDown, TriggerNumber_DisUp, voidanceNumber_DisUp, SpreadBoundary_DisUp, BackgroundLearningTimes_DisUp;
    /**
     * Built once in initDialog. Receiver cases SET_SUCCESS, AOP_POINT_BACKGROUND and
     * ShowStudyProgress use it, so it must exist before any of those messages can arrive.
     */
    ProgressDialog dialog;

    /**
     * Read when the fragment object is built, so MainActivity.context must already be set at that
     * point or construction fails with a NullPointerException. It is used for toasts, spinner
     * adapters and the intent in startRadarInfoActivity.
     */
    private final Context	mContext= MainActivity.context.getApplicationContext();
    /**
     * Assigned in onActivityCreated. Click handlers, the receiver and both worker threads call
     * myApp, so none of them may run before that point.
     */
    private MyApp myApp;
    /**
     * A single listener of each kind serves every button and dispatches on the view id, so one
     * switch per class covers the whole screen.
     */
    MyBtnClick				myBtnClick=new MyBtnClick();
    MyBtnLongClick			myBtnLongClick=new MyBtnLongClick();

    /**
     * The checkItem fields hold the last spinner positions and stay 0 until the first
     * onItemSelected. carCntTime is the event counter shown in the target table; TARGET_APPEAR
     * raises it, and a long press on the list header button resets it.
     */
    int						checkItemPole=0, checkItemDir=0, checkItemCar =0, checkItemRelay =0,
            																				 carCntTime=0;
    private RelativeLayout relativeLayout;
    private LinearLayout mainLinerLayout;
    /**
     * Written by the buttonLongClick thread and read on the main thread by buttonLongClickProcess.
     * The value 0 matches no case there, so nothing changes until a held button is seen.
     */
    private int buttonLongClickIndex=0;
    /**
     * 4 or 5 marks a fence mode that receiver case RADAR_SOFTWARE_VERSION sends once the device
     * replies.
     */
    int setFenceIndex=0;
    /**
     * The rows of the read list. The list is cleared before it is filled, so running
     * initReadParaList again does not duplicate rows, and the row order fixes the positions that
     * onItemClick switches on.
     */
    private final List<MyAdapter.LinkMain> linkMains = new ArrayList<>();
    /**
     * Set as the last step of onActivityCreated. SetMoreWorkMode tests it so it only replaces the
     * spinner adapter once workModeSp has been bound.
     */
    boolean hasCreated=false;

    /**
     * cmdArray and cmdFlag are paired by index: command cmdArray[i] is sent with flag cmdFlag[i].
     * The loop is bounded by cmdArray.length, so cmdFlag must be at least as long.
     */
    int[] cmdArray={0x75, 0x13, 0x62, 0x64, 0x1e};
    int[] cmdFlag={4, 4, 1, 1, 1};
    /**
     * Written by the worker threads and by the receiver on the main thread. Receiver cases
     * RADAR_PARAMETER, AOP_POINT_BACKGROUND, AOP_RANGE_THRESHOLD, AOP_DOPPLER_THRESHOLD, Debug_0x76
     * and Debug_0x14 set it. The threads test it 500 ms after a send.
     */
    boolean recRadarInfo=true;
    /**
     * retryCnt is shared by both worker threads and is not reset after a successful reply, so it
     * counts the misses of a whole run. studyCount is the progress shown during background
     * learning; AOP_POINT_BACKGROUND raises it.
     */
    int retryCnt=0, studyCount=0;
    /**
     * Set by receiver case Debug_0x14 and used as the progress dialog maximum in case
     * ShowStudyProgress.
     */
    short 背景学习次数=0;
    /**
     * Remembers the last SetDebugVisible value so onActivityCreated can apply it once the debug
     * views exist.
     */
    boolean isShowDebug=false;
    /**
     * When false, the work mode spinner has only two entries, so positions 2 to 5 cannot be
     * picked, and showMessagebox accepts a reported work mode only in the range 0 to 1.
     */
    boolean isMoreWorkMode=false; //根据硬件定义， 0: 触发式，  1: 阻车器， 2：导轨雷达（推荐左置），3：导轨雷达（右置），4：侧围左置（离探测区域更近）,5: 侧围右置
    /**
     * Reads the full parameter set. For each index it clears recRadarInfo, sends the command,
     * waits 500 ms, and resends the same command if no receiver case set the flag in that time.
     * Any reply that sets the flag counts, whichever command it answers. Only after all five
     * commands succeed does it broadcast RADAR_READ_INFO_OVER; giving up ends the thread silently.
     */
    class getRadarInfoThread extends Thread {
        @SuppressLint("WrongConstant")
        @Override
        public void run() {
            for(int i=0; i<cmdArray.length; i++) {
                recRadarInfo=false;
                myApp.sendData(cmdFlag[i], MyTools.genProtocolPackage(null, cmdArray[i]));
                mySleep();
                if(!recRadarInfo) {
                    // The post-increment allows four resends in a run. Misses found with retryCnt
                    // at 0, 1, 2 and 3 resend, and the fifth miss finds 4, which is greater than
                    // 3, so the counter is cleared and the thread returns.
                    if(retryCnt++>3) {
                        retryCnt=0;
                        return;
                    }
                    // Stepping i back makes the loop's i++ land on the same index, so the
                    // unanswered command is sent again rather than skipped.
                    i--;	//重新取
                }
            }
            Intent RcvIntent = new Intent();
            // RADAR_READ_INFO_OVER reaches its receiver case, which shows the success toast. The
            // flags on these local intents are message type codes read by the receiver's switch.
            RcvIntent.setFlags(messageType.RADAR_READ_INFO_OVER);
            RcvIntent.setAction("udpRcvMsg");
            RcvIntent.putExtra("udpRcvMsg", "DismissDialog");
            LocalBroadcastManager.getInstance(MainActivity.context).sendBroadcast(RcvIntent);
        }
    }

    /**
     * Starts a background learning run. It sends the two commands with a pause after each send. It
     * then asks the receiver, through ShowStudyProgress, to open the progress dialog. studyCount
     * restarts at 0 so the progress counts from empty.
     */
    class setRadarInfoThread extends Thread {
        /**
         * Paired by index like cmdArray and cmdFlag: 0x13 goes out with flag 4 and 0x16 with flag
         * 1.
         */
        int[] cmdArray2={0x13, 0x16};
        int[] cmdFlag2={4, 1};

        @SuppressLint("WrongConstant")
        @Override
        public void run() {
            studyCount=0;
            for(int i=0; i<cmdArray2.length; i++) {
                recRadarInfo=false;
                myApp.sendData(cmdFlag2[i], MyTools.genProtocolPackage(null, cmdArray2[i]));
                mySleep();
                if(!recRadarInfo) {
                    // This uses the same shared retryCnt and the same limit as the read thread, so
                    // misses left over from an earlier run count toward this one.
                    if(retryCnt++>3) {
                        retryCnt=0;
                        return;
                    }
                    i--;	//重新取
                }
            }
            Intent RcvIntent = new Intent();
            // ShowStudyProgress is the receiver case that sizes and shows the progress dialog from
            // 背景学习次数.
            RcvIntent.setFlags(messageType.ShowStudyProgress);
            RcvIntent.setAction("udpRcvMsg");
            RcvIntent.putExtra("udpRcvMsg", "ShowStudyProgress");
            LocalBroadcastManager.getInstance(MainActivity.context).sendBroadcast(RcvIntent);
        }
    }





    /**
     * Inflates with attachToRoot false. Widget lookups do not happen here; bindWidget runs later
     * through the activity.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return LayoutInflater.from(getActivity()).inflate(R.layout.parameter60_1,container,false);
    }
    /**
     * The order of calls matters. bindWidget fills every view field that the later steps use.
     * initSpinnerWidget must come before initBasicParameter and initAdvancedParameter, because
     * their setSelection calls need the adapters' entries. hasCreated goes last.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // requireNonNull throws if the fragment is not attached. The application object is cast to
        // MyApp, so the app's application class must be MyApp.
        Context hostContext = Objects.requireNonNull(getContext());
        myApp = (MyApp) hostContext.getApplicationContext();

        bindWidget();
        // A SetDebugVisible call made before the views existed only stored the flag; this call
        // applies it now that debugParaBt and the debug layout are bound.
        SetDebugVisible(isShowDebug);
        listeningButton();
        initReadParaList();
        initObjListTitle();
        initBroadcast();
        initSpinnerWidget();

        initBasicParameter();
        initAdvancedParameter();
        initDialog();
        hasCreated=true;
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

    /**
     * Every row, including row 6 which only opens an activity, is blocked while disconnected. The
     * position cases follow the row order built in initReadParaList, so reordering rows there
     * changes which command each row sends.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if(myApp.connectType==MyApp.ConnectType.disconnect) {
            TastyToast.makeText(mContext,getString(R.string.Tips_Click_To_WiFi), TastyToast.LENGTH_SHORT, TastyToast.WARNING);
            return;
        }
        switch (parent.getId()) {
            // listView is the only list using this listener, so any other parent id is ignored.
            case R.id.list:

                switch (position) {
                    case 0:
                        Read_DebugPara1_Bt();
                        break;

                    case 1:
                        // Rows 1 to 5 send a single command with flag 1, without waiting or
                        // retrying; any reply is shown by whichever receiver case matches its
                        // message type.
                        myApp.sendData(1, MyTools.genProtocolPackage(null, 0x18));
                        break;
                    case 2:
                        myApp.sendData(1, MyTools.genProtocolPackage(null, 0x10));
                        break;
                    case 3:
                        myApp.sendData(1, MyTools.genProtocolPackage(null, 0x84));
                        break;
                    case 4:
                        myApp.sendData(1, MyTools.genProtocolPackage(null, 0x86));
                        break;
                    case 5:
                        myApp.sendData(1, MyTools.genProtocolPackage(null, 0x54));
                        break;
                    case 6:
                        startRadarInfoActivity();
                        break;
                    case 7:
                        // Each tap starts a new thread, which resets studyCount and then sends the
                        // learning commands.
                        setRadarInfoThread setRadarInfo=new setRadarInfoThread();
                        setRadarInfo.start();
                        break;
                }
                break;
        }
    }

    /**
     * The dialog cannot be cancelled by the user. Only receiver case SET_SUCCESS dismisses it, and
     * its progress comes from cases AOP_POINT_BACKGROUND and ShowStudyProgress.
     */
    private void initDialog() {
        // Both drawables are loaded through the deprecated getDrawable(int) overload, which
        // resolves against the current theme's resources.
        Drawable progressDrawable = getResources().getDrawable(R.drawable.bar_color2);
        Drawable iconDrawable = getResources().getDrawable(R.mipmap.download);
        // The horizontal style gives a determinate bar, so setMax and setProgress in the receiver
        // show real counts rather than a spinner.
        dialog = new ProgressDialog(getActivity(),ProgressDialog.THEME_HOLO_LIGHT);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setIcon(iconDrawable);//设置提示的title的图标，默认是没有的
        dialog.setTitle(getString(R.string.updateback));
        dialog.setProgressDrawable(progressDrawable);
    }

    /**
     * The intent targets radarInfo through the application context, but it is started from the
     * fragment, so the new activity opens from the host activity's task.
     */
    private void startRadarInfoActivity() {
        Intent intent = new Intent();
        intent.setClass(mContext, radarInfo.class);
        this.startActivity(intent);
    }

    /**
     * The list index is the work mode byte: setPoleDir sends checkItemPole, which is the position
     * in this list, and the workModeSp listener picks the image by the same position. The list has
     * 2 entries, or 6 when isMoreWorkMode is true.
     */
    private List<String> getDataSourceWorkmode(boolean isMoreWorkMode) {
        List<String> mDataSource = new ArrayList<>();
        mDataSource.add(getString(R.string.Tips_Trigger_Mode));								//使用触发式雷达及LED显示屏时
        mDataSource.add(getString(R.string.Tips_Single_pole));		//使用阻车器雷达时
        if(isMoreWorkMode) {
            mDataSource.add(getString(R.string.Rail_L_Radar));     //导轨雷达左置
            mDataSource.add(getString(R.string.Rail_R_Radar));     //导轨雷达右置
            mDataSource.add(getString(R.string.fenceLeft));         //侧围左置
            mDataSource.add(getString(R.string.fenceRight));         //侧围右置
        }
        return mDataSource;
    }
    /**
     * Position 0 (no) and 1 (yes) become the byte that setCarPerson sends.
     */
    private List<String> getDataSourceDPV() {
        List<String> mDataSource = new ArrayList<>();
        mDataSource.add(getString(R.string.Tips_NO));			//不使用
        mDataSource.add(getString(R.string.Tips_YES));		//使用
        return mDataSource;
    }

    /**
     * Positions 0 to 2 match the cases in setDecDir. initAdvancedParameter selects position 2, the
     * right to left entry.
     */
    private List<String> getDataSourceDirection() {
        List<String> mDataSource = new ArrayList<>();
        mDataSource.add(getString(R.string.Any));			//不限制
        mDataSource.add(getString(R.string.Tips_L_R));
        mDataSource.add(getString(R.string.Tips_R_L));
        return mDataSource;
    }

    /**
     * Positions 0 and 1 match setRelayMode and the index that Debug_0x76 selects from the
     * RelayMode extra.
     */
    private List<String> getDataSourceRelayMode() {
        List<String> mDataSource = new ArrayList<>();

        mDataSource.add(getString(R.string.RelayMode_OpenDes));
        mDataSource.add(getString(R.string.RelayMode_CloseDes));
        return mDataSource;
    }

    /**
     * Nothing in the form changes when the reply arrives. The intent's extras are copied into the
     * views only when the user presses OK, and the message body shows the reply text.
     */
    private void showMessagebox(String title, String message, final Intent intent) {
        // Init popup confirmation message alert
        DialogInterface.OnClickListener InitParalistener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // res counts the three selector checks (work, filter, dir). Each accepted value
                // lowers it by one, and any rejected one leaves it above 0. For example, work=3
                // with isMoreWorkMode false leaves res at 1, so the spinner keeps its old position
                // and the error toast is shown.
                int res=3;
                maxDistanceTv.setText(String.valueOf(intent.getFloatExtra("max", 0)));
                fallTimeTv.setText(String.valueOf(intent.getFloatExtra("fall", 0)));
                int work=intent.getIntExtra("work", 0);
                // Only one of these two branches can run, because they test opposite
                // isMoreWorkMode values, so res drops at most once for the work mode.
                if(isMoreWorkMode && (work>=0 && work<=5)) {
                    workModeSp.setSelection(work);
                    res--;
                }
                if(!isMoreWorkMode && (work>=0 && work<=1)) {
                    workModeSp.setSelection(work);
                    res--;
                }
                int filter=intent.getIntExtra("filter", 0);
                if(filter>=0 && filter<=1) {
                    DPVSp.setSelection(filter);
                    res--;
                }
                int dir=intent.getIntExtra("dir", 0);
                if(dir>=0 && dir<=2) {
                    directionSp.setSelection(dir);
                    res--;
                }
                // The float fields are shown without a range check, and a missing extra shows as
                // 0.0. A value outside the Set range is only caught later, when Set is pressed.
                leftDistanceTv.setText(String.valueOf(intent.getFloatExtra("left", 0)));
                rightDistanceTv.setText(String.valueOf(intent.getFloatExtra("right", 0)));
                minDistanceTv.setText(String.valueOf(intent.getFloatExtra("min", 0)));
                senTv.setText(String.valueOf(intent.getFloatExtra("sens", 0)));
                topDistanceTv.setText(String.valueOf(intent.getFloatExtra("top", 0)));
                belowDistanceTv.setText(String.valueOf(intent.getFloatExtra("below", 0)));
                if (res != 0) {
                    TastyToast.makeText(mContext, getString(R.string.Para_Error),TastyToast.LENGTH_LONG, TastyToast.ERROR);
                }
            }
        };

        new AlertDialog.Builder(Objects.requireNonNull(getActivity()),R.style.Theme_AppCompat_DayNight_Dialog_MinWidth)
                .setTitle(title)
                .setMessage(message)
                .setIcon(R.mipmap.para200)
                .setPositiveButton(getString(R.string.OK),InitParalistener)
                .show();
    }

    /**
     * Only shows the key text from a FLASH_KEY reply; the null positive listener closes the dialog
     * and does nothing else.
     */
    private void showMessagebox_flashKey(String title, String message) {
        new AlertDialog.Builder(Objects.requireNonNull(getActivity()),R.style.Theme_AppCompat_DayNight_Dialog_MinWidth)
                .setTitle(title)
                .setMessage(message)
                .setIcon(R.mipmap.miyao200)
                .setPositiveButton(getString(R.string.OK), null)
                .show();
    }

    /**
     * The packet is already built when the dialog opens, and it is sent with flag 1 only if Set is
     * pressed. Cancel and dismissing the dialog send nothing.
     */
    private void showMessagebox_Button(String title, final byte[] data) {
        new AlertDialog.Builder(Objects.requireNonNull(getActivity()),R.style.Theme_AppCompat_DayNight_Dialog_MinWidth)
                .setTitle(title)
                .setIcon(R.mipmap.warning4)
                .setPositiveButton(getString(R.string.Set), (dialog, which) -> myApp.sendData(1, data))
                .setNegativeButton(getString(R.string.MyCancel), (dialog, which) -> {
                })
                .show();
    }

    /**
     * This dialog is shown after the left or right distance is set (commands 0x25 and 0x26). The
     * not show again option is enabled with id 0.
     */
    private void showMessagebox_Tips() {
        new LovelyInfoDialog(Objects.requireNonNull(getActivity()))
                .setTopColorRes(R.color.colorGreen)
                .setIcon(R.mipmap.tips)
                .setNotShowAgainOptionEnabled(0)
                .setNotShowAgainOptionChecked(false)
                .setTitle(R.string.tips)
                .setMessage(R.string.width)
                .show();
    }

    /**
     * Shown from RADAR_SOFTWARE_VERSION when a pending fence mode finds supportFence false, in
     * place of sending the mode.
     */
    private void showMessagebox_fence() {
        new LovelyInfoDialog(Objects.requireNonNull(getActivity()))
                .setTopColorRes(R.color.colorGreen)
                .setIcon(R.mipmap.tips)
                .setTitle(R.string.tips)
                .setMessage(R.string.fenceTips)
                .show();
    }

    /**
     * Reads the view's text, rejects non-numbers, checks the inclusive range [min, max], and then
     * asks for confirmation with a packet of the 4-byte float form and the command id. For
     * example, leftDistanceTv "-1.5" with range -2 to 0 passes, and the dialog title reads para,
     * then -1.5, then the unit and a question mark.
     */
    private void setFloatValuePara(TextView textView, float min, float max, String para, String unit, Byte id) {
        String valueStr = textView.getText().toString();
        String msg = "";
        if (!MyTools.isNumber(valueStr)) {//判断数字
            TastyToast.makeText(mContext,getString(R.string.Invalid_Format), TastyToast.LENGTH_LONG, TastyToast.ERROR);
            return;
        }
        float valueFloat = Float.parseFloat(valueStr);
        // Both ends are inclusive, so 0 is accepted for the left distance (range -2 to 0); an
        // out-of-range value only warns and sends nothing.
        if ((valueFloat < min) || (valueFloat > max) || (Objects.equals(valueStr, ""))) {//判断大小
            TastyToast.makeText(mContext, getString(R.string.Input_Range) + ":" + min + "-" + max, TastyToast.LENGTH_LONG, TastyToast.WARNING);
        } else {//设置合法范围内合法数字
            byte[] send = MyTools.FloatToByte(valueFloat);
            msg = para + " " + valueStr + " " + unit + "?";
            showMessagebox_Button(msg, MyTools.genProtocolPackage(send, id));
        }
        // The hint runs after the range branch, so for commands 0x25 and 0x26 it appears whether
        // the value was accepted or rejected, as long as it parsed as a number.
        if(id==0x25 || id==0x26) {
            showMessagebox_Tips();
        }
    }

    /**
     * Same flow as setFloatValuePara, but the text is parsed as a long and packed with LongToByte.
     * Callers pass 0 to Integer.MAX_VALUE as the range.
     */
    private void setUint32ValuePara(TextView textView, float min, float max, String para, String unit, Byte id) {
        String valueStr = textView.getText().toString();
        String msg = "";
        if (!MyTools.isNumber(valueStr)) {
            TastyToast.makeText(mContext,getString(R.string.Invalid_Format), TastyToast.LENGTH_LONG, TastyToast.ERROR);
            return;
        }
        Long valueLong = Long.parseLong(valueStr);
        if ((valueLong < min) || (valueLong > max) || (Objects.equals(valueStr, ""))) {
            TastyToast.makeText(mContext, getString(R.string.Input_Range) + ":" + min + "-" + max, TastyToast.LENGTH_LONG, TastyToast.WARNING);
        } else {
            byte[] send = MyTools.LongToByte(valueLong);
            msg = para + " " + valueStr + " " + unit + "?";
            showMessagebox_Button(msg, MyTools.genProtocolPackage(send, id));
        }
    }

    /**
     * Same flow again, with an int packed by IntToByte. Its only caller uses it for the background
     * learning count, range 100 to 2000.
     */
    private void setUint16ValuePara(TextView textView, float min, float max, String para, String unit, Byte id) {
        String valueStr = textView.getText().toString();
        String msg = "";
        if (!MyTools.isNumber(valueStr)) {
            TastyToast.makeText(mContext,getString(R.string.Invalid_Format), TastyToast.LENGTH_LONG, TastyToast.ERROR);
            return;
        }
        Integer valueInt = Integer.parseInt(valueStr);
        if ((valueInt < min) || (valueInt > max) || (Objects.equals(valueStr, ""))) {
            TastyToast.makeText(mContext, getString(R.string.Input_Range) + ":" + min + "-" + max, TastyToast.LENGTH_LONG, TastyToast.WARNING);
        } else {
            byte[] send = MyTools.IntToByte(valueInt);
            msg = para + " " + valueStr + " " + unit + "?";
            showMessagebox_Button(msg, MyTools.genProtocolPackage(send, id));
        }
    }

    /**
     * Sends the selected work mode as one byte with command 0x27. The cases cover positions 0 to
     * 5, and any other value returns without a dialog.
     */
    private void setPoleDir() {
        byte[] data = new byte[1];

        data[0] = (byte) checkItemPole;
        String stringPole = "";
        switch (checkItemPole) {
            case 0:
                stringPole = getString(R.string.Tips_Trigger_Mode) + "?";					//使用触发式雷达及LED显示屏时
                break;
            case 1:
                stringPole = getString(R.string.Tips_Single_pole) + "?";			//使用阻车器雷达时
                break;
            case 2:
                stringPole = getString(R.string.Rail_L_Radar) + "?";     //导轨雷达左置
                break;
            case 3:
                stringPole = getString(R.string.Rail_R_Radar) + "?";     //导轨雷达右置
                break;
            case 4:
                stringPole = getString(R.string.fenceLeft) + "?";         //侧围左置
                break;
            case 5:
                stringPole = getString(R.string.fenceRight) + "?";         //侧围右置
                break;
            default:
                return;
        }
        showMessagebox_Button(stringPole, MyTools.genProtocolPackage(data, 0x27));
    }

    /**
     * Sends the same command 0x27 as setPoleDir but accepts only 4 or 5. It is called from
     * RADAR_SOFTWARE_VERSION once the reply confirms fence support.
     */
    private void setFenceMode(int mode) {
        byte[] data = new byte[1];

        data[0] = (byte) mode;
        String stringPole = "";
        if(mode == 4) {
            stringPole = getString(R.string.fenceLeft) + "?";         //侧围左置
        } else if(mode == 5) {
            stringPole = getString(R.string.fenceRight) + "?";         //侧围右置
        } else {
            return;
        }
        showMessagebox_Button(stringPole, MyTools.genProtocolPackage(data, 0x27));
    }

    /**
     * Sends checkItemCar (0 or 1) with command 0x1d after confirmation.
     */
    private void setCarPerson() {
        byte[] data = new byte[1];

        data[0] = (byte) checkItemCar;
        String stringCar = "";
        switch (checkItemCar) {
            case 0:
                stringCar = getString(R.string.DPV_N);
                break;
            case 1:
                stringCar = getString(R.string.DPV_Y);
                break;
            default:
                return;
        }
        showMessagebox_Button(stringCar, MyTools.genProtocolPackage(data, 0x1d));
    }

    /**
     * Sends checkItemDir (0 to 2) with command 0x20. Its button is enabled only in work mode 0, as
     * set by the workModeSp listener.
     */
    private void setDecDir() {
        byte[] data = new byte[1];

        data[0] = (byte) checkItemDir;
        String stringDir = "";
        switch (checkItemDir) {
            case 0:
                stringDir = getString(R.string.Dec_Dir)+" "+getString(R.string.Any)+"?";			//不限制
                break;
            case 1:
                stringDir = getString(R.string.Dec_Dir)+" "+getString(R.string.Tips_L_R)+"?";
                break;
            case 2:
                stringDir = getString(R.string.Dec_Dir)+" "+getString(R.string.Tips_R_L)+"?";
                break;
            default:
                return;
        }
        showMessagebox_Button(stringDir, MyTools.genProtocolPackage(data, 0x20));
    }

    /**
     * Sends checkItemRelay (0 or 1) with command 0x74.
     */
    private void setRelayMode() {
        byte[] data = new byte[1];

        data[0] = (byte) checkItemRelay;
        String stringDir = "";
        switch (checkItemRelay) {
            case 0:
                stringDir = getString(R.string.RelayMode)+" "+getString(R.string.RelayMode_OpenDes)+"?";
                break;
            case 1:
                stringDir = getString(R.string.RelayMode)+" "+getString(R.string.RelayMode_CloseDes)+"?";
                break;
            default:
                return;
        }
        showMessagebox_Button(stringDir, MyTools.genProtocolPackage(data, 0x74));
    }

    /**
     * This is the 500 ms reply window used by both worker threads. An interrupt is swallowed, so
     * the window can end early and the thread then treats a missing reply as a miss.
     */
    private void mySleep() {
        try {
            Thread.sleep(500);
        } catch (Exception ignored) {
        }
    }

    /**
     * Shared by list row 0 and the Read_DebugPara_Bt button. The counter is cleared on the calling
     * thread after the worker starts.
     */
    public void Read_DebugPara1_Bt() {
        getRadarInfoThread getRadarInfo=new getRadarInfoThread();
        getRadarInfo.start();
        retryCnt=0;
    }

    /**
     * Fills in the action that initBroadcast's filter matches and the "udpRcvMsg" extra that the
     * receiver reads. The caller sets the flags that choose the receiver case.
     */
    private void sendMessage(Intent intent, StringBuilder Msg) {
        intent.setAction("udpRcvMsg");
        intent.putExtra("udpRcvMsg", Msg.toString());
        LocalBroadcastManager.getInstance(MainActivity.context).sendBroadcast(intent);
    }

    /**
     * Attached to every button, but only the ids below do anything. Returning true for all of them
     * consumes the long press, so a long press on any button, including the Set buttons, does not
     * also fire its click.
     */
    private class MyBtnLongClick implements View.OnLongClickListener
    {

        @SuppressLint({"ShowToast", "NonConstantResourceId"})
        @Override
        public boolean onLongClick(View v) {
            switch (v.getId()) {

                case R.id.base_para:
                    // A long press on a section header restores the default values without sending
                    // anything to the device.
                    initBasicParameter();
                    break;
                case R.id.high_para:
                    initAdvancedParameter();
                    break;
                case R.id.car_list_ed:
                    // removeAllViews also removes the header row, so the counter is reset and the
                    // header is added back before new events arrive.
                    mainLinerLayout.removeAllViews();
                    carCntTime=0;
                    initObjListTitle();
                    break;

                case R.id.Max_DisDown:
                case R.id.Max_DisUp:
                case R.id.Down_TimeDown:
                case R.id.Down_TimeUp:
                case R.id.Left_DisDown:
                case R.id.Left_DisUp:
                case R.id.Right_DisDown:
                case R.id.Right_DisUp:
                case R.id.Up_DisDown:
                case R.id.Up_DisUp:
                case R.id.Down_DisDown:
                case R.id.Down_DisUp:
                case R.id.Min_DisDown:
                case R.id.Min_DisUp:
                case R.id.Sen_Down:
                case R.id.Sen_Up:
                case R.id.rangeThresholdUp:
                case R.id.rangeThresholdDown:
                case R.id.dopplerThresholdUp:
                case R.id.dopplerThresholdDown:
                case R.id.TriggerNumber_DisDown:
                case R.id.voidanceNumber_DisDown:
                case R.id.SpreadBoundary_DisDown:
                case R.id.BackgroundLearningTimes_DisDown:
                case R.id.TriggerNumber_DisUp:
                case R.id.voidanceNumber_DisUp:
                case R.id.SpreadBoundary_DisUp:
                case R.id.BackgroundLearningTimes_DisUp:
                    // A new polling thread is started for each long press on a stepper; it ends by
                    // itself once no stepper is pressed.
                    buttonLongClick buttonLongClick=new buttonLongClick();
                    buttonLongClick.start();
                    break;

            }
            return true;
        }

    }

    /**
     * Runs on the main thread from case LONG_CLICK_BUTTON, with the index last set by the polling
     * thread. Each index maps to one field, a direction of -1 or 1, and bounds. The bounds must
     * stay equal to those in MyBtnClick and in the matching set call, or a held button could reach
     * a value that Set then rejects.
     */
    private void buttonLongClickProcess() {
        // The indices come in pairs in the same order as the polling chain: an odd index steps
        // down (-1) and the next even index steps up (+1) on the same field. For example, 17 and
        // 18 both act on rangeThreshold within 0 to 100.
        switch (buttonLongClickIndex) {
            case 1:
                MyTools.updateTextViewNum(maxDistanceTv,-1, 0 ,6);
                break;
            case 2:
                MyTools.updateTextViewNum(maxDistanceTv,1, 0 ,6);
                break;
            case 3:
                MyTools.updateTextViewNum(fallTimeTv,-1, 0.5f ,8);
                break;
            case 4:
                MyTools.updateTextViewNum(fallTimeTv,1, 0.5f,8);
                break;
            case 5:
                MyTools.updateTextViewNum(leftDistanceTv,-1, -2 ,0);
                break;
            case 6:
                MyTools.updateTextViewNum(leftDistanceTv,1, -2 ,0);
                break;
            case 7:
                MyTools.updateTextViewNum(rightDistanceTv,-1, 0,2);
                break;
            case 8:
                MyTools.updateTextViewNum(rightDistanceTv,1, 0 ,2);
                break;
            case 9:
                MyTools.updateTextViewNum(topDistanceTv,-1, 0 ,1);
                break;
            case 10:
                MyTools.updateTextViewNum(topDistanceTv,1, 0,1);
                break;
            case 11:
                MyTools.updateTextViewNum(belowDistanceTv,-1, -1 ,0);
                break;
            case 12:
                MyTools.updateTextViewNum(belowDistanceTv,1, -1 ,0);
                break;
            case 13:
                MyTools.updateTextViewNum(minDistanceTv,-1, 0 ,6);
                break;
            case 14:
                MyTools.updateTextViewNum(minDistanceTv,1, 0 ,6);
                break;
            case 15:
                MyTools.updateTextViewNum(senTv,-1, 0 ,1);
                break;
            case 16:
                MyTools.updateTextViewNum(senTv,1, 0,1);
                break;
            case 17:
                MyTools.updateTextViewNum(rangeThreshold,-1, 0 ,100);
                break;
            case 18:
                MyTools.updateTextViewNum(rangeThreshold,1, 0 ,100);
                break;
            case 19:
                MyTools.updateTextViewNum(dopplerThreshold,-1, 0 ,100);
                break;
            case 20:
                MyTools.updateTextViewNum(dopplerThreshold,1, 0 ,100);
                break;
            case 21:
                // The count fields use the integer stepper, so the text stays a whole number that
                // setUint32ValuePara and setUint16ValuePara can parse.
                MyTools.updateTextViewNum_Int(TriggerNumber_Value,-1, 0 ,Integer.MAX_VALUE);
                break;
            case 22:
                MyTools.updateTextViewNum_Int(TriggerNumber_Value,1, 0 ,Integer.MAX_VALUE);
                break;
            case 23:
                MyTools.updateTextViewNum_Int(voidanceNumber_Value,-1, 0 ,Integer.MAX_VALUE);
                break;
            case 24:
                MyTools.updateTextViewNum_Int(voidanceNumber_Value,1, 0 ,Integer.MAX_VALUE);
                break;
            case 25:
                MyTools.updateTextViewNum(SpreadBoundary_Value,-1, 0 ,Float.MAX_VALUE);
                break;
            case 26:
                MyTools.updateTextViewNum(SpreadBoundary_Value,1, 0 ,Float.MAX_VALUE);
                break;
            case 27:
                MyTools.updateTextViewNum_Int(BackgroundLearningTimes_Value,-1, 100 ,2000);
                break;
            case 28:
                MyTools.updateTextViewNum_Int(BackgroundLearningTimes_Value,1, 100 ,2000);
                break;
        }
    }

    /**
     * Polls while a plus or minus button is held. Every 50 ms it records which button is down and
     * broadcasts LONG_CLICK_BUTTON to the receiver. The text change is then made on the main
     * thread, not on this thread. The first pressed button in this chain wins. The loop
     * ends as soon as none is pressed, so holding for one second gives about 20 steps.
     */
    private class buttonLongClick extends Thread {
        @SuppressLint("WrongConstant")
        @Override
        public void run() {
            // One intent is reused for every broadcast of this hold, and its flags are set again
            // on each pass.
            Intent RcvIntent=new Intent();
            while(true) {
                try{
                    Thread.sleep(50);
                }catch (Exception ignored){
                }

                // Only the first pressed button in this chain is recorded, so if two are held at
                // once, the one checked earlier wins on every tick.
                if(maxDisDown.isPressed()) {
                    buttonLongClickIndex=1;
                }else
                if(maxDisUp.isPressed()) {
                    buttonLongClickIndex=2;
                }else
                if(fallTimeDown.isPressed()) {
                    buttonLongClickIndex=3;
                }else
                if(fallTimeUp.isPressed()) {
                    buttonLongClickIndex=4;
                }else
                if(leftDisDown.isPressed()) {
                    buttonLongClickIndex=5;
                }else
                if(leftDisUp.isPressed()) {
                    buttonLongClickIndex=6;
                }else
                if(rightDisDown.isPressed()) {
                    buttonLongClickIndex=7;
                }else
                if(rightDisUp.isPressed()) {
                    buttonLongClickIndex=8;
                }else
                if(upDisDown.isPressed()) {
                    buttonLongClickIndex=9;
                }else
                if(upDisUp.isPressed()) {
                    buttonLongClickIndex=10;
                }else
                if(belowDisDown.isPressed()) {
                    buttonLongClickIndex=11;
                }else
                if(belowDisUp.isPressed()) {
                    buttonLongClickIndex=12;
                }else
                if(minDisDown.isPressed()) {
                    buttonLongClickIndex=13;
                }else
                if(minDisUp.isPressed()) {
                    buttonLongClickIndex=14;
                }else
                if(senDown.isPressed()) {
                    buttonLongClickIndex=15;
                }else
                if(senUp.isPressed()) {
                    buttonLongClickIndex=16;
                }else
                if(rangeThresholdDown.isPressed()) {
                    buttonLongClickIndex=17;
                }else
                if(rangeThresholdUp.isPressed()) {
                    buttonLongClickIndex=18;
                }else
                if(dopplerThresholdDown.isPressed()) {
                    buttonLongClickIndex=19;
                }else
                if(dopplerThresholdUp.isPressed()) {
                    buttonLongClickIndex=20;
                }else
                if(TriggerNumber_DisDown.isPressed()) {
                    buttonLongClickIndex=21;
                }else
                if(TriggerNumber_DisUp.isPressed()) {
                    buttonLongClickIndex=22;
                }else
                if(voidanceNumber_DisDown.isPressed()){
                    buttonLongClickIndex=23;
                }else
                if(voidanceNumber_DisUp.isPressed()){
                    buttonLongClickIndex=24;
                }else
                if(SpreadBoundary_DisDown.isPressed()){
                    buttonLongClickIndex=25;
                }else
                if(SpreadBoundary_DisUp.isPressed()){
                    buttonLongClickIndex=26;
                }else
                if(BackgroundLearningTimes_DisDown.isPressed()){
                    buttonLongClickIndex=27;
                }else
                if(BackgroundLearningTimes_DisUp.isPressed()){
                    buttonLongClickIndex=28;
                }else{
                    // When no listed button is pressed, the thread ends without a final broadcast,
                    // so the last step was the one sent on the previous tick.
                    return;
                }
                RcvIntent.setFlags(messageType.LONG_CLICK_BUTTON);
                StringBuilder RcvMsg=new StringBuilder("ButtonLongClick");
                sendMessage(RcvIntent, RcvMsg);
            }
        }
    }

    /**
     * Each id runs one action: a stepper call, a set dialog, a section toggle or a read command.
     */
    private class MyBtnClick implements View.OnClickListener {
        @SuppressLint({"ShowToast", "NonConstantResourceId"})
        @Override
        public void onClick(View v) {
            // The five section toggle buttons work while disconnected; every other button shows
            // the connect hint and returns.
            if((v.getId()!=R.id.base_para) && (v.getId()!=R.id.high_para) && (v.getId()!=R.id.read_para_ed)
                    && (v.getId()!=R.id.car_list_ed) &&  (v.getId()!=R.id.debugParaBt)
                    && myApp.connectType ==MyApp.ConnectType.disconnect) {
                TastyToast.makeText(mContext,getString(R.string.Tips_Click_To_WiFi), TastyToast.LENGTH_SHORT, TastyToast.WARNING);
                return;
            }
            switch (v.getId()) {

                case R.id.base_para:
                    expandableLayout0.toggle();
                    break;
                case R.id.high_para:
                    expandableLayout1.toggle();
                    break;
                case R.id.Pole_Dir:
                    setPoleDir();
                    break;
                case R.id.Down_TimeDown:
                    MyTools.updateTextViewNum(fallTimeTv,-1, 0.5f ,8);
                    break;
                case R.id.Down_TimeUp:
                    MyTools.updateTextViewNum(fallTimeTv,1, 0.5f,8);
                    break;
                case R.id.Max_DisUp:
                    MyTools.updateTextViewNum(maxDistanceTv,1, 0 ,6);
                    break;
                case R.id.Set_Down_Time:
                    // The ranges passed to setFloatValuePara must match the stepper bounds for the
                    // same view, such as 0.5 to 8 for the fall time, so a value reached with plus
                    // or minus is never rejected by Set.
                    setFloatValuePara(fallTimeTv, 0.5f, 8, getString(R.string.SetDownTime), getString(R.string.Seconds), (byte) 0x1b);
                    break;
                case R.id.Set_MaxDistance:
                    setFloatValuePara(maxDistanceTv, 0, 6, getString(R.string.Pole_Dis), getString(R.string.Meter), (byte) 0x1a);
                    break;
                case R.id.Max_DisDown:
                    MyTools.updateTextViewNum(maxDistanceTv,-1, 0 ,6);
                    break;
                case R.id.Left_DisDown:
                    MyTools.updateTextViewNum(leftDistanceTv,-1, -2 ,0);
                    break;
                case R.id.Left_DisUp:
                    MyTools.updateTextViewNum(leftDistanceTv,1, -2 ,0);
                    break;
                case R.id.Set_LeftDistance:
                    setFloatValuePara(leftDistanceTv, -2, 0, getString(R.string.Left), getString(R.string.Meter), (byte) 0x25);
                    break;
                case R.id.Right_DisDown:
                    MyTools.updateTextViewNum(rightDistanceTv,-1, 0,2);
                    break;
                case R.id.Right_DisUp:
                    MyTools.updateTextViewNum(rightDistanceTv,1, 0 ,2);
                    break;
                case R.id.Set_RightDistance:
                    setFloatValuePara(rightDistanceTv, 0, 2, getString(R.string.Right), getString(R.string.Meter), (byte) 0x26);
                    break;
                case R.id.Up_DisDown:
                    MyTools.updateTextViewNum(topDistanceTv,-1, 0 ,1);
                    break;
                case R.id.Up_DisUp:
                    MyTools.updateTextViewNum(topDistanceTv,1, 0,1);
                    break;
                case R.id.Set_UpDistance:
                    setFloatValuePara(topDistanceTv, 0, 1, getString(R.string.topMargin), getString(R.string.Meter), (byte) 0x23);
                    break;
                case R.id.Down_DisDown:
                    MyTools.updateTextViewNum(belowDistanceTv,-1, -1 ,0);
                    break;
                case R.id.Down_DisUp:
                    MyTools.updateTextViewNum(belowDistanceTv,1, -1 ,0);
                    break;
                case R.id.Set_DownDistance:
                    setFloatValuePara(belowDistanceTv, -1, 0, getString(R.string.belowMargin), getString(R.string.Meter), (byte) 0x24);
                    break;
                case R.id.Min_DisDown:
                    MyTools.updateTextViewNum(minDistanceTv,-1, 0 ,6);
                    break;
                case R.id.Min_DisUp:
                    MyTools.updateTextViewNum(minDistanceTv,1, 0 ,6);
                    break;
                case R.id.Set_MinDistance:
                    setFloatValuePara(minDistanceTv, 0, 6, getString(R.string.Min_Dis), getString(R.string.Meter), (byte) 0x29);
                    break;
                case R.id.Sen_Up:
                    MyTools.updateTextViewNum(senTv,1, 0 ,1);
                    break;
                case R.id.Sen_Down:
                    MyTools.updateTextViewNum(senTv,-1, 0 ,1);
                    break;
                case R.id.Set_Sen:
                    setFloatValuePara(senTv, 0, 1, getString(R.string.Sen_Val), "", (byte) 0x28);
                    break;
                case R.id.Set_Dec_Dir:
                    setDecDir();
                    break;
                case R.id.read_para_ed:
                    expandableLayout2.toggle();
                    break;
                case R.id.car_list_ed:
                    expandableLayout3.toggle();
                    break;
                case R.id.Set_Car_Person:
                    setCarPerson();
                    break;
                case R.id.setRangeThreshold:
                    setFloatValuePara(rangeThreshold, 0, 100, "R-TH","", (byte) 0x60);
                    break;
                case R.id.readRangeThreshold:
                    // These reads run outside the worker threads, so recRadarInfo is normally
                    // still true, and the AOP_RANGE_THRESHOLD or AOP_DOPPLER_THRESHOLD case shows
                    // its "Read Sucess" toast.
                    myApp.sendData(1, MyTools.genProtocolPackage(null, 0x62));
                    break;
                case R.id.rangeThresholdDown:
                    MyTools.updateTextViewNum(rangeThreshold,-1, 0 ,100);
                    break;
                case R.id.rangeThresholdUp:
                    MyTools.updateTextViewNum(rangeThreshold,1, 0 ,100);
                    break;
                case R.id.dopplerThresholdDown:
                    MyTools.updateTextViewNum(dopplerThreshold,-1, 0 ,100);
                    break;
                case R.id.dopplerThresholdUp:
                    MyTools.updateTextViewNum(dopplerThreshold,1, 0 ,100);
                    break;
                case R.id.setDopplerThreshold:
                    setFloatValuePara(dopplerThreshold, 0, 100, "R-TH","", (byte) 0x61);
                    break;
                case R.id.readDopplerThreshold:
                    myApp.sendData(1, MyTools.genProtocolPackage(null, 0x64));
                    break;
                case R.id.debugParaBt:
                    expandable_layout_debug.toggle();
                    break;
                case R.id.TriggerNumber_DisDown:
                    MyTools.updateTextViewNum_Int(TriggerNumber_Value,-1, 0 ,Integer.MAX_VALUE);
                    break;
                case R.id.Set_TriggerNumber:
                    // The Chinese literals are used as the confirmation dialog titles; they are
                    // not resource strings.
                    setUint32ValuePara(TriggerNumber_Value, 0, Integer.MAX_VALUE, "触发点数", "", (byte) 0x71);
                    break;
                case R.id.Set_RelayMode:
                    setRelayMode();
                    break;
                case R.id.TriggerNumber_DisUp:
                    MyTools.updateTextViewNum_Int(TriggerNumber_Value,1, 0 ,Integer.MAX_VALUE);
                    break;
                case R.id.voidanceNumber_DisDown:
                    MyTools.updateTextViewNum_Int(voidanceNumber_Value,-1, 0 ,Integer.MAX_VALUE);
                    break;
                case R.id.Set_voidanceNumber:
                    setUint32ValuePara(voidanceNumber_Value, 0, Integer.MAX_VALUE, "判空次数", "", (byte) 0x72);
                    break;
                case R.id.voidanceNumber_DisUp:
                    MyTools.updateTextViewNum_Int(voidanceNumber_Value,1, 0 ,Integer.MAX_VALUE);
                    break;
                case R.id.SpreadBoundary_DisDown:
                    MyTools.updateTextViewNum(SpreadBoundary_Value,-1, 0 ,Float.MAX_VALUE);
                    break;
                case R.id.Set_SpreadBoundary:
                    setFloatValuePara(SpreadBoundary_Value, 0, Float.MAX_VALUE, "扩展边界","", (byte) 0x73);
                    break;
                case R.id.SpreadBoundary_DisUp:
                    MyTools.updateTextViewNum(SpreadBoundary_Value,1, 0 ,Float.MAX_VALUE);
                    break;
                case R.id.BackgroundLearningTimes_DisDown:
                    MyTools.updateTextViewNum_Int(BackgroundLearningTimes_Value,-1, 100 ,2000);
                    break;
                case R.id.Set_BackgroundLearningTimes:
                    setUint16ValuePara(BackgroundLearningTimes_Value, 100, 2000, "背景学习次数","", (byte) 0x12);
                    break;
                case R.id.BackgroundLearningTimes_DisUp:
                    MyTools.updateTextViewNum_Int(BackgroundLearningTimes_Value,1, 100 ,2000);
                    break;
                case R.id.Read_DebugPara_Bt:
                    Read_DebugPara1_Bt();
                    break;
            }
        }
    }

    /**
     * Every lookup goes through the activity rather than the fragment's own view, so it works only
     * after the inflated layout is in the activity's hierarchy, which is why this runs from
     * onActivityCreated. Each id needs to exist in the layout, or the field stays null and later
     * calls on it throw.
     */
    private void bindWidget() {

        maxDisDown = Objects.requireNonNull(getActivity()).findViewById(R.id.Max_DisDown);
        maxDisUp = getActivity().findViewById(R.id.Max_DisUp);
        setMaxDistance = getActivity().findViewById(R.id.Set_MaxDistance);
        maxDistanceTv = getActivity().findViewById(R.id.Max_Distance);

        minDisDown = getActivity().findViewById(R.id.Min_DisDown);
        minDisUp = getActivity().findViewById(R.id.Min_DisUp);
        setMinDistance = getActivity().findViewById(R.id.Set_MinDistance);
        minDistanceTv = getActivity().findViewById(R.id.Min_Distance);

        leftDisDown = getActivity().findViewById(R.id.Left_DisDown);
        leftDisUp = getActivity().findViewById(R.id.Left_DisUp);
        leftDistanceTv = getActivity().findViewById(R.id.Left_Distance);
        setLeftDistance = getActivity().findViewById(R.id.Set_LeftDistance);

        rightDisDown = getActivity().findViewById(R.id.Right_DisDown);
        rightDisUp = getActivity().findViewById(R.id.Right_DisUp);
        rightDistanceTv = getActivity().findViewById(R.id.Right_Distance);
        setRightDistance = getActivity().findViewById(R.id.Set_RightDistance);

        upDisDown = getActivity().findViewById(R.id.Up_DisDown);
        upDisUp = getActivity().findViewById(R.id.Up_DisUp);
        topDistanceTv = getActivity().findViewById(R.id.Up_Distance);
        setUpDistance = getActivity().findViewById(R.id.Set_UpDistance);

        belowDisDown = getActivity().findViewById(R.id.Down_DisDown);
        belowDisUp = getActivity().findViewById(R.id.Down_DisUp);
        belowDistanceTv = getActivity().findViewById(R.id.Down_Distance);
        setBelowDistance = getActivity().findViewById(R.id.Set_DownDistance);

        senDown = getActivity().findViewById(R.id.Sen_Down);
        senUp = getActivity().findViewById(R.id.Sen_Up);
        setSen = getActivity().findViewById(R.id.Set_Sen);

        senTv = getActivity().findViewById(R.id.Sen);


        fallTimeDown = getActivity().findViewById(R.id.Down_TimeDown);
        fallTimeUp = getActivity().findViewById(R.id.Down_TimeUp);
        setFallTime = getActivity().findViewById(R.id.Set_Down_Time);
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
        objList = getActivity().findViewById(R.id.car_list_ed);
        readRangeThreshold=getActivity().findViewById(R.id.readRangeThreshold);
        readDopplerThreshold=getActivity().findViewById(R.id.readDopplerThreshold);
        setRangeThreshold=getActivity().findViewById(R.id.setRangeThreshold);
        setDopplerThreshold=getActivity().findViewById(R.id.setDopplerThreshold);
        scrollView=getActivity().findViewById(R.id.ScroView_Main);
        showMessage = getActivity().findViewById(R.id.Message);

        imageView = getActivity().findViewById(R.id.broadcast_3);
        modeImage=getActivity().findViewById(R.id.Mode_Image);
        debugParaBt=getActivity().findViewById(R.id.debugParaBt);
        rangeThresholdDown=getActivity().findViewById(R.id.rangeThresholdDown);
        rangeThresholdUp=getActivity().findViewById(R.id.rangeThresholdUp);
        dopplerThresholdDown=getActivity().findViewById(R.id.dopplerThresholdDown);
        dopplerThresholdUp=getActivity().findViewById(R.id.dopplerThresholdUp);

        rangeThreshold=getActivity().findViewById(R.id.rangeThreshold);
        dopplerThreshold=getActivity().findViewById(R.id.dopplerThreshold);

        expandableLayout0 = Objects.requireNonNull(getActivity()).findViewById(R.id.expandable_layout_0);
        expandableLayout1 = Objects.requireNonNull(getActivity()).findViewById(R.id.expandable_layout_1);
        expandableLayout2 = Objects.requireNonNull(getActivity()).findViewById(R.id.expandable_layout_2);
        expandableLayout3 = Objects.requireNonNull(getActivity()).findViewById(R.id.expandable_layout_3);
        expandable_layout_debug = Objects.requireNonNull(getActivity()).findViewById(R.id.expandable_layout_debug);
        mainLinerLayout =  Objects.requireNonNull(getActivity()).findViewById(R.id.MyTable_Car);
        Set_TriggerNumber = getActivity().findViewById(R.id.Set_TriggerNumber);
        Set_voidanceNumber = getActivity().findViewById(R.id.Set_voidanceNumber);
        Set_SpreadBoundary = getActivity().findViewById(R.id.Set_SpreadBoundary);
        Set_RelayMode = getActivity().findViewById(R.id.Set_RelayMode);
        Set_BackgroundLearningTimes = getActivity().findViewById(R.id.Set_BackgroundLearningTimes);
        Read_DebugPara_Bt = getActivity().findViewById(R.id.Read_DebugPara_Bt);

        TriggerNumber_DisDown = getActivity().findViewById(R.id.TriggerNumber_DisDown);
        voidanceNumber_DisDown = getActivity().findViewById(R.id.voidanceNumber_DisDown);
        SpreadBoundary_DisDown = getActivity().findViewById(R.id.SpreadBoundary_DisDown);
        BackgroundLearningTimes_DisDown = getActivity().findViewById(R.id.BackgroundLearningTimes_DisDown);

        TriggerNumber_DisUp = getActivity().findViewById(R.id.TriggerNumber_DisUp);
        voidanceNumber_DisUp = getActivity().findViewById(R.id.voidanceNumber_DisUp);
        SpreadBoundary_DisUp = getActivity().findViewById(R.id.SpreadBoundary_DisUp);
        BackgroundLearningTimes_DisUp = getActivity().findViewById(R.id.BackgroundLearningTimes_DisUp);

        TriggerNumber_Value = getActivity().findViewById(R.id.TriggerNumber_Value);
        voidanceNumber_Value = getActivity().findViewById(R.id.voidanceNumber_Value);
        SpreadBoundary_Value = getActivity().findViewById(R.id.SpreadBoundary_Value);
        RelayMode_sp = getActivity().findViewById(R.id.RelayMode_sp);
        BackgroundLearningTimes_Value = getActivity().findViewById(R.id.BackgroundLearningTimes_Value);


    }

    /**
     * All 54 slots must hold a button. The loop calls methods on each entry, so a null slot or a
     * missing view id throws a NullPointerException here.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void listeningButton() {
        Button[] My_Button = new Button[54];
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

        My_Button[10] = upDisDown;
        My_Button[11] = upDisUp;
        My_Button[12] = setUpDistance;


        My_Button[13] = belowDisDown;
        My_Button[14] = belowDisUp;
        My_Button[15] = setBelowDistance;

        My_Button[16] = rightDisDown;
        My_Button[17] = rightDisUp;
        My_Button[18] = setRightDistance;

        My_Button[19] = setDPV;

        My_Button[20] = setDecDir;

        My_Button[21] = minDisDown;
        My_Button[22] = minDisUp;
        My_Button[23] = setMinDistance;

        My_Button[24] = senDown;
        My_Button[25] = senUp;
        My_Button[26] = setSen;

        My_Button[27] = basePara;
        My_Button[28] = highPara;
        My_Button[29] = readPara;
        My_Button[30] = objList;
        My_Button[31] = rangeThresholdDown;
        My_Button[32] = rangeThresholdUp;
        My_Button[33] = setRangeThreshold;
        My_Button[34] = readRangeThreshold;

        My_Button[35] = dopplerThresholdDown;
        My_Button[36] = dopplerThresholdUp;
        My_Button[37] = setDopplerThreshold;
        My_Button[38] = readDopplerThreshold;
        My_Button[39] = debugParaBt;

        My_Button[40] = Set_TriggerNumber;
        My_Button[41] = Set_voidanceNumber;
        My_Button[42] = Set_SpreadBoundary;
        My_Button[43] = Set_RelayMode;
        My_Button[44] = Set_BackgroundLearningTimes;
        My_Button[45] = Read_DebugPara_Bt;

        My_Button[46] = TriggerNumber_DisDown;
        My_Button[47] = voidanceNumber_DisDown;
        My_Button[48] = SpreadBoundary_DisDown;
        My_Button[49] = BackgroundLearningTimes_DisDown;

        My_Button[50] = TriggerNumber_DisUp;
        My_Button[51] = voidanceNumber_DisUp;
        My_Button[52] = SpreadBoundary_DisUp;
        My_Button[53] = BackgroundLearningTimes_DisUp;


        // Every button gets both shared listeners, so one button's actions are split between
        // MyBtnClick and MyBtnLongClick.
        for (Button myButton : My_Button) {
            myButton.setOnClickListener(myBtnClick);
            myButton.setOnLongClickListener(myBtnLongClick);
        }
    }

    /**
     * The four spinners share one item layout and dropdown layout, and the adapter variable is
     * reused for each. The work mode list depends on isMoreWorkMode at the time this runs; later
     * changes go through SetMoreWorkMode.
     */
    private void initSpinnerWidget() {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(mContext, R.layout.custom_spiner_text_item, getDataSourceWorkmode(isMoreWorkMode));

        adapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
        workModeSp.setAdapter(adapter);

        adapter = new ArrayAdapter<>(mContext, R.layout.custom_spiner_text_item, getDataSourceDPV());
        adapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
        DPVSp.setAdapter(adapter);

        adapter = new ArrayAdapter<>(mContext, R.layout.custom_spiner_text_item, getDataSourceDirection());
        adapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
        directionSp.setAdapter(adapter);

        adapter = new ArrayAdapter<>(mContext, R.layout.custom_spiner_text_item, getDataSourceRelayMode());
        adapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
        RelayMode_sp.setAdapter(adapter);

        workModeSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @SuppressLint("UseCompatLoadingForDrawables")
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
                // The position is stored before anything else, so setPoleDir always sends the item
                // currently shown.
                checkItemPole=position;
                switch (position) {
                    case 0:
                        modeImage.setImageDrawable(getResources().getDrawable(R.mipmap.cf));
                        break;
                    case 1:
                        modeImage.setImageDrawable(getResources().getDrawable(R.mipmap.fz));
                        break;
                    case 2:
                        modeImage.setImageDrawable(getResources().getDrawable(R.mipmap.boomleft));
                        break;
                    case 3:
                        modeImage.setImageDrawable(getResources().getDrawable(R.mipmap.boomright));
                        break;
                    case 4:
                        modeImage.setImageDrawable(getResources().getDrawable(R.mipmap.fenceleft));
                        break;
                    case 5:
                        modeImage.setImageDrawable(getResources().getDrawable(R.mipmap.fenceright));
                        break;
                }
                // Mode 0 is the only mode in which the direction can be set, and it is also the
                // only mode with the fall time Set button disabled.
                if(position==0)	//限制方向只能为触发
                    setDecDir.setEnabled(true);
                else
                    setDecDir.setEnabled(false);
                if(position==0)	//触发式模式
                    setFallTime.setEnabled(false);//落杆时间不可设置
                else
                    setFallTime.setEnabled(true);//落杆时间可设置
                // Modes 2 and 4 leave only the right distance editable, and modes 3 and 5 leave
                // only the left one. For example, picking position 4 disables the left Set, down
                // and up buttons and enables all three right ones. Modes 0 and 1 enable both
                // sides.
                if(position==2 || position==4) {//导轨雷达左置，只有右置可设，侧围左置，只有右置可设
                    setLeftDistance.setEnabled(false);//左边距不可设置
                    leftDisDown.setEnabled(false);
                    leftDisUp.setEnabled(false);
                    setRightDistance.setEnabled(true);//右边距可设置
                    rightDisDown.setEnabled(true);
                    rightDisUp.setEnabled(true);
                } else if(position==3 || position==5) {//导轨雷达右置，只有左置可设，侧围右置，只有左置可设
                    setLeftDistance.setEnabled(true);//左边距可设置
                    leftDisDown.setEnabled(true);
                    leftDisUp.setEnabled(true);
                    setRightDistance.setEnabled(false);//右边距不可设置
                    rightDisDown.setEnabled(false);
                    rightDisUp.setEnabled(false);
                } else {
                    setLeftDistance.setEnabled(true);//左边距可设置
                    leftDisDown.setEnabled(true);
                    leftDisUp.setEnabled(true);
                    setRightDistance.setEnabled(true);//右边距可设置
                    rightDisDown.setEnabled(true);
                    rightDisUp.setEnabled(true);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }

        });


        DPVSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
                checkItemCar=position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        directionSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
                checkItemDir=position;
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        RelayMode_sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
                checkItemRelay=position;
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }

    /**
     * Registers one receiver for the "udpRcvMsg" action through the activity's
     * LocalBroadcastManager. The threads and sendMessage send through MainActivity.context, which
     * is expected to reach the same manager.
     */
    private void initBroadcast() {
        broadcastManager = LocalBroadcastManager.getInstance(Objects.requireNonNull(getActivity()));
        intentFilter = new IntentFilter();
        intentFilter.addAction("udpRcvMsg");

        mReceiver = new BroadcastReceiver() {
            @SuppressLint({"InflateParams", "ResourceType", "UseCompatLoadingForDrawables", "SwitchIntDef"})
            @RequiresApi(api = Build.VERSION_CODES.O)
            @Override
            public void onReceive(Context context, Intent intent) {
                // Every sender must include this extra; the two worker threads and sendMessage
                // always do.
                String udpRcvMsg = intent.getStringExtra("udpRcvMsg");
                assert udpRcvMsg != null;

                StringBuilder RcvMsg = new StringBuilder(udpRcvMsg);

                // The flags field carries a messageType code rather than real intent flags, so
                // senders must set it with setFlags before broadcasting.
                switch (intent.getFlags()) {

                    case messageType.WIFI_DISCONNECT_SUCCESS:
                    case messageType.USB_DISCONNECT_SUCCESS:
                    case messageType.BLUETOOTH_DISCONNECT_SUCCESS:
                        imageView.setImageDrawable(getResources().getDrawable(R.mipmap.broadcast_no));
                        showMessage.setText(RcvMsg);
                        break;
                    case messageType.WIFI_CONNECT_SUCCESS:
                    case messageType.USB_CONNECT_SUCCESS:
                    case messageType.BLUETOOTH_CONNECT_SUCCESS:
                        imageView.setImageDrawable(getResources().getDrawable(R.mipmap.broadcast1));
                        showMessage.setText(RcvMsg);
                        break;
                    case messageType.DATA_CHECK_ERR:
                    case messageType.SET_FAIL:
                        TastyToast.makeText(mContext, RcvMsg.toString(), TastyToast.LENGTH_SHORT, TastyToast.ERROR);
                        break;
                    case messageType.SET_SUCCESS:
                        // This case closes the progress dialog after any successful set, whether
                        // or not it is showing, and resets the progress so the next learning run
                        // starts its bar from 0.
                        dialog.dismiss();
                        dialog.setProgress(0);
                        TastyToast.makeText(mContext, RcvMsg.toString(), TastyToast.LENGTH_SHORT, TastyToast.SUCCESS);
                        break;
                    // TARGET_APPEAR increments the counter and then adds a row marked YES in red.
                    // TARGET_DISAPPEAR adds a row with the current count unchanged, marked NO in
                    // green. The time reads like 09:05:03:042.
                    case messageType.TARGET_APPEAR:
                        carCntTime++;
                        // A new formatter is created for each event, and the pattern gives
                        // milliseconds after a colon rather than a dot.
                        SimpleDateFormat df1 = new SimpleDateFormat("HH:mm:ss:SSS");
                        String date1 = df1.format(new Date());// new Date()为获取当前系统时间

                        // Each event inflates a fresh row with no parent and appends it below the
                        // header, so the table grows with every event until a long press on its
                        // header button clears it.
                        relativeLayout = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.table_aim, null);
                        MyTableTextView txt = relativeLayout.findViewById(R.id.list_1_1);
                        txt.setText(String.valueOf(carCntTime));
                        txt = relativeLayout.findViewById(R.id.list_1_2);
                        txt.setText(date1);
                        txt = relativeLayout.findViewById(R.id.list_1_3);
                        txt.setText(R.string.YES);
                        txt.setTextColor(Color.RED);

                        mainLinerLayout.addView(relativeLayout);
                        break;
                    case messageType.TARGET_DISAPPEAR:
                        SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss:SSS");
                        String date = df.format(new Date());// new Date()为获取当前系统时间

                        relativeLayout = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.table_aim, null);
                        txt = relativeLayout.findViewById(R.id.list_1_1);
                        txt.setText(String.valueOf(carCntTime));
                        txt = relativeLayout.findViewById(R.id.list_1_2);
                        txt.setText(date);
                        txt = relativeLayout.findViewById(R.id.list_1_3);
                        txt.setText(R.string.NO);
                        txt.setTextColor(Color.GREEN);

                        mainLinerLayout.addView(relativeLayout);
                        break;
                    // A fence mode of 4 or 5 waiting here is sent only if the reply carries
                    // supportFence true. Otherwise the tips dialog is shown. setFenceIndex returns
                    // to 0 either way, so the next RADAR_SOFTWARE_VERSION reply is shown as plain
                    // text.
                    case messageType.RADAR_SOFTWARE_VERSION:
                        if((setFenceIndex==4) || (setFenceIndex==5)) {
                            boolean supportFence=intent.getBooleanExtra("supportFence", false);
                            if(supportFence) {
                                setFenceMode(setFenceIndex);
                            } else {
                                showMessagebox_fence();
                            }
                            setFenceIndex=0;
                        } else {
                            showMessage.setText(RcvMsg);
                        }
                        break;
                    case messageType.MACHINE_SERIAL_NUMBER:
                    case messageType.PCB_SERIAL_NUMBER:
                    case messageType.RADAR_TIME:
                    case messageType.VEHICLE_COUNT:
                        showMessage.setText(RcvMsg);
                        break;
                    case messageType.FLASH_KEY:
                        showMessagebox_flashKey(getString(R.string.FlashKey), RcvMsg.toString());
                        break;
                    case messageType.RADAR_HARDWARE_VERSION_REBOOT:
                        TastyToast.makeText(context, RcvMsg.toString(), TastyToast.LENGTH_SHORT, TastyToast.SUCCESS);
                        // The reboot request is sent as the raw ASCII bytes of "RESET", not
                        // wrapped by genProtocolPackage.
                        byte[] sendbuff_reset = "RESET".getBytes();
                        myApp.sendData(1, sendbuff_reset);
                        break;
                    case messageType.LONG_CLICK_BUTTON://ButtonLongClick
                        buttonLongClickProcess();
                        break;
                    case messageType.RADAR_PARAMETER:
                        // The flag is raised before the dialog is built, so a read thread waiting
                        // on this reply sees it on its next check even if the user never presses
                        // OK.
                        if (!recRadarInfo) {
                            recRadarInfo = true;
                        }
                        showMessagebox(getString(R.string.RadarPara), RcvMsg.toString(), intent);
                        break;
                    case messageType.RADAR_READ_INFO_OVER:
                        TastyToast.makeText(mContext, "Get Para Success!", TastyToast.LENGTH_SHORT, TastyToast.INFO);
                        break;
                    case messageType.AOP_POINT_BACKGROUND:
                        recRadarInfo=true;
                        // The pre-increment counts this sample before it is shown, so the first
                        // background point shows progress 1.
                        dialog.setProgress(++studyCount);
                        break;
                    case messageType.AOP_RANGE_THRESHOLD:
                        // If the extra is missing, 15.0 is shown.
                        float rangeThresh = intent.getFloatExtra("rangeTh", 15.0f);
                        rangeThreshold.setText(String.valueOf(rangeThresh));
                        // The toast appears only when the flag was already true, as it is for a
                        // button read. During the read thread the flag was just cleared, so the
                        // thread's own reads stay silent and only set the flag.
                        if (recRadarInfo) {
                            TastyToast.makeText(mContext, "Read Sucess", TastyToast.LENGTH_SHORT, TastyToast.SUCCESS);
                        }
                        recRadarInfo = true;
                        break;
                    case messageType.AOP_DOPPLER_THRESHOLD:
                        float dopplerThresh = intent.getFloatExtra("dopplerTh", 15.0f);
                        dopplerThreshold.setText(String.valueOf(dopplerThresh));
                        if (recRadarInfo) {
                            TastyToast.makeText(mContext, "Read Sucess", TastyToast.LENGTH_SHORT, TastyToast.SUCCESS);
                        }
                        recRadarInfo = true;
                        break;
                    case messageType.Debug_0x76:
                        recRadarInfo=true;
                        long 触发点数 = intent.getLongExtra("TriggerNumber", 0);
                        long 判空次数 = intent.getLongExtra("voidanceNumber", 0);
                        float 扩展边界 = intent.getFloatExtra("SpreadBoundary", 0);
                        int 继电器模式 = intent.getIntExtra("RelayMode", 0);

                        TriggerNumber_Value.setText(String.valueOf(触发点数));
                        voidanceNumber_Value.setText(String.valueOf(判空次数));
                        SpreadBoundary_Value.setText(String.valueOf(扩展边界));
                        // The index is used as sent. RelayMode_sp has two entries, so only 0 and 1
                        // select a valid item.
                        RelayMode_sp.setSelection(继电器模式);
                        break;
                    case messageType.Debug_0x14:
                        recRadarInfo=true;
                        // Also kept as the progress maximum for case ShowStudyProgress.
                        背景学习次数= intent.getShortExtra("BackgroundLearningTimes", (short)0);
                        BackgroundLearningTimes_Value.setText(String.valueOf(背景学习次数));
                        break;
                    // The dialog maximum is the last 背景学习次数 from case Debug_0x14, or 0 if none has
                    // arrived. The progress is restored from studyCount before 0x16 is sent again.
                    case messageType.ShowStudyProgress:
                        // The short is widened to int for setMax. With a maximum of 0, the bar
                        // cannot show any progress until a Debug_0x14 reply has set the count.
                        dialog.setMax(背景学习次数);
                        dialog.show();
                        dialog.setProgress(studyCount);
                        myApp.sendData(1, MyTools.genProtocolPackage(null, 0x16));
                        break;
                    default:
                        break;

                }
            }

        };
        broadcastManager.registerReceiver(mReceiver, intentFilter);
    }

    /**
     * The list sits inside a scrolling page, so its height is set to the sum of all rows. This
     * lets every row show without the list scrolling by itself.
     */
    private void initReadParaList() {

        listView = Objects.requireNonNull(getActivity()).findViewById(R.id.list);
        linkMains.clear();

        linkMains.add(new MyAdapter.LinkMain(R.mipmap.para200, getString(R.string.Detection_Parameters), "", ""));
        linkMains.add(new MyAdapter.LinkMain(R.mipmap.number200, getString(R.string.Car_Cnt), "", ""));
        linkMains.add(new MyAdapter.LinkMain(R.mipmap.ver200, getString(R.string.Firmware_Ver), "", ""));
        linkMains.add(new MyAdapter.LinkMain(R.mipmap.zsn200, getString(R.string.Machine_SN), "", ""));
        linkMains.add(new MyAdapter.LinkMain(R.mipmap.dsn200, getString(R.string.PCB_SN), "", ""));
        linkMains.add(new MyAdapter.LinkMain(R.mipmap.miyao200, getString(R.string.FlashKey), "", ""));
        linkMains.add(new MyAdapter.LinkMain(R.mipmap.sysinfo200, getString(R.string.radarInfo), "", ""));
        linkMains.add(new MyAdapter.LinkMain(R.mipmap.updateback, getString(R.string.updateback), "", ""));
        MyAdapter myAdapter = new MyAdapter(getActivity(), R.layout.items, linkMains);
        listView.setAdapter(myAdapter);
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        ListAdapter listAdapter = listView.getAdapter(); //得到父listView的adapter
        int totalHeight = 0;
        // measure(0, 0) measures each row with an unspecified size. For example, 8 rows of 60 px
        // with a 1 px divider give 480 + 7 = 487 px. An empty adapter would give a divider term of
        // -1 times the divider height.
        for (int i = 0; i < listAdapter.getCount(); i++) { //listAdapter.getCount()返回数据项的数目
            View listItem = listAdapter.getView(i, null, listView);
            listItem.measure(0, 0); //计算子项View 的宽高
            totalHeight += listItem.getMeasuredHeight(); //统计所有子项的总高度
        }
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));//listView.getDividerHeight()获取子项间分隔符占用的高度
        listView.setLayoutParams(params);
        listView.setOnItemClickListener(this);
    }

    @SuppressLint("InflateParams")
    private void initObjListTitle() {
        String[] name = {getString(R.string.Serial_number), getString(R.string.Sys_Time), getString(R.string.Target_State)};
        relativeLayout = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.table_aim, null);
        MyTableTextView title = relativeLayout.findViewById(R.id.list_1_1);
        title.setText(name[0]);
        title.setTextColor(Color.BLUE);
        title = relativeLayout.findViewById(R.id.list_1_2);
        title.setText(name[1]);
        title.setTextColor(Color.BLUE);
        title = relativeLayout.findViewById(R.id.list_1_3);
        title.setText(name[2]);
        title.setTextColor(Color.BLUE);
        mainLinerLayout.addView(relativeLayout);
    }

    /**
     * The defaults sit inside the Set ranges: 3.0 is within 0 to 6, and 6.0 is within 0.5 to 8.
     * Selecting work mode 0 also runs the spinner listener, which sets the button states for mode
     * 0.
     */
    private void initBasicParameter() {
        maxDistanceTv.setText(String.valueOf(3.0));
        fallTimeTv.setText(String.valueOf(6.0));
        workModeSp.setSelection(0);
    }

    /**
     * Position 2 of the direction spinner is the right to left entry. All distance defaults lie
     * within their Set ranges, such as -1.0 in -2 to 0.
     */
    private void initAdvancedParameter() {
        DPVSp.setSelection(0);
        directionSp.setSelection(2);
        leftDistanceTv.setText(String.valueOf(-1.0));
        rightDistanceTv.setText(String.valueOf(1.0));
        topDistanceTv.setText(String.valueOf(1.0));
        belowDistanceTv.setText(String.valueOf(-1.0));
        minDistanceTv.setText(String.valueOf(0.3));
        senTv.setText(String.valueOf(0.3));
    }
    /**
     * Before bindWidget the debug layout is null, so a call then only stores the flag for
     * onActivityCreated. After that, each call also closes the section, and INVISIBLE hides the
     * button but keeps its space in the layout.
     */
    public void SetDebugVisible(boolean mode) {
        isShowDebug=mode;
        if(expandable_layout_debug!=null) {
            expandable_layout_debug.setExpanded(false);
            if(mode) debugParaBt.setVisibility(View.VISIBLE); else debugParaBt.setVisibility(View.INVISIBLE);
        }
    }
    /**
     * Before the view exists, this only records the choice, which initSpinnerWidget reads later.
     * After creation it replaces the work mode adapter with the 2- or 6-item list, so the
     * listener's position-to-mode mapping stays the same.
     */
    public void SetMoreWorkMode(boolean isMore) {
        isMoreWorkMode=isMore;
        if(hasCreated) {
            ArrayAdapter<String> adapter = new ArrayAdapter<>(mContext, R.layout.custom_spiner_text_item, getDataSourceWorkmode(isMoreWorkMode));
            adapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
            workModeSp.setAdapter(adapter);
        }
    }
}
