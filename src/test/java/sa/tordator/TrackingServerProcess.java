/*
 * Launches the TrackingServer source file in a child JVM on a port found free just before. The
 * child is given USER and PASSWORD, and the constructor blocks until it prints its listening line.
 * A daemon thread appends each output line to lines under that list's lock and wakes any waiter.
 * awaitLine holds the same lock while scanning and waiting, so lines printed before or during a
 * wait are both seen.
 */
package sa.tordator;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs stubs/TrackingServer.java as its own process, as a person would, and collects the lines it
 * prints for the tests to wait on.
 */
public class TrackingServerProcess {

    public static final String USER = "alice";
    public static final String PASSWORD = "secret";

    public final int port;
    private final Process process;
    private final List<String> lines = new ArrayList<>();

    /**
     * Kept for the rest of the run. get is synchronized so that two first calls still start only
     * one process.
     */
    private static TrackingServerProcess running;

    /**
     * The one stand-in of this test run, started at the first call.
     */
    public static synchronized TrackingServerProcess get() throws IOException, InterruptedException {
        if (running == null) {
            running = new TrackingServerProcess();
        }
        return running;
    }

    private TrackingServerProcess() throws IOException, InterruptedException {
        // Port 0 lets the OS pick a free port, and the socket is closed so the child can bind that
        // port itself.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Runs the current JVM's java binary on the source file given by a relative path, so the
        // working directory must contain stubs/. Merging stderr into stdout sends usage and error
        // output into lines too.
        process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/TrackingServer.java", String.valueOf(port), USER, PASSWORD)
                .redirectErrorStream(true).start();
        // Destroys the child when the test JVM exits; no other code here stops it.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line; (line = in.readLine()) != null; ) {
                    synchronized (lines) {
                        lines.add(line);
                        lines.notifyAll();
                    }
                }
            } catch (IOException ignored) {
                // the process ended
            }
        });
        // Runs as a daemon so the reading thread never keeps the JVM alive.
        reader.setDaemon(true);
        reader.start();
        // Returns only once the server says it listens, or throws AssertionError after 20 seconds,
        // so no request can be sent before it binds.
        awaitLine("listening");
    }

    /**
     * The first printed line that holds every one of the parts, waiting up to 20 seconds.
     */
    public String awaitLine(String... parts) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        synchronized (lines) {
            while (true) {
                for (String line : lines) {
                    boolean all = true;
                    for (String part : parts) {
                        // Every part must occur in the same line. With no parts, all stays true
                        // and the first line matches.
                        all &= line.contains(part);
                    }
                    if (all) {
                        return line;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    throw new AssertionError("The tracking server printed no line with " + String.join(", ", parts) + " in " + lines);
                }
                // wait releases the lock so the reader can append; the loop then rescans the whole
                // list from the start.
                lines.wait(left);
            }
        }
    }
}
