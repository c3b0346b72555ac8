/*
 * Lets the user read and set a connected device's RS-485 baud rate, run an amplitude/phase
 * correction and read its parameters, and read or set four cfar/dpk values. Each action builds a
 * packet with MyTools.genProtocolPackage and sends it through myApp.sendData on channel 1; set
 * actions first ask for confirmation in a dialog, while read actions send at once. Replies come
 * back as local broadcasts with action "udpRcvMsg", and the intent flags pick which views the
 * receiver updates. The receiver is registered at the end of onCreate and unregistered in
 * onDestroy, so it exists only while the activity does.
 */
package com.zenrevio.stj79.skrl;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sdsmdg.tastytoast.TastyToast;
import com.zenrevio.stj79.MyApp;
import com.zenrevio.stj79.MyTools;
import com.zenrevio.stj79.R;
import com.zenrevio.stj79.messageType;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class activity_skrl extends AppCompatActivity {
    Button back;
    private MyApp myApp;
    /**
     * Activity context kept for the toasts shown from inside the broadcast receiver.
     */
    private Context myself_context;
    Button btn_485_set;
    Button btn_485_read;
    Button skrl_config_text;
    Button amp_pha_do_btn;
    Button amp_pha_para_read_btn;
    TextView radarinfo_skrl;
    Spinner baud_rate_sp;
    Button cfar_4cmd_btn_read;
    Button cfar_save_unit_btn_set;
    Button cfar_refer_unit_btn_set;
    Button cfar_limit_btn_set;
    Button dpk_limit_btn_set;

    /**
     * Editable fields that both feed setValuePara and get filled with the values from a cfar read
     * reply.
     */
    TextView cfar_save_unit_txt,cfar_refer_unit_txt,cfar_limit_txt,dpk_limit_txt;
    /**
     * Receiver, manager and filter are kept as fields so onDestroy can unregister the same
     * receiver instance.
     */
    LocalBroadcastManager broadcastManager;
    BroadcastReceiver mReceiver;
    IntentFilter intentFilter;
    /**
     * Every listener only builds and sends a packet; results arrive later through the receiver
     * that initBroadcast registers as the last step here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_skrl);
        myself_context=activity_skrl.this;
        myApp=(MyApp)getApplication();
        back=findViewById(R.id.Back_SKRL_Config);
        btn_485_set=findViewById(R.id.set_485_btn);
        btn_485_read=findViewById(R.id.read_485_btn);
        skrl_config_text=findViewById(R.id.skrl_config_text);
        amp_pha_do_btn=findViewById(R.id.amp_pha_do_btn);
        amp_pha_para_read_btn=findViewById(R.id.amp_pha_para_read_btn);
        radarinfo_skrl=findViewById(R.id.radarInfo_skrl);

        back.setOnClickListener(view -> { finish();});
        btn_485_set.setOnClickListener(view -> {set485_baudrate(); });
        btn_485_read.setOnClickListener(view -> {read485_baudrate(); });
        amp_pha_do_btn.setOnClickListener(view -> {setAmp_pha_correct(); });
        amp_pha_para_read_btn.setOnClickListener(view -> {readAmp_pha_para(); });
        baud_rate_sp=findViewById(R.id.baud_rate_sp);
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(this,R.layout.custom_spiner_text_item,getDataSourceBaudRate());
        spinnerAdapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
        baud_rate_sp.setAdapter(spinnerAdapter);
        // Starts on position 2, which set485_baudrate rejects with a warning, so the user must
        // pick position 0 or 1 before a set is sent.
        baud_rate_sp.setSelection(2);

        cfar_save_unit_txt=findViewById(R.id.cfar_save_unit_txt);
        cfar_refer_unit_txt=findViewById(R.id.cfar_refer_unit_txt);
        cfar_limit_txt=findViewById(R.id.cfar_limit_txt);
        dpk_limit_txt=findViewById(R.id.dpk_limit_txt);
        cfar_save_unit_btn_set=findViewById(R.id.cfar_save_unit_btn_set);
        cfar_refer_unit_btn_set=findViewById(R.id.cfar_refer_unit_btn_set);
        cfar_limit_btn_set=findViewById(R.id.cfar_limit_btn_set);
        dpk_limit_btn_set=findViewById(R.id.dpk_limit_btn_set);
        cfar_4cmd_btn_read=findViewById(R.id.cfar_4cmd_read);
        cfar_4cmd_btn_read.setOnClickListener( view ->{ readCfar_4cmd_para();});
        cfar_save_unit_btn_set.setOnClickListener( view ->{ set_cfar_save_unit();});
        cfar_refer_unit_btn_set.setOnClickListener( view ->{ set_cfar_refer_unit();});
        cfar_limit_btn_set.setOnClickListener( view ->{ set_cfar_limit();});
        dpk_limit_btn_set.setOnClickListener( view ->{ set_dpk_limit();});
        initBroadcast();
    }
    /**
     * Position in this list is the code sent: position 0 sends 0, position 1 sends 1, and a read
     * reply of 0 or 1 selects the same position.
     */
    private List<String> getDataSourceBaudRate() {
        List<String> list = new ArrayList<>();
        list.add("9600");
        list.add("115200");
        list.add("");
        return list;
    }
    private void set485_baudrate(){
        byte [] send= new byte[1];
        String tips_string=null;
        // Only positions 0 and 1 build a payload; the question text becomes the dialog title.
        switch (baud_rate_sp.getSelectedItemPosition()){
            case 0:
                tips_string="9600?";
                send[0]=0;
                break;
            case 1:
                tips_string="115200?";
                send[0]=1;
                break;
            default:
                TastyToast.makeText(this, getString(R.string.skrl_select_baud_rate), TastyToast.LENGTH_LONG, TastyToast.WARNING);
                return;
        }
        // Opcode 0xc0 with a one-byte payload; choosing 115200 sends payload byte 1.
        showMessagebox_Button(tips_string ,MyTools.genProtocolPackage( send,0xc0 ));
    }

    /**
     * No payload; the answer comes back as a skrl_baud_rate_485 broadcast.
     */
    private void read485_baudrate(){
        byte []data = MyTools. genProtocolPackage(null,0xc1);
        myApp.sendData(1,data) ;
    }
    /**
     * The packet is built before the dialog opens, so the values sent are the ones checked at
     * prompt time; Cancel sends nothing.
     */
    private void showMessagebox_Button(String title,final byte[]data){
        new AlertDialog.Builder(this,R.style.Theme_AppCompat_DayNight_Dialog_MinWidth).setTitle(title)
                .setIcon(R.mipmap.warning4)
                .setPositiveButton(getString(R.string.Set), (dialog, which) -> {
                    myApp.sendData(1, data);
                })
                .setNegativeButton(getString(R.string.MyCancel), (dialog, which) -> {
                })
                .show();
    }
    /**
     * Sends opcode 0x37 with the single payload byte 0x03 without a confirmation dialog; the reply
     * is handled under skrl_amp_pha_set.
     */
    private void setAmp_pha_correct(){
        byte amp_pha_address[] = {(byte)0x03};
        byte []data=MyTools.genProtocolPackage(amp_pha_address,(byte)0x37);
        myApp.sendData(1,data);
    }
    /**
     * Reply is handled under skrl_amp_pha_read, which appends twelve values to the info view.
     */
    private void readAmp_pha_para(){
        byte []data=MyTools.genProtocolPackage(null,0x9c);
        myApp.sendData(1,data);
    }
    /**
     * One read returns all four values that the four set buttons below write separately.
     */
    private void readCfar_4cmd_para(){
        byte []data=MyTools.genProtocolPackage(null,(byte)0x3E);
        myApp.sendData(1,data);
    }
    /**
     * Each setter passes its own field, range and opcode (0x3a to 0x3D); only set_dpk_limit asks
     * for the four-byte payload.
     */
    private void set_cfar_save_unit(){
        setValuePara(cfar_save_unit_txt,0,255,getString(R.string.cfar_save_unit),"", (byte) 0x3a, 0);
    }
    private void set_cfar_refer_unit(){
        setValuePara(cfar_refer_unit_txt,0,255,getString(R.string.cfar_refer_unit),"", (byte) 0x3b, 0);
    }
    private void set_cfar_limit(){
        setValuePara(cfar_limit_txt,0,(0xFF),getString(R.string.cfar_limit_unit),"", (byte) 0x3c, 0);
    }
    private void set_dpk_limit(){
        // Upper bound 0xFFFFFFFEL is 4294967294, so the range warning reads "0-4294967294".
        setValuePara(dpk_limit_txt,0, (0xFFFFFFFEL),getString(R.string.dpk_limit_unit),"", (byte) 0x3D,1);
    }
    /**
     * widthCode picks the payload width: 0 sends one byte, 1 sends four bytes, any other value
     * returns without a prompt or a message.
     */
    private void setValuePara( TextView textView,long min,long max,String para,String unit,Byte command,int widthCode){
        String text = textView.getText().toString();
        // The integer format check runs first, so parseDouble below only sees text that has already
        // passed it.
        if(!MyTools.isIntNumber(text)){
            TastyToast.makeText(getApplicationContext(), getString(R.string.Invalid_Format),  TastyToast.LENGTH_LONG, TastyToast.ERROR);
            return;
        }
        // The range check compares in double, so for the one-byte setters any accepted value is 0
        // to 255.
        double value= Double.parseDouble(text);
        if(  (value< min) || (value> max) ||Objects.equals(text, "")){
            // The message joins the range onto the prompt, e.g. ":0-255" for the three one-byte
            // setters.
            TastyToast.makeText(getApplicationContext(), getString(R.string.Input_Range)+':'+min+'-'+max,  TastyToast.LENGTH_LONG, TastyToast.WARNING);
            return;
        }
        byte []send;
        if(widthCode==0){
            // The cast keeps the low eight bits: 200 becomes byte 0xC8, which Java prints as -56.
            int i2=(int) value;
            send= new byte[]{(byte) i2};
        }else if(widthCode==1){
            long i2=(long) value;
            // Little-endian order: 258 is sent as 0x02, 0x01, 0x00, 0x00, and 4294967294 as 0xFE,
            // 0xFF, 0xFF, 0xFF.
            send= new byte[]{ (byte) (i2 & 0xFF), (byte) ((i2 >> 8) & 0xFF), (byte) ((i2 >> 16) & 0xFF), (byte) ((i2 >> 24) & 0xFF)};
        }else{
            return ;
        }
        // The title repeats the raw field text, not the parsed number, e.g. "<label> 120 ?" when
        // unit is empty as in every caller.
        String strDst = para +" "+ text +' '+ unit+'?';
        showMessagebox_Button(strDst, MyTools.genProtocolPackage(send, command));
    }
    private void initBroadcast(){
        broadcastManager=LocalBroadcastManager.getInstance(this);
        intentFilter=new IntentFilter();
        // Only broadcasts with this action reach the receiver; the message type travels in the
        // intent flags, not in the action.
        intentFilter.addAction("udpRcvMsg");
        mReceiver=new BroadcastReceiver() {
            @SuppressLint({"InflateParams","ResourceType","UseCompatLoadingForDrawables","SwitchIntDef"})
            @RequiresApi(api = Build.VERSION_CODES.O)
            @SuppressWarnings("deprecation")
            @Override
            public void onReceive(Context context, Intent intent) {
                //从intent中获取udp数据
                String udpRcvMsg=intent.getStringExtra("udpRcvMsg");
                // Every broadcast handled here must carry the udpRcvMsg extra; one without it
                // throws instead of reaching the switch.
                if (udpRcvMsg == null) {
                    throw new AssertionError();
                }
                // The flags value is compared with messageType constants; any unmatched value
                // falls to default and is ignored.
                int flag = intent.getFlags();
                switch (flag) {
                    case messageType.BLUETOOTH_DISCONNECT_SUCCESS:
                        skrl_config_text.setText(getString(R.string.WiFiDisconnect));
                        break;
                    case messageType.skrl_baud_rate_485:
                        // If the extra is missing the default 2 is used, which takes the error
                        // branch below.
                        int value=intent.getIntExtra("skrl_baud_rate", 2);
                        if((value==0)||(value==1)){
                            baud_rate_sp.setSelection(value);
                            TastyToast.makeText(myself_context, getString(R.string.Tips_Read_Successful), TastyToast.LENGTH_LONG, TastyToast.SUCCESS);
                        }else{
                            // Any code other than 0 or 1 puts the spinner back on position 2 and
                            // shows the raw value in the error toast.
                            baud_rate_sp.setSelection(2);
                            TastyToast.makeText(myself_context, "value = "+value, TastyToast.LENGTH_LONG, TastyToast.ERROR);
                        }
                        break;
                    case messageType.skrl_amp_pha_set:
                        // The -1 defaults appear in the view when the sender omits an extra.
                        int rangeIdx =intent.getIntExtra("rangeIdx", -1);
                        int dopplerIdx =intent.getIntExtra("dopplerIdx", -1);
                        float maxVal =intent.getFloatExtra("maxVal", -1);
                        // Clears the view first, so this reply replaces anything shown earlier,
                        // including earlier parameter lists.
                        radarinfo_skrl.setText("");
                        radarinfo_skrl.append("rangeIdx"+" = "+rangeIdx +"\r\n");
                        radarinfo_skrl.append("dopplerIdx"+" = "+dopplerIdx +"\r\n");
                        radarinfo_skrl.append("maxVal"+" = "+maxVal+"\r\n");
                        TastyToast.makeText(myself_context, udpRcvMsg, TastyToast.LENGTH_LONG, TastyToast.SUCCESS);
                        break;
                    // Unlike skrl_amp_pha_set, this case appends without clearing, so the twelve
                    // lines follow whatever the view already shows.
                    case messageType.skrl_amp_pha_read:
                         float para1=intent.getFloatExtra("para1", -1);
                         float para2 =intent.getFloatExtra("para2", -1);
                         float para3 =intent.getFloatExtra("para3", -1);
                         float para4 =intent.getFloatExtra("para4", -1);
                         float para5 =intent.getFloatExtra("para5", -1);
                         float para6 =intent.getFloatExtra("para6", -1);
                         float para7 =intent.getFloatExtra("para7", -1);
                         float para8=intent.getFloatExtra("para8", -1);
                         float para9 =intent.getFloatExtra("para9", -1);
                         float para10 =intent.getFloatExtra("para10", -1);
                         float para11 =intent.getFloatExtra("para11", -1);
                         float para12 =intent.getFloatExtra("para12", -1);
                        radarinfo_skrl.append("para1"+" = "+para1 +"\r\n");
                        radarinfo_skrl.append("para2"+" = "+para2 +"\r\n");
                        radarinfo_skrl.append("para3"+" = "+para3 +"\r\n");
                        radarinfo_skrl.append("para4"+" = "+para4 +"\r\n");
                        radarinfo_skrl.append("para5"+" = "+para5 +"\r\n");
                        radarinfo_skrl.append("para6"+" = "+para6 +"\r\n");
                        radarinfo_skrl.append("para7"+" = "+para7 +"\r\n");
                        radarinfo_skrl.append("para8"+" = "+para8 +"\r\n");
                        radarinfo_skrl.append("para9"+" = "+para9 +"\r\n");
                        radarinfo_skrl.append("para10"+" = "+para10+"\r\n");
                        radarinfo_skrl.append("para11"+" = "+para11 +"\r\n");
                        radarinfo_skrl.append("para12"+" = "+para12 +"\r\n");
                        TastyToast.makeText(myself_context, getString(R.string.Tips_Read_Successful), TastyToast.LENGTH_LONG, TastyToast.SUCCESS);
                        break;
                    // Fills the four fields with the current values so they can be edited and sent
                    // back through the set buttons.
                    case messageType.skrl_cfar_4cmd_para:
                        int save_unit=intent.getIntExtra("cfar_save_unit", -1);
                        int refer_unit=intent.getIntExtra("cfar_refer_unit", -1);
                        int cfar_limit=intent.getIntExtra("cfar_limit", -1);
                        // dpk_limit is read as a long because its range goes past the int maximum,
                        // matching the four-byte payload used to set it.
                        long dpk_limit=intent.getLongExtra("dpk_limit", -1);
                        cfar_save_unit_txt.setText(String.valueOf(save_unit));
                        cfar_refer_unit_txt.setText(String.valueOf(refer_unit));
                        cfar_limit_txt.setText(String.valueOf(cfar_limit));
                        dpk_limit_txt.setText(String.valueOf(dpk_limit));
                        TastyToast.makeText(myself_context, getString(R.string.Tips_Read_Successful), TastyToast.LENGTH_LONG, TastyToast.SUCCESS);
                        break;
                    default:
                        break;
                }
            }
        };
        // Registered with LocalBroadcastManager, so only broadcasts sent inside this app through
        // the same manager arrive here.
        broadcastManager.registerReceiver(mReceiver,intentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this the manager would keep the receiver, and with it this activity, after the
        // activity is gone.
        broadcastManager.unregisterReceiver(mReceiver);
    }

}
