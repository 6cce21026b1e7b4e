/*
 * Builds the FILE_TRANSFER payload that describes a firmware file for one target device and the
 * chain of device addresses that leads to it. The constructor resolves that chain once by
 * searching the device tree with findRoute. getPayload then joins a format index, the chip and
 * version block, file name, checksum, MD5 digest, file count and size, install scheme, reserved
 * bytes and the route table. Install mode and scope are fixed to DIRECT and SINGLE at
 * construction.
 */
package app.command;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import talsavik.BurnCommand;
import device.codes.ChipModel;
import device.codes.InstallMode;
import device.codes.PacketFormat;
import device.codes.TransferScope;
import device.codes.UpgradeMode;
import model.DeviceNode;
import device.Firmware;
import protocol.Command;
import app.util.ByteUtils;
import app.util.Checksum;
import app.util.Digests;

public class FileTransferCommand extends Command {

    private PacketFormat firmwareType;

    private UpgradeMode sendWay;

    private Firmware firmware;

    private List<Integer> route;

    private InstallMode installType;

    private TransferScope burnRange;

    public FileTransferCommand(PacketFormat firmwareType, UpgradeMode sendWay, int commandNum,
            Firmware firmware,
            DeviceNode device, List<DeviceNode> allDevices) {
        super(commandNum, BurnCommand.FILE_TRANSFER);
        this.firmwareType = firmwareType;
        this.sendWay = sendWay;
        this.firmware = firmware;
        this.installType = InstallMode.DIRECT;
        this.burnRange = TransferScope.SINGLE;
        // The route is computed from the device list here, so tree changes made after construction
        // are not reflected in the payload.
        route = findRoute(device, allDevices);
    }

    /**
     * Traverse the device tree and find the route that contains the target node.
     */
    private List<Integer> findRoute(DeviceNode device, List<DeviceNode> allDevices) {
        // Searches at most three levels: top-level devices, their children and their children's
        // children; deeper nodes are never matched. The list serves as a path stack holding the
        // current top-level address, then the current child, then the leaf under test.
        List<Integer> route = new ArrayList<Integer>();
        int targetDeviceAddr = ByteUtils.bytesToInt(device.getAddress());

        for (int i = 0; i < allDevices.size(); i++) {
            route.clear();
            DeviceNode deviceNode = allDevices.get(i);
            int deviceAddr = ByteUtils.bytesToInt(deviceNode.getAddress());
            if (i != 0) {
                route.remove(Integer.valueOf(ByteUtils.bytesToInt(allDevices.get(i - 1).getAddress())));
            }
            route.add(Integer.valueOf(ByteUtils.bytesToInt(deviceNode.getAddress())));
            // A match returns the path from the top level down to the target; for example, the
            // third child of the second top-level device gives [top address, child address].
            if (targetDeviceAddr == deviceAddr) {
                return route;
            }

            if (!deviceNode.getChildren().isEmpty()) {
                List<DeviceNode> secLevel = deviceNode.getChildren();

                for (int j = 0; j < secLevel.size(); j++) {
                    DeviceNode node = secLevel.get(j);
                    int addr = ByteUtils.bytesToInt(node.getAddress());
                    if (j != 0) {
                        // The previous sibling's address is taken off before the next one is
                        // added, so the path holds one second-level entry at a time.
                        route.remove(Integer.valueOf(ByteUtils.bytesToInt(secLevel.get(j - 1).getAddress())));
                    }
                    route.add(Integer.valueOf(addr));
                    if (targetDeviceAddr == addr) {
                        return route;
                    }

                    if (!node.getChildren().isEmpty()) {
                        List<DeviceNode> terLevel = node.getChildren();
                        for (int m = 0; m < terLevel.size(); m++) {
                            int leafAddr = ByteUtils.bytesToInt(terLevel.get(m).getAddress());
                            route.add(Integer.valueOf(leafAddr));
                            if (targetDeviceAddr == leafAddr) {
                                return route;
                            }
                            // A leaf that did not match is popped at once, so the next leaf is
                            // tried under the same parent.
                            route.remove(Integer.valueOf(leafAddr));
                        }
                    }
                }
            }
        }

        // When no node matched, the loop leaves the last visited path behind, so it is cleared
        // here; an unknown target yields an empty route and a route count of zero in the payload.
        if (!route.contains(Integer.valueOf(targetDeviceAddr))) {
            route.clear();
        }

        return route;
    }

    /**
     * Joins the chip model byte, the boot, ROM, SPI and extra address-version arrays, and five
     * trailing zero bytes.
     */
    private byte[] getFirmwareFileSize1(byte fileType, byte[] bootFilePcs, byte[] romFilePcs, byte[] spiFilePcs,
            byte[] exData) {
        byte[] tmpFileType = new byte[] { fileType };
        return ByteUtils.concat(tmpFileType, bootFilePcs, romFilePcs, spiFilePcs, exData, new byte[5]);
    }

    @Override
    public byte[] getPayload() {
        try {
            int packetPackageSel = firmwareType.getValue();

            Firmware deviceFile = firmware;
            ChipModel chipSel = deviceFile.getChipModel();
            byte[] bootAddVer = deviceFile.getBootAddressVersion();
            byte[] romAddVer = deviceFile.getRomAddressVersion();
            byte[] spiAddVer = deviceFile.getSpiAddressVersion();
            byte[] exAddVer = deviceFile.getExtraAddressVersion();
            byte[] firmwareFileSize1 = getFirmwareFileSize1((byte) chipSel.getValue(), bootAddVer, romAddVer, spiAddVer,
                    exAddVer);

            byte[] firmwareFileName = deviceFile.getFileName();
            byte[] fileCount = deviceFile.getFileCount();

            byte[] firmwareFileSize2 = deviceFile.getFileSize();
            byte[] firmwareData = deviceFile.getHeader();

            // The checksum and the MD5 digest are both computed over the firmware header bytes
            // returned by getHeader.
            byte[] firmwareCheckSum = ByteUtils.shortToBytes(Checksum.compute(firmwareData, firmwareData.length));
            byte[] firmwarePcs = ByteUtils.hexToBytes(Digests.md5Hex(firmwareData));

            byte[] installScheme = new byte[3];
            installScheme[0] = (byte) installType.getValue(); // Install method
            installScheme[1] = (byte) burnRange.getValue(); // install range
            installScheme[2] = (byte) sendWay.getValue(); // send method

            // Three reserved zero bytes.
            byte[] exThreeBytes = new byte[3];

            byte[] routeSize = new byte[1];
            // findRoute yields at most three entries, so this single byte holds 0 to 3.
            routeSize[0] = (byte) route.size();

            // Each address takes three bytes: the intToBytes output is copied from offset 1,
            // dropping its first byte, so a two-hop route gives a six-byte table.
            byte[] routeTable = new byte[route.size() * 3];
            for (int i = 0; i < route.size(); i++) {
                System.arraycopy(ByteUtils.intToBytes(route.get(i)), 1, routeTable, i * (3), 3);
            }

            byte[] index = new byte[1];
            // The index byte is the packet format value plus one; for example, a format value of 0
            // is sent as 1.
            index[0] = (byte) (packetPackageSel + 1);

            return ByteUtils.concat(index, firmwareFileSize1, firmwareFileName, firmwareCheckSum,
                    firmwarePcs, fileCount, firmwareFileSize2, installScheme, exThreeBytes, routeSize, routeTable);

        } catch (NoSuchAlgorithmException e) {
            // The MD5 step declares NoSuchAlgorithmException; it is rethrown unchecked because
            // getPayload declares no checked exceptions.
            throw new RuntimeException(e);
        }
    }
}
