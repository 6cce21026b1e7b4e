/*
 * Runs a CAN bus link over a serial port, with one thread reading frames and one thread writing
 * queued commands. The read thread adds each frame to pendingFrames and submits processTask, which
 * polls one frame and hands it to dispatchFrame. The write thread sends one CommandEntry at a time
 * and waits on readyLatch for up to its timeout. dispatchFrame, handleResponse and parseDeviceList
 * count the latch down when a reply arrives, which lets the next command go. A detect task ticks
 * every second on per-channel counters that replies reset, and during a firmware transfer all
 * frames go to handleFirmwareUpdate.
 */
package app.ixrotro;

import app.device.ErrorLogger;
import app.device.FleetCircleManager;
import app.device.MessageBuilder;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import android_serialport_api.SerialPort;

import app.support.CacheManager;
import app.support.LogUtil;
import app.support.NamedThreadFactory;
import app.support.PacketAssembler;

import app.util.ByteUtils;

import model.DeviceNode;

import com.mibebex.mid.service.MainService;

import device.base.BaseDevice;
import device.base.BasePort;

import device.codes.DeviceTables;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import can.CanFrame;

import parser.ResponseParser;

import command.CommandEntry;
import command.ItemRegistry;

public class SocketCanPort extends BasePort {
    public static volatile SocketCanPort instance;

    public SocketCanWriteThread writeThread;

    public SocketCanReadThread readThread;

    /**
     * With zero core threads and a 1000-slot queue, tasks mostly run on a single worker in arrival
     * order, and more workers start only when the queue is full. If the queue is full with ten
     * workers running, the oldest queued task is discarded. No frame is lost that way, because
     * each task just polls whichever frame is next.
     */
    public ThreadPoolExecutor commandExecutor = new ThreadPoolExecutor(0, 10, 3000, TimeUnit.MILLISECONDS, new ArrayBlockingQueue(1000), new NamedThreadFactory("SocketCanPort"),
            new ThreadPoolExecutor.DiscardOldestPolicy());

    public ConcurrentLinkedQueue<CanFrame> pendingFrames = new ConcurrentLinkedQueue<>();


    /**
     * Each run handles at most one frame. A null poll means earlier runs already drained the
     * queue, as happens when a duplicate frame was skipped but a task was still submitted.
     */
    public Runnable processTask = new Runnable() {
        public void run() {
            try {
                CanFrame canFrame = SocketCanPort.this.pendingFrames.poll();
                if (canFrame == null) {
                    return;
                }
                dispatchFrame(canFrame);
            } catch (Exception e) {
                ErrorLogger.logError(e, MessageBuilder.create("proccessRunable-Exception:"), "SocketCanPort");
            }
        }
    };


    // Per-channel counters of detect ticks without a reply
    public HashMap<Integer, AtomicInteger> timeoutCounters = new HashMap<>();

    /**
     * Devices keyed by channel id, which the detect task uses to report a lost connection.
     */
    public HashMap<Integer, BaseDevice> devices = new HashMap<>();

    public ScheduledExecutorService detectExecutor = null;

    /**
     * Devices keyed by CAN id; each one receives every frame that carries that id in
     * dispatchFrame.
     */
    public HashMap<Integer, List<BaseDevice>> tagDevices = new HashMap<>();

    public SocketCanPort(Context context) {
        super(context);
        LogUtil.logInfo("SocketCanPort", "");
    }

    /**
     * Drops byte 0 of the assembled reply, parses the rest into nodes, and registers each node by
     * its address read as an int, replacing any node already stored under that address.
     */
    private void parseDeviceList(byte[] payload) {
        byte[] raw = Arrays.copyOfRange(payload, 1, payload.length);
        List<DeviceNode> nodes = ResponseParser.parseDevices(raw);

        if (!nodes.isEmpty()) {
            for (DeviceNode node : nodes) {
                ItemRegistry.getInstance().nodeMap.put(ByteUtils.bytesToInt(node.getAddress()), node);

            }
        }
        // The latch is released even when no nodes were parsed, so the write thread stops waiting
        // either way.
        readyLatch.countDown();
    }

    /**
     * Releases the waiting write thread before analysing the assembled firmware reply.
     */
    private void handleResponse(byte[] result) {
        readyLatch.countDown();
        analyseFirmwareReply(result);
    }

    /**
     * Double-checked locking on the volatile field; later calls return the first instance whatever
     * context they pass.
     */
    public static SocketCanPort getInstance(Context context) {
        if (instance == null) {
            synchronized (SocketCanPort.class) {
                if (instance == null) {
                    instance = new SocketCanPort(context);
                }
            }
        }
        return instance;
    }

    @Override
    public void init() {
        this.handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // This handler only ever increments sequence. Starting from 0, attempts run at
                // counts 1, 2 and 3, and the fourth message fails the check, which ends the loop.
                // A successful open also ends it, because it sets running.
                try {
                    // Retry opening the port up to three times, once per second
                    if (msg.what == 16776960 && !SocketCanPort.this.running && ++SocketCanPort.this.sequence <= 3) {
                        SocketCanPort.this.openSerial();
                        sendEmptyMessageDelayed(16776960, 1000);
                    }
                } catch (Exception e) {
                    ErrorLogger.logError(e, MessageBuilder.create("mHandler-handleMessage-Exception:"), "SocketCanPort");
                }
            }
        };
    }

    @Override
    public void open() {
        // Resets the port rather than opening it. Pending retry messages are removed, and the
        // detect executor is shut down and cleared so that startDetectTask builds a fresh one.
        if (this.handler != null) {
            this.handler.removeCallbacksAndMessages(null);
        }

        if (detectExecutor != null) {
            detectExecutor.shutdown();
            detectExecutor = null;
        }

        // Queued commands, unhandled frames, timeout counters and device entries are discarded and
        // the firmware manager is reset, so nothing from the previous session carries over.
        sendQueue.clear();
        pendingFrames.clear();
        timeoutCounters.clear();
        devices.clear();
        fireManager.reset();

    }

    public final void openSerial() {
        try {
            // An existing SerialPort is reused; only a failed attempt clears it below, so the next
            // attempt opens the path again.
            if (serialPort == null) {
                serialPort = new SerialPort(DeviceConfig.getDevicePath());
            }
            // running is set before the threads start, so the write loop can take commands at
            // once.
            this.running = true;

            if (this.readThread == null) {
                this.readThread = new SocketCanReadThread();
                this.readThread.setName("SocketCanPortRead");
                this.readThread.start();
            } else if (this.readThread.getState() == Thread.State.TERMINATED) {
                this.readThread = new SocketCanReadThread();
                this.readThread.start();
            }

            if (this.writeThread == null) {
                this.writeThread = new SocketCanWriteThread();
                this.writeThread.setName("SocketCanPortWrite");
                this.writeThread.start();
            } else if (this.writeThread.getState() == Thread.State.TERMINATED) {
                this.writeThread = new SocketCanWriteThread();
                this.writeThread.start();
            }
            LogUtil.logInfo("SocketCanPort", "OpenSerial-Open Success");
            startDetectTask();
            return;
        } catch (SecurityException e) {
            LogUtil.logError("SocketCanPort", MessageBuilder.create("OpenSerial-SecurityException:")
                    .append(e.getMessage()).toString());
        } catch (Exception e) {
            ErrorLogger.logError(e, MessageBuilder.create("OpenSerial-Exception:"), "SocketCanPort");
        }
        // Any exception leaves the port closed, which lets the handler's retry try again while
        // sequence allows.
        this.running = false;
        this.serialPort = null;
    }

    public void startDetectTask() {
        // Only one detect executor exists until open shuts it down. The first tick runs after 10
        // ms, and each later tick starts 1000 ms after the previous one ends.
        if (detectExecutor == null) {
            detectExecutor = new ScheduledThreadPoolExecutor(1, new NamedThreadFactory("SocketCanDetect"));
            detectExecutor.scheduleWithFixedDelay(new Runnable() {
                public void run() {
                    try {
                        // Report a timeout once a channel has missed more than three ticks
                        for (Map.Entry<Integer, AtomicInteger> entry : timeoutCounters.entrySet()) {
                            // A counter at 3 becomes 4 on this tick, is set back to 0, and the
                            // channel's device is told it is disconnected. With no replies, this
                            // repeats every fourth tick.
                            if (entry.getValue().incrementAndGet() > 3) {
                                entry.getValue().set(0);
                                if (SocketCanPort.this.devices.get(entry.getKey()) != null) {
                                    SocketCanPort.this.devices.get(entry.getKey()).updateConnectState(0, entry.getKey(), false);
                                }
                            }
                        }

                    } catch (Exception e) {
                        ErrorLogger.logError(e, MessageBuilder.create("detectTask-Exception:"), "SocketCanPort");
                    }
                }
            }, 10, 1000, TimeUnit.MILLISECONDS);
        }
    }

    public class SocketCanReadThread extends Thread {
        public void run() {
            super.run();
            while (true) {
                try {
                    // New arrays are made for each read, so a queued frame never shares buffers
                    // with a later read.
                    int[] header = new int[3];
                    byte[] data = new byte[8];
                    serialPort.socketCanRead(header, data);
                    CanFrame canFrame = new CanFrame(8, header[0], header[1], header[2], data);
                    // A frame equal to one still waiting is not queued twice, but a task is
                    // submitted regardless.
                    if (!pendingFrames.contains(canFrame)) {
                        pendingFrames.add(canFrame);
                    }
                    commandExecutor.submit(processTask);

                    Thread.sleep(1);
                } catch (Exception e) {
                    // Exceptions are logged and the loop keeps reading, since it has no exit
                    // condition.
                    ErrorLogger.logError(e, MessageBuilder.create("ReadThread-Exception:"), "SocketCanPort");
                }
            }
        }
    }

    public class SocketCanWriteThread extends Thread {
        public void run() {
            super.run();
            while (true) {
                try {
                    // The outer loop keeps the thread alive after any exception. The inner loop
                    // takes one command at a time and blocks while the queue is empty.
                    while (running) {
                        CommandEntry cmd = sendQueue.take();

                        // A timeout of 0, as dispatchFrame uses, makes the await below return at
                        // once, so the next command follows without waiting for a reply.
                        int delayMs = cmd.timeout;
                        CanFrame sendFrame = cmd.frame;
                        // An entry without a frame is taken and dropped, with no wait.
                        if (sendFrame != null) {
                            // The latch for the reply is made before the write, so a quick reply
                            // is not missed
                            readyLatch = new CountDownLatch(1);
                            // Retry the write once after a short pause if it failed
                            if (serialPort.socketCanWrite(sendFrame.canId, sendFrame.type, sendFrame.flag, sendFrame.extra, sendFrame.data) < 0) {

                                Thread.sleep(10);
                                serialPort.socketCanWrite(sendFrame.canId, sendFrame.type, sendFrame.flag, sendFrame.extra, sendFrame.data);
                            }
                            // The device's session is updated after the write and before the wait
                            // for the reply.
                            if (cmd.device != null) {
                                cmd.device.updateSession(cmd.sessionId, cmd.sessionData);
                            }

                            // Wait for the reply or until the command's timeout elapses
                            readyLatch.await(delayMs, TimeUnit.MILLISECONDS);
                        }
                    }
                } catch (NullPointerException e) {
                    LogUtil.logError("SocketCanPort", MessageBuilder.create("CmdPoolWriteThread-NullPointerException:")
                            .append(e.getMessage()).toString());
                } catch (InterruptedException e) {
                    LogUtil.logError("SocketCanPort", MessageBuilder.create("CmdPoolWriteThread-InterruptedException:")
                            .append(e.getMessage()).toString());
                } catch (Exception e) {
                    ErrorLogger.logError(e, MessageBuilder.create("CmdPoolWriteThread-Exception:"), "SocketCanPort");
                }
            }
        }
    }

    /**
     * Batch entries go through enqueue and always return false; otherwise the method returns the
     * result of enqueueTask for the given device. No session data is set on the entry.
     */
    public final boolean sendFrame(boolean batch, int device, CanFrame frame, int timeoutMs) {

        CommandEntry entry = new CommandEntry();
        entry.frame = frame;
        entry.timeout = timeoutMs;

        if (batch) {
            enqueue(entry);
            return false;
        }
        return enqueueTask(device, entry);
    }

    public final void dispatchFrame(CanFrame currentFrame) {
        // Frames are ignored while the main service is absent, and during a firmware transfer they
        // go only to handleFirmwareUpdate.
        if (MainService.getInstance() == null) {
            return;
        }

        if (fireManager.isTransferring()) {
            handleFirmwareUpdate(currentFrame);
            return;
        }

        // packetId is the upper 16 bits of the id, so a canId of 0x1F400012 gives 0x1F40, which is
        // 8000. The shift is signed, so an id with its top bit set gives a negative packetId,
        // which never matches.
        int packetId = (0xFFFF0000 & currentFrame.canId) >> 16;
        int tableId = currentFrame.canId;
        if (packetId == 8000) {
            // Arrays.equals against an empty array is true only for a zero-length payload, not for
            // null.
            byte[] data = currentFrame.data;

            // An empty payload is answered with two request frames
            if (Arrays.equals(new byte[]{}, data)) {
                // 524288000 is 8000 shifted left by 16, so the request keeps packet id 8000. To
                // that it adds the received id's low byte shifted left by 8, plus frameSize; a low
                // byte of 0x12 adds 0x1200 plus frameSize.
                tableId = 524288000 + ((currentFrame.canId & 255) << 8) + DeviceTables.frameSize;

                CanFrame reqFrame = new CanFrame();
                reqFrame.canId = tableId;
                reqFrame.flag = 1;
                reqFrame.data = new byte[]{};
                reqFrame.type = 8;

                CanFrame reqFrame2 = new CanFrame();
                reqFrame2.canId = tableId;
                reqFrame2.flag = 1;
                reqFrame2.data = new byte[]{};
                reqFrame2.type = 8;

                // Both requests go through enqueueTask with device 0 and a zero timeout, so the
                // write thread does not wait for their replies.
                sendFrame(false, 0, reqFrame, 0);
                sendFrame(false, 0, reqFrame2, 0);
                return;
            }

            // The lookup uses the full CAN id, and a frame with no cached table is dropped.
            Integer tableCode = DeviceTables.extraCodeMap.get(tableId);

            FleetCircleManager table = CacheManager.getInstance().getTable(tableCode);

            if (table != null) {
                table.handleRawPacket(this, tableCode, data);
            }

        } else if (currentFrame.flag == 1) {
            byte[] recvBytes = currentFrame.data;
            // Byte 0 decides whether the frame starts a new buffer or extends one, and the
            // completed bytes go to parseDeviceList. Frames with any other first byte are ignored.
            if (recvBytes[0] == -125) {
                PacketAssembler.startBuffer(recvBytes[0], recvBytes);
            } else if (recvBytes[0] == -109) {
                PacketAssembler.appendBuffer(recvBytes[0], recvBytes, bytes -> {
                    parseDeviceList(bytes);
                });
            }
        } else if (tagDevices.containsKey(tableId)) {
            List<BaseDevice> taggedDevices = tagDevices.get(tableId);
            for (int i = 0; i < taggedDevices.size(); i++) {
                BaseDevice device = taggedDevices.get(i);
                if (device != null) {
                    // A device that reports this id as the awaited reply releases the write
                    // thread. When several devices share one id the latch may be counted down more
                    // than once, which has no extra effect.
                    if (device.checkState(tableId)) {
                        readyLatch.countDown();
                    }
                    // A device without a channel for this id gets flag 0 and leaves every counter
                    // alone.
                    Integer channelId = device.getFlag(tableId);
                    int flag = 0;
                    if (channelId != null) {
                        flag = channelId;
                        // A reply resets the channel's timeout counter
                        if (timeoutCounters.get(channelId) != null) {
                            timeoutCounters.get(channelId).set(0);
                        }
                    }
                    device.sendData(0, flag, tableId, currentFrame.data);
                }
            }
        }
    }

    public void handleFirmwareUpdate(CanFrame currentFrame) {
        // Frames with this one id are skipped during a transfer.
        if (currentFrame.canId == 413202422) {
            return;
        }

        if (currentFrame.flag == 1) {
            LogUtil.logInfo("SocketCanPort", "analyseSocketCanFirmwareUpdate:" + currentFrame);
        }

        byte[] result = currentFrame.data;
        byte code = result[0];

        // Two codes are single-frame replies, handled at once. Four codes open a multi-frame
        // buffer and four others extend one, and the completed result is passed to handleResponse.
        // Any other first byte is ignored.
        if (code == -0x7A || code == -0x79) {
            readyLatch.countDown();
            analyseFirmwareReply(currentFrame.data);

        } else if (code == -0x7d ||
                code == -0x7c ||
                code == -0x7b ||
                code == -0x60) {
            PacketAssembler.startBuffer(code, result);

        } else if (code == -0x6d ||
                code == -0x6c ||
                code == -0x6b ||
                code == -0x50) {
            PacketAssembler.appendBuffer(code, result, bytes -> {
                handleResponse(bytes);
            });
        }
    }
}
