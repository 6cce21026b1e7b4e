/*
 * Stand-in for the vendor's serial port class (android_serialport_api.SerialPort), whose native
 * part ships with the device image and can't be had here. It opens the device file it is given
 * (on this machine a pseudo-terminal made by socat, or a plain file) for reading and writing;
 * baud rate and flags are ignored.
 *
 * CAN records of socketCanRead/socketCanWrite travel over the same file in a fixed binary
 * layout of 24 bytes: four big-endian 32-bit ints (canId, type, flag, extra) then 8 data bytes.
 */
package android_serialport_api;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class SerialPort {
    private final FileInputStream in;
    private final FileOutputStream out;

    public SerialPort(File device, int baudRate, int dataBits, int stopBits) throws IOException {
        in = new FileInputStream(device);
        out = new FileOutputStream(device);
    }

    public SerialPort(File device, int baudRate, int dataBits, int stopBits, boolean nonStandard) throws IOException {
        this(device, baudRate, dataBits, stopBits);
    }

    public SerialPort(String path) throws IOException {
        this(new File(path), 0, 0, 0);
    }

    /** Reads what is waiting, up to len bytes: 0 when nothing is, negative on error. */
    public int a(byte[] buffer, int len) {
        try {
            int waiting = in.available();
            if (waiting <= 0) return 0;
            return in.read(buffer, 0, Math.min(waiting, len));
        } catch (IOException e) {
            return -1;
        }
    }

    /** Writes the first len bytes. */
    public void b(byte[] buffer, int len) throws IOException {
        out.write(buffer, 0, len);
        out.flush();
    }

    /** Blocks for one CAN record: meta gets canId, type and flag; data its 8 bytes. */
    public int socketCanRead(int[] meta, byte[] data) throws IOException {
        byte[] record = new byte[24];
        new DataInputStream(in).readFully(record);
        ByteBuffer buf = ByteBuffer.wrap(record);
        for (int i = 0; i < 4; i++) {
            int v = buf.getInt();
            if (i < meta.length) meta[i] = v;
        }
        buf.get(data, 0, Math.min(8, data.length));
        return 8;
    }

    /** Writes one CAN record; negative on failure. */
    public int socketCanWrite(int canId, int type, int flag, int extra, byte[] data) {
        ByteBuffer buf = ByteBuffer.allocate(24).putInt(canId).putInt(type).putInt(flag).putInt(extra);
        if (data != null) buf.put(data, 0, Math.min(8, data.length));
        try {
            out.write(buf.array());
            out.flush();
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    /** Closes the device file. */
    public void close() {
        try {
            in.close();
            out.close();
        } catch (IOException ignored) {
        }
    }
}
