package packet;

import protocol.Command;
import talsavik.BurnCommand;

/** A SEND_DATA request with no data: wakes an inverter's boot loader and opens its handshake. */
public class EmptyDataPacket extends Command {

    public EmptyDataPacket(int commandNum) {
        super(commandNum, BurnCommand.SEND_DATA);
    }

    @Override
    public byte[] getPayload() {
        return new byte[0];
    }
}
