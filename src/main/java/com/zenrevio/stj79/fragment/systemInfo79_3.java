/*
 * Shows a device's point data in three row tables and a fixed-range scatter chart, and sends
 * command packets through myApp.sendData. onActivityCreated finds the widgets, attaches one click
 * listener to four buttons, registers a local receiver for the "udpRcvMsg" action, then builds the
 * chart and the tables. Each button either sends a packet or opens a drop-down menu of commands,
 * and only while myApp reports a connection. The receiver reads the message type from the intent
 * flags. Point-cloud messages show one table, refill it and the shared mPointValues list from
 * myApp's arrays, then switch the chart to the matching line. WiFi replies go into the text field.
 */
package com.zenrevio.stj79.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sdsmdg.tastytoast.TastyToast;
import com.zenrevio.stj79.MainActivity;
import com.zenrevio.stj79.MyApp;
import com.zenrevio.stj79.MyTableTextView;
import com.zenrevio.stj79.MyTools;
import com.zenrevio.stj79.R;
import com.zenrevio.stj79.messageType;
import com.zenrevio.stj79.modifyWifiPwdID;
import com.zaaach.toprightmenu.MenuItem;
import com.zaaach.toprightmenu.TopRightMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.ValueShape;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.view.LineChartView;

public class systemInfo79_3 extends Fragment {

    /**
     * Runs when the fragment is constructed, so MainActivity.context must already be set by then,
     * or construction fails with a NullPointerException.
     */
    private final Context mContext = MainActivity.context.getApplicationContext();

    private MyApp myApp;
    /**
     * Static, so every instance shares one reference; each onActivityCreated reassigns it to the
     * "dev" preferences.
     */
    static SharedPreferences sharedPreferences;

    /**
     * Counts received point-cloud frames of the ten- and hundred-point kinds and is shown in
     * trackRecNum. openTrack resets it to 0. Background frames leave it unchanged.
     */
    int TrackNum = 0; //测点统计

    LocalBroadcastManager broadcastManager;
    BroadcastReceiver mReceiver;
    IntentFilter intentFilter;

    /**
     * One instance serves all four buttons; it tells them apart by view id.
     */
    MyBtnClick myBtnClick = new MyBtnClick();

    Button openTrack, closeTrack,setWIFI, updateBackground;
    private LineChartView lineChart;
    EditText wifiMessage;
    TextView trackRecNum, trackAimNum;

    /**
     * Both axes are shared by trackLineChartData and backLineChartData, so both charts show the
     * same labels.
     */
    private final Axis axisX = new Axis();
    private final Axis axisY = new Axis();
    private final Line trackLine = new Line();  //点集对象
    private final Line backLine = new Line();
    private final LineChartData trackLineChartData = new LineChartData();
    private final LineChartData backLineChartData = new LineChartData();

    /**
     * Both lines are given this one list, in initTrackLine and initBackLine. The refresh methods
     * clear and refill it in place and never pass a new list.
     */
    private final List<PointValue> mPointValues = new ArrayList<>();  //点数组
    private final List<AxisValue> mAxisXValues = new ArrayList<>();  //x轴表征点数组
    private final List<AxisValue> mAxisYValues = new ArrayList<>();  //y轴表征点数组
    /**
     * Set once in showLineChart to x 0..8 and y 0..6, then reapplied by both refresh methods; it
     * is null until initLineChart has run.
     */
    private Viewport viewport;

    private LinearLayout amLinerLayout ;                          //安装姿态布局
    //安装姿态文本框视图声明（10行4列）
    private final RelativeLayout[] amRelativeLayout = new RelativeLayout[10];
    /**
     * Ten rows, matching the 0..10 bound in refreshAmPointsClouds. The header row from initData is
     * not stored here.
     */
    MyTableTextView[][]amTextView = new MyTableTextView[10][4];

    private LinearLayout backLinerLayout ;                          //单通道背景布局
    //单通道背景文本框视图声明（50行4列）
    private final RelativeLayout[] backRelativeLayout = new RelativeLayout[50];
    /**
     * Fifty rows, matching the 0..50 bound in refreshBackPointsClouds.
     */
    MyTableTextView[][]backTextView = new MyTableTextView[50][4];

    private LinearLayout speedLinerLayout ;                          //实时速率布局
    //实时速率文本框视图声明（100行4列）
    private final RelativeLayout[] speedRelativeLayout = new RelativeLayout[100];
    /**
     * One hundred rows, matching the 0..100 bound in refreshSpeedPointClouds.
     */
    MyTableTextView[][]speedTextView = new MyTableTextView[100][4];

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return LayoutInflater.from(getActivity()).inflate(R.layout.system_info79_3, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // myApp must be set before any click or broadcast is handled, because both paths call it.
        myApp =(MyApp)(Objects.requireNonNull(getContext()).getApplicationContext());
        sharedPreferences = mContext.getSharedPreferences("dev", Context.MODE_PRIVATE);

        // Must run first: the listeners, receiver, chart and tables all use the widgets found
        // here.
        bindWidget();
        listeningButton();
        // Registered here and unregistered in onDestroyView, so each registration is paired with
        // exactly one removal.
        initBroadcast();
        // Must run before any refresh, because refreshTrackChart and refreshBackChart reuse the
        // viewport that showLineChart creates.
        initLineChart();
        // The receiver writes into these table rows, so they must exist before a point-cloud
        // message is handled.
        initPointLayout();
    }

    @Override
    public void onDestroyView() {
        // The receiver registered in onActivityCreated goes with the view it writes to.
        super.onDestroyView();
        broadcastManager.unregisterReceiver(mReceiver);
    }

    //************************************************************************
    //函数:    initPointLayout()
    //功能:   　初始化轨迹，背景，实时等布局文本样式
    //参数:    无
    //返回值:  无
    //************************************************************************
    @SuppressLint({"SetTextI18n", "InflateParams"})
    void initPointLayout(){

        //安装姿态布局初始化
        initData(amLinerLayout, getString(R.string.Am));
        //**********************生成10行4列表格**************************
        for (int y=0; y<10; y++) {
            // Inflated with no parent and appended by addView below. initData has already added
            // the header, so row 0 comes second in the layout.
            amRelativeLayout[y] = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.table, null);
            //******************第一列的初始化*********************
            amTextView[y][0] = (MyTableTextView) amRelativeLayout[y].findViewById(R.id.list_1_1);

            // Starts as the row index; a refresh either overwrites it or blanks it.
            amTextView[y][0].setText(String.valueOf(y));
            //******************第二列的初始化*********************
            amTextView[y][1] = (MyTableTextView) amRelativeLayout[y].findViewById(R.id.list_1_2);

            amTextView[y][1].setText("");
            //******************第三列的初始化*********************
            amTextView[y][2] = (MyTableTextView) amRelativeLayout[y].findViewById(R.id.list_1_3);
            amTextView[y][2].setText("");
            //******************第四列的初始化*********************
            amTextView[y][3] = (MyTableTextView) amRelativeLayout[y].findViewById(R.id.list_1_4);
            amTextView[y][3].setText("");

            // Rows are appended in index order, so row y is child y+1, after the header.
            amLinerLayout.addView(amRelativeLayout[y]);}

        //实时速率布局初始化
        initData(speedLinerLayout, getString(R.string.speed));
        //**********************生成100行4列表格**************************
        for (int y=0; y<100; y++) {
            speedRelativeLayout[y] = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.table, null);
            //******************第一列的初始化*********************
            speedTextView[y][0] = (MyTableTextView) speedRelativeLayout[y].findViewById(R.id.list_1_1);

            speedTextView[y][0].setText(String.valueOf(y));
            //******************第二列的初始化*********************
            speedTextView[y][1] = (MyTableTextView) speedRelativeLayout[y].findViewById(R.id.list_1_2);

            speedTextView[y][1].setText("");
            //******************第三列的初始化*********************
            speedTextView[y][2] = (MyTableTextView) speedRelativeLayout[y].findViewById(R.id.list_1_3);
            speedTextView[y][2].setText("");
            //******************第四列的初始化*********************
            speedTextView[y][3] = (MyTableTextView) speedRelativeLayout[y].findViewById(R.id.list_1_4);
            speedTextView[y][3].setText("");

            // Same construction as the ten-row table, with one hundred rows.
            speedLinerLayout.addView(speedRelativeLayout[y]);}

        //单通背景布局初始化
        initData(backLinerLayout, "NULL");
        //**********************生成50行4列表格**************************
        for (int y=0; y<50; y++) {
            // The background table uses "NULL" as its fourth column title and fills that column
            // with "null", because these rows have no fourth value.
            backRelativeLayout[y] = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.table, null);
            //******************第一列的初始化*********************
            backTextView[y][0] = (MyTableTextView) backRelativeLayout[y].findViewById(R.id.list_1_1);

            backTextView[y][0].setText(String.valueOf(y));
            //******************第二列的初始化*********************
            backTextView[y][1] = (MyTableTextView) backRelativeLayout[y].findViewById(R.id.list_1_2);

            backTextView[y][1].setText("");
            //******************第三列的初始化*********************
            backTextView[y][2] = (MyTableTextView) backRelativeLayout[y].findViewById(R.id.list_1_3);
            backTextView[y][2].setText("");
            //******************第四列的初始化*********************
            backTextView[y][3] = (MyTableTextView) backRelativeLayout[y].findViewById(R.id.list_1_4);
            // The same placeholder that refreshBackPointsClouds writes into filled rows.
            backTextView[y][3].setText("null");

            backLinerLayout.addView(backRelativeLayout[y]);}

        // All three tables start hidden. The first point-cloud message shows the one that fits it
        // and hides the other two.
        amLinerLayout.setVisibility(View.GONE); //隐藏布局
        speedLinerLayout.setVisibility(View.GONE);
        backLinerLayout.setVisibility(View.GONE);
    }

    //************************************************************************
    //函数:    showMessagebox_Button()
    //功能:   　显示带两个按钮的消息框
    //参数:    strTips：标题，strMessage：内容，data：确定时发送的数据
    //返回值:  无
    //************************************************************************
    private void showMessagebox_Button(String strTips, String strMessage, final byte[] data) {
        //创建对话框
        Context mContext = Objects.requireNonNull(getActivity());
        // Uses the activity, not the application context held in the field, because a dialog needs
        // an activity window. The local mContext shadows that field.
        AlertDialog.Builder messageBox = new AlertDialog.Builder(mContext, R.style.Theme_AppCompat_DayNight_Dialog_MinWidth);
        messageBox.setTitle(strTips);//标题
        messageBox.setMessage(strMessage);//内容
        // Only the OK button sends data, as myApp.sendData(1, data). The cancel handler is empty,
        // so dismissing the dialog sends nothing.
        messageBox.setIcon(R.mipmap.warning4); //图标
        //确定按钮
        messageBox.setPositiveButton(getString(R.string.OK), (dialog, which) -> myApp.sendData(1, data));
        //取消按钮
        messageBox.setNegativeButton(getString(R.string.MyCancel), (dialog, which) -> {
        });
        //显示消息框
        messageBox.show();
    }

    //************************************************************************
    //函数:    closeTrack() 和 openTrack()
    //功能:   　开启或关闭轨迹的实现程序
    //参数:    无
    //返回值:  无
    //************************************************************************
    @SuppressLint({"InflateParams", "SetTextI18n"})
    private void closeTrack(){
        // Sends code 102 with a one-byte payload. closeTrack and openTrack differ only in that
        // byte: 0 here and 2 there.
        byte[] close = new byte[1];
        close[0] = (byte) 0;
        myApp.sendData(1, MyTools.genProtocolPackage(close, 102)); }

    private void openTrack(){
        byte[] open = new byte[1];
        open[0] = (byte) 2;
        myApp.sendData(1, MyTools.genProtocolPackage(open, 102));
        // The counter restarts as soon as the command is sent, before any reply arrives, so the
        // next ten- or hundred-point frame shows 1.
        TrackNum = 0;}

    //************************************************************************
    //函数:    setWifiTopRightMenu()
    //功能:  　获取WIFI的ID，PWD和版本
    //参数:    无
    //返回值:  无
    //************************************************************************
    @SuppressLint("WrongConstant")
    private void setWifiTopRightMenu() {
        //创建menuItem列表
        final List<MenuItem> menuItems;
        // A new menu is built on every click, so nothing from an earlier menu carries over.
        TopRightMenu mTopRightMenu = new TopRightMenu(getActivity());
        menuItems = new ArrayList<>();
        menuItems.add(new MenuItem(R.mipmap.id, getString(R.string.ReadID)));
        menuItems.add(new MenuItem(R.mipmap.password, getString(R.string.ReadPass)));
        menuItems.add(new MenuItem(R.mipmap.ver, getString(R.string.ReadVer)));
        menuItems.add(new MenuItem(R.mipmap.setid, getString(R.string.SetID)));
        menuItems.add(new MenuItem(R.mipmap.setpass, getString(R.string.SetPWD)));
        // The menu drops down from setWIFI, moved left by half the button's width.
        mTopRightMenu
                .setHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
                .setWidth(ViewGroup.LayoutParams.WRAP_CONTENT)
                .showIcon(true)     //显示菜单图标
                .dimBackground(true)           //背景变暗
                .needAnimationStyle(true)   //显示动画
                .setAnimationStyle(R.style.TRM_ANIM_STYLE)
                .addMenuList(menuItems)
                .setOnMenuItemClickListener(position -> {

                    // The positions follow the order in which menuItems were added above, so
                    // reordering the items means reordering these cases. Cases 0 to 2 clear the
                    // field so that the reply, handled under WIFI_SSID to WIFI_VERSION in the
                    // receiver, fills it afresh.
                    switch (position){
                        case 0:
                            wifiMessage.setText("");
                            // Read requests carry no payload; genProtocolPackage gets null with
                            // codes 244, 245 and 252 for cases 0, 1 and 2.
                            myApp.sendData(1, MyTools.genProtocolPackage(null, 244));
                            break;
                        case 1:
                            wifiMessage.setText("");
                            myApp.sendData(1, MyTools.genProtocolPackage(null, 245));
                            break;
                        case 2:
                            wifiMessage.setText("");
                            myApp.sendData(1, MyTools.genProtocolPackage(null, 252));
                            break;
                        case 3:
                            // Setting the ID or the password sends nothing here; the work is
                            // handed to modifyWifiPwdID, built with MainActivity.context.
                            modifyWifiPwdID wifiID = new modifyWifiPwdID(MainActivity.context);
                            wifiID.modifyId();
                            break;
                        case 4:
                            modifyWifiPwdID wifiPWD = new modifyWifiPwdID(MainActivity.context);
                            wifiPWD.modifyPwd();
                            break;

                    }
                }); mTopRightMenu.showAsDropDown(setWIFI, -setWIFI.getWidth() / 2, 0);}

    //************************************************************************
    //函数:    setBackTopRightMenu()
    //功能:  　更新、读取、清除背景的菜单
    //参数:    无
    //返回值:  无
    //************************************************************************
    private void setBackTopRightMenu() {
        //创建menuItem列表
        final List<MenuItem> menuItems;
        // Built anew on each click, like the WiFi menu, and anchored under updateBackground in the
        // same way.
        TopRightMenu mTopRightMenu = new TopRightMenu(getActivity());
        menuItems = new ArrayList<>();
        menuItems.add(new MenuItem(R.mipmap.updateback, getString(R.string.updateback)));
        menuItems.add(new MenuItem(R.mipmap.readback, getString(R.string.readbackground)));
        menuItems.add(new MenuItem(R.mipmap.clearback, getString(R.string.clearbackground)));

        mTopRightMenu
                .setHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
                .setWidth(ViewGroup.LayoutParams.WRAP_CONTENT)
                .showIcon(true)     //显示菜单图标
                .dimBackground(true)           //背景变暗
                .needAnimationStyle(true)   //显示动画
                .setAnimationStyle(R.style.TRM_ANIM_STYLE)
                .addMenuList(menuItems)
                .setOnMenuItemClickListener((position) -> {
                    switch (position){
                        case 0:
                            // Only the update command (0x16) goes through a confirmation dialog;
                            // it is sent only if the user presses OK.
                            showMessagebox_Button(getString(R.string.warning), getString(R.string.updateBackTips), MyTools.genProtocolPackage(null, 0x16));
                            break;

                        case 1:
                            // Read (0x4b) and clear (0x4a) are sent at once, with no confirmation
                            // and no payload.
                            myApp.sendData(1, MyTools.genProtocolPackage(null, 0x4b));
                            break;

                        case 2:
                            myApp.sendData(1, MyTools.genProtocolPackage(null, 0x4a));
                            break;
                    }
                }); mTopRightMenu.showAsDropDown(updateBackground, -updateBackground.getWidth() / 2, 0);}

    //************************************************************************
    //函数:    setAxisX() 和 setAxisY()
    //功能:  　设置X，Y轴表征
    //参数:    无
    //返回值:  无
    //************************************************************************
    private void setAxisX(){
        // Nine labels at positions 0..8, each equal to (i-4)/2. For example, i=0 gives "-2", i=4
        // gives "0" and i=8 gives "2". This matches the plot mapping x = 4+2*xAxis, so a device x
        // of 0.5 lands at position 5, labelled "0.5".
        String[] xAxisValue = { "-2", "-1.5", "-1", "-0.5",
                "0", "0.5", "1", "1.5", "2",};
        for (int i = 0; i < xAxisValue.length; i++) {
            // Appends to the field list, so a second call would duplicate every label; initXAxis
            // calls it only once.
            mAxisXValues.add(new AxisValue(i).setLabel(xAxisValue[i]));}}

    private void setAxisY(){
        // Seven labels at positions 0..6, each equal to 6-i, so the bottom of the chart reads 6
        // and the top reads 0. This matches y = 6-yAxis; a device y of 1 is plotted at position 5,
        // labelled "1".
        String[] yAxisValue ={"6", "5", "4", "3", "2", "1", "0"};
        for (int i = 0; i < yAxisValue.length; i++) {
            mAxisYValues.add(new AxisValue(i).setLabel(yAxisValue[i]));}}

    //************************************************************************
    //函数:    refreshSpeedPointClouds()、refreshAmPointsClouds()、refreshBackPointsClouds()
    //功能:  　安装姿态、实时速率、单通背景3中模式的数据填充和隐藏操作
    //参数:    int num:有效位的个数
    //返回值:  无
    //************************************************************************
    private void refreshSpeedPointClouds(int num){
        // The list is cleared before the range check, so an out-of-range num leaves the chart
        // empty but the table rows keep their old text.
        mPointValues.clear();
        // num must lie in 0..100, the number of table rows, and myApp.xAxis, yAxis and speedValue
        // must each hold at least num entries.
        if (num < 0 || num > 100){return;}

        for (int i = 0; i < num; ++i) {
            // For example, xAxis=0.5 and yAxis=2 give the point (4+1, 6-2) = (5, 4), which falls
            // inside the fixed 0..8 by 0..6 viewport.
            mPointValues.add(new PointValue(4+2* myApp.xAxis[i], 6-myApp.yAxis[i]));
            speedTextView[i][0].setText(String.valueOf(i));
            speedTextView[i][1].setText(String.valueOf(myApp.xAxis[i]));
            speedTextView[i][2].setText(String.valueOf(myApp.yAxis[i]));
            speedTextView[i][3].setText(String.valueOf(myApp.speedValue[i]));
        }
        // Blanks every row from num up, so a frame shorter than the one before leaves no stale
        // rows. With num=0 the whole table is blanked.
        for (int i = num; i < 100; ++i) {
            speedTextView[i][0].setText("");
            speedTextView[i][1].setText("");
            speedTextView[i][2].setText("");
            speedTextView[i][3].setText("");
        }
    }

    private void refreshAmPointsClouds(int num){
        mPointValues.clear();
        // The same scheme as the speed table, bounded by the ten rows; the fourth column comes
        // from myApp.amValue.
        if (num < 0 || num > 10){return;}

        for (int i = 0; i < num; ++i) {
            mPointValues.add(new PointValue(4+2* myApp.xAxis[i], 6-myApp.yAxis[i]));
            amTextView[i][0].setText(String.valueOf(i));
            amTextView[i][1].setText(String.valueOf(myApp.xAxis[i]));
            amTextView[i][2].setText(String.valueOf(myApp.yAxis[i]));
            amTextView[i][3].setText(String.valueOf(myApp.amValue[i]));
        }
        for (int i = num; i < 10; ++i) {
            amTextView[i][0].setText("");
            amTextView[i][1].setText("");
            amTextView[i][2].setText("");
            amTextView[i][3].setText("");
        }
    }

    @SuppressLint("SetTextI18n")
    private void refreshBackPointsClouds(int num){
        mPointValues.clear();
        // Bounded by the fifty background rows.
        if (num < 0 || num > 50){return;}

        for (int i = 0; i < num; ++i) {
            mPointValues.add(new PointValue(4+2* myApp.xAxis[i], 6-myApp.yAxis[i]));
            backTextView[i][0].setText(String.valueOf(i));
            backTextView[i][1].setText(String.valueOf(myApp.xAxis[i]));
            backTextView[i][2].setText(String.valueOf(myApp.yAxis[i]));
            // The fourth column gets the same "null" placeholder as at setup, because no value is
            // shown for it.
            backTextView[i][3].setText("null");
        }
        for (int i = num; i < 50; ++i) {
            backTextView[i][0].setText("");
            backTextView[i][1].setText("");
            backTextView[i][2].setText("");
            backTextView[i][3].setText("");
        }
    }

    //************************************************************************
    //函数:    initBackLine() 和 initTrackLine()
    //功能:  　设置折线样式
    //参数:    无
    //返回值:  无
    //************************************************************************
   private void initXAxis(){
       // Fills mAxisXValues before it is handed to the axis below.
       setAxisX();
       axisX.setHasTiltedLabels(false);  // X轴下面坐标轴字体是斜的显示还是直的，true的话是斜的显示
       axisX.setTextColor(Color.BLACK);  // 设置字体颜色
       //坐标轴名称
       axisX.setName("");
       axisX.setTextSize(10);//设置字体大小
       axisX.setValues(mAxisXValues); //填充X轴的坐标名称
       axisX.setHasLines(true); //x 轴分割线
   }

   private void initYAxis(){
       setAxisY();
       axisY.setHasTiltedLabels(false);  // Y轴坐标轴字体是斜的显示还是直的，true的话是斜的显示
       //坐标轴名称
       axisY.setName("");
       axisY.setTextSize(10);//设置字体大小
       axisY.setTextColor(Color.BLACK);
       axisY.setValues(mAxisYValues); // 填充Y轴的坐标名称
       axisY.setHasLines(true);
   }

   private void initTrackLine(){
       // backLine receives this same list. Only the chart data that is shown, and so the colour
       // and the circle or diamond shape, tells the two modes apart.
       trackLine.setValues(mPointValues); //填充点数据
       trackLine.setStrokeWidth(1);//设置线宽
       trackLine.setColor(Color.parseColor("#FF0AED37"));  //设置点和折线的颜色
       trackLine.setShape(ValueShape.CIRCLE);//设置形状(圆形\方形\菱形)
       trackLine.setCubic(true);//曲线是否平滑，即是曲线还是折线
       trackLine.setFilled(false);//是否填充曲线的面积
       trackLine.setHasLabels(false);//曲线的数据坐标是否加上备注
       trackLine.setHasLabelsOnlyForSelected(true);//点击数据坐标提示数据（设置了这个line.setHasLabels(true);就无效）
       trackLine.setHasLines(false);  //是否用线显示。如果为false则没有曲线只有点显示
       trackLine.setHasPoints(true);//是否显示圆点
       trackLine.setPointRadius(3);//点的大小
   }

   private void initBackLine(){
       backLine.setValues(mPointValues); //填充点数据
       backLine.setStrokeWidth(1);//设置线宽
       backLine.setColor(Color.parseColor("#FFDF0D0D"));  //设置点和折线的颜色
       backLine.setShape(ValueShape.DIAMOND);//设置形状(圆形\方形\菱形)
       backLine.setCubic(true);//曲线是否平滑，即是曲线还是折线
       backLine.setFilled(false);//是否填充曲线的面积
       backLine.setHasLabels(false);//曲线的数据坐标是否加上备注
       backLine.setHasLabelsOnlyForSelected(true);//点击数据坐标提示数据（设置了这个line.setHasLabels(true);就无效）
       backLine.setHasLines(false);  //是否用线显示。如果为false则没有曲线只有点显示
       backLine.setHasPoints(true);//是否显示圆点
       backLine.setPointRadius(3);//点的大小
   }

   /**
    * Each chart data object holds one line, and both share the same axes. Switching between them
    * changes only which line style is drawn.
    */
   private void initChartData(){
       List<Line> linesTrack = new ArrayList<>();
       linesTrack.add(trackLine);
       trackLineChartData.setLines(linesTrack);
       trackLineChartData.setAxisXBottom(axisX);  //x 轴在底部
       trackLineChartData.setAxisYLeft(axisY);  //y 轴在左边
       // The same axisY object is placed on both sides, so the right side shows the same labels as
       // the left.
       trackLineChartData.setAxisYRight(axisY);

       List<Line> linesBack = new ArrayList<>();
       linesBack.add(backLine);
       backLineChartData.setLines(linesBack);
       backLineChartData.setAxisXBottom(axisX);  //x 轴在底部
       backLineChartData.setAxisYLeft(axisY);  //y 轴在左边
       backLineChartData.setAxisYRight(axisY);
   }

   private void showLineChart(){
       // Not interactive, so the user cannot zoom or scroll away from the fixed range set below.
       lineChart.setInteractive(false);
       lineChart.setLineChartData(trackLineChartData);
       lineChart.setVisibility(View.VISIBLE);

//        固定视口范围：x 0~8，y 0~6
        viewport = new Viewport(lineChart.getMaximumViewport());
        // x 0..8 and y 0..6 match the axis label positions from setAxisX (0..8) and setAxisY
        // (0..6).
        viewport.left = 0;
        viewport.right= 8;
        viewport.top = 6;
        viewport.bottom=0;
        // Setting both the maximum and the current viewport pins the view to that one range.
        lineChart.setMaximumViewport(viewport);
        lineChart.setCurrentViewport(viewport);
   }

    private void refreshTrackChart(){
        // After the data changes, the saved viewport is applied again so the view stays at the
        // fixed range whatever points were loaded.
        lineChart.setLineChartData(trackLineChartData);
        lineChart.setMaximumViewport(viewport);
        lineChart.setCurrentViewport(viewport);
    }

    private void refreshBackChart(){
        lineChart.setLineChartData(backLineChartData);
        lineChart.setMaximumViewport(viewport);
        lineChart.setCurrentViewport(viewport);
    }

   private void initLineChart(){
        // The axes must be filled and the lines styled before initChartData puts them together,
        // and showLineChart comes last because it creates the viewport.
        initXAxis();
        initYAxis();
        initTrackLine();
        initBackLine();
        initChartData();
        showLineChart();
   }

   /**
    * Appends a header row with blue text to layout. initPointLayout calls it before adding any
    * data rows, so the header is the first child.
    */
   private void initData(LinearLayout layout, String str){
//          数组：序号，X姿态，Y姿态，安装姿态或者背景曲线或者实时速率
        String[] name = {getString(R.string.Serial_number), getString(R.string.xCoordinateAxis), getString(R.string.yCoordinateAxis), str};

        RelativeLayout relativeLayout;
        MyTableTextView textView;
        relativeLayout = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.table, null);
        //******************第一列的初始化*********************
        textView = relativeLayout.findViewById(R.id.list_1_1);
        textView.setText(name[0]);textView.setTextColor(Color.BLUE);
        //******************第二列的初始化*********************
        textView = relativeLayout.findViewById(R.id.list_1_2);
        textView.setText(name[1]);textView.setTextColor(Color.BLUE);
        //******************第三列的初始化*********************
        textView = relativeLayout.findViewById(R.id.list_1_3);
        textView.setText(name[2]);textView.setTextColor(Color.BLUE);
        //******************第四列的初始化*********************
        textView = relativeLayout.findViewById(R.id.list_1_4);
        textView.setText(name[3]);textView.setTextColor(Color.BLUE);

        layout.addView(relativeLayout);}

    //************************************************************************
    //函数:    bindWidget()
    //功能:   　绑定控件
    //参数:    无
    //返回值:  无
    //************************************************************************
    @SuppressLint("CutPasteId")
    private void bindWidget() {
        // Views are looked up in the activity, not in getView(). This works because the fragment's
        // view is attached by the time onActivityCreated runs, and it requires these ids to be
        // unique within the activity.
        lineChart = Objects.requireNonNull(getActivity()).findViewById(R.id.line_chart);
        wifiMessage = getActivity().findViewById(R.id.wifi_ssid);

        openTrack = getActivity().findViewById(R.id.Track);
        closeTrack = getActivity().findViewById(R.id.Track_Close);
        setWIFI = getActivity().findViewById(R.id.Set_WIFI);

        amLinerLayout = getActivity().findViewById(R.id.MyTableTen);
        speedLinerLayout = getActivity().findViewById(R.id.MyTableOneHundred);
        backLinerLayout = getActivity().findViewById(R.id.MyTableHalfHundred);

        trackRecNum = getActivity().findViewById(R.id.Track_RecNum);
        trackAimNum = getActivity().findViewById(R.id.Track_AimNum);

        updateBackground = getActivity().findViewById(R.id.Updata_Backgrpund);

    }

    //************************************************************************
    //函数:    listeningButton()
    //功能:  　侦听安装设置界面按钮的响应
    //参数:    无
    //返回值:  无
    //************************************************************************
    private void listeningButton() {
        Button[] My_Button;
        My_Button = new Button[4];

        My_Button[0] = openTrack;
        My_Button[1] = closeTrack;
        My_Button[2] = setWIFI;
        My_Button[3] = updateBackground;

        // Any button not found by bindWidget is null and throws here, so all four ids must exist
        // in the layout.
        for (Button button : My_Button) {button.setOnClickListener(myBtnClick);}
    }

    private class MyBtnClick implements View.OnClickListener {
        @SuppressLint({"ShowToast", "InflateParams", "NonConstantResourceId"})
        @Override
        public void onClick(View v) {

            // While disconnected, every button only shows a warning toast; no packet is sent and
            // no menu opens.
            if (myApp.connectType == MyApp.ConnectType.disconnect) { TastyToast.makeText(mContext, getString(R.string.Tips_Click_To_WiFi),TastyToast.LENGTH_SHORT,TastyToast.WARNING);  //单击wifi图标连接WIFI"
            } else {
                switch (v.getId()) {
                    //***************两个开始和关闭凹槽按钮的监听*******************
                    case R.id.Track:
                        openTrack();
                        break;

                    case R.id.Track_Close:
                        closeTrack();
                        break;

                    case R.id.Set_WIFI:
                        setWifiTopRightMenu();
                        break;

                    case R.id.Updata_Backgrpund:
                        setBackTopRightMenu();
                        break;
                }
            }
        }
    }

    //************************************************************************
    //函数:    initBroadcast()
    //功能:   　广播接收器初始化
    //参数:    无
    //返回值:  无
    //************************************************************************
    private void initBroadcast(){

        // Local broadcasts only reach receivers in this app process.
        broadcastManager = LocalBroadcastManager.getInstance((Objects.requireNonNull(getActivity())));
        intentFilter = new IntentFilter();
        // The action name is also the key of the string extra read in onReceive.
        intentFilter.addAction("udpRcvMsg");
        mReceiver = new BroadcastReceiver() {
            @SuppressLint({"SetTextI18n", "InflateParams", "SwitchIntDef"})
            @Override
            public void onReceive(Context context, Intent intent) {
                String str = intent.getStringExtra("udpRcvMsg");
                // Every broadcast on this action must carry the "udpRcvMsg" string extra. str is
                // read for every code, even though only WIFI_SSID to WIFI_VERSION use it.
                assert str != null;
                // The message type travels in the intent flags, not in an extra, and is matched
                // against messageType constants.
                int ch = intent.getFlags();
                int num = 0; //根据下质数量解析数据时候使用

                switch (ch){

                    case messageType.TEN_POINT_CLOUD: //解析安装姿态
                        // A missing "number" extra gives 0, which empties the chart and blanks
                        // every row of the table shown.
                        num = intent.getIntExtra("number", 0);
                        amLinerLayout.setVisibility(View.VISIBLE);
                        speedLinerLayout.setVisibility(View.GONE);
                        backLinerLayout.setVisibility(View.GONE);
                        // Pre-increment, so the first frame after openTrack or after setup shows
                        // 1.
                        trackRecNum.setText(String.valueOf(++TrackNum));
                        trackAimNum.setText(String.valueOf(num));
                        refreshAmPointsClouds(num);
                        refreshTrackChart();
                        break;

                    case messageType.ONE_HUNDRED_POINT_CLOUD: //解析实时速率
                        num = intent.getIntExtra("number", 0);
                        amLinerLayout.setVisibility(View.GONE);
                        speedLinerLayout.setVisibility(View.VISIBLE);
                        backLinerLayout.setVisibility(View.GONE);
                        trackRecNum.setText(String.valueOf(++TrackNum));
                        trackAimNum.setText(String.valueOf(num));
                        refreshSpeedPointClouds(num);
                        refreshTrackChart();
                        break;

                    case messageType.RADAR_BACKGROUND_79_3: //解析单通道背景
                        num = intent.getIntExtra("number", 0);
                        amLinerLayout.setVisibility(View.GONE);
                        speedLinerLayout.setVisibility(View.GONE);
                        backLinerLayout.setVisibility(View.VISIBLE);
                        // Background frames update only the target count; trackRecNum and TrackNum
                        // stay as they were.
                        trackAimNum.setText(String.valueOf(num));
                        refreshBackPointsClouds(num);
                        refreshBackChart();
                        break;

                    case messageType.WIFI_SSID:	//获取ID
                    case messageType.WIFI_PASSWORD:	//获取PWD
                    case messageType.WIFI_VERSION:	//获取VER
                        // The three WiFi replies share one field, and the menu cleared it when it
                        // sent the request. Flags matching none of the cases are ignored.
                        wifiMessage.setText(str);
                        break;

                }
            }
        };
        // Stays registered until onDestroyView removes it.
        broadcastManager.registerReceiver(mReceiver, intentFilter);
    }

}
