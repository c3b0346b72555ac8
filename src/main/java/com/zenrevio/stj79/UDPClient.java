/*
 * Opens a UDP socket on the phone's current Wi-Fi address and reports each stage through local
 * broadcasts with the action udpRcvMsg. run resolves both addresses, binds local port 20000 and
 * broadcasts success or failure. It then receives datagrams into udpDataProcess's packageMsgByte
 * buffer and hands each one to recData until udpClose clears udpLife. sendByte needs run to have
 * created packetSend and the socket first.
 */
package com.zenrevio.stj79;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Objects;

public class UDPClient implements Runnable {

    private final Context mContext;
    private final Resources res;

    private final int         udpPort;
    private final String      hostIp;
    InetAddress hostAddress = null;
    private static DatagramSocket udpSocket = null;
    DatagramPacket packetSend;
    /**
     * volatile so that a write from udpClose on any thread is seen by the receive loop in run.
     */
    private volatile boolean udpLife = true;
    private final dataProcess udpDataProcess;

    UDPClient(int Port, String IP, dataProcess DataProcess)  {
        // MainActivity.context must already be set, or requireNonNull throws NullPointerException
        // here.
        mContext = MainActivity.context;
        Objects.requireNonNull(mContext);
        res = mContext.getResources();
        udpPort = Port;
        hostIp = IP;
        udpDataProcess=DataProcess;
    }
    void udpClose(){
        udpLife = false;
    }
    void sendByte(byte[] sendbuff){
        // Reuses the single packet addressed to hostIp and udpPort, and setLength matches the new
        // array so the whole buffer is sent.
        packetSend.setData(sendbuff);
        packetSend.setLength(sendbuff.length);
        try {
            udpSocket.send(packetSend);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("WrongConstant")
    @Override
    public void run() {

        Intent      RcvIntent = new Intent();
        byte[]      sendbuff = new byte[3];
        try {
            InetAddress localAddress;
            try {
                localAddress = InetAddress.getByName(getCurIp());
                hostAddress = InetAddress.getByName(hostIp);
            } catch (UnknownHostException e) {
                // Flags tell receivers the outcome: connected, failed or disconnected.
                RcvIntent.setFlags(messageType.WIFI_BLE_USB_CONNECT_FAIL);
                StringBuilder RcvMsg = new StringBuilder(res.getString(R.string.WiFiConnetFail));
                sendMessage(RcvIntent,RcvMsg);
                return;
            }
            packetSend = new DatagramPacket(sendbuff, sendbuff.length,hostAddress, udpPort);
            // The socket is static and the port is fixed. A second client while one is open gets a
            // SocketException and reports WIFI_BLE_USB_CONNECT_FAIL.
            udpSocket = new DatagramSocket(20000, localAddress);
            // With this 2000 ms timeout, receive throws SocketTimeoutException, an IOException
            // caught in the loop. udpLife is therefore rechecked at least every two seconds, and
            // udpClose takes effect within that time.
            udpSocket.setSoTimeout(2000);
            RcvIntent.setFlags(messageType.WIFI_CONNECT_SUCCESS);
            StringBuilder RcvMsg = new StringBuilder(res.getString(R.string.WiFiConnet) + getCurSsid() + " " + getCurIp());
            sendMessage(RcvIntent,RcvMsg);
        } catch (SocketException e) {
            RcvIntent.setFlags(messageType.WIFI_BLE_USB_CONNECT_FAIL);
            StringBuilder RcvMsg = new StringBuilder(res.getString(R.string.WiFiConnetFail));
            sendMessage(RcvIntent,RcvMsg);
            return;
        }
        // One packet and buffer serve every receive, and recData gets the byte count of the
        // current datagram along with the data.
        DatagramPacket packetRcv = new DatagramPacket(udpDataProcess.data.packageMsgByte, udpDataProcess.data.packageMsgByte.length);
        while (udpLife){
            try {
                udpSocket.receive(packetRcv);
                udpDataProcess.recData(packetRcv.getData(),packetRcv.getLength());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached only after udpClose, and the socket is closed before the disconnect broadcast.
        udpSocket.close();
        RcvIntent.setFlags(messageType.WIFI_DISCONNECT_SUCCESS);
        StringBuilder RcvMsg = new StringBuilder(res.getString(R.string.WiFiDisconnect));
        sendMessage(RcvIntent,RcvMsg);

    }

    private String getCurIp() {
        WifiManager wifiManager = (WifiManager) MainActivity.context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            throw new AssertionError();
        }
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        //获取32位整型IP地址
        int ipAddress = wifiInfo.getIpAddress();

        //返回整型地址转换成“*.*.*.*”地址
        return (ipAddress & 0xFF) + "." +
                (ipAddress >> 8 & 0xFF) + "." +
                (ipAddress >> 16 & 0xFF) + "." +
                (ipAddress >> 24 & 0xFF);
    }

    private String getCurSsid() {
        WifiManager wifiManager = (WifiManager) MainActivity.context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            throw new AssertionError();
        }
        // getSSID wraps a UTF-8 network name in double quotes, which replace removes.
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        //返回去掉引号的SSID
        return wifiInfo.getSSID().replace("\"", "");
    }

    private void sendMessage(Intent intent,StringBuilder Msg){
        // Receivers match the action udpRcvMsg, read the text from the extra of the same name and
        // read the outcome from the intent flags.
        intent.setAction("udpRcvMsg");
        intent.putExtra("udpRcvMsg", Msg.toString());
        LocalBroadcastManager.getInstance(MainActivity.context).sendBroadcast(intent);
    }
}
