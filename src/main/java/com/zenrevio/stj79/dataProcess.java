/*
 * Turns a raw radar byte stream into framed messages and broadcasts the decoded results inside the
 * app. recData copies each incoming chunk into the circular receive buffer in the shared
 * dataStruct. A thread started by startDataProcessThread moves that backlog byte by byte into a
 * frame buffer, and after each byte calls the parser that proType selects. Normal and radar_info
 * frames synchronise on a 0x55 0xAA header and a length field, pass a checksum, and are decoded by
 * the command byte at index 4; bootloader mode takes fixed 3-byte replies and string mode takes CR
 * LF lines. Each result becomes an Intent with a messageType flag, extras and text, sent with
 * action udpRcvMsg; some results also update MyApp fields and arrays.
 */
package com.zenrevio.stj79;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * One instance holds the parse state for one stream: the ring and frame buffers live in data, and
 * recNum carries the expected frame length from one parser call to the next.
 */
class dataProcess {
    /**
     * Shared between recData on the caller's thread and DataProcessThread: recData advances
     * recIndex, while the drain loop and the parsers move readIndex and writeIndex.
     */
    public dataStruct data = new dataStruct();
    /**
     * Expected total frame length, set when the fourth byte of a framed message arrives: the
     * 16-bit length field plus 5 for two header bytes, two length bytes and one checksum. Example:
     * length bytes 05 00 give 10.
     */
    int recNum = 0;
    /**
     * Read by the drain loop before every byte, so switching it in the middle of a frame hands the
     * partial frame in proMsgBufferByte to the new parser.
     */
    public protocolType proType = protocolType.normal_mode;

    private final Resources res;
    private final MyApp myApp;

    /**
     * Resources supply every user-facing string. The application context is cast to MyApp, so the
     * app class must be MyApp or the cast throws ClassCastException.
     */
    dataProcess(Context mContext){
        this.res = mContext.getResources();
        this.myApp = (MyApp)mContext.getApplicationContext();
    }

    /**
     * Each call starts a new consumer thread that runs until myApp.connectType is disconnect. If
     * the state is already disconnect when the thread runs, it exits at once, so set the
     * connection state before calling this.
     */
    public void startDataProcessThread()
    {
        DataProcessThread dataProcessThread = new DataProcessThread();
        dataProcessThread.start();
    }

    /**
     * Stores one received chunk of length bytes in the circular receive buffer at recIndex, then
     * logs it and, if MyApp enables it, broadcasts it for the debug view. Only recIndex moves
     * here; the drain thread sees new data when recIndex differs from readIndex.
     */
    public void recData(final byte[] recBuffer, final int length)
    {
        try
        {
            // The >= test also sends an exact fit down this path: when recIndex plus length equals
            // the buffer size, remainder is 0 and recIndex goes back to 0 instead of pointing past
            // the end. Example for a 100-byte buffer: recIndex 95 and length 10 copy 5 bytes to
            // the end and 5 to the start, which leaves recIndex at 5.
            if(data.recIndex + length >= data.recMsgBufferByte.length)
            {
                int copy = data.recMsgBufferByte.length - data.recIndex;
                int remainder = length - copy;

                System.arraycopy(recBuffer,0,data.recMsgBufferByte,data.recIndex,copy);
                System.arraycopy(recBuffer,copy,data.recMsgBufferByte,0,remainder);
                data.recIndex = remainder;
            }
            else
            {
                System.arraycopy(recBuffer,0,data.recMsgBufferByte,data.recIndex,length);
                data.recIndex += length;
            }
            // Logging and the debug broadcast run only after a successful copy; if the copy throws
            // ArrayIndexOutOfBoundsException, control jumps to the catch, which sets recIndex to 0
            // and skips both.
            logBytes(recBuffer, length);
            if (myApp.getShowRecData()) {
                sendNewData(recBuffer, length);
            }

        }
        catch (ArrayIndexOutOfBoundsException e) { data.recIndex = 0;}
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    private class DataProcessThread extends Thread{
        /**
         * Checks the ring buffer every 1 ms. On each check it moves all pending bytes into the
         * frame buffer one at a time and calls the current parser after each byte. writeIndex
         * therefore always equals the number of frame bytes so far, and each parser makes its
         * decision on the byte that just arrived.
         */
        @Override
        public void run() {
            // The connection state is tested only between drain passes, so after a disconnect the
            // loop still finishes the backlog it is working on.
            while (myApp.connectType != MyApp.ConnectType.disconnect) {
                mySleep();
                // Equal indices mean the ring buffer holds nothing new, so the reader stops as
                // soon as it catches up with the writer.
                while(data.recIndex != data.readIndex)
                {
                    try
                    {
                        // Copies one byte and advances both positions. If either index is out of
                        // range, the catch restarts both at 0, which also drops any partial frame.
                        data.proMsgBufferByte[data.writeIndex++] = data.recMsgBufferByte[data.readIndex++];
                    }
                    catch (ArrayIndexOutOfBoundsException e)
                    {
                        data.readIndex = 0;
                        data.writeIndex = 0;
                    }

                    // The two buffers wrap independently. readIndex follows the ring buffer, while
                    // writeIndex wrapping to 0 drops a frame that has grown to the full
                    // frame-buffer size.
                    if(data.readIndex == data.recMsgBufferByte.length) data.readIndex = 0;
                    if(data.writeIndex == data.proMsgBufferByte.length) data.writeIndex = 0;

                    // The parser runs once per byte, not once per chunk, so a frame split across
                    // several recData calls is built up the same way as one that arrives whole.
                    switch(proType)
                    {
                        case normal_mode:
                            normal_data_process();
                            break;
                        case ti_bootloader:
                            ti_bootloader_data_process();
                            break;
                        case string_mode:
                            string_data_process();
                            break;
                        case radar_info:
                            radar_info_process();
                            break;
                    }
                }
            }
        }
    }
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    private boolean dataSumCheck(){
        // Returns true when the checksum fails. It adds the bytes from index 2 (the length field)
        // up to the byte before the last, keeps the low 8 bits and compares them with the last
        // byte. Example: the frame 55 AA 02 00 11 05 18 sums 02+00+11+05 = 0x18, which matches, so
        // it returns false. byteToInt must fill proMsgBufferInt first.
        int sum = 0;
        for(int i=2; i<(data.writeIndex -1); i++)
        {
            sum += data.proMsgBufferInt[i];
        }
        // Keeping only the low byte means a sum of 0x1A3 is compared as 0xA3.
        sum &= (int)0x00ff;

        return !(sum == data.proMsgBufferInt[data.writeIndex -1]);
    }

    /**
     * Fills proMsgBufferInt with the unsigned values 0 to 255 of the first writeIndex frame bytes,
     * so later code can compare them with constants and build multi-byte values without sign
     * problems. Example: byte -86 becomes 170. Entries past writeIndex keep their values from
     * earlier frames.
     */
    private void byteToInt()
    {
        for(int i=0; i<data.writeIndex; i++)
        {
            data.proMsgBufferInt[i] = data.proMsgBufferByte[i] >= 0 ? (int)data.proMsgBufferByte[i] : (int)data.proMsgBufferByte[i]+256;
        }
    }

    /**
     * Formats each value as two upper-case hex digits followed by a space, so {10, 255} gives "0A
     * FF " with the trailing space kept. Returns null for a null or empty array. Callers pass
     * values from 0 to 255, which keeps every value to two digits.
     */
    private String toHexString(int[] intArray){
        String hexStr = null;
        if (intArray != null && intArray.length > 0) {
            final StringBuilder stringBuffer = new StringBuilder(intArray.length);
            for (int byteChar : intArray) {
                stringBuffer.append(String.format("%02X", byteChar)).append(" ");
            }
            hexStr = stringBuffer.toString();
        }
        return hexStr;
    }

    /**
     * Broadcasts a copy of the raw chunk with flag DEBUG_MESSAGE. The text is UTF-8 when MyApp
     * asks for the ASCII view and spaced hex otherwise. Only the first len bytes are used, so a
     * larger receive buffer can be passed in.
     */
    @SuppressLint("WrongConstant")
    private void sendNewData(byte[] data, final int len)
    {
        byte[] newData = new byte[len];
        int[] newDataInt = new int[len];
        System.arraycopy(data, 0, newData, 0, len);
        for(int i=0; i<len; i++) {
            // Same unsigned conversion as byteToInt, done on local arrays so the shared frame
            // buffers are not touched.
            newDataInt[i] = newData[i] >= 0 ? (int) newData[i] : (int) newData[i] + 256;
        }

        StringBuilder RcvMsg = new StringBuilder();
        Intent RcvIntent = new Intent();
        RcvIntent.setFlags(messageType.DEBUG_MESSAGE);

        String newDataStr = myApp.getShowRecDataASCII() ? new String(newData, StandardCharsets.UTF_8) : toHexString(newDataInt);
        RcvMsg.append(newDataStr);
        sendMessage(RcvIntent,RcvMsg);

    }

    /**
     * Writes the first len bytes of each chunk to the Android log as spaced hex under a fixed tag;
     * recData calls it for every chunk that was copied without an exception.
     */
    public void logBytes(final byte[] data, final int len) {
        byte[] newData = new byte[len];
        int[] newDataInt = new int[len];
        System.arraycopy(data, 0, newData, 0, len);
        for(int i=0; i<len; i++){
            newDataInt[i] = newData[i] >= 0 ? (int) newData[i] : (int) newData[i] + 256;
        }
        String newDataStr = toHexString(newDataInt);
        Log.i("zxh_Receive", newDataStr);

    }

    /**
     * Framing for radar_info mode, with the same steps as normal_data_process except that a
     * complete frame goes to radar_info_anally. It is called after each byte, with writeIndex as
     * the count so far: byte 1 must be 0x55, byte 2 must be 0xAA, byte 4 sets recNum, and from
     * byte 6 on the frame is complete when writeIndex equals recNum.
     */
    private void radar_info_process(){
        int recNumL = data.writeIndex;

        // A wrong first byte resets writeIndex so the next byte is tried as a new start. The
        // return stops the later checks from running on a partial header.
        if(recNumL==1){
            if (data.proMsgBufferByte[0] != (byte)0x55)
                data.writeIndex=0;
            return;
        }
        if(recNumL==2){
            if (data.proMsgBufferByte[1] != (byte)0xaa)
                data.writeIndex=0;
            return;
        }

        //接收第四位时，累加数据包的长度
        if(recNumL==4){
            int recNumL1 = data.proMsgBufferByte[2]<0 ? (int)data.proMsgBufferByte[2]+256 : (int)data.proMsgBufferByte[2];
            int recNumH = data.proMsgBufferByte[3]<0 ? (int)data.proMsgBufferByte[3]+256 : (int)data.proMsgBufferByte[3];
            recNum = recNumL1 + recNumH*256 + 5;
            return;
        }

        // Byte counts 3 and 5 have nothing to decide and return here. Because the comparison
        // starts at 6, a recNum of 5 (length field 0) is never met, and such a frame waits until a
        // new header pair appears.
        if(recNumL<6) return;

        // writeIndex grows by one per call, so it meets recNum exactly once and the frame is
        // decoded at its last byte.
        if(recNum==recNumL){
            radar_info_anally();
        }
        else if((data.proMsgBufferByte[recNumL-1] == (byte)0xaa) && (data.proMsgBufferByte[recNumL-2] == (byte)0x55)){
            // a new frame header arrived, restart the frame from it
            data.proMsgBufferByte[0] = (byte)0x55;
            data.proMsgBufferByte[1] = (byte)0xaa;
            // Any 0x55 0xAA pair seen before the frame is complete, even inside the payload,
            // restarts the frame here and drops the bytes already collected. recNum is worked out
            // again when the new frame's fourth byte arrives.
            data.writeIndex=2;
        }
    }

    /**
     * Decodes a complete radar_info frame: the command byte is at index 4 and the payload starts
     * at index 5. After the checksum passes, each known command sets a RADAR_*_INFO style flag and
     * text and is broadcast. A failed checksum or an unknown command only resets the frame. Each
     * return path leaves writeIndex at 0, ready for the next frame.
     */
    @SuppressLint({"DefaultLocale", "WrongConstant"})
    private void radar_info_anally(){
        StringBuilder RcvMsg = new StringBuilder();
        Intent RcvIntent = new Intent();

        // byteToInt must run before dataSumCheck and the switch, because both read
        // proMsgBufferInt.
        byteToInt();
        //校验没通过
        if(dataSumCheck()) {
            data.writeIndex = 0;
            return;
        }

        switch (data.proMsgBufferInt[4]) {
            case 0x11: {
                RcvIntent.setFlags(messageType.RADAR_SOFTWARE_VER_INFO);
                String str_0x11 = data.proMsgBufferInt[5] + "." + data.proMsgBufferInt[6] + "." + data.proMsgBufferInt[7] + "." + data.proMsgBufferInt[8];
                RcvMsg = new StringBuilder(str_0x11);
                break;
            }
            case 0x14: {       //读背景学习次数
                RcvIntent.setFlags(messageType.Debug_0x14);
                // Reads two bytes from index 5 through MyTools.int2Short; the value goes into an
                // extra and into the text.
                short BackgroundLearningTimes = MyTools.int2Short(data.proMsgBufferInt, 5);
                RcvIntent.putExtra("BackgroundLearningTimes", BackgroundLearningTimes);

                // This string comes from MainActivity.context, not res, so this case relies on
                // that static context being set.
                String str_0x14 = MainActivity.context.getString(R.string.BackgroundLearningTimes) + " = " + (int) BackgroundLearningTimes;
                RcvMsg = new StringBuilder(str_0x14);
                break;
            }
            case 0x1F: {
                String Face_to_Face = "";
                float topMargin = 0.0f;
                float belowMargin = 0.0f;
                String low_dis_sen_str = "";
                float pkg_dis;
                float reset_limit;
                float left;
                float right;
                float min_distance;
                float low_dis_sen;
                String work_mode;
                String IfAfterTurn;
                String declination;
                // Mode 5 uses its own payload layout. Values at offsets 5, 9, 13, 17, 21, 25, 41
                // and 45 are 4-byte floats read through MyTools.byte2float, and option bytes sit
                // at indexes 29, 33 and 37.
                if (myApp.getRadarMode() == 5) {
                    pkg_dis = MyTools.byte2float(data.proMsgBufferByte, 13);
                    reset_limit = MyTools.byte2float(data.proMsgBufferByte, 41);
                    left = MyTools.byte2float(data.proMsgBufferByte, 9);
                    right = MyTools.byte2float(data.proMsgBufferByte, 5);
                    min_distance = MyTools.byte2float(data.proMsgBufferByte, 17);
                    low_dis_sen = MyTools.byte2float(data.proMsgBufferByte, 45);
                    topMargin = MyTools.byte2float(data.proMsgBufferByte, 21);
                    belowMargin = MyTools.byte2float(data.proMsgBufferByte, 25);
                    MyTools.byte2float(data.proMsgBufferByte, 49); // radar height, not shown here

                    // In this layout 0 means trigger mode and 1 single pole. The other layout
                    // below maps 0 and 1 to the rail radars, so the same byte reads differently
                    // depending on the mode.
                    switch (data.proMsgBufferInt[29]) {
                        case 0:
                            work_mode = res.getString(R.string.Tips_Trigger_Mode);
                            break;
                        case 1:
                            work_mode = res.getString(R.string.Tips_Single_pole);
                            break;
                        case 2:
                            work_mode = res.getString(R.string.Rail_L_Radar);
                            break;
                        case 3:
                            work_mode = res.getString(R.string.Rail_R_Radar);
                            break;
                        case 4:
                            work_mode = res.getString(R.string.fenceLeft);
                            break;
                        case 5:
                            work_mode = res.getString(R.string.fenceRight);
                            break;
                        default:
                            work_mode = res.getString(R.string.Invalid_Format);
                            break;
                    }
                    switch (data.proMsgBufferInt[33]) {
                        case 0:
                            IfAfterTurn = res.getString(R.string.Tips_NO);
                            break;
                        case 1:
                            IfAfterTurn = res.getString(R.string.Tips_YES);
                            break;
                        default:
                            IfAfterTurn = res.getString(R.string.Invalid_Format);
                            break;
                    }
                    // Here 0 maps to Any, 1 to Tips_L_R and 2 to Tips_R_L; the other layout puts
                    // Any at 2.
                    switch (data.proMsgBufferInt[37]) {
                        case 0:
                            declination = res.getString(R.string.Any);
                            break;
                        case 1:
                            declination = res.getString(R.string.Tips_L_R);
                            break;
                        case 2:
                            declination = res.getString(R.string.Tips_R_L);
                            break;
                        default:
                            declination = res.getString(R.string.Invalid_Format);
                            break;
                    }
                }
                else {
                    // Layout for every mode except 5: floats at offsets 5, 9, 21, 25, 30 and 34,
                    // and single option bytes at 14, 15 and 16. topMargin and belowMargin stay at
                    // 0.
                    pkg_dis = MyTools.byte2float(data.proMsgBufferByte, 5);
                    reset_limit = MyTools.byte2float(data.proMsgBufferByte, 9);
                    switch (data.proMsgBufferInt[29]) {
                        case 0:
                            work_mode = res.getString(R.string.Rail_L_Radar);
                            break;
                        case 1:
                            work_mode = res.getString(R.string.Rail_R_Radar);
                            break;
                        case 2:
                            work_mode = res.getString(R.string.Tips_Single_pole);
                            break;
                        case 3:
                            work_mode = res.getString(R.string.Tips_Trigger_Mode);
                            break;
                        case 4:
                            work_mode = res.getString(R.string.fenceLeft);
                            break;
                        case 5:
                            work_mode = res.getString(R.string.fenceRight);
                            break;
                        default:
                            work_mode = res.getString(R.string.Invalid_Format);
                            break;
                    }

                    float endX = MyTools.byte2float(data.proMsgBufferByte, 21);
                    // The left bound is the value at offset 21 negated, so a stored 1.5 shows as
                    // -1.5.
                    left = 0 - endX;
                    right = MyTools.byte2float(data.proMsgBufferByte, 25);
                    min_distance = MyTools.byte2float(data.proMsgBufferByte, 34);
                    low_dis_sen = MyTools.byte2float(data.proMsgBufferByte, 30);
                    // A sensitivity above 1.05 replaces the value line with the updateback line.
                    // Example: 1.2 shows updateback with Tips_YES, while 0.8 shows Sen_Val:0.8.
                    if (low_dis_sen > 1.05f) {
                        low_dis_sen_str = res.getString(R.string.updateback) + ":" + res.getString(R.string.Tips_YES) + System.lineSeparator();
                    }
                    else {
                        low_dis_sen_str = res.getString(R.string.Sen_Val) + ":" + low_dis_sen + System.lineSeparator();
                    }

                    switch (data.proMsgBufferInt[14]) {
                        case 0:
                            IfAfterTurn = res.getString(R.string.Tips_NO);
                            break;
                        case 1:
                            IfAfterTurn = res.getString(R.string.Tips_YES);
                            break;
                        default:
                            IfAfterTurn = res.getString(R.string.Invalid_Format);
                            break;
                    }
                    switch (data.proMsgBufferInt[15]) {
                        case 0:
                            declination = res.getString(R.string.Tips_L_R);
                            break;
                        case 1:
                            declination = res.getString(R.string.Tips_R_L);
                            break;
                        case 2:
                            declination = res.getString(R.string.Any);
                            break;
                        default:
                            declination = res.getString(R.string.Invalid_Format);
                            break;
                    }
                    // Face_to_Face is filled only in this layout; in mode 5 it stays empty, and
                    // only the mode 1 text shows it.
                    switch (data.proMsgBufferInt[16]) {
                        case 0:
                            Face_to_Face = res.getString(R.string.Non);
                            break;
                        case 1:
                            Face_to_Face = "A";
                            break;
                        case 2:
                            Face_to_Face = "B";
                            break;
                        default:
                            Face_to_Face = res.getString(R.string.Invalid_Format);
                            break;
                    }
                }

                RcvIntent.setFlags(messageType.RADAR_PARAMETER_INFO);
                // Only radar modes 3, 5 and 1 build text. In any other mode the frame is still
                // broadcast with RADAR_PARAMETER_INFO and an empty message.
                if (myApp.getRadarMode() == 3) {
                    RcvMsg = new StringBuilder(res.getString(R.string.Pole_Dis) + ":" + String.format("%.1f", pkg_dis) + res.getString(R.string.Meter) + System.lineSeparator() +
                            res.getString(R.string.SetDownTime) + ":" + String.format("%.1f", reset_limit) + res.getString(R.string.Seconds) + System.lineSeparator() +
                            res.getString(R.string.Work_Mode) + ":" + work_mode + System.lineSeparator() +
                            res.getString(R.string.Left) + ":" + left + res.getString(R.string.Meter) + System.lineSeparator() +
                            res.getString(R.string.Right) + ":" + right + res.getString(R.string.Meter) + System.lineSeparator() +
                            res.getString(R.string.Min_Dis) + ":" + String.format("%.1f", min_distance) + res.getString(R.string.Meter) + System.lineSeparator() +
                            low_dis_sen_str +
                            res.getString(R.string.Person_Car) + ":" + IfAfterTurn + System.lineSeparator() +
                            res.getString(R.string.Dec_Dir) + ":" + declination);
                }
                else if (myApp.getRadarMode() == 5) {
                    // Mode 5 adds the top and below margins and always prints the raw sensitivity,
                    // without the 1.05 test used for mode 3.
                    RcvMsg = new StringBuilder(res.getString(R.string.Pole_Dis) + ":" + String.format("%.1f", pkg_dis) + res.getString(R.string.Meter) + System.lineSeparator() +
                            res.getString(R.string.SetDownTime) + ":" + String.format("%.1f", reset_limit) + res.getString(R.string.Seconds) + System.lineSeparator() +
                            res.getString(R.string.Work_Mode) + ":" + work_mode + System.lineSeparator() +
                            res.getString(R.string.Left) + ":" + left + res.getString(R.string.Meter) + System.lineSeparator() +
                            res.getString(R.string.Right) + ":" + right + res.getString(R.string.Meter) + System.lineSeparator() +
                            res.getString(R.string.topMargin) + ":" + topMargin + res.getString(R.string.Meter) + System.lineSeparator() +
                            res.getString(R.string.belowMargin) + ":" + belowMargin + res.getString(R.string.Meter) + System.lineSeparator() +
                            res.getString(R.string.Min_Dis) + ":" + String.format("%.1f", min_distance) + res.getString(R.string.Meter) + System.lineSeparator() +
                            res.getString(R.string.Sen_Val) + ":" + low_dis_sen + System.lineSeparator() +
                            res.getString(R.string.Person_Car) + ":" + IfAfterTurn + System.lineSeparator() +
                            res.getString(R.string.Dec_Dir) + ":" + declination);
                }
                else if (myApp.getRadarMode() == 1) {
                    // Mode 1 text uses only the distance, the reset time, the person/car setting
                    // and the face-to-face value.
                    RcvMsg = new StringBuilder(res.getString(R.string.Pole_Dis) + ":" + String.format("%.1f", pkg_dis) + res.getString(R.string.Meter) + System.lineSeparator() +
                            res.getString(R.string.SetDownTime) + ":" + String.format("%.1f", reset_limit) + res.getString(R.string.Seconds) + System.lineSeparator() +
                            res.getString(R.string.Person_Car) + ":" + IfAfterTurn + System.lineSeparator() +
                            res.getString(R.string.Face_To_Face) + ":" + Face_to_Face);
                }
                break;
            }
            case 0x53: {
                RcvIntent.setFlags(messageType.RADAR_CHIP_ID_INFO);
                StringBuilder chipId = new StringBuilder();
                // Sixteen bytes from index 5 as lower-case hex with no separator, which gives a
                // 32-character id.
                for (int i=0; i<16; i++)
                {
                    chipId.append(String.format("%02x", data.proMsgBufferInt[i+5] & 0xff));
                }
                RcvMsg = new StringBuilder(chipId);
                break;
            }
            case 0x55: {
                RcvIntent.setFlags(messageType.RADAR_FLASH_KEY_INFO);
                StringBuilder flashKey = new StringBuilder();
                // Thirty-two bytes from index 5, which gives 64 hex characters.
                for (int i=0; i<32; i++)
                {
                    flashKey.append(String.format("%02x", data.proMsgBufferInt[i+5] & 0xff));
                }
                RcvMsg = new StringBuilder(flashKey);
                break;
            }
            case 0x6F: {
                RcvIntent.setFlags(messageType.RADAR_TIME_INFO);
                // Seconds count read through MyTools.int2long from index 5. It is multiplied as a
                // long, so large counts do not overflow int.
                long times = MyTools.int2long(data.proMsgBufferInt, 5);
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                try {
                    // the radar counts seconds since 2018-01-01 00:00:00
                    java.util.Date date0 = formatter.parse("2018-01-01 00:00:00");
                    assert date0 != null;
                    // Parsing and formatting use the same default time zone, so 86400 seconds
                    // shows as 2018-01-02 00:00:00. If parsing throws, the message stays empty but
                    // is still broadcast with RADAR_TIME_INFO.
                    long date0_ms = date0.getTime() + 1000 * times;
                    Date date = new Date(date0_ms);
                    String dateStr = formatter.format(date);
                    RcvMsg = new StringBuilder(dateStr);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            case 0x76: {
                RcvIntent.setFlags(messageType.Debug_0x76);
                long valueTriggerNumber = MyTools.int2long(data.proMsgBufferInt, 5);
                long valueVoidanceNumber = MyTools.int2long(data.proMsgBufferInt, 9);
                Float valueSpreadBoundary = MyTools.byte2float(data.proMsgBufferByte, 13);
                int valueRelayMode = data.proMsgBufferInt[17];
                RcvIntent.putExtra("TriggerNumber", valueTriggerNumber);
                RcvIntent.putExtra("voidanceNumber", valueVoidanceNumber);
                RcvIntent.putExtra("SpreadBoundary", valueSpreadBoundary);
                RcvIntent.putExtra("RelayMode", valueRelayMode);

                String stringDebugInfo = MainActivity.context.getString(R.string.TrigerNumber) + " = " + valueTriggerNumber;
                stringDebugInfo += "\r\n" + MainActivity.context.getString(R.string.VoidanceNumber) + " = " + valueVoidanceNumber;
                stringDebugInfo += "\r\n" + MainActivity.context.getString(R.string.SpreadBoundary) + " = " + valueSpreadBoundary;
                String stringRelayMode;

                if (valueRelayMode ==0)
                    stringRelayMode = MainActivity.context.getString(R.string.RelayMode_OpenDes);
                else if (valueRelayMode ==1)
                    stringRelayMode = MainActivity.context.getString(R.string.RelayMode_CloseDes);
                else
                    stringRelayMode = "未知 " + valueRelayMode;
                stringDebugInfo += "\r\n" + MainActivity.context.getString(R.string.RelayMode) + " = " + stringRelayMode;
                RcvMsg = new StringBuilder(stringDebugInfo);
                break;
            }
            case 0x85: {
                RcvIntent.setFlags(messageType.RADAR_MACHINE_SN_INFO);
                StringBuilder machineSN = new StringBuilder();
                // Bytes from index 5 up to the one before the checksum become one char each, so a
                // frame with writeIndex 10 gives 4 characters.
                for (int i=5; i<(data.writeIndex -1); i++)
                {
                    machineSN.append((char)data.proMsgBufferInt[i]);
                }
                RcvMsg = new StringBuilder(machineSN);
                break;
            }
            case 0x87: {
                RcvIntent.setFlags(messageType.RADAR_PCB_SN_INFO);
                StringBuilder PCB_SN = new StringBuilder();
                for (int i=5; i<(data.writeIndex -1); i++)
                {
                    PCB_SN.append((char)data.proMsgBufferInt[i]);
                }
                RcvMsg = new StringBuilder(PCB_SN);
                break;
            }
            case 0xF6:
                RcvIntent.setFlags(messageType.RADAR_WIFI_SSID_INFO);
                for (int i=5; i<(data.writeIndex -1); i++)
                {
                    // Appends to the empty builder made at the top instead of replacing it, over
                    // the same byte range as the serial numbers.
                    RcvMsg.append((char)data.proMsgBufferInt[i]);
                }
                break;
            case 0xFD: {
                RcvIntent.setFlags(messageType.RADAR_WIFI_VER_INFO);
                // Three payload bytes as dotted decimal; for example 1, 0, 7 gives "1.0.7".
                String str_0xfd = data.proMsgBufferInt[5] + "." + data.proMsgBufferInt[6] + "." + data.proMsgBufferInt[7];
                RcvMsg = new StringBuilder(str_0xfd);
                break;
            }
            // Unknown commands are dropped without a broadcast.
            default:
                data.writeIndex=0;
                return;
        }

        sendMessage(RcvIntent,RcvMsg);
        data.writeIndex=0;
    }

    /**
     * Builds a text explanation of the four log fields for record types 4 and 5, joining the parts
     * with the full-width stop used in the texts; any other type returns an empty string. Type 4
     * reads d2 as pole or no pole and decodes d3 through logAnalyse_Type4_D3. Type 5 prints d2 and
     * d3 as plain numbers. Both types decode d1 and d4 bit by bit.
     */
    private String logAanlyse(int type, long d1, long d2, long d3, long d4){
        String log = "";
        if (type==4){
            // d1 is cut down to its low byte before decoding, so only bits 0 to 7 matter.
            log += "d1=>" + logAnalyse_Type4_5_D1((byte) d1 ) +"。";
            log += "d2=>" + ((d2==0)?"无杆":"检测到杆") +"。";
            log += "d3=>" + logAnalyse_Type4_D3(d3) +"。";
            log += "d4=>" + logAnalyse_Type4_5_D4(d4) ;
        }
        else if (type==5){
            log += "d1=>" + logAnalyse_Type4_5_D1((byte) d1 ) +"。";
            log += "d2=>状态机：" + (d2) +"。";
            log += "d3=>车辆计数：" + (d3) +"。";
            log += "d4=>" + logAnalyse_Type4_5_D4(d4) ;
        }
        return log;
    }

    /**
     * Lists the meaning of each set bit from 0 to 6 in bit order, separated by commas; bit 7 is
     * never reported. A zero byte gets its own sentence instead of an empty result. Example: 0x05
     * sets bits 0 and 2 and gives their two texts joined by a comma.
     */
    private String logAnalyse_Type4_5_D1(byte d1 ){
        String s = "";
        if (d1!=0){
            int[] bit = GetBits(d1);

            for (int i=0; i<7; i++){
                if (bit[i]==1){
                    // The separator is added only after the first entry, so the text never starts
                    // with a comma.
                    s += (s.length()==0) ? "":",";
                    switch (i){
                        case 0: s += "杆范围外有运动的点";break;
                        case 1: s += "杆范围外有静止的点";break;
                        case 2: s += "杆范围内有运动的点,速度大于0.12";break;
                        case 3: s += "杆范围内有静止的点";break;
                        case 4: s += "检测范围内有点(不含外扩0.3)";break;
                        case 5: s += "非杆侧有点(含外扩0.3)";break;
                        case 6: s += "杆范围内有运动的点,速度大于0.05";break;
                        default:
                            break;
                    }
                }
            }
        }
        else {
            s = "检测范围内都没有点(含外扩0.3)";
        }

        return s;
    }

    /**
     * Splits the low 16 bits of d3. The low byte is printed as the state machine value, and the
     * high byte is only tested for zero. Example: 0x0103 gives state 3 and takes the
     * points-present text.
     */
    private String logAnalyse_Type4_D3(long d3 ){
        int _0x34 =  0xff & (byte)(long)(d3>>8);
        int _0x12 =  0xff & (byte)(long)d3;
        String ret = "状态机="+_0x12 ;
        ret += (_0x34!=0) ? ",检测范围有点" : ",检测范围没点";
        return ret;
    }

    /**
     * Splits the low 32 bits of d4 into four bytes and describes each one with
     * logAnalyse_Type4_04_布局. The most significant byte comes first and the least significant
     * last, one byte for each of the four labelled zones.
     */
    private String logAnalyse_Type4_5_D4(long d4 ) {
        String ret = "";
        byte _0x12 =  (byte)(long)d4;
        byte _0x34 =  (byte)(long)(d4 >> 8);
        byte _0x56 =  (byte)(long)(d4 >> 16);
        byte _0x78 =  (byte)(long)(d4 >> 24);
        int[] bits_0x12 = GetBits(_0x12);
        int[] bits_0x34 = GetBits(_0x34);
        int[] bits_0x56 = GetBits(_0x56);
        int[] bits_0x78 = GetBits(_0x78);

        ret += "左1.3-0.5点分布：" + logAnalyse_Type4_04_布局(bits_0x78);
        ret += "左0.5-0点分布：" + logAnalyse_Type4_04_布局(bits_0x56);
        ret += "右0-0.5点分布：" + logAnalyse_Type4_04_布局(bits_0x34);
        ret += "右0.5-1.3点分布：" + logAnalyse_Type4_04_布局(bits_0x12);

        return ret;
    }

    /**
     * Reads one zone byte as bits from GetBits. Bits 2 to 7 each mark a distance band, with bit 7
     * the nearest. Bits 0 and 1 give the point-count class only when some band is set, and bit 0
     * wins over bit 1. Example: 0x81 gives "0-1M," then the ≥20 count text; 0x03 on its own gives
     * the no-points text because no band is set.
     */
    private String logAnalyse_Type4_04_布局(int[] bit){
        String ret = "";
        boolean anyPoint=false;
        for (int i=2; i<8; i++){
            if (bit[i]==1){
                switch (i){
                    case 2: ret += "5-6M,"; anyPoint=true;break;
                    case 3: ret += "4-5M,"; anyPoint=true;break;
                    case 4: ret += "3-4M,"; anyPoint=true;break;
                    case 5: ret += "2-3M,"; anyPoint=true;break;
                    case 6: ret += "1-2M,"; anyPoint=true;break;
                    case 7: ret += "0-1M,"; anyPoint=true;break;
                    default:
                        break;
                }
            }
        }

        if (anyPoint){
            if (bit[0]==1){
                ret += "数量:≥20;";
            }
            else if (bit[1]==1){
                ret += "点数:10-20;";
            }
            else {
                ret += "点数:<10;";
            }
        }
        else {
            ret += "无;";
        }
        return ret;
    }

    /**
     * Returns the 8 bits of B with index i holding bit i, so index 0 is the least significant bit.
     * Sign extension of a negative byte does not change these positions; for example (byte)0x80
     * gives 1 only at index 7.
     */
    private int[] GetBits(byte B)
    {
        int[] Bits = new int[8];
        for (int i = 7; i >= 0; i--)
        {
            Bits[i] = ((B >> i) & 1);
        }
        return Bits;
    }

    /**
     * Decodes a complete normal-mode frame: command byte at index 4, payload from index 5,
     * checksum last. After byteToInt and a passed checksum, each known command sets a messageType
     * flag plus extras or text, some also update MyApp state, and the intent is broadcast. Unknown
     * commands and failed checksums broadcast nothing. Each return path leaves writeIndex at 0 for
     * the next frame.
     */
    @SuppressLint({"DefaultLocale", "WrongConstant"})
    private void normal_data_anally(){
        StringBuilder RcvMsg = new StringBuilder();
        Intent RcvIntent = new Intent();

        byteToInt();
        //校验没通过
        if(dataSumCheck()) {
            data.writeIndex = 0;
            return;
        }
        switch (data.proMsgBufferInt[4]) {
            case 0x03:
                RcvIntent.setFlags(messageType.TEST_WORK_MODE);
                // The raw payload byte goes out as an int extra with no text, so receivers read
                // only the extra.
                RcvIntent.putExtra("TestWorkMode", data.proMsgBufferInt[5]);
                break;
            case 0x06:
                RcvIntent.setFlags(messageType.TEST_LEFT_RIGHT);
                RcvIntent.putExtra("TestLeftRight", data.proMsgBufferInt[5]);
                break;
            case 0x09:
                RcvIntent.setFlags(messageType.TEST_TRUCK_MODE);
                RcvIntent.putExtra("TestTruckMode", data.proMsgBufferInt[5]);
                break;
            case 0x11: {//读固件版本号
                RcvIntent.setFlags(messageType.RADAR_SOFTWARE_VERSION);
                String str_0x11 = data.proMsgBufferInt[5] + "." + data.proMsgBufferInt[6] + "." + data.proMsgBufferInt[7] + "." + data.proMsgBufferInt[8];
                RcvMsg = new StringBuilder(str_0x11);

                // The second version part sets the SDK level: 0 to 3 become 1 to 4, and any other
                // value leaves MyApp's current setting as it is.
                switch (data.proMsgBufferInt[6]){
                    case 0:
                        myApp.setSdkVer((byte)1);
                        break;
                    case 1:
                        myApp.setSdkVer((byte)2);
                        break;
                    case 2:
                        myApp.setSdkVer((byte)3);
                        break;
                    case 3:
                        myApp.setSdkVer((byte)4);
                        break;
                }

                int soft_version = data.proMsgBufferInt[5]*1000 + data.proMsgBufferInt[6]*100 + data.proMsgBufferInt[7]*10 + data.proMsgBufferInt[8];
                myApp.setRadarVer(soft_version);
                break;
            }
            case 0x15:
                // Only 1 and 0 set a flag. Any other value still broadcasts, with no flag and an
                // empty message.
                if (data.proMsgBufferInt[5] == 1) {
                    RcvIntent.setFlags(messageType.TARGET_APPEAR);
                    String string4 = res.getString(R.string.Tips_Tagget_Appear);
                    RcvMsg = new StringBuilder(string4);

                }
                else if (data.proMsgBufferInt[5] == 0) {
                    RcvIntent.setFlags(messageType.TARGET_DISAPPEAR);
                    String string5 = res.getString(R.string.Tips_Tagget_Disappear);
                    RcvMsg = new StringBuilder(string5);
                }
                break;
            case 0x19: {  //获取总车数
                RcvIntent.setFlags(messageType.VEHICLE_COUNT);
                // The vehicle total is read as four bytes from index 5 through MyTools.int2long.
                long val = MyTools.int2long(data.proMsgBufferInt, 5);
                String string = res.getString(R.string.Car_Cnt)+":" + val;
                RcvMsg = new StringBuilder(string);
                break;
            }
            case 0x1F: {
                RcvIntent.setFlags(messageType.RADAR_PARAMETER);
                String Face_to_Face = "";
                String low_dis_sen_str = "";
                float topMargin = 0.0f;
                float belowMargin = 0.0f;
                float pkg_dis;
                float reset_limit;
                float left;
                float right;
                float min_distance;
                float sensitivity;
                String work_mode;
                String IfAfterTurn;
                String declination;
                // Uses the same two payload layouts as the radar_info decoder, but also puts every
                // value into the intent under short keys: max, fall, left, right, min, sens, work,
                // filter and dir in both layouts, plus top, below and high in mode 5 or face
                // otherwise. Receivers can then use the numbers without parsing the text.
                if (myApp.getRadarMode() == 5) {
                    pkg_dis = MyTools.byte2float(data.proMsgBufferByte, 13);
                    RcvIntent.putExtra("max", pkg_dis);
                    reset_limit = MyTools.byte2float(data.proMsgBufferByte, 41);
                    RcvIntent.putExtra("fall", reset_limit);
                    left = MyTools.byte2float(data.proMsgBufferByte, 9);
                    RcvIntent.putExtra("left", left);
                    right = MyTools.byte2float(data.proMsgBufferByte, 5);
                    RcvIntent.putExtra("right", right);
                    min_distance = MyTools.byte2float(data.proMsgBufferByte, 17);
                    RcvIntent.putExtra("min", min_distance);
                    sensitivity = MyTools.byte2float(data.proMsgBufferByte, 45);
                    RcvIntent.putExtra("sens", sensitivity);
                    topMargin = MyTools.byte2float(data.proMsgBufferByte, 21);
                    RcvIntent.putExtra("top", topMargin);
                    belowMargin = MyTools.byte2float(data.proMsgBufferByte, 25);
                    RcvIntent.putExtra("below", belowMargin);
                    float radar_high = MyTools.byte2float(data.proMsgBufferByte, 49);
                    RcvIntent.putExtra("high", radar_high);

                    switch (data.proMsgBufferInt[29]) {
                        case 0:
                            work_mode = res.getString(R.string.Tips_Trigger_Mode);
                            break;
                        case 1:
                            work_mode = res.getString(R.string.Tips_Single_pole);
                            break;
                        case 2:
                            work_mode = res.getString(R.string.Rail_L_Radar);
                            break;
                        case 3:
                            work_mode = res.getString(R.string.Rail_R_Radar);
                            break;
                        case 4:
                            work_mode = res.getString(R.string.fenceLeft);
                            break;
                        case 5:
                            work_mode = res.getString(R.string.fenceRight);
                            break;
                        default:
                            work_mode = res.getString(R.string.Invalid_Format);
                            break;
                    }
                    // The raw option byte is sent, so receivers must apply the same per-layout
                    // mapping that the text uses.
                    RcvIntent.putExtra("work", data.proMsgBufferInt[29]);
                    switch (data.proMsgBufferInt[33]) {
                        case 0:
                            IfAfterTurn = res.getString(R.string.Tips_NO);
                            break;
                        case 1:
                            IfAfterTurn = res.getString(R.string.Tips_YES);
                            break;
                        default:
                            IfAfterTurn = res.getString(R.string.Invalid_Format);
                            break;
                    }
                    RcvIntent.putExtra("filter", data.proMsgBufferInt[33]);
                    switch (data.proMsgBufferInt[37]) {
                        case 0:
                            declination = res.getString(R.string.Any);
                            break;
                        case 1:
                            declination = res.getString(R.string.Tips_L_R);
                            break;
                        case 2:
                            declination = res.getString(R.string.Tips_R_L);
                            break;
                        default:
                            declination = res.getString(R.string.Invalid_Format);
                            break;
                    }
                    RcvIntent.putExtra("dir", data.proMsgBufferInt[37]);
                }
                else {
                    pkg_dis = MyTools.byte2float(data.proMsgBufferByte, 5);
                    RcvIntent.putExtra("max", pkg_dis);
                    reset_limit = MyTools.byte2float(data.proMsgBufferByte, 9);
                    RcvIntent.putExtra("fall", reset_limit);

                    switch (data.proMsgBufferInt[29]) {
                        case 0:
                            work_mode = res.getString(R.string.Rail_L_Radar);
                            break;
                        case 1:
                            work_mode = res.getString(R.string.Rail_R_Radar);
                            break;
                        case 2:
                            work_mode = res.getString(R.string.Tips_Single_pole);
                            break;
                        case 3:
                            work_mode = res.getString(R.string.Tips_Trigger_Mode);
                            break;
                        case 4:
                            work_mode = res.getString(R.string.fenceLeft);
                            break;
                        case 5:
                            work_mode = res.getString(R.string.fenceRight);
                            break;
                        default:
                            work_mode = res.getString(R.string.Invalid_Format);
                            break;
                    }

                    RcvIntent.putExtra("work", data.proMsgBufferInt[29]);
                    float endX = MyTools.byte2float(data.proMsgBufferByte, 21);
                    // left is the value at offset 21 negated, so 2.0 becomes -2.0.
                    left = -endX;
                    RcvIntent.putExtra("left", left);
                    right = MyTools.byte2float(data.proMsgBufferByte, 25);
                    RcvIntent.putExtra("right", right);
                    min_distance = MyTools.byte2float(data.proMsgBufferByte, 34);
                    RcvIntent.putExtra("min", min_distance);
                    sensitivity = MyTools.byte2float(data.proMsgBufferByte, 30);
                    RcvIntent.putExtra("sens", sensitivity);
                    // Above 1.05 the text shows the updateback line instead of the number; the raw
                    // sensitivity extra is sent either way.
                    if (sensitivity > 1.05f) {
                        low_dis_sen_str = " » " + res.getString(R.string.updateback) + ":" + res.getString(R.string.Tips_YES) + System.lineSeparator();
                    } else {
                        low_dis_sen_str = " » " + res.getString(R.string.Sen_Val) + ":" + sensitivity + System.lineSeparator();
                    }
                    switch (data.proMsgBufferInt[14]) {
                        case 0:
                            IfAfterTurn = res.getString(R.string.Tips_NO);
                            break;
                        case 1:
                            IfAfterTurn = res.getString(R.string.Tips_YES);
                            break;
                        default:
                            IfAfterTurn = res.getString(R.string.Invalid_Format);
                            break;
                    }
                    RcvIntent.putExtra("filter", data.proMsgBufferInt[14]);
                    switch (data.proMsgBufferInt[15]) {
                        case 0:
                            declination = res.getString(R.string.Tips_L_R);
                            break;
                        case 1:
                            declination = res.getString(R.string.Tips_R_L);
                            break;
                        case 2:
                            declination = res.getString(R.string.Any);
                            break;
                        default:
                            declination = res.getString(R.string.Invalid_Format);
                            break;
                    }
                    RcvIntent.putExtra("dir", data.proMsgBufferInt[15]);
                    switch (data.proMsgBufferInt[16]) {
                        case 0:
                            Face_to_Face = res.getString(R.string.Non);
                            break;
                        case 1:
                            Face_to_Face = "A";
                            break;
                        case 2:
                            Face_to_Face = "B";
                            break;
                        default:
                            Face_to_Face = res.getString(R.string.Invalid_Format);
                            break;
                    }
                    RcvIntent.putExtra("face", data.proMsgBufferInt[16]);
                }

                // Only modes 3, 5 and 1 produce text. In other modes the frame is still broadcast
                // with RADAR_PARAMETER, all its extras and an empty message.
                if (myApp.getRadarMode() == 3) {
                    String string3 = ("【" + res.getString(R.string.Tips_Basic_Para) + "】") + System.lineSeparator() +
                            " » " + res.getString(R.string.Pole_Dis) + ":" + String.format("%.1f", pkg_dis) + res.getString(R.string.Meter) + System.lineSeparator() +
                            " » " + res.getString(R.string.SetDownTime) + ":" + String.format("%.1f", reset_limit) + res.getString(R.string.Seconds) + System.lineSeparator() +
                            " » " + res.getString(R.string.Work_Mode) + ":" + work_mode + System.lineSeparator() + System.lineSeparator() +
                            ("【" + res.getString(R.string.Tips_Special_Para) + "】") + System.lineSeparator() +
                            " » " + res.getString(R.string.Left) + ":" + left + res.getString(R.string.Meter) + System.lineSeparator() +
                            " » " + res.getString(R.string.Right) + ":" + right + res.getString(R.string.Meter) + System.lineSeparator() +
                            " » " + res.getString(R.string.Min_Dis) + ":" + String.format("%.1f", min_distance) + res.getString(R.string.Meter) + System.lineSeparator() +
                            low_dis_sen_str +
                            " » " + res.getString(R.string.Person_Car) + ":" + IfAfterTurn + System.lineSeparator() +
                            " » " + res.getString(R.string.Dec_Dir) + ":" + declination;
                    RcvMsg = new StringBuilder(string3);

                } else if (myApp.getRadarMode() == 5) {
                    String string3 = ("【" + res.getString(R.string.Tips_Basic_Para) + "】") + System.lineSeparator() +
                            " » " + res.getString(R.string.Pole_Dis) + ":" + String.format("%.1f", pkg_dis) + res.getString(R.string.Meter) + System.lineSeparator() +
                            " » " + res.getString(R.string.SetDownTime) + ":" + String.format("%.1f", reset_limit) + res.getString(R.string.Seconds) + System.lineSeparator() +
                            " » " + res.getString(R.string.Work_Mode) + ":" + work_mode + System.lineSeparator() + System.lineSeparator() +
                            ("【" + res.getString(R.string.Tips_Special_Para) + "】") + System.lineSeparator() +
                            " » " + res.getString(R.string.Left) + ":" + left + res.getString(R.string.Meter) + System.lineSeparator() +
                            " » " + res.getString(R.string.Right) + ":" + right + res.getString(R.string.Meter) + System.lineSeparator() +
                            " » " + res.getString(R.string.topMargin) + ":" + topMargin + res.getString(R.string.Meter) + System.lineSeparator() +
                            " » " + res.getString(R.string.belowMargin) + ":" + belowMargin + res.getString(R.string.Meter) + System.lineSeparator() +
                            " » " + res.getString(R.string.Min_Dis) + ":" + String.format("%.1f", min_distance) + res.getString(R.string.Meter) + System.lineSeparator() +
                            " » " + res.getString(R.string.Sen_Val) + ":" + sensitivity + System.lineSeparator() +
                            " » " + res.getString(R.string.Person_Car) + ":" + IfAfterTurn + System.lineSeparator() +
                            " » " + res.getString(R.string.Dec_Dir) + ":" + declination;
                    RcvMsg = new StringBuilder(string3);

                } else if (myApp.getRadarMode() == 1) {
                    String radarMesg = " » " + res.getString(R.string.Pole_Dis) + ":" + String.format("%.1f", pkg_dis) + res.getString(R.string.Meter) + System.lineSeparator() +
                            " » " + res.getString(R.string.SetDownTime) + ":" + String.format("%.1f", reset_limit) + res.getString(R.string.Seconds) + System.lineSeparator() +
                            " » " + res.getString(R.string.Person_Car) + ":" + IfAfterTurn + System.lineSeparator() +
                            " » " + res.getString(R.string.Face_To_Face) + ":" + Face_to_Face;
                    RcvMsg = new StringBuilder(radarMesg);
                }

                break;
            }
            case 0x24: {           //读字符串
                RcvIntent.setFlags(messageType.RADAR_BACKGROUND_79_1);
                // Exactly 128 bytes from index 5 are read, one char per byte, whatever the frame
                // length.
                char[] Am = new char[128];
                for (int i=0; i<128; i++)
                {
                    Am[i] = (char)(data.proMsgBufferInt[i+5]>=0 ? data.proMsgBufferInt[i+5] : data.proMsgBufferInt[i+5]+256);
                }
                String string6 = String.copyValueOf(Am);
                RcvMsg = new StringBuilder(string6);
                break;
            }
            case 0x3F: {
                RcvIntent.setFlags(messageType.skrl_cfar_4cmd_para);
                // Three single-byte parameters at 5, 6 and 7, then a four-byte value at 8; no text
                // is sent.
                RcvIntent.putExtra("cfar_save_unit", data.proMsgBufferInt[5]);
                RcvIntent.putExtra("cfar_refer_unit", data.proMsgBufferInt[6]);
                RcvIntent.putExtra("cfar_limit", data.proMsgBufferInt[7]);

                long dpk_limit = MyTools.int2long(data.proMsgBufferInt, 8);
                RcvIntent.putExtra("dpk_limit", dpk_limit);
                break;
            }
            case 0x4C: {
                RcvIntent.setFlags(messageType.RADAR_BACKGROUND_79_3);
                int backAimNum = data.proMsgBufferInt[5];
                // A count above 50 or below 0 leaves the MyApp arrays alone and sends the flag
                // with no number and no text. Each target takes 4 bytes from index 6, x then y as
                // shorts in hundredths, so target 1 reads offsets 10 and 12 and a stored 250
                // becomes 2.5.
                if(backAimNum<=50 && backAimNum>=0){
                    // Only the first backAimNum entries of the shared arrays are overwritten;
                    // later entries keep values from earlier frames, so receivers rely on the
                    // number extra.
                    for(int i=0; i<backAimNum; i++){
                        myApp.xAxis[i]= MyTools.byte2Short(data.proMsgBufferByte, i*4+6)/100f;
                        myApp.yAxis[i]= MyTools.byte2Short(data.proMsgBufferByte, i*4+8)/100f;
                    }
                    RcvIntent.putExtra("number",backAimNum);
                    RcvMsg = new StringBuilder("79-3背景值");
                }
                break;
            }
            case 0x4D:
                RcvIntent.setFlags(messageType.AOP_POINT_BACKGROUND);
                // Fills 128 shorts of two bytes each, reading offsets 5 to 260 of the frame.
                for(int i=0; i<128; i++){
                    myApp.background[i]= MyTools.byte2Short(data.proMsgBufferByte, i*2+5);
                }
                RcvMsg = new StringBuilder("60-1背景值");
                break;
            case 0x50:
                // 10 reports success and 255 failure; other values broadcast with no flag and no
                // text.
                if (data.proMsgBufferInt[5] == 10) {
                    RcvIntent.setFlags(messageType.SET_SUCCESS);
                    String string2 = res.getString(R.string.Tips_Set_Successful);
                    RcvMsg = new StringBuilder(string2);
                }
                else if (data.proMsgBufferInt[5] == 255) {
                    RcvIntent.setFlags(messageType.SET_FAIL);
                    String string2 = res.getString(R.string.Tips_Set_Unsuccessful);
                    RcvMsg = new StringBuilder(string2);
                }
                break;
            // Same chip id format as radar_info mode, but flagged CHIP_ID.
            case 0x53: {
                RcvIntent.setFlags(messageType.CHIP_ID);
                StringBuilder chipId = new StringBuilder();
                for (int i=0; i<16; i++)
                {
                    chipId.append(String.format("%02x", data.proMsgBufferInt[i+5] & 0xff));
                }
                RcvMsg = new StringBuilder(chipId);
                break;
            }
            case 0x55: {
                RcvIntent.setFlags(messageType.FLASH_KEY);
                StringBuilder flashKey = new StringBuilder();
                for (int i=0; i<32; i++)
                {
                    flashKey.append(String.format("%02x", data.proMsgBufferInt[i+5] & 0xff));
                }
                RcvMsg = new StringBuilder(flashKey);
                break;
            }
            case 0x63: {
                RcvIntent.setFlags(messageType.AOP_RANGE_THRESHOLD);
                float rThreshold = MyTools.byte2float(data.proMsgBufferByte, 5);
                // The float threshold goes into an extra; the text is only the key name.
                RcvIntent.putExtra("rangeTh", rThreshold);
                RcvMsg = new StringBuilder("rangeTh");
                break;
            }
            case 0x6A: {
                RcvIntent.setFlags(messageType.AOP_DOPPLER_THRESHOLD);
                float dThreshold = MyTools.byte2float(data.proMsgBufferByte, 5);
                RcvIntent.putExtra("dopplerTh", dThreshold);
                RcvMsg = new StringBuilder("dopplerTh");
                break;
            }
            case 0x6F: {
                RcvIntent.setFlags(messageType.RADAR_TIME);
                long time_s_tmp = MyTools.int2long(data.proMsgBufferInt, 5);
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                try {
                    // the radar counts seconds since 2018-01-01 00:00:00
                    java.util.Date date0 = formatter.parse("2018-01-01 00:00:00");
                    assert date0 != null;
                    long date0_ms = date0.getTime() + 1000 * time_s_tmp;
                    Date date = new Date(date0_ms);
                    String dateStr = formatter.format(date);
                    RcvMsg = new StringBuilder(dateStr);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            case 0x71: {
                RcvIntent.setFlags(messageType.RADAR_LOG);
                // Log record layout: a 2-byte counter at 5, 4-byte seconds at 7, one byte of
                // milliseconds at 11, the record type at 12, D1 at 13, D2 at 14, a 2-byte D3 at 15
                // and a 4-byte D4 at 17.
                String str_time="";
                //读写Flash的测试信息以特定的格式展示
                long cnt = MyTools.int2Uint16(data.proMsgBufferInt, 5);
                long time_s = MyTools.int2long(data.proMsgBufferInt, 7);

                SimpleDateFormat formatter_time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                try {
                    java.util.Date date0 = formatter_time.parse("2018-01-01 00:00:00");
                    assert date0 != null;
                    // If the date parse fails, str_time stays empty and the record prints with
                    // only the counter and the milliseconds.
                    long date0_ms = date0.getTime() + 1000 * time_s ;
                    Date date = new Date(date0_ms);
                    str_time = formatter_time.format(date);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                int time_ms = data.proMsgBufferInt[11];
                long Data1 = data.proMsgBufferInt[13];
                long Data2 = data.proMsgBufferInt[14];
                long Data3 = MyTools.int2Short(data.proMsgBufferInt, 15);
                long Data4 = MyTools.int2long(data.proMsgBufferInt, 17);

                String text;
                if (data.proMsgBufferInt[12]==1){
                    // Type 1 prints the four bytes from index 17 in reverse order, 20 down to 17,
                    // as the version.
                    text = "设备开机-软件版本=" + data.proMsgBufferInt[20] + "." + data.proMsgBufferInt[19] + "." + data.proMsgBufferInt[18] + "." + data.proMsgBufferInt[17];
                }
                else if (data.proMsgBufferInt[12]==2){
                    text = "背景更新-更新标志=" + Data1 + " D2=" + Data2 + " D3=" + Data3 + " D4=" + Data4 ;
                }
                else if (data.proMsgBufferInt[12]==3){
                    // Type 3 divides D2 and D3 by ten and splits D4 into its high and low 16 bits;
                    // for example D2 = 35 prints 3.5.
                    text = "参数设置-模式=" + Data1 + "-检测距离=" + (Data2/10.0f) + "-落杆时间=" + (Data3/10.0f) + "-区分人车=" + (Data4>>16) + "-对射模式=" + (Data4&0x0000ffff) ;
                }
                else if (data.proMsgBufferInt[12]==4){
                    text = "有车-当前计数=" + Data4 + " D1=" + Data1 + " D2=" + Data2 + " D3=" + Data3 ;
                    // Types 4 and 5 add the bit-level explanation only on the 79_3 series.
                    if (myApp.is79_3_series()) text += "。" + logAanlyse(data.proMsgBufferInt[12], Data1, Data2, Data3, Data4);
                }
                else if (data.proMsgBufferInt[12]==5){
                    text = "无车-当前计数=" + Data4 + " D1=" + Data1 + " D2=" + Data2 + " D3=" + Data3 ;
                    if (myApp.is79_3_series()) text += "。" + logAanlyse(data.proMsgBufferInt[12], Data1, Data2, Data3, Data4);
                }
                else if (data.proMsgBufferInt[12]==6){
                    text = "软件复位=" + Data1 + " D2=" + Data2 + " D3=" + Data3 + " D4=" + Data4 ;
                }
                else if (data.proMsgBufferInt[12]==7){
                    text = " 系数存储=" + Data3 + " D1=" + Data1 + " D2=" + Data2 + " D4=" + Data4 ;
                }
                else if (data.proMsgBufferInt[12]>=8 && data.proMsgBufferInt[12]<=23){
                    // Types 8 to 23 each carry four background bins starting at (type-8)*4, so
                    // type 9 covers bins 4 to 7. The first bin uses D2 as the high byte and D1 as
                    // the low byte, so D2 1 and D1 2 give 258.
                    long Data12 = (Data2 << 8) + Data1 ;
                    text = "背景大小频点" + (((data.proMsgBufferInt[12])-8)*4) + "=" + Data12 + "频点" + ((((data.proMsgBufferInt[12])-8)*4)+1) + "=" + Data3 + "频点" + ((((data.proMsgBufferInt[12])-8)*4)+2) + "=" + (Data4&0x0000ffff) + "频点" + ((((data.proMsgBufferInt[12])-8)*4)+3) + "=" + (Data4>>16) ;
                }
                else {
                    text =  "Err= Type-" + Data1 + "-" + Data2 + "-" + Data3 + "-" + Data4 ;
                }
                // The final line is the counter padded to 5 digits, the date, the milliseconds
                // padded to 3 digits, then the text; counter 7 with 45 ms starts "00007 " and puts
                // "-045" after the date.
                RcvMsg = new StringBuilder(String.format("%05d", cnt) + " " + str_time + "-" + String.format("%03d", time_ms) + " " + text);
                break;
            }
            case 0x85: {
                RcvIntent.setFlags(messageType.MACHINE_SERIAL_NUMBER);
                StringBuilder machineSN = new StringBuilder();
                for (int i=5; i<(data.writeIndex -1); i++)
                {
                    machineSN.append((char)data.proMsgBufferInt[i]);
                }
                // Same character range as radar_info mode, with the Machine_SN label in front.
                String string2 = res.getString(R.string.Machine_SN) + ":" + machineSN;
                RcvMsg = new StringBuilder(string2);
                break;
            }
            case 0x87: {
                RcvIntent.setFlags(messageType.PCB_SERIAL_NUMBER);
                StringBuilder PCB_SN = new StringBuilder();
                for (int i=5; i<(data.writeIndex -1); i++)
                {
                    PCB_SN.append((char)data.proMsgBufferInt[i]);
                }
                String string1 = res.getString(R.string.PCB_SN) + ":" + PCB_SN;
                RcvMsg = new StringBuilder(string1);
                break;
            }
            case 0x91: {
                RcvIntent.setFlags(messageType.AOP_POINT_CLOUD);
                // The payload is the frame minus 6 bytes (5 before it and the checksum), and each
                // point takes 16 bytes. Example: writeIndex 38 gives 2 points. Other lengths
                // broadcast with AOP_POINT_CLOUD and no "number".
                if((data.writeIndex-6)%16!=0) break;
                int xyzInfoAimNum = (data.writeIndex-6)/16;
                // The MyApp arrays take up to 100 points here; a larger count leaves them
                // untouched and sends no number.
                if(xyzInfoAimNum<=100 && xyzInfoAimNum>=0){
                    for(int i=0; i<xyzInfoAimNum; i++){
                        // x, y, z and speed are consecutive 4-byte floats at offsets 5, 9, 13 and
                        // 17 within each 16-byte point.
                        myApp.xAxis[i]= MyTools.byte2float(data.proMsgBufferByte, i*16+5);
                        myApp.yAxis[i]= MyTools.byte2float(data.proMsgBufferByte, i*16+9);
                        myApp.zAxis[i]= MyTools.byte2float(data.proMsgBufferByte, i*16+13);
                        myApp.speedValue[i]= MyTools.byte2float(data.proMsgBufferByte, i*16+17);
                    }
                    RcvIntent.putExtra("number",xyzInfoAimNum);
                    RcvMsg = new StringBuilder("Aop点云信息");
                }
                break;
            }
            case 0x95: {
                // On the 79_3 series this command carries two 16-bit indexes and a float as
                // extras, with the success text; on other radars it carries a point cloud.
                if (myApp.is79_3_series()) {
                    RcvIntent.setFlags(messageType.skrl_amp_pha_set);
                    RcvIntent.putExtra("rangeIdx", MyTools.int2Uint16(data.proMsgBufferInt, 5));
                    RcvIntent.putExtra("dopplerIdx", MyTools.int2Uint16(data.proMsgBufferInt, 7));
                    RcvIntent.putExtra("maxVal", MyTools.byte2float(data.proMsgBufferByte, 9));
                    String string2 = res.getString(R.string.Tips_Set_Successful);
                    RcvMsg = new StringBuilder(string2);
                    break;
                }
                RcvIntent.setFlags(messageType.AOP_POINT_CLOUD);
                boolean isOld = false; //区分新老79-3，79-5_2
                if(isOld){
                    if((data.writeIndex-6)%16!=0) break;
                    int xyzInfoAimNum = (data.writeIndex-6)/16;
                    if(xyzInfoAimNum<=100 && xyzInfoAimNum>=0){
                        for(int i=0; i<xyzInfoAimNum; i++){
                            myApp.xAxis[i]= MyTools.byte2float(data.proMsgBufferByte, i*16+5);
                            myApp.yAxis[i]= MyTools.byte2float(data.proMsgBufferByte, i*16+9);
                            myApp.zAxis[i]= MyTools.byte2float(data.proMsgBufferByte, i*16+13);
                            myApp.speedValue[i]= MyTools.byte2float(data.proMsgBufferByte, i*16+17);
                        }
                        RcvIntent.putExtra("number",xyzInfoAimNum);
                        RcvMsg = new StringBuilder("Aop点云信息");
                    }
                }
                else{
                    // Here points are 20 bytes apart and only the first 16 bytes of each are read,
                    // at the same offsets as above; for example writeIndex 46 gives 2 points.
                    if((data.writeIndex-6)%20!=0) break;
                    int xyzInfoAimNum = (data.writeIndex-6)/20;
                    if(xyzInfoAimNum<=100 && xyzInfoAimNum>=0){
                        for(int i=0; i<xyzInfoAimNum; i++){
                            myApp.xAxis[i]= MyTools.byte2float(data.proMsgBufferByte, i*20+5);
                            myApp.yAxis[i]= MyTools.byte2float(data.proMsgBufferByte, i*20+9);
                            myApp.zAxis[i]= MyTools.byte2float(data.proMsgBufferByte, i*20+13);
                            myApp.speedValue[i]= MyTools.byte2float(data.proMsgBufferByte, i*20+17);
                        }
                        RcvIntent.putExtra("number",xyzInfoAimNum);
                        RcvMsg = new StringBuilder("Aop点云信息");
                    }
                }
                break;
            }
            case 0x97: {
                RcvIntent.setFlags(messageType.ONE_HUNDRED_POINT_CLOUD);
                // The count is at index 5. Each point is 6 bytes from index 6, with x, y and speed
                // as shorts in hundredths, so point 2 starts at offset 18.
                int xyInfoAimNum = data.proMsgBufferInt[5];
                if(xyInfoAimNum<=100 && xyInfoAimNum>=0){
                    for(int i=0; i<xyInfoAimNum; i++){
                        myApp.xAxis[i]= MyTools.byte2Short(data.proMsgBufferByte, i*6+6)/100f;
                        myApp.yAxis[i]= MyTools.byte2Short(data.proMsgBufferByte, i*6+8)/100f;
                        myApp.speedValue[i]= MyTools.byte2Short(data.proMsgBufferByte, i*6+10)/100f;
                    }
                    RcvIntent.putExtra("number",xyInfoAimNum);
                    RcvMsg = new StringBuilder("点云信息100点");
                }
                break;
            }
            case 0x99: {
                RcvIntent.setFlags(messageType.TEN_POINT_CLOUD);
                // The count is at index 11 and capped at 10. Each target is 22 bytes from offset
                // 18: x at +0, y at +2, and the absolute value of the short at +10 as amplitude.
                int allInfoAimNum = data.proMsgBufferInt[11];
                if(allInfoAimNum<=10 && allInfoAimNum>=0){
                    for(int i=0; i<allInfoAimNum; i++){
                        myApp.xAxis[i]= MyTools.byte2Short(data.proMsgBufferByte, i*22+18)/100f;
                        myApp.yAxis[i]= MyTools.byte2Short(data.proMsgBufferByte, i*22+20)/100f;
                        myApp.amValue[i]= Math.abs((float) MyTools.byte2Short(data.proMsgBufferByte, i*22+28));
                    }
                    RcvIntent.putExtra("number",allInfoAimNum);
                    RcvMsg = new StringBuilder("更新航迹数据");
                }
                break;
            }
            case 0x9D:
                RcvIntent.setFlags(messageType.skrl_amp_pha_read);
                // Twelve consecutive floats from offset 5 to 49 go into extras para1 to para12; no
                // text is sent.
                RcvIntent.putExtra("para1", MyTools.byte2float(data.proMsgBufferByte, 5));
                RcvIntent.putExtra("para2", MyTools.byte2float(data.proMsgBufferByte, 9));
                RcvIntent.putExtra("para3", MyTools.byte2float(data.proMsgBufferByte, 13));
                RcvIntent.putExtra("para4", MyTools.byte2float(data.proMsgBufferByte, 17));
                RcvIntent.putExtra("para5", MyTools.byte2float(data.proMsgBufferByte, 21));
                RcvIntent.putExtra("para6", MyTools.byte2float(data.proMsgBufferByte, 25));
                RcvIntent.putExtra("para7", MyTools.byte2float(data.proMsgBufferByte, 29));
                RcvIntent.putExtra("para8", MyTools.byte2float(data.proMsgBufferByte, 33));
                RcvIntent.putExtra("para9", MyTools.byte2float(data.proMsgBufferByte, 37));
                RcvIntent.putExtra("para10", MyTools.byte2float(data.proMsgBufferByte, 41));
                RcvIntent.putExtra("para11", MyTools.byte2float(data.proMsgBufferByte, 45));
                RcvIntent.putExtra("para12", MyTools.byte2float(data.proMsgBufferByte, 49));
                break;
            case 0xA1:
                RcvIntent.setFlags(messageType.SBL_ENABLE_PROGRAM_MODE);
                RcvMsg = new StringBuilder("雷达进入烧写模式");
                break;
            case 0xA3:
                RcvIntent.setFlags(messageType.SBL_DISABLE_PROGRAM_MODE);
                RcvMsg = new StringBuilder("升级结束");
                break;
            case 0xA5: {
                RcvIntent.setFlags(messageType.SBL_SINGLE_DATA_OK);
                // The package number is little-endian in bytes 5 and 6, so 0x34 then 0x12 gives
                // 0x1234 = 4660. Byte 7 equal to 1 marks the package as accepted.
                int packageNO = data.proMsgBufferInt[5] + data.proMsgBufferInt[6]*256;
                boolean packageOK = data.proMsgBufferInt[7]==1;
                RcvIntent.putExtra("packageNO",packageNO);//包序列号
                RcvIntent.putExtra("packageOK",packageOK);
                RcvMsg = new StringBuilder("单帧完成");
                break;
            }
            case 0xA7: {
                RcvIntent.setFlags(messageType.SBL_TOTAL_DATA_OK);
                // Each flag byte counts as true only when it is exactly 1.
                boolean totalOK = data.proMsgBufferInt[5]==1;
                boolean sumOK = data.proMsgBufferInt[6]==1;
                RcvIntent.putExtra("totalOK",totalOK);//全部帧完成
                RcvIntent.putExtra("sumOK",sumOK);//和校验完成
                RcvMsg = new StringBuilder("全部完成");
                break;
            }
            case 0xA9: {
                RcvIntent.setFlags(messageType.SBL_WRITE_DATA_OK);
                boolean copyOK = data.proMsgBufferInt[5]==1;
                RcvIntent.putExtra("copyOK",copyOK);//拷贝完成
                RcvMsg = new StringBuilder("数据写入");
                break;
            }
            case 0xB1:
                RcvIntent.setFlags(messageType.RADAR_RECEIVE_WIFI_FIRMWARE);
                RcvMsg = new StringBuilder("接收wifi固件");
                break;
            case 0xB3:
                RcvIntent.setFlags(messageType.RADAR_WRITE_WIFI_FIRMWARE);
                RcvMsg = new StringBuilder("雷达开始升级wifi固件");
                break;
            case 0xB4:
                RcvIntent.setFlags(messageType.WIFI_FIRMWARE_UPGRADE_SUCCESS);
                RcvMsg = new StringBuilder("wifi固件升级成功");
                break;
            case 0xB5:
                RcvIntent.setFlags(messageType.WIFI_FIRMWARE_UPGRADE_FAIL);
                RcvMsg = new StringBuilder("wifi固件升级失败");
                break;
            case 0xC2:
                RcvIntent.setFlags(messageType.skrl_baud_rate_485);
                // The raw byte at index 5 goes out unmapped, with no text.
                RcvIntent.putExtra("skrl_baud_rate", data.proMsgBufferInt[5]);
                break;
            case 0xE2:
                RcvIntent.setFlags(messageType.GetRadarTypeByE1);
                // The type value is taken from index 6, skipping the byte at 5.
                RcvIntent.putExtra("radartypeValueE2", data.proMsgBufferInt[6]);
                break;
            case 0xF6:
                RcvIntent.setFlags(messageType.WIFI_SSID);
                for (int i=5; i<(data.writeIndex -1); i++)
                {
                    RcvMsg.append((char)data.proMsgBufferInt[i]);
                }
                break;
            case 0xF7:
                // Same character range and append pattern as the SSID case.
                RcvIntent.setFlags(messageType.WIFI_PASSWORD);
                for (int i=5; i<(data.writeIndex -1); i++)
                {
                    RcvMsg.append((char)data.proMsgBufferInt[i]);
                }
                break;
            case 0xFD: {
                RcvIntent.setFlags(messageType.WIFI_VERSION);
                String string7 = data.proMsgBufferInt[5]+"."+data.proMsgBufferInt[6]+"."+data.proMsgBufferInt[7];
                RcvMsg = new StringBuilder(string7);
                break;
            }
            // Unknown commands reset the frame without broadcasting.
            default:
                data.writeIndex=0;
                return;
        }
        // Every known command reaches here, including those that set no text; for those the
        // message extra is an empty string.
        sendMessage(RcvIntent,RcvMsg);
        data.writeIndex=0;
    }
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    private void normal_data_process(){
        // Header and length tracking for normal mode, the same state machine as
        // radar_info_process. Called after each byte, it rejects a first byte other than 0x55 and
        // a second other than 0xAA, stores recNum at the fourth byte, and hands the frame to
        // normal_data_anally when writeIndex reaches recNum.
        int recNumL = data.writeIndex;

        if(recNumL==1){
            if (data.proMsgBufferByte[0] != (byte)0x55)
                data.writeIndex=0;
            return;
        }

        if(recNumL==2){
            if (data.proMsgBufferByte[1] != (byte)0xaa)
                data.writeIndex=0;
            return;
        }

        //接收第四位时，累加数据包的长度
        if(recNumL==4){
            int recNumL1 = data.proMsgBufferByte[2]<0 ? (int)data.proMsgBufferByte[2]+256 : (int)data.proMsgBufferByte[2];
            int recNumH = data.proMsgBufferByte[3]<0 ? (int)data.proMsgBufferByte[3]+256 : (int)data.proMsgBufferByte[3];
            // Example: length bytes 0x05 and 0x00 give recNum 10, meaning the 4-byte head, then
            // the command, four payload bytes and the checksum.
            recNum = recNumL1 + recNumH*256 + 5;
            return;
        }

        if(recNumL<6) return;

        // The frame is decoded exactly at its last byte. A frame that is still short only moves on
        // to the resync check below.
        if(recNum==recNumL){
            normal_data_anally();
        }
        else if((data.proMsgBufferByte[recNumL-1] == (byte)0xaa) && (data.proMsgBufferByte[recNumL-2] == (byte)0x55)){
            // a new frame header arrived, restart the frame from it
            data.proMsgBufferByte[0] = (byte)0x55;
            data.proMsgBufferByte[1] = (byte)0xaa;
            // A 0x55 0xAA pair anywhere before the expected end, even in the payload, restarts the
            // frame and drops what was gathered; the next two bytes become the new length field.
            data.writeIndex=2;
        }
    }

    /**
     * Recognises fixed 3-byte bootloader replies, with no length field or checksum. Byte 1 must be
     * 0x03, 0x04, 0x0E or 0x44. Byte 2 must be 0x40 after 0x03, 0xCC after 0x04 or 0x44, and one
     * of 0x10, 0x0F, 0x0B or 0x1F after 0x0E. Byte 3 completes the reply, which is decoded and
     * then discarded.
     */
    private void ti_bootloader_data_process(){
        switch (data.writeIndex){
            case 1:
                if ((data.proMsgBufferByte[0] != (byte)0x03) &&
                        (data.proMsgBufferByte[0] != (byte)0x04) &&
                        (data.proMsgBufferByte[0] != (byte)0x0e) &&
                        (data.proMsgBufferByte[0] != (byte)0x44))
                    data.writeIndex=0;
                break;

            case 2:
                // Every branch of this inner switch returns, so control never falls through into
                // case 3.
                switch (data.proMsgBufferByte[0]){
                    case 0x03:
                        if (data.proMsgBufferByte[1] != (byte)0x40) {
                            data.writeIndex=0;
                        }
                        return;

                    case 0x04:
                    case 0x44:
                        if (data.proMsgBufferByte[1] != (byte)0xcc) {
                            data.writeIndex=0;
                        }
                        return;

                    case 0x0e:
                        if ((data.proMsgBufferByte[1] != (byte)0x10) &&
                                (data.proMsgBufferByte[1] != (byte)0x0f) &&
                                (data.proMsgBufferByte[1] != (byte)0x0b) &&
                                (data.proMsgBufferByte[1] != (byte)0x1f)) {
                            data.writeIndex=0;
                        }
                        return;

                    default:
                        data.writeIndex=0;
                        return;
                }

            case 3:
                ti_bootloader_data_anally();
                data.writeIndex = 0;
                break;

            // Counts other than 1 to 3 reset the frame.
            default:
                data.writeIndex=0;
        }
    }

    /**
     * Acts on the third byte. 0x03 needs 0x40 and 0x04 or 0x44 need 0x00, and other values
     * broadcast nothing. For 0x0E the third byte sets the SDK level stored in MyApp: 0x03, 0x04 or
     * 0x14 give 2 and 0x08 gives 1, each with a broadcast, while anything else stores 0 without a
     * broadcast.
     */
    @SuppressLint("WrongConstant")
    private void ti_bootloader_data_anally(){
        StringBuilder RcvMsg;
        Intent RcvIntent = new Intent();
        byte[] romVer = new byte[3];

        switch (data.proMsgBufferByte[0]){
            case 0x03:
                if(data.proMsgBufferByte[2] == 0x40){
                    RcvIntent.setFlags(messageType.TI_BOOTLOADER_STATE_OK);
                    RcvMsg = new StringBuilder("状态0K");
                    sendMessage(RcvIntent,RcvMsg);
                }
                break;

            case 0x04:
                if(data.proMsgBufferByte[2] == 0x00){
                    RcvIntent.setFlags(messageType.TI_BOOTLOADER_RECEIVE_ACK);
                    RcvMsg = new StringBuilder("收到ACK");
                    sendMessage(RcvIntent,RcvMsg);
                }
                break;

            case 0x44:
                if(data.proMsgBufferByte[2] == 0x00){
                    RcvIntent.setFlags(messageType.TI_BOOTLOADER_PROGRAM_MODE);
                    RcvMsg = new StringBuilder("进入编程模式");
                    sendMessage(RcvIntent,RcvMsg);
                }
                break;

            case 0x0e:
                System.arraycopy(data.proMsgBufferByte, 0, romVer, 0, romVer.length);
                RcvIntent.setFlags(messageType.TI_BOOTLOADER_RECEIVE_VER);
                // Arrays.toString prints signed decimals, so the bytes 0x0E 0x10 0x08 appear as
                // [14, 16, 8].
                RcvMsg = new StringBuilder("ROM:"+Arrays.toString(romVer));

                switch (data.proMsgBufferByte[2]){
                    case 0x03:
                    case 0x04:
                    case 0x14:
                        myApp.setSdkVer((byte)2);
                        sendMessage(RcvIntent,RcvMsg);
                        break;
                    case 0x08:
                        myApp.setSdkVer((byte)1);
                        sendMessage(RcvIntent,RcvMsg);
                        break;
                    default:
                        myApp.setSdkVer((byte)0);
                        break;
                }
                break;
        }
    }
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    private void string_data_process(){
        // String mode has no header. It needs at least 5 bytes before looking for the terminator,
        // and until one is found the bytes keep piling up; writeIndex is reset only by
        // string_data_anally or by the drain loop's wrap.
        int recNumL = data.writeIndex;
        if (recNumL<5) return;
        // a string frame ends with \r\n
        if (data.proMsgBufferByte[recNumL-1]==10){
            // Steps back past the LF so the CR test reads the byte before it; an LF without a CR
            // keeps collecting.
            recNumL--;
            if (data.proMsgBufferByte[recNumL-1]==13) {
                string_data_anally();
            }
        }
    }

    /**
     * Reads a complete CR LF line by its total length. 6 bytes with '0' or '1' at index 3 report
     * success or failure, 9 bytes give a version from bytes 5 and 6, and any other length is
     * dropped. writeIndex is reset in every case.
     */
    @SuppressLint("WrongConstant")
    private void string_data_anally(){
        Intent RcvIntent = new Intent();
        if((data.writeIndex == 6)&&(data.proMsgBufferByte[3] == 48)){ //'0'
            RcvIntent.setFlags(messageType.RADAR_HARDWARE_VERSION_REBOOT);
            StringBuilder RcvMsg = new StringBuilder(res.getString(R.string.Tips_Set_Successful));
            sendMessage(RcvIntent,RcvMsg);
        }
        else if ((data.writeIndex == 6)&&(data.proMsgBufferByte[3] == 49)){ //'1'
            RcvIntent.setFlags(messageType.SET_FAIL);
            StringBuilder RcvMsg = new StringBuilder(res.getString(R.string.Tips_Set_Unsuccessful));
            sendMessage(RcvIntent,RcvMsg);
        }

        if (data.writeIndex == 9){
            RcvIntent.setFlags(messageType.RADAR_HARDWARE_VERSION);
            // The bytes print as signed decimals joined by a dot, so 2 and 1 give "2.1".
            StringBuilder RcvMsg = new StringBuilder(data.proMsgBufferByte[5] + "." + data.proMsgBufferByte[6]);
            sendMessage(RcvIntent,RcvMsg);
        }
        data.writeIndex=0;
    }

    /**
     * All broadcasts share the action and the extra key udpRcvMsg; the messageType flag set
     * earlier is what tells them apart. LocalBroadcastManager delivers only within this app's
     * process, and this call needs MainActivity.context to be set.
     */
    private void sendMessage(Intent intent, StringBuilder Msg){
        intent.setAction("udpRcvMsg");
        intent.putExtra("udpRcvMsg",Msg.toString());
        LocalBroadcastManager.getInstance(MainActivity.context).sendBroadcast(intent);
    }

    /**
     * Gives up the CPU for 1 ms between drain passes; an interrupt is swallowed so the loop keeps
     * running.
     */
    private void mySleep(){
        try {
            Thread.sleep(1);
        } catch (Exception e){}
    }

    /**
     * Chooses which parser the drain thread calls for each byte: normal_mode and radar_info use
     * length-checked frames that start with 0x55 0xAA, ti_bootloader uses 3-byte replies, and
     * string_mode uses CR LF lines.
     */
    enum protocolType {
        normal_mode,
        ti_bootloader,
        string_mode,
        radar_info
    }

}
