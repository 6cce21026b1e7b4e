/*
 * Builds an ACTIVATE_BUS command whose payload is always the fixed two bytes 0 and 1.
 */
package app.command;

import talsavik.BurnCommand;
import protocol.Command;

public class ActivateBusCommand extends Command {

    public ActivateBusCommand(int commandNum) {
        super(commandNum, BurnCommand.ACTIVATE_BUS);
    }

    @Override
    public byte[] getPayload() {
        return new byte[] { 0, 1 };
    }

}
