/*
 * Stand-in for the Wi-Fi camera: the camera is not rebuilt. This plays it on loopback (127.0.0.1)
 * for the start and the tests, over any of the app's three channels:
 *   startUdp()    channel 1: UDP port 50050. After the app's first datagram it sends the frames to
 *                 the sender's address in UdpClient's packet format: every packet is a 40-byte
 *                 header and a piece of the JPEG, at least two packets per frame.
 *   startSocket() channel 2: TCP port 7070 serves a plain JPEG stream (frames back to back) for
 *                 the player stand-in, and UDP port 7099 answers each heartbeat {1, 1} with an
 *                 8-byte status datagram.
 *   startNative() channel 3: UDP to port 8800 (the native library stand-in): each frame is one
 *                 datagram (the JPEG and two option bytes, the angle as a signed big-endian
 *                 number), and about every 0.66 s a 4-byte message.
 * Frames loop over the given JPEG files at about 15 per second; keep them under 60000 bytes.
 * Every datagram the app sends is printed to System.out and kept for received(); light commands
 * switch the light, acknowledgements clear the reported operation.
 */
package com.mitabex.camera;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

public class CameraStandIn {

    public static final String HOST = "127.0.0.1";
    /** channel 1: the camera's UDP port for UdpClient */
    public static final int UDP_PORT = 50050;
    /** channel 2: the JPEG stream for the player stand-in */
    public static final int TCP_PORT = 7070;
    /** channel 2: the status port for SocketClient's heartbeats */
    public static final int STATUS_PORT = 7099;
    /** channel 3: the port of the native library stand-in */
    public static final int NATIVE_PORT = 8800;

    public static final int OPERATION_PHOTO = 77;
    public static final int OPERATION_RECORD = 88;
    public static final int LIGHT_OFF = 1;
    public static final int LIGHT_ON = 2;

    private static final int FRAME_INTERVAL_MS = 66;
    private static final int HEADER_LENGTH = 40;
    private static final int WIFI_NAME_OFFSET = 16;
    private static final int WIFI_NAME_LENGTH = 24;
    private static final int MAX_PACKET_PAYLOAD = 1024;
    private static final int MESSAGE_EVERY_FRAMES = 10;
    // channel 1 stops sending to an app that has sent nothing for this long (it heartbeats every second)
    private static final int PEER_TIMEOUT_MS = 3000;
    private static final int RECEIVE_BUFFER_SIZE = 65536;
    // what UdpClient sends 500 ms after it opens the channel
    private static final byte[] HANDSHAKE = {0x59, 0x6c, 0x73, 0x4b, 0x4a, 0x20, 0x35};

    private final List<byte[]> frames;

    private volatile int deviceId;
    private volatile int battery = 100;
    private volatile int light = LIGHT_OFF;
    private volatile String wifiName = "";
    private volatile int angle;

    // operations waiting to be reported, the one reported on channels 1 and 2 until the app
    // acknowledges it, and the counters; guarded by this
    private final Deque<Integer> operations = new ArrayDeque<>();
    private int currentOperation;
    private int photoCounter;
    private int videoCounter;

    private final List<byte[]> received = new ArrayList<>();

    private volatile boolean running = true;
    private final List<Thread> threads = new ArrayList<>();
    private final List<AutoCloseable> sockets = new ArrayList<>();

    private volatile SocketAddress udpPeer;
    private volatile long udpPeerHeard;

    public CameraStandIn(List<byte[]> jpegFrames) {
        frames = new ArrayList<>(jpegFrames);
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    /** battery in percent */
    public void setBattery(int battery) {
        this.battery = battery;
    }

    /** LIGHT_OFF (1) or LIGHT_ON (2) */
    public void setLight(int light) {
        this.light = light;
    }

    public void setWifiName(String wifiName) {
        this.wifiName = wifiName;
    }

    /** tilt angle in degrees */
    public void setAngle(int angle) {
        this.angle = angle;
    }

    /**
     * Queues a button press: OPERATION_PHOTO (77) or OPERATION_RECORD (88). On channels 1 and 2 it
     * is reported, with its counter one higher, until the app acknowledges it; on channel 3 it
     * goes out once in the next message.
     */
    public synchronized void operation(int op) {
        operations.add(op);
    }

    /** every datagram received from the app so far, in order */
    public List<byte[]> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** channel 1: UDP port 50050 in UdpClient's packet format */
    public void startUdp() throws IOException {
        final DatagramSocket socket = bindUdp(UDP_PORT);
        spawn("camera-udp-receiver", new Runnable() {
            @Override
            public void run() {
                receiveLoop(socket, "udp " + UDP_PORT, true, false);
            }
        });
        spawn("camera-udp-sender", new Runnable() {
            @Override
            public void run() {
                int frameNumber = 0;
                while (sleepFrame()) {
                    SocketAddress peer = udpPeer;
                    if (peer == null || frames.isEmpty()
                            || System.currentTimeMillis() - udpPeerHeard > PEER_TIMEOUT_MS) {
                        continue;
                    }
                    byte[] jpeg = frames.get(frameNumber % frames.size());
                    try {
                        for (byte[] packet : udpPackets(jpeg, frameNumber)) {
                            socket.send(new DatagramPacket(packet, packet.length, peer));
                        }
                    } catch (IOException e) {
                        if (running) {
                            System.out.println("CameraStandIn udp: " + e);
                        }
                    }
                    frameNumber++;
                }
            }
        });
        System.out.println("CameraStandIn: channel 1 on udp " + HOST + ":" + UDP_PORT);
    }

    /** channel 2: JPEG stream on TCP 7070 and status datagrams on UDP 7099 */
    public void startSocket() throws IOException {
        final ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(HOST, TCP_PORT));
        addSocket(server);
        final DatagramSocket status = bindUdp(STATUS_PORT);
        spawn("camera-tcp-server", new Runnable() {
            @Override
            public void run() {
                while (running) {
                    final Socket client;
                    try {
                        client = server.accept();
                    } catch (IOException e) {
                        break;
                    }
                    addSocket(client);
                    spawn("camera-tcp-client", new Runnable() {
                        @Override
                        public void run() {
                            streamTo(client);
                        }
                    });
                }
            }
        });
        spawn("camera-status", new Runnable() {
            @Override
            public void run() {
                receiveLoop(status, "udp " + STATUS_PORT, false, true);
            }
        });
        System.out.println("CameraStandIn: channel 2 on tcp " + HOST + ":" + TCP_PORT
                + " and udp " + HOST + ":" + STATUS_PORT);
    }

    /** channel 3: frames and messages to the native library stand-in on UDP 8800 */
    public void startNative() throws IOException {
        final DatagramSocket socket = new DatagramSocket(new InetSocketAddress(HOST, 0));
        addSocket(socket);
        final InetSocketAddress target = new InetSocketAddress(HOST, NATIVE_PORT);
        spawn("camera-native-receiver", new Runnable() {
            @Override
            public void run() {
                receiveLoop(socket, "native", false, false);
            }
        });
        spawn("camera-native-sender", new Runnable() {
            @Override
            public void run() {
                int tick = 0;
                while (sleepFrame()) {
                    try {
                        if (tick % MESSAGE_EVERY_FRAMES == 0 || hasOperation()) {
                            byte[] message = {(byte) deviceId, (byte) battery, (byte) light, (byte) takeOperation()};
                            socket.send(new DatagramPacket(message, message.length, target));
                        }
                        if (!frames.isEmpty()) {
                            byte[] jpeg = frames.get(tick % frames.size());
                            byte[] datagram = Arrays.copyOf(jpeg, jpeg.length + 2);
                            datagram[jpeg.length] = (byte) (angle >> 8);
                            datagram[jpeg.length + 1] = (byte) angle;
                            socket.send(new DatagramPacket(datagram, datagram.length, target));
                        }
                    } catch (IOException e) {
                        if (running) {
                            System.out.println("CameraStandIn native: " + e);
                        }
                    }
                    tick++;
                }
            }
        });
        System.out.println("CameraStandIn: channel 3 to udp " + HOST + ":" + NATIVE_PORT);
    }

    /** closes every channel */
    public void stop() {
        running = false;
        List<AutoCloseable> toClose;
        synchronized (sockets) {
            toClose = new ArrayList<>(sockets);
            sockets.clear();
        }
        for (AutoCloseable socket : toClose) {
            try {
                socket.close();
            } catch (Exception ignored) {
            }
        }
        List<Thread> toJoin;
        synchronized (threads) {
            toJoin = new ArrayList<>(threads);
        }
        for (Thread thread : toJoin) {
            thread.interrupt();
            try {
                thread.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private DatagramSocket bindUdp(int port) throws IOException {
        DatagramSocket socket = new DatagramSocket(new InetSocketAddress(HOST, port));
        addSocket(socket);
        return socket;
    }

    private void addSocket(AutoCloseable socket) {
        synchronized (sockets) {
            sockets.add(socket);
        }
    }

    private void spawn(String name, Runnable body) {
        Thread thread = new Thread(body, name);
        thread.setDaemon(true);
        synchronized (threads) {
            threads.add(thread);
        }
        thread.start();
    }

    private boolean sleepFrame() {
        try {
            Thread.sleep(FRAME_INTERVAL_MS);
        } catch (InterruptedException e) {
            return false;
        }
        return running;
    }

    /**
     * Receives the app's datagrams; on channel 1 the sender becomes the frames' destination, on
     * the status port a heartbeat is answered with the status.
     */
    private void receiveLoop(DatagramSocket socket, String channel, boolean rememberPeer, boolean answerHeartbeat) {
        byte[] buf = new byte[RECEIVE_BUFFER_SIZE];
        while (running) {
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(packet);
            } catch (IOException e) {
                break;
            }
            byte[] data = Arrays.copyOf(packet.getData(), packet.getLength());
            if (rememberPeer) {
                udpPeer = packet.getSocketAddress();
                udpPeerHeard = System.currentTimeMillis();
            }
            boolean heartbeat = handleCommand(channel, data);
            if (answerHeartbeat && heartbeat) {
                byte[] status = statusBytes();
                try {
                    socket.send(new DatagramPacket(status, status.length, packet.getSocketAddress()));
                } catch (IOException e) {
                    if (running) {
                        System.out.println("CameraStandIn status: " + e);
                    }
                }
            }
        }
    }

    /**
     * Records and prints one command of the app and acts on it; true for a heartbeat.
     */
    private boolean handleCommand(String channel, byte[] data) {
        synchronized (received) {
            received.add(data);
        }
        String what;
        boolean heartbeat = false;
        if (data.length == 0 || (data.length == 2 && data[0] == 2 && data[1] == 1)) {
            what = "photo acknowledgement";
            acknowledge(OPERATION_PHOTO);
        } else if (data.length == 2 && data[0] == 2 && data[1] == 2) {
            what = "record acknowledgement";
            acknowledge(OPERATION_RECORD);
        } else if (data.length == 2 && data[0] == 1 && data[1] == 1) {
            what = "heartbeat";
            heartbeat = true;
        } else if ((data.length == 2 && data[0] == 5) || data.length == 1) {
            int code = data[data.length - 1];
            what = "light " + (code == LIGHT_ON ? "on" : code == LIGHT_OFF ? "off" : "code " + code);
            if (code == LIGHT_ON || code == LIGHT_OFF) {
                light = code;
            }
        } else if (data.length == 2 && data[0] == 'C') {
            what = "switch camera " + data[1];
        } else if (data.length == 5 && data[0] == 'Q') {
            what = "quality " + data[1] + " " + data[2] + " " + data[3] + " " + data[4];
        } else if (Arrays.equals(data, HANDSHAKE)) {
            what = "handshake";
        } else {
            what = "command";
        }
        System.out.println("CameraStandIn " + channel + ": " + what + " [" + hex(data) + "]");
        return heartbeat;
    }

    private synchronized void acknowledge(int op) {
        if (currentOperation == op) {
            currentOperation = 0;
        }
    }

    private synchronized boolean hasOperation() {
        return !operations.isEmpty();
    }

    /** channel 3: the next queued operation, sent once, or 0 */
    private synchronized int takeOperation() {
        Integer op = operations.poll();
        if (op == null) {
            return 0;
        }
        count(op);
        return op;
    }

    /** channels 1 and 2: the operation to report, or the light state when there is none */
    private synchronized int reportedOperation() {
        if (currentOperation == 0 && !operations.isEmpty()) {
            currentOperation = operations.poll();
            count(currentOperation);
        }
        return currentOperation != 0 ? currentOperation : light;
    }

    private void count(int op) {
        if (op == OPERATION_PHOTO) {
            photoCounter = (photoCounter + 1) & 0xFF;
        } else if (op == OPERATION_RECORD) {
            videoCounter = (videoCounter + 1) & 0xFF;
        }
    }

    /** angle as 0-359 */
    private int positiveAngle() {
        return ((angle % 360) + 360) % 360;
    }

    /**
     * Channel 2 status: flag (1 when the angle is 256 or more), angle low byte, battery, device
     * id, operation or light state, photo counter, video counter, flip.
     */
    private byte[] statusBytes() {
        int a = positiveAngle();
        byte[] status = new byte[8];
        status[0] = (byte) (a >= 256 ? 1 : 0);
        status[1] = (byte) a;
        status[2] = (byte) battery;
        status[3] = (byte) deviceId;
        synchronized (this) {
            status[4] = (byte) reportedOperation();
            status[5] = (byte) photoCounter;
            status[6] = (byte) videoCounter;
        }
        status[7] = 0;
        return status;
    }

    /**
     * Channel 1 packets of one frame. Header: 0 frame number, 1 = 1 on the frame's last packet,
     * 3-4 JPEG length, 5 = 1 when the angle is 256 or more, 6 angle low byte, 7 battery,
     * 8 device id, 9 operation or light state, 10 photo counter, 11 video counter, 12 flip,
     * 16-39 Wi-Fi name. A frame always takes two packets or more, since UdpClient drops a frame
     * whose end packet follows another end packet.
     */
    private List<byte[]> udpPackets(byte[] jpeg, int frameNumber) {
        int a = positiveAngle();
        byte[] header = new byte[HEADER_LENGTH];
        header[0] = (byte) frameNumber;
        header[3] = (byte) (jpeg.length >> 8);
        header[4] = (byte) jpeg.length;
        header[5] = (byte) (a >= 256 ? 1 : 0);
        header[6] = (byte) a;
        header[7] = (byte) battery;
        header[8] = (byte) deviceId;
        synchronized (this) {
            header[9] = (byte) reportedOperation();
            header[10] = (byte) photoCounter;
            header[11] = (byte) videoCounter;
        }
        header[12] = 0;
        byte[] name = wifiName.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(name, 0, header, WIFI_NAME_OFFSET, Math.min(name.length, WIFI_NAME_LENGTH));

        List<byte[]> packets = new ArrayList<>();
        int payload = Math.min(MAX_PACKET_PAYLOAD, (jpeg.length + 1) / 2);
        for (int offset = 0; offset < jpeg.length; offset += payload) {
            int length = Math.min(payload, jpeg.length - offset);
            byte[] packet = Arrays.copyOf(header, HEADER_LENGTH + length);
            packet[1] = (byte) (offset + length == jpeg.length ? 1 : 0);
            System.arraycopy(jpeg, offset, packet, HEADER_LENGTH, length);
            packets.add(packet);
        }
        return packets;
    }

    /** channel 2: writes the frames one after another until the player goes away */
    private void streamTo(Socket client) {
        try {
            OutputStream out = client.getOutputStream();
            int index = 0;
            while (sleepFrame()) {
                if (!frames.isEmpty()) {
                    out.write(frames.get(index % frames.size()));
                    out.flush();
                    index++;
                }
            }
        } catch (IOException ignored) {
            // the player closed the connection
        } finally {
            try {
                client.close();
            } catch (IOException ignored) {
            }
            synchronized (sockets) {
                sockets.remove(client);
            }
        }
    }

    private static String hex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }
}
