/*
 * Builds a COMPLETE_BURN command whose payload is a new two-byte array holding 0xAB twice on every
 * call.
 */
package app.command;

import talsavik.BurnCommand;
import protocol.Command;

public class CompleteBurnCommand extends Command {

    public CompleteBurnCommand(int commandNum) {
        super(commandNum, BurnCommand.COMPLETE_BURN);
    }

    @Override
    public byte[] getPayload() {
        byte[] sock = new byte[2];
        sock[0] = (byte) 0xAB;
        sock[1] = (byte) 0xAB;
        return sock;
    }

}
