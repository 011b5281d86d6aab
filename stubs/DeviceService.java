/*
 * STAND-IN for the register's device service (the device host that the VX library's DeviceClient
 * reaches on localhost port 61582). It is not the real service: it keeps every device in one
 * folder so that tests and people can see what the library sent and queue what a device answers.
 *
 * Run: java stubs/DeviceService.java <folder>
 *
 * Framing (DeviceClient's): a 13-byte header (version, device type, device number, command, open
 * flag, big-endian status, big-endian payload length), then the payload. One reply per request,
 * header and payload in one write. A connection whose first request is command 1 (open) is a
 * device connection; any other first request makes it the device's event connection, which gets
 * no reply until an event is pushed. Open (1) and close (2) of any device answer status 0.
 *
 * Serial ports (device type 5, device number = COM number):
 *   3 connect, 4 disconnect  status 0
 *   5 write                  the payload is appended to <folder>/out/5-<n>.bin
 *   6 read                   payload: the count asked (int); answers the bytes queued in
 *                            <folder>/in/5-<n>.bin, taken away as read, at most the count asked;
 *                            none when nothing is queued, but COM8 (the built-in printer) then
 *                            answers its ready status 08 00 00 00
 *   7 control lines          answers the lines as an int (0x4 CTS, 0x2 DSR)
 *   9 set control            payload int: 9 turns CTS and DSR on, 0 turns them off; every change
 *                            is pushed on the event connection as one byte,
 *                            which first gets the current lines
 *   12 receive count         answers the count of queued bytes as an int
 * Other devices (RegIO 1, MCR 2, drawer 3, iButton 4, system info -16): any other command answers
 * the bytes queued in <folder>/in/<type>-<n>.bin (taken away), else an empty payload, which leaves
 * the caller's zeroed buffer as it is. While such a device has an event connection, bytes newly
 * queued for it (or queued when it connects) are also pushed there, at most 64 of them, and stay
 * queued for the next command.
 * Queue bytes by writing the whole file at once (write elsewhere, then move it in).
 */

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DeviceService {

    static final int PORT = 61582;
    static final int SERIAL = 5;
    static final byte[] PRINTER_READY = {0x08, 0, 0, 0};

    final Path in;
    final Path out;
    final Map<String, Socket> events = new ConcurrentHashMap<>();
    final Map<String, byte[]> pushed = new ConcurrentHashMap<>();
    final Map<String, Integer> lines = new ConcurrentHashMap<>();

    DeviceService(Path folder) throws IOException {
        in = Files.createDirectories(folder.resolve("in"));
        out = Files.createDirectories(folder.resolve("out"));
    }

    public static void main(String[] args) throws Exception {
        DeviceService service = new DeviceService(Paths.get(args.length > 0 ? args[0] : "devices"));
        ServerSocket server = new ServerSocket(PORT, 50, InetAddress.getLoopbackAddress());
        Thread watcher = new Thread(service::watchQueues);
        watcher.setDaemon(true);
        watcher.start();
        System.out.println("device service stand-in on port " + PORT);
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> service.serve(socket)).start();
        }
    }

    void serve(Socket socket) {
        String eventKey = null;
        try (Socket s = socket) {
            DataInputStream input = new DataInputStream(s.getInputStream());
            boolean first = true;
            while (true) {
                byte[] header = new byte[13];
                input.readFully(header);
                byte[] payload = new byte[ByteBuffer.wrap(header, 9, 4).getInt()];
                input.readFully(payload);
                int type = header[1];
                int number = header[2] & 0xFF;
                int cmd = header[3] & 0xFF;
                String key = type + "-" + number;
                if (first && cmd != 1) {
                    eventKey = key;
                    pushed.remove(key);
                    events.put(key, s);
                    if (type == SERIAL) {
                        push(key, new byte[] {(byte) (int) lines.getOrDefault(key, 0)});
                    }
                    continue;
                }
                first = false;
                byte[] reply = type == SERIAL ? serial(key, number, cmd, payload) : other(key, cmd);
                send(s, header, reply);
            }
        } catch (IOException end) {
            // the client closed the connection
        } finally {
            if (eventKey != null) {
                events.remove(eventKey, socket);
            }
        }
    }

    byte[] serial(String key, int number, int cmd, byte[] payload) throws IOException {
        switch (cmd) {
            case 5:
                Files.write(out.resolve(key + ".bin"), payload, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                return new byte[0];
            case 6: {
                byte[] data = take(key, ByteBuffer.wrap(payload).getInt());
                if (data.length == 0 && number == 8) {
                    data = Arrays.copyOf(PRINTER_READY, Math.min(4, ByteBuffer.wrap(payload).getInt()));
                }
                return data;
            }
            case 7:
                return intBytes(lines.getOrDefault(key, 0));
            case 9: {
                int value = ByteBuffer.wrap(payload).getInt();
                int old = lines.getOrDefault(key, 0);
                int now = value == 9 ? 0x06 : value == 0 ? 0 : old;
                lines.put(key, now);
                if (now != old) {
                    push(key, new byte[] {(byte) now});
                }
                return new byte[0];
            }
            case 12:
                return intBytes(queued(key).length);
            default:
                return new byte[0];
        }
    }

    byte[] other(String key, int cmd) throws IOException {
        return cmd == 1 || cmd == 2 ? new byte[0] : take(key, Integer.MAX_VALUE);
    }

    synchronized byte[] queued(String key) throws IOException {
        Path file = in.resolve(key + ".bin");
        return Files.exists(file) ? Files.readAllBytes(file) : new byte[0];
    }

    /** Takes at most max queued bytes away. */
    synchronized byte[] take(String key, int max) throws IOException {
        byte[] all = queued(key);
        int n = Math.max(0, Math.min(max, all.length));
        if (all.length > 0) {
            Path file = in.resolve(key + ".bin");
            if (n == all.length) {
                Files.delete(file);
            } else {
                Files.write(file, Arrays.copyOfRange(all, n, all.length));
            }
        }
        return Arrays.copyOf(all, n);
    }

    /** Pushes newly queued bytes of the non-serial devices that have an event connection. */
    void watchQueues() {
        while (true) {
            for (String key : events.keySet()) {
                try {
                    byte[] now = key.startsWith(SERIAL + "-") ? new byte[0] : queued(key);
                    byte[] last = pushed.get(key);
                    if (now.length == 0) {
                        pushed.remove(key);
                    } else if (last == null || !Arrays.equals(last, now)) {
                        pushed.put(key, now);
                        push(key, Arrays.copyOf(now, Math.min(64, now.length)));
                    }
                } catch (IOException e) {
                    // read again on the next pass
                }
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    void push(String key, byte[] data) {
        Socket s = events.get(key);
        if (s != null) {
            String[] parts = key.split("-(?=\\d+$)");
            byte[] header = new byte[13];
            header[0] = 2;
            header[1] = (byte) Integer.parseInt(parts[0]);
            header[2] = (byte) Integer.parseInt(parts[1]);
            try {
                send(s, header, data);
            } catch (IOException e) {
                events.remove(key, s);
            }
        }
    }

    static void send(Socket s, byte[] header, byte[] payload) throws IOException {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(header, 0, 5);
        frame.write(intBytes(0));
        frame.write(intBytes(payload.length));
        frame.write(payload);
        OutputStream os = s.getOutputStream();
        synchronized (s) {
            os.write(frame.toByteArray());
            os.flush();
        }
    }

    static byte[] intBytes(int value) {
        return ByteBuffer.allocate(4).putInt(value).array();
    }
}
