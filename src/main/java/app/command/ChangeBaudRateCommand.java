/*
 * Builds a CHANGE_BAUD_RATE command whose two-byte payload is a zero byte followed by the stored
 * rate value.
 */
package app.command;

import talsavik.BurnCommand;
import protocol.Command;

public class ChangeBaudRateCommand extends Command {

    private int baudrate;

    public ChangeBaudRateCommand(int commandNum, int baudrate) {
        super(commandNum, BurnCommand.CHANGE_BAUD_RATE);
        this.baudrate = baudrate;
    }

    @Override
    public byte[] getPayload() {
        byte[] sock = new byte[2];
        sock[0] = (byte) 0;
        // The cast keeps only the low eight bits, so a value of 300 is sent as 44.
        sock[1] = (byte) baudrate;
        return sock;
    }

}
