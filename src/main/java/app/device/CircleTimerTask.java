package app.device;

import java.util.HashMap;

/**
 * The 1 s poller that CircleProtocol starts once the first meter answers. Each run asks every
 * meter in use for its readings (Modbus function 03, 0x1B registers, which come back as the
 * 0x36-byte reply that CircleProtocol.sendData sums) and counts the request in failCount, which a
 * reply clears. A meter that misses three replies in a row is dropped from addrUseGroup, so the
 * sums leave it out and the 5 s sweep can find it again; with no meter left, 4096 goes back to 0.
 * The code does not name the first register of the readings block; 0x0000 is used.
 */
public class CircleTimerTask implements Runnable {
    public final CircleProtocol owner;

    public CircleTimerTask(CircleProtocol owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        for (Byte address : owner.addrUseGroup.toArray(new Byte[0])) {
            if (owner.failCount.get(address).incrementAndGet() > 3) {
                owner.failCount.get(address).set(0);
                owner.addrUseGroup.remove(address);
                continue;
            }
            byte[] payload = new byte[]{address, 0x03, 0x00, 0x00, 0x00, 0x1B, 0x0, 0x0};
            owner.appendChecksum(payload);
            owner.sendRaw(8388864, 1, payload, 100);
        }
        HashMap<Integer, byte[]> group = owner.dataTable.get(8388864);
        if (owner.addrUseGroup.isEmpty() && group != null) {
            HashMap<Integer, byte[]> dataList = new HashMap<>();
            owner.swapValue(group, dataList, 4096, new byte[]{0x0});
            owner.sendChanges(dataList, 8388864);
        }
    }
}
