// Stand-in for the radar device, written for this project: a plain stand-in (not the real firmware)
// that answers the app's normal-mode frames with fixed sample values and one settable parameter set.
package radarsim;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Answer logic of the radar stand-in. Feed it the bytes the app writes ({@link #handle}); it buffers
 * them, parses every complete frame {@code 55 AA LL LH CMD payload SUM} (LL|LH<<8 = 1 + payload
 * length, SUM = low byte of the sum of bytes [2]..[n-2]) and returns the reply frames, built the
 * same way. Bytes outside a frame, frames with a bad sum and unknown commands get no answer. A
 * chunk starting with '%' is a string-mode line "%T1…" CR LF instead (see {@link #answerLine}).
 * Models: "79-1", "79-3", "79-4", "60-3", "79-3-SKRL".
 */
public class RadarSim {
    public static final String DEFAULT_PASSWORD = "123456";
    public static final List<String> MODELS = List.of("79-1", "79-3", "79-4", "60-3", "79-3-SKRL");

    private static final int OK = 10, FAIL = 255;
    private static final int MAX_FRAME = 2048;  // the app's 0xA4 firmware chunks are 1032 bytes

    // Fixed sample values the stand-in reports (its own choice).
    static final String PCB_SN = "PCB-SIM-000456";
    /** 0xFD payload: Wi-Fi module version 2.1.3. */
    static final byte[] WIFI_VERSION = {2, 1, 3};

    private final String model;
    private final boolean is60_3, is79_3series, has79_3Page;  // the 79-4 shares the 79-3 system-info page
    private String password = DEFAULT_PASSWORD;

    private byte[] rx = new byte[256];
    private int rxLen;

    // The one parameter set: 0x1E -> 0x1F reports it in the model's layout.
    private float max = 4.0f, fall = 2.0f, left = -1.0f, right = 1.0f, top = 0.5f, below = -0.5f;
    private float sens = 0.5f, min = 0.5f, height = 3.0f;
    private int filter = 0, dir, face = 0, work;
    // 60-3 thresholds and debug values.
    private float rangeTh = 15.0f, dopplerTh = 15.0f, spread = 0.3f;
    private long trigger = 10, voidance = 20;
    private int relay = 0, learnCount = 500;
    // 79-3 test section (0x01/0x04/0x07), SKRL sets (stored only).
    private final int[] test = new int[3];
    private int baud = 0, cfarSave = 4, cfarRefer = 8, cfarLimit = 12;
    private long dpk = 1000;

    /** 0x11 payload: radarVer 1152 (tens+units 52 > 50 lets the app offer fence modes), sdkVer 2. */
    private byte[] version = {1, 1, 5, 2};
    private long count = 12;          // vehicle count (0x18), +1 per target appearing, 0x17 clears
    private long timeOffset = 0;      // seconds added to the clock by 0x6D
    private boolean backgroundCleared;
    private boolean tracking;         // 79-3 series, 79-4: 0x66 {02} on, {00} off: tick() sends 0x99 track frames
    private String wifiSsid = "SIM-RADAR", wifiPassword = "12345678";  // 0xF4/0xF5 read, 0xF2/0xF3 set
    private final byte[] hwVersion = {1, 6};                             // string mode %T17 / %T16-v1v2
    private boolean collecting;       // other models: 0x66 {02} on, {00} off: tick() sends 0x97 point frames
    private int collectTick;

    public RadarSim(String model) {
        this(model, DEFAULT_PASSWORD);
    }

    public RadarSim(String model, String password) {
        if (!MODELS.contains(model)) throw new IllegalArgumentException("model must be one of " + MODELS + ": " + model);
        this.model = model;
        this.is60_3 = model.equals("60-3");
        this.is79_3series = model.startsWith("79-3");
        this.has79_3Page = is79_3series || model.equals("79-4");
        // Direction and work-mode codes differ between the 60-3 layout and the others:
        // "any direction" is 0 on the 60-3 and 2 elsewhere; trigger mode is 0 on the 60-3 and 3 elsewhere.
        this.dir = is60_3 ? 0 : 2;
        this.work = is60_3 ? 0 : 3;
        setPassword(password);
    }

    /** BLE password that 0xF8 must carry (compared as UTF-8 bytes). */
    public synchronized void setPassword(String password) { this.password = password == null ? DEFAULT_PASSWORD : password; }

    /** Type byte at frame index [6] of the 0xE2 reply: 1 = 79-3, 2 = 60-3, 10 = 79-3 SKRL, 0 = none of those. */
    public int typeByte() {
        switch (model) {
            case "79-3": return 1;
            case "60-3": return 2;
            case "79-3-SKRL": return 10;
            default: return 0;  // 79-1 / 79-4: the app keeps the model it has stored
        }
    }

    /** Unsolicited target report 0x15 {1} (appears, counts a vehicle) or {0} (gone). */
    public synchronized byte[] targetFrame(boolean appear) {
        if (appear) count++;
        return frame(0x15, new byte[]{(byte) (appear ? 1 : 0)});
    }

    /** Buffers bytes from the app and returns the replies to every frame completed by them. */
    public synchronized List<byte[]> handle(byte[] bytesFromApp) {
        List<byte[]> out = new ArrayList<>();
        if (bytesFromApp == null) return out;
        if (rxLen + bytesFromApp.length > rx.length) rx = Arrays.copyOf(rx, Math.max(rx.length * 2, rxLen + bytesFromApp.length));
        System.arraycopy(bytesFromApp, 0, rx, rxLen, bytesFromApp.length);
        rxLen += bytesFromApp.length;
        while (rxLen > 0 && rx[0] == '%') {  // string mode: one "%T1…\r\n" line
            int end = 0;
            while (end + 1 < rxLen && !(rx[end] == '\r' && rx[end + 1] == '\n')) end++;
            if (end + 1 >= rxLen) {
                if (rxLen <= 32) return out;  // wait for the line's end
                drop(1);
                break;
            }
            answerLine(Arrays.copyOf(rx, end), out);
            drop(end + 2);
        }
        while (true) {
            int i = 0;  // skip to a 55 AA header (a lone trailing 55 is kept) or a TI bootloader packet
            while (i < rxLen && !(rx[i] == 0x55 && (i + 1 == rxLen || rx[i + 1] == (byte) 0xAA)) && !tiStart(i)) i++;
            drop(i);
            if (rxLen > 0 && rx[0] == (byte) 0xAA) {
                int n = tiPacket(out);
                if (n == 0) break;
                drop(n);
                continue;
            }
            if (rxLen < 4) break;
            int total = (u8(rx[2]) | u8(rx[3]) << 8) + 5;
            if (total < 6 || total > MAX_FRAME) { drop(1); continue; }
            if (rxLen < total) break;
            int sum = 0;
            for (int k = 2; k < total - 1; k++) sum += u8(rx[k]);
            if ((sum & 0xff) != u8(rx[total - 1])) { drop(1); continue; }
            answer(u8(rx[4]), Arrays.copyOfRange(rx, 5, total - 1), out);
            drop(total);
        }
        return out;
    }

    private void drop(int n) {
        System.arraycopy(rx, n, rx, 0, rxLen - n);
        rxLen -= n;
    }

    private void answer(int cmd, byte[] p, List<byte[]> out) {
        if (firmware(cmd, p, out)) return;
        if (cmd == 0x66 && p.length == 1 && (p[0] == 2 || p[0] == 0)) {  // no answer
            if (has79_3Page) tracking = p[0] == 2; else collecting = p[0] == 2;
        }
        switch (cmd) {
            case 0x10: out.add(frame(0x11, version)); return;
            case 0xE1: out.add(frame(0xE2, new byte[]{0, (byte) typeByte()})); return;
            case 0x1E: out.add(frame(0x1F, parameters())); return;
            case 0x18: out.add(frame(0x19, le(4).putInt((int) count).array())); return;
            case 0x84: out.add(frame(0x85, ("SIM-" + model + "-000123").getBytes(StandardCharsets.US_ASCII))); return;
            case 0x86: out.add(frame(0x87, PCB_SN.getBytes(StandardCharsets.US_ASCII))); return;
            case 0x6E: out.add(frame(0x6F, le(4).putInt((int) (nowSince2018() + timeOffset)).array())); return;
            case 0x54: out.add(frame(0x55, sampleBytes(32, 0x20))); return;
            case 0x52: out.add(frame(0x53, sampleBytes(16, 0x10))); return;
            case 0x62: out.add(frame(0x63, le(4).putFloat(rangeTh).array())); return;
            case 0x64: out.add(frame(0x6A, le(4).putFloat(dopplerTh).array())); return;
            case 0x75: out.add(frame(0x76, le(13).putInt((int) trigger).putInt((int) voidance).putFloat(spread).put((byte) relay).array())); return;
            case 0x13: out.add(frame(0x14, le(2).putShort((short) learnCount).array())); return;
            case 0x02: out.add(frame(0x03, new byte[]{(byte) test[0]})); return;
            case 0x05: out.add(frame(0x06, new byte[]{(byte) test[1]})); return;
            case 0x08: out.add(frame(0x09, new byte[]{(byte) test[2]})); return;
            case 0x4B: out.add(has79_3Page ? backgroundPoints() : background128()); return;
            case 0xC1: out.add(frame(0xC2, new byte[]{(byte) baud})); return;
            case 0x9C: out.add(frame(0x9D, correctionValues())); return;
            case 0x3E: out.add(frame(0x3F, le(7).put((byte) cfarSave).put((byte) cfarRefer).put((byte) cfarLimit).putInt((int) dpk).array())); return;
            case 0x37:  // amplitude/phase correction {03}: run, then the 79-3 series' 0x95 result
                if (is79_3series && p.length == 1 && p[0] == 3) out.add(frame(0x95, le(8).putShort((short) 37).putShort((short) 12).putFloat(1234.5f).array()));
                return;
            case 0x70: logEntries(p, out); return;
            case 0x94:  // 60-3 point cloud poll
                if (is60_3 && p.length == 0) { out.add(frame(0x91, pointCloud())); return; }
                break;
            case 0xF8:  // BLE password: right -> ok, wrong -> no answer
                if (Arrays.equals(p, password.getBytes(StandardCharsets.UTF_8))) out.add(ok(true));
                return;
            case 0xF4: out.add(frame(0xF6, wifiSsid.getBytes(StandardCharsets.US_ASCII))); return;
            case 0xF5: out.add(frame(0xF7, wifiPassword.getBytes(StandardCharsets.US_ASCII))); return;
            case 0xFC: out.add(frame(0xFD, WIFI_VERSION)); return;
            case 0xF2: wifiSsid = new String(p, StandardCharsets.US_ASCII); return;      // no answer
            case 0xF3: wifiPassword = new String(p, StandardCharsets.US_ASCII); return;  // no answer
            case 0x66:  // scatter {01}: one 0x97 point frame (start {02} / stop {00} not answered here)
                if (p.length == 1 && p[0] == 1) out.add(scatterPoints());
                return;
            case 0x23:
                if (p.length == 0) { out.add(background64()); return; }  // 79-1 background read
                break;                                                    // else: 60-3 top margin set
            case 0x16:  // 60-3 learning step: the background it learned (0x4D), then ok
                if (is60_3 && p.length == 0) {
                    backgroundCleared = false;
                    out.add(background128());
                    out.add(ok(true));
                    return;
                }
                break;
            default:
                break;
        }
        Boolean r = set(cmd, p);
        if (r != null) out.add(ok(r));
    }

    /** Applies a set command; null = not a set command, false = wrong payload size. */
    private Boolean set(int cmd, byte[] p) {
        int size;
        switch (cmd) {
            case 0x1A: case 0x1B: case 0x23: case 0x24: case 0x25: case 0x26: case 0x28: case 0x29:
            case 0x60: case 0x61: case 0x73:
                size = 4; break;
            case 0x1D: case 0x20: case 0x21: case 0x27: case 0x74: case 0xC0: case 0x3A: case 0x3B: case 0x3C:
            case 0x01: case 0x04: case 0x07:
                size = 1; break;
            case 0x71: case 0x72: case 0x6D: case 0x3D: size = 4; break;
            case 0x12: size = 2; break;
            case 0x56: size = 32; break;
            case 0x16: case 0x17: case 0x4A: size = 0; break;
            default: return null;
        }
        if (p.length != size) return false;
        ByteBuffer b = ByteBuffer.wrap(p).order(ByteOrder.LITTLE_ENDIAN);
        int u8 = size == 1 ? u8(p[0]) : 0;
        long u32 = size == 4 ? b.getInt(0) & 0xffffffffL : 0;
        float f = size == 4 ? b.getFloat(0) : 0;
        switch (cmd) {
            case 0x1A: max = f; break;
            case 0x1B: fall = f; break;
            case 0x1D: filter = u8; break;
            case 0x20: dir = u8; break;
            case 0x21: face = u8; break;
            case 0x23: top = f; break;
            case 0x24: below = f; break;
            case 0x25: left = f; break;   // stored as sent; the 79 pages send it negated and negate it back
            case 0x26: right = f; break;
            case 0x27: work = u8; break;
            case 0x28: sens = f; break;
            case 0x29: min = f; break;
            case 0x60: rangeTh = f; break;
            case 0x61: dopplerTh = f; break;
            case 0x71: trigger = u32; break;
            case 0x72: voidance = u32; break;
            case 0x73: spread = f; break;
            case 0x74: relay = u8; break;
            case 0x12: learnCount = b.getShort(0) & 0xffff; break;
            case 0x16: backgroundCleared = false; break;   // background "learnt" again
            case 0x17: count = 0; break;
            case 0x4A: backgroundCleared = true; break;
            case 0x6D: timeOffset = u32 - nowSince2018(); break;
            case 0x56: break;                              // decode bytes: acknowledged, not checked
            case 0xC0: baud = u8; break;
            case 0x3A: cfarSave = u8; break;
            case 0x3B: cfarRefer = u8; break;
            case 0x3C: cfarLimit = u8; break;
            case 0x3D: dpk = u32; break;
            case 0x01: test[0] = u8; break;
            case 0x04: test[1] = u8; break;
            case 0x07: test[2] = u8; break;
        }
        return true;
    }

    /**
     * Frames the radar sends on its own, called by the UDP side about every 100 ms once a client has
     * spoken: while 0x66 {02} is on, one frame each call: a 0x99 track frame on the 79-3 series and 79-4, a 0x97
     * point-cloud frame on the other models. (One stream per model: the app keeps the points of both
     * frame kinds in the same arrays, so a screen would show the other stream's points.)
     */
    public synchronized List<byte[]> tick() {
        List<byte[]> out = new ArrayList<>();
        if (collecting) out.add(collectPoints(collectTick++));
        if (tracking) out.add(frame(0x99, trackTargets()));
        return out;
    }

    /** Targets of the 0x99 track frames: x, y in centimetres, amplitude (one negative; the app shows it unsigned). */
    static final int[][] TRACK_TARGETS = {{-120, 150, 800}, {40, 300, -950}, {110, 420, 600}};

    /** 0x99 payload: n at payload [6] (frame [11]); target i has i16 x, y at payload 13+22i, 15+22i and amplitude at 23+22i. */
    private static byte[] trackTargets() {
        ByteBuffer b = le(13 + 22 * TRACK_TARGETS.length).put(6, (byte) TRACK_TARGETS.length);
        for (int i = 0; i < TRACK_TARGETS.length; i++) {
            b.putShort(13 + 22 * i, (short) TRACK_TARGETS[i][0]).putShort(15 + 22 * i, (short) TRACK_TARGETS[i][1])
                    .putShort(23 + 22 * i, (short) TRACK_TARGETS[i][2]);
        }
        return b.array();
    }

    /** Points of the 60-3 point cloud (0x91): x, y, z in metres and speed in m/s. */
    static final float[][] CLOUD_POINTS = {{-1.0f, 2.0f, 0.5f, 1.5f}, {0.5f, 3.5f, -0.5f, -2.0f}, {1.25f, 4.0f, 1.0f, 0.0f}};

    /** 0x91 payload: N x 16 bytes, f32 x, y, z, speed (values whose bytes hold no 55 AA pair). */
    private static byte[] pointCloud() {
        ByteBuffer b = le(16 * CLOUD_POINTS.length);
        for (float[] pt : CLOUD_POINTS) b.putFloat(pt[0]).putFloat(pt[1]).putFloat(pt[2]).putFloat(pt[3]);
        return b.array();
    }

    /**
     * String mode: "%T17" reads the hardware version (9 bytes "%T17:" v1 v2 CR LF, the digits as raw
     * bytes); "%T16-" v1 v2 sets it (6 bytes "%T10" CR LF, or "%T11" CR LF for a wrong length).
     */
    private void answerLine(byte[] line, List<byte[]> out) {
        String s = new String(line, StandardCharsets.ISO_8859_1);
        if (s.equals("%T17")) {
            out.add(new byte[]{'%', 'T', '1', '7', ':', hwVersion[0], hwVersion[1], '\r', '\n'});
        } else if (s.startsWith("%T16-")) {
            boolean ok = line.length == 7;
            if (ok) { hwVersion[0] = line[5]; hwVersion[1] = line[6]; }
            out.add(new byte[]{'%', 'T', '1', (byte) (ok ? '0' : '1'), '\r', '\n'});
        }
    }

    /** 0x97: n points, i16 x, y and speed in hundredths. */
    private static byte[] scatterPoints() {
        int[][] pts = {{120, 350, 250}, {-80, 420, -130}, {30, 610, 400}};
        ByteBuffer b = le(1 + 6 * pts.length).put((byte) pts.length);
        for (int[] pt : pts) b.putShort((short) pt[0]).putShort((short) pt[1]).putShort((short) pt[2]);
        return frame(0x97, b.array());
    }

    /** 0x97: n = 3..5 points, i16 x, y and speed in hundredths, moving a little each frame (no 55 AA pair). */
    private static byte[] collectPoints(int t) {
        int n = 3 + t % 3;
        ByteBuffer b = le(1 + 6 * n).put((byte) n);
        for (int i = 0; i < n; i++) b.putShort((short) (-200 + 100 * i + t % 50)).putShort((short) (300 + 150 * i + t % 40)).putShort((short) (250 - 60 * i));
        return frame(0x97, b.array());
    }

    /** 0x9D: twelve distinct amplitude/phase correction values, 1.25, 2.25 … 12.25. */
    private static byte[] correctionValues() {
        ByteBuffer b = le(48);
        for (int i = 1; i <= 12; i++) b.putFloat(i + 0.25f);
        return b.array();
    }

    /** 0x1F payload; payload offset = frame index - 5. */
    private byte[] parameters() {
        if (is60_3) {
            return le(48).putFloat(0, right).putFloat(4, left).putFloat(8, max).putFloat(12, min)
                    .putFloat(16, top).putFloat(20, below).put(24, (byte) work).put(28, (byte) filter)
                    .put(32, (byte) dir).putFloat(36, fall).putFloat(40, sens).putFloat(44, height).array();
        }
        return le(33).putFloat(0, max).putFloat(4, fall).put(9, (byte) filter).put(10, (byte) dir)
                .put(11, (byte) face).putFloat(16, left).putFloat(20, right).put(24, (byte) work)
                .putFloat(25, sens).putFloat(29, min).array();
    }

    /** 0x24: 64 u16 amplitudes (79-1). Values stay below 0x5500, so no 55 AA pair appears. */
    private byte[] background64() {
        ByteBuffer b = le(128);
        for (int i = 0; i < 64; i++) b.putShort((short) (backgroundCleared ? 0 : 300 + (i * 37) % 900));
        return frame(0x24, b.array());
    }

    /** 0x4D: 128 i16 values (0..8000 is the range the app charts). */
    private byte[] background128() {
        ByteBuffer b = le(256);
        for (int i = 0; i < 128; i++) b.putShort((short) (backgroundCleared ? 0 : 1000 + (i * 53) % 3000));
        return frame(0x4D, b.array());
    }

    /** 0x4C (79-3 series): n points, i16 x and y in centimetres. */
    private byte[] backgroundPoints() {
        int[][] pts = backgroundCleared ? new int[0][] : new int[][]{{-120, 150}, {-40, 230}, {0, 310}, {60, 180}, {110, 420}};
        ByteBuffer b = le(1 + 4 * pts.length).put((byte) pts.length);
        for (int[] pt : pts) b.putShort((short) pt[0]).putShort((short) pt[1]);
        return frame(0x4C, b.array());
    }

    /** Seconds since 2018-01-01 of the sample log's entry 0 (2024-05-01 00:00:00); entry idx is idx s later. */
    static final long LOG_TIME_BASE = 199_843_200L;

    /**
     * 0x70 {u16 start, u16 count} -> count x 0x71, one frame per entry of the stand-in's own sample log, made
     * from idx: {u16 idx, u32 seconds, u8 ms, u8 type 1..23, u8 D1, u8 D2, i16 D3, u32 D4}. Indices wrap at 65536.
     * An entry whose bytes would hold 55 AA is left out (a frame can't carry it); the app counts it as lost.
     */
    private void logEntries(byte[] p, List<byte[]> out) {
        if (p.length != 4) return;
        ByteBuffer req = ByteBuffer.wrap(p).order(ByteOrder.LITTLE_ENDIAN);
        int start = req.getShort(0) & 0xffff, n = req.getShort(2) & 0xffff;
        for (int k = 0; k < n; k++) {
            int idx = (start + k) & 0xffff;
            byte[] e = le(16).putShort((short) idx).putInt((int) (LOG_TIME_BASE + idx)).put((byte) (idx % 200))
                    .put((byte) (1 + idx % 23)).put((byte) (idx & 0x3f)).put((byte) (idx % 50))
                    .putShort((short) (idx % 1000 - 500)).putInt(1000 + idx).array();
            boolean pair = false;
            for (int i = 0; i + 1 < e.length; i++) pair |= e[i] == 0x55 && e[i + 1] == (byte) 0xAA;
            if (!pair) out.add(frame(0x71, e));
        }
    }

    private static byte[] ok(boolean ok) {
        return frame(0x50, new byte[]{(byte) (ok ? OK : FAIL)});
    }

    private static byte[] sampleBytes(int n, int first) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) b[i] = (byte) (first + i);
        return b;
    }

    /** Seconds since 2018-01-01 00:00:00 local time. */
    private static long nowSince2018() {
        long epoch2018 = LocalDateTime.of(2018, 1, 1, 0, 0).atZone(ZoneId.systemDefault()).toEpochSecond();
        return System.currentTimeMillis() / 1000 - epoch2018;
    }

    private static ByteBuffer le(int n) {
        return ByteBuffer.allocate(n).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static int u8(byte b) {
        return b & 0xff;
    }

    /** Frame as the app builds it: 55 AA, LL LH = 1 + payload length, CMD, payload, SUM of [2]..[n-2]. */
    public static byte[] frame(int cmd, byte[] payload) {
        int n = payload == null ? 0 : payload.length;
        byte[] f = new byte[n + 6];
        f[0] = 0x55;
        f[1] = (byte) 0xAA;
        f[2] = (byte) ((n + 1) & 0xff);
        f[3] = (byte) (((n + 1) >> 8) & 0xff);
        f[4] = (byte) cmd;
        if (n > 0) System.arraycopy(payload, 0, f, 5, n);
        int sum = 0;
        for (int i = 2; i < f.length - 1; i++) sum += f[i] & 0xff;
        f[f.length - 1] = (byte) sum;
        return f;
    }

    // ---- Firmware update: second bootloader (normal frames) and TI ROM bootloader (raw packets) ----

    private final List<Integer> received = new ArrayList<>();
    private final java.io.ByteArrayOutputStream sblImage = new java.io.ByteArrayOutputStream();
    private final java.io.ByteArrayOutputStream tiImage = new java.io.ByteArrayOutputStream();
    private int sblChunks;
    private int bleChunk;  // data bytes per 0xAE chunk, as 0xAB / 0xD0 announced it
    private final java.util.Map<Integer, Integer> drops = new java.util.HashMap<>();
    private boolean dropping;

    /** Commands of the normal frames received so far, in order (TI packets not included). */
    public synchronized List<Integer> received() { return new ArrayList<>(received); }

    /**
     * Data of the chunks (0xA4, or 0xAE over BLE) accepted since the last 0xA0 / 0xAB, in order, fill included, as
     * whole 1024-byte flash pages: a part page after the last whole one is not kept (nor counted by 0xA6's sum).
     */
    public synchronized byte[] firmwareImage() {
        byte[] all = sblImage.toByteArray();
        return Arrays.copyOf(all, all.length / 1024 * 1024);
    }

    /** Data of the TI bootloader's data packets since the last count packet. */
    public synchronized byte[] tiImage() { return tiImage.toByteArray(); }

    /** The next {@code count} answers to normal-frame command {@code cmd} are not sent (the request still takes effect). */
    public synchronized void dropAnswers(int cmd, int count) { drops.put(cmd, count); }

    /** SDK generation the stand-in reports: the app maps the second version byte 0..3 to SDK 1..4. */
    public synchronized int sdk() { return version[1] + 1; }

    /** The firmware version digits the radar reports (0x11). */
    public synchronized void setVersion(int a, int b, int c, int d) { version = new byte[]{(byte) a, (byte) b, (byte) c, (byte) d}; }

    /** Logs the command, applies dropAnswers, then the second bootloader steps; true if answered here. */
    private boolean firmware(int cmd, byte[] p, List<byte[]> out) {
        if (dropping) return firmwareStep(cmd, p, out);
        received.add(cmd);
        Integer left = drops.get(cmd);
        if (left != null && left > 0) {
            drops.put(cmd, left - 1);
            dropping = true;
            try {
                answer(cmd, p, new ArrayList<>());  // the request takes effect, its answer is lost
            } finally {
                dropping = false;
            }
            return true;
        }
        return firmwareStep(cmd, p, out);
    }

    private boolean firmwareStep(int cmd, byte[] p, List<byte[]> out) {
        switch (cmd) {
            case 0xAC: return true;                                   // firmware version, no answer
            case 0xAB:                                                // BLE: enter burn mode {u16 chunk size}
            case 0xA0:                                                // enter burn mode
                sblImage.reset();
                sblChunks = 0;
                bleChunk = cmd == 0xAB && p.length == 2 ? u8(p[0]) | u8(p[1]) << 8 : 0;
                out.add(frame(0xA1, null));
                return true;
            case 0xD0:                                                // BLE: {u16 chunk size} of the 0xAE chunks
                bleChunk = p.length == 2 ? u8(p[0]) | u8(p[1]) << 8 : 0;
                out.add(frame(0xA1, null));
                return true;
            case 0xAE:                                                // BLE chunk {u16 n, data of the size told}
            case 0xA4: {                                              // chunk {u16 n, data}
                if (p.length < 2) return true;
                int n = u8(p[0]) | u8(p[1]) << 8;
                boolean ok = (n == sblChunks || n == sblChunks + 1)  // a repeat of the last one is fine
                        && (cmd == 0xA4 || p.length - 2 == bleChunk);
                if (ok && n == sblChunks + 1) {
                    sblImage.write(p, 2, p.length - 2);
                    sblChunks = n;
                }
                out.add(frame(0xA5, new byte[]{p[0], p[1], (byte) (ok ? 1 : 0)}));
                return true;
            }
            case 0xA6: {                                              // {u16 count, u8 sum} -> {count ok, sum ok}
                int sum = 0;
                for (byte b : firmwareImage()) sum += u8(b);
                boolean countOk = p.length == 3 && (u8(p[0]) | u8(p[1]) << 8) == sblChunks;
                boolean sumOk = p.length == 3 && u8(p[2]) == (sum & 0xff);
                out.add(frame(0xA7, new byte[]{(byte) (countOk ? 1 : 0), (byte) (sumOk ? 1 : 0)}));
                return true;
            }
            case 0xA8: out.add(frame(0xA9, new byte[]{1})); return true;   // copy to flash done
            case 0xA2: out.add(frame(0xA3, null)); return true;           // leave burn mode
            case 0xF0:                                                    // 55 AA 01 00 F0 F1: TI program mode
                if (p.length == 0) { out.add(new byte[]{0x44, (byte) 0xCC, 0x00}); return true; }
                return false;
            default: return false;
        }
    }

    /** A TI packet may start here: AA, then the high length byte 00 (or the end of the buffer). */
    private boolean tiStart(int i) {
        return rx[i] == (byte) 0xAA && (i + 1 == rxLen || rx[i + 1] == 0);
    }

    /**
     * TI bootloader packet {@code AA LH LL SUM CMD data} (LH LL big-endian = bytes after it + 1, SUM = low byte of
     * CMD + data); the app sends a lone CC (its ack) before some, which the skip drops. Answers are 3 raw bytes.
     * Returns the bytes consumed, 0 if the packet is not complete yet.
     */
    private int tiPacket(List<byte[]> out) {
        if (rxLen < 3) return 0;
        int total = (u8(rx[1]) << 8 | u8(rx[2])) + 2;
        if (total < 5 || total > MAX_FRAME) return 1;
        if (rxLen < total) return 0;
        int sum = 0;
        for (int k = 4; k < total; k++) sum += u8(rx[k]);
        if ((sum & 0xff) != u8(rx[3])) return 1;
        byte[] ack = {0x04, (byte) 0xCC, 0x00};
        switch (u8(rx[4])) {
            case 0x2F: out.add(new byte[]{0x0E, 0x10, (byte) (sdk() == 1 ? 0x08 : 0x03)}); break;  // ROM version
            case 0x21: tiImage.reset(); out.add(ack); break;                                     // image size
            case 0x28: out.add(ack); break;                                                      // erase
            case 0x24: tiImage.write(rx, 5, total - 5); out.add(ack); break;                     // data
            case 0x23: out.add(new byte[]{0x03, 0x40, 0x40}); break;                             // state
            case 0x22: out.add(ack); break;                                                      // close
            default: break;
        }
        return total;
    }
}
