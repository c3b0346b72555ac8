/*
 * Shows a radar parameter screen. The user picks values with spinners and +/- buttons, and each
 * Set button checks its value and wraps it with MyTools.genProtocolPackage under a one-byte
 * command code. After a confirmation dialog, the package goes to MyApp.sendData. Replies and
 * connection events return as local broadcasts on the "udpRcvMsg" action; the intent flags carry a
 * messageType code that decides whether the receiver updates the message line, shows a toast or
 * dialog, or adds a row to the target table. Holding a +/- button starts a polling thread that
 * posts its own broadcasts, so each repeated step runs on the main thread. Choosing a fence mode
 * first requests the firmware version, and the reply decides between sending the mode and showing
 * a tip.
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

/**
 * The fragment is itself the click listener for the read-list rows, which lets initReadParaList
 * hand this to the ListView.
 */
public class Parameter79_4 extends Fragment implements AdapterView.OnItemClickListener {

	/**
	 * Kept as a field so onDestroyView unregisters the receiver from the same manager that
	 * registered it.
	 */
	LocalBroadcastManager broadcastManager;
	Spinner workModeSp ;
    Spinner DPVSp ;
    Spinner directionSp ;
	/**
	 * Four collapsible sections, toggled by the basePara, highPara, readPara and objList buttons
	 * in that order.
	 */
	private ExpandableLayout expandableLayout0,expandableLayout1,expandableLayout2,expandableLayout3 ;
	
    ImageView imageView,modeImage;
    TextView  maxDistanceTv,senTv,minDistanceTv,fallTimeTv,leftDistanceTv,rightDistanceTv,showMessage;
    Button maxDisDown,maxDisUp,fallTimeDown,fallTimeUp,leftDisDown,leftDisUp,setFallTime,setLeftDistance,rightDisDown,rightDisUp;
    Button setRightDistance,setDecDir,workMode,setDPV,setMaxDistance,minDisDown,minDisUp,setMinDistance,senDown,senUp,setSen;
    Button basePara,highPara,objList,readPara;
	ScrollView scrollView;
	ListView listView;
	
	/**
	 * Read from MainActivity's static context when the fragment is constructed, so that context
	 * must already be set by then. It backs the toasts, the spinner adapters and the radarInfo
	 * intent.
	 */
	private final Context mContext=MainActivity.context.getApplicationContext();
	/**
	 * One shared instance of each listener is attached to every button by listeningButton.
	 */
	MyBtnClick myBtnClick= new MyBtnClick();
	MyBtnLongClick MyBtnLongClick = new MyBtnLongClick();
    IntentFilter intentFilter;
    BroadcastReceiver mReceiver;
	private RelativeLayout relativeLayout;
	private LinearLayout mainLinerLayout;
	private MyApp myApp;
    /**
     * These hold the positions last stored by the spinner listeners. The set methods read them
     * only when a Set button is pressed, so changing a spinner never sends anything by itself.
     */
    int checkItemPole=0;
    int checkItemDir = 0;
    int checkItemCar=0;
	/**
	 * Running count of target-entry events, shown in the first table column. Only a long press on
	 * the objList button resets it to 0.
	 */
	int carCntTime=0;
    /**
     * Lower bounds for the left and right distance entries; the upper bound is always 1.0.
     * updateWidgetStateWithMode sets them, and both the +/- steps and the range check in
     * setFloatValuePara read them.
     */
    private float minLeftDistance=0;
    private float minRightDistance=0;
    /**
     * Written by the buttonLongClick thread and read on the main thread by buttonLongClickProcess.
     * The value 0 matches no case there.
     */
    private int buttonLongClickIndex=0;
    /**
     * Set to 4 or 5 by getFwVer while a fence-mode check is pending, and 0 otherwise. It is shared
     * between that thread and the receiver.
     */
    int setFenceIndex=0;

	/**
	 * Backing rows for the read list. It is cleared before filling so that a rebuilt view does not
	 * list every row twice.
	 */
	private final List<MyAdapter.LinkMain> linkMains = new ArrayList<>();

	public Parameter79_4() {
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Inflates without attaching to the container, as onCreateView requires; the system adds
		// the returned view itself.
		return LayoutInflater
				.from(getActivity())
				.inflate(R.layout.parameter79_4,container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		// The order matters. bindWidget fills every widget field the later steps use,
		// listeningButton needs those buttons, and initSpinnerWidget must set the adapters before
		// initBasicParameter and initAdvancedParameter call setSelection.
		super.onActivityCreated(savedInstanceState);
		// This local shadows the mContext field and is used only to reach the MyApp instance that
		// holds the connection state and sendData.
		Context mContext = Objects.requireNonNull(getContext());
		myApp = (MyApp) mContext.getApplicationContext();
		bindWidget();
		listeningButton();
		initReadParaList();
        initObjListTitle();
	    initBroadcast();
		initSpinnerWidget();
		initBasicParameter();
		initAdvancedParameter();
	}

	/**
	 * The receiver registered in onActivityCreated goes with the view; a new view registers its own.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		broadcastManager.unregisterReceiver(mReceiver);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Every row is refused while disconnected, including the two that only open an activity.
		if ( (myApp.connectType == MyApp.ConnectType.disconnect)) {//无连接时
			TastyToast.makeText(mContext, getString(R.string.Tips_Click_To_WiFi), TastyToast.LENGTH_SHORT, TastyToast.WARNING);
			return;
		}
		// Only the read list registers this fragment as its listener; the id check keeps other
		// adapters out.
		if (parent.getId() == R.id.list){
			// Rows 0 and 7 open the radarInfo screen. Rows 1 to 6 each send a request with a null
			// payload, and the reply comes back through the receiver. For example, row 2 sends
			// command 0x10, the same request getFwVer uses.
			switch (position) {
				case 0:
				case 7:
					startRadarInfoActivity();
					break;
				case 1:
					myApp.sendData(NORMAL_MODE, MyTools.genProtocolPackage(null, 0x18));
					break;
				case 2:
					myApp.sendData(NORMAL_MODE, MyTools.genProtocolPackage(null, 0x10));
					break;
				case 3:
					myApp.sendData(NORMAL_MODE, MyTools.genProtocolPackage(null, 0x84));
					break;
				case 4:
					myApp.sendData(NORMAL_MODE, MyTools.genProtocolPackage(null, 0x86));
					break;
				case 5:
					myApp.sendData(NORMAL_MODE, MyTools.genProtocolPackage(null, 0x6e));
					break;
				case 6:
					myApp.sendData(NORMAL_MODE, MyTools.genProtocolPackage(null, 0x54));
					break;
			}
		}
	}

	private void startRadarInfoActivity() {
		Intent intent;
			intent = new Intent();
			intent.setClass(mContext, radarInfo.class);
			startActivity(intent);
	}

	/**
	 * The position in this list is the mode number used by checkItemPole,
	 * updateWidgetStateWithMode, setPoleDir and the mode-image switch: 0 trigger, 1 single pole, 2
	 * and 3 left and right rail, 4 and 5 left and right fence. Reordering it changes all four.
	 */
	private final List<String> getDataSourceWorkMode() {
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
	 * Position 0 is no and 1 is yes. setCarPerson sends the position itself as the value byte.
	 */
	private final List<String> getDataSourceDPV() {
		List<String> list = new ArrayList<>();
		list.add(getString(R.string.Tips_NO));
		list.add(getString(R.string.Tips_YES));
		return list;
	}

	/**
	 * setDecDir sends the position as the value byte: 0 for L-R, 1 for R-L, 2 for any.
	 * initAdvancedParameter selects 2 by default.
	 */
	private final List<String> getDataSourceDirection() {
		List<String> list = new ArrayList<>();
		list.add(getString(R.string.Tips_L_R));
		list.add(getString(R.string.Tips_R_L));
		list.add(getString(R.string.Any));
		return list;
	}

    /**
     * Shows the radar parameter reply. Both buttons only dismiss the dialog, because the neutral
     * button's listener is empty.
     */
    private void showMessagebox(String title, String msg){
    	Context DialogContext=Objects.requireNonNull(getActivity());
        new AlertDialog.Builder(DialogContext,R.style.Theme_AppCompat_DayNight_Dialog_MinWidth)
				.setTitle(title).setMessage(msg).setIcon(R.mipmap.para200)
				.setPositiveButton(getString(R.string.OK), null).setNeutralButton(getString(R.string.As_SetVal), (dialog, which) -> {
						}).show();
    }

	/**
	 * Shows the flash key reply with a single dismiss button.
	 */
	private void showMessagebox_flashKey(String title, String msg){
		Context DialogContext=Objects.requireNonNull(getActivity());
		new AlertDialog.Builder(DialogContext,R.style.Theme_AppCompat_DayNight_Dialog_MinWidth)
				.setTitle(title).setMessage(msg).setIcon(R.mipmap.miyao200)
				.setPositiveButton(getString(R.string.OK), null).show();
	}

	/**
	 * Every parameter write passes through here. The package is built by the caller before the
	 * dialog opens, and it is sent only if the user presses Set; Cancel just drops it.
	 */
	private void showMessagebox_Button(String title, final byte[] buff){
		Context DialogContext = Objects.requireNonNull(getActivity());
        new AlertDialog.Builder(DialogContext, R.style.Theme_AppCompat_DayNight_Dialog_MinWidth)
				.setTitle(title).setIcon(R.mipmap.warning4)
				.setPositiveButton(getString(R.string.Set), (dialog, which) -> myApp.sendData(NORMAL_MODE, buff)).setNegativeButton(getString(R.string.MyCancel), (dialog, which) -> {

				}).show();
    }

	/**
	 * Information dialog shown after any left or right distance Set. The not-show-again option is
	 * enabled but starts unchecked.
	 */
	private void showMessagebox_Tips(){
		Context mContext = getActivity();
		Objects.requireNonNull(mContext);
		new LovelyInfoDialog(mContext)
				.setTopColorRes(R.color.colorGreen)
				.setIcon(R.mipmap.tips)
				.setNotShowAgainOptionEnabled(0)
				.setNotShowAgainOptionChecked(false)
				.setTitle(R.string.tips)
				.setMessage(R.string.width)
				.show();
	}

	/**
	 * Shown instead of sending a fence mode when the firmware-version check in the receiver fails.
	 */
	private void showMessagebox_fence(){
		Context mContext = getActivity();
		Objects.requireNonNull(mContext);
		new LovelyInfoDialog(mContext)
				.setTopColorRes(R.color.colorGreen)
				.setIcon(R.mipmap.tips)
				.setTitle(R.string.tips)
				.setMessage(R.string.fenceTips)
				.show();
	}

    /**
     * spState is the work-mode position. Mode 0 allows only the direction setting, and every other
     * mode allows only the fall time. The rail and fence modes each allow one side only. The
     * method ends with initAdvancedParameter, so every mode change also resets the advanced fields
     * and the DPV and direction spinners to their defaults.
     */
    private void updateWidgetStateWithMode(int spState){
	    setDecDir.setEnabled(spState == 0);
	    directionSp.setEnabled(spState == 0);
	    setFallTime.setEnabled(spState != 0);
	    fallTimeDown.setEnabled(spState != 0);
	    fallTimeUp.setEnabled(spState != 0);
	    // Left-side modes 2 and 4 lock the left controls and raise the right bound to 0.5. For
	    // example, after choosing mode 4, pressing Set_RightDistance with 0.3 shows the range
	    // warning, while 0.6 passes.
	    if((spState ==2) || (spState == 4)){
			setLeftDistance.setEnabled(false);
			leftDisDown.setEnabled(false);
			leftDisUp.setEnabled(false);
			setRightDistance.setEnabled(true);
			rightDisDown.setEnabled(true);
			rightDisUp.setEnabled(true);
			minRightDistance =0.5f;
		}else if((spState == 3) || (spState == 5)){
			setLeftDistance.setEnabled(true);
			leftDisDown.setEnabled(true);
			leftDisUp.setEnabled(true);
			minLeftDistance=0.5f;
			setRightDistance.setEnabled(false);
			rightDisDown.setEnabled(false);
			rightDisUp.setEnabled(false);
		}else{
			setLeftDistance.setEnabled(true);
			leftDisDown.setEnabled(true);
			leftDisUp.setEnabled(true);
			setRightDistance.setEnabled(true);
			rightDisDown.setEnabled(true);
			rightDisUp.setEnabled(true);
			minLeftDistance=0;
			minRightDistance=0;
		}
		initAdvancedParameter();
    }
	
    /**
     * Builds a float parameter write. The text is checked for number format, then against the
     * inclusive range minVal to maxVal, then packed as a float under the command id. A value that
     * fails either check only produces a toast, and nothing is sent.
     */
    private void setFloatValuePara(TextView txtParaNum, float minVal, float maxVal, String para, String strUnit, Byte id){
		String strData = txtParaNum.getText().toString();
		// Non-numeric text stops here, before Float.parseFloat could throw.
		if(!MyTools.isNumber(strData)){//判断输入数据的格式是否为数字
	    	TastyToast.makeText(mContext,getString(R.string.Invalid_Format),TastyToast.LENGTH_LONG,TastyToast.ERROR); 
	    	return;
		}
		
		float rdValue = Float.parseFloat(strData);
		// Both bounds are inclusive. With 0 to 6, the values 0 and 6 pass, while 6.1 shows the
		// warning with the range.
		if(rdValue<minVal || rdValue>maxVal || Objects.equals(strData, "") ){
			TastyToast.makeText(mContext,getString(R.string.Input_Range)+":"+minVal+"-"+maxVal,TastyToast.LENGTH_LONG,TastyToast.WARNING); 
		}else{
			// The left distance is sent as a negative number. Entering 0.8 with Set_LeftDistance
			// packs -0.8 under 0x25, while the dialog title still reads 0.8.
			if(id == 0x25){//左侧数据成负数
				rdValue = -rdValue;
			}

			byte[] buf =MyTools.FloatToByte(rdValue);
			showMessagebox_Button(para+" "+strData+" "+strUnit+"?", MyTools.genProtocolPackage(buf, id));
		}

		// The distance tip follows either side's Set press whether or not the value passed the
		// range check. It is created after the confirmation dialog.
		if((id ==0x25) || (id == 0x26))
			showMessagebox_Tips();

	}
	
	/**
	 * Maps the selected work mode to the value byte for command 0x27: mode 0 sends 0x03, mode 1
	 * sends 0x02 and mode 3 sends 0x01. Mode 2 sends the array's initial 0.
	 */
	private void setPoleDir() { 
	    byte[] buff = new byte[1];
		String title;
	    switch(checkItemPole){
	        case 0:
	            title = getString(R.string.Tips_Trigger_Mode) + "?";
	            buff[0] = 0x03;
	            break;
	        case 1:
	            title = getString(R.string.Tips_Single_pole) + "?";
	            buff[0] = 0x02;
	            break;
	        case 2:
	            title = getString(R.string.Rail_L_Radar) + "?";
	            break;
	        case 3:
	            title = getString(R.string.Rail_R_Radar) + "?";
	            buff[0] = 0x01;
	            break;
			// The fence modes send nothing here. They start getFwVer, and the version reply
			// handled in the receiver decides whether setFenceMode runs.
			case 4:
			case 5:
				getFwVer getVer=new getFwVer();
				getVer.start();
				return;
	        default:
	            return;
	    }
	    showMessagebox_Button(title, MyTools.genProtocolPackage(buff, 0x27));
	}

	/**
	 * Runs from the receiver once the firmware check has passed. It sends the mode number itself,
	 * 4 or 5, under 0x27, the same command setPoleDir uses.
	 */
	private void setFenceMode(int mode) {
		String title;
		byte[] buff = new byte[1];
		switch(mode){
			case 4:
				title = getString(R.string.fenceLeft) + "?";
				break;
			case 5:
				title = getString(R.string.fenceRight) + "?";
				break;
			default:
				return;
		}
		buff[0] = (byte)mode;
		showMessagebox_Button(title, MyTools.genProtocolPackage(buff, 0x27));
	}
	
	/**
	 * Sends the DPV spinner position, 0 or 1, under 0x1d after confirmation.
	 */
	private void setCarPerson() {
	    String title;
		byte[] buff = new byte[1];
	    switch(checkItemCar){
	        case 0:
	            title = getString(R.string.DPV_N);
	            break;
	        case 1:
	            title = getString(R.string.DPV_Y);
	            break;
	        default:
	            return;
	    }
	    buff[0] = (byte)checkItemCar;
	    showMessagebox_Button(title, MyTools.genProtocolPackage(buff, 0x1d));
	}
	
	/**
	 * Sends the direction spinner position, 0 to 2, under 0x20 after confirmation.
	 */
	private void setDecDir() { 
	    String title;
		byte[] buff = new byte[1];
	    switch(checkItemDir){
	        case 0:
	            title = getString(R.string.Dec_Dir) + " " + getString(R.string.Tips_L_R)  + "?";
	            break;
	        case 1:
	            title = getString(R.string.Dec_Dir) + " " + getString(R.string.Tips_R_L)  + "?";
	            break;
	        case 2:
	            title = getString(R.string.Dec_Dir) + " " + getString(R.string.Any)  + "?";
	            break;
	        default:
	            return;
	    }
	    buff[0] = (byte)checkItemDir;
	    showMessagebox_Button(title, MyTools.genProtocolPackage(buff,0x20));
	}

    /**
     * Passed as the first argument to every sendData call in this fragment.
     */
    private final static int NORMAL_MODE = 1;
	/**
	 * Uses the same action and extra key that initBroadcast's filter listens for, so this
	 * fragment's receiver handles the message. The caller must set the intent flags beforehand to
	 * pick the receiver case.
	 */
	private void sendMessage(Intent intent, StringBuilder Msg) {
        String udpRcvMsg = "udpRcvMsg";
        intent.setAction(udpRcvMsg);
	    intent.putExtra(udpRcvMsg, Msg.toString());
	    LocalBroadcastManager manager = LocalBroadcastManager.getInstance(MainActivity.context);
        manager.sendBroadcast(intent);
	}

    /**
     * Runs on the main thread for each long-click tick. The index-to-field mapping and the bounds
     * must match those in MyBtnClick, so that holding a button steps within the same range as
     * tapping it. An index of 0 does nothing.
     */
    private void buttonLongClickProcess() {
        switch(buttonLongClickIndex){
            case 1://NumMaxDis-
	            MyTools.updateTextViewNum(maxDistanceTv, -1, 0.0f, 6.0f);
	            break;
            case 2://NumMaxDis+
	            MyTools.updateTextViewNum(maxDistanceTv, 1, 0.0f, 6.0f);
	            break;
            case 3://NumFallTime-
	            MyTools.updateTextViewNum(fallTimeTv, -1, 0.5f, 8.0f);
	            break;
            case 4://NumFallTime+
	            MyTools.updateTextViewNum(fallTimeTv, 1, 0.5f, 8.0f);
	            break;
            case 5://NumLeftDistance-
	            MyTools.updateTextViewNum(leftDistanceTv, -1, minLeftDistance, 1.0f);
	            break;
            case 6://NumLeftDistance+
	            MyTools.updateTextViewNum(leftDistanceTv, 1, minLeftDistance, 1.0f);
	            break;
            case 7://NumRightDistance-
	            MyTools.updateTextViewNum(rightDistanceTv, -1, minRightDistance, 1.0f);
	            break;
            case 8: //NumRightDistance+
	            MyTools.updateTextViewNum(rightDistanceTv, 1, minRightDistance, 1.0f);
	            break;
            case 9://NumMinDis-
	            MyTools.updateTextViewNum(minDistanceTv, -1, 0.0f, 6.0f);
	            break;
            case 10://NumMinDis+
	            MyTools.updateTextViewNum(minDistanceTv, 1, 0.0f, 6.0f);
	            break;
            case 11://NumSen-
	            MyTools.updateTextViewNum(senTv, -1, 0.0f, 1.0f);
	            break;
            case 12://NumSen+
	            MyTools.updateTextViewNum(senTv, 1, 0.0f, 1.0f);
	            break;
        }
    }

    /*******************************  以下为线程   *******************************/
	private class buttonLongClick extends Thread {
        @SuppressLint("WrongConstant")
		@Override
        public void run(){
            // One intent is reused for every tick; its action, extra and flags are set again on
            // each pass.
            Intent RcvIntent = new Intent();
	        // This loop polls every 50 ms while any +/- button stays pressed and stops as soon as
	        // none is. It never touches the views' text itself. Each tick posts a local broadcast
	        // that the receiver handles as LONG_CLICK_BUTTON, so the value change runs on the main thread
	        // through buttonLongClickProcess.
	        while(true){
	            try {
	                Thread.sleep(50);
	            } catch (Exception ignored) { }
                // The buttons are checked in a fixed order, so if two are pressed at once only the
                // first one listed repeats.
                if(maxDisDown.isPressed()){//NumMaxDis-
                    buttonLongClickIndex =1;
                } else if (maxDisUp.isPressed()) {//NumMaxDis+
                    buttonLongClickIndex =2;
                } else if (fallTimeDown.isPressed()) {//NumFallTime-
                    buttonLongClickIndex =3;
                } else if (fallTimeUp.isPressed()) {//NumFallTime+
                    buttonLongClickIndex =4;
                } else if (leftDisDown.isPressed()) {//NumLeftDistance-
                    buttonLongClickIndex =5;
                } else if (leftDisUp.isPressed()) {//NumLeftDistance+
                    buttonLongClickIndex =6;
                } else if(rightDisDown.isPressed()){//NumRightDistance-
                    buttonLongClickIndex =7;
                } else if (rightDisUp.isPressed()) {//NumRightDistance+
                    buttonLongClickIndex =8;
                } else if(minDisDown.isPressed()){//NumMinDis-
                    buttonLongClickIndex =9;
                } else if (minDisUp.isPressed()) {//NumMinDis+
                    buttonLongClickIndex =10;
                } else if (senDown.isPressed()) {//NumSen-
                    buttonLongClickIndex =11;
                } else if (senUp.isPressed()) {//NumSen+
                    buttonLongClickIndex =12;
                }else break;

                // The flags field carries the message type, not real intent flags.
                // LONG_CLICK_BUTTON is the code the receiver's switch routes to
                // buttonLongClickProcess, which explains the WrongConstant suppression.
                RcvIntent.setFlags(messageType.LONG_CLICK_BUTTON);
                StringBuilder RcvMsg=new StringBuilder("ButtonLongClick");
                sendMessage(RcvIntent, RcvMsg);

            }
	    }
	}

	/**
	 * Runs on its own thread so the 2000 ms wait does not block the UI.
	 */
	private class getFwVer extends Thread{
		@Override
		public void run(){
			// Opens a 2000 ms window during which setFenceIndex holds the chosen fence mode, 4 or
			// 5. Only while it is non-zero does the receiver's 0x18 branch treat the reply as a
			// fence-mode check instead of showing it. It opens before the request, so a fast reply
			// falls inside it.
			setFenceIndex=checkItemPole;
			myApp.sendData(NORMAL_MODE,MyTools.genProtocolPackage(null, 0x10));
			try {
				Thread.sleep(2000);
			} catch (Exception ignored) { }
			// Closes the window. If no reply arrived within 2000 ms, a later version reply is
			// simply displayed. The receiver also clears the field as soon as it handles a check.
			setFenceIndex=0;
		}
	}

    /*******************************  以下为控件配置信息   *******************************/
	private void bindWidget(){
        // Every widget is looked up through the host activity rather than through the fragment's
        // own view. Any id not present there leaves its field null.
        maxDisDown=getActivity().findViewById(R.id.Max_DisDown);
        maxDisUp=getActivity().findViewById(R.id.Max_DisUp);
        setMaxDistance=getActivity().findViewById(R.id.Set_MaxDistance);
		maxDistanceTv=getActivity().findViewById(R.id.Max_Distance);
        minDisDown=getActivity().findViewById(R.id.Min_DisDown);
        minDisUp=getActivity().findViewById(R.id.Min_DisUp);
        setMinDistance=getActivity().findViewById(R.id.Set_MinDistance);
		minDistanceTv=getActivity().findViewById(R.id.Min_Distance);
	    leftDisDown=getActivity().findViewById(R.id.Left_DisDown);
        leftDisUp=getActivity().findViewById(R.id.Left_DisUp);
	    leftDistanceTv=getActivity().findViewById(R.id.Left_Distance);
        setLeftDistance=getActivity().findViewById(R.id.Set_LeftDistance);
        rightDisDown=getActivity().findViewById(R.id.Right_DisDown);
        rightDisUp=getActivity().findViewById(R.id.Right_DisUp);
		rightDistanceTv=getActivity().findViewById(R.id.Right_Distance);
        setRightDistance=getActivity().findViewById(R.id.Set_RightDistance);
        senDown=getActivity().findViewById(R.id.Sen_Down);
        senUp=getActivity().findViewById(R.id.Sen_Up);
        setSen=getActivity().findViewById(R.id.Set_Sen);
		senTv=getActivity().findViewById(R.id.Sen);
        fallTimeDown=getActivity().findViewById(R.id.Down_TimeDown);
        fallTimeUp=getActivity().findViewById(R.id.Down_TimeUp);
        setFallTime=getActivity().findViewById(R.id.Set_Down_Time);
		fallTimeTv=getActivity().findViewById(R.id.Down_Time);
        workMode=getActivity().findViewById(R.id.Pole_Dir);
        setDPV=getActivity().findViewById(R.id.Set_Car_Person);
        setDecDir=getActivity().findViewById(R.id.Set_Dec_Dir);
		workModeSp =getActivity().findViewById(R.id.pole_dir_sp);
        DPVSp =getActivity().findViewById(R.id.Car_Person_sp);
        directionSp =getActivity().findViewById(R.id.Dec_Dir_sp);
        basePara=getActivity().findViewById(R.id.base_para);
        highPara=getActivity().findViewById(R.id.high_para);
        readPara=getActivity().findViewById(R.id.read_para_ed);
        showMessage=getActivity().findViewById(R.id.Message);
        objList=getActivity().findViewById(R.id.car_list_ed);
		scrollView =getActivity().findViewById(R.id.ScroView_Main);
		imageView =getActivity().findViewById(R.id.broadcast_3);
		modeImage=getActivity().findViewById(R.id.Mode_Image);

		expandableLayout0= getActivity().findViewById(R.id.expandable_layout_0);
		expandableLayout1= getActivity().findViewById(R.id.expandable_layout_1);
		expandableLayout2= getActivity().findViewById(R.id.expandable_layout_2);
		expandableLayout3= getActivity().findViewById(R.id.expandable_layout_3);
		mainLinerLayout=getActivity().findViewById(R.id.MyTable_Car);
	}
	
	private void listeningButton(){
	    // Every button here gets both listeners. The long-click listener acts only on the +/-
	    // buttons and three of the section buttons, but it returns true for all of them.
	    Button[] My_Button={
                maxDisDown,maxDisUp,setMaxDistance,
                fallTimeDown,fallTimeUp,setFallTime,workMode,
                leftDisDown,leftDisUp,setLeftDistance,
                rightDisDown,rightDisUp,setRightDistance,
                setDPV,setDecDir,minDisDown,minDisUp,
                setMinDistance,senDown,senUp,setSen,
                basePara,highPara,readPara,objList};
	    for (Button button : My_Button) {
	        button.setOnClickListener(myBtnClick);
	        button.setOnLongClickListener(MyBtnLongClick);
	    }
	}

	private void initReadParaList(){
		// The read list with its eight rows, in the order onItemClick's positions expect.
		listView=getActivity().findViewById(R.id.list);
		linkMains.clear();
		linkMains.add(new MyAdapter.LinkMain(R.mipmap.para200, getString(R.string.Detection_Parameters), "", ""));
		linkMains.add(new MyAdapter.LinkMain(R.mipmap.number200, getString(R.string.Car_Cnt),"","" ));
		linkMains.add(new MyAdapter.LinkMain(R.mipmap.ver200, getString(R.string.Firmware_Ver), "", ""));
		linkMains.add(new MyAdapter.LinkMain(R.mipmap.zsn200, getString(R.string.Machine_SN), "", ""));
		linkMains.add(new MyAdapter.LinkMain(R.mipmap.dsn200, getString(R.string.PCB_SN), "", ""));
		linkMains.add(new MyAdapter.LinkMain(R.mipmap.time200, getString(R.string.Sys_Time), "", ""));
		linkMains.add(new MyAdapter.LinkMain(R.mipmap.miyao200, getString(R.string.FlashKey), "", ""));
		linkMains.add(new MyAdapter.LinkMain(R.mipmap.sysinfo200, getString(R.string.radarInfo), "", ""));

		MyAdapter myAdapter = new MyAdapter(getActivity(), R.layout.items, linkMains);
		listView.setAdapter(myAdapter);
		//设置list在ScrollView中的高度
		ViewGroup.LayoutParams params=listView.getLayoutParams();
		ListAdapter listAdapter=listView.getAdapter();
		int totalHeight=0;
		for(int i = 0, len = listAdapter.getCount(); i<len; i++) {//listAdapter.getCount()返回数据项的数目
			View listItem=listAdapter.getView(i, null, listView);
			// measure(0, 0) passes UNSPECIFIED specs, so each row reports its natural size.
			listItem.measure(0,0);//计算子项View的宽高
			totalHeight += listItem.getMeasuredHeight();//统计所有子项的总高度
		}
		params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));//listView.getDividerHeight()获取子项间分隔符占用的高度
		listView.setLayoutParams(params);

		listView.setOnItemClickListener(this);
	}
	@SuppressLint("InflateParams")
	private void initSpinnerWidget(){
        // 3、适配器
       ArrayAdapter<String> adapter = new ArrayAdapter<>(mContext, R.layout.custom_spiner_text_item, getDataSourceWorkMode());
        // 5、设置样式
        adapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
        // 7、加载适配器
        workModeSp.setAdapter(adapter);

		// 3、适配器
		adapter = new ArrayAdapter<>(mContext, R.layout.custom_spiner_text_item, getDataSourceDPV());
		// 5、设置样式
		adapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
		// 7、加载适配器
		DPVSp.setAdapter(adapter);

		// 3、适配器
		adapter = new ArrayAdapter<>(mContext, R.layout.custom_spiner_text_item, getDataSourceDirection());
		// 5、设置样式
		adapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
		// 7、加载适配器
		directionSp.setAdapter(adapter);
        
	    workModeSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {   
	        @SuppressLint("UseCompatLoadingForDrawables")
			@Override
	        public void onItemSelected(AdapterView<?> parent, View view,
	                int position, long id) {
	            // Stores the mode first, then swaps the mode image and updates the widgets. The
	            // widget update also resets the advanced parameters.
	            checkItemPole = position;
	            switch(checkItemPole){
	            case 0: modeImage.setImageDrawable(getResources().getDrawable(R.mipmap.cf));  break;
	            case 1: modeImage.setImageDrawable(getResources().getDrawable(R.mipmap.fz)); break;
	            case 2: modeImage.setImageDrawable(getResources().getDrawable(R.mipmap.boomleft)); break;
		        case 3: modeImage.setImageDrawable(getResources().getDrawable(R.mipmap.boomright));break;
				case 4: modeImage.setImageDrawable(getResources().getDrawable(R.mipmap.fenceleft));break;
				case 5: modeImage.setImageDrawable(getResources().getDrawable(R.mipmap.fenceright));break;
	            default:
	            }
	            updateWidgetStateWithMode(position); 
	        }
	
	        @Override
	        public void onNothingSelected(AdapterView<?> parent) {//什么也不做
	        }

	    });
	    DPVSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {   
	        @Override
	        public void onItemSelected(AdapterView<?> parent, View view,
	                int position, long id) {
	            // Only records the choice; setCarPerson reads it when Set_Car_Person is pressed.
	            checkItemCar = position;
	        }
	
	        @Override
	        public void onNothingSelected(AdapterView<?> parent) {//什么也不做
	        }
	
	    });
	    directionSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {   
	        @Override
	        public void onItemSelected(AdapterView<?> parent, View view,
	                int position, long id) {
	            // Only records the choice; setDecDir reads it when Set_Dec_Dir is pressed.
	            checkItemDir = position; 
	        }
	
	        @Override
	        public void onNothingSelected(AdapterView<?> parent) {//什么也不做
	        }
	
	    });
	}
	
	private class MyBtnClick implements View.OnClickListener{
		@SuppressLint({"ShowToast", "NonConstantResourceId"})
		@Override
		public void onClick(View v) {
			// The four section toggles work offline. Every other button is refused while
			// disconnected, including the +/- steps that only change local text.
			if((v.getId() != R.id.base_para) && (v.getId() != R.id.high_para) &&
					(v.getId() != R.id.read_para_ed) && (v.getId() != R.id.car_list_ed)) {
				if ((myApp.connectType == MyApp.ConnectType.disconnect)) {//无连接时
					TastyToast.makeText(mContext,getString(R.string.Tips_Click_To_WiFi),TastyToast.LENGTH_SHORT,TastyToast.WARNING);
					return;
				}
			}

			switch (v.getId()) {
				case R.id.base_para:
					expandableLayout0.toggle();
					break;
				case R.id.high_para:
					expandableLayout1.toggle();
					break;
				case R.id.read_para_ed:
					expandableLayout2.toggle();
					break;
				case R.id.car_list_ed:
					expandableLayout3.toggle();
					break;
				// Each +/- pair uses the same bounds as its matching Set check: 0 to 6 for the
				// distances, 0.5 to 8 for fall time, the mode-dependent minimum to 1 for left and
				// right, and 0 to 1 for sensitivity.
				case R.id.Min_DisDown://NumMinDis-
					MyTools.updateTextViewNum(minDistanceTv, -1, 0.0f, 6.0f);
					break;
				case R.id.Min_DisUp://NumMinDis+
					MyTools.updateTextViewNum(minDistanceTv, 1, 0.0f, 6.0f);
					break;
				case R.id.Max_DisDown://NumMaxDis-
					MyTools.updateTextViewNum(maxDistanceTv, -1, 0.0f, 6.0f);
					break;
				case R.id.Max_DisUp://NumMaxDis+
					MyTools.updateTextViewNum(maxDistanceTv, 1, 0.0f, 6.0f);
					break;
				case R.id.Down_TimeDown://NumFallTime-
					MyTools.updateTextViewNum(fallTimeTv, -1, 0.5f, 8.0f);
					break;
				case R.id.Down_TimeUp://NumFallTime+
					MyTools.updateTextViewNum(fallTimeTv, 1, 0.5f, 8.0f);
					break;
				case R.id.Left_DisDown://NumLeftDistance-
					MyTools.updateTextViewNum(leftDistanceTv, -1, minLeftDistance, 1.0f);
					break;
				case R.id.Left_DisUp://NumLeftDistance+
					MyTools.updateTextViewNum(leftDistanceTv, 1, minLeftDistance, 1.0f);
					break;
				case R.id.Right_DisDown://NumRightDistance-
					MyTools.updateTextViewNum(rightDistanceTv, -1, minRightDistance, 1.0f);
					break;
				case R.id.Right_DisUp://NumRightDistance+
					MyTools.updateTextViewNum(rightDistanceTv, 1, minRightDistance, 1.0f);
					break;
				case R.id.Sen_Down://NumSen-
					MyTools.updateTextViewNum(senTv, -1, 0.0f, 1.0f);
					break;
				case R.id.Sen_Up://NumSen+
					MyTools.updateTextViewNum(senTv, 1, 0.0f, 1.0f);
					break;
				// The workMode button sends whatever mode the work-mode spinner currently holds.
				case R.id.Pole_Dir://SetPoleDir
					setPoleDir();
					break;
				case R.id.Set_MinDistance://SetMinDistance
					// Each Set button has its own command byte and range. For example,
					// Set_Down_Time accepts 0.5 to 8 seconds under 0x1b.
					setFloatValuePara(minDistanceTv,0,6,getString(R.string.Min_Dis), getString(R.string.Meter),(byte) 0x29);
					break;
				case R.id.Set_MaxDistance://SetMaxDistance
					setFloatValuePara(maxDistanceTv,0,6,getString(R.string.Pole_Dis), getString(R.string.Meter),(byte)0x1a);
					break;
				case R.id.Set_Down_Time://SetDownTime
					setFloatValuePara(fallTimeTv,0.5f,8,getString(R.string.SetDownTime), getString(R.string.Seconds),(byte)0x1b);
					break;
				case R.id.Set_LeftDistance://SetLeftDistance
					setFloatValuePara(leftDistanceTv, minLeftDistance, 1, getString(R.string.Left), getString(R.string.Meter), (byte) 0x25);
					break;
				case R.id.Set_RightDistance://SetRightDistance
					setFloatValuePara(rightDistanceTv, minRightDistance, 1, getString(R.string.Right), getString(R.string.Meter), (byte) 0x26);
					break;
				case R.id.Set_Car_Person://SetDPV
					setCarPerson();
					break;
				case R.id.Set_Dec_Dir://SetDecDir
					setDecDir();
					break;
				case R.id.Set_Sen://SetSen
					setFloatValuePara(senTv, 0, 1, getString(R.string.Sen_Val), "", (byte) 0x28);
					break;
				default:
			}
		}
	}

    private class MyBtnLongClick implements View.OnLongClickListener {

		@SuppressLint({"ShowToast", "NonConstantResourceId"})
		@Override
		public boolean onLongClick(View v) {
			// Holding any +/- button starts a new polling thread, which ends once none of them is
			// pressed.
			switch (v.getId()) {
				case R.id.Min_DisDown://NumMinDis-
				case R.id.Min_DisUp://NumMinDis+
				case R.id.Max_DisDown://NumMaxDis-
				case R.id.Max_DisUp://NumMaxDis+
				case R.id.Down_TimeDown://NumFallTime-
				case R.id.Down_TimeUp://NumFallTime+
				case R.id.Left_DisDown://NumLeftDistance-
				case R.id.Left_DisUp://NumLeftDistance+
				case R.id.Right_DisDown://NumRightDistance-
				case R.id.Right_DisUp://NumRightDistance+
				case R.id.Sen_Down://NumSen-
				case R.id.Sen_Up://NumSen+
					buttonLongClick bClick = new buttonLongClick();
					bClick.start();
					break;
				// A long press on a section button restores that section's defaults instead of
				// toggling it.
				case R.id.base_para://ResetBasePara
                    initBasicParameter();
					break;
				case R.id.high_para://ResetAdvancedPara
					initAdvancedParameter();
					break;
				case R.id.car_list_ed://初始化输出列表
					// Clears the whole table, header included, and restarts the numbering. It then
					// re-adds the header so the next entry is numbered 1.
					mainLinerLayout.removeAllViews();
					carCntTime = 0;
					initObjListTitle();
					break;
				default:
			}
			// Returning true consumes the press, so no click follows. For ids not listed above,
			// such as the Set buttons, a long press does nothing at all.
			return true;
		}
	}

    //Local broadcast message receiver
    private void initBroadcast(){
        // Tied to the activity; onDestroyView must unregister from this same instance.
        broadcastManager =LocalBroadcastManager.getInstance(Objects.requireNonNull(getActivity()));
        intentFilter=new IntentFilter();
        intentFilter.addAction("udpRcvMsg");  //只有持有相同的action的接受者才能接收此广播
        mReceiver= new BroadcastReceiver() {
			@SuppressLint({"InflateParams", "ResourceType", "UseCompatLoadingForDrawables", "SwitchIntDef"})
	        @RequiresApi(api = Build.VERSION_CODES.O)
	        @Override
	        public void onReceive(Context context, Intent intent) {
	        // The message text that most cases show as-is; the LONG_CLICK_BUTTON case ignores it.
	        String msg = intent.getStringExtra("udpRcvMsg");
            assert msg != null;
	        // Every reply arrives on the same "udpRcvMsg" action, and the intent flags select the
	        // handling. LONG_CLICK_BUTTON is produced locally by buttonLongClick, not by the device.
	        switch (intent.getFlags()) {
	        	case messageType.RADAR_SOFTWARE_VERSION://FirmwareVer
					// Inside a fence-check window, the version reply is not shown but decides the
					// fence mode. For example, a getRadarVer of 351 gives 351 % 100 = 51, which is
					// above 50, so setFenceMode opens the confirmation. A value of 350 gives 50
					// and shows the fence tip instead.
					if(setFenceIndex == 4 || setFenceIndex == 5){
						int fwVer=myApp.getRadarVer();
						if((fwVer%100)>50) {//获取的雷达版本号格式为XXX.YY，大版本号为小数点前面几位，小版本号为后两位
							setFenceMode(setFenceIndex);//升级版本判断
						}else{
							showMessagebox_fence();
						}
						// Closes the window at once, so later version replies are displayed as
						// usual.
						setFenceIndex=0;
						break;
					}
	                showMessage.setText(msg);
	                break;
	            case messageType.MACHINE_SERIAL_NUMBER:
	            case messageType.PCB_SERIAL_NUMBER:
	            case messageType.RADAR_TIME:
	            case messageType.VEHICLE_COUNT:
	                showMessage.setText(msg);
	              break;
	            case messageType.FLASH_KEY: //FlashKey
	                showMessagebox_flashKey(getString(R.string.FlashKey), msg);
	                break;
	            case messageType.DATA_CHECK_ERR:
	            case messageType.SET_FAIL:
                	TastyToast.makeText(mContext, msg, TastyToast.LENGTH_SHORT , TastyToast.ERROR);
                	break;
	            case messageType.SET_SUCCESS:
                	TastyToast.makeText(mContext, msg, TastyToast.LENGTH_SHORT , TastyToast.SUCCESS);
                	break;
	            case messageType.RADAR_PARAMETER:
            	    showMessagebox(getString(R.string.RadarPara),msg);
	                break;
	            case messageType.RADAR_HARDWARE_VERSION_REBOOT:
	                TastyToast.makeText(context, msg, TastyToast.LENGTH_SHORT,TastyToast.SUCCESS);
	                // Answers with the plain bytes of "RESET", not wrapped by genProtocolPackage.
	                byte[] sendbuff_reset="RESET".getBytes();
	                myApp.sendData(NORMAL_MODE,sendbuff_reset);
	              break;
	            case messageType.WIFI_CONNECT_SUCCESS:
	            case messageType.USB_CONNECT_SUCCESS:
	            case messageType.BLUETOOTH_CONNECT_SUCCESS:
					imageView.setImageDrawable(getResources().getDrawable(R.mipmap.broadcast1));
	                showMessage.setText(msg);
	                break;
	            case messageType.WIFI_DISCONNECT_SUCCESS:
	            case messageType.USB_DISCONNECT_SUCCESS:
	            case messageType.BLUETOOTH_DISCONNECT_SUCCESS:
					imageView.setImageDrawable(getResources().getDrawable(R.mipmap.broadcast_no));
	                showMessage.setText(msg);
	                break;
                case messageType.TARGET_APPEAR: //TGTEntry
	                // An entry increments the count before adding its row, so the first target is
	                // numbered 1. An exit row reuses the current count, which pairs it with the
	                // latest entry. Rows only accumulate until a long press on objList clears
	                // them.
	                carCntTime+=1;
	                // Stamps the phone's time of receipt, to the millisecond.
	                SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss:SSS");
	                String date = formatter.format(new Date());
                    relativeLayout= (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.table_aim,null);
                    MyTableTextView tv=relativeLayout.findViewById(R.id.list_1_1);
                    tv.setText(String.valueOf(carCntTime));
                    tv=relativeLayout.findViewById(R.id.list_1_2);
                    tv.setText(date);
                    tv=relativeLayout.findViewById(R.id.list_1_3);
                    tv.setText(R.string.YES);
                    tv.setTextColor(Color.RED);
				    mainLinerLayout.addView(relativeLayout);
	                break;
	            case messageType.TARGET_DISAPPEAR: //TGTExit
                    formatter = new SimpleDateFormat("HH:mm:ss:SSS"); 
                    date = formatter.format(new Date());
                    relativeLayout= (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.table_aim,null);
                    tv=relativeLayout.findViewById(R.id.list_1_1);
                    tv.setText(String.valueOf(carCntTime));
                    tv=relativeLayout.findViewById(R.id.list_1_2);
                    tv.setText(date);
                    tv=relativeLayout.findViewById(R.id.list_1_3);
                    tv.setText(R.string.NO);
	                tv.setTextColor(Color.GREEN);
				    mainLinerLayout.addView(relativeLayout);
	                break;
				case messageType.LONG_CLICK_BUTTON:    //按键事件
	                buttonLongClickProcess();
	                break;
            default:
            }
        }
       };
        // Registered once per view; onDestroyView removes it.
        broadcastManager.registerReceiver(mReceiver, intentFilter);
    }
    
    //Car object list title
    @SuppressLint("InflateParams")
    private void initObjListTitle() {

		// Header row; it is always the table's first row and is re-added after every clear.
		String[] table_head = {getString(R.string.Serial_number), getString(R.string.Sys_Time), getString(R.string.Target_State)};
		relativeLayout=(RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.table_aim,null);
		MyTableTextView tv= relativeLayout.findViewById(R.id.list_1_1);
		tv.setText(table_head[0]);
		tv.setTextColor(Color.BLUE);
		tv=relativeLayout.findViewById(R.id.list_1_2);
		tv.setText(table_head[1]);
		tv.setTextColor(Color.BLUE);
		tv=relativeLayout.findViewById(R.id.list_1_3);
		tv.setText(table_head[2]);
		tv.setTextColor(Color.BLUE);
		mainLinerLayout.addView(relativeLayout);
    }
    private void initBasicParameter() {
        // Defaults of 3.0 and 6.0 lie inside the 0 to 6 and 0.5 to 8 ranges. Selecting mode 1 goes
        // through the spinner listener when it fires, which also resets the advanced parameters.
        maxDistanceTv.setText(String.valueOf(3.0f));
		fallTimeTv.setText(String.valueOf(6.0f));
        workModeSp.setSelection(1);
    }
	private void initAdvancedParameter() {
		// Restores the advanced defaults: DPV no, direction any, both sides 1.0, minimum distance
		// and sensitivity 0.3. It runs on every work-mode change and on a long press of highPara.
		DPVSp.setSelection(0);
		directionSp.setSelection(2);
		leftDistanceTv.setText(String.valueOf(1.0f));
		rightDistanceTv.setText(String.valueOf(1.0f));
		minDistanceTv.setText(String.valueOf(0.3f));
		senTv.setText(String.valueOf(0.3f));
	}

}
