/*
 * Wraps one register write as a SEND_DATA command: the constructor stores the section, register
 * and value, and getPayload lays them out in that order on each call.
 */
package dataframe;

import app.util.ByteUtils;
import protocol.Command;
import talsavik.BurnCommand;

/** A SEND_DATA request writing one register of a BMS configuration: section8 | register16 | value. */
public class DataFrameCmd extends Command {

    private final byte section;
    private final int register;
    private final byte[] value;

    public DataFrameCmd(int commandNum, byte section, int register, byte[] value) {
        super(commandNum, BurnCommand.SEND_DATA);
        this.section = section;
        this.register = register;
        this.value = value;
    }

    @Override
    public byte[] getPayload() {
        // The payload is three bytes plus the value's length, so a 2-byte value gives a 5-byte
        // payload.
        return ByteUtils.concat(new byte[]{section}, ByteUtils.shortToBytes(register), value);
    }
}
