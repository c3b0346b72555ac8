/*
 * Shows point-cloud data from a connected device as one of three projected scatter charts or a
 * background curve, and lists the points in a table. onActivityCreated first binds the widgets,
 * then wires the buttons, spinner and switch, registers a local broadcast receiver and builds the
 * charts. Each point-cloud message refills the shared mPointValues list from the MyApp x, y and z
 * arrays, using the projection picked by viewMode, and redraws only the chart for that view. The
 * switch starts a thread that requests frames one at a time, waiting on a flag that the receiver
 * sets. The two dropdown menus send fixed command packages through MyApp.sendData, and WiFi
 * replies come back through the receiver into a text field.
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
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.icheny.view.CySwitch;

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

import lecho.lib.hellocharts.gesture.ContainerScrollType;
import lecho.lib.hellocharts.gesture.ZoomType;
import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.ValueShape;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.view.LineChartView;

public class systemInfo60_1 extends Fragment {
    /**
     * Taken from MainActivity.context when the fragment object is constructed, so
     * MainActivity.context must already be set by then. The spinner adapter, the toast and the
     * preferences lookup all use this application context.
     */
    private final Context mContext = MainActivity.context.getApplicationContext();
    Spinner selectView;
    EditText wifiMessage;
    Button setWIFI, updateBackground;
    LocalBroadcastManager broadcastManager;
    BroadcastReceiver mReceiver;
    ImageView radarImageXY, radarImageXZ, radarImageYZ;
    TextView trackRecNum, trackAimNum;
    CySwitch cySwitch;
    IntentFilter intentFilter;

    private LinearLayout mainLinerLayout;

    /**
     * Counts the point-cloud frames received since this fragment was created. It is shown in
     * trackRecNum and is incremented before display, so the first frame shows 1.
     */
    int TrackNum = 0;

    static SharedPreferences sharedPreferences;

    MyBtnClick myBtnClick = new MyBtnClick();

    /**
     * Holds the point count of the last point-cloud frame. refreshAopPointsValue sets it and
     * refreshAopPointsList reads it to size the table, so the MyApp arrays must hold at least this
     * many entries.
     */
    int nAopValue = 0;
    // 轴 x y z
    private final Axis axisX = new Axis();  // X axis
    /**
     * This one Axis object is the vertical axis of the XY chart and the horizontal axis of the YZ
     * chart, so any change to its labels shows in both.
     */
    private final Axis axisY = new Axis();  // Y axis
    /**
     * Serves as the vertical axis of both the XZ chart and the YZ chart.
     */
    private final Axis axisZ = new Axis();  // Z axis
    private final Axis axisXBackground = new Axis();  // X axis
    private final Axis axisYBackground = new Axis();  // Y axis
    private final Line aopLine = new Line();
    private final Line aopBackgroundLine = new Line();
    /**
     * Set by the switch on the main thread and polled by the request thread, hence volatile.
     * Clearing it ends the request loop once the current wait is over.
     */
    private volatile boolean startReadPointCloud = false;
    /**
     * Handshake between the receiver and the request thread. The receiver sets it when a
     * point-cloud frame arrives, and the thread clears it after each wait, so one request is
     * outstanding at a time.
     */
    private volatile boolean recPointCloud = false;
    private final LineChartData aopXYLineChartData = new LineChartData();
    private final LineChartData aopXZLineChartData = new LineChartData();
    private final LineChartData aopYZLineChartData = new LineChartData();
    private final LineChartData aopBackgroundLineChartData = new LineChartData();
    /**
     * Holds the spinner position: 0 top, 1 front, 2 side, 3 background. It picks both the
     * projection in refreshAopPointsValue and the chart in refreshAopChart, so those switch cases
     * must follow the spinner's item order.
     */
    private int viewMode = 0;
    /**
     * These are built once in showLineChart and reapplied by refreshAopChart, so refreshAopChart
     * must not run before showLineChart.
     */
    private Viewport viewportXY,viewportXZ,viewportYZ,viewportBackground;
    private LineChartView lineChartXY, lineChartXZ, lineChartYZ, lineChartBackground;
    private RelativeLayout relativeLayout;
    private MyApp myApp;

    /**
     * Both aopLine and aopBackgroundLine are given this one list. Every refresh clears and refills
     * it in place rather than replacing it.
     */
    private final List<PointValue> mPointValues = new ArrayList<>();
    /**
     * setAxisX, setAxisY and setAxisZ only append to these lists, so calling them again would add
     * duplicate labels.
     */
    private final List<AxisValue> mAxisXValues = new ArrayList<>();
    private final List<AxisValue> mAxisYValues = new ArrayList<>();
    private final List<AxisValue> mAxisZValues = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with attachToRoot false, so the fragment manager attaches the view. bindWidget
        // later finds its children through the activity.
        return LayoutInflater.from(getActivity()).inflate(R.layout.system_info60_1,container,false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // getContext() returns non-null only while the fragment is attached; requireNonNull fails
        // fast otherwise.
        Context context = getContext(); Objects.requireNonNull(context);
        myApp = ((MyApp)context.getApplicationContext());
        // The field is static, so every instance of this fragment shares the same "dev"
        // preferences handle.
        sharedPreferences = mContext.getSharedPreferences("dev", Context.MODE_PRIVATE);
        // bindWidget must run first, because every later step dereferences the widget fields it
        // sets. initLineChart must finish before the first message is handled, since
        // refreshAopChart uses the viewports it creates.
        bindWidget();
        listeningButton();
        initSpinnerWidget();
        initBroadcast();
        initLineChart();
    }

    @Override
    public void onDestroyView() {
        // The receiver registered in onActivityCreated goes with the view it writes to.
        super.onDestroyView();
        broadcastManager.unregisterReceiver(mReceiver);
    }

    // 选择查看视角数据源
    private List<String> getDataSourceView() {
        // The order of these items sets the viewMode values 0 to 3 used throughout the fragment.
        List<String> dataList = new ArrayList<>();
        dataList.add(getString(R.string.topView));
        dataList.add(getString(R.string.frontView));
        dataList.add(getString(R.string.sideView));
        dataList.add(getString(R.string.backgroundvalue));
        return dataList;
    }

    // 弹窗提示
    private void showMessagebox_Button(String strTips, String strMessage, final byte[] data) {
        // Builds a confirm dialog. The bytes are passed to sendData(1, ...) only when the positive
        // button is pressed; the negative button just closes the dialog.
        Context context = Objects.requireNonNull(getActivity());
        new AlertDialog.Builder(context, R.style.Theme_AppCompat_DayNight_Dialog_MinWidth)
                .setTitle(strTips)
                .setMessage(strMessage)
                .setIcon(R.mipmap.warning4)
                .setPositiveButton(getString(R.string.OK), (dialog, which) -> {
                    myApp.sendData(1, data);
                })
                .setNegativeButton(getString(R.string.MyCancel), (dialog, which) -> {
                }).show();
    }

    // 刷新xyz点的信息列表
    @SuppressLint({"InflateParams", "SetTextI18n", "DefaultLocale"})
    private void refreshAopPointsList() {
        // Rebuilds the table from scratch: the header row comes first, then one row for each index
        // below nAopValue. With nAopValue at 0, only the header remains.
        mainLinerLayout.removeAllViews();               // 清空列表
        initData(getString(R.string.speed));    // 设置初始表头
        for (int i = 0; i < nAopValue; i++) {
            relativeLayout = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.tablexyz, null);
            MyTableTextView txt = relativeLayout.findViewById(R.id.list_1_1);
            // The first column holds the zero-based index. The values use two decimals, so 1.234
            // shows as 1.23, and String.format follows the default locale, so the decimal mark may
            // be a comma.
            txt.setText(String.valueOf(i));
            txt = relativeLayout.findViewById(R.id.list_1_2);
            txt.setText(String.format("%.2f", myApp.xAxis [i]));
            txt = relativeLayout.findViewById(R.id.list_1_3);
            txt.setText(String.format("%.2f", myApp.yAxis[i]));
            txt = relativeLayout.findViewById(R.id.list_1_4);
            txt.setText(String.format("%.2f", myApp.zAxis[i]));
            txt = relativeLayout.findViewById(R.id.list_1_5);
            txt.setText(String.format("%.2f", myApp.speedValue[i]));
            mainLinerLayout.addView(relativeLayout);    // 把该行加入列表
        }
    }

    // 更新背景
    private void setBackTopRightMenu() {
        // Builds a fresh dropdown on each click. Positions 0, 1 and 2 send a payload-free
        // genProtocolPackage with command 0x16, 0x4B and 0x4A. Nothing waits for a reply here;
        // replies reach the broadcast receiver.
        TopRightMenu mTopRightMenu = new TopRightMenu(getActivity());
        List<MenuItem> menuItems = new ArrayList<>();
        menuItems.add(new MenuItem(R.mipmap.updateback, getString(R.string.updateback)));
        menuItems.add(new MenuItem(R.mipmap.readback, getString(R.string.readbackground)));
        menuItems.add(new MenuItem(R.mipmap.clearback, getString(R.string.clearbackground)));

        mTopRightMenu
                .setHeight(WindowManager.LayoutParams.WRAP_CONTENT)
                .setWidth(WindowManager.LayoutParams.WRAP_CONTENT)
                .showIcon(true)
                .dimBackground(true)
                .needAnimationStyle(true)
                .setAnimationStyle(R.style.TRM_ANIM_STYLE)
                .addMenuList(menuItems)
                .setOnMenuItemClickListener(position -> {
                    switch (position) {
                        case 0:
                            myApp.sendData(1, MyTools.genProtocolPackage(null, 0x16));
                            break;
                        case 1:
                            myApp.sendData(1, MyTools.genProtocolPackage(null, 0x4B));
                            break;
                        case 2:
                            myApp.sendData(1, MyTools.genProtocolPackage(null, 0x4A));
                            break;
                    }
                })
                .showAsDropDown(updateBackground, -updateBackground.getWidth() / 2, 0);
    }

    // WIFI 设置
    private void setWifiTopRightMenu() {
        // The three read items clear wifiMessage before sending 0xF4, 0xF5 or 0xFC, so the field
        // then holds only the reply the receiver writes. The two set items hand off to
        // modifyWifiPwdID instead of sending anything from here.
        TopRightMenu mTopRightMenu = new TopRightMenu(getActivity());
        List<MenuItem> menuItems = new ArrayList<>();
        menuItems.add(new MenuItem(R.mipmap.id, getString(R.string.ReadID)));
        menuItems.add(new MenuItem(R.mipmap.password, getString(R.string.ReadPass)));
        menuItems.add(new MenuItem(R.mipmap.ver, getString(R.string.ReadVer)));
        menuItems.add(new MenuItem(R.mipmap.setid, getString(R.string.SetID)));
        menuItems.add(new MenuItem(R.mipmap.setpass, getString(R.string.SetPWD)));

        mTopRightMenu
                .setHeight(WindowManager.LayoutParams.WRAP_CONTENT)
                .setWidth(WindowManager.LayoutParams.WRAP_CONTENT)
                .showIcon(true)
                .dimBackground(true)
                .needAnimationStyle(true)
                .setAnimationStyle(R.style.TRM_ANIM_STYLE)
                .addMenuList(menuItems)
                .setOnMenuItemClickListener(position -> {
                    switch (position) {
                        case 0:
                            wifiMessage.setText("");
                            myApp.sendData(1, MyTools.genProtocolPackage(null, 0xF4));
                            break;
                        case 1:
                            wifiMessage.setText("");
                            myApp.sendData(1, MyTools.genProtocolPackage(null, 0xF5));
                            break;
                        case 2:
                            wifiMessage.setText("");
                            myApp.sendData(1, MyTools.genProtocolPackage(null, 0xFC));
                            break;
                        case 3:
                            modifyWifiPwdID wifiID = new modifyWifiPwdID(MainActivity.context);
                            wifiID.modifyId();
                            break;
                        case 4:
                            modifyWifiPwdID wifiPWD = new modifyWifiPwdID(MainActivity.context);
                            wifiPWD.modifyPwd();
                            break;

                    }
                })
                .showAsDropDown(setWIFI, -setWIFI.getWidth() / 2, 0);
    }

    // 设置 x 轴
    private void setAxisX() {
        // Label i sits at chart x = i, so labels -2 to 2 in steps of 0.5 match the mapping 4 + 2x
        // in refreshAopPointsValue. For example, x = -1 lands at index 2, which is labelled -1.
        String[] xAxis = {"-2", "-1.5", "-1", "-0.5", "0", "0.5", "1", "1.5", "2"};
        for (int i = 0; i < xAxis.length; i++) {
            mAxisXValues.add(new AxisValue(i).setLabel(xAxis[i]));
        }
    }
    // 设置 y 轴
    private void setAxisY() {
        // The labels run in reverse, so index i reads 6 - i, which matches the flipped y in
        // refreshAopPointsValue. For example, y = 2 maps to index 4, which is labelled 2.
        String[] yAxis = {"6", "5", "4", "3", "2", "1", "0"};
        for (int i = 0; i < yAxis.length; i++) {
            mAxisYValues.add(new AxisValue(i).setLabel(yAxis[i]));
        }
    }

    // 设置 z 轴
    private void setAxisZ() {
        // Same layout as the x labels, matching 4 + 2z. For example, z = 0.5 lands at index 5,
        // labelled 0.5.
        String[] zAxis = {"-2", "-1.5", "-1", "-0.5", "0", "0.5", "1", "1.5", "2"};
        for (int i = 0; i < zAxis.length; i++) {
            mAxisZValues.add(new AxisValue(i).setLabel(zAxis[i]));
        }
    }

    // init background x轴显示
    private void initAxisXBackground() {
        // No values list is given to the background axes, unlike the x, y and z axes, so their
        // labels are not fixed here.
        axisXBackground.setHasTiltedLabels(false);  // 标签不倾斜
        axisXBackground.setTextColor(Color.BLACK);// 黑色字体
        axisXBackground.setName("");// 不给名称
        axisXBackground.setTextSize(10);// 字号
        axisXBackground.setHasLines(true);   // 显示X轴分割线
    }

    // init background y轴显示
    private void initAxisYBackground() {
        axisYBackground.setHasTiltedLabels(false);
        axisYBackground.setTextColor(Color.BLACK);
        axisYBackground.setName("");
        axisYBackground.setTextSize(10); // 10sp
        axisYBackground.setMaxLabelChars(5);// Y轴label最多的字符数
        axisYBackground.setHasLines(true);
    }

    // init x轴显示
    private void initXAxis() {
        // Fills mAxisXValues before setValues hands the list to the axis.
        setAxisX();
        axisX.setHasTiltedLabels(false);
        axisX.setTextColor(Color.BLACK);    // 黑色字体
        axisX.setName(""); // 不给名称
        axisX.setTextSize(10);  // 字号 10sp
        axisX.setValues(mAxisXValues);   //填充X轴的坐标名称
        axisX.setHasLines(true); //x 轴分割线
    }

    // init y轴显示
    private void initYAxis() {
        setAxisY();
        axisY.setHasTiltedLabels(false);    // y轴label不倾斜
        axisY.setName(""); // 不给名称
        axisY.setTextSize(10);
        axisY.setTextColor(Color.BLACK);
        axisY.setValues(mAxisYValues);   //填充Y轴的坐标名称
        axisY.setHasLines(true); //y 轴分割线
    }

    private void initZAxis() {
        setAxisZ();
        axisZ.setHasTiltedLabels(false);    // z轴label不倾斜
        axisZ.setName(""); // 不给名称
        axisZ.setTextSize(10);
        axisZ.setTextColor(Color.BLACK);
        axisZ.setValues(mAxisZValues);   //填充Z轴的坐标名称
        axisZ.setHasLines(true); //z 轴分割线
    }
    // 显示直线
    private void initTrackLine() {
        // Styles the three projection charts to draw dots only, with no connecting segments.
        aopLine.setValues(mPointValues);                //设置折线上的点
        aopLine.setStrokeWidth(1);                   //设置线的宽度
        aopLine.setColor(Color.parseColor("#FF0AED37"));// 选择 AOP 点的颜色
        aopLine.setShape(ValueShape.CIRCLE);     //设置 点的形状
        aopLine.setCubic(true);                       //设置 是否为平滑曲线
        aopLine.setFilled(false);                      //设置 是否填充折线和横坐标之间的区域
        aopLine.setHasLabels(false);                   // 不显示点的 label
        aopLine.setHasLabelsOnlyForSelected(true);   // 只显示被点击点的 label
        aopLine.setHasLines(false);                    //设置是否有直线显示
        aopLine.setHasPoints(true);                   //设置是否显示点
        aopLine.setPointRadius(3);

        // Shares mPointValues with aopLine. It differs in drawing connected segments at width 3
        // with no dots.
        aopBackgroundLine.setValues(mPointValues);
        aopBackgroundLine.setStrokeWidth(3);                   //设置线的宽度
        aopBackgroundLine.setColor(Color.parseColor("#FF0AED37"));// 选择 AOP 点的颜色
        aopBackgroundLine.setShape(ValueShape.CIRCLE);     //设置 点的形状
        aopBackgroundLine.setCubic(true);                       //设置 是否为平滑曲线
        aopBackgroundLine.setFilled(false);                      //设置 是否填充折线和横坐标之间的区域
        aopBackgroundLine.setHasLabels(false);                   // 不显示点的 label
        aopBackgroundLine.setHasLabelsOnlyForSelected(true);   // 只显示被点击点的 label
        aopBackgroundLine.setHasLines(true);                    //设置是否有直线显示
        aopBackgroundLine.setHasPoints(false);                   //设置是否显示点
        aopBackgroundLine.setPointRadius(3);
    }

    // 图项绑定
    private void initChartData() {
        // The XY, XZ and YZ data objects are all given the same linesTrack list holding aopLine,
        // so only their axes differ. The background data gets its own list holding
        // aopBackgroundLine.
        List<Line> linesTrack = new ArrayList<>();
        List<Line> linesBackgroundTrack = new ArrayList<>();
        linesTrack.add(aopLine);    //往 lines 中添加被测物体的线
        linesBackgroundTrack.add(aopBackgroundLine);  //往 lines 中添加背景的线

        aopXYLineChartData.setLines(linesTrack);
        aopXZLineChartData.setLines(linesTrack);
        aopYZLineChartData.setLines(linesTrack);
        aopBackgroundLineChartData.setLines(linesBackgroundTrack);

        // XY 图设置
        aopXYLineChartData.setAxisXBottom(axisX);
        aopXYLineChartData.setAxisYLeft(axisY);
        // The same Axis object is used on the left and right, so both sides show identical labels.
        aopXYLineChartData.setAxisYRight(axisY);
        // XZ 图设置
        aopXZLineChartData.setAxisXTop(axisX);
        aopXZLineChartData.setAxisXBottom(axisX);
        aopXZLineChartData.setAxisYLeft(axisZ);
        aopXZLineChartData.setAxisYRight(axisZ);
        // YZ 图设置
        aopYZLineChartData.setAxisXTop(axisY);
        aopYZLineChartData.setAxisXBottom(axisY);
        // The side view plots the flipped y horizontally, so axisY goes along the horizontal edge
        // and axisZ up the side.
        aopYZLineChartData.setAxisYLeft(axisZ);
        // background 图设置
        aopBackgroundLineChartData.setAxisXBottom(axisXBackground);
        aopBackgroundLineChartData.setAxisYLeft(axisYBackground);

    }

    // 开始显示图表
    private void showLineChart() {

        // XY 图设置
        lineChartXY.setInteractive(false);  //禁用交互(点击事件 和 缩放滑动事件)
        lineChartXY.setLineChartData(aopXYLineChartData);   //添加数据到图中
        lineChartXY.setVisibility(View.VISIBLE);    //图显示
        // Starts from a copy of the library's maximum viewport and then overwrites all four edges.
        // x runs 0..8 to cover the nine x labels, and y runs 0..6 to cover the seven y labels.
        viewportXY = new Viewport(lineChartXY.getMaximumViewport());
        viewportXY.left = 0.0f;
        viewportXY.right = 8.0f;
        viewportXY.top = 6.0f;
        viewportXY.bottom = 0f;
        // The maximum viewport is set before the current one, and both get the same window.
        lineChartXY.setMaximumViewport(viewportXY); // 设置视窗大小
        lineChartXY.setCurrentViewport(viewportXY); //设置视窗

        // XZ 图设置
        lineChartXZ.setInteractive(false);  //禁用交互
        lineChartXZ.setLineChartData(aopXZLineChartData);//添加数据到图中
        lineChartXZ.setVisibility(View.VISIBLE);    //图显示
        viewportXZ = new Viewport(lineChartXZ.getMaximumViewport());
        viewportXZ.left = 0.0f;
        viewportXZ.right = 8.0f;
        // The front view uses 0..8 vertically to cover the nine z labels.
        viewportXZ.top = 8.0f;
        viewportXZ.bottom = 0f;
        lineChartXZ.setMaximumViewport(viewportXZ); //设置视窗大小
        lineChartXZ.setCurrentViewport(viewportXZ); //设置视窗

        // YZ 图设置
        lineChartYZ.setInteractive(false);  //禁用交互
        lineChartYZ.setLineChartData(aopYZLineChartData);//添加数据到图中
        lineChartYZ.setVisibility(View.VISIBLE);    //图显示
        viewportYZ = new Viewport(lineChartYZ.getMaximumViewport());
        viewportYZ.left = 0.0f;
        // The side view swaps the ranges: 0..6 horizontally for the y labels and 0..8 vertically
        // for z.
        viewportYZ.right = 6.0f;
        viewportYZ.top = 8.0f;
        viewportYZ.bottom = 0f;
        lineChartYZ.setMaximumViewport(viewportYZ); //设置视窗大小
        lineChartYZ.setCurrentViewport(viewportYZ); //设置视窗
        // background 图设置
        lineChartBackground.setInteractive(false);  //禁用交互
        lineChartBackground.setZoomType(ZoomType.HORIZONTAL);  //设置缩放模式为 x轴是否能缩放
        lineChartBackground.setMaxZoom(2);  // 最大缩放比例
        lineChartBackground.setContainerScrollEnabled(true, ContainerScrollType.HORIZONTAL);
        lineChartBackground.setLineChartData(aopBackgroundLineChartData);//添加数据到图中
        lineChartBackground.setVisibility(View.VISIBLE);    //图显示
        viewportBackground = new Viewport(lineChartBackground.getMaximumViewport());
        viewportBackground.left = 0f;
        // The window is 128 samples wide, the count refreshAopBackground is called with, and
        // 0..8000 tall.
        viewportBackground.right = 128.0f;
        viewportBackground.top = 8000f;
        viewportBackground.bottom = 0f;
        lineChartBackground.setMaximumViewport(viewportBackground); //设置视窗大小
        lineChartBackground.setCurrentViewport(viewportBackground); //设置视窗

    }

    // 刷新 ApP点显示
    private void refreshAopPointsValue(int num){
        // Refills the shared list for the current view from the first num entries of the MyApp
        // arrays. Those arrays must hold at least num values, or indexing throws.
        mPointValues.clear();
        // Stored before the loops so that refreshAopPointsList later lists the same count.
        nAopValue = num;
        switch (viewMode){
            case 0:// top view
                for (int i = 0; i < nAopValue; i++) {
                    // Top view maps a point to (4 + 2x, 6 - y). For example, x = 0.5 and y = 1.5
                    // give (5, 4.5): under the x label 0.5 and halfway between the y labels 2 and
                    // 1.
                    mPointValues.add(new PointValue(4+myApp.xAxis[i]*2, 6-myApp.yAxis[i]));  // y 轴翻转
                }
                break;
            case 1:// front view
                for (int i = 0; i < nAopValue; i++) {
                    // Front view maps a point to (4 + 2x, 4 + 2z). For example, z = -0.5 gives a
                    // vertical position of 3, which is labelled -0.5.
                    mPointValues.add(new PointValue(4+myApp.xAxis[i]*2, 4+myApp.zAxis[i]*2)); // z 轴进行翻倍
                }
                break;
            case 2:// side view
                for (int i = 0; i < nAopValue; i++) {
                    // Side view maps a point to (6 - y, 4 + 2z). For example, y = 1 and z = 1 give
                    // (5, 6).
                    mPointValues.add(new PointValue(6-myApp.yAxis[i], 4+myApp.zAxis[i]*2));  // y 轴翻转, z 轴进行翻倍
                }
                break;
            case 3:// background view
                for (int i = 0; i < nAopValue; i++) {
                    // In background mode this plots index i against background[i], using the
                    // point-cloud count num rather than 128.
                    mPointValues.add(new PointValue(i,myApp.background[i]));
                }
                break;
        }
    }

    // 刷新背景 ApP点显示
    private void refreshAopBackground(int num){
        // nAopValue stays the point count of the last 0x37 frame, which the table lists.
        mPointValues.clear();
        // Plots each sample index against its value. The receiver passes 128, the width of the
        // background viewport, so background must hold at least that many entries.
        for (int i = 0; i < num; i++) {
            mPointValues.add(new PointValue(i,myApp.background[i]));
        }
    }

    // 刷新 AOP 点图表
    private void refreshAopChart() {
        // Redraws only the chart that matches viewMode; hidden charts keep their old data. The
        // data is set again and then both viewports are reapplied, so the window stays at the
        // ranges from showLineChart.
        switch (viewMode){
            case 0:// top view
                lineChartXY.setLineChartData(aopXYLineChartData);   //添加数据到图中
                lineChartXY.setMaximumViewport(viewportXY); // 设置视窗大小
                lineChartXY.setCurrentViewport(viewportXY); //设置视窗
                break;
            case 1:// front view
                lineChartXZ.setLineChartData(aopXZLineChartData);//添加数据到图中
                lineChartXZ.setMaximumViewport(viewportXZ); //设置视窗大小
                lineChartXZ.setCurrentViewport(viewportXZ); //设置视窗
                break;
            case 2:// side view
                lineChartYZ.setLineChartData(aopYZLineChartData);//添加数据到图中
                lineChartYZ.setMaximumViewport(viewportYZ); //设置视窗大小
                lineChartYZ.setCurrentViewport(viewportYZ); //设置视窗
                break;
            case 3: // background view
                lineChartBackground.setLineChartData(aopBackgroundLineChartData);//添加数据到图中
                lineChartBackground.setMaximumViewport(viewportBackground); //设置视窗大小
                lineChartBackground.setCurrentViewport(viewportBackground); //设置视窗
                break;
        }
    }

    // 初始化整个 折线图
    private void initLineChart() {
        // The order matters. Axes and lines are styled before initChartData attaches them, and
        // showLineChart runs last to give the data to the views and fix their viewports.
        initXAxis();  // 初始化x轴
        initYAxis();  // 初始化y轴
        initZAxis();
        initAxisXBackground();
        initAxisYBackground();
        initTrackLine();
        initChartData();
        showLineChart();
    }

    // 列表头显示
    @SuppressLint("InflateParams")
    private void initData(String str) {
        // 添加一行表头数据
        String[] name = {getString(R.string.Serial_number),getString(R.string.xCoordinateAxis),
                getString(R.string.yCoordinateAxis),getString(R.string.zCoordinateAxis),str};
        // The header uses the same row layout as the data rows. Only the fifth caption comes from
        // the caller, and all five captions are drawn in blue.
        relativeLayout = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.tablexyz, null);
        MyTableTextView title = relativeLayout.findViewById(R.id.list_1_1);
        title.setText(name[0]);
        title.setTextColor(Color.BLUE);
        title = relativeLayout.findViewById(R.id.list_1_2);
        title.setText(name[1]);
        title.setTextColor(Color.BLUE);
        title = relativeLayout.findViewById(R.id.list_1_3);
        title.setText(name[2]);
        title.setTextColor(Color.BLUE);
        title = relativeLayout.findViewById(R.id.list_1_4);
        title.setText(name[3]);
        title.setTextColor(Color.BLUE);
        title = relativeLayout.findViewById(R.id.list_1_5);
        title.setText(name[4]);
        title.setTextColor(Color.BLUE);
        mainLinerLayout.addView(relativeLayout);    // 把表头加入列表
    }

    // 绑定所有的控件
    private void bindWidget() {

        // These views are looked up through the activity, so the ids must exist in the view
        // hierarchy the activity is showing. requireNonNull fails fast if the fragment is
        // detached.
        lineChartXY = Objects.requireNonNull(getActivity()).findViewById(R.id.line_chart_xy);
        lineChartXZ = Objects.requireNonNull(getActivity()).findViewById(R.id.line_chart_xz);
        lineChartYZ = Objects.requireNonNull(getActivity()).findViewById(R.id.line_chart_yz);
        lineChartBackground = Objects.requireNonNull(getActivity()).findViewById(R.id.line_chart_background);
        radarImageXY = getActivity().findViewById(R.id.radarImageXY);
        radarImageXZ = getActivity().findViewById(R.id.radarImageXZ);
        radarImageYZ = getActivity().findViewById(R.id.radarImageYZ);
        selectView = getActivity().findViewById(R.id.selectView);
        wifiMessage = getActivity().findViewById(R.id.wifi_ssid);
        setWIFI = getActivity().findViewById(R.id.Set_WIFI);
        updateBackground = getActivity().findViewById(R.id.Updata_Backgrpund);
        mainLinerLayout = getActivity().findViewById(R.id.MyTable);
        trackRecNum = getActivity().findViewById(R.id.Track_RecNum);
        trackAimNum = getActivity().findViewById(R.id.Track_AimNum);
        cySwitch = getActivity().findViewById(R.id.cySwitch);
    }

    // 监听按钮点击事件
    private void listeningButton() {
        // Both buttons share one listener, which dispatches on the view id.
        Button []My_Button = {setWIFI, updateBackground};
        for (Button button : My_Button) {
            button.setOnClickListener(myBtnClick);
        }
    }
    // 初始化视角选择的Spinner
    private void initSpinnerWidget() {
        //数据
        ArrayAdapter<String> adapter = new ArrayAdapter<>(mContext, R.layout.custom_spiner_text_item, getDataSourceView());
        //为适配器设置下拉列表下拉时的菜单样式。
        adapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
        //为视角选择下拉框设置适配器
        selectView.setAdapter(adapter);
        selectView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @SuppressLint("UseCompatLoadingForDrawables")
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only visibility changes here. Points are not reprojected until the next frame
                // runs refreshAopPointsValue with the new mode.
                viewMode = position;
                switch (viewMode) {
                    case 0: // top view
                        lineChartXY.setVisibility(View.VISIBLE);
                        lineChartXZ.setVisibility(View.INVISIBLE);
                        lineChartYZ.setVisibility(View.INVISIBLE);
                        lineChartBackground.setVisibility(View.INVISIBLE);
                        radarImageXY.setVisibility(View.VISIBLE);
                        radarImageXZ.setVisibility(View.INVISIBLE);
                        radarImageYZ.setVisibility(View.INVISIBLE);
                        break;
                    case 1: // front view
                        lineChartXY.setVisibility(View.INVISIBLE);
                        lineChartXZ.setVisibility(View.VISIBLE);
                        lineChartYZ.setVisibility(View.INVISIBLE);
                        lineChartBackground.setVisibility(View.INVISIBLE);
                        radarImageXY.setVisibility(View.INVISIBLE);
                        radarImageXZ.setVisibility(View.VISIBLE);
                        radarImageYZ.setVisibility(View.INVISIBLE);
                        break;
                    case 2: // side view
                        lineChartXY.setVisibility(View.INVISIBLE);
                        lineChartXZ.setVisibility(View.INVISIBLE);
                        lineChartYZ.setVisibility(View.VISIBLE);
                        lineChartBackground.setVisibility(View.INVISIBLE);
                        radarImageXY.setVisibility(View.INVISIBLE);
                        radarImageXZ.setVisibility(View.INVISIBLE);
                        radarImageYZ.setVisibility(View.VISIBLE);
                        break;
                    // The background view also hides all three radar images.
                    case 3:
                        lineChartXY.setVisibility(View.INVISIBLE);
                        lineChartXZ.setVisibility(View.INVISIBLE);
                        lineChartYZ.setVisibility(View.INVISIBLE);
                        lineChartBackground.setVisibility(View.VISIBLE);
                        radarImageXY.setVisibility(View.INVISIBLE);
                        radarImageXZ.setVisibility(View.INVISIBLE);
                        radarImageYZ.setVisibility(View.INVISIBLE);
                        break;

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // 监听switch
        cySwitch.setOnCheckedChangeListener((switchView, isChecked) -> {
            // Each switch-on starts a new request thread. Switching off clears the flag and lists
            // the points of the last frame in the table.
            if(isChecked)
            {
                startReadPointCloud = true;
                startReadPointCloud readPointCloud = new startReadPointCloud();
                readPointCloud.start();
            }else{
                startReadPointCloud = false;
                refreshAopPointsList();
            }
        });
    }

    // 按钮监听
    @SuppressLint("NonConstantResourceId")
    private class MyBtnClick implements View.OnClickListener {
        @SuppressLint({"ShowToast", "InflateParams"})
        @Override
        public void onClick(View v) {

            // While disconnected, neither menu opens; a warning toast is shown instead.
            if(myApp.connectType == MyApp.ConnectType.disconnect)
            {
                TastyToast.makeText(mContext, getString(R.string.Tips_Click_To_WiFi), TastyToast.LENGTH_SHORT, TastyToast.WARNING);
                return;
            }
            switch (v.getId()) {

                case R.id.Set_WIFI:
                    setWifiTopRightMenu();
                    break;
                case R.id.Updata_Backgrpund:
                    setBackTopRightMenu();
                    break;
            }
        }
    }

    /**
     * Sends a request, then waits for a reply or a timeout before sending the next. The request
     * thread reads myApp and the two volatile flags.
     */
    private class startReadPointCloud extends Thread{
        @Override
        public void run() {
            int retry = 0;
            // The request is built once, and the same bytes are sent on every pass.
            byte[] readPointCloud = MyTools.genProtocolPackage(null, 0x94);
            while (startReadPointCloud)
            {
                myApp.sendData(1,readPointCloud);
                // 等待点云应答或超时
                do {
                    try {
                        Thread.sleep(10);
                    } catch (Exception ignored) {}
                } while (retry++ <= 20 && !recPointCloud );
                retry = 0;
                // Cleared after each wait, so a frame that arrives after this point ends the
                // following wait early.
                recPointCloud = false;
            }
        }
    }
    /*
     * 初始化广播
     */
    private void initBroadcast(){
        // 创建LocalBroadcastManager的实例
        broadcastManager = LocalBroadcastManager.getInstance(Objects.requireNonNull(getActivity()));
        // 动态创建广播并且动态的注册广播
        intentFilter = new IntentFilter();
        // Only intents with this action reach the receiver. The payload string and the message
        // type travel in the same intent.
        intentFilter.addAction("udpRcvMsg");
        mReceiver = new BroadcastReceiver() {
            @SuppressLint({"SetTextI18n", "InflateParams", "SwitchIntDef"})
            @Override
            public void onReceive(Context context, Intent intent) {
                // This string extra is required for every type, even the point-cloud frames that
                // use only the int extra; without it, the receiver throws.
                String taskData = intent.getStringExtra("udpRcvMsg"); // 获取数据
                if (taskData == null) throw new AssertionError();    // 校验
                // The message type travels in the intent flags and is compared against the
                // messageType constants.
                int type = intent.getFlags();
                switch (type) {
                    case messageType.AOP_POINT_CLOUD:
                        // The counter is pre-incremented, so the first frame shows 1. The point
                        // count defaults to 0 when the "number" extra is absent, which then leaves
                        // the point list empty.
                        trackRecNum.setText(String.valueOf(++TrackNum));
                        int num = intent.getIntExtra("number",0);
                        trackAimNum.setText(String.valueOf(num));
                        // The points are rebuilt and the visible chart redrawn before
                        // recPointCloud is set; setting it lets the request thread send the next
                        // request.
                        refreshAopPointsValue(num);
                        refreshAopChart();
                        recPointCloud = true;
                        break;
                    case messageType.AOP_POINT_BACKGROUND:
                        // A background frame always uses 128 samples and redraws whichever chart
                        // viewMode currently selects.
                        refreshAopBackground(128);
                        refreshAopChart();
                        break;
                    case messageType.WIFI_SSID:
                    case messageType.WIFI_PASSWORD:
                    case messageType.WIFI_VERSION:
                        // All three WiFi replies write the raw string into the same field,
                        // replacing whatever was there.
                        wifiMessage.setText(taskData);
                        break;
                }

            }
        };
        broadcastManager.registerReceiver(mReceiver,intentFilter);
    }
}
