/*
 * Sends command packages to a connected device through MyApp, for the background amplitude and for
 * WiFi settings, and plots the 64 amplitude values that come back. onActivityCreated sets things
 * up in order: it finds the widgets, gives the buttons MyBtnClick, registers a local receiver for
 * "udpRcvMsg", then builds the X axis and a first flat curve of ones. Replies arrive through that
 * receiver, which picks its handling from the intent's flags. WiFi text goes into wifiMessage,
 * while amplitude data refills Amplitude and mPointValues and redraws the chart. The arrays and
 * point lists are state shared by initAxis, the receiver and initLineChart.
 */
package com.zenrevio.stj79.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sdsmdg.tastytoast.TastyToast;
import com.zenrevio.stj79.MainActivity;
import com.zenrevio.stj79.MyApp;
import com.zenrevio.stj79.MyTools;
import com.zenrevio.stj79.R;
import com.zenrevio.stj79.messageType;
import com.zenrevio.stj79.modifyWifiPwdID;
import com.zaaach.toprightmenu.MenuItem;
import com.zaaach.toprightmenu.TopRightMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.ValueShape;
import lecho.lib.hellocharts.view.LineChartView;

public class systemInfo79_1 extends Fragment
{
	EditText wifiMessage;
	TextView backgroundValue;
	Button setWIFI, readBackGround, setBackGround;
	LocalBroadcastManager broadcastManager;
	IntentFilter intentFilter;
	BroadcastReceiver mReceiver;

	/**
	 * Read when the fragment object is built, so MainActivity.context must already be non-null at
	 * that point or construction throws; it is only used for the warning toast.
	 */
	private final Context mContext = MainActivity.context.getApplicationContext();

	/**
	 * Assigned in onActivityCreated; every packet this fragment sends goes through it.
	 */
	private MyApp myApp;

	MyBtnClick myBtnClick = new MyBtnClick();
	/**
	 * One instance serves all three buttons, so the connection check below covers each of them
	 * before anything is built or sent.
	 */
	private class MyBtnClick implements View.OnClickListener
	{
		@SuppressLint({"ShowToast", "NonConstantResourceId"})
		@Override
		public void onClick(View v)
		{
			//判断是否连接
			if (myApp.connectType == MyApp.ConnectType.disconnect) {
				// Nothing is sent and no menu opens while disconnected; the toast is the only
				// effect.
				TastyToast.makeText(mContext, getString(R.string.Tips_Click_To_WiFi), Toast.LENGTH_SHORT, TastyToast.WARNING);
				return;
			}

			// Any other view id falls through and does nothing.
			switch (v.getId()) {
				case R.id.setBackGroundBtn: setBackGround(); break;
				case R.id.readBackGroundBtn: readBackGround(); break;
				case R.id.setWifiBtn: setWifiTopRightMenu(); break;
			}
		}
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		// attachToRoot is false because the fragment manager attaches the returned view itself.
		return LayoutInflater.from(getActivity()).inflate(R.layout.system_info79_1, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// Throws if the fragment is not attached, since MyApp is reached through the context.
		Context mContext = Objects.requireNonNull(getContext());
		myApp = (MyApp) mContext.getApplicationContext();

		// bindWidget must run before listeningButton, or the buttons would still be null when
		// listeners are set.
		bindWidget();
		listeningButton();
		initBroadcast();
		// initAxis fills mPointValues and mAxisXValues, which initLineChart reads, so it has to
		// come first; colour case 1 draws the initial curve of ones.
		initAxis();
		initLineChart("", 1);
	}

	@Override
	public void onDestroyView()
	{
		// The receiver registered in onActivityCreated goes with the view it writes to.
		super.onDestroyView();
		broadcastManager.unregisterReceiver(mReceiver);
	}

	/**
	 * The packet is built before the dialog opens but is sent only from the OK button; Cancel
	 * discards it.
	 */
	private void showMessagebox_Button(String title, byte[] dataToSend) {
		Context mContext = Objects.requireNonNull(getActivity());
		AlertDialog.Builder builder=new AlertDialog.Builder(mContext,R.style.Theme_AppCompat_DayNight_Dialog_MinWidth);
		builder
				.setTitle(title)
				.setIcon(R.mipmap.warning4)
				.setPositiveButton(getString(R.string.OK), (dialogInterface, i) -> myApp.sendData(1, dataToSend))
				.setNegativeButton(getString(R.string.MyCancel), (dialogInterface, i) -> {})
				.show();
	}

	/**
	 * Sent at once with no confirmation and no payload; any reply is handled by the receiver
	 * registered in initBroadcast.
	 */
	private void readBackGround() {
		byte[] dataToSend = MyTools.genProtocolPackage(null, 0x23);
		myApp.sendData(1, dataToSend);
	}

	/**
	 * Unlike the read, this command waits for the user to confirm in showMessagebox_Button.
	 */
	private void setBackGround() {
		byte[] dataToSend = MyTools.genProtocolPackage(null, 0x16);
		showMessagebox_Button(getString(R.string.UpdateBackAm), dataToSend);
	}

	/**
	 * 配置右上角菜单
	 */
	private void setWifiTopRightMenu() {
		TopRightMenu mTopRightMenu = new TopRightMenu(getActivity());
		List<MenuItem> menuItems = new ArrayList<>();
		menuItems.add(new MenuItem(R.mipmap.id, getString(R.string.ReadID)));
		menuItems.add(new MenuItem(R.mipmap.password, getString(R.string.ReadPass)));
		menuItems.add(new MenuItem(R.mipmap.ver, getString(R.string.ReadVer)));
		menuItems.add(new MenuItem(R.mipmap.setid, getString(R.string.SetID)));
		menuItems.add(new MenuItem(R.mipmap.setpass, getString(R.string.SetPWD)));

		TopRightMenu menu = mTopRightMenu
				.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT) // 高度wrap_content
				.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT)  // 宽度wrap_content
				.showIcon(true)            // 显示菜单图标
				.dimBackground(true)       // 背景变暗
				.needAnimationStyle(true)  // 显示动画
				.setAnimationStyle(R.style.TRM_ANIM_STYLE)  // 动画样式
				.addMenuList(menuItems)
				.setOnMenuItemClickListener(position -> {
					// Positions follow the order menuItems were added above; reordering the list
					// needs the cases reordered. Cases 0 to 2 clear wifiMessage so old text is not
					// left showing; the receiver refills it for WIFI_SSID, WIFI_PASSWORD and WIFI_VERSION.
					switch (position) {
						case 0: {
							wifiMessage.setText("");
							byte[] dataToSend = MyTools.genProtocolPackage(null, 0xF4);
							myApp.sendData(1, dataToSend);
							break;
						}
						case 1: {
							wifiMessage.setText("");
							byte[] dataToSend = MyTools.genProtocolPackage(null, 0xF5);
							myApp.sendData(1, dataToSend);
							break;
						}
						case 2: {
							wifiMessage.setText("");
							byte[] dataToSend = MyTools.genProtocolPackage(null, 0xFC);
							myApp.sendData(1, dataToSend);
							break;
						}
						case 3:{
							// 设置WIFI - ID
							modifyWifiPwdID wifiID = new modifyWifiPwdID(MainActivity.context);
							wifiID.modifyId();
							break;
						}
						case 4:{
							// 设置WIFI - 密码
							modifyWifiPwdID wifiPWD = new modifyWifiPwdID(MainActivity.context);
							wifiPWD.modifyPwd();
							break;
						}
					}
				});
		// A negative x offset of half the button width shifts the menu left. For a 200 px button
		// it lands 100 px left of the button's left edge.
		menu.showAsDropDown(setWIFI, -setWIFI.getWidth()/2, 0);
	}

	private LineChartView lineChartView;

	/**
	 * The receiver loops ReadNumber times over arrays of length 64, so it must not exceed 64. The
	 * received string must hold 2 × ReadNumber chars.
	 */
	int ReadNumber = 64;                                     //读取的曲线点数
	String[] axisXLabels = new String[64];                   //X轴的标注
	int[] Amplitude = new int[64];              			//图表的Y坐标集合
	/**
	 * Emptied and rebuilt from Amplitude before each redraw in the receiver.
	 */
	private final List<PointValue> mPointValues = new ArrayList<>();
	private final List<AxisValue> mAxisXValues = new ArrayList<>();

	/**
	 * X 轴的显示
	 */
	private void getAxisXLables(){
		// Appends rather than replaces, and is called only from initAxis, giving one label per
		// index 0 to 63.
		for (int i = 0; i < axisXLabels.length; i++) {
			mAxisXValues.add(new AxisValue(i).setLabel(axisXLabels[i]));
		}
	}

	/**
	 * 图表的每个点的显示
	 */
	private void getAxisPoints(){
		// Appends to the list, so callers clear it first; the receiver does, which keeps it at 64
		// points.
		for (int i = 0; i < Amplitude.length; i++) {
			mPointValues.add(new PointValue(i, Amplitude[i]));
		}
	}

	/**
	 * 初始化LineChart的一些设置
	 */
	private void initLineChart(String name, int col){
		// col picks the line colour: 1 for the initial curve, 3 after data arrives. Any other
		// value returns before the chart is touched, leaving the previous chart showing.
		Line line = new Line(mPointValues);

		//折线的颜色
		switch (col) {
			case 1: {
				line.setColor(Color.parseColor("#FFCD41"));
				break;
			}
			case 2: {
				line.setColor(Color.parseColor("#FFDF0D0D"));
				break;
			}
			case 3: {
				line.setColor(Color.parseColor("#FF0AED37"));
				break;
			}
			default:{
				return;
			}
		}

		List<Line> lines = new ArrayList<>();
				 //点的形状（圆形）
		line.setShape(ValueShape.CIRCLE);
		line.setCubic(true);                    //曲线是否平滑，即是曲线还是折线

		line.setFilled(true);                   //是否填充曲线的面积

		line.setHasLabels(true);                 //曲线的数据坐标是否加上备注
		line.setHasLabelsOnlyForSelected(true);   //点击数据坐标提示数据（设置了这个line.setHasLabels(true);就无效）
		line.setHasLines(true);                  //是否用线显示。如果为false 则没有曲线只有点显示

		line.setHasPoints(false);//是否显示圆点 如果为false 则没有原点只有点显示（每个数据点都是个大的圆点）

		lines.add(line);
		LineChartData data = new LineChartData();
		data.setLines(lines);

		//坐标轴
		Axis axisX = new Axis();                //X轴

		axisX.setHasTiltedLabels(false);       //X坐标轴字体是斜的显示还是直的，true是斜的显示
		axisX.setTextColor(Color.BLACK);        //设置字体颜色

		axisX.setName(" ");                // 表格名称
		axisX.setTextSize(10);             //设置字体大小
		// These are the labels "0" to "63" built in initAxis.
		axisX.setValues(mAxisXValues);     //填充X轴的坐标名称


		data.setAxisXBottom(axisX);
		axisX.setHasLines(true);    //x 轴分割线

		// Y轴是根据数据的大小自动设置Y轴上限
		Axis axisY = new Axis();  //Y轴
		axisY.setHasTiltedLabels(false);
		axisY.setTextColor(Color.BLACK);
		axisY.setName(name);        // Y轴名称
		axisY.setTextSize(10);
		axisY.setHasLines(true);  // Y 轴分割线

		data.setAxisYLeft(axisY);


		line.setStrokeWidth(2); // 设置线的宽度

		// Replaces the chart's whole data set, so each call redraws from the current mPointValues.
		lineChartView.setLineChartData(data);
		lineChartView.setVisibility(View.VISIBLE);
	}

	private void bindWidget() {
		Activity mActivity = Objects.requireNonNull(getActivity());
		// Searched in the activity's view tree, which already contains this fragment's inflated
		// layout by onActivityCreated.
		lineChartView = mActivity.findViewById(R.id.line_chart_background);

		wifiMessage = getActivity().findViewById(R.id.wifiMessageEd);
		setBackGround = getActivity().findViewById(R.id.setBackGroundBtn);
		readBackGround = getActivity().findViewById(R.id.readBackGroundBtn);
		setWIFI = getActivity().findViewById(R.id.setWifiBtn);
		backgroundValue = getActivity().findViewById(R.id.backgroundValueTv);
	}

	/*-----------------------------------------------------
		监听按键
	------------------------------------------------------*/
	private void listeningButton() {
		// Each button gets the same listener; the order here does not matter.
		Button [] My_Button = {setBackGround, readBackGround, setWIFI};

		for (Button listenBtn : My_Button) {
			listenBtn.setOnClickListener(myBtnClick);
		}
	}

	/**
	 * 广播
	 */
	private void initBroadcast() {
		Context mContext = Objects.requireNonNull(getActivity());
		broadcastManager = LocalBroadcastManager.getInstance(mContext);
		intentFilter = new IntentFilter();
		// The action name and the extra key read in onReceive are the same string.
		intentFilter.addAction("udpRcvMsg");
		mReceiver = new BroadcastReceiver() {
			@SuppressLint("SwitchIntDef")
			@Override
			public void onReceive(Context context, Intent intent) {
				String data = intent.getStringExtra("udpRcvMsg");
				if (data == null) {
					// A broadcast without the "udpRcvMsg" extra throws here instead of being
					// ignored.
					throw new AssertionError();
				}

				// The intent's flags carry the message type: WIFI_SSID to WIFI_VERSION are text for
				// wifiMessage, RADAR_BACKGROUND_79_1 is amplitude data.
				int dataFlag = intent.getFlags();
				switch (dataFlag) {
					case messageType.WIFI_SSID:
					case messageType.WIFI_PASSWORD:
					case messageType.WIFI_VERSION:{
						wifiMessage.setText(data);
						break;
					}
					case messageType.RADAR_BACKGROUND_79_1:{
						StringBuilder backVal = new StringBuilder();
						char[] am=data.toCharArray();
						for (int i = 0; i < ReadNumber; i++) {
							// Each value is two chars, low one first. For example, chars 16 and 2
							// give 16 + 2 × 256 = 528, shown as "00528".
							Amplitude[i]= (int) ( am[i * 2] + am[i * 2 + 1] * 256);
							String indexText = String.format("%02d", i);
							String amplitudeText = String.format("%05d",Amplitude[i]);
							// A line break goes before every fourth entry except the first, so the
							// 64 entries form 16 rows of four, such as "04-00528   ".
							if (i % 4 == 0 && i != 0) {
								backVal.append(System.lineSeparator());
							}
							backVal.append(indexText).append("-").append(amplitudeText).append("   ");
						}
						// Clearing first keeps the list at exactly 64 points, since getAxisPoints
						// only appends.
						mPointValues.clear();
						getAxisPoints();

						initLineChart("  ", 3);
						backgroundValue.setText(backVal);
						break;
					}
				}
			}
		};
		broadcastManager.registerReceiver(mReceiver, intentFilter);
	}

	private void initAxis() {
		//====START===准备临时的X轴的值====
		for (int i = 0; i < axisXLabels.length; i++) {
			// Labels are the plain indexes "0" to "63", matching the AxisValue positions.
			axisXLabels[i] = Integer.toString(i);
		}

		// 给定初值，避免绘图软件判断出错
		Arrays.fill(Amplitude, 1);
		//====END-OF===准备临时的X轴的值===
		//X轴的显示
		getAxisXLables();
		//图表的数据点
		getAxisPoints();
	}
}
