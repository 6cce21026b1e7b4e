package app.frame;

import app.util.ByteUtils;

import java.util.Arrays;

/**
 * Checks the reply to one BMS configuration register write (type B burn): the reply body starts
 * with the board's address (device id, 2 bytes) and ends with a 2-byte result, 0 when written.
 */
public class ResponseChecker {
    public static boolean check(byte[] response, int comAddr) {
        if (response == null || response.length < 4) {
            return false;
        }
        short board = ByteUtils.bytesToShort(Arrays.copyOfRange(response, 0, 2));
        short result = ByteUtils.bytesToShort(Arrays.copyOfRange(response, response.length - 2, response.length));
        return board == (short) comAddr && result == 0;
    }
}
