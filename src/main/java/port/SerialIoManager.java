/*
 * Runs one serial channel, either a SerialPort or a plain input/output stream pair. startReading
 * starts a SerialReader thread that passes each chunk it reads to the DataCallback. startWriting
 * starts a HandlerThread whose Handler writes the byte array carried in each message's obj.
 * Messages should only be posted to writeHandler after startWriting has run. Each start method
 * restarts its thread if it has terminated and does nothing while it is still alive.
 */
package port;

import app.support.LogUtil;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;

import android_serialport_api.SerialPort;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import callback.DataCallback;

public class SerialIoManager {
    public final DataCallback listener;
    public final String portName;
    public SerialReader readThread;
    public HandlerThread writeThread;
    public Handler writeHandler;
    public SerialPort serialPort;
    public InputStream input;
    public OutputStream output;

    /**
     * The id argument is not stored.
     */
    public SerialIoManager(String path, SerialPort port, DataCallback callback, int id) {
        portName = path;
        serialPort = port;
        listener = callback;
    }

    public SerialIoManager(String path, InputStream inStream, OutputStream outStream, DataCallback callback, int id) {
        portName = path;
        input = inStream;
        output = outStream;
        listener = callback;
    }

    public void startReading() {
        if (readThread == null) {
            if (serialPort != null) {
                readThread = new SerialReader(serialPort) {
                    @Override
                    public void onBytesRead(byte[] data) {
                        if (listener != null) listener.onData(data);
                    }
                };
            }
            // In the stream form serialPort is null, so only one of the two readers is built.
            if (input != null) {
                readThread = new SerialReader(input) {
                    @Override
                    public void onBytesRead(byte[] data) {
                        if (listener != null) listener.onData(data);
                    }
                };
            }
            readThread.setName(portName + "ReadThread");
        } else if (readThread.getState() == Thread.State.TERMINATED) {
            LogUtil.logInfo("SerialPortIOManager", readThread.getName() + "TERMINATED");
            readThread = null;
            startReading();
            return;
        } else {
            // The reader is still alive, so nothing is started.
            return;
        }
        readThread.start();
    }

    public void startWriting() {
        if (writeThread == null) {
            writeThread = new HandlerThread(portName + "WriteHandlerThread");
            writeThread.start();
        } else if (writeThread.getState() == Thread.State.TERMINATED) {
            LogUtil.logInfo("SerialPortIOManager", writeThread.getName() + "TERMINATED");
            // A new thread has a new Looper, so the old Handler is dropped and rebuilt below.
            writeThread = new HandlerThread(portName + "WriteHandlerThread");
            writeThread.start();
            writeHandler = null;
        }
        if (writeHandler == null) {
            writeHandler = new Handler(writeThread.getLooper()) {
                @Override
                public void handleMessage(Message m) {
                    super.handleMessage(m);
                    byte[] data = (byte[]) m.obj;
                    // Nothing to write, or nowhere to write it: the message is ignored.
                    if (output == null && serialPort == null || data == null || data.length <= 0) return;
                    try {
                        // large writes go out in 500-byte chunks; the remainder follows after a short pause
                        if (data.length > 500) {
                            // E.g. 1234 bytes gives two 500-byte writes, then 234 bytes after the
                            // pause; exactly 1000 bytes gives two writes and no pause.
                            int loops = data.length / 500;
                            int remainder = data.length % 500;
                            for (int i = 0; i < loops; i++) {
                                byte[] buffer = new byte[500];
                                System.arraycopy(data, i * 500, buffer, 0, buffer.length);
                                // Each chunk goes both to the port's b with its length and to the
                                // stream, whichever of the two is set.
                                if (serialPort != null) serialPort.b(buffer, buffer.length);
                                if (output != null) output.write(buffer);
                            }
                            if (remainder > 0) {
                                byte[] buffer = new byte[remainder];
                                System.arraycopy(data, loops * 500, buffer, 0, buffer.length);
                                SystemClock.sleep(50L);
                                if (serialPort != null) serialPort.b(buffer, buffer.length);
                                if (output != null) output.write(buffer);
                            }
                        } else {
                            if (serialPort != null) serialPort.b(data, data.length);
                            if (output != null) output.write(data);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            };
        }
    }
}
