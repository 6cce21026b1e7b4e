/*
 * Discovers meters on the sixteen addresses in addrGroup and merges their replies into totals
 * under data group 8388864. onConnected probes the addresses and arms handler message 2, which
 * repeats the sweep every 5000 ms. sendData handles each reply. The first reply from an address
 * adds it to addrUseGroup and sends that address the chargingStationMeter request. It also starts
 * the xaddrFirst read of the first address, which message 3 repeats, and on the first registration
 * starts a one-thread CircleTimerTask schedule. Later readings are stored per address in the sum
 * maps, which cleanCache seeds with zero for every address. The totals are pushed with swapValue
 * and sendChanges.
 */
package app.device;

import android.content.Context;
import android.os.Message;

import command.CommandEntry;
import command.ItemRegistry;
import app.protocol.DataFrame;
import app.protocol2.Frame;
import app.support.LogUtil;
import app.support.NamedThreadFactory;
import model.DeviceNode;
import app.util.ByteUtils;
import device.base.BaseDevice;
import device.base.BasePort;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class CircleProtocol extends BaseDevice {
    /* 地址组 */
    public byte[] addrGroup = {0x1, 0x2, 0x3, 0x4, 0x5, 0x6, 0x7, 0x8, 0x9, 0xa, 0xb, 0xc, 0xd, 0xe, 0xf, 0x10};
    /* 已使用的仪表地址 */
    public List<Byte> addrUseGroup = new ArrayList<>();
    /* 缓存器 */
    public int countPoll = 0;
    /* 缓存器 */
    public short powerRatedSum = 0;
    /* 缓存器 */
    public HashMap<Integer, Integer> commandMap = new HashMap<>();
    /* 缓存器 */
    public HashMap<Byte, Short> energyDailySum = new HashMap<>();
    /* 缓存器 */
    public HashMap<Byte, Short> voltageSum = new HashMap<>();
    /* 缓存器 */
    public HashMap<Byte, Short> currentSum = new HashMap<>();
    /* 缓存器 */
    public HashMap<Byte, Short> powerSum = new HashMap<>();
    /* 缓存器 */
    public HashMap<Byte, AtomicInteger> failCount = new HashMap<>();
    /* 缓存器 */
    public boolean isAdd = false;
    /* 缓存器 */
    public boolean addSuccess = false;
    /* 缓存器 */
    public short processId = 0;
    /* 线程 */
    public ScheduledExecutorService service = null;
    /* 实例 */
    public static volatile CircleProtocol instance = null;

    /**
     * 构造函数
     *
     * @param context 上下文
     */
    public CircleProtocol(Context context) {
        super(context);
    }

    /**
     * 添加设备上传标识符和名称缓存
     */
    public final void addDeviceTreeData() {
        /* 临时存放设备树用户维护的缓存 */
        ArrayList<Integer> tempUserCodeList = new ArrayList<Integer>();
        // The 160-byte buffer holds one 4-byte code per 16-byte slot, starting at offset 4. The
        // first code lands at bytes 4–7 and the second at 20–23.
        byte[] faultSourceProcessID = new byte[40 * 4];
        // Code 5001 is written only until sendData has added the node and set isAdd. After that,
        // slot 0 holds the code mapped from processId, if there is one.
        if (!isAdd) {
            tempUserCodeList.add(5001);
        }
        // processId comes from the last reading in sendData and is looked up in the table built by
        // cleanMapCache. For example, processId 16 gives 5003; a value with no entry adds nothing.
        if (commandMap.get((int) processId) != null) {
            tempUserCodeList.add(commandMap.get((int) processId));
        }
        for (int i = 0; i < tempUserCodeList.size(); i++) {
            byte byteNameCode[] = ByteUtils.intToBytes(tempUserCodeList.get(i));
            System.arraycopy(byteNameCode, 0, faultSourceProcessID, 4 + i * 16, 4);
        }
        HashMap<Integer, byte[]> dataList = new HashMap<Integer, byte[]>();
        // Without a registered group for 8388864, the method returns before anything is built or
        // sent.
        HashMap<Integer, byte[]> group = this.dataTable.get(8388864);
        if (group == null) {
            return;
        }
        // The buffer is written to id 4097, the same slot and layout that fillGroup0 declares, and
        // the collected changes are pushed at once.
        swapValue(group, dataList, 4097, faultSourceProcessID);
        sendChanges(dataList, 8388864);
    }

    /**
     * 向指定地址发送读取设备标识的命令
     *
     * @param dataID      仪表地址
     * @param commandCode 命令码
     */
    public final void chargingStationMeter(byte dataID, int commandCode) {
        // The frame is eight bytes: the meter address, 0x03, the byte pairs 0x00 0x75 and 0x00
        // 0x03, and two trailing bytes left zero before appendChecksum is called on the whole
        // array. The sweep passes commandCode 2, and sendData passes 1 for a newly found address.
        byte[] payload = new byte[8];
        payload[0] = dataID;
        payload[1] = 0x03;
        payload[2] = 0x00;
        payload[3] = (byte) 0x75;
        payload[4] = 0x00;
        payload[5] = 0x03;
        payload[6] = 0x0;
        payload[7] = 0x0;
        appendChecksum(payload);
        sendRaw(8388864, commandCode, payload, 100);
    }

    /**
     * 遍历16组数据解
     */
    public final void xaddrGroup() {
        // While addSuccess is false, all sixteen addresses are probed, including ones already in
        // addrUseGroup. Once it is true, only addresses that have not answered yet are probed.
        for (byte address : addrGroup) {
            if (!addrUseGroup.contains(address) || !addSuccess) {
                chargingStationMeter(address, 2);
            }
        }
    }

    /**
     * 读取第一个已使用地址的额定功率
     */
    public final void xaddrFirst() {
        // Nothing is sent until at least one address has answered. The read always targets the
        // first address that was registered.
        if (addrUseGroup.size() > 0) {
            byte[] payload = new byte[8];
            payload[0] = addrUseGroup.get(0);
            payload[1] = 0x03;
            payload[2] = 0x00;
            payload[3] = 0x25;
            payload[4] = 0x00;
            payload[5] = 0x02;
            payload[6] = 0x0;
            payload[7] = 0x0;
            appendChecksum(payload);
            sendRaw(8388864, 1, payload, 100);
            // Message 3 makes handleOtherMessage call this method again after 200 ms. A
            // rated-power reply (value[2] == 0x04) sets countPoll to 3 and removes the pending
            // message, which ends the retries.
            handler.sendEmptyMessageDelayed(3, 200);
        }
    }

    /**
     * 缓存成员清空,地址组,功率合计，电表功率以及失败次数
     */
    public final void cleanCache() {
        // Every address in addrGroup gets zero sums and a new failure counter. sendData's summing
        // loops unbox these entries and reset failCount for the replying address, so each
        // registered address needs one.
        Short tempZero = 0x0;
        for (byte temp : addrGroup) {
            energyDailySum.put(temp, tempZero);
            voltageSum.put(temp, tempZero);
            currentSum.put(temp, tempZero);
            powerSum.put(temp, tempZero);
            failCount.put(temp, new AtomicInteger(0));
        }
    }

    /**
     * 重置命令映射表
     */
    public final void cleanMapCache() {

        // The table is rebuilt from scratch with seven fixed pairs. Each maps a processId value to
        // the user code 5002–5008 that addDeviceTreeData writes.
        commandMap.clear();

        commandMap.put(8, 5002);
        commandMap.put(16, 5003);
        commandMap.put(32, 5004);
        commandMap.put(256, 5005);
        commandMap.put(512, 5006);
        commandMap.put(1024, 5007);
        commandMap.put(2048, 5008);
    }

    /**
     * 构造每个端口每个channel对应的命令列表
     *
     * @param channel 信道号
     * @return 命令列表
     */
    @Override
    public List<Byte> buildCommand(int channel) {
        // The channel argument is ignored. Every channel gets the same sixteen values 0x01–0x10,
        // matching addrGroup.
        List<Byte> listCommand = new ArrayList<Byte>();
        listCommand.add((byte) 0x01);
        listCommand.add((byte) 0x02);
        listCommand.add((byte) 0x03);
        listCommand.add((byte) 0x04);
        listCommand.add((byte) 0x05);
        listCommand.add((byte) 0x06);
        listCommand.add((byte) 0x07);
        listCommand.add((byte) 0x08);
        listCommand.add((byte) 0x09);
        listCommand.add((byte) 0x0A);
        listCommand.add((byte) 0x0B);
        listCommand.add((byte) 0x0C);
        listCommand.add((byte) 0x0D);
        listCommand.add((byte) 0x0E);
        listCommand.add((byte) 0x0F);
        listCommand.add((byte) 0x10);
        return listCommand;
    }

    /**
     * 每个设备对应的命令处理函数
     *
     * @param frame 返回的报文帧
     * @return 最终返回的报文
     */
    @Override
    public byte[] parseResponse(DataFrame frame) {
        // The frame is not inspected. The result is always the encoding of 3, the same code
        // DeviceProtocol.buildPacket gives a port it does not handle.
        return ByteUtils.shortToBytes(3);
    }

    /**
     * 每个设备对应的handle自定义回调信息
     *
     * @param msg 消息体
     */
    @Override
    public void handleOtherMessage(Message msg) {
        // Message 2 re-runs the sweep and re-arms itself, so after onConnected the probes repeat
        // every 5000 ms. Message 3 is the rated-power retry armed by xaddrFirst.
        switch (msg.what) {
            case 2: {
                xaddrGroup();
                this.handler.sendEmptyMessageDelayed(2, 5000);
            }
            break;
            case 3: {
                countPoll++;
                // Starting from countPoll 0, the first two message-3 events raise it to 1 and 2
                // and each resends the read. The third raises it to 3 and stops, so one start
                // gives at most three reads.
                if (countPoll < 3) {
                    xaddrFirst();
                }
            }
            break;
        }
    }

    /**
     * 构造发送帧
     *
     * @param sourcePort 端口
     * @param targetPort 端口
     * @param frame      报文帧
     * @return 本地执行结果
     */
    @Override
    public byte[] buildPacket(BasePort sourcePort, BasePort targetPort, DataFrame frame, Frame parameters) {
        return ByteUtils.shortToBytes(3);
    }

    /**
     * 通讯状态校验
     *
     * @param type 校验类型
     * @return true为检查通过
     */
    @Override
    public boolean checkState(int type) {
        // The check always fails here.
        return false;
    }

    /**
     * 每个设备缓存的回复信息(回复类别的数据)
     *
     * @param channel 信道
     */
    @Override
    public void cacheGroup4(int channel) {

    }

    /**
     * 版本号分支回调
     *
     * @param id       遥测遥信ID
     * @param dataList 命令数据帧
     */
    @Override
    public void fillGroup1(int id, HashMap<Integer, byte[]> dataList) {
        // Slot 4352 is one byte, and 4353–4359 are two bytes each, the sizes sendData writes into
        // them. The id argument is not used.
        dataList.put(4352, new byte[1]);
        dataList.put(4353, new byte[2]);
        dataList.put(4354, new byte[2]);
        dataList.put(4355, new byte[2]);
        dataList.put(4356, new byte[2]);
        dataList.put(4357, new byte[2]);
        dataList.put(4358, new byte[2]);
        dataList.put(4359, new byte[2]);
    }

    /**
     * 更新一级缓存
     *
     * @param channel 信道
     * @param id      遥测遥信ID
     * @param type    遥测遥信类型
     * @param value   遥测遥信值
     */
    @Override
    public void sendData(int channel, int id, int type, byte[] value) {
        // value[0] is the meter address and value[2] selects how the rest is read. For 6, the six
        // bytes from value[3] are copied into the array returned by getVersionBytes. The node gets
        // an address made from the two bytes of -32767 plus a zero.
        if (value[2] == 6) {
            DeviceNode node = new DeviceNode();
            byte[] nodeId = node.getVersionBytes();
            byte[] nodeParentId = ByteUtils.shortToBytes((short) -32767);
            node.setAddress(new byte[]{nodeParentId[0], nodeParentId[1], (byte) 0});
            System.arraycopy(value, 3, nodeId, 0, 6);
            if (ItemRegistry.getInstance() != null) {
                // Only when the registry exists are addSuccess and isAdd set. This makes later
                // sweeps skip known addresses and makes addDeviceTreeData stop writing 5001.
                ItemRegistry.getInstance().nodeMap.put(8388864, node);
                this.addSuccess = true;
                this.isAdd = true;
                addDeviceTreeData();
                LogUtil.logInfo("BATM12100", "analyseVersion-addDeviceTreeData");
            }
            LogUtil.logInfo("BATM12100", "analyseVersion-processID:" + new String(nodeId));
        }
        HashMap<Integer, byte[]> dataList = new HashMap<Integer, byte[]>();
        HashMap<Integer, byte[]> group = this.dataTable.get(8388864);
        if (group != null) {
            // value[0] is a signed byte, so only 1 through 16 pass. A new address is recorded once
            // and marks slot 4096 with 1.
            if (!addrUseGroup.contains(value[0]) && value[0] >= 0x01 && value[0] <= 0x10) {
                /* 添加缓存 */
                addrUseGroup.add(value[0]);
                swapValue(group, dataList, 4096, new byte[]{0x1});
                /* 设备尚未添加时读取设备标识 */
                if (!addSuccess) {
                    // The request goes out with commandCode 1 only while the node has not yet been
                    // added.
                    chargingStationMeter(value[0], 1);
                }
                /* 读取额定功率 */
                xaddrFirst();
                /* 开启轮询任务 */
                if (service == null) {
                    // The executor is created once per connection: the first run is 10 ms after
                    // start, then 1000 ms between the end of one run and the start of the next.
                    // release shuts it down and clears the field.
                    service = new ScheduledThreadPoolExecutor(1, new NamedThreadFactory("BATM12100Circle"));
                    service.scheduleWithFixedDelay(new CircleTimerTask(this), 10, 1000, TimeUnit.MILLISECONDS);
                }
            }
            /* 充电桩额定功率读取 */
            else if (value[2] == 0x04) {
                /* 更新接收计数器 */
                countPoll = 3;
                /* 停止充电桩功率读取 */
                if (this.handler != null && this.handler.hasMessages(3)) {
                    // Removing the pending message 3 and setting countPoll to 3 stops both paths
                    // that would resend the rated-power read.
                    this.handler.removeMessages(3);
                }
                /* 读取功率 */
                short powerRated = ByteUtils.bytesToShort(new byte[]{value[3], value[4]});
                // The product is computed in double and truncated to short. For example, a rated
                // value of 500 with two registered addresses gives 500 × 2 × 0.1 = 100, written to
                // slot 4356.
                powerRatedSum = (short) (powerRated * this.addrUseGroup.size() * 0.1);
                swapValue(group, dataList, 4356, ByteUtils.shortToBytes(powerRatedSum));
            } else {
                /* 清空重试读取次数 */
                failCount.get(value[0]).set(0);
                // This is a signed byte comparison, so only values 0x36 to 0x7F take this branch.
                // The reply must hold at least 57 bytes, because fields up to value[56] are read.
                if (value[2] >= 0x36) {
                    /* 电量 */
                    short dailySum = ByteUtils.bytesToShort(new byte[]{value[3], value[4]});
                    // Each address keeps its latest value, and the slot gets the sum over all
                    // registered addresses. For example, 300 from address 1 and 200 from address 2
                    // give 500. The short total wraps on overflow.
                    energyDailySum.put(value[0], dailySum);
                    short temp = 0x0;
                    for (Byte address : addrUseGroup) {
                        temp += energyDailySum.get(address);
                    }
                    HashMap<Integer, byte[]> statusList = new HashMap<Integer, byte[]>();
                    // These changes go into statusList, which is sent separately at the end of
                    // this branch.
                    HashMap<Integer, byte[]> statusGroup = this.dataTable.get(8388864);
                    if (statusGroup != null) {
                        swapValue(statusGroup, statusList, 4354, ByteUtils.shortToBytes(temp));
                        /* 电压 */
                        short valueV = ByteUtils.bytesToShort(new byte[]{value[5], value[6]});
                        voltageSum.put(value[0], valueV);
                        temp = 0x0;
                        for (Byte address : addrUseGroup) {
                            temp += voltageSum.get(address);
                        }
                        swapValue(statusGroup, statusList, 4355, ByteUtils.shortToBytes(temp));
                        /* 电流 */
                        short sumA = ByteUtils.bytesToShort(new byte[]{value[45], value[46]});
                        // Current sits at bytes 45–46 and power at 51–52. They are summed over the
                        // addresses the same way as energy and voltage.
                        currentSum.put(value[0], sumA);
                        temp = 0x0;
                        for (Byte address : addrUseGroup) {
                            temp += currentSum.get(address);
                        }
                        swapValue(statusGroup, statusList, 4357, ByteUtils.shortToBytes(temp));
                        /* 功率 */
                        short sumPower = ByteUtils.bytesToShort(new byte[]{value[51], value[52]});
                        powerSum.put(value[0], sumPower);
                        temp = 0x0;
                        for (Byte address : addrUseGroup) {
                            temp += powerSum.get(address);
                        }
                        swapValue(statusGroup, statusList, 4358, ByteUtils.shortToBytes(temp));
                        /* 控制 */
                        processId = ByteUtils.bytesToShort(new byte[]{value[55], value[56]});
                        /* 更新内容 */
                        addDeviceTreeData();
                        /* 状态 */
                        short order = ByteUtils.bytesToShort(new byte[]{value[53], value[54]});
                        // The state word is read from bytes 53–54. States 0 and 4 write 0, 1
                        // writes 1 and 2 writes 2 to slot 4353. Any other state leaves 4353 and
                        // 4359 untouched.
                        if (order == 0x0 || order == 0x4) {
                            swapValue(statusGroup, statusList, 4353, new byte[]{(byte) 0x0, (byte) 0x0});
                        }
                        /* 充电 */
                        else if (order == 0x1) {
                            swapValue(statusGroup, statusList, 4353, new byte[]{(byte) 0x0, (byte) 0x1});
                            if (valueV == 0) {
                                swapValue(statusGroup, statusList, 4359, new byte[]{(byte) 0x0, (byte) 0x0});
                            } else {
                                // This branch gets (1 − power/100) × powerRatedSum ÷ |voltage ×
                                // 0.01| × 60, using this reply's own power and voltage. With power
                                // 40, rated 100 and voltage 5000, that is 0.6 × 100 ÷ 50 × 60 =
                                // 72. The zero-voltage test above avoids dividing by zero.
                                swapValue(statusGroup, statusList, 4359, ByteUtils.shortToBytes((short) (((1 - sumPower / 100.0f) * powerRatedSum / Math.abs(valueV * 0.01f)) * 60)));
                            }
                        }
                        /* 放电 */
                        else if (order == 0x2) {
                            swapValue(statusGroup, statusList, 4353, new byte[]{(byte) 0x0, (byte) 0x2});
                            if (valueV == 0) {
                                swapValue(statusGroup, statusList, 4359, new byte[]{(byte) 0x0, (byte) 0x0});
                            } else {
                                // Here the fraction is power/100 instead of its complement. The
                                // same inputs give 0.4 × 100 ÷ 50 × 60 = 48.
                                swapValue(statusGroup, statusList, 4359, ByteUtils.shortToBytes((short) (((sumPower / 100.0f) * powerRatedSum / Math.abs(valueV * 0.01f)) * 60)));
                            }
                        }
                        sendChanges(statusList, 8388864);
                    }
                }
            }
            // This runs for every reply while the group exists. In the reading branch, dataList
            // gets no entries, because those values go through statusList.
            sendChanges(dataList, 8388864);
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

    }

    /**
     * 释放资源函数,每个设备自定义释放内容
     */
    @Override
    public void release() {
        // Resetting addSuccess makes the next sweep probe all sixteen addresses again.
        super.release();
        this.addSuccess = false;
        if (service != null) {
            service.shutdown();
            service = null;
        }
        this.instance = null;
    }

    /**
     * 版本号分支回调
     *
     * @param id       遥测遥信ID
     * @param dataList 命令数据帧
     */
    @Override
    public void fillGroup0(int id, HashMap<Integer, byte[]> dataList) {
        // The layout matches addDeviceTreeData: a one-byte slot 4096 and a 160-byte slot 4097 with
        // code 5001 at offset 4.
        dataList.put(4096, new byte[1]);
        byte[] faultSourceProcessID = new byte[40 * 4];
        byte[] nameCode = ByteUtils.intToBytes(5001);
        System.arraycopy(nameCode, 0, faultSourceProcessID, 0 + 4, 4);
        dataList.put(4097, faultSourceProcessID);
    }

    /**
     * 版本号分支回调
     *
     * @param id       遥测遥信ID
     * @param dataList 遥信帧
     */
    @Override
    public void fillGroup2(int id, HashMap<Integer, byte[]> dataList) {

    }

    /**
     * 开始遍历地址并定时重复
     */
    @Override
    public void onConnected() {
        // The first sweep runs at once, and handler message 2 repeats it every 5000 ms from then
        // on.
        xaddrGroup();
        this.handler.sendEmptyMessageDelayed(2, 5000);
    }

    /**
     * 遥信ID和类型映射
     *
     * @param type 遥信集id
     * @return 遥信集type
     */
    @Override
    public Integer getFlag(int type) {
        return null;
    }

    /**
     * 注册遥信ID与数据组的映射
     *
     * @return 命令映射字集合
     */
    @Override
    public HashMap<Integer, Integer> getIdMap() {
        return null;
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
        return null;
    }
}
