/*
 * Wraps caller-supplied bytes in a BREAKPOINT_RESUME command; getPayload returns the same array
 * given to the constructor, so later changes to it show in the payload.
 */
package app.command;

import talsavik.BurnCommand;
import protocol.Command;

public class BreakpointResumeCommand extends Command {

    private byte[] info;

    public BreakpointResumeCommand(int commandNum, byte[] info) {
        super(commandNum, BurnCommand.BREAKPOINT_RESUME);
        this.info = info;
    }

    @Override
    public byte[] getPayload() {
        return info;
    }

}
