/*
 * Frames traffic on a serial line to and from an MCU that bridges a CAN bus. ReadThread splits
 * incoming bytes on the 0xF6 start byte and removes escape sequences. It queues each complete
 * decoded frame and submits processTask to cmdExecutor, which checks the CRC and routes the frame
 * to parseMCUData, dispatchFrame or analyseFirmwareReply. WriteThread takes one command at a time
 * from sendQueue, writes it, and waits on readyLatch until a reply handler counts it down or the
 * command's timeout passes. retryCounts is zeroed by dispatchFrame and incremented by the detect
 * task, and the detect task marks devices disconnected when too many of its ticks pass without a
 * reset.
 */
package app.ixrotro;

import can.FrameEncoder;
import command.CommandEntry;
import command.ItemRegistry;
import app.device.McuConfigModule;
import app.device.ErrorLogger;
import app.device.FleetCircleManager;
import app.device.ForwardingListener;
import app.device.SessionCallback;
import model.DeviceNode;
import parser.ResponseParser;
import app.support.CacheManager;
import app.support.LogUtil;
import app.support.NamedThreadFactory;
import app.support.PacketAssembler;
import app.util.ByteUtils;
import app.util.Checksum;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import android_serialport_api.SerialPort;

import com.mibebex.mid.service.MainService;

import device.base.BaseDevice;
import device.base.BasePort;
import device.codes.BaudRate;
import device.codes.DeviceTables;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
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

public class CanPort extends BasePort
{
    /**
     * Declared volatile so other threads read a fully published reference; nothing in this class
     * assigns it.
     */
    public static volatile CanPort instance;
    /**
     * Runs processTask once per decoded frame. With a core size of 0 and a queue of 1000,
     * ThreadPoolExecutor adds threads beyond the first only once the queue is full, so frames are
     * normally handled by one worker in arrival order. When the queue is full, DiscardOldestPolicy
     * drops a queued task, but every task polls whichever frame is at the head, so a dropped task
     * only delays frames until the next submission.
     */
    public ThreadPoolExecutor cmdExecutor = new ThreadPoolExecutor(0, 10, 3000L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue(0x3e8), new NamedThreadFactory("CanPort"), new ThreadPoolExecutor.DiscardOldestPolicy());
    /**
     * Ordinary decoded frames that do not qualify for pendingData; processTask drains them only
     * while pendingData is empty.
     */
    public ConcurrentLinkedQueue<byte[]> pendingFrames = new ConcurrentLinkedQueue<>();
    /**
     * Bytes of the frame currently being assembled, starting with the 0xF6 start byte; ReadThread
     * fills it, and openSerial, onBaudRateChange and open clear it.
     */
    public List<Byte> recvBuffer = new ArrayList();
    public WriteThread writeThread;
    public ReadThread readThread;


    /**
     * Idle counters keyed by the flag that a device returns from getFlag. The detect task
     * increments them once per second, and dispatchFrame sets them back to 0 whenever that device
     * gets a frame.
     */
    public HashMap<Integer, AtomicInteger> retryCounts = new HashMap<>();
    /**
     * Looked up by the same keys as retryCounts, so the detect task can notify the device whose
     * counter overflowed.
     */
    public HashMap<Integer, BaseDevice> devices = new HashMap<>();
    public boolean opened = false;
    /**
     * Counts escape pairs found by readFrame in the length field of the current frame; ReadThread
     * subtracts it when it compares the buffered size with expectedLength.
     */
    public int escapeCount = 0;
    /**
     * Null until startDetectTask creates it; open shuts it down and sets it back to null, so a
     * later startDetectTask can schedule it again.
     */
    public ScheduledExecutorService detectExecutor = null;

    /**
     * Maps a CAN id to every device that wants frames with that id; dispatchFrame hands each of
     * them a copy of the call.
     */
    public HashMap<Integer, List<BaseDevice>> tagDevices = new HashMap<>();

    /**
     * Length taken from the frame header; 0 means the header of the current frame has not been
     * read yet.
     */
    public int expectedLength = 0;

    /**
     * 定义处理队列数据的任务
     */
    public Runnable processTask = new Runnable()
    {
        @Override
        public void run()
        {
            try
            {
                // Frames in pendingData are polled first, so firmware and MCU replies get ahead of
                // ordinary CAN traffic.
                byte[] tempData = null;
                //入队的优先级更高
                tempData = pendingData.poll();
                if (tempData == null)
                {
                    tempData = pendingFrames.poll();
                }
                if (tempData == null)
                {
                    return;
                }

                // The last two bytes carry a checksum over everything before them, and any frame
                // that does not match is dropped silently.
                int crc = readCrc(tempData);
                if (crc != Checksum.compute(tempData, tempData.length - 2))
                {
                    return;
                }
                //参数未配置前，接收所有信息并处理
                if (!fireManager.isTransferring())
                {
                    // 246 is the same 0xF6 start byte. Types 2 and 3 carry a four-byte CAN id at
                    // offsets 2 to 5, followed by data up to the checksum. A 16-byte frame, for
                    // example, gives 16 - 6 - 2 = 8 data bytes.
                    if ((tempData[0] & 0xFF) == 246 && (tempData[1] == 2 || tempData[1] == 3))
                    {
                        //解析id
                        int canid = ByteUtils.bytesToInt(new byte[] {tempData[2], tempData[3], tempData[4], tempData[5]});
                        //只获取data区域
                        byte[] data = new byte[tempData.length - 6 - 2];
                        System.arraycopy(tempData, 6, data, 0, data.length);

                        dispatchFrame(canid, data);
                    }
                    else if ((tempData[0] & 0xFF) == 246 && tempData[1] == 1)
                    {
                        // Releases WriteThread before parsing, so the next command is not held
                        // back for the rest of its timeout.
                        readyLatch.countDown();
                        //解析MCU数据
                        parseMCUData(tempData);
                    }

                    return;
                }

                // While a transfer runs, only CAN frames with the six ids listed below and the
                // firmware frames handled after this block are used; everything else is ignored.
                if ((tempData[0] & 0xFF) == 246 && (tempData[1] == 2 || tempData[1] == 3))
                {
                    int canid = ByteUtils.bytesToInt(new byte[] {tempData[2], tempData[3], tempData[4], tempData[5]});
                    byte[] data = new byte[tempData.length - 8];
                    System.arraycopy(tempData, 6, data, 0, data.length);

                    if (canid == 0x18BBF741 || canid == 0x18BBF742 || canid == 0x18BBF711 || canid == 0x18BBF7C0 || canid == 0x18BBF7C1 || canid == 0x18BBF7A0)
                    {
                        LogUtil.logInfo("CanPort", "ReadThread-receive:" + ByteUtils.bytesToHex(tempData));
                        // Reply codes 0x82, 0x84 and 0x86 always fit in one frame and are handled
                        // at once.
                        if (data[0] == (byte)0x82 || data[0] == (byte)0x84 || data[0] == (byte)0x86)
                        {
                            readyLatch.countDown();
                            analyseFirmwareReply(data);
                        }
                        if (data[0] == (byte)0x85)
                        {
                            // data[1] and data[2] hold the total payload size. With 8 data bytes,
                            // 5 of them are payload, so a size of 5 completes in this frame, while
                            // a size of 20 opens a buffer under code 0x85 that later frames
                            // extend.
                            int size = 0;
                            //获取总长度
                            size = ByteUtils.bytesToShort(new byte[] {data[1], data[2]});
                            //如果是第一帧，即=已接收数据大小，则收齐，否则则记录
                            if (size == data.length - 3)
                            {
                                readyLatch.countDown();
                                analyseFirmwareReply(data);
                            }
                            else
                            {
                                PacketAssembler.startBuffer(data[0], data);
                            }
                        }
                        else if (data[0] == (byte)0x94 || data[0] == (byte)0x95 || data[0] == (byte)0x96)
                        {
                            // Continuation codes 0x94 to 0x96 are passed to PacketAssembler. The
                            // lambda releases the latch and parses the array it is handed, not the
                            // single frame.
                            PacketAssembler.appendBuffer(data[0], data, assembled -> {
                                readyLatch.countDown();
                                analyseFirmwareReply(assembled);
                            });
                        }


                    }
                }
                else if (tempData[1] == (byte)0xFF && tempData[2] == (byte)0x80)
                {
                    // This check runs on the decoded frame. ReadThread uses the same byte pair to
                    // place such frames in pendingData.
                    LogUtil.logInfo("CanPort", "ReadThread-receive:" + ByteUtils.bytesToHex(tempData));
                    readyLatch.countDown();
                    analyseFirmwareReply(tempData);
                }


            }
            catch (Exception e)
            {
                ErrorLogger.logError(e, new StringBuilder("proccessRunable-Exception:"), "CanPort");
            }
        }
    };

    public CanPort(Context context)
    {
        super(context);
        LogUtil.logInfo("CanPort", "CanPort-构造函数");
    }

    /**
     * Skips index 0 of the assembled reply, parses the remaining bytes into nodes, and stores each
     * node in the registry keyed by its address.
     */
    private void parseDeviceList(byte[] data)
    {

        byte[] revData = Arrays.copyOfRange(data, 1, data.length);
        List<DeviceNode> nodeList = ResponseParser.parseDevices(revData);

        //获取现存的模块
        if (!nodeList.isEmpty())
        {
            for (DeviceNode node : nodeList)
            {
                //分类存储
                ItemRegistry.getInstance().nodeMap.put(ByteUtils.bytesToInt(node.getAddress()), node);
            }
        }
        // Counts down even when no nodes were parsed, so an empty list still releases the command
        // waiting in WriteThread.
        readyLatch.countDown();
    }

    /**
     * 根据id分发处理数据
     */
    public final void dispatchFrame(int canId, byte[] data)
    {
        // Frames that arrive before MainService exists are dropped.
        if (MainService.getInstance() == null)
        {
            return;
        }
        // Ids whose upper 16 bits are 0x1F40, such as 0x1F40xxxx, bypass tagDevices. They go
        // to the table found through extraCodeMap.
        if (((canId >> 16) & 0xFFFF) == 0x1F40)
        {
            Integer moduleId = DeviceTables.extraCodeMap.get(canId);
            FleetCircleManager table = CacheManager.getInstance().getTable(moduleId);

            if (table != null)
            {
                table.handleRawPacket(this, moduleId, data);
            }
        }
        else
        {
            // Ids not registered in tagDevices are used only when they belong to the device-list
            // reply range below.
            if (tagDevices.containsKey(canId))
            {
                for (BaseDevice device : tagDevices.get(canId))
                {
                    if (device == null)
                    {
                        continue;
                    }

                    // checkState decides whether this frame answers the command in flight. Only
                    // then is WriteThread released early.
                    if (device.checkState(canId))
                    {
                        readyLatch.countDown();
                    }

                    // processId stays 0 when the device has no flag for this id. Otherwise the
                    // same flag resets that device's retryCounts entry, which keeps the detect
                    // task from marking it disconnected.
                    int processId = 0;
                    // 清除超时计时
                    Integer tempFlag = device.getFlag(canId);
                    if (tempFlag != null)
                    {
                        processId = tempFlag;
                        if (retryCounts.get(tempFlag) != null)
                        {
                            retryCounts.get(tempFlag).set(0);
                        }
                    }

                    // 分发数据
                    device.sendData(0, processId, canId, data);
                }
            }
            else
            {
                // The mask ignores the low byte, so any id from 0x18A0F700 to 0x18A0F7FF counts as
                // part of the device list reply.
                if ((canId & 0xFFFFFF00) == 0x18A0F700)
                {
                    if (data[0] == (byte)0x83)
                    {
                        PacketAssembler.startBuffer(data[0], data);
                    }
                    else if (data[0] == (byte)0x93)
                    {
                        // 0x83 opens the buffer and 0x93 continues it. parseDeviceList receives
                        // whatever array the assembler passes on.
                        PacketAssembler.appendBuffer(data[0], data, assembled -> parseDeviceList(assembled));
                    }


                }
                return;
            }

        }
    }



    /**
     * 解析MCU数据
     */
    public final void parseMCUData(byte[] revData)
    {
        // Looks up the module registered under port 71. If it is missing, every MCU frame is
        // ignored.
        McuConfigModule mcuConfig = (McuConfigModule)MainService.getInstance().getShortPortMap().get((short) 71);
        if (mcuConfig != null)
        {
            // revData[2] to revData[4] select the acknowledged command. The two 0x06 checks differ
            // in revData[4], so at most one of them matches.
            if (revData[2] == 0x06 && revData[3] == 0x00 && revData[4] == 0x00)
            {
                LogUtil.logInfo("MCU", "parseMCUData-设置CAN波特率成功");
                //成功
                mcuConfig.ackRetryCount = 3;
                //取消定时重发
                if (mcuConfig.handler != null)
                {
                    if (mcuConfig.handler.hasMessages(1))
                    {
                        mcuConfig.handler.removeMessages(1);
                    }
                }

                //查询注册的模块

                mcuConfig.collectDeviceConfig(mcuConfig.deviceIds);

            }
            // Once the UART rate has been acknowledged, the port is reopened at R_750000. Through
            // onBaudRateChange this also starts beginConfig again while no transfer is running.
            if (revData[2] == 0x06 && revData[3] == 0x00 && revData[4] == 0x01)
            {
                LogUtil.logInfo("MCU", "parseMCUData-设置UART波特率成功");
                mcuConfig.ackRetryCount = 3;
                if (mcuConfig.handler != null)
                {
                    if (mcuConfig.handler.hasMessages(5))
                    {
                        mcuConfig.handler.removeMessages(5);
                    }
                }

                //保存当前波特率
                CanPort channelPort = (CanPort)MainService.getInstance().getChannelPorts().get(0);
                channelPort.baudRate = BaudRate.R_750000;

                //按新波特率重新打开串口
                channelPort.onBaudRateChange(channelPort.baudRate);

            }
            else if (revData[2] == 0x10 && revData[3] == 0x00 && revData[4] == 0x00)
            {
                LogUtil.logInfo("MCU", "parseMCUData-CAN周期数据发送开关");
                // The switch has been acknowledged, so the retry message 6 is cancelled. The
                // callback chosen in the version branch below then runs.
                mcuConfig.canRetryCount = 6;
                //取消定时重发
                if (mcuConfig.handler != null)
                {
                    if (mcuConfig.handler.hasMessages(6))
                    {
                        mcuConfig.handler.removeMessages(6);
                    }
                }



                //执行回调
                if (mcuConfig.callback != null)
                {
                    mcuConfig.callback.onComplete();
                }

            }
            else if (revData[2] == 0x03 && revData[3] == 0x00 && revData[4] == 0x00)
            {
                // revData[6] gives the text length and the text starts at index 7; at most 30
                // bytes are copied. With revData[6] = 12, readData[0..11] is filled and the rest
                // stays zero, and trim later removes those zero characters because String.trim
                // strips every char up to U+0020.
                byte[] readData = new byte[30];
                for (int i = 0; i < revData[6] && i < readData.length; i++)
                {
                    readData[i] = revData[i + 7];
                }

                DeviceNode node = new DeviceNode();
                node.setVersion(readData);
                node.setAddress(new byte[] {ByteUtils.shortToBytes((short) 71)[0], ByteUtils.shortToBytes((short) 71)[1], 0x00});

                //分类存储
                if (ItemRegistry.getInstance() != null)
                {
                    LogUtil.logInfo("MCU", "parseMCUData-获取版本号成功");
                    // The version text is kept in the registry and, trimmed, in mcuConfig.tag,
                    // which the parsing below splits.
                    ItemRegistry.getInstance().nodeMap.put(0x4700, node);



                    //参数保存
                    mcuConfig.tag = new String(readData).trim();

                    LogUtil.logInfo("MCU", "parseMCUData-MCU processID:" + mcuConfig.tag);

                    mcuConfig.queryRetryCount = 6;
                    //停止查询相关状态
                    if (mcuConfig.handler != null)
                    {
                        if (mcuConfig.handler.hasMessages(2))
                        {
                            mcuConfig.handler.removeMessages(2);
                        }
                    }

                    //获取版本号
                    String[] textArgs = mcuConfig.tag.split(" ");
                    // The tag is split on spaces and its second word on dots. The second and third
                    // parts are read as hex. For "X 1.02.11", mark1 is 2 and mark2 is 0x11.
                    if (textArgs.length > 1)
                    {
                        String[] versions = textArgs[1].split("\\.");

                        CanPort channelPort = (CanPort)MainService.getInstance().getChannelPorts().get(0);

                        if (versions.length > 2)
                        {
                            McuConfigModule.Callback callback = null;
                            // Integer.parseInt throws NumberFormatException on a part that is not
                            // hex. processTask's catch then logs it and the rest of the setup is
                            // skipped.
                            int mark1 = Integer.parseInt(versions[1], 16);
                            int mark2 = Integer.parseInt(versions[2], 16);
                            if (mark1 == 0x02)
                            {
                                if (mark2 >= 0x10 && mark2 <= 0x13)
                                {
                                    // If the port is still at R_115200, the MCU is first told to
                                    // change its rate. Its 06 00 01 acknowledgement later reopens
                                    // the port at R_750000.
                                    if (channelPort.baudRate == BaudRate.R_115200)
                                    {
                                        mcuConfig.rateRetryCount = 0;
                                        mcuConfig.sendBaudCommand((byte)0x07);
                                        return;
                                    }

                                    //启动配置任务
                                    mcuConfig.startConfigTask();
                                    //串口的检测任务
                                    channelPort.startDetectTask();
                                    return;
                                }
                                else if (mark2 < 0x10)
                                {
                                    // For mark2 below 0x10, only the value 0x01 starts anything.
                                    // Other values return without sending a command.
                                    if (mark2 == 0x01)
                                    {
                                        //设置MCU的波特率
                                        boolean isEmp = false;
                                        for (int i = 0; i < mcuConfig.deviceIds.length; i++)
                                        {
                                            int id = mcuConfig.deviceIds[i];
                                            // An id with 72 in the bits above the low byte, such
                                            // as 0x4801 (0x4801 >> 8 = 0x48 = 72), sends the
                                            // project through configureDevices. A project without
                                            // one is sent to collectDeviceConfig.
                                            if ((short)(id >> 8) == 72)
                                            {
                                                isEmp = true;
                                                LogUtil.logInfo("MCU", "startConfigTask-EMP项目设置MCU波特率");
                                                mcuConfig.configureDevices(mcuConfig.deviceIds);
                                                break;
                                            }
                                        }
                                        //非emp项目
                                        if (!isEmp)
                                        {
                                            //查询注册的模块
                                            mcuConfig.collectDeviceConfig(mcuConfig.deviceIds);
                                        }
                                    }
                                    return;
                                }
                                else if (mark2 < 0x16)
                                {
                                    //启动配置任务
                                    mcuConfig.startConfigTask();
                                    //串口的检测任务
                                    channelPort.startDetectTask();
                                    return;
                                }
                                else
                                {
                                    // Versions 2 with mark2 of 0x16 or more, like versions with
                                    // mark1 above 2 below, fall through to open CAN with a
                                    // callback that matches the version.
                                    callback = new ForwardingListener(mcuConfig, channelPort);
                                }


                            }
                            else if (mark1 < 0x02)
                            {

                                //设置MCU的波特率，成功后查询注册的模块
                                boolean isEmp = false;
                                for (int i = 0; i < mcuConfig.deviceIds.length; i++)
                                {
                                    int id = mcuConfig.deviceIds[i];
                                    if ((short)(id >> 8) == 72)
                                    {
                                        isEmp = true;
                                        LogUtil.logInfo("MCU", "startConfigTask-EMP项目设置MCU波特率");
                                        mcuConfig.configureDevices(mcuConfig.deviceIds);
                                        break;
                                    }
                                }
                                //非emp项目
                                if (!isEmp)
                                {
                                    //查询注册的模块
                                    mcuConfig.collectDeviceConfig(mcuConfig.deviceIds);
                                }
                                return;
                            }
                            else
                            {
                                // The mark1 below 2 branch has already returned, so only mark1
                                // above 2 gets here.
                                callback = new SessionCallback(mcuConfig, channelPort);
                            }

                            //打开CAN
                            mcuConfig.canRetryCount = 0;
                            mcuConfig.callback = callback;
                            mcuConfig.sendCanSwitch(true);
                            // Message 6 repeats the CAN switch. The 10 00 00 acknowledgement
                            // removes it, so the repeats stop once the MCU answers.
                            mcuConfig.handler.sendEmptyMessageDelayed(6, 200L);

                        }

                    }

                }
            }
            else if (revData[2] == (byte)0xF1)
            {
                // Event ids registered, so the retry message 4 is cancelled. Registering periodic
                // ids is then scheduled as message 3 after one second.
                LogUtil.logInfo("MCU", "parseMCUData-注册Event canid成功");
                //成功
                mcuConfig.sendRetryCount = 3;
                //取消定时重发
                if (mcuConfig.handler != null)
                {
                    if (mcuConfig.handler.hasMessages(4))
                    {
                        mcuConfig.handler.removeMessages(4);
                    }
                }

                //重置计数
                mcuConfig.listRetryCount = 0;
                //延时发送周期批量命令
                mcuConfig.handler.sendEmptyMessageDelayed(3, 1000L);

            }
            else if (revData[2] == (byte)0xF2)
            {
                // The periodic registration is the last acknowledgement handled here. It cancels
                // message 3 and starts the detect task on channel port 0.
                LogUtil.logInfo("MCU", "parseMCUData-注册周期性canid成功");
                mcuConfig.listRetryCount = 3;
                if (mcuConfig.handler != null)
                {
                    if (mcuConfig.handler.hasMessages(3))
                    {
                        mcuConfig.handler.removeMessages(3);
                    }
                }

                mcuConfig.queryRetryCount = 0;
                //注册成功后，启动检测任务
                if (MainService.getInstance() != null && MainService.getInstance().getChannelPorts().containsKey(0))
                {
                    CanPort channelPort = (CanPort)MainService.getInstance().getChannelPorts().get(0);
                    channelPort.startDetectTask();
                }
            }

        }
    }

    /**
     * 打开串口
     */
    public final void openSerial()
    {
        try
        {

            //建立打开流程
            if (serialPort == null)
            {
                // The device path comes from a system property and falls back to the default named
                // in the code. If the file is missing, the method returns and leaves opened as it
                // was.
                File device = new File(System.getProperty("mid.dev.ttyS3", "/dev/ttyS3"));//默认打开
                if (!device.exists())
                {
                    LogUtil.logError("CanPort", "OpenSerial-文件不存在");
                    return;
                }

                // A new port always opens at R_750000. parseMCUData may then request the change to
                // this rate again if the version check finds the port at R_115200.
                baudRate = BaudRate.R_750000;
                serialPort = new SerialPort(device, baudRate.getValue(), 0, 1, true);

            }

            // The receive buffer is cleared so bytes left from an earlier session cannot join the
            // first new frame.
            opened = true;
            recvBuffer.clear();

            //开启读写线程
            if (readThread == null)
            {
                readThread = new ReadThread();
                readThread.setName("CanPortRead");
                readThread.start();
            }
            else
            {
                // A thread that ended, which happens when serialPort was set to null, is replaced
                // because a Thread cannot be started twice.
                if (readThread.getState() == Thread.State.TERMINATED)
                {
                    readThread = new ReadThread();
                    readThread.start();
                }
            }
            if (writeThread == null)
            {
                writeThread = new WriteThread();
                writeThread.setName("CanPortPoolWrite");
                writeThread.start();
            }
            else
            {
                if (writeThread.getState() == Thread.State.TERMINATED)
                {
                    writeThread = new WriteThread();
                    writeThread.start();
                }
            }
            LogUtil.logInfo("CanPort", "OpenSerial-Open Success");

            //参数未配置前，启动配置
            if (!fireManager.isTransferring())
            {
                //配置参数
                McuConfigModule mcuConfig = (McuConfigModule)MainService.getInstance().getShortPortMap().get((short) 71);
                // MCU configuration starts only while no transfer is running, so a reopen during a
                // transfer does not send configuration commands.
                if (mcuConfig != null)
                {
                    //MCU配置
                    mcuConfig.beginConfig(targetIds);
                }
            }

            return;
        }
        catch (SecurityException e)
        {
            LogUtil.logError("CanPort", "OpenSerial-SecurityException:" + e.getMessage());
        }
        catch (IOException e)
        {
            ErrorLogger.logError(e, new StringBuilder("OpenSerial-IOException:"), "CanPort");
        }
        catch (Exception e)
        {
            ErrorLogger.logError(e, new StringBuilder("OpenSerial-Exception:"), "CanPort");
        }

        // Reached only through a caught exception. Setting serialPort to null also makes both
        // threads return at their next loop check.
        opened = false;
        serialPort = null;

    }

    /**
     * 读取帧长度字节（处理转义）
     */
    public final byte[] readFrame()
    {
        List<Byte> listTemp = new ArrayList();
        // Index 0 is the 0xF6 start byte, so reading starts at 1 and stops after two unescaped
        // length bytes. The pair F5 01 becomes F6 and F5 00 becomes F5; each pair adds one to
        // escapeCount.
        for (int i = 1; i < recvBuffer.size(); i++)
        {
            byte b = recvBuffer.get(i).byteValue();
            if (b == (byte)0xF5)
            {
                // For example, a buffer of F6 00 F5 01 xx yields the length bytes 00 F6 and sets
                // escapeCount to 1.
                if (recvBuffer.get(i + 1).byteValue() == 0x01)
                {
                    b = (byte)0xF6;
                    listTemp.add(b);
                    escapeCount++;
                    i++;
                }
                else if (recvBuffer.get(i + 1).byteValue() == 0x00)
                {
                    b = (byte)0xF5;
                    listTemp.add(b);
                    escapeCount++;
                    i++;
                }
                else
                {
                    b = (byte)0xF5;
                    listTemp.add(b);
                }
            }
            else
            {
                listTemp.add(Byte.valueOf(b));
            }
            if (listTemp.size() >= 2)
            {
                break;
            }

        }
        // ReadThread calls this once the buffer holds 5 bytes. That covers the two length bytes
        // even when one of them is escaped.
        return new byte[] {listTemp.get(0), listTemp.get(1)};
    }

    /**
     * 开启检测任务
     */
    public void startDetectTask()
    {
        // Only the first call schedules the task. Later calls do nothing until open sets
        // detectExecutor back to null.
        if (detectExecutor == null)
        {
            detectExecutor = new ScheduledThreadPoolExecutor(1, new NamedThreadFactory("CanPortDetect"));
            detectExecutor.scheduleWithFixedDelay(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        Iterator<Map.Entry<Integer, AtomicInteger>> entries = retryCounts.entrySet().iterator();
                        while (entries.hasNext())
                        {
                            Map.Entry<Integer, AtomicInteger> entry = entries.next();
                            // Starting from 0, the counter reaches 1, 2 and 3 with no effect. The
                            // fourth tick without a reset from dispatchFrame goes past 3, so the
                            // device is reported disconnected after about four seconds of silence
                            // and its counter starts again.
                            if (entry.getValue().incrementAndGet() > 3)
                            {
                                entry.getValue().set(0);
                                if (devices.get(entry.getKey()) != null)
                                {
                                    devices.get(entry.getKey()).updateConnectState(0, entry.getKey(), false);
                                }
                            }
                        }

                    }
                    catch (Exception e)
                    {
                        ErrorLogger.logError(e, new StringBuilder("detectTask-Exception:"), "CanPort");
                    }
                }
            }, 10, 1000L, TimeUnit.MILLISECONDS);
        }
    }

    //修改波特率
    @Override
    public void onBaudRateChange(BaudRate baudRate)
    {
        try
        {
            //更改波特率
            File device = new File(System.getProperty("mid.dev.ttyS3", "/dev/ttyS3"));//默认打开
            if (!device.exists())
            {
                LogUtil.logError("CanPort", "switchCanBaund-文件不存在");
                return;
            }
            recvBuffer.clear();
            // The new port is assigned before the old one is closed, so serialPort is never null
            // during the switch and neither thread exits.
            SerialPort oldPort = serialPort;
            // The last argument is true only for R_750000, the same value openSerial passes when
            // it opens at that rate.
            serialPort = new SerialPort(device, baudRate.getValue(), 0, 1, baudRate == BaudRate.R_750000);
            if (oldPort != null)
            {
                oldPort.close();
            }

            //参数未配置前，启动配置
            if (!fireManager.isTransferring())
            {
                //配置参数
                McuConfigModule mcuConfig = (McuConfigModule)MainService.getInstance().getShortPortMap().get((short) 71);
                // As in openSerial, reopening at a new rate starts MCU configuration again unless
                // a transfer is running.
                if (mcuConfig != null)
                {
                    //MCU配置
                    mcuConfig.beginConfig(targetIds);
                }
            }

            return;
        }
        catch (SecurityException e)
        {
            LogUtil.logError("CanPort", "switchCanBaund-SecurityException:" + e.getMessage());
        }
        catch (IOException e)
        {
            ErrorLogger.logError(e, new StringBuilder("switchCanBaund-IOException:"), "CanPort");
        }
        catch (Exception e)
        {
            ErrorLogger.logError(e, new StringBuilder("switchCanBaund-Exception:"), "CanPort");
        }
        // Reached only after an exception. With serialPort null, both threads end and openSerial
        // has to build a new port.
        opened = false;
        serialPort = null;
    }

    @Override
    public void init()
    {
        // The Handler is created here rather than in the constructor, so message handling works
        // only after init has run.
        handler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                try
                {
                    switch (msg.what)
                    {
                        //未打开时重试打开串口
                        case 16776960:
                        {
                            // Retries the open once a second while the port is closed. sequence
                            // counts the attempts, and openSerial runs only while that count is 3
                            // or less.
                            if (!opened)
                            {
                                sequence++;
                                if (sequence <= 3)
                                {
                                    openSerial();
                                    sendEmptyMessageDelayed(16776960, 1000L);
                                }
                            }
                            break;
                        }
                        case 17:
                        {
                            // Message 17 configures the devices in targetIds, and only when
                            // targetIds is set and the port 71 module is registered.
                            if (targetIds != null)
                            {
                                McuConfigModule mcuConfig = (McuConfigModule)MainService.getInstance().getShortPortMap().get((short) 71);
                                if (mcuConfig != null)
                                {
                                    mcuConfig.configureDevices(targetIds);
                                }
                            }
                            break;
                        }
                    }
                }
                catch (Exception e)
                {
                    ErrorLogger.logError(e, new StringBuilder("mHandler-handleMessage-Exception:"), "CanPort");
                }
            }
        };
    }


    /**
     * 停止任务并清空缓存
     */
    @Override
    public void open()
    {
        // Stops the work instead of starting it: pending handler messages and the detect task are
        // cancelled first, so none of them runs against the state cleared below.
        if (handler != null)
        {
            handler.removeCallbacksAndMessages(null);
        }

        if (detectExecutor != null)
        {
            detectExecutor.shutdown();
            detectExecutor = null;
        }
        // Every queue and map is emptied and the transfer state reset, so nothing from the
        // previous session is replayed or reported.
        sendQueue.clear();
        pendingFrames.clear();
        pendingData.clear();
        recvBuffer.clear();
        retryCounts.clear();
        devices.clear();
        fireManager.reset();
    }

    public class ReadThread extends Thread
    {
        /**
         * Holds one batch of received bytes; its 1024-byte size is the most the loop asks for per
         * call.
         */
        public byte[] buffer = new byte[1024];

        @Override
        public void run()
        {

            super.run();
            // One FrameEncoder is kept per thread and used for every frame it completes.
            FrameEncoder frameEncoder = new FrameEncoder();
            while (true)
            {
                //串口关闭时退出线程
                if (serialPort == null)
                {
                    return;
                }


                try
                {

                    //读取串口数据
                    int length = serialPort.a(buffer, buffer.length);
                    // Each byte is handled on its own because a frame can span several reads and
                    // one read can hold the end of one frame and the start of the next.
                    if (length > 0)
                    {
                        byte[] tempData = null;

                        for (int i = 0; i < length; i++)
                        {
                            byte b = buffer[i];
                            // An unescaped 0xF6 always starts a new frame and drops any partial
                            // one.
                            if (b == (byte)0xF6)//包起始符0xF6
                            {
                                //清除缓存
                                expectedLength = 0;
                                escapeCount = 0;
                                recvBuffer.clear();
                                recvBuffer.add(b);
                            }
                            else
                            {
                                //添加缓存
                                recvBuffer.add(b);
                                // At 5 bytes, the start byte and both length bytes are present
                                // even when one length byte is escaped, so the length is read
                                // exactly once.
                                if (recvBuffer.size() == 5)//识别数据长度
                                {
                                    //读取数据长度
                                    tempData = readFrame();
                                    expectedLength = ByteUtils.bytesToShort(tempData);
                                }
                                else {
                                    if (expectedLength != 0)//已知数据长度
                                    {
                                        // 3 covers the start byte and the two length bytes. With
                                        // expectedLength 10 and no escapes, the frame is complete
                                        // at 13 buffered bytes.
                                        if (expectedLength == recvBuffer.size() - 3 - escapeCount)
                                        {
                                            // A closing 0xF6 is appended before stripHeader and
                                            // decode turn the bytes into the frame that
                                            // processTask reads.
                                            recvBuffer.add((byte)0xf6);

                                            int recvBufferSize = recvBuffer.size();
                                            byte[] recvBufferArray = new byte[recvBufferSize];
                                            for (int j = 0; j < recvBufferSize; j++)
                                            {
                                                recvBufferArray[j] = recvBuffer.get(j);
                                            }
                                            byte[] decodeBytes = frameEncoder.stripHeader(recvBufferArray, 1);
                                            tempData = frameEncoder.decode(decodeBytes);
                                            // Firmware replies, with FF 80 at offsets 1 and 2
                                            // after decoding, and MCU frames, with type 1 in the
                                            // raw bytes, go to pendingData. processTask serves
                                            // that queue first.
                                            if ((tempData[1] == (byte)0xFF && tempData[2] == (byte)0x80) || ((recvBufferArray[0] & 0xFF) == 246 && recvBufferArray[1] == (byte)0x1))
                                            {
                                                if (!pendingData.contains(tempData))
                                                {
                                                    pendingData.add(tempData);
                                                }
                                            }
                                            else
                                            {
                                                if (!pendingFrames.contains(tempData))
                                                {
                                                    pendingFrames.add(tempData);
                                                }
                                            }
                                            //线程执行数据处理
                                            cmdExecutor.submit(processTask);
                                            // Clearing after the frame is queued means bytes that
                                            // come before the next 0xF6 are added to an empty
                                            // buffer.
                                            recvBuffer.clear();
                                        }
                                    }
                                }
                            }

                        }
                    }

                    //休眠
                    Thread.sleep(1L);

                }
                catch (Exception e)
                {
                    ErrorLogger.logError(e, new StringBuilder("ReadThread-Exception:"), "CanPort");
                }
            }
        }
    }

    public class WriteThread extends Thread
    {
        @Override
        public void run()
        {
            super.run();
            while (true)
            {
                //串口关闭时退出线程
                if (serialPort == null)
                {
                    return;
                }
                try
                {
                    //串口打开
                    if (opened)
                    {
                        // take blocks until a command is queued, so the serialPort check at the
                        // top of the loop runs again only after a command has been taken.
                        CommandEntry tempCmd = sendQueue.take();
                        int timeOut = tempCmd.timeout;
                        byte[] data = tempCmd.data;
                        // A fresh latch is created for every command before it is written, so a
                        // countDown from processTask or dispatchFrame releases the wait for the
                        // latest command, however soon its reply comes. Without a reply, the
                        // writer holds the next command back for the full timeout.
                        readyLatch = new CountDownLatch(1);
                        serialPort.b(data, data.length);

                        // The device's session is updated just after the write, before the wait
                        // for the reply starts.
                        if (tempCmd.device != null)
                        {
                            tempCmd.device.updateSession(tempCmd.sessionId, tempCmd.sessionData);
                        }
                        if (fireManager.isTransferring())
                        {
                            LogUtil.logInfo("CanPort", "sendCmdStr:" + ByteUtils.bytesToHex(data) + " getBaudrate:" + baudRate);
                        }
                        // The wait ends when processTask, dispatchFrame or parseDeviceList counts
                        // the latch down, or when the command's timeout passes. Either way the
                        // loop moves on to the next command.
                        readyLatch.await(timeOut, TimeUnit.MILLISECONDS);
                    }

                }
                catch (NullPointerException e)
                {
                    LogUtil.logError("CanPort", "CmdPoolWriteThread-NullPointerException:" + e.getMessage());
                }
                catch (InterruptedException e)
                {
                    LogUtil.logError("CanPort", "CmdPoolWriteThread-InterruptedException:" + e.getMessage());
                }
                catch (Exception e)
                {
                    ErrorLogger.logError(e, new StringBuilder("CmdPoolWriteThread-Exception:"), "CanPort");
                }
            }
        }
    }
}
