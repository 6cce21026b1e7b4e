/*
 * Builds a STOP_BUS command whose payload is always the two bytes 0x00 and 0x01.
 */
package app.command;

import talsavik.BurnCommand;
import protocol.Command;

public class StopBusCommand extends Command {

    public StopBusCommand(int commandNum) {
        super(commandNum, BurnCommand.STOP_BUS);
    }

    @Override
    public byte[] getPayload() {
        return new byte[] { (byte) 0x00, (byte) 0x01 };
    }

}
