/*
 * Static helpers shared by the app. They convert little-endian bytes, or unsigned byte values held
 * in ints, to and from short, int, long and float values. Others check number and IP text, step
 * numeric TextView contents within bounds, hash text with SHA-256 into hex, search for a byte
 * subsequence, and bind the whole process to a cellular or Wi-Fi network. They also build 55 AA
 * frames with an additive checksum; each update-package method lays out its payload, padded with
 * 0xFF, and passes it to genProtocolPackage, while genProtocolBinSum counts that same 0xFF fill.
 * The network helpers need MainActivity.context set.
 */
package com.zenrevio.stj79;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MyTools {

    /**
     * Reads four bytes at index as a little-endian IEEE 754 float, so 00 00 80 3F gives 1.0f. Each
     * OR of a sign-extended byte is followed by a mask that clears the ones it spread upward, so a
     * negative byte cannot corrupt the bytes above it; FloatToByte is the inverse.
     */
    static float byte2float(byte[] b, int index) {
        int l;
        l = b[index + 0];
        l &= 0xff;
        l |= ((long) b[index + 1] << 8);
        l &= 0xffff;
        l |= ((long) b[index + 2] << 16);
        l &= 0xffffff;
        l |= ((long) b[index + 3] << 24);
        return Float.intBitsToFloat(l);
    }

    /**
     * b[index] is the low byte, so 34 12 gives 0x1234; masking with 0xff stops a negative byte
     * from sign-extending. byte2ShortBig reads the pair in the opposite order.
     */
    static short byte2Short(byte[] b, int index) {
        return (short) (((b[index + 1] & 0xff) << 8) | b[index+0] & 0xff);
    }

    static short byte2ShortBig(byte[] b, int index) {
        return (short) (((b[index] & 0xff) << 8) | b[index+1] & 0xff);
    }

    /**
     * Takes two unsigned byte values (0..255) held in ints, low first; [0xFF, 0xFF] narrows to -1
     * here, while int2Uint16 returns 65535 for the same input.
     */
    static  short int2Short(int[] b, int index) {
        return (short) (b[index] + b[index+1]*256);
    }

    static  int int2Uint16(int[] b, int index) {
        return (int) (b[index] + b[index+1]*256);
    }

    /**
     * Four unsigned values, low first; multiplying by 256L keeps the top byte from overflowing
     * int, so four 0xFF values give 4294967295.
     */
    static long int2long(int[] b, int index) {
        return (long) b[index] + b[index+1]*256L + b[index+2]*256L*256L+ b[index+3]*256L*256L*256L;
    }

    public static byte[] FloatToByte(float data)
    {
        byte[] result = new byte[4];
        int f = Float.floatToIntBits(data);
        result[0] = (byte) f;
        result[1] = (byte) (f >> 8);
        result[2] = (byte) (f >> 16);
        result[3] = (byte) (f >> 24);
        return result;
    }

    /**
     * Writes only the low 32 bits, low byte first; any higher bits of x are dropped.
     */
    public static byte[] LongToByte(long x) {
        byte[] b = new byte[4];

        b[0] = (byte) (x & 0xff);
        b[1] = (byte) (x >> 8 & 0xff);
        b[2] = (byte) (x >> 16 & 0xff);
        b[3] = (byte) (x >> 24 & 0xff);

        return b;
    }

    /**
     * Two bytes, low first: 0x1234 gives 34 12, and bits above 16 are dropped.
     */
    public static byte[] IntToByte(int x) {
        byte[] b = new byte[2];
        b[0] = (byte) (x & 0xff);
        b[1] = (byte) (x >> 8 & 0xff);

        return b;
    }

    /**
     * Accepts nonzero integers without leading zeros, or decimals such as "1.5", "1.", "0.05",
     * ".0" and "0", each optionally negative. It rejects "", "+1", "01" and exponent forms.
     */
    public static boolean isNumber(String str) {

        Pattern p = Pattern.compile("^-?[1-9]\\d*$");//包含负数
        Matcher m = p.matcher(str);
        // 浮点数
        Pattern p2 = Pattern.compile("^-?([1-9]\\d*\\.\\d*|0\\.\\d*[1-9]\\d*|0?\\.0+|0)$");
        Matcher m2 = p2.matcher(str);
        return m.find() || m2.find();
    }

    /**
     * An integer without leading zeros, "0" included; rejects "01", "-0", "1.0" and "".
     */
    public static boolean isIntNumber(String str) {

        Pattern p = Pattern.compile("^(0|-?[1-9]\\d*)$");//包含负数
        Matcher m = p.matcher(str);
        return m.find();
    }

    /**
     * Any text that isNumber rejects returns 0, so "abc" and "0" give the same result.
     */
    public float String2Float(String input) {
        if (isNumber(input)) {
            return Float.parseFloat(input);
        } else {
            return 0;
        }
    }

    /**
     * Produces lowercase text, two digits per byte: 0x0A becomes "0a" through the padding branch.
     */
    private static String byte2Hex(byte[] bytes){ //二进制转十六进制
        StringBuilder stringBuffer = new StringBuilder();
        String temp = null;
        for (byte aByte : bytes) {
            temp = Integer.toHexString(aByte & 0xFF);
            if (temp.length() == 1) {
                //1得到一位的进行补0操作
                stringBuffer.append("0");
            }
            stringBuffer.append(temp);
        }
        return stringBuffer.toString();
    }

    /**
     * Hashes the UTF-8 bytes and returns 64 lowercase hex characters; if the platform lacks
     * SHA-256, the result is the empty string.
     */
    static String getSHA256StrJava(String str) {
        MessageDigest messageDigest;
        String encodeStr = "";
        try {
            messageDigest = MessageDigest.getInstance("SHA-256");
            messageDigest.update(str.getBytes(StandardCharsets.UTF_8));
            encodeStr = byte2Hex(messageDigest.digest());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return encodeStr;
    }

    /**
     * Steps the shown number by 0.1, up when up is 1 and down when it is -1, clamped to [min,
     * max]. Text that isNumber rejects, or a value already outside the range, is left as is.
     * Rounding to two decimals removes float noise: "2.3" plus 0.1f is about 2.4000001, which is
     * written back as "2.4".
     */
    public static void updateTextViewNum(TextView tvPara, int up, float min, float max) {
        String curNumber = tvPara.getText().toString();
        if (!isNumber(curNumber)) return;
        float curNumberFloat = Float.parseFloat(curNumber);

        if (curNumberFloat > max || curNumberFloat < min) {
            return;
        }
        if (up == 1) {
            curNumberFloat = Math.min(curNumberFloat + (float) 0.1, max);
        } else if (up == -1) {
            curNumberFloat = Math.max(curNumberFloat - (float) 0.1, min);
        }
        float newFloat = new BigDecimal(curNumberFloat).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();//四舍五入保留2位
        tvPara.setText(String.valueOf(newFloat));
    }

    /**
     * Unlike the float variant, a value outside [min, max] is moved to the nearer bound without
     * stepping: "120" with max 100 becomes "100". Inside the range it moves by 1, so "50" with up
     * 1 becomes "51". Scaling an integer to two decimals leaves it unchanged.
     */
    public static void updateTextViewNum_Int(TextView tvPara, int up, float min, float max) {
        String curNumber = tvPara.getText().toString();
        if (!isIntNumber(curNumber)) return;

        // Read as long, so a radar value above the int range is clamped like any other.
        long curValue = Long.parseLong(curNumber);

        if (curValue > max || curValue < min) {
            if (curValue > max)
            {
                curValue = (int)max;
            }

            if (curValue < min)
            {
                curValue = (int)min;
            }
        }
        else
        {
            if (up == 1) {
                curValue = (int) Math.min(curValue + 1, max);
            } else if (up == -1) {
                curValue = (int) Math.max(curValue - 1, min);
            }
        }
        Integer newValue = new BigDecimal(curValue).setScale(2, BigDecimal.ROUND_HALF_UP).intValue();//四舍五入保留2位
        tvPara.setText(String.valueOf(newValue));
    }

    /**
     * Hashes the current local date, formatted yyyy-MM-dd, with a fixed suffix, so the same key
     * comes out for the whole of one calendar day.
     */
    public static String genHardwareVersionKey() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String dateText = sdf.format(new Date());//据当前日期拼接字符串

        return getSHA256StrJava(dateText+"HARDWARE_KEY_SALT"); //得到哈希后的结果
    }

    /**
     * Adds the first binLength bytes as unsigned values, then adds 0xFF for each byte short of
     * expLen. For example, bytes 01 02 FF with expLen 5 give 1 + 2 + 255 + 2 × 255 = 768. The sum
     * is not truncated to a byte.
     */
    public static int genProtocolBinSum(byte[] binData, int binLength, int expLen) {
        int sum = 0;
        int fillByte = 0xff;
        for (int i = 0; i < binLength; i++) {
            sum += (binData[i] >= 0) ? binData[i] : (binData[i] + 256);
        }
        sum += (expLen - binLength) * fillByte;
        return sum;
    }


    /**
     * Payload: total as two little-endian bytes, then binData padded with 0xFF out to expLen
     * bytes; a binSize above expLen or above binData.length makes arraycopy throw.
     */
    public static byte[] genProtocolUpdatePackage(byte[] binData, int binSize, int expLen, int addr, int total) {
        byte[] totalData = new byte[expLen + 2];
        Arrays.fill(totalData, (byte) 0xff);

        totalData[0] = (byte) (total & 0xff);
        totalData[1] = (byte) ((total >> 8) & 0xff);
        System.arraycopy(binData, 0, totalData, 2, binSize);

        return genProtocolPackage(totalData, addr);
    }

    /**
     * Like genProtocolUpdatePackage, but expLen also follows total as two little-endian bytes, so
     * the binary starts at offset 4.
     */
    public static byte[] genProtocolBleUpdatePackage(byte[] binData, int binSize, int expLen, int addr, int total) {
        byte[] totalData = new byte[expLen + 4];
        Arrays.fill(totalData, (byte) 0xff);

        totalData[0] = (byte) (total & 0xff);
        totalData[1] = (byte) ((total >> 8) & 0xff);
        totalData[2] = (byte) (expLen & 0xff);
        totalData[3] = (byte) ((expLen >> 8) & 0xff);

        System.arraycopy(binData, 0, totalData, 4, binSize);

        return genProtocolPackage(totalData, addr);
    }


    /**
     * Frame layout: 55 AA, a little-endian length that counts the address byte plus the data, the
     * address, the data, then one checksum byte. For example, null data and addr 1 give length 1
     * and the frame 55 AA 01 00 01 02, since 01 + 00 + 01 = 2. Only the low 8 bits of addr are
     * kept.
     */
    public static byte[] genProtocolPackage(byte[] data, int addr) {
        byte[] dataTotal;
        int dataLength;

        if (data != null) {
            dataLength = data.length + 1;
        } else {
            dataLength = 1;
        }

        dataTotal = new byte[dataLength + 4 + 1];
        dataTotal[0] = (byte) 0x55;
        dataTotal[1] = (byte) 0xaa;
        dataTotal[2] = (byte) (dataLength & 0xff);
        dataTotal[3] = (byte) ((dataLength>>8) & 0xff);
        dataTotal[4] = (byte) addr;

        if (data != null) System.arraycopy(data, 0, dataTotal, 5, data.length);

        int sum = 0;
        for(int i=2; i<dataTotal.length - 1; i++) { //sum校验是从长度域开始到数据域最后一位
            int n = dataTotal[i] >= 0 ? dataTotal[i] : dataTotal[i] + 256;
            sum += n;
        }

        dataTotal[dataTotal.length - 1] = (byte) (sum & 0xff);

        return dataTotal;
    }

    /**
     * Reports whether shortArray occurs contiguously in longArray by trying each start offset in
     * turn; an empty shortArray matches. For example, {2, 3} in {1, 2, 3} fails at offset 0, then
     * matches at offset 1.
     */
    public static boolean isContains(byte[] shortArray, byte[] longArray) {
        if (shortArray == null || longArray == null) {
            return false;
        }
        int shortSize = shortArray.length;
        int longSize = longArray.length;

        if (shortSize > longSize) { // 长度不对等
            return false;
        }
        int contains = 0;
        int movePos = 0; // 长数组移动的位数
        for (int i = 0; i < shortSize; i++) {
            if (shortArray[i] == longArray[i + movePos]) {
                contains++;
            } else { // 不等时，长数组则前移一个字节，短数组回到第一位，包含数量减到0
                movePos++;
                // Setting i to -1 lets the loop increment restart the comparison at shortArray[0]
                // for the new offset.
                i = -1;
                contains = 0;
                // 不符合最小的包含情况，直接跳出
                if (movePos + shortSize - longSize > 0) {
                    // Stops once the next offset would run past the end of longArray, which also
                    // keeps every index in bounds.
                    break;
                }
            }
        }

        return (contains == shortSize);
    }


    /**
     * Formats the device's current local time to the second.
     */
    public static String currentTimeText() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date currentTime = new Date(System.currentTimeMillis());
        return simpleDateFormat.format(currentTime);
    }

    /**
     * Requests a cellular network with internet and, once one is available, binds the whole
     * process to it: through bindProcessToNetwork on API 23 and up, otherwise through the static
     * setProcessDefaultNetwork. The binding happens later in the callback, not before this method
     * returns.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static void transportTypeCellular() {
        ConnectivityManager connectivityManager = (ConnectivityManager)MainActivity.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkRequest.Builder builder = new NetworkRequest.Builder();
        builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        NetworkRequest request = builder.build();
        ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(@NonNull Network network) {
                super.onAvailable(network);
                try {
                    // 此方法一旦调用成功则app所有的流量都会走指定的网络，就算网络断了也不会走默认网络
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            connectivityManager.bindProcessToNetwork(network);
                        } else {
                            //5.0-6.0的写法
                            ConnectivityManager.setProcessDefaultNetwork(network);
                        }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        connectivityManager.requestNetwork(request, networkCallback);
    }

    /**
     * Same flow as transportTypeCellular, but asks for Wi-Fi transport.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static void transportTypeWifi() {
        ConnectivityManager connectivityManager = (ConnectivityManager) MainActivity.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkRequest.Builder builder = new NetworkRequest.Builder();
        builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        NetworkRequest request = builder.build();
        ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(@NonNull Network network) {
                super.onAvailable(network);
                try {
                    // 此方法一旦调用成功则app所有的流量都会走指定的网络，就算网络断了也不会走默认网络
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        connectivityManager.bindProcessToNetwork(network);
                    } else {
                        //5.0-6.0的写法
                        ConnectivityManager.setProcessDefaultNetwork(network);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        connectivityManager.requestNetwork(request, networkCallback);
    }

    /**
     * The trim() inside each loop also strips tabs and other whitespace next to each removed
     * space.
     */
    private String trimSpaces(String IP){//去掉IP字符串前后所有的空格
        while(IP.startsWith(" ")){
            IP= IP.substring(1,IP.length()).trim();
        }
        while(IP.endsWith(" ")){
            IP= IP.substring(0,IP.length()-1).trim();
        }
        return IP;
    }

    /**
     * The text is trimmed first, then must be four dot-separated groups of one to three digits
     * before each group's value is checked.
     */
    public boolean isIp(String str){
        boolean b=false;
        str = trimSpaces(str);
        if(str.matches("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}")){
            String [] ss = str.split("\\.");
            if(Integer.parseInt(ss[0]) < 255
                    && Integer.parseInt(ss[1]) < 255
                    && Integer.parseInt(ss[2])<255
                    && Integer.parseInt(ss[3])<255){
                b=true;
            }
        }
        return b;
    }

    /**
     * Below 1024 it prints bytes, so 512 gives "512B"; below 1024 × 1024 it prints kilobytes as a
     * float, so 1536 gives "1.5K"; after that it prints megabytes, so 3 × 1024 × 1024 gives
     * "3.0M".
     */
    public static String getFileLengthStr(long length) {
        String str = "";
        if ((length) < 1024) {
            str = length + "B";
        } else if (length < (1024 * 1024)) {
            float f = (float) (length) / 1024;
            str = f + "K";
        } else if (length < (1024 * 1024 * 1024)) {
            float f = (float) (length) / (1024 * 1024);
            str = f + "M";
        }

        return str;
    }
}
