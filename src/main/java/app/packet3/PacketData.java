/*
 * Groups, in a list, the FrameData pieces that make up one packet.
 */
package app.packet3;

import java.util.List;

public class PacketData {
    public List<FrameData> frames;

    @Override
    public String toString() {
        return "PacketData{" +
                "frameData=" + frames +
                '}';
    }
}
