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
    /** One pair a setting for the whole JVM: the ports are singletons that keep the file they opened first. */
    static final Map<String, Pty> PAIRS = new HashMap<>();

    public final String path;
    final ByteArrayOutputStream got = new ByteArrayOutputStream();
    final OutputStream out;

    /** The pair that the setting (a system property such as mid.dev.socketcan) points at, made on first use. */
    public static synchronized Pty of(String setting) throws Exception {
        Pty pty = PAIRS.get(setting);
        if (pty == null) {
            pty = new Pty(setting);
            PAIRS.put(setting, pty);
            System.setProperty(setting, pty.path);
        }
        return pty;
    }

    /** A new pair, for a device file that the code opens anew each time (a port's goes through {@link #of}). */
    public Pty(String name) throws Exception {
        File dir = Files.createTempDirectory("pty").toFile();
        path = dir + "/" + name + "-a";
        String b = dir + "/" + name + "-b";
        Process p = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + path, "pty,raw,echo=0,link=" + b)
                .redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
        await(() -> new File(path).exists() && new File(b).exists());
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

    /** Forgets what the port has written so far. */
    public void clear() {
        synchronized (got) { got.reset(); }
    }

    /** All the port has written since the pair was made or cleared. */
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
