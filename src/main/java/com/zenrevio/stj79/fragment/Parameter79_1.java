/*
 * Shows a settings and readout screen for a connected device. Buttons and spinners edit a
 * distance, a fall time and two selection values, and each write is confirmed in a dialog before
 * MyTools builds a protocol package that MyApp.sendData sends on channel 1. Replies and connection
 * events come back as local broadcasts with action "udpRcvMsg", and one receiver dispatches on the
 * intent's flags to toasts, dialogs, a status line or new rows in a target table. Long presses on
 * the four step buttons start a polling thread that posts broadcasts back to the same receiver, so
 * repeated steps run on the main thread. onActivityCreated must bind views before it wires
 * listeners, fills lists and registers the receiver.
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import net.cachapa.expandablelayout.ExpandableLayout;

public class Parameter79_1 extends Fragment implements AdapterView.OnItemClickListener{
    /**
     * Resolved when the fragment object is constructed, so MainActivity.context must already be
     * set by then; the application context is used for toasts and spinner adapters.
     */
    private final Context mContext = MainActivity.context.getApplicationContext();
    Button maxDisUp,maxDisDown,readBack,setBack,setMaxDistance;
    Button fallTimeDown,fallTimeUp,setFallTime;
    Button setBiDirectional;
    Button setDPV;
    Button basePara,readPara,objList;
    Spinner DPVSp, biDirectionalSp;
    TextView fallTimeTv,maxDistanceTv;
    ScrollView scroViewMain;
    /**
     * Created and registered in initBroadcast and unregistered in onDestroyView through the same
     * broadcastManager.
     */
    BroadcastReceiver mReceiver;
    LocalBroadcastManager broadcastManager;
    IntentFilter intentFilter;
    /**
     * Listener instances shared by all thirteen buttons that listeningButton wires up.
     */
    MyBtnClick myBtnClick = new MyBtnClick();
    MyBtnLongClick MyBtnLongClick = new MyBtnLongClick();
    private RelativeLayout relativeLayout;
    /**
     * Spinner positions copied by the selection listeners in initSpinnerWidget; setFace and
     * setCarPerson send them as a one-byte payload, and the initial 0 matches each spinner's first
     * item.
     */
    int CheckItem_Face = 0;
    int CheckItem_Car = 0;
    ListView listView;
    TextView showMessage;
    ImageView imageView;
    /**
     * Row number shown in the target table; raised on each TARGET_APPEAR and reset to 0 when a
     * long press on the list button clears the table.
     */
    int carCntTime = 0;
    /**
     * Written by the buttonLongClick thread and read on the main thread by buttonLongClickProcess;
     * 0 means no step, and 1-4 pick a text field and a direction.
     */
    private int   buttonLongClickIndex = 0;

    private MyApp myApp;
    private LinearLayout mainLinerLayout;

    private ExpandableLayout expandableLayout0,expandableLayout2,expandableLayout3;

    /**
     * Row data for the read list; the order of entries is the position order that onItemClick
     * relies on.
     */
    private final List<MyAdapter.LinkMain> linkMains = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return LayoutInflater.from(getActivity()).inflate(R.layout.parameter79_1,container,false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The application object holds the connection state and the sendData channel that every
        // read and write here uses.
        myApp = (MyApp) Objects.requireNonNull(getContext()).getApplicationContext();
        // Order matters: bindWidget fills the view fields the following calls use, and
        // initObjListTitle needs mainLinerLayout before it can add the header row.
        bindWidget();
        listeningButton();
        initReadParaList();
        initObjListTitle();
        initBroadcast();
        initSpinnerWidget();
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

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Checked before any request so nothing is sent while disconnected; the user gets a
        // warning instead.
        if (myApp.connectType == MyApp.ConnectType.disconnect) {
            TastyToast.makeText(mContext, getString(R.string.Tips_Click_To_WiFi), TastyToast.LENGTH_SHORT, TastyToast.WARNING);
            return;
        }
        if (parent.getId() == R.id.list){
            // Each position matches a row added in initReadParaList, e.g. position 1 is the second
            // row and sends the same code as readBack; positions outside 0-6 send nothing.
            switch (position){
                case 0: myApp.sendData(1, MyTools.genProtocolPackage(null, 0x1E));break;
                case 1: myApp.sendData(1, MyTools.genProtocolPackage(null, 0x23));break;
                case 2: myApp.sendData(1, MyTools.genProtocolPackage(null, 0x18));break;
                case 3: myApp.sendData(1, MyTools.genProtocolPackage(null, 0x10));break;
                case 4: myApp.sendData(1, MyTools.genProtocolPackage(null, 0x84));break;
                case 5: myApp.sendData(1, MyTools.genProtocolPackage(null, 0x86));break;
                case 6: myApp.sendData(1, MyTools.genProtocolPackage(null, 0x6E));break;
            }
        }
    }

    private List<String> getDataSourceDPV() {
        // Index order is the value sent: position 0 becomes payload byte 0 in setCarPerson and
        // matches a "filter" extra of 0 in showMessagebox.
        List<String> list = new ArrayList<>();
        list.add(getString(R.string.Tips_NO));
        list.add(getString(R.string.Tips_YES));
        return list;
    }

    private List<String> getDataSourceBiDirectional() {
        // Three entries, so valid positions are 0-2, the same range setFace accepts and
        // showMessagebox checks for the "face" extra.
        List<String> list = new ArrayList<>();
        list.add(getString(R.string.Non));
        list.add(getString(R.string.FaceA));
        list.add(getString(R.string.FaceB));
        return list;
    }

    private void showMessagebox(String title, String message,Intent RcvIntent) {
        // OK only closes the dialog; the neutral button copies the received values from the
        // intent's extras into the editors without sending anything.
        new AlertDialog.Builder(Objects.requireNonNull(getActivity()), R.style.Theme_AppCompat_DayNight_Dialog_MinWidth)
                .setTitle(title)
                .setMessage(message)
                .setIcon(R.mipmap.para200)
                .setPositiveButton(getString(R.string.OK),null)
                .setNeutralButton(getString(R.string.As_SetVal), (dialog, which) -> {
                    int res = 2; // decremented for each valid spinner value
                    // Missing extras default to 0, which lies inside both spinner ranges, so only
                    // extras that are present but out of range count as errors.
                    maxDistanceTv.setText(String.valueOf(RcvIntent.getFloatExtra("max",0)));
                    fallTimeTv.setText(String.valueOf(RcvIntent.getFloatExtra("fall",0)));
                    int filter = RcvIntent.getIntExtra("filter",0);
                    if (filter >= 0 && filter <= 1){
                        DPVSp.setSelection(filter); res--;
                    }
                    int face = RcvIntent.getIntExtra("face",0);
                    if (face >= 0 && face <= 2){
                        biDirectionalSp.setSelection(face); res--;
                    }
                    // Example: filter 1 and face 5 leave res at 1, so the error toast shows, while
                    // both text fields and the DPV spinner have already been updated.
                    if (res != 0){
                        TastyToast.makeText(mContext, getString(R.string.Para_Error), TastyToast.LENGTH_LONG, TastyToast.ERROR);
                    }
                })
                .show();
    }

    private void showMessagebox_back(String title, String message) {
        // Display-only dialog with no action besides closing, used for the formatted background
        // table.
        new AlertDialog.Builder(Objects.requireNonNull(getActivity()), R.style.Theme_AppCompat_DayNight_Dialog_MinWidth)
                .setTitle(title)
                .setMessage(message)
                .setIcon(R.mipmap.back200)
                .setPositiveButton(getString(R.string.OK),null)
                .show();
    }

    private void showMessagebox_Button(String title, byte[] data) {
        // Every write goes through this confirmation: the prepared package is sent on channel 1
        // only when OK is pressed, and cancelling drops it.
        new AlertDialog.Builder(Objects.requireNonNull(getActivity()), R.style.Theme_AppCompat_DayNight_Dialog_MinWidth)
                .setTitle(title)
                .setIcon(R.mipmap.warning4)
                .setPositiveButton(getString(R.string.OK), (dialog, which) -> myApp.sendData(1, data))
                .setNegativeButton(getString(R.string.MyCancel), (dialog, which) -> {
                })
                .show();
    }

    private void setDownTime(){
        String down_time = fallTimeTv.getText().toString();
        // Checked first because Float.parseFloat throws on text it cannot parse, which would end
        // the click handler with an exception.
        if (!MyTools.isNumber(down_time)){
            TastyToast.makeText(mContext, getString(R.string.Invalid_Format), TastyToast.LENGTH_LONG, TastyToast.ERROR);
            return;
        }
        float f_down_time = Float.parseFloat(down_time);
        // Accepts 0 through 8 inclusive; e.g. "8.5" gives the range warning and nothing is sent,
        // while "6" opens a confirmation whose payload is the float converted by
        // MyTools.FloatToByte, with code 0x1B.
        if (f_down_time < 0 || f_down_time > 8 || Objects.equals(down_time, "")){
            TastyToast.makeText(mContext, getString(R.string.Input_Range) + ":0-8", TastyToast.LENGTH_LONG, TastyToast.WARNING);
        }
        else {
            showMessagebox_Button(getString(R.string.SetDownTime) + " " + down_time + " " + getString(R.string.Seconds) + "?",
                    MyTools.genProtocolPackage(MyTools.FloatToByte(f_down_time), 0x1B));
        }
    }

    private void setMaxDistance(){
        //距离灵敏度设置
        String max_dis = maxDistanceTv.getText().toString();
        // Same gate as setDownTime, so parseFloat only sees text that MyTools.isNumber accepted.
        if (!MyTools.isNumber(max_dis)){
            TastyToast.makeText(mContext, getString(R.string.Invalid_Format), TastyToast.LENGTH_LONG, TastyToast.ERROR);
            return;
        }
        float f_max_dis = Float.parseFloat(max_dis);
        // Range is 0 through 6 inclusive; e.g. "2.5" opens a confirmation carrying the converted
        // float under code 0x1A, while "7" only warns.
        if (f_max_dis < 0 || f_max_dis > 6 || Objects.equals(max_dis, "")){
            TastyToast.makeText(mContext, getString(R.string.Input_Range) + ":0-6", TastyToast.LENGTH_LONG, TastyToast.WARNING);
        }
        else {
            showMessagebox_Button(getString(R.string.Pole_Dis) + " " + max_dis + " " + getString(R.string.Meter) + "?",
                    MyTools.genProtocolPackage(MyTools.FloatToByte(f_max_dis), 0x1A));
        }
    }

    private void setFace(){
        String string_face = "";
        // The default branch returns without a dialog if the stored position is outside the three
        // spinner entries.
        switch (CheckItem_Face){
            case 0: string_face = getString(R.string.Non) + "?";break;
            case 1: string_face = getString(R.string.FaceA) + "?";break;
            case 2: string_face = getString(R.string.FaceB) + "?";break;
            default:return;
        }
        // The spinner position itself is the single payload byte.
        byte[] data = {(byte)CheckItem_Face};
        showMessagebox_Button(string_face, MyTools.genProtocolPackage(data, 0x21));
    }

    private void setCarPerson(){
        String string_car = "";
        // Same pattern as setFace, limited to the two DPV positions.
        switch (CheckItem_Car){
            case 0: string_car = getString(R.string.DPV_N);break;
            case 1: string_car = getString(R.string.DPV_Y);break;
            default:return;
        }
        byte[] data = {(byte)CheckItem_Car};
        showMessagebox_Button(string_car, MyTools.genProtocolPackage(data, 0x1D));
    }

    private void setBack(){
        // Sends a command with no payload, but only after confirmation, unlike readBack, which
        // sends at once.
        showMessagebox_Button(getString(R.string.UpdateBackAm), MyTools.genProtocolPackage(null, 0x16));
    }

    private void readBack(){
        // No dialog here: the command goes straight out on channel 1 with a null payload.
        myApp.sendData(1,MyTools.genProtocolPackage(null, 0x23));
    }

    private void sendMessage(Intent intent, StringBuilder Msg) {
        // The action must match the filter in initBroadcast; the receiver then picks its handler
        // from the intent's flags, which callers set before this.
        intent.setAction("udpRcvMsg");
        intent.putExtra("udpRcvMsg", Msg.toString());
        // LocalBroadcastManager.getInstance keeps one instance per application, so this reaches
        // the receiver registered on broadcastManager.
        LocalBroadcastManager.getInstance(MainActivity.context).sendBroadcast(intent);
    }

    /**
     * Started once per long press on a step button; runs until none of the four step buttons is
     * pressed.
     */
    private class buttonLongClick extends Thread{
        @SuppressLint("WrongConstant")
        @Override
        public void run() {
            // One intent object is reused for every broadcast the loop sends.
            Intent RcvIntent = new Intent();
            for (;;) {
                try {
                    // About 20 polls per second, so holding a button for one second gives about 20
                    // broadcasts and thus about 20 steps; an interruption is ignored and polling
                    // continues.
                    Thread.sleep(50);
                } catch (Exception ignored) {
                }
                // If several buttons are pressed at once, the first match in this chain wins.
                if (maxDisDown.isPressed()){
                    buttonLongClickIndex = 1;
                }
                else if (maxDisUp.isPressed()){
                    buttonLongClickIndex = 2;
                }
                else if (fallTimeDown.isPressed()){
                    buttonLongClickIndex = 3;
                }
                else if (fallTimeUp.isPressed()){
                    buttonLongClickIndex = 4;
                }
                else {
                    // Ends the loop, and with it the thread, once the press is released.
                    break;
                }
                // LONG_CLICK_BUTTON is the flag the receiver maps to buttonLongClickProcess, so the
                // text change runs on the main thread rather than on this thread.
                RcvIntent.setFlags(messageType.LONG_CLICK_BUTTON);
                StringBuilder RcvMsg = new StringBuilder("ButtonLongClick");
                sendMessage(RcvIntent, RcvMsg);
            }
        }
    }

    private void buttonLongClickProcess(){
        // Uses the same deltas and bounds as the single-click cases in MyBtnClick, so holding a
        // button repeats one click per broadcast; index 0 does nothing.
        switch (buttonLongClickIndex){
            case 1:
                MyTools.updateTextViewNum(maxDistanceTv, -1, 0,6);
                break;
            case 2:
                MyTools.updateTextViewNum(maxDistanceTv, 1, 0,6);
                break;
            case 3:
                MyTools.updateTextViewNum(fallTimeTv, -1, 0.5f, 8);
                break;
            case 4:
                MyTools.updateTextViewNum(fallTimeTv, 1, 0.5f, 8);
                break;
            default:break;
        }
    }

    private void bindWidget(){
        // Views are looked up through the activity, so this must run after the fragment's view is
        // attached; requireNonNull throws if the fragment has no activity.
        expandableLayout0 = Objects.requireNonNull(getActivity()).findViewById(R.id.expandable_layout_0);
        expandableLayout2 = Objects.requireNonNull(getActivity()).findViewById(R.id.expandable_layout_2);
        expandableLayout3 = Objects.requireNonNull(getActivity()).findViewById(R.id.expandable_layout_3);
        mainLinerLayout = Objects.requireNonNull(getActivity()).findViewById(R.id.MyTable_Car);
        maxDisDown = getActivity().findViewById(R.id.Max_DisDown);
        maxDisUp = getActivity().findViewById(R.id.Max_DisUp);
        setMaxDistance = getActivity().findViewById(R.id.Set_MaxDistance);
        maxDistanceTv = getActivity().findViewById(R.id.Max_Distance);
        readBack = getActivity().findViewById(R.id.Read_Back);
        setBack = getActivity().findViewById(R.id.Set_Back);
        fallTimeDown = getActivity().findViewById(R.id.Down_TimeDown);
        fallTimeUp = getActivity().findViewById(R.id.Down_TimeUp);
        setFallTime = getActivity().findViewById(R.id.Set_Down_Time);
        fallTimeTv = getActivity().findViewById(R.id.Down_Time);
        setBiDirectional = getActivity().findViewById(R.id.Set_Face);
        biDirectionalSp = getActivity().findViewById(R.id.face_to_face_sp);
        setDPV = getActivity().findViewById(R.id.Set_Car_Person);
        DPVSp = getActivity().findViewById(R.id.Car_Person_sp);
        basePara = getActivity().findViewById(R.id.base_para);
        readPara = getActivity().findViewById(R.id.read_para_ed);
        objList = getActivity().findViewById(R.id.car_list_ed);
        showMessage = getActivity().findViewById(R.id.Message);
        scroViewMain = getActivity().findViewById(R.id.ScroView_Main);
        imageView = getActivity().findViewById(R.id.broadcast_1);
    }

    private void listeningButton(){
        // All thirteen buttons get both listeners; since MyBtnLongClick returns true, a long press
        // is consumed and does not also fire a click.
        Button[] My_Button = {maxDisDown,maxDisUp,setMaxDistance
                ,fallTimeDown,fallTimeUp,setFallTime
                ,readBack,setBack
                ,setDPV,setBiDirectional
                ,basePara, readPara, objList
        };
        for (Button button : My_Button) {
            button.setOnClickListener(myBtnClick);
            button.setOnLongClickListener(MyBtnLongClick);
        }
    }

    private void initReadParaList(){
        listView = Objects.requireNonNull(getActivity()).findViewById(R.id.list);
        // Cleared first so a recreated view does not append a second set of rows.
        linkMains.clear();
        linkMains.add(new MyAdapter.LinkMain(R.mipmap.para200,getString(R.string.Detection_Parameters),"",""));
        linkMains.add(new MyAdapter.LinkMain(R.mipmap.back200,getString(R.string.BackgroundAmplitude),"",""));
        linkMains.add(new MyAdapter.LinkMain(R.mipmap.number200,getString(R.string.Car_Cnt),"",""));
        linkMains.add(new MyAdapter.LinkMain(R.mipmap.ver200,getString(R.string.Firmware_Ver),"",""));
        linkMains.add(new MyAdapter.LinkMain(R.mipmap.zsn200,getString(R.string.Machine_SN),"",""));
        linkMains.add(new MyAdapter.LinkMain(R.mipmap.dsn200,getString(R.string.PCB_SN),"",""));
        linkMains.add(new MyAdapter.LinkMain(R.mipmap.time200,getString(R.string.Sys_Time),"",""));
        MyAdapter myAdapter = new MyAdapter(getActivity(),R.layout.items, linkMains);
        listView.setAdapter(myAdapter);
        ViewGroup.LayoutParams params;
        params = listView.getLayoutParams();
        ListAdapter listAdapter = listView.getAdapter();
        int totalHeight = 0;
        // Measures each row with an unspecified spec (0) and sums the heights, so the list can be
        // sized to show every row at once inside the outer scroll view.
        for (int i = 0; i < listAdapter.getCount(); i++) {
            View listItem = listAdapter.getView(i, null, listView);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }
        int scale = 1;
        // Adds one divider between each pair of rows; e.g. seven rows of 120 px with a 2 px
        // divider give 840 + 6 × 2 = 852 px.
        params.height = totalHeight + scale * (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
        // The listener is set after the adapter; onItemClick checks the list id before acting.
        listView.setOnItemClickListener(this);
    }

    @SuppressLint("InflateParams")
    private void initObjListTitle(){
        String[] name = {getString(R.string.Serial_number), getString(R.string.Sys_Time), getString(R.string.Target_State)};
        // Inflated with no parent, so the header row gets default layout params when added; the
        // same layout is reused for every data row in the receiver.
        relativeLayout = (RelativeLayout) (LayoutInflater.from(getActivity()).inflate(R.layout.table_aim, null));
        MyTableTextView text_list_1_1 = relativeLayout.findViewById(R.id.list_1_1);
        text_list_1_1.setText(name[0]);
        text_list_1_1.setTextColor(Color.BLUE);
        MyTableTextView text_list_2_1 = relativeLayout.findViewById(R.id.list_1_2);
        text_list_2_1.setText(name[1]);
        text_list_2_1.setTextColor(Color.BLUE);
        MyTableTextView text_list_3_1 = relativeLayout.findViewById(R.id.list_1_3);
        text_list_3_1.setText(name[2]);
        text_list_3_1.setTextColor(Color.BLUE);
        // The header is always the first child, since the table is only cleared by the long-press
        // path, which re-adds it.
        mainLinerLayout.addView(relativeLayout);
    }

    private void initBroadcast(){
        broadcastManager = LocalBroadcastManager.getInstance(Objects.requireNonNull(getActivity()));
        intentFilter = new IntentFilter();
        intentFilter.addAction("udpRcvMsg");
        // The receiver runs on the main thread, so it may touch views directly; this is why the
        // long-press thread routes its steps through here.
        mReceiver = new BroadcastReceiver() {
            @SuppressLint({"UseCompatLoadingForDrawables", "SwitchIntDef"})
            @RequiresApi(api = Build.VERSION_CODES.O)
            @Override
            public void onReceive(Context context, Intent intent) {
                String data = intent.getStringExtra("udpRcvMsg");
                assert data != null;
                // Dispatch uses the intent's flags, not the action, which is the same for every
                // message.
                switch (intent.getFlags()) {
                    case messageType.TARGET_DISAPPEAR:
                        // Example timestamp: "14:03:07:250" for hours, minutes, seconds and
                        // milliseconds.
                        SimpleDateFormat df2 = new SimpleDateFormat("HH:mm:ss:SSS");
                        String str2 = df2.format(new Date());
                        relativeLayout = (RelativeLayout) (LayoutInflater.from(getActivity()).inflate(R.layout.table_aim, null));
                        MyTableTextView text_c_1_1 = relativeLayout.findViewById(R.id.list_1_1);
                        // Uses the counter without incrementing it, so this row repeats the number
                        // of the latest appear row; before any appear it shows 0.
                        text_c_1_1.setText(String.valueOf(carCntTime));
                        MyTableTextView text_c_2_1 = relativeLayout.findViewById(R.id.list_1_2);
                        text_c_2_1.setText(str2);
                        MyTableTextView text_c_3_1 = relativeLayout.findViewById(R.id.list_1_3);
                        text_c_3_1.setText(getString(R.string.NO));
                        text_c_3_1.setTextColor(Color.GREEN);
                        mainLinerLayout.addView(relativeLayout);
                        break;
                    case messageType.SET_FAIL:
                        TastyToast.makeText(mContext, data, TastyToast.LENGTH_SHORT, TastyToast.ERROR);
                        break;
                    case messageType.TARGET_APPEAR:
                        // Incremented before display, so the first appear row after a clear shows
                        // 1.
                        carCntTime++;
                        SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss:SSS");
                        String str = df.format(new Date());
                        relativeLayout = (RelativeLayout) (LayoutInflater.from(getActivity()).inflate(R.layout.table_aim, null));
                        MyTableTextView text_c_1 = relativeLayout.findViewById(R.id.list_1_1);
                        text_c_1.setText(String.valueOf(carCntTime));
                        MyTableTextView text_c_2 = relativeLayout.findViewById(R.id.list_1_2);
                        text_c_2.setText(str);
                        MyTableTextView text_c_3 = relativeLayout.findViewById(R.id.list_1_3);
                        text_c_3.setText(getString(R.string.YES));
                        text_c_3.setTextColor(Color.RED);
                        // Rows are appended without any limit until a long press on the list
                        // button clears the table.
                        mainLinerLayout.addView(relativeLayout);
                        break;
                    case messageType.DATA_CHECK_ERR:
                        TastyToast.makeText(mContext, data, TastyToast.LENGTH_SHORT, TastyToast.ERROR);
                        break;
                    case messageType.SET_SUCCESS:
                        TastyToast.makeText(mContext, data, TastyToast.LENGTH_SHORT, TastyToast.SUCCESS);
                        break;
                    case messageType.RADAR_PARAMETER:
                        showMessagebox(getString(R.string.RadarPara), data, intent);
                        break;
                    case messageType.RADAR_BACKGROUND_79_1:
                        StringBuilder back_val = new StringBuilder();
                        // Each char of the string holds one byte value; 64 values need the first
                        // 128 chars, and a shorter string throws an ArrayIndexOutOfBoundsException
                        // in the loop.
                        char []am = data.toCharArray();
                        int [] Amplitude = new int[64];
                        for (int i=0;i<64;i++){
                            // Low byte first: chars 0x34 then 0x12 give 52 + 18 × 256 = 4660,
                            // printed as "00-04660".
                            Amplitude[i] = am[i*2] + am[i*2+1]*256;
                            String my_index = String.format("%02d", i);
                            String val = String.format("%05d", Amplitude[i]);
                            // Breaks before index 3, 6, ..., 63, so there are three entries per
                            // line: 21 full lines plus a last line holding only index 63.
                            if (i%3==0 && i!=0) {
                                back_val.append("\r\n");
                            }
                            back_val.append(my_index).append("-").append(val).append("  ");
                        }
                        showMessagebox_back(getString(R.string.BackgroundAmplitude),back_val.toString());
                        break;
                    case messageType.WIFI_DISCONNECT_SUCCESS:
                    case messageType.BLUETOOTH_DISCONNECT_SUCCESS:
                    case messageType.USB_DISCONNECT_SUCCESS:
                        // All three disconnect messages show the same icon and text; the connect
                        // group below mirrors this with the other icon.
                        imageView.setImageDrawable(getResources().getDrawable(R.mipmap.broadcast_no));
                        showMessage.setText(data);
                        break;
                    case messageType.USB_CONNECT_SUCCESS:
                    case messageType.BLUETOOTH_CONNECT_SUCCESS:
                    case messageType.WIFI_CONNECT_SUCCESS:
                        imageView.setImageDrawable(getResources().getDrawable(R.mipmap.broadcast1));
                        showMessage.setText(data);
                        break;
                    case messageType.VEHICLE_COUNT:
                    case messageType.RADAR_SOFTWARE_VERSION:
                    case messageType.MACHINE_SERIAL_NUMBER:
                    case messageType.PCB_SERIAL_NUMBER:
                    case messageType.RADAR_TIME:
                        // These replies only replace the status line text.
                        showMessage.setText(data);
                        break;
                    // Runs the step chosen by the polling thread, here on the main thread.
                    case messageType.LONG_CLICK_BUTTON: buttonLongClickProcess();break;//long click
                    default:
                        break;
                }
            }
        };
        // Paired with the unregister in onDestroyView; each call of initBroadcast creates and
        // registers a new receiver.
        broadcastManager.registerReceiver(mReceiver, intentFilter);
    }

    private void initSpinnerWidget(){
        // Items come in the same order as the positions that the selection listeners store.
        ArrayAdapter<String> adapter1 = new ArrayAdapter<>(mContext, R.layout.custom_spiner_text_item, getDataSourceDPV());
        adapter1.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
        DPVSp.setAdapter(adapter1);
        adapter1 = new ArrayAdapter<>(mContext, R.layout.custom_spiner_text_item, getDataSourceBiDirectional());
        adapter1.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
        biDirectionalSp.setAdapter(adapter1);
        DPVSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Stored only; nothing is sent until the matching set button is pressed.
                CheckItem_Car = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        biDirectionalSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                CheckItem_Face = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private class MyBtnLongClick implements View.OnLongClickListener{
        @SuppressLint({"ShowToast", "NonConstantResourceId"})
        @Override
        public boolean onLongClick(View v) {
            // Unlike MyBtnClick, this path never checks the connection state.
            switch (v.getId()){
                case R.id.Down_TimeDown:
                case R.id.Down_TimeUp:
                case R.id.Max_DisDown:
                case R.id.Max_DisUp:
                    // A new polling thread per long press; it stops on its own when the button is
                    // released.
                    new buttonLongClick().start();
                    break;
                case R.id.base_para:
                    // Fills the editors with preset values only; sending still needs the
                    // individual set buttons.
                    maxDistanceTv.setText(String.valueOf(3.0));
                    fallTimeTv.setText(String.valueOf(6.0));
                    DPVSp.setSelection(1);
                    biDirectionalSp.setSelection(0);
                    break;
                case R.id.car_list_ed:
                    // Removing every child drops the header too, so it is rebuilt right after the
                    // counter is reset.
                    mainLinerLayout.removeAllViews();
                    carCntTime = 0;
                    initObjListTitle();
                    break;
                default:break;
            }
            return true;
        }
    }


    private class MyBtnClick implements View.OnClickListener {
        @SuppressLint({"ShowToast", "NonConstantResourceId"})
        @Override
        public void onClick(View v) {
            // The three section buttons only expand or collapse layouts, so they work while
            // disconnected; every other button, even the local step buttons, needs a connection.
            if ((v.getId() != R.id.base_para) && (v.getId() != R.id.read_para_ed) && (v.getId() != R.id.car_list_ed)){
                if (myApp.connectType == MyApp.ConnectType.disconnect) {
                    TastyToast.makeText(mContext, getString(R.string.Tips_Click_To_WiFi), TastyToast.LENGTH_SHORT, TastyToast.WARNING);
                    return;
                }
            }
            switch (v.getId()) {
                // Same steps as buttonLongClickProcess: distance with bounds 0 and 6, fall time
                // with bounds 0.5 and 8.
                case R.id.Max_DisDown:MyTools.updateTextViewNum(maxDistanceTv, -1,0,6);break;
                case R.id.Max_DisUp:MyTools.updateTextViewNum(maxDistanceTv, 1,0,6);break;
                case R.id.Read_Back:readBack();break;
                case R.id.Set_Back:setBack();break;
                case R.id.Set_MaxDistance:setMaxDistance();break;
                case R.id.Down_TimeDown:MyTools.updateTextViewNum(fallTimeTv, -1,0.5f,8);break;
                case R.id.Down_TimeUp:MyTools.updateTextViewNum(fallTimeTv, 1,0.5f,8);break;
                case R.id.Set_Down_Time:setDownTime();break;
                case R.id.Set_Face:setFace();break;
                case R.id.Set_Car_Person:setCarPerson();break;
                case R.id.base_para:expandableLayout0.toggle();break;
                case R.id.read_para_ed:expandableLayout2.toggle();break;
                case R.id.car_list_ed:expandableLayout3.toggle();break;
                default:break;
            }
        }
    }

}
