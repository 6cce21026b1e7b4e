/*
 * Decodes channel-0 telemetry for data group 8389632 and routes downlink commands by the type of
 * the sending port. parseResponse hands received frames to setData. getIdMap maps ids 1613, 1614
 * and 1656 to the group, and sendData decodes 1614 and 1656 into the slots declared by fillGroup0
 * and fillGroup1. buildPacket starts a BLE scan, forwards over CAN, or returns 3. cacheEntries and
 * expiryCounts are shared with ExpiryTask, which evicts stale keys, and getExtraData concatenates
 * what remains.
 */
package app.device;

import android.content.Context;
import android.os.Message;

import app.ixrotro.BleMasterPort;
import app.ixrotro.CanPort;
import app.ixrotro.SocketCanPort;
import command.CommandEntry;
import app.protocol.DataFrame;
import app.protocol2.Frame;
import app.util.ByteUtils;
import com.mibebex.mid.service.MainService;
import device.base.BaseDevice;
import device.base.BasePort;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

public class DeviceProtocol extends BaseDevice {
    /* 已有内容 */
    public ConcurrentHashMap<String, byte[]> cacheEntries = new ConcurrentHashMap<>();
    /* 记录个数 */
    public ConcurrentHashMap<String, AtomicInteger> expiryCounts = new ConcurrentHashMap<String, AtomicInteger>();
    /* 实例 */
    public static volatile DeviceProtocol instance = null;
    /* 回收线程 */
    public ScheduledExecutorService cleanupExecutor = null;

    /**
     * 构造函数
     *
     * @param context 上下文
     */
    public DeviceProtocol(Context context) {
        super(context);
    }

    /**
     * 十六进制字符串转字节数组
     *
     * @param hex 原数据
     * @return 字节数组，输入为空时返回null
     */
    public final byte[] hexToBytes(String hex) {
        // A null or empty string gives null rather than an empty array.
        if (hex == null || hex.length() == 0) {
            return null;
        }
        // With an odd count, a 0 is inserted before the last digit: "abc" becomes "ab0c" and gives
        // {0xAB, 0x0C}. A character that is not hex makes Integer.parseInt throw
        // NumberFormatException.
        if ((hex.length() % 2) == 1) {
            hex = hex.substring(0, hex.length() - 1) + "0" + hex.substring(hex.length() - 1);
        }
        String hexes[] = new String[hex.length() / 2];
        byte bytes[] = new byte[hex.length() / 2];
        for (int i = 0; i < hex.length() / 2; i++) {
            hexes[i] = hex.substring(i * 2, (i + 1) * 2);
            bytes[i] = (byte) Integer.parseInt(hexes[i], 16);
        }
        return bytes;
    }

    /**
     * 获取缓存结果集
     *
     * @return 缓存内容拼接后的数据
     */
    @Override
    public byte[] getExtraData() {
        int index = 0;
        // The output reserves 14 bytes per entry, and each entry is copied at index times its own
        // length. Entries therefore sit end to end when each is 14 bytes, in the map's iteration
        // order, not insertion order.
        byte[] extraData = new byte[cacheEntries.size() * 14];
        for (String key : cacheEntries.keySet()) {
            System.arraycopy(cacheEntries.get(key), 0, extraData, index * cacheEntries.get(key).length, cacheEntries.get(key).length);
            index++;
        }
        return extraData;
    }

    /**
     * 构造每个端口每个channel对应的命令列表
     *
     * @param channel 信道号
     * @return 命令列表
     */
    @Override
    public List<Byte> buildCommand(int channel) {
        return null;
    }

    /**
     * 每个设备对应的命令处理函数
     *
     * @param receData 返回的报文
     * @return 本地执行结果
     */
    @Override
    public byte[] parseResponse(DataFrame receData) {
        int code = 0;
        // The frame's id, length and payload go to setData unchanged, and the result code is
        // always 0.
        this.setData(receData.getId(), receData.getLength(), receData.getPayload());
        return ByteUtils.shortToBytes(code);
    }

    /**
     * 每个设备对应的handle自定义回调信息
     *
     * @param msg 消息体
     */
    @Override
    public void handleOtherMessage(Message msg) {
        switch (msg.what) {
            default:
                break;
        }
    }

    /**
     * 下发处理函数
     *
     * @param sourcePort 下发终端
     * @param targetPort 执行端口
     * @param frame      命令帧
     * @return 本地执行结果
     */
    @Override
    public byte[] buildPacket(BasePort sourcePort, BasePort targetPort, DataFrame frame, Frame parameters) {
        int code = 0;
        int id = frame.getId();
        int length = frame.getLength();
        // The frame id selects a table and the length selects the type within it. cacheGroup4
        // fills such tables, for example 8192 → 16670. A missing id or length makes the unboxing
        // throw NullPointerException.
        int type = versionTable.get(id).get(length);
        if (sourcePort instanceof BleMasterPort) {
            // The BLE port is fetched as channel port 6 of MainService. Length 0 starts a scan
            // with an empty string and returns code 0; any other length returns null.
            BleMasterPort blePort = (BleMasterPort) MainService.getInstance().getChannelPorts().get(6);
            switch (length) {
                case 0:
                    blePort.startScan("");
                    break;
                default:
                    return null;
            }
        } else if (sourcePort instanceof SocketCanPort || sourcePort instanceof CanPort) {
            // CAN and SocketCAN senders are forwarded with the resolved type, and null is returned
            // instead of a code.
            forwardCommand(sourcePort, targetPort, type, frame, parameters);
            return null;
        } else {
            // Any other port type gets code 3.
            code = 3;
        }
        return ByteUtils.shortToBytes(code);
    }

    /**
     * 通讯状态校验
     *
     * @param type 校验类型
     * @return true为检查通过
     */
    @Override
    public boolean checkState(int type) {
        return false;
    }

    /**
     * 每个设备缓存的回复信息(回复类别的数据)
     *
     * @param channel 信道
     */
    @Override
    public void cacheGroup4(int channel) {
        // The table for this channel maps 0 → 0, 8192 → 16670 and 8193 → 16671. buildPacket looks
        // these up by frame length.
        HashMap<Integer, Integer> group = new HashMap<>();
        group.put(0, 0);
        group.put(8192, 16670);
        group.put(8193, 16671);
        versionTable.put(channel, group);
    }

    /**
     * 版本号分支回调
     *
     * @param id       遥测遥信ID
     * @param dataList 命令数据帧
     */
    @Override
    public void fillGroup1(int id, HashMap<Integer, byte[]> dataList) {
        // Slots 4352–4356 are one byte and 4357–4361 are two bytes. The loop adds nine triples of
        // one, one and two bytes, at i = 4362, 4365, … 4386, so they cover ids 4362 to 4388.
        dataList.put(4352, new byte[1]);
        dataList.put(4353, new byte[1]);
        dataList.put(4354, new byte[1]);
        dataList.put(4355, new byte[1]);
        dataList.put(4356, new byte[1]);
        dataList.put(4357, new byte[2]);
        dataList.put(4358, new byte[2]);
        dataList.put(4359, new byte[2]);
        dataList.put(4360, new byte[2]);
        dataList.put(4361, new byte[2]);
        for (int i = 4362; i < 4388; i = i + 3) {
            dataList.put(i, new byte[1]);
            dataList.put(i + 1, new byte[1]);
            dataList.put(i + 2, new byte[2]);
        }
    }

    /**
     * 更新一级缓存
     *
     * @param channel 信道
     * @param id      遥测遥信ID
     * @param length  遥测遥信类型
     * @param value   遥测遥信值
     */
    @Override
    public void sendData(int channel, int id, int length, byte[] value) {
        // Only channel 0 is decoded. Every call on that channel marks 8389632 as connected before
        // the length is examined.
        if (channel == 0) {
            updateConnectState(channel, 8389632, true);
            switch (length) {
                case 1614: {
                    HashMap<Integer, byte[]> dataList = new HashMap<Integer, byte[]>();
                    HashMap<Integer, byte[]> group = this.dataTable.get(8389632);
                    if (group != null) {
                        // Bits 7–6 and 5–4 of value[0] become two-bit states. For example, 0xD2
                        // gives 3 for slot 4099 and 1 for slot 4100. Then each of the four byte
                        // pairs is reduced to its low 12 bits.
                        swapValue(group, dataList, 4099, new byte[]{(byte) (((value[0] >> 6) & 0x3))});
                        swapValue(group, dataList, 4100, new byte[]{(byte) (((value[0] >> 4) & 0x3))});
                        swapValue(group, dataList, 4358, ByteUtils.shortToBytes((short) (ByteUtils.bytesToShort(new byte[]{value[0], value[1]}) & 0xFFF)));
                        swapValue(group, dataList, 4359, ByteUtils.shortToBytes((short) (ByteUtils.bytesToShort(new byte[]{value[2], value[3]}) & 0xFFF)));
                        swapValue(group, dataList, 4360, ByteUtils.shortToBytes((short) (ByteUtils.bytesToShort(new byte[]{value[4], value[5]}) & 0xFFF)));
                        swapValue(group, dataList, 4361, ByteUtils.shortToBytes((short) (ByteUtils.bytesToShort(new byte[]{value[6], value[7]}) & 0xFFF)));
                        sendChanges(dataList, 8389632);
                    }
                }
                break;
                case 1656: {
                    int line = (value[0] & 0xF);
                    HashMap<Integer, byte[]> dataList = new HashMap<Integer, byte[]>();
                    HashMap<Integer, byte[]> group = this.dataTable.get(8389632);
                    if (group != null) {
                        int offset = line * 3;
                        swapValue(group, dataList, offset + 4362, new byte[]{(byte) (((value[0] >> 6) & 0x3))});
                        swapValue(group, dataList, offset + 4363, new byte[]{value[1]});
                        swapValue(group, dataList, offset + 4364, new byte[]{value[2], value[3]});
                        sendChanges(dataList, 8389632);
                    }
                }
                break;
                default:
                    break;
            }
        }
    }

    /**
     * 版本号分支回调
     *
     * @param id       遥测遥信ID
     * @param dataList 命令数据帧
     */
    @Override
    public void fillGroup3(int id, HashMap<Integer, byte[]> dataList) {
        // Four blocks of a 6-byte slot followed by three 1-byte slots fill 256–271, then 272–275
        // are single bytes.
        dataList.put(256, new byte[6]);
        dataList.put(257, new byte[1]);
        dataList.put(258, new byte[1]);
        dataList.put(259, new byte[1]);
        dataList.put(260, new byte[6]);
        dataList.put(261, new byte[1]);
        dataList.put(262, new byte[1]);
        dataList.put(263, new byte[1]);
        dataList.put(264, new byte[6]);
        dataList.put(265, new byte[1]);
        dataList.put(266, new byte[1]);
        dataList.put(267, new byte[1]);
        dataList.put(268, new byte[6]);
        dataList.put(269, new byte[1]);
        dataList.put(270, new byte[1]);
        dataList.put(271, new byte[1]);
        dataList.put(272, new byte[1]);
        dataList.put(273, new byte[1]);
        dataList.put(274, new byte[1]);
        dataList.put(275, new byte[1]);
    }

    /**
     * 释放资源函数,每个设备自定义释放内容
     */
    @Override
    public void release() {
        // The base class is released first. The cleanup executor is shut down only if one was set,
        // and the static instance is cleared.
        super.release();
        if (cleanupExecutor != null) {
            cleanupExecutor.shutdown();
            cleanupExecutor = null;
        }
        this.instance = null;
    }

    /**
     * 版本号分支回调
     *
     * @param id       遥测遥信ID
     * @param dataList 遥信帧
     */
    @Override
    public void fillGroup0(int id, HashMap<Integer, byte[]> dataList) {
        // Slot 4097 is six bytes, and the other four slots are one byte each. sendData writes 4099
        // and 4100.
        dataList.put(4096, new byte[1]);
        dataList.put(4097, new byte[6]);
        dataList.put(4098, new byte[1]);
        dataList.put(4099, new byte[1]);
        dataList.put(4100, new byte[1]);
    }

    /**
     * 版本号分支回调
     *
     * @param id       遥测遥信ID
     * @param dataList 计划内容帧
     */
    @Override
    public void fillGroup2(int id, HashMap<Integer, byte[]> dataList) {
        // A single one-byte slot is declared under id 0.
        dataList.put(0, new byte[1]);
    }

    /**
     * 遥信ID和类型映射
     *
     * @param type 遥信集id
     * @return 遥信集type
     */
    @Override
    public Integer getFlag(int type) {
        // The table read here is the one getIdMap fills, keyed by telemetry id.
        return this.flagTable.get(type);
    }

    /**
     * 注册遥信ID与数据组的映射
     *
     * @return 命令映射字集合
     */
    @Override
    public HashMap<Integer, Integer> getIdMap() {
        // All three ids point to the same group, although sendData decodes only 1614 and 1656.
        // 1613 falls through to its default case.
        this.flagTable.put(1613, 8389632);
        this.flagTable.put(1614, 8389632);
        this.flagTable.put(1656, 8389632);
        return this.flagTable;
    }

    /**
     * 通讯版本初始化完成
     *
     * @param channel       信道
     * @param terminaInfoId 设备ID
     * @param isGlobal      是否为通用版本
     */
    @Override
    public void onConnectChanged(int channel, int terminaInfoId, boolean isGlobal) {
    }

    /**
     * 每个设备需要根据拿到的命令码进行回复
     *
     * @param funCode   功能码
     * @param eventCode 事件码
     * @return 回复结果
     */
    @Override
    public CommandEntry getResponse(int funCode, int eventCode) {
        return null;
    }

    /**
     * 主ID
     *
     * @return 主ID
     */
    @Override
    public Integer getPrimaryId() {
        // 4096 is also the first slot declared by fillGroup0.
        return 4096;
    }
}
