package app.util;

import java.util.ArrayList;
import java.util.List;

public class EscapeCodec {
    /**
     * Escapes starting at position start (and ending at start+length-1)
     * Size of the returned array is indeterminate
     */
    public static byte[] escapeBytes(byte[] unescaped, int start, int length) {
        List<Byte> escapeList = new ArrayList<>();
        byte b;
        // Index in escapeList of the byte just added, so an fe can be overwritten in place.
        int loc = 0;

        for (int i = 0; i < unescaped.length; i++, loc++) {
            b = unescaped[i];
            escapeList.add(b);
            // Only bytes inside the window are escaped, and each escaped byte adds one byte. {fe,
            // 41} with start 0 and length 2 gives {fd, 01, 41}.
            if (i >= start && i < start + length) {
                // Escape fe as fd 01 and fd as fd 00
                int ub = b & 0xff;
                if (ub == 0xfe) {
                    escapeList.set(loc, (byte) 0xfd);
                    escapeList.add((byte) 0x01);
                    loc++;
                } else if (ub == 0xfd) {
                    escapeList.add((byte) 0x00);
                    loc++;
                }
            }
        }
        byte[] escaped = new byte[escapeList.size()];
        for (int i = 0; i < escapeList.size(); i++) {
            b = escapeList.get(i);
            escaped[i] = b;
        }
        return escaped;
    }

    /**
     * Converts fd 01 back to fe and any other fd pair back to fd, starting
     * from start and stopping before start+length-1. Finally returns the byte array
     */
    public static byte[] unescapeBytes(byte[] escaped, int start, int length) {
        List<Byte> escapeList = new ArrayList<>();
        byte b;
        for (int i = 0; i < escaped.length; i++) {
            b = escaped[i];
            // Window positions refer to the escaped array. A pair is recognised only when fd sits
            // before the window's last position, so its second byte is inside the window. That
            // byte is consumed, and anything other than 01 restores fd.
            if (i >= start && i < (start + length - 1) && ((b & 0xff) == 0xfd)) {
                if (escaped[i + 1] == 1) {
                    b = (byte) 0xfe;
                }
                escapeList.add(Byte.valueOf(b));
                i++;
            } else {
                escapeList.add(Byte.valueOf(b));
            }
        }
        byte[] unescaped = new byte[escapeList.size()];
        for (int i = 0; i < escapeList.size(); i++) {
            b = escapeList.get(i);
            unescaped[i] = b;
        }
        return unescaped;

    }
}
