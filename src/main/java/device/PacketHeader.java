/*
 * Splits a byte buffer into a 3-byte address, a type byte, two shorts and the remaining body
 * bytes, and exposes them through getters.
 */
package device;

import java.util.Arrays;

import app.util.ByteUtils;

public class PacketHeader {

    int address;
    byte type;
    short flags;
    short length;
    byte[] body;

    /**
     * Stores destAddr as address, sourceAddr as type, sourceCmd as flags and destCmd as length.
     */
    public PacketHeader(int destAddr, byte sourceAddr, short sourceCmd, short destCmd, byte[] body) {

        this.address = destAddr;
        this.type = sourceAddr;
        this.flags = sourceCmd;
        this.length = destCmd;
        this.body = body;
    }

    /**
     * The buffer must hold at least 8 bytes, or an index past its end throws; with exactly 8 bytes
     * the body is empty.
     */
    public static PacketHeader parse(byte[] buffer) {
        // The 3-byte address is padded with a leading zero byte
        int destAddr = ByteUtils.bytesToInt(new byte[]{0x00, buffer[0], buffer[1], buffer[2]});
        byte sourceAddr =  buffer[3];
        short sourceCmd = ByteUtils.bytesToShort(new byte[]{buffer[4], buffer[5]});
        short destCmd = ByteUtils.bytesToShort(new byte[]{buffer[6], buffer[7]});
        byte[] body = Arrays.copyOfRange(buffer, 8, buffer.length);
        return new PacketHeader(destAddr, sourceAddr, sourceCmd, destCmd, body);
    }

    public byte[] getBody() {
        return body;
    }

    public int getAddress() {
        return address;
    }

    public short getLength() {
        return length;
    }

    public byte getType() {
        return type;
    }

    public short getFlags() {
        return flags;
    }
}
