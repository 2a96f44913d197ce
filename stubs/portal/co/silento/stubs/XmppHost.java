package co.silento.stubs;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

/**
 * STAND-IN helper for the local XMPP host: Debian's prosody with the project's own config
 * (stubs/prosody), started once per run when its port is closed, and its account registration.
 */
public final class XmppHost {

    public static final String DOMAIN = "chat.local";
    public static final String HOST = "127.0.0.1";
    public static final int PORT = 15222;

    /** The prosody that this process started, if any. */
    private static Process started;

    private XmppHost() {}

    private static File projectDir() {
        File dir = new File(System.getProperty("user.dir")).getAbsoluteFile();
        while (dir != null && !new File(dir, "stubs/prosody/prosody.cfg.lua").exists()) dir = dir.getParentFile();
        if (dir == null) throw new IllegalStateException("stubs/prosody not found");
        return dir;
    }

    private static boolean portOpen() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(HOST, PORT), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Starts prosody unless it already listens; it stops with this process. */
    public static synchronized void ensureRunning() throws IOException, InterruptedException {
        if (portOpen()) return;
        final File dir = projectDir();
        final ProcessBuilder builder = new ProcessBuilder(new File(dir, "stubs/prosody/start").getPath())
                .directory(dir).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD);
        started = builder.start();
        Runtime.getRuntime().addShutdownHook(new Thread(started::destroy));
        for (int i = 0; i < 100 && !portOpen(); i++) Thread.sleep(100);
        if (!portOpen()) throw new IOException("prosody did not start");
    }

    /** Stops the prosody that this process started, so that the next {@link #ensureRunning} is a cold start. */
    public static synchronized void stop() throws InterruptedException {
        if (started == null) return;
        started.destroy();
        started.waitFor();
        started = null;
    }

    /** Adds the account {@code user@chat.local} with {@code password}. */
    public static void register(String user, String password) throws IOException, InterruptedException {
        register(user, DOMAIN, password);
    }

    /** Adds the account {@code user@host} (a VirtualHost of the config) with {@code password}. */
    public static void register(String user, String host, String password) throws IOException, InterruptedException {
        ensureRunning();
        final File dir = projectDir();
        final ProcessBuilder builder = new ProcessBuilder("prosodyctl", "--config",
                new File(dir, "stubs/prosody/prosody.cfg.lua").getPath(), "register", user, host, password)
                .directory(dir).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD);
        final Process p = builder.start();
        if (!p.waitFor(30, TimeUnit.SECONDS) || p.exitValue() != 0) throw new IOException("prosodyctl register failed");
    }
}
