/*
 * Reads from a SerialPort or an InputStream into one reused 1024-byte buffer until interrupted and
 * hands each non-empty read to onBytesRead as a new array of exactly that length. It stops on a
 * negative length, an IOException, or an interrupt during its idle sleep.
 */
package port;

import android_serialport_api.SerialPort;

import java.io.IOException;
import java.io.InputStream;

public abstract class SerialReader extends Thread {
    public SerialPort serialPort;
    public InputStream input;
    public final byte[] buffer;

    public SerialReader(SerialPort port) {
        serialPort = port;
        buffer = new byte[1024];
    }

    public SerialReader(InputStream inStream) {
        input = inStream;
        buffer = new byte[1024];
    }

    @Override
    public synchronized void start() {
        super.start();
    }

    @Override
    public void run() {
        super.run();
        while (!isInterrupted()) {
            try {
                // With no source set, the thread ends at once.
                if (input == null && serialPort == null) return;
                int length = 0;
                if (input != null) length = input.read(buffer);
                // When a port is set, the length returned by its a replaces the stream's count.
                if (serialPort != null) length = serialPort.a(buffer, buffer.length);
                if (length < 0) return;
                // An idle serial port reads 0 bytes: wait and read again.
                if (length == 0) {
                    Thread.sleep(5);
                    continue;
                }
                // The buffer is refilled on the next read, so each chunk gets its own copy.
                byte[] data = new byte[length];
                System.arraycopy(buffer, 0, data, 0, length);
                onBytesRead(data);
            } catch (IOException e) {
                e.printStackTrace();
                return;
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public abstract void onBytesRead(byte[] data);
}
