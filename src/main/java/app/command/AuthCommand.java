/*
 * Builds an AUTH command for a given command number; getPayload returns a new two-byte array
 * holding 0xAA then 0xBB on each call.
 */
package app.command;

import talsavik.BurnCommand;
import protocol.Command;

public class AuthCommand extends Command {

    public AuthCommand(int commandNum) {
        super(commandNum, BurnCommand.AUTH);
    }

    @Override
    public byte[] getPayload() {
        byte[] sock = new byte[2];
        sock[0] = (byte) 0xAA;
        sock[1] = (byte) 0xBB;
        return sock;
    }

}
