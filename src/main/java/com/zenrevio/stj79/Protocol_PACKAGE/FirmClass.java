/*
 * Describes one firmware slot inside a package file: its number, file name, byte offset and
 * length, where the offset and length both include a 128-byte header.
 */
package com.zenrevio.stj79.Protocol_PACKAGE;

import java.time.LocalDateTime;

public class FirmClass {
    public int Num;//第几个固件
    public String _fileName;//固件文件名称
    public int StartPostion_128;//固件在package中开始的位置(includ128)。此开始位置是第一个128字节，有FW1001信息
    public int Length;//固件内部的长度（includ128。字节数）
    public LocalDateTime loadTime;


    public  int GetFirmSize()//固件实际尺寸 不含前面128字节
    {
        // Example: Length 1128 gives 1000 bytes of firmware after the header.
        return  Length-128;
    }

    public int GetStartPostion_firm()//固件在package中开始的位置(不含128), 即真实固件内容
    {
        return StartPostion_128 + 128;
    }

    public void Clear() {
        Num = -1;
        _fileName = "";
        StartPostion_128 = -1;
        Length = -1;
    }

}
