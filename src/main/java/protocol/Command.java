package protocol;

import talsavik.BurnCommand;
import talsavik.BurnFrame;

/** Base of the burn commands: a bus address, a command code and the payload the subclass builds. */
public abstract class Command {
    private final int commandNum;
    private final BurnCommand type;

    public Command(int commandNum, BurnCommand type) {
        this.commandNum = commandNum;
        this.type = type;
    }

    public abstract byte[] getPayload();

    public BurnFrame getFrame() {
        BurnFrame frame = new BurnFrame();
        frame.assign(type, commandNum, getPayload());
        return frame;
    }
}
