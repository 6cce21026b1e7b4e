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
    /** Every pair made in this JVM, by the path a port opens. */
    static final Map<String, Pty> made = new HashMap<>();
    public final String path;
    final ByteArrayOutputStream got = new ByteArrayOutputStream();
    final OutputStream out;

    public Pty(String name) throws Exception {
        File dir = Files.createTempDirectory("pty").toFile();
        path = dir + "/" + name + "-a";
        String b = dir + "/" + name + "-b";
        Process p = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + path, "pty,raw,echo=0,link=" + b)
                .redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
        await(() -> new File(path).exists() && new File(b).exists());
        out = new FileOutputStream(b);
        synchronized (made) { made.put(path, this); }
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
     * The pair that a mid.dev.* setting points at, made (and the setting pointed at it) when there
     * is none yet. The ports are singletons that keep the first device file they open, so each
     * test class of this JVM plays its devices on this one pair.
     */
    public static Pty line(String setting) throws Exception {
        synchronized (made) {
            Pty pty = made.get(System.getProperty(setting, ""));
            if (pty == null) {
                pty = new Pty(setting);
                System.setProperty(setting, pty.path);
            }
            return pty;
        }
    }

    /** All the port has written so far. */
    public byte[] got() {
        synchronized (got) { return got.toByteArray(); }
    }

    public void send(byte[] data) throws Exception {
        out.write(data);
        out.flush();
    }

    /** Waits up to 4 s, Android's clock, which the service's loopers run on, keeping pace. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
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
