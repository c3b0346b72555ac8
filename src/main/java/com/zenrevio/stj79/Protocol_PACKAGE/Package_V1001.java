/*
 * Parses the 64-byte header of a firmware package file and lays out up to 11 firmware slots.
 * Analyse checks the "PACKAGE" tag and the "1001" protocol text, decodes the model, count and
 * force-upgrade codes, then places the slots end to end from offset 64 using little-endian 32-bit
 * lengths. Callers set _当前实际雷达型号 and _当前雷达版本号; each slot accessor then recomputes the chosen slot
 * index from those two fields and the force flag. The accessors then return that slot's size or
 * start, or read its 128-byte header from the file named in the last Analyse call. A failed
 * Analyse leaves every slot at Clear's -1 values.
 */
package com.zenrevio.stj79.Protocol_PACKAGE;

import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

public class Package_V1001 {
    /**
     * Path from the last Analyse call, reopened later to read a slot's 128-byte header.
     */
    String _fullFileName = "";
    /**
     * Seven-byte tag expected at offset 0, compared byte by byte in isNewPackage.
     */
    String _固定标识 = "PACKAGE";
    String _固件协议版本号 = "1001";
    public RadarModelFlag _当前实际雷达型号;//目前连接雷达的型号
    /**
     * Divided by 1000 to choose a slot for 79-3 radars when forced upgrade is off.
     */
    public int _当前雷达版本号;//目前连接雷达的 version type
    /**
     * The constructor creates the eleven slots once; Analyse clears and refills them in place.
     */
    public FirmClass[] listFirms = new FirmClass[11];
    /**
     * Tag, version and three 3-character codes, decoded with the platform default charset.
     */
    public String PackageHead20 = "";//head前20字节的内容
    public RadarModelFlag _雷达型号标识; //雷达的型号 79-3 79-1   60-3  60-1
    public FirmCountFlag _固件个数标识;  //固件数量
    public ForceUpgradeFlag _强制升级标识;// 是否强制升级

    /**
     * 0-based index into listFirms, recomputed before every use.
     */
    private int _NeedUpdateNum;

    /**
     * Returns an index, not Num: 2 means listFirms[2], whose Num is 3.
     */
    public int GetNeedUpdateNum()// 需要哪个编号固件进行升级
    {
        UpdateNeedUpdateNum();
        return _NeedUpdateNum;
    }


    public Package_V1001() {
        for (int i = 0; i < 11; i++) {
            listFirms[i] = new FirmClass();
        }
    }

    /**
     * Returns false if the file can't be opened or read, lacks the tag, gives fewer than 64 bytes,
     * or has an unknown version or code; by then the slots are already cleared.
     */
    public Boolean Analyse(String filename) {
        _fullFileName = filename;
        for (int i = 0; i < 11; i++) {
            listFirms[i].Clear();
        }

        byte[] _binBuffer = null;
        FileInputStream inputFw = null;
        int bufferSize_64 = 64;
        int readedLen;
        try {
            inputFw = new FileInputStream(filename);//open file
        } catch (Exception ex) {
            Log.e("pkg20240716_2057", "catch1");
            return false;
        }
        try {
            _binBuffer = new byte[bufferSize_64];//new buffer
            // A single read may return fewer than 64 bytes, or -1 for an empty file; the length
            // check below rejects both cases instead of retrying.
            readedLen = inputFw.read(_binBuffer, 0, bufferSize_64);//read file from 0,len=64
        } catch (IOException e) {
            Log.e("pkg20240716_2057", "catch2");
            return false;
        }
        try {
            inputFw.close();
        } catch (IOException e) {
            Log.e("pkg20240716_2057", "catch3");
            e.printStackTrace();
        }
        // The tag test comes before the length test, so a short file whose first 7 bytes match
        // still reaches the length check.
        if (!isNewPackage(_binBuffer)) return false;


        if (readedLen < bufferSize_64) return false;
        String versionStr = GetProtocolVersion(_binBuffer);

        switch (versionStr) {
            case "1001": {
                _雷达型号标识 = Get雷达型号标识(_binBuffer);
                _固件个数标识 = Get固件个数标识(_binBuffer);
                _强制升级标识 = Get强制升级标识(_binBuffer);
                // A single unrecognised code rejects the whole package.
                if (_雷达型号标识 == RadarModelFlag._invalid || _固件个数标识 == FirmCountFlag._invalid || _强制升级标识 == ForceUpgradeFlag._invalid)
                    return false;

                // Slot data starts right after the 64-byte header, and each slot begins where the
                // previous one ended.
                int nowPostion = 0 + 64;
                for (int i = 0; i < 11; i++)//最多可能有11个固件
                {
                    listFirms[i].Num = i + 1;
                    listFirms[i].StartPostion_128 = nowPostion;
                    // The length for slot i sits at byte 20 + 4i, so the eleven lengths fill bytes
                    // 20 to 63 exactly.
                    listFirms[i].Length = GetIntByBytes(_binBuffer, 4 * i + 20);//length in firm(byte)
                    // Example: lengths 1128 and 2128 put slot 1 at 64, slot 2 at 1192 and slot 3
                    // at 3320. The declared count does not limit this loop.
                    nowPostion = nowPostion + listFirms[i].Length;
                }
                PackageHead20 = new String(_binBuffer, 0, 20);
                return true;
            }
            default:
                Log.e("pkg20240716_2057", "catch6   " + versionStr);
                return false;
        }

    }

    public Boolean isNewPackage(byte[] _binBuffer) {
        // Compares only the first 7 bytes with the ASCII tag.
        return isSameStr(_binBuffer, 0, 7, _固定标识);//PACKAGE tag
    }

    /**
     * Concatenates the details of slots with a positive length only, so it returns "" when none
     * qualify.
     */
    public String Get固件包Postion() {
        String ret = "";
        for (int i = 0; i < 11; i++)//最多可能有11个固件
        {
            if (listFirms[i].Length > 0) {
                ret += "固件信息(编号=" + listFirms[i].Num + ",开始位置=" + listFirms[i].StartPostion_128 + ",长度=" + listFirms[i].Length + ")";
            }
        }
        return ret;
    }

    /**
     * slotIndex is a 0-based slot index, not Num. Out-of-range returns "", and any exception comes
     * back as its text instead of being thrown.
     */
    private String Get固件包Top128_Bytes(int slotIndex)//读取某个固件头128字节
    {
        try {
            String ret = "";
            if (slotIndex <= -1 || slotIndex >= 11)
                return ret;
            int StartPostion_128 = listFirms[slotIndex].StartPostion_128;
            try (FileInputStream fwFile = new FileInputStream(_fullFileName)) {
                // Bytes that read does not fill stay zero in tempBytes.
                fwFile.skip(StartPostion_128);
                byte[] tempBytes = new byte[128];
                fwFile.read(tempBytes, 0, 128);
                ret = new String(tempBytes, "GB2312");//默认gbk  utf-8则中文乱码
            }
            return ret;
        } catch (Exception ex) {
            String ret2 = ex.toString();
            return ret2;
        }
    }


    private String GetProtocolVersion(byte[]_binBuffer)//固件协议
    {
        // Four characters at offset 7; the switch in Analyse accepts only "1001".
        String ret = new String(_binBuffer, 7, 4);
        return ret;
    }

    private RadarModelFlag Get雷达型号标识(byte[]_binBuffer) {
        // Three-character code at offset 11, for example "-01".
        String code = new String(_binBuffer, 11, 3);
        switch (code) {
            case "-01":
                return RadarModelFlag._79_3;
            case "-02":
                return RadarModelFlag._60_3;
            case "-03":
                return RadarModelFlag._79_1;
            case "-04":
                return RadarModelFlag._60_1;
            default:
                return RadarModelFlag._invalid;
        }
    }

    private FirmCountFlag Get固件个数标识(byte[]_binBuffer) {
        // Accepts codes "-01" through "-11" at offset 14; "-00" or "-12" gives _invalid.
        String code = new String(_binBuffer, 14, 3);
        switch (code) {
            case "-01":
                return FirmCountFlag._01;
            case "-02":
                return FirmCountFlag._02;
            case "-03":
                return FirmCountFlag._03;
            case "-04":
                return FirmCountFlag._04;
            case "-05":
                return FirmCountFlag._05;
            case "-06":
                return FirmCountFlag._06;
            case "-07":
                return FirmCountFlag._07;
            case "-08":
                return FirmCountFlag._08;
            case "-09":
                return FirmCountFlag._09;
            case "-10":
                return FirmCountFlag._10;
            case "-11":
                return FirmCountFlag._11;
            default:
                return FirmCountFlag._invalid;
        }
    }

    private ForceUpgradeFlag Get强制升级标识(byte[]_binBuffer) {
        // Three-character code at offset 17.
        String code = new String(_binBuffer, 17, 3);
        switch (code) {
            case "-00":
                return ForceUpgradeFlag._00;
            case "-01":
                return ForceUpgradeFlag._01;
            default:
                return ForceUpgradeFlag._invalid;
        }
    }

    private Boolean isSameStr(byte[]_binBuffer, int checkAtOffset, int checkLen, String s)//检测buffer的固定位置是否是匹配的字符串
    {
        // Stops the compare from reading past the buffer when offset plus checkLen exceeds its
        // size.
        int bytesFromOffset = _binBuffer.length - checkAtOffset;
        if (bytesFromOffset < checkLen) return false;

        byte[] stringBuffer = s.getBytes();
        for (int i = 0; i < checkLen; i++) {
            if (_binBuffer[checkAtOffset + i] != stringBuffer[i]) return false;
        }
        return true;
    }

    /**
     * Little-endian: the byte at offset is lowest. Example: bytes 0x68 0x04 0x00 0x00 give 104 +
     * 1024 = 1128. A top byte of 0x80 or more yields a negative int.
     */
    private int GetIntByBytes(byte[]data, int offset) {//get int in offset
        byte[] firmLenBytes = Arrays.copyOfRange(data, offset, offset + 4);
        int value = 0;
        //由低位到高位
        for (int i = 0; i < firmLenBytes.length; i++) {
            int tempValue = firmLenBytes[i] & 0xFF;//转换为正数 避免负数出现
            for (int j = 0; j < i; j++)//循环 确定左移位数
            {
                // Shifts byte i left by 8*i bits in total.
                tempValue = tempValue << 8;//左移
            }
            value = value + tempValue;
        }
        return value;
    }

    public int GetFirmSize()//firm所在的长度，不包括128
    {
        UpdateNeedUpdateNum();
        // Size of the slot chosen from the current model and version, without its 128-byte header.
        return listFirms[_NeedUpdateNum].GetFirmSize();
    }

    public int GetFirmStartPos()//firm的开始位置，不包括128
    {
        UpdateNeedUpdateNum();
        return listFirms[_NeedUpdateNum].GetStartPostion_firm();
    }

    public String Get固件包Top128_Bytes()//firm 前128字节
    {
        UpdateNeedUpdateNum();
        return Get固件包Top128_Bytes(_NeedUpdateNum);
    }

    /**
     * Only the 79-3 model branches. Forced upgrade or version type 5 or 6 picks index 0, types 1,
     * 3 and 4 pick 2, types 7 and 8 pick 3, and any other type picks 1. Every other model picks 0.
     * A null _当前实际雷达型号 makes the switch throw NullPointerException.
     */
    private void UpdateNeedUpdateNum()// 需要哪个编号固件进行升级
    {
        _NeedUpdateNum = 0;
        switch (_当前实际雷达型号) {
            case _79_3:
                if (_强制升级标识 == ForceUpgradeFlag._01) {
                    _NeedUpdateNum = 0;
                    break;
                } else {
                    // Example: version 3015 gives type 3 and slot index 2.
                    int type = _当前雷达版本号 / 1000;
                    switch (type) {
                        case 1:
                        case 3:
                        case 4:
                            _NeedUpdateNum = 2;
                            break;
                        case 5:
                        case 6:
                            _NeedUpdateNum = 0;
                            break;
                        case 7:
                        case 8:
                            _NeedUpdateNum = 3;
                            break;
                        default:
                            _NeedUpdateNum = 1;
                            break;
                    }
                }
                break;
            case _60_3:
                _NeedUpdateNum = 0;
                break;
            case _79_1:
                _NeedUpdateNum = 0;
                break;
            case _60_1:
                _NeedUpdateNum = 0;
                break;
            default:
                _NeedUpdateNum = 0;
                break;
        }
    }


    public boolean RadarUIType_IsMatch_FirmType()//判断固件是否匹配
    {
        // Compares the connected radar's model with the model the header declares.
        return _当前实际雷达型号 == _雷达型号标识;
    }
}
