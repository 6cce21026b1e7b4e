/*
 * Sends a whole firmware byte array as a SEND_DATA command; the payload is the very array passed
 * in, returned without copying or framing.
 */
package app.command;

import talsavik.BurnCommand;
import protocol.Command;

public class SendDataCommand extends Command {

    private byte[] firmwareData;

    public SendDataCommand(int commandNum, byte[] firmwareData) {
        super(commandNum, BurnCommand.SEND_DATA);
        this.firmwareData = firmwareData;
    }

    @Override
    public byte[] getPayload() {
        return firmwareData;
    }
}
