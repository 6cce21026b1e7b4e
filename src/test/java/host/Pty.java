package host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * A device played on a pseudo-terminal: one socat pair, whose end {@link #path} a port opens (its
 * mid.dev.* setting points there); the test writes the other end and collects what the port
 * writes. The pair ends with the JVM.
 */
public class Pty {
    public final String path;
    final ByteArrayOutputStream got = new ByteArrayOutputStream();
    final OutputStream out;
    static final Map<String, Pty> BY_PATH = new HashMap<>();

    public Pty(String name) throws Exception {
        File dir = Files.createTempDirectory("pty").toFile();
        path = dir + "/" + name + "-a";
        String b = dir + "/" + name + "-b";
        Process p = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + path, "pty,raw,echo=0,link=" + b)
                .redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
        await(() -> new File(path).exists() && new File(b).exists());
        synchronized (BY_PATH) { BY_PATH.put(path, this); }
        out = new FileOutputStream(b);
        FileInputStream in = new FileInputStream(b);
        Thread t = new Thread(() -> {
            byte[] buf = new byte[256];
            try {
                for (int n; (n = in.read(buf)) > 0; ) synchronized (got) { got.write(buf, 0, n); }
            } catch (Exception e) {
                // the pair is gone
            }
        });
        t.setDaemon(true);
        t.start();
    }

    /**
     * The device on the line of a port setting (mid.dev.*): the pair the setting already points at,
     * else a new one it is pointed at. A port keeps the file it opened first, so tests share one
     * pair per setting in the JVM.
     */
    public static synchronized Pty line(String setting) throws Exception {
        Pty pty;
        synchronized (BY_PATH) { pty = BY_PATH.get(System.getProperty(setting, "")); }
        if (pty == null) {
            pty = new Pty(setting);
            System.setProperty(setting, pty.path);
        }
        return pty;
    }

    /** All the port has written so far. */
    public byte[] got() {
        synchronized (got) { return got.toByteArray(); }
    }

    public void send(byte[] data) throws Exception {
        out.write(data);
        out.flush();
    }

    /** Waits up to 10 s, Android's clock, which the service's loopers run on, keeping pace. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        org.junit.Assert.assertTrue(done.getAsBoolean());
    }

    public static boolean contains(byte[] data, byte[] part) {
        for (int i = 0; i + part.length <= data.length; i++) {
            if (Arrays.equals(Arrays.copyOfRange(data, i, i + part.length), part)) return true;
        }
        return false;
    }
}
