/*
 * Keeps a list of native binaries running as child processes, with one daemon thread per Service.
 * start creates the threads. Each thread first waits for its dependency port, if it has one, then
 * loops: launch the binary, wait for it to exit, sleep a backoff. stop clears wanted, interrupts
 * the threads and destroys every process registered in running. That list and the thread list are
 * guarded by the supervisor's monitor, which the threads also take when they add or remove a
 * process. After a stop, start begins a fresh set of threads.
 */
package se.welrivia.casioreceiptprint;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs native service binaries as child processes and restarts each one
 * with an increasing delay when it exits, until stop() is called.
 */
final class ServiceSupervisor {

    private static final String TAG = "rgo.Supervisor";

    /**
     * The backoff runs 1 s, 2 s, 4 s, 8 s, 16 s, then stays at 30 s while runs keep ending
     * quickly.
     */
    private static final long RESTART_MIN_MS = 1_000;
    private static final long RESTART_MAX_MS = 30_000;
    /** A run at least this long resets the restart delay. */
    private static final long HEALTHY_MS = 20_000;
    /** Longest wait for a dependency's port before starting anyway. */
    private static final long DEPENDENCY_TIMEOUT_MS = 20 * 1000;

    /**
     * Describes one binary: a display name, the file name inside the native library directory and
     * its arguments. A dependsOnPort of 0 means it has no dependency.
     */
    static final class Service {
        final String name;
        final String libName;
        final List<String> args;
        int dependsOnPort = 0;

        Service(String name, String libName, String... args) {
            this.name = name;
            this.libName = libName;
            // The varargs are copied into a list owned by the Service, so later changes to the
            // caller's array do not reach the command.
            this.args = new ArrayList<String>();
            for (String a : args) {
                this.args.add(a);
            }
        }

        /**
         * Returns this, so a Service can be built and given its dependency in one expression.
         */
        Service dependsOn(int port) {
            this.dependsOnPort = port;
            return this;
        }
    }

    private final File nativeLibDir;
    private final File workingDir;
    private final List<Service> services;
    /**
     * Processes currently alive, kept so that stop can destroy them; guarded by this.
     */
    private final List<Process> running = new ArrayList<Process>();
    private final List<Thread> threads = new ArrayList<Thread>();
    /**
     * Volatile because the supervising threads read it without the lock; it is the stop signal
     * they check between steps.
     */
    private volatile boolean wanted = false;

    ServiceSupervisor(File nativeLibDir, File workingDir, List<Service> services) {
        this.nativeLibDir = nativeLibDir;
        this.workingDir = workingDir;
        this.services = services;
    }

    synchronized void start() {
        // A second start without a stop leaves the first set of threads running and adds none.
        if (wanted) {
            return;
        }
        wanted = true;
        for (final Service service : services) {
            Thread t = new Thread(new Runnable() {
                public void run() {
                    superviseUntilStopped(service);
                }
            }, "rgo-" + service.name);
            // Daemon threads do not keep the process alive on their own.
            t.setDaemon(true);
            threads.add(t);
            t.start();
        }
    }

    /**
     * Destroys all running processes and interrupts the supervising threads,
     * so that none of them outlives this stop, even in a wait.
     */
    synchronized void stop() {
        wanted = false;
        for (Thread t : threads) {
            t.interrupt();
        }
        for (Process p : new ArrayList<Process>(running)) {
            try {
                p.destroy();
            } catch (Exception e) {
                Log.w(TAG, "could not stop a process", e);
            }
        }
        // Because both lists are cleared here, a thread woken by the destroy finds its process
        // already gone, and its own remove changes nothing.
        running.clear();
        threads.clear();
    }

    /** Waits until something listens on the local port, or the timeout passes. */
    private void awaitPort(String waiter, int port) {
        // Example: with the 20 s timeout and a 100 ms pause after each failed try, a port that
        // refuses at once is tried about 200 times.
        long deadline = System.currentTimeMillis() + DEPENDENCY_TIMEOUT_MS;

        while (wanted && System.currentTimeMillis() < deadline) {
            Socket probe = new Socket();
            try {
                // Only a completed connection counts as up. A refused or timed-out attempt throws
                // and is retried.
                probe.connect(new InetSocketAddress("127.0.0.1", port), 250);
                Log.i(TAG, waiter + ": port " + port + " is up");
                try {
                    probe.close();
                } catch (Exception ignored) {
                }
                return;
            } catch (Exception notYet) {
                try {
                    probe.close();
                } catch (Exception ignored) {
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // An interrupt from stop ends the wait early. superviseUntilStopped then sees
                    // the flag set and does not launch.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }

        // On timeout the service is only logged and then launched anyway; after a stop nothing is
        // logged.
        if (wanted) {
            Log.w(TAG, waiter + ": port " + port + " never came up; starting anyway");
        }
    }

    private void superviseUntilStopped(Service service) {
        if (service.dependsOnPort != 0) {
            awaitPort(service.name, service.dependsOnPort);
        }

        long backoff = RESTART_MIN_MS;
        // Each pass of the loop is one launch. The loop ends when stop clears wanted or interrupts
        // this thread.
        while (wanted && !Thread.currentThread().isInterrupted()) {
            long startedAt = System.currentTimeMillis();
            Process process = null;
            try {
                process = launch(service);
                synchronized (this) {
                    // Register only if still wanted - closes the race with a
                    // concurrent stop() that already swept `running`.
                    if (!wanted || Thread.currentThread().isInterrupted()) {
                        process.destroy();
                        return;
                    }
                    running.add(process);
                }
                // waitFor blocks for the whole life of the process. Either stop's destroy or its
                // interrupt ends the wait.
                int code = process.waitFor();
                Log.w(TAG, service.name + " exited with " + code);
            } catch (IOException e) {
                // A launch failure, such as a missing binary, is followed by the same growing
                // backoff as a quick crash.
                Log.e(TAG, "could not start " + service.name, e);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            } finally {
                if (process != null) {
                    synchronized (this) {
                        // Removing under the lock keeps running limited to live processes.
                        running.remove(process);
                    }
                }
            }

            if (!wanted) {
                return;
            }

            // A long run resets the backoff; quick exits double it up to the maximum.
            boolean livedLongEnough = System.currentTimeMillis() - startedAt >= HEALTHY_MS;
            backoff = livedLongEnough ? RESTART_MIN_MS : Math.min(backoff * 2, RESTART_MAX_MS);
            Log.i(TAG, "restarting " + service.name + " in " + backoff + " ms");
            try {
                Thread.sleep(backoff);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private Process launch(Service service) throws IOException {
        // The binaries are shipped in the APK's native library directory.
        File binary = new File(nativeLibDir, service.libName);
        // A missing file throws an IOException, which superviseUntilStopped handles like any other
        // launch failure.
        if (!binary.exists()) {
            throw new IOException("missing " + binary.getAbsolutePath()
                    + " - was the APK built with the binaries in jniLibs?");
        }

        List<String> command = new ArrayList<String>();
        command.add(binary.getAbsolutePath());
        command.addAll(service.args);

        ProcessBuilder pb = new ProcessBuilder(command);
        // The binaries run in workingDir. stderr is merged into stdout, so one stream carries all
        // output.
        pb.directory(workingDir);
        pb.redirectErrorStream(true);

        Log.i(TAG, "starting " + service.name + ": " + command);
        Process process = pb.start();
        // The merged output is passed to LogPump.drain under a tag of its own for each service.
        LogPump.drain(process.getInputStream(), "rgo." + service.name);
        return process;
    }
}
