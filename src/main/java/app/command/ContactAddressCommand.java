/*
 * Builds a CONTACT_ADDRESS command whose payload is a new two-byte array of 0x00 then 0x01 on
 * every call.
 */
package app.command;

import talsavik.BurnCommand;
import protocol.Command;

public class ContactAddressCommand extends Command {

    public ContactAddressCommand(int commandNum) {
        super(commandNum, BurnCommand.CONTACT_ADDRESS);
    }

    @Override
    public byte[] getPayload() {
        byte[] sock = new byte[2];
        sock[0] = 0x00;
        sock[1] = 0x01;
        return sock;
    }
}
