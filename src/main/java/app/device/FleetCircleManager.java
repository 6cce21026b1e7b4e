/*
 * Keeps a device's cached data table in step with the device by polling register blocks over a
 * packet port, and re-reads selected ranges when counter registers change. The DataTable
 * constructor connects the port. collectRanges then maps the table's ranges to counter addresses,
 * and processCircleFrame merges the units into history and schedules either one bulk poll or
 * per-range polls. A periodic device-tree command is added as well. Replies enter through
 * handleRawPacket, which reassembles segments into protocol.payload and passes complete frames to
 * handleResponse. Host requests go through requestCircleRead, whose callbacks are fired once from
 * the dispatcher's onFinished.
 */
package app.device;

import com.mibebex.mid.service.MainService;

import protocol.Command;
import app.firmware.FleetBroadcastScheduler;
import app.packet3.DataTablePack;
import app.packet3.FrameData;
import app.packet3.PacketData;
import app.protocol2.Frame;
import app.command.DeviceTreeCommand;
import app.support.CacheManager;
import app.support.LogUtil;
import app.util.ByteUtils;
import datatable.DataTableDataUnit;
import device.DataTable;
import device.PacketHeader;
import device.base.BasePort;
import device.codes.DeviceTables;
import dispatch.PacketCreator;
import dispatch.TaskDispatcher;
import fleet.FleetCache;
import model.CacheTask;
import model.CircleRange;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class FleetCircleManager {


    /**
     * Maps a counter register address to the data ranges that must be re-read when that counter
     * changes; collectRanges fills it and handleResponse consults it.
     */
    public HashMap<Integer, List<CircleRange>> pendingRecords = new HashMap<>();

    /**
     * Maps a counter register address to the last value seen. collectRanges seeds
     * Integer.MAX_VALUE, which no 16-bit reading can equal, so the first reading of each counter
     * always triggers a re-read in refreshRange.
     */
    public HashMap<Integer, Integer> lastValues = new HashMap<>();

    /**
     * Only connects the port; no ranges, polls or periodic commands are set up.
     */
    public FleetCircleManager(int deviceId) {
        protocol.connectPort(deviceId);
    }

    public FleetCircleManager(DataTable dataTable) {
        int deviceId = dataTable.getSourceDevId();
        // Nothing is scheduled when the port cannot be connected. protocol is already set here
        // because field initializers run before the constructor body.
        boolean canCommunicate = protocol.connectPort(deviceId);
        if (canCommunicate) {
            HashMap<Integer, DataTableDataUnit> oldDataTable = CacheManager.getInstance().getHistory(deviceId);
            // The type code is the id shifted right by 8, for example 0x7901 gives 0x79, which
            // selects circleRanges121.
            int typeCode = deviceId >> 8;
            dataTable.getUnits();
            //筛选出可以在计数表中更新的区间
            collectRanges(dataTable, (short) typeCode);
            //更新和构建轮询关系
            processCircleFrame((short) typeCode, oldDataTable, dataTable);
            //定时查询版本
            scheduleVersionQuery((short) typeCode);

        }
    }

    /**
     * Rows of {counter address, first data address, last data address}, used when the type code is
     * 0x79. handleResponse treats addresses 0x58 to 0x68 as counters for that type, which matches
     * the first column.
     */
    public int[][] circleRanges121 = new int[][]{
            {0x58, 1000, 1999},
            {0x59, 2000, 2999},
            {0x5A, 3000, 3999},
            {0x5B, 4000, 4999},
            {0x5C, 5000, 5999},
            {0x5D, 6000, 6999},
            {0x5E, 7000, 7999},
            {0x5F, 8000, 8999},
            {0x60, 9000, 9999},
            {0x61, 10000, 11999},
            {0x62, 12000, 12999},
            {0x63, 15000, 19999},
            {0x64, 20000, 20999},
            {0x65, 21000, 21999},
            {0x66, 22000, 22999},
            {0x67, 50000, 50999},
            {0x68, 64000, 65535},
    };

    /**
     * Same row layout, used for type codes 0x52 and 0x55, whose counters handleResponse looks for
     * at addresses 0 to 0x10.
     */
    public int[][] circleRanges82 = new int[][]{
            {0x00, 2000, 2999},
            {0x01, 3000, 3999},
            {0x02, 4000, 4999},
            {0x03, 5000, 5999},
            {0x04, 6000, 6999},
            {0x05, 7000, 7999},
            {0x06, 8000, 8999},
            {0x07, 9000, 9999},
            {0x08, 10000, 10999},
            {0x09, 11000, 11999},
            {0x0A, 12000, 12999},
            {0x0B, 13000, 13999},
            {0x0C, 14000, 14999},
            {0x0D, 15000, 15999},
            {0x0E, 16000, 16999},
            {0x0F, 17000, 17999},
            {0x10, 18000, 18999},
    };

    public PacketCreator protocol = new PacketCreator();

    /**
     * Removes the callback before calling it, so each registered request is answered at most once.
     * Packs that were enqueued without a registered callback, such as the polls, finish silently.
     */
    public TaskDispatcher sender = new TaskDispatcher(new TaskDispatcher.Owner() {
        @Override
        public void onFinished(DataTablePack pack, boolean failed, byte[] response) {
            ResponseCallback callback = callbacks.remove(pack.order);
            if (callback != null && failed) {
                callback.onFailure(pack, response);
            } else if (callback != null) {
                callback.onSuccess(pack);
            }
        }
    });

    /**
     * Bounds of the bulk poll window. Starting at Integer.MAX_VALUE and 0 makes the first
     * scheduleCircleData call set both, and later calls only widen them.
     */
    public int minAddr = Integer.MAX_VALUE;

    public int maxAddr;

    /**
     * Host request callbacks keyed by pack order; requestCircleRead puts one in before enqueuing,
     * and the dispatcher's onFinished removes it.
     */
    public HashMap<Integer, ResponseCallback> callbacks = new HashMap<Integer, ResponseCallback>();

    private void sendCircleData(final int length) {
        // Reads minAddr afresh on each run, while the length stays the value fixed when the task
        // was scheduled.
        app.packet3.DataTablePack pack = protocol.buildPacket(minAddr, length);
        sender.enqueue(pack);
    }

    private void handleResponse(BasePort port, int deviceId, FrameData packet) {
        byte type = packet.type;
        byte subType = packet.subType;
        byte[] data = packet.data;
        if (type == 0x06 && subType == 0x06) {
            //接收批量帧通道关闭帧回复
            //设置当前链接可用
            port.releaseLatch();
            //取消超时消息
            if (sender.handler.hasMessages(0xFFFF00)) {
                sender.handler.removeMessages(0xFFFF00);
            }
            TaskDispatcher.Listener listener = sender.listener;
            if (listener != null) {
                listener.onSuccess();
            }
        } else if (type == (byte) 0xE6 && subType == 0x06) {
            //接收批量帧通道打开帧回复
            //设置当前链接可用
            port.releaseLatch();
            // The failure listener receives two bytes: zero, then the reply's type byte.
            byte[] response = new byte[]{0x00, type};
            if (sender.handler.hasMessages(0xFFFF00)) {
                sender.handler.removeMessages(0xFFFF00);
            }
            TaskDispatcher.Listener listener = sender.listener;
            if (listener != null) {
                listener.onFailure(response);
            }
        } else if (type == 0x03 && subType == 0x03) {
            //批量请求回复
            //取消超时消息
            if (sender.handler.hasMessages(0xFFFF00)) {
                sender.handler.removeMessages(0xFFFF00);
            }
            //此处唤醒端口是当前请求就是分发出去的批量请求才可以唤醒
            FrameData curPacket = sender.currentBlock;
            if (curPacket != null) {
                // The request being answered comes from the dispatcher's current block. Its first
                // two data bytes are the start address, read unsigned, and the next two are the
                // register count.
                int receivedBegin = ByteUtils.bytesToShort(new byte[]{curPacket.data[0], curPacket.data[1]}) & 0xFFFF;
                short receivedCount = ByteUtils.bytesToShort(new byte[]{curPacket.data[2], curPacket.data[3]});
                //实际的长度和请求的长度一致时才解析
                if ((data.length / 2) == receivedCount) {
                    // Each register is two bytes, so a request for 5 registers needs a 10-byte
                    // reply. Any other length skips parsing but still releases the port.
                    try {
                        ArrayList<DataTableDataUnit> changedUnits = new ArrayList<>();
                        short mType = (short) (deviceId >> 8);
                        HashMap<Integer, DataTableDataUnit> memDataTable = CacheManager.getInstance().caches.get(deviceId);
                        if (memDataTable != null) {
                            CommandPort commandPort = (CommandPort) MainService.getInstance().getShortPortMap().get((short) -1);
                            int currentAddr = receivedBegin;
                            // Walks the register addresses covered by the reply. An address with
                            // no cached unit advances by one. A unit copies its byte length from
                            // offset (address minus start) times two, then advances by length over
                            // two. So a 4-byte unit at start 100 reads bytes 0 to 3, and the walk
                            // resumes at 102.
                            while (currentAddr < receivedBegin + data.length / 2) {
                                int stepBegin = currentAddr;
                                DataTableDataUnit unit = memDataTable.get(currentAddr);
                                if (unit == null) {
                                    currentAddr = currentAddr + 1;
                                } else {
                                    int acquireByteLen = unit.getDataInfo().getLength();
                                    byte[] value = new byte[acquireByteLen];
                                    System.arraycopy(data, (currentAddr - receivedBegin) * 2, value, 0, acquireByteLen);

                                    String oriData = Arrays.toString(unit.getData());
                                    String changedData = Arrays.toString(value);
                                    // Contents are compared as Arrays.toString strings, so only a
                                    // real value change marks the unit. Its update time is stamped
                                    // only when the command port exists.
                                    if (!oriData.equals(changedData)) {
                                        //内存数据不同则更新
                                        unit.setData(value);
                                        if (commandPort != null) {
                                            unit.setLastUpdateTime(commandPort.getCurrentTime());
                                        }
                                        changedUnits.add(unit);
                                    }

                                    currentAddr = currentAddr + acquireByteLen / 2;
                                }

                                //查看计数数据量，有数据更新时候更新
                                for (int counterAddr = stepBegin; counterAddr < currentAddr; counterAddr++) {
                                    // Every address passed over in this step, including addresses
                                    // without a unit, is checked as a possible counter. A
                                    // registered counter's two-byte value goes to refreshRange,
                                    // which may enqueue range re-reads.
                                    if (mType == 0x79 ? counterAddr > 0x57 && counterAddr < 0x69 : counterAddr >= 0 && counterAddr <= 0x10) {
                                        if (pendingRecords.get(counterAddr) != null) {
                                            byte[] value = new byte[2];
                                            System.arraycopy(data, (counterAddr - receivedBegin) * 2, value, 0, 2);
                                            short arrived = ByteUtils.bytesToShort(value);
                                            refreshRange(counterAddr, arrived, pendingRecords.get(counterAddr));
                                        }
                                    }
                                }
                            }
                            // Changed units are merged into every fleet table only when the whole
                            // walk finished without an exception.
                            if (!changedUnits.isEmpty()) {
                                List<DataTable> dataTables = FleetCache.getInstance().fleets;
                                for (int index = 0; index < dataTables.size(); index++) {
                                    DataTable table = dataTables.get(index);
                                    table.mergeUnits(changedUnits);
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Any exception, such as a unit running past the received bytes, ends the
                        // walk. Units already updated keep their new values, and the failure is
                        // logged.
                        LogUtil.logError("CommonDevice", "analyseCircleData:mStartAddr:" + receivedBegin + " data:" + ByteUtils.bytesToHex(data));
                        ErrorLogger.logError(e, new StringBuilder().append("analyseCircleData:"), "CommonDevice");
                    }
                }
                // The port is released only when a current block exists, whether or not the reply
                // was parsed.
                port.releaseLatch();
            }
            TaskDispatcher.Listener listener = sender.listener;
            if (listener != null) {
                // The raw reply is stored on the dispatcher's current pack before notifying. That
                // data field is what the success callback from requestCircleRead forwards to the
                // host.
                sender.currentPack.data = data;
                listener.onSuccess();
            }
        }
    }

    /**
     * Incoming bytes start with type, sub-type, segment total and segment index; anything under
     * four bytes is dropped.
     */
    public final void handleRawPacket(BasePort port, int deviceId, byte[] rawBytes) {
        PacketCreator.FrameCallback callback = frame -> handleResponse(port, deviceId, frame);
        if (rawBytes == null || rawBytes.length < 4) {
            return;
        }
        // 拆包逻辑：单包/第一包/中间包/尾包
        byte type = rawBytes[0];
        byte subType = rawBytes[1];
        byte segmentTotal = rawBytes[2];
        byte segmentIndex = rawBytes[3];

        byte[] body = new byte[rawBytes.length - 4];
        System.arraycopy(rawBytes, 4, body, 0, body.length);
        FrameData packet = new FrameData();
        packet.type = type;
        packet.subType = subType;
        // A total of 0 is a single frame. A positive total is reassembled into protocol.payload,
        // sized (total + 1) times 4, with each segment landing at index times 4. Only the segment
        // whose index equals the total dispatches. For example, a total of 2 allocates 12 bytes
        // with segments at 0, 4 and 8. A negative total, meaning a byte above 0x7F, is dropped.
        if (segmentTotal == 0) {
            //单包
            packet.data = protocol.stripTrailingFF(body);
        } else if (segmentTotal > 0) {
            if (segmentIndex == 0x00) {
                //第一包,考虑数据可能分包，后面的整合需要使用该数据
                protocol.payload = new byte[(segmentTotal + 1) * 4];
                if (!fitsPayload(0, body.length)) {
                    return;
                }
                System.arraycopy(body, 0, protocol.payload, 0, body.length);
                return;
            } else if (segmentIndex == segmentTotal) {
                //尾包
                //合并数据
                if (!fitsPayload(segmentIndex * 4, body.length)) {
                    return;
                }
                System.arraycopy(body, 0, protocol.payload, segmentIndex * 4, body.length);
                //数据合并之后去除固定的0xFF
                packet.data = protocol.stripTrailingFF(protocol.payload);
            } else {
                //中间包,后面的整合需要使用该数据
                if (!fitsPayload(segmentIndex * 4, body.length)) {
                    return;
                }
                System.arraycopy(body, 0, protocol.payload, segmentIndex * 4, body.length);
                return;
            }
        } else {
            return;
        }
        callback.handle(packet);
    }

    /**
     * Guards every copy into payload. A segment is discarded when no payload is allocated, or when
     * it would run past the end, such as 5 body bytes at offset 8 of a 12-byte buffer.
     */
    private boolean fitsPayload(int offset, int length) {
        byte[] payload = protocol.payload;
        return payload != null && offset >= 0 && length >= 0 && offset + length <= payload.length;
    }

    /**
     * 上位机发起，向设备请求数据
     */
    public void requestCircleRead(BasePort port, Frame frame, PacketHeader packetHeader) {
        PacketCreator creator = protocol;
        ArrayList<FrameData> packets = new ArrayList<>();
        //设备返回数据的起始地址
        short startAddr = packetHeader.getFlags();
        //请求的结束地址
        short length = packetHeader.getLength();
        byte[] originData = packetHeader.getBody();
        //是批量帧使用多帧，否则使用单帧获取
        byte mode = packetHeader.getType();
        // Mode 0x01 sends values. For each address from start to end inclusive, the two body bytes
        // at 2 times (address minus start) become 0x06/0x06 frames, so start 10 and end 12 use
        // bytes 0-1, 2-3 and 4-5. Arrays.copyOfRange zero-pads a short body but throws if an
        // offset starts past its end.
        if (mode == 0x01) {
            for (int addr = startAddr; addr <= length; addr++) {
                //需要返回的数据的长度
                int targetLength = 2;
                //起始位置改变
                int receivedBegin = 2 * (addr - startAddr);
                packets.addAll(creator.splitPayload((byte) 0x06, (byte) 0x06, addr, Arrays.copyOfRange(originData, receivedBegin, receivedBegin + targetLength)));
            }
        } else {
            // Any other mode sends 0x03/0x03 frames whose payload is the inclusive register count;
            // for example, start 10 and end 12 gives 3.
            int realAddr = length - startAddr + 1;
            packets.addAll(creator.splitPayload((byte) 0x03, (byte) 0x03, startAddr, ByteUtils.shortToBytes(realAddr)));
        }
        ArrayList<PacketData> packetDataArray = new ArrayList<>();
        PacketData packetData = new PacketData();
        packetData.frames = packets;
        packetDataArray.add(packetData);
        app.packet3.DataTablePack pack;
        if (mode == 0x01) {
            pack = new app.packet3.DataTablePack((byte) 1, port, creator.device, frame, packetDataArray);
        } else {
            pack = new app.packet3.DataTablePack((byte) 0, port, creator.device, frame, packetDataArray);
        }
        // On success the host gets two zero bytes followed by any returned data; on failure it
        // gets the two-byte encoding of 6.
        ResponseCallback finalCallback = new ResponseCallback() {
            @Override
            public void onSuccess(app.packet3.DataTablePack packet) {
                Frame finalFrame = packet.protocolPackage;
                byte[] finalData = packet.data;
                if (finalData != null) {
                    port.sendBytes(ByteUtils.concat(new byte[]{0, 0}, finalData), finalFrame);
                } else {
                    port.sendBytes(new byte[]{0, 0}, finalFrame);
                }
            }

            @Override
            public void onFailure(app.packet3.DataTablePack packet, byte[] data) {
                Frame finalFrame = packet.protocolPackage;
                port.sendBytes(ByteUtils.shortToBytes(6), finalFrame);
            }
        };
        // Registered before enqueuing, so the callback is present when onFinished looks it up.
        callbacks.put(pack.order, finalCallback);
        sender.enqueue(pack);
    }

    public final void scheduleRangePolls(List<int[]> ranges) {
        for (int rangeIndex = 0; rangeIndex < ranges.size(); ++rangeIndex) {
            int[] range = ranges.get(rangeIndex);
            int startAddr = range[0];
            // Here the second element is the inclusive end address, so [100, 119] polls 20
            // registers.
            int length = range[1] - startAddr + 1;
            CacheTask sendTLTask = new CacheTask();
            // Each key embeds the start address, giving every range its own task, which first runs
            // after 1 s and then every 10 s.
            sendTLTask.key = StringUtils.concatWithIndex("FleetCircleOtherData:", startAddr);
            sendTLTask.initialDelay = 1;
            sendTLTask.period = 10;
            sendTLTask.unit = TimeUnit.SECONDS;
            sendTLTask.runnable = () -> {
                pollCircleRange(startAddr, length);
            };
            FleetBroadcastScheduler.getInstance().rescheduleTask(sendTLTask);
        }
    }


    public final void collectRanges(DataTable dataTable, short typeCode) {
        // Nothing is recorded unless counting is enabled in the table's poll config. Only type
        // codes 0x79, 0x52 and 0x55 have counter tables.
        boolean canCount = dataTable.getInfo().getPollConfig().getCountConfig().isEnabled();
        if (canCount) {
            int[][] searchRange = null;
            if (typeCode == 0x79) {
                searchRange = circleRanges121;
            } else if (typeCode == 0x52 || typeCode == 0x55) {
                searchRange = circleRanges82;
            }
            if (searchRange != null) {
                List<int[]> ranges = dataTable.getRanges();
                for (int rangeIndex = 0; rangeIndex < ranges.size(); ++rangeIndex) {
                    int[] range = ranges.get(rangeIndex);
                    int addr = range[0];
                    // In this method the second element is stored as the CircleRange count.
                    int length = range[1];
                    for (int keyIndex = 0; keyIndex < searchRange.length; ++keyIndex) {
                        int[] temp = searchRange[keyIndex];
                        // The first row whose data span contains the range start wins. With type
                        // 0x79, a start of 2500 falls in {0x59, 2000, 2999} and is filed under
                        // counter 0x59, while a start of 500 matches no row and is not tracked.
                        if ((temp[1] & 0xFFFF) <= addr && addr <= (temp[2] & 0xFFFF)) {
                            List<CircleRange> list = pendingRecords.get(temp[0]);
                            if (list == null) {
                                list = new ArrayList<>();
                            }
                            CircleRange circleRange = new CircleRange(addr, length);
                            // Duplicates are skipped through CircleRange equality, but the
                            // counter's last value is reset to Integer.MAX_VALUE either way.
                            if (!list.contains(circleRange)) {
                                list.add(circleRange);
                                pendingRecords.put(temp[0], list);
                            }
                            lastValues.put(temp[0], Integer.MAX_VALUE);
                            break;
                        }
                    }
                }
            } else {
                LogUtil.logError("CommonDevice", "未定位到更新计数区间");
            }
        }
    }


    /**
     * Widens the poll window to cover the table's span and the type's counter addresses. With type
     * 0x79 and span 200 to 300 on a fresh manager, minAddr becomes 200 and then 0x58 (88), and
     * maxAddr becomes 300, giving length 213. Other type codes have no counter rows, so the
     * fallbacks leave the bounds unchanged.
     */
    public final void scheduleCircleData(short typeCode, int interval, int beginId, int endId) {
        if (beginId < minAddr) {
            minAddr = beginId;
        }
        if (endId > maxAddr) {
            maxAddr = endId;
        }
        int[][] selectedRanges = new int[0][];
        if (typeCode == 0x79) {
            selectedRanges = circleRanges121;
        } else if (typeCode == 0x52 || typeCode == 0x55) {
            selectedRanges = circleRanges82;
        }
        int firstAddr = selectedRanges.length > 0 ? selectedRanges[0][0] : minAddr;
        int lastAddr = selectedRanges.length > 0 ? selectedRanges[selectedRanges.length - 1][0] : maxAddr;
        if (minAddr > firstAddr) {
            minAddr = firstAddr;
        }
        if (maxAddr < lastAddr) {
            maxAddr = lastAddr;
        }
        int length = maxAddr - minAddr + 1;
        CacheTask sendTLTask = new CacheTask();
        // One fixed key for the bulk poll, which first runs after 500 ms and then every interval
        // milliseconds.
        sendTLTask.key = "FleetCircleData";
        sendTLTask.initialDelay = 500;
        sendTLTask.period = interval;
        sendTLTask.unit = TimeUnit.MILLISECONDS;
        sendTLTask.runnable = () -> {
            sendCircleData(length);
        };
        FleetBroadcastScheduler.getInstance().rescheduleTask(sendTLTask);
    }


    /**
     * oldDataTable receives every new unit, keyed by its real address. The unit list must be
     * non-empty, and its first and last units give the span used to choose the polling style.
     */
    public final void processCircleFrame(short typeCode, HashMap<Integer, DataTableDataUnit> oldDataTable, DataTable dataTable) {
        List<DataTableDataUnit> unitList = dataTable.getUnits();
        for (int index = 0; index < unitList.size(); ++index) {
            DataTableDataUnit unit = unitList.get(index);
            oldDataTable.put(unit.getRealAddr(), unit);
        }

        int beginId = unitList.get(0).getRealAddr();
        int endId = unitList.get(unitList.size() - 1).getRealAddr();
        if (isRealTime(beginId, endId)) {
            int cutTime = dataTable.getInfo().getPollConfig().getInterval();
            // A real-time span is polled in bulk at the table interval in milliseconds; intervals
            // under 100 are only logged, and nothing is scheduled. Other spans use the per-range
            // 10 s polls when ranges exist.
            if (cutTime >= 100) {
                //主动上报数据延长进行，就是在实时上报基础上设置轮询发送列表
                scheduleCircleData(typeCode, cutTime, beginId, endId);
            } else {
                LogUtil.logError("CommonDevice", "轮询间隔过快");
            }
        } else {
            LogUtil.logInfo("CommonDevice", "不是实时数据，闭环定时轮询");
            List<int[]> ranges = dataTable.getRanges();
            if (ranges != null) {
                scheduleRangePolls(ranges);
            }
        }
    }

    /**
     * Counters with no stored last value are ignored. lastVal is unboxed for the comparison. A
     * changed value enqueues one read per range and then becomes the new last value; an unchanged
     * value does nothing.
     */
    public final void refreshRange(int needRefreshId, int newValue, List<CircleRange> ranges) {
        Integer lastVal = lastValues.get(needRefreshId);
        if (lastVal != null) {
            if (lastVal != newValue) {
                int temp = LogUtil.logCount;
                //更新计数的值，发生了更新，可以出发读取区间数据
                for (int rangeIndex = 0; rangeIndex < ranges.size(); ++rangeIndex) {
                    CircleRange range = ranges.get(rangeIndex);
                    int startAddr = range.start;
                    int length = range.count;
                    temp = LogUtil.logCount;
                    app.packet3.DataTablePack pack = protocol.buildPacket(startAddr, length);
                    sender.enqueue(pack);
                }
                lastValues.put(needRefreshId, newValue);
            }
        }
    }

    private void pollCircleRange(int triggerId, int rangeLength) {
        DataTablePack pack = protocol.buildPacket(triggerId, rangeLength);
        sender.enqueue(pack);
    }

    private void sendVersionQuery(short typeCode) {
        Byte circleId = DeviceTables.shortToByteMap.get(typeCode);
        Command deviceTreeCommand = new DeviceTreeCommand(circleId);
        ArrayList<FrameData> frames = new ArrayList<>();
        FrameData frameData = new FrameData();
        frameData.complete = true;
        // canId puts circleId into bits 8 to 15 over a fixed base, so 0x12 gives 0x18A012F7. A
        // type code missing from shortToByteMap leaves circleId null, which throws when unboxed.
        frameData.canId = (circleId << 8 & 0xFF00) + 0x18A000F7;
        byte[] deviceTreeCode = deviceTreeCommand.getFrame().encodeShortFrame();
        // The first byte of the encoded short frame is dropped, and the rest becomes the data of
        // the single complete frame.
        frameData.data = Arrays.copyOfRange(deviceTreeCode, 1, deviceTreeCode.length);
        frames.add(frameData);
        ArrayList<PacketData> packetArray = new ArrayList<>();
        PacketData packetData = new PacketData();
        packetData.frames = frames;
        packetArray.add(packetData);
        app.packet3.DataTablePack pack = new app.packet3.DataTablePack((byte) 0, protocol.device, packetArray);
        sender.enqueue(pack);
    }

    /**
     * Runs sendVersionQuery 500 ms after scheduling and then every 30 s, under one fixed key.
     */
    public final void scheduleVersionQuery(short typeCode){
        CacheTask sendTLTask = new CacheTask();
        sendTLTask.key = "FleetCircleVersion";
        sendTLTask.initialDelay = 500;
        sendTLTask.period = 30000;
        sendTLTask.unit = TimeUnit.MILLISECONDS;
        sendTLTask.runnable = () -> {sendVersionQuery(typeCode);};
        FleetBroadcastScheduler.getInstance().scheduleTask(sendTLTask);
    }


    /**
     * Answer for a host request: onSuccess gets the finished pack, and onFailure also gets the raw
     * response the dispatcher reported.
     */
    public interface ResponseCallback {
        void onSuccess(app.packet3.DataTablePack packet);

        void onFailure(app.packet3.DataTablePack packet, byte[] origin);
    }

    /**
     * True only when the span starts at or above 0 and ends below 1000, so 0 to 999 counts and 0
     * to 1000 does not.
     */
    public final boolean isRealTime(int beginId, int endId) {
        return (beginId >= 0 && endId < 1000) & (beginId >= 0 && endId < 1000);
    }

}
