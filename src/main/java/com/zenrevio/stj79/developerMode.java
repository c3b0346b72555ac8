/*
 * Developer settings screen: nine switches persist booleans in the "dev" SharedPreferences file,
 * and two text fields save the radar's IP address and port through FileSave. onCreate finds the
 * views and attaches one listener instance per switch. It then opens the shared editor and
 * restores each switch from its saved key, so every restored value that differs from the layout's
 * state passes back through the listener. The listener class is static and reaches the editor and
 * context through static fields that onCreate sets. In both fields, a tap saves the text and a
 * long-press only fills in the default.
 */
package com.zenrevio.stj79;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;

public class developerMode extends AppCompatActivity {
    @SuppressLint("StaticFieldLeak")
    public static Context context;
    @SuppressLint("UseSwitchCompatOrMaterialCode")
    Switch eraseFlashEn, selectFlashEN, hwVerEn, tiBootEN, sblEN, bleEN, usbEN, wifiPWDAnyCharactersEN, wifiSSIDAnyCharactersEN;
    Button setIpAddrBt, setPortBt; //设置IP和端口
    EditText ipAddrEd, portEd;
    Button devBack;
    /**
     * Static so that the static MyOnCheckedChangeListener can write settings; both stay null until
     * onCreate runs.
     */
    static SharedPreferences sharedPreferences;
    static SharedPreferences.Editor editor;
    @Override
    @SuppressLint("CommitPrefEdits")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_developer);
        context = this;
        eraseFlashEn = findViewById(R.id.eraseFlashEn);
        selectFlashEN = findViewById(R.id.selectFlashEN);
        hwVerEn = findViewById(R.id.hwVerEn);
        tiBootEN = findViewById(R.id.tiBootEn);
        sblEN = findViewById(R.id.sblEn);
        bleEN = findViewById(R.id.bleEn);
        wifiSSIDAnyCharactersEN = findViewById(R.id.wifiSSIDAnyCharactersEN);
        wifiPWDAnyCharactersEN = findViewById(R.id.wifiPWDAnyCharactersEN);
        usbEN = findViewById(R.id.usbEN);
        setIpAddrBt = findViewById(R.id.setIpAddrBt);
        setPortBt = findViewById(R.id.setPortBt);
        ipAddrEd = findViewById(R.id.ipAddrEd);
        portEd = findViewById(R.id.portEd);
        // Listeners are attached before the saved state is restored below, so the setChecked calls
        // that change a switch fire them.
        eraseFlashEn.setOnCheckedChangeListener(new MyOnCheckedChangeListener());
        selectFlashEN.setOnCheckedChangeListener(new MyOnCheckedChangeListener());
        hwVerEn.setOnCheckedChangeListener(new MyOnCheckedChangeListener());
        tiBootEN.setOnCheckedChangeListener(new MyOnCheckedChangeListener());
        wifiSSIDAnyCharactersEN.setOnCheckedChangeListener(new MyOnCheckedChangeListener());
        wifiPWDAnyCharactersEN.setOnCheckedChangeListener(new MyOnCheckedChangeListener());
        usbEN.setOnCheckedChangeListener(new MyOnCheckedChangeListener());
        sblEN.setOnCheckedChangeListener(new MyOnCheckedChangeListener());
        bleEN.setOnCheckedChangeListener(new MyOnCheckedChangeListener());
        sharedPreferences = getSharedPreferences("dev", MODE_PRIVATE);
        // The editor must exist before the setChecked calls below, because each call that changes
        // a switch's state runs the listener, which writes through this editor.
        editor = sharedPreferences.edit();//获取编辑器
        eraseFlashEn.setChecked(sharedPreferences.getBoolean("erase",false));
        selectFlashEN.setChecked(sharedPreferences.getBoolean("select",false));
        hwVerEn.setChecked(sharedPreferences.getBoolean("hwVer",false));
        // tiBoot and sbl default to on; the other seven keys default to off.
        tiBootEN.setChecked(sharedPreferences.getBoolean("tiBoot",true));
        wifiSSIDAnyCharactersEN.setChecked(sharedPreferences.getBoolean("ssid",false));
        wifiPWDAnyCharactersEN.setChecked(sharedPreferences.getBoolean("pwd",false));
        // Restoring usb as true fires the listener's usb branch, which commits the same value
        // again and also sends the REFRESH_SIDE_BAR broadcast.
        usbEN.setChecked(sharedPreferences.getBoolean("usb",false));
        sblEN.setChecked(sharedPreferences.getBoolean("sbl",true));
        bleEN.setChecked(sharedPreferences.getBoolean("ble",false));
        devBack = findViewById(R.id.devBack);
        devBack.setOnClickListener(view -> finish());
        setIpAddrBt.setOnClickListener(v -> setIpAddress());
        // The long-click handlers return true, so the press is consumed and the tap handler that
        // saves does not also run; they only fill the field, and nothing is stored until a tap.
        setIpAddrBt.setOnLongClickListener(v -> setDefaultIp());
        setPortBt.setOnClickListener(v -> setPort());
        setPortBt.setOnLongClickListener(v -> setDefaultPort());
        readIpAndPort();
    }
    private void readIpAndPort() {
        // 获取本地文件配置信息
        FileSave fileSave = new FileSave(context);
        // These defaults are shown when FileSave.read throws IOException; each key is read
        // separately, so one missing value does not hide the other.
        String port = "20000";
        String ipAddr = "192.168.4.1"; //默认IP地址
        try {
            port = fileSave.read("port");
        } catch (IOException ignored) {}
        try {
            ipAddr = fileSave.read("ipAddr");
        } catch (IOException ignored) {}
        portEd.setText(port);
        ipAddrEd.setText(ipAddr);
    }
    private void setIpAddress() {   //设置IP地址
        FileSave fHelper = new FileSave(context);
        MyTools myTools = new MyTools();
        String ip = ipAddrEd.getText().toString();
        // Only text accepted by MyTools.isIp is saved, trimmed of surrounding spaces; rejected
        // text leaves the stored address unchanged.
        if (myTools.isIp(ip)) {
            try {
                fHelper.savePrivate("ipAddr", ip.trim());
                Toast.makeText(getApplicationContext(), "IP设置成功", Toast.LENGTH_SHORT).show();
            }catch (Exception e){
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), "IP设置失败，请重试！", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getApplicationContext(), "非法IP地址，请重新输入！", Toast.LENGTH_SHORT).show();
        }
    }
    private void setPort() {   //设置端口
        FileSave fHelper = new FileSave(context);
        int porti;
        try {
            // Empty or non-numeric text, such as "" or "abc", throws NumberFormatException and
            // stops here with the range message.
            porti = Integer.parseInt(portEd.getText().toString());
        } catch (NumberFormatException e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "输入1-65535之间的数值！", Toast.LENGTH_SHORT).show();
            return;
        }
        // Bounds are inclusive: 1 and 65535 are saved, while 0 and 65536 get the same message as
        // non-numeric input.
        if (porti < 1 || porti > 65535)
            Toast.makeText(getApplicationContext(), "输入1-65535之间的数值！", Toast.LENGTH_SHORT).show();
        else {
            try {
                // The raw text is stored, not the parsed number, so input such as "080" passes the
                // check as 80 but is saved as "080".
                fHelper.savePrivate("port", portEd.getText().toString());
                Toast.makeText(getApplicationContext(), "端口设置成功", Toast.LENGTH_SHORT).show();
            }catch (Exception e){
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), "端口设置失败，请重试！", Toast.LENGTH_SHORT).show();
            }
        }
    }
    @SuppressLint("SetTextI18n")
    private boolean setDefaultIp() {
        ipAddrEd.setText("192.168.4.1");
        return true;
    }
    @SuppressLint("SetTextI18n")
    private boolean setDefaultPort() {
        portEd.setText("20000");
        return true;
    }

    /**
     * Maps each switch id to the same preferences key that onCreate reads and commits it at once;
     * commit writes synchronously on the calling thread.
     */
    static class MyOnCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
        /**
         * One intent per listener instance, reused on every broadcast; only the usb branch uses
         * it.
         */
        Intent RcvIntent = new Intent();
        @SuppressLint({"NonConstantResourceId", "WrongConstant"})
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            switch (compoundButton.getId()){
                case R.id.selectFlashEN: {
                    editor.putBoolean("select",b);
                    editor.commit();
                    break;
                }
                case R.id.eraseFlashEn: {
                    editor.putBoolean("erase",b);
                    editor.commit();
                    break;
                }
                case R.id.hwVerEn: {
                    editor.putBoolean("hwVer",b);
                    editor.commit();
                    break;
                }
                case R.id.tiBootEn:{
                    editor.putBoolean("tiBoot",b);
                    editor.commit();
                    break;
                }
                case R.id.sblEn:{
                    editor.putBoolean("sbl",b);
                    editor.commit();
                    break;
                }
                case R.id.bleEn:{
                    editor.putBoolean("ble",b);
                    editor.commit();
                    break;
                }
                case R.id.wifiSSIDAnyCharactersEN:{
                    editor.putBoolean("ssid",b);
                    editor.commit();
                    break;
                }
                case R.id.wifiPWDAnyCharactersEN:{
                    editor.putBoolean("pwd",b);
                    editor.commit();
                    break;
                }
                case R.id.usbEN:{
                    editor.putBoolean("usb",b);
                    editor.commit();
                    // After saving, broadcasts on the local "udpRcvMsg" action, the same action
                    // modifyWifiPwdID uses; the extra string repeats the type's name.
                    RcvIntent.setAction("udpRcvMsg");
                    // the message type travels in the intent flags
                    RcvIntent.setFlags(messageType.REFRESH_SIDE_BAR);
                    RcvIntent.putExtra("udpRcvMsg", "REFRESH_SIDE_BAR");
                    // Uses the static context, so onCreate must have run before any switch
                    // changes.
                    LocalBroadcastManager.getInstance(developerMode.context).sendBroadcast(RcvIntent);
                    break;
                }
            }
        }
    }
}
