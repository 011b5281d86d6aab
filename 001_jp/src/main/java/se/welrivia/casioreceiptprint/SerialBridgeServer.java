/*
 * Bridges one serial port and any number of WebSocket clients. onStart launches a dedicated read
 * thread that opens the port when needed, polls it and broadcasts each chunk to every client.
 * onMessage runs on the WebSocket library's threads and writes the received bytes to the same
 * port. The volatile serialCom is the shared state: tryOpenSerial sets it and closeSerialQuietly
 * clears it, and both are synchronized with writeToSerial, so a write never overlaps an open or
 * close. The read thread ends only through shutdownSerial.
 */
package se.welrivia.casioreceiptprint;

import android.util.Log;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import jp.co.dradania.vx.framework.device.DeviceCommon;
import jp.co.dradania.vx.framework.device.SerialCom;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * WebSocket server that bridges one serial port to all connected WebSocket
 * clients: incoming messages are written to the port, data read from the
 * port is broadcast to every client.
 */
public final class SerialBridgeServer extends WebSocketServer {

    private static final String TAG = "SerialBridgeServer";
    private static final long RECONNECT_DELAY_MS = 2000L;
    private static final long READ_POLL_DELAY_MS = 20L;
    private static final long NO_PORT_POLL_DELAY_MS = 500L;

    private final int comPort;
    /**
     * The set is copy-on-write because the read thread iterates it while library threads add and
     * remove clients; each iteration sees a snapshot without locking.
     */
    private final Set<WebSocket> clients = new CopyOnWriteArraySet<>();

    /**
     * Volatile so that opens and closes made on one thread are seen by the others; null means no
     * port is open.
     */
    private volatile SerialCom serialCom;
    private volatile boolean running;
    private Thread readThread;

    public SerialBridgeServer(int wsPort, int comPort) {
        super(new InetSocketAddress(wsPort));
        this.comPort = comPort;
        // Set before the server starts, so a restarted bridge can rebind its port.
        setReuseAddr(true);
    }

    @Override
    public void onStart() {
        Log.i(TAG, "WebSocket bridge listening");
        // The flag is set here, once the listener is up, so the read thread starts together with
        // the WebSocket server.
        running = true;
        readThread = new Thread(this::readSerialLoop, "SerialBridge-Read");
        readThread.start();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        clients.add(conn);
        Log.i(TAG, "client connected: " + conn.getRemoteSocketAddress());
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        clients.remove(conn);
        Log.i(TAG, "client disconnected: " + conn.getRemoteSocketAddress());
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        // A text frame is sent as the bytes of the platform default charset, which is UTF-8 on
        // Android.
        writeToSerial(message.getBytes());
    }

    @Override
    public void onMessage(WebSocket conn, ByteBuffer message) {
        // Copies only the remaining bytes, from position to limit.
        byte[] data = new byte[message.remaining()];
        message.get(data);
        writeToSerial(data);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        Log.e(TAG, "WebSocket error", ex);
    }

    public void shutdownSerial() {
        running = false;
        if (readThread != null) {
            readThread.interrupt();
        }
        // The interrupt wakes the read thread from its sleeps. Closing the port here, under the
        // lock, makes later writes drop their data.
        closeSerialQuietly();
    }

    private synchronized void writeToSerial(byte[] data) {
        SerialCom com = serialCom;
        if (com == null) {
            Log.w(TAG, "no serial port open, dropping " + data.length + " bytes");
            return;
        }
        // A non-zero return code counts as a failure, and the data is not retried.
        int rc = com.writeData(data, data.length);
        if (rc != 0) {
            Log.e(TAG, "writeData failed: " + rc);
        }
    }

    private void broadcastToClients(byte[] data) {
        ByteBuffer buf = ByteBuffer.wrap(data);
        for (WebSocket client : clients) {
            try {
                // Each client gets its own duplicate with an independent position and limit, so
                // one send does not consume the bytes for the next client.
                client.send(buf.duplicate());
            } catch (Exception e) {
                // Client gone - onClose will clean it up.
            }
        }
    }

    private void readSerialLoop() {
        while (running) {
            // While no port is open, an open is tried every 500 ms until it succeeds or the bridge
            // stops.
            if (serialCom == null && !tryOpenSerial()) {
                sleepQuietly(NO_PORT_POLL_DELAY_MS);
                continue;
            }
            // shutdownSerial may clear the field from another thread at any time.
            SerialCom com = serialCom;
            if (com == null) {
                continue;
            }
            int[] recvBufSize = new int[1];
            // The buffer is sized to what the driver reports as pending, with a minimum of one
            // byte. Example: 0 pending gives a 1-byte buffer.
            com.getRecvBufferSize(recvBufSize);
            byte[] buf = new byte[Math.max(recvBufSize[0], 1)];
            int n = com.readData(buf);
            if (n > 0) {
                byte[] out = new byte[n];
                System.arraycopy(buf, 0, out, 0, n);
                broadcastToClients(out);
            } else if (n < 0) {
                // A negative result closes the port; after the 2 s pause, the next pass of the
                // loop reopens it.
                Log.e(TAG, "readData error: " + n + " - reopening in " + RECONNECT_DELAY_MS + "ms");
                closeSerialQuietly();
                sleepQuietly(RECONNECT_DELAY_MS);
            } else {
                // Nothing was read, so the loop polls again after 20 ms.
                sleepQuietly(READ_POLL_DELAY_MS);
            }
        }
        // On exit the port is closed, so the next start can open it in exclusive mode.
        closeSerialQuietly();
    }

    private synchronized boolean tryOpenSerial() {
        SerialCom com = new SerialCom();
        // The port is opened exclusively. If the connect step then fails, the handle is closed
        // before returning so that no half-open port stays held.
        int rc = com.open(comPort, DeviceCommon.OPENMODE_EXCLUSIVE, null);
        if (rc != 0) {
            Log.w(TAG, "SerialCom.open failed: " + rc);
            return false;
        }
        rc = com.connectCom(3, 8, 0, 0, 0);
        if (rc != 0) {
            Log.w(TAG, "SerialCom.connectCom failed: " + rc);
            com.close();
            return false;
        }
        serialCom = com;
        Log.i(TAG, "serial port opened (COM type " + comPort + ")");
        return true;
    }

    private synchronized void closeSerialQuietly() {
        if (serialCom != null) {
            try {
                serialCom.disconnectCom();
                serialCom.close();
            } catch (Exception ignored) {
            }
            serialCom = null;
        }
    }

    private static void sleepQuietly(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restoring the interrupt flag keeps it visible to the caller. The read loop itself
            // ends on running, which shutdownSerial clears before it interrupts.
            Thread.currentThread().interrupt();
        }
    }
}
