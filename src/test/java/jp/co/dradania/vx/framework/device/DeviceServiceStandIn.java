/*
 * Runs a separate device service process for the tests and talks to it only through files in a
 * shared folder, plus a loopback port probe. start launches it once per JVM, keeps the Process in
 * a system property for stop, and empties the in and out folders. queue drops reply bytes into in
 * for a device to answer with, and written reads from out what a serial port sent.
 */
package jp.co.dradania.vx.framework.device;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.stream.Stream;

/** Runs stubs/DeviceService.java for the tests and the start, with its folder app.devices (target/device-service). */
public final class DeviceServiceStandIn {

    /**
     * Made absolute before it is handed to the child process as its folder.
     */
    public static final Path DIR = Paths.get(System.getProperty("app.devices", "target/device-service")).toAbsolutePath();
    private static final String KEY = "device-service.process";

    private DeviceServiceStandIn() {}

    /** Starts the stand-in unless it runs, and empties its queues and records. */
    public static void start() throws Exception {
        if (!listening()) {
            Files.createDirectories(DIR);
            Process process = new ProcessBuilder("java", "stubs/DeviceService.java", DIR.toString())
                    .redirectErrorStream(true).redirectOutput(DIR.resolveSibling(DIR.getFileName() + ".log").toFile()).start();
            // Kept in the JVM-wide system properties, where stop removes it again; the shutdown
            // hook destroys it at JVM exit.
            System.getProperties().put(KEY, process);
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            // Waits up to 300 polls of 100 ms, 30 seconds, for the port to accept; start returns
            // even if it never does.
            for (int i = 0; i < 300 && !listening(); i++) {
                Thread.sleep(100);
            }
        }
        for (String sub : new String[] {"in", "out"}) {
            // Deletes only files, walking in reverse order, so the folders stay. A folder that
            // does not exist yet is skipped.
            try (Stream<Path> files = Files.walk(DIR.resolve(sub))) {
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).filter(File::isFile).forEach(File::delete);
            } catch (IOException absent) {
                // made by the stand-in
            }
        }
    }

    /** Stops the stand-in that start() began. */
    public static void stop() throws Exception {
        Process process = (Process) System.getProperties().remove(KEY);
        if (process != null) {
            process.destroy();
            process.waitFor();
        }
        // Waits up to 100 polls of 50 ms for the port to close, even when no process was recorded
        // here.
        for (int i = 0; i < 100 && listening(); i++) {
            Thread.sleep(50);
        }
    }

    /** Queues bytes that device type-number answers next. */
    public static void queue(int type, int number, byte[] data) throws IOException {
        // The bytes are written to a temporary file, then moved atomically, so the reader sees
        // only a whole file. The name is type-number.bin, as in 5-5.bin for COM5.
        Path tmp = DIR.resolve("queue.tmp");
        Files.write(tmp, data);
        Files.move(tmp, DIR.resolve("in").resolve(type + "-" + number + ".bin"), StandardCopyOption.ATOMIC_MOVE);
    }

    /** What was written to serial port com. */
    public static byte[] written(int com) throws IOException {
        // Serial ports are device type 5 here, and a port with nothing written gives an empty
        // array.
        Path file = DIR.resolve("out").resolve("5-" + com + ".bin");
        return Files.exists(file) ? Files.readAllBytes(file) : new byte[0];
    }

    /** Polls until cond holds or five seconds pass. */
    public static boolean await(java.util.function.BooleanSupplier cond) throws InterruptedException {
        // 250 polls at 20 ms make the five seconds; the final check decides the result.
        for (int i = 0; i < 250 && !cond.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        return cond.getAsBoolean();
    }

    private static boolean listening() {
        // A fixed loopback port; a connection that opens means the service runs.
        try (Socket s = new Socket(InetAddress.getLoopbackAddress(), 61582)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
