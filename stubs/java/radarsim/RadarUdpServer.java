// Stand-in for the radar device's Wi-Fi (UDP) side, written for this project: a plain stand-in (not
// the real firmware) that serves RadarSim over UDP on loopback / this machine only.
package radarsim;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * UDP radar stand-in: each datagram goes to {@link RadarSim#handle} and every reply frame is sent
 * back, one datagram each, to the sender's address and port. Once a client has spoken, it reports
 * a target appearing every 5 s and leaving 2 s later (0x15 frames), unless turned off with
 * {@link #setPeriodicTargets}; {@link #sendTarget} sends one on demand. Every {@value #TICK_MS} ms it
 * also sends the frames {@link RadarSim#tick} returns (e.g. point clouds while collection is on).
 * <p>Command line: {@code java -cp target/classes radarsim.RadarUdpServer port model [password] [bindAddress]}
 * (bind address default 127.0.0.1). Runs until killed.
 */
public class RadarUdpServer implements Closeable {
    public static final long TARGET_PERIOD_MS = 5000, TARGET_GONE_AFTER_MS = 2000, TICK_MS = 100;

    private final DatagramSocket socket;
    private final RadarSim sim;
    private volatile SocketAddress client;
    private volatile boolean periodicTargets = true;
    private volatile boolean log;
    private Thread receiver;
    private ScheduledExecutorService timer;

    /** Binds 127.0.0.1:port (port 0 picks a free port, see {@link #getPort}). */
    public RadarUdpServer(int port, RadarSim sim) throws IOException {
        this(InetAddress.getByName("127.0.0.1"), port, sim);
    }

    /** Binds one address of this machine (loopback or a local interface; not the wildcard). */
    public RadarUdpServer(InetAddress bindAddress, int port, RadarSim sim) throws SocketException {
        if (bindAddress.isAnyLocalAddress()) throw new IllegalArgumentException("bind a loopback or local address, not the wildcard");
        this.sim = sim;
        this.socket = new DatagramSocket(new InetSocketAddress(bindAddress, port));
    }

    public int getPort() { return socket.getLocalPort(); }

    public RadarSim getSim() { return sim; }

    /** On by default: the 0x15 appear/leave cycle every 5 s once a client has spoken. */
    public void setPeriodicTargets(boolean on) { periodicTargets = on; }

    /** Prints every frame received and sent (the command line turns it on). */
    public void setLog(boolean on) { log = on; }

    public synchronized RadarUdpServer start() {
        if (receiver != null) return this;
        receiver = new Thread(this::receiveLoop, "radar-sim-udp");
        receiver.setDaemon(true);
        receiver.start();
        timer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "radar-sim-targets");
            t.setDaemon(true);
            return t;
        });
        timer.scheduleAtFixedRate(() -> {
            if (periodicTargets && client != null && sendTarget(true))
                timer.schedule(() -> sendTarget(false), TARGET_GONE_AFTER_MS, TimeUnit.MILLISECONDS);
        }, TARGET_PERIOD_MS, TARGET_PERIOD_MS, TimeUnit.MILLISECONDS);
        timer.scheduleAtFixedRate(() -> {  // frames the radar sends on its own (RadarSim.tick)
            SocketAddress to = client;
            if (to != null && !socket.isClosed()) for (byte[] f : sim.tick()) send(f, to);
        }, TICK_MS, TICK_MS, TimeUnit.MILLISECONDS);
        return this;
    }

    /** Sends a 0x15 target report to the last client; false if no client has spoken yet. */
    public boolean sendTarget(boolean appear) {
        SocketAddress to = client;
        if (to == null || socket.isClosed()) return false;
        return send(sim.targetFrame(appear), to);
    }

    @Override
    public synchronized void close() {
        if (timer != null) timer.shutdownNow();
        socket.close();
        if (receiver != null) {
            try { receiver.join(2000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
    }

    private void receiveLoop() {
        byte[] buf = new byte[2048];
        while (!socket.isClosed()) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(p);
            } catch (IOException e) {
                break;  // closed
            }
            byte[] data = java.util.Arrays.copyOf(p.getData(), p.getLength());
            client = p.getSocketAddress();
            if (log) System.out.println("<- " + hex(data));
            List<byte[]> replies = sim.handle(data);
            for (byte[] r : replies) send(r, p.getSocketAddress());
        }
    }

    private boolean send(byte[] frame, SocketAddress to) {
        try {
            socket.send(new DatagramPacket(frame, frame.length, to));
            if (log) System.out.println("-> " + hex(frame));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02X ", x & 0xff));
        return s.toString().trim();
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: RadarUdpServer port model [password] [bindAddress]   models: " + RadarSim.MODELS);
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        RadarSim sim = new RadarSim(args[1], args.length > 2 ? args[2] : RadarSim.DEFAULT_PASSWORD);
        InetAddress bind = InetAddress.getByName(args.length > 3 ? args[3] : "127.0.0.1");
        RadarUdpServer server = new RadarUdpServer(bind, port, sim);
        server.setLog(true);
        server.start();
        System.out.println("radar stand-in " + args[1] + " listening on " + bind.getHostAddress() + ":" + server.getPort());
        Thread.currentThread().join();
    }
}
