/*
 * Builds the START_BURN payload from a firmware description, choosing one of two layouts by packet
 * format. The Pac layout carries the install and send method codes followed by the firmware
 * header. The other layout carries the address path of the root device and the firmware's chip,
 * version, file count, size, name and data version fields.
 */
package app.command;

import talsavik.BurnCommand;
import device.codes.InstallMode;
import device.codes.PacketFormat;
import device.codes.TransferScope;
import device.codes.UpgradeMode;
import model.DeviceNode;
import device.Firmware;
import protocol.Command;
import app.util.ByteUtils;

public class StartBurnCommand extends Command {

    private Firmware firmware;

    private DeviceNode rootDevice;

    private PacketFormat firmwareType;

    private UpgradeMode sendMethod;

    private InstallMode installMethod;

    private TransferScope installRange;

    public StartBurnCommand(UpgradeMode sendMethod, int commandNum, Firmware firmware, PacketFormat firmwareType,
            DeviceNode rootDevice) {
        super(commandNum, BurnCommand.START_BURN);
        this.sendMethod = sendMethod;
        this.firmware = firmware;
        this.firmwareType = firmwareType;
        this.rootDevice = rootDevice;
        this.installMethod = InstallMode.DIRECT;
        // Install method is fixed to DIRECT; only the Pac layout puts it in the payload, and
        // rootDevice is read only by the other layout.
        this.installRange = TransferScope.ALL;
    }

    @Override
    public byte[] getPayload() {
        if (firmwareType == PacketFormat.Pac) {
            return ByteUtils.concat(new byte[] { (byte) installMethod.getValue(), (byte) sendMethod.getValue() },
                    firmware.getHeader());
        }

        byte[] addrByteArr = rootDevice.getAddressPath();
        // The second byte is the hop count, taken as path length over three because each address
        // in the path is three bytes; a nine-byte path gives 3. A single zero byte sits between
        // the SPI version and the file count.
        return ByteUtils.concat(new byte[] { (byte) sendMethod.getValue(), (byte) (addrByteArr.length / 3) },
                addrByteArr, new byte[] { (byte) firmware.getChipModel().getValue() }, firmware.getBootAddressVersion(),
                firmware.getRomAddressVersion(), firmware.getSpiAddressVersion(), new byte[] { 0 },
                firmware.getFileCount(), firmware.getFileSize(), firmware.getFileName(),
                firmware.getDataVersion());
    }

}
