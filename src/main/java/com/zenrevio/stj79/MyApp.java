/*
 * Application object holding state shared across screens: the connection type, BLE client, display
 * toggles, sample arrays, serial parameters, and radar version and model numbers. It also has a
 * helper that hex-logs bytes and broadcasts them locally for sending. The radar model has two
 * sources: SetRadarTypeByE1 records one reported by an E1 command, and GetRadarType prefers it,
 * otherwise mapping the radarMode number. The two is79_3 checks build on GetRadarType. onCreate
 * fills the four serial parameters at startup.
 */
package com.zenrevio.stj79;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.inuker.bluetooth.library.BluetoothClient;

public class MyApp extends Application {

    /**
     * _valid serves as "not yet reported"; while it stays so, GetRadarType falls back to
     * radarMode.
     */
    private RadarType radarTypeByE1 = RadarType._valid;

    public ConnectType connectType = ConnectType.disconnect;
    private BluetoothClient bluetoothClient;

    private boolean isShowRecData = false;
    private boolean isShowHardVer = false;
    private boolean isShowRecDataASCII = false;

    /**
     * Public 100-sample buffers that other screens read and write directly; background holds 128
     * entries.
     */
    public float[] xAxis = new float[100];
    public float[] yAxis = new float[100];
    public float[] zAxis = new float[100];
    public float[] amValue = new float[100];
    public float[] speedValue = new float[100];

    public int[] background = new int[128];

    public enum RadarType
    {
        _valid,
        _79_3,
        _79_1,
        _79_4,
        _60_3,
        _79_3_SKRL,
    }
    public enum ConnectType
    {
        disconnect,
        wifi,
        usb,
        ble,
    }

    /**
     * 通过获取雷达型号的反馈途径 目前有 radarMode 和 E1命令数据
     * 此处记录E1命令数据得到的雷达型号
     */
    public void SetRadarTypeByE1(RadarType RadarType_E1) {
        Log.e("dev20240819_1612", "通过E1命令，获得雷达型号为：" + RadarType_E1.toString());
        radarTypeByE1 = RadarType_E1;
    }

    /**
     * 通过获取雷达型号的反馈途径 目前有 radarMode 和 E1命令数据
     * E1命令数据有效时优先使用，否则按radarMode判断
     */
    public RadarType GetRadarType() {
        if (radarTypeByE1 != RadarType._valid) {
            return radarTypeByE1;
        } else {
            // With no E1 report, the default radarMode of 5 yields _60_3; any mode other than 1,
            // 3, 4 or 5 gives _valid.
            switch (radarMode) {
                case 1:
                    return RadarType._79_1;
                case 3:
                    return RadarType._79_3;
                case 4:
                    return RadarType._79_4;
                case 5:
                    return RadarType._60_3;
                default:
                    return RadarType._valid;
            }
        }
    }

    /**
     * 是否是7943系列的，包括7943标准和工勘版
     */
    public boolean is79_3_series() {
        boolean isSeries = false;
        // _79_3_SKRL can only come from SetRadarTypeByE1, because the radarMode mapping never
        // returns it.
        if (GetRadarType() == RadarType._79_3 || GetRadarType() == RadarType._79_3_SKRL)
            isSeries = true;
        return isSeries;
    }

    /**
     * 是否是工勘版专属的
     */
    public boolean is79_3_SKRL() {
        boolean isSkrl = false;
        if (GetRadarType() == RadarType._79_3_SKRL)
            isSkrl = true;
        return isSkrl;
    }

    /**
     * volatile covers only the reference. setSerialPara swaps in a clone, but getSerialPara hands
     * out the live array, so writes through it change the shared values.
     */
    private volatile int[] serialPara = new int[4]; //串口参数

    private volatile int radarVer = 0; //雷达版本
    /**
     * The default 5 makes GetRadarType answer _60_3 until a mode or an E1 type is set.
     */
    private volatile int radarMode = 5; //雷达型号

    private volatile byte sdkVer = 0; //SDK版本

    public void sendData(int flag, byte[] data) {

        // data is hex-logged before being broadcast; flag 5 (the USB break) carries none.
        if (data != null) logBytes(data, data.length);

        // Delivery goes through LocalBroadcastManager within this process, keyed on the action
        // "udpRcvMsg"; MainActivity.context must already be set.
        Intent Send_intent = new Intent();
        Send_intent.setFlags(messageType.NEED_SEND_DATA);
        Send_intent.setAction("udpRcvMsg");
        Send_intent.putExtra("udpRcvMsg","");
        Send_intent.putExtra("data", data);
        Send_intent.putExtra("flag", flag);//增加标记字段区分数据源
        @SuppressLint("WrongConstant")
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(MainActivity.context);
        localBroadcastManager.sendBroadcast(Send_intent);
    }

    public void logBytes(byte[] Data, int Len) {
        // Copies the first Len bytes and lifts each into 0..255, so byte -1 becomes 255 and prints
        // as "FF "; a Len above Data.length throws from arraycopy.
        byte[] sentData = new byte[Len];
        int[] sentDataInt = new int[Len];
        System.arraycopy(Data, 0,sentData, 0, Len);
        for (int i = 0; i < Len; i++) {
            sentDataInt[i] = (int)sentData[i];
            if (sentDataInt[i] < 0) sentDataInt[i] += 256;
        }
        String sentDataStr = toHexString(sentDataInt);
        Log.e("dev_Send", sentDataStr);
    }

    private String toHexString(int [] a) { // int数组转16进制
        if (a == null || a.length <= 0) {
            return null;
        }
        // Each value becomes two uppercase hex digits and a space, so {1, 255} gives "01 FF "; the
        // capacity is only a size hint.
        StringBuilder sb = new StringBuilder(a.length);
        String sTmp;
        for (int b: a) {
            sTmp = String.format("%02X", b);//将需要转的byte转为16进制并转为大写,如果不想转为大写则变成%02x
            sb.append(sTmp);
            sb.append(" ");
        }
        return sb.toString();
    }

    public void setShowRecData(boolean val) {
        this.isShowRecData = val;
    }

    public boolean getShowRecData() {
        return isShowRecData;
    }

    public void setShowRecDataASCII(boolean val) {
        this.isShowRecDataASCII = val;
    }

    public boolean getShowRecDataASCII() {
        return isShowRecDataASCII;
    }

    public BluetoothClient getBluetoothClient() {
        return this.bluetoothClient;
    }

    public void setBluetoothClient(BluetoothClient bluetoothClient) {
        this.bluetoothClient = bluetoothClient;
    }

    public void setSerialPara(int[] serialPara) {
        // Stores a copy, so later edits to the caller's array do not reach the shared parameters.
        this.serialPara = serialPara.clone();
    }

    public int[] getSerialPara() {
        return this.serialPara;
    }

    public void setSdkVer(byte ver) {
        this.sdkVer = ver;
    }

    public byte getSdkVer() {
        return this.sdkVer;
    }

    public void setRadarMode(int mode) {
        this.radarMode = mode;
    }

    public int getRadarMode() {
        return radarMode;
    }

    public void setRadarVer(int ver) {
        this.radarVer = ver;
    }

    public int getRadarVer() {
        return this.radarVer;
    }

    public void setShowHardVer(boolean val) {
        this.isShowHardVer = val;
    }

    public boolean getShowHarVer() {
        return isShowHardVer;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // These startup values stand until setSerialPara replaces the array.
        this.serialPara[0] = 115200;
        this.serialPara[1] = 8;
        this.serialPara[2] = 1;
        this.serialPara[3] = 0;
    }
}
