package dispatch;

import app.packet3.FrameData;
import command.CommandEntry;

/** Turns one frame of a data-table pack into the entry a port sends. */
public interface Mapper {
    CommandEntry convert(FrameData frame);
}
