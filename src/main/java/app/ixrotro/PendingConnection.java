/*
 * Holds what a pending BLE name change needs afterwards: the slave port, the request's port and
 * frame, and whether SPP should open.
 */
package app.ixrotro;

import app.protocol2.Frame;
import device.base.BasePort;

public class PendingConnection implements EspBleSlavePort.ConnectCallback
{
    public final EspBleSlavePort owner;
    public final BasePort         port;
    public final Frame frame;
    public final boolean useSpp;

    public PendingConnection(EspBleSlavePort owner, BasePort port, Frame frame,boolean useSpp)
    {
        this.owner = owner;
        this.port  = port;
        this.frame = frame;
        this.useSpp = useSpp;
    }
}
