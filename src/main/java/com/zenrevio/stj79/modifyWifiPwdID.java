/*
 * Prompts in a dialog for a new Wi-Fi password or SSID, checks its length and builds a packet from
 * it with MyTools.genProtocolPackage. The packet is sent only after a second confirmation dialog.
 * The "pwd" and "ssid" switches in the "dev" preferences, written by developerMode, remove the
 * letters-and-digits filter and the hint. Confirming broadcasts MODIFY_SSID_DISCONNECT on the
 * local "udpRcvMsg" action and then passes the packet to MyApp.sendData.
 */
package com.zenrevio.stj79;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sdsmdg.tastytoast.TastyToast;

import java.util.Objects;

@SuppressLint("WrongConstant")
public class modifyWifiPwdID {
    private final Context context;
    private final Resources res;
    private final MyApp myApp;
    /**
     * Static and reassigned by each constructor call; it opens the same "dev" file that
     * developerMode writes.
     */
    static SharedPreferences sharedPreferences;

    public modifyWifiPwdID(Context mContext) {
        this.context = mContext;
        this.res = mContext.getResources();
        // The application object must be a MyApp, otherwise this cast throws ClassCastException.
        myApp = (MyApp) mContext.getApplicationContext();
        sharedPreferences = mContext.getSharedPreferences("dev", Context.MODE_PRIVATE);
    }

    void sendMsgToDisconnect(byte[] data) { // 发送数据前先断开APP连接
        Intent intent = new Intent();
        // the message type travels in the intent flags
        intent.setFlags(messageType.MODIFY_SSID_DISCONNECT);
        intent.setAction("udpRcvMsg");
        intent.putExtra("udpRcvMsg", "");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        myApp.sendData(1, data);
    }
    private void showMessagebox_Button(String strTips, String strMessage, byte[] data) {
        Objects.requireNonNull(context);
        // The packet is sent only from the OK button; Cancel closes the dialog and nothing is
        // sent.
        new AlertDialog.Builder(context ,R.style.Theme_AppCompat_DayNight_Dialog_MinWidth)
                .setTitle(strTips).setMessage(strMessage).setIcon(R.mipmap.warning4)
                .setPositiveButton(res.getString(R.string.OK), (dialog, which) -> sendMsgToDisconnect(data))  //点确定
                .setNegativeButton(res.getString(R.string.MyCancel), (dialog, which) -> {}).show();   //点取消
    }

    public void modifyPwd() {   //修改密码
        // Default accepted characters are letters and digits only; setting this to null below lets
        // editLayout keep the EditText's own key listener, so any character can be typed.
        String regularPWD = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890";
        String tipsPWD = res.getString(R.string.PassTips);
        if(sharedPreferences.getBoolean("pwd", false)) {
            regularPWD = null;
            tipsPWD = "";
        }
        final EditText etPWD = new EditText(context);
        // editLayout caps input at 63 characters.
        editLayout editLayoutPWD = new editLayout(context, etPWD, regularPWD, tipsPWD, 63);
        new AlertDialog.Builder(context)
                .setTitle(R.string.InputNewPass)
                .setIcon(R.mipmap.setpasshigh)
                .setView(editLayoutPWD)
                .setPositiveButton(res.getString(R.string.OK), (dialogInterface, which) -> {
                    String wifiPassword = etPWD.getText().toString();
                    // Accepted passwords are 9 to 63 characters: "abcdefgh" (8) is rejected as too
                    // short, while "abcdefghi" (9) goes on to the confirmation.
                    if(wifiPassword.length() >= 64)
                        TastyToast.makeText(context, res.getString(R.string.PWDTooLen), TastyToast.LENGTH_SHORT,TastyToast.WARNING);
                    else if(wifiPassword.length() <= 8)
                        TastyToast.makeText(context, res.getString(R.string.PWDTooShort), TastyToast.LENGTH_SHORT,TastyToast.WARNING);
                    else {
                        // getBytes uses the platform default charset, so when any characters are
                        // allowed, a non-ASCII character becomes more than one byte and the
                        // payload can be longer than the character count.
                        byte[] message = MyTools.genProtocolPackage(wifiPassword.getBytes(), 0xF3);
                        showMessagebox_Button(res.getString(R.string.tips), res.getString(R.string.SetWiFiPWD), message);
                    }
                })
                .setNegativeButton(res.getString(R.string.MyCancel), null).show();
    }

    public void modifyId() {   //修改ID
        // Same filter rules as the password, switched off by the "ssid" developer setting instead.
        String regularID = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890";
        String tipsID = res.getString(R.string.SSIDTips);
        if(sharedPreferences.getBoolean("ssid", false)) {
            tipsID = "";
            regularID = null;
        }
        final EditText etID = new EditText(context);
        editLayout editLayoutID = new editLayout(context, etID, regularID, tipsID, 31);
        new AlertDialog.Builder(context)
                .setTitle(R.string.InputNewSSID)
                .setIcon(R.mipmap.setidhigh)
                .setView(editLayoutID)
                .setPositiveButton(res.getString(R.string.OK), (dialogInterface, which) -> {
                    String wifiSSID = etID.getText().toString();
                    // Accepted SSIDs are 1 to 31 characters: empty text shows IDNull, and 32 or
                    // more shows IDTooLen.
                    if (wifiSSID.length() == 0)
                        TastyToast.makeText(context, res.getString(R.string.IDNull), TastyToast.LENGTH_SHORT,TastyToast.WARNING);
                    else if(wifiSSID.length() >= 32)
                        TastyToast.makeText(context, res.getString(R.string.IDTooLen), TastyToast.LENGTH_SHORT,TastyToast.WARNING);
                    else {
                        // Packed the same way as the password, but with code 0xF2 instead of 0xF3.
                        byte[] message = MyTools.genProtocolPackage(wifiSSID.getBytes(), 0xF2);
                        showMessagebox_Button(res.getString(R.string.tips), res.getString(R.string.SetWiFiID), message);
                    }
                })
                .setNegativeButton(res.getString(R.string.MyCancel), null).show();
    }
}
