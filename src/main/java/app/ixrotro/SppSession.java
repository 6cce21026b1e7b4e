/*
 * SPP callback that, once AT+BLESPP is acknowledged, sets the slave's ready flag false so later
 * bytes bypass AT parsing.
 */
package app.ixrotro;

public class SppSession implements EspBleSlavePort.SppCallback
{
    public final EspBleSlavePort bleSlave;

    public SppSession(EspBleSlavePort slave)
    {
        bleSlave = slave;
    }

    @Override
    public void onSpp()
    {
        bleSlave.ready = false;
    }

    @Override
    public void onResult(boolean passed)
    {

    }
}
