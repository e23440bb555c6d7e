package com.mitabex.cooleer.socket;

import com.mitabex.cooleer.utils.Dbug;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * UDP client of one device address: a socket bound to an ephemeral local port sends to
 * host:port, and every datagram that comes back to it is handed to the callback, on this
 * client's receive thread, as an array of exactly the received length. There is one instance per
 * (host, port) until closeClient(); getInstance then gives a new one.
 */
public class UdpComm {

    private static final String TAG = UdpComm.class.getSimpleName();
    /** Largest UDP payload. */
    private static final int MAX_DATAGRAM_SIZE = 65507;

    /**
     * Guarded by the class lock: getInstance is static synchronized, and closeClient locks
     * UdpComm.class.
     */
    private static final Map<String, UdpComm> sInstances = new HashMap<>();

    public interface UdpCommCallback {
        void onReceiveData(byte[] data);
    }

    private final String mHost;
    private final int mPort;
    private final String mKey;
    private volatile UdpCommCallback mCallback;
    private DatagramSocket mSocket;
    /** Sends run here, so callers may send from the main thread. */
    private ExecutorService mSender;
    /** Resolved on the sender thread at the first send. */
    private InetAddress mAddress;

    public static synchronized UdpComm getInstance(String host, int port) {
        // Host "cam" and port 20 give the key "cam:20". The same host written another way gets a
        // separate instance.
        String key = host + ":" + port;
        UdpComm comm = sInstances.get(key);
        if (comm == null) {
            comm = new UdpComm(host, port, key);
            sInstances.put(key, comm);
        }
        return comm;
    }

    private UdpComm(String host, int port, String key) {
        this.mHost = host;
        this.mPort = port;
        this.mKey = key;
    }

    /**
     * @param callback receiver of the datagrams; null drops them
     */
    public void setCallback(UdpCommCallback callback) {
        this.mCallback = callback;
    }

    /**
     * Opens the socket, starts the receive thread and readies sending.
     */
    public synchronized void initSendRecvThread() {
        final DatagramSocket socket;
        try {
            socket = new DatagramSocket();
        } catch (SocketException e) {
            Dbug.e(TAG, "open socket for " + mKey + " failed: " + e.getMessage());
            // mSender stays null, so send() does nothing.
            return;
        }
        mSocket = socket;
        mSender = Executors.newSingleThreadExecutor();
        Thread receiver = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[MAX_DATAGRAM_SIZE];
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                while (!socket.isClosed()) {
                    // receive() shrinks the length to that of the last datagram, so it is reset
                    // before each call.
                    packet.setLength(buffer.length);
                    try {
                        socket.receive(packet);
                    } catch (IOException e) {
                        // closeClient() closed the socket
                        break;
                    }
                    // The volatile field is read once, so a callback cleared after the check is
                    // never called as null.
                    UdpCommCallback callback = mCallback;
                    if (callback != null) {
                        // The buffer is reused for the next datagram, so the callback gets its own
                        // copy.
                        callback.onReceiveData(Arrays.copyOfRange(buffer, packet.getOffset(),
                                packet.getOffset() + packet.getLength()));
                    }
                }
            }
        }, "UdpComm-recv-" + mKey);
        receiver.start();
    }

    /**
     * Sends data to host:port from the sender thread. Does nothing before initSendRecvThread()
     * or after closeClient().
     */
    public synchronized void send(final byte[] data) {
        if (mSender == null) {
            return;
        }
        // Captured now because closeClient() sets mSocket to null. Queued sends keep this socket,
        // and once it is closed they fail and are logged.
        final DatagramSocket socket = mSocket;
        mSender.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // mAddress is only read and written on the single sender thread. A failed
                    // lookup throws an IOException, which is logged, and is tried again on the
                    // next send.
                    if (mAddress == null) {
                        mAddress = InetAddress.getByName(mHost);
                    }
                    socket.send(new DatagramPacket(data, data.length, mAddress, mPort));
                } catch (IOException e) {
                    Dbug.e(TAG, "send to " + mKey + " failed: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Closes the socket, which ends the receive thread, and stops the sender.
     */
    public void closeClient() {
        synchronized (UdpComm.class) {
            // Removed only if the map still holds this instance, so a newer client for the same
            // key is kept. The class lock is released before this instance's lock is taken.
            if (sInstances.get(mKey) == this) {
                sInstances.remove(mKey);
            }
        }
        synchronized (this) {
            if (mSender != null) {
                // Sends already queued still run, but the socket closes right after, so they may
                // fail and be logged.
                mSender.shutdown();
                mSender = null;
            }
            if (mSocket != null) {
                mSocket.close();
                mSocket = null;
            }
        }
    }
}
