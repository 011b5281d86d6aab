/*
 * Runs a scripted reply server on loopback: an accept thread hands each connection to its own
 * daemon thread, which loops reading a 13-byte header and its payload, records the request key and
 * writes back the scripted status and payload. The three public collections are shared between the
 * test thread and these server threads, so they are concurrent types that the test may change or
 * read between device calls. The constructor stops DeviceServiceStandIn before binding and close
 * starts it again, so use it in try-with-resources.
 */
package jp.co.dradania.vx.framework.device;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A device service on port 61582, in place of the stand-in, for the answers that the stand-in
 * never gives. Each request, "type-number:command", gets the status set for it (else 0) and the
 * payload set for it (else none); the requests are kept in order. Each reply goes out in two
 * writes, the header and then the payload, as TCP may deliver it.
 */
public final class ScriptedDeviceService implements AutoCloseable {

    /**
     * Keys are built as in serve: the type is a signed byte, while the number and command are
     * unsigned, so a type byte of 0xF0 gives a key starting "-16-".
     */
    public final Map<String, Integer> status = new ConcurrentHashMap<>();
    public final Map<String, byte[]> payload = new ConcurrentHashMap<>();
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Kept so that close can end connections still blocked in readFully.
     */
    private final List<Socket> sockets = new CopyOnWriteArrayList<>();
    private final ServerSocket server;

    public ScriptedDeviceService() throws Exception {
        DeviceServiceStandIn.stop();
        // Backlog of 50, bound to loopback only.
        server = new ServerSocket(61582, 50, InetAddress.getLoopbackAddress());
        daemon(() -> {
            try {
                while (true) {
                    // Throws once close has closed the server, which ends this loop.
                    Socket s = server.accept();
                    sockets.add(s);
                    daemon(() -> serve(s));
                }
            } catch (IOException closed) {
                // close() ends the service
            }
        });
    }

    /**
     * Daemon threads never keep the JVM alive after the tests end.
     */
    private static void daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    private void serve(Socket s) {
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            for (boolean first = true; ; first = false) {
                byte[] header = new byte[13];
                in.readFully(header);
                // Bytes 9 to 12 hold the payload length, read big-endian (the ByteBuffer default);
                // the payload is read and thrown away.
                in.readFully(new byte[ByteBuffer.wrap(header, 9, 4).getInt()]);
                // Only the connection's first message can be skipped; later messages on it are
                // answered.
                if (first && header[3] != 1) {
                    continue; // an event connection, which gets no reply
                }
                // Header bytes 5, 2 and 6 give "5-2:6".
                String request = header[1] + "-" + (header[2] & 0xFF) + ":" + (header[3] & 0xFF);
                requests.add(request);
                byte[] data = payload.getOrDefault(request, new byte[0]);
                // Reuses the request header, so bytes 0 to 4 are echoed back; bytes 5 to 8 become
                // the status and bytes 9 to 12 the payload length.
                ByteBuffer.wrap(header, 5, 8).putInt(status.getOrDefault(request, 0)).putInt(data.length);
                out.write(header);
                out.flush();
                // The pause makes the header and payload arrive apart, so the client must keep
                // reading until it has the whole payload.
                Thread.sleep(20);
                out.write(data);
                out.flush();
            }
        } catch (IOException | InterruptedException end) {
            // the client closed the connection
        }
    }

    /** Stops this service and starts the stand-in again. */
    @Override
    public void close() throws Exception {
        // Closing the server ends the accept loop, and closing each socket makes its serve
        // thread's read fail.
        server.close();
        for (Socket s : sockets) {
            s.close();
        }
        DeviceServiceStandIn.start();
    }
}
