/*
 * Chains BLE advertising setup for a pending connection and then opens SPP on the owning port.
 * When a name arrives it is stored, and the advertising-parameter command is sent. That command's
 * completion starts advertising with the name, and either outcome of that step calls openSpp with
 * the holder's useSpp flag. A plain result opens SPP straight away, without advertising.
 */
package app.ixrotro;

public class AdvertiseRetryCallback implements EspBleSlavePort.NameCallback {
    public final PendingConnection holder;

    public AdvertiseRetryCallback(PendingConnection connection) {
        this.holder = connection;
    }

    @Override
    public void onName(final String name) {
        holder.owner.deviceName = name;
        EspBleSlavePort owner = holder.owner;
        EspBleSlavePort.AdvStartCallback advCallback = new EspBleSlavePort.AdvStartCallback() {
            @Override
            public void onDone() {
                holder.owner.startAdvertising(name, new EspBleSlavePort.AdvDataCallback() {
                    @Override
                    public void onDone() {
                        holder.owner.openSpp(holder.useSpp);
                    }

                    @Override
                    public void onResult(boolean ok) {
                        holder.owner.openSpp(holder.useSpp);
                    }
                });
            }

            @Override
            public void onResult(boolean ok) {

            }
        };
        // The retry count and callback are set on the port before sendAt, so both are in place
        // when the command goes out.
        owner.retryCount = 0;
        owner.advCallback = advCallback;
        owner.sendAt("AT+BLEADVPARAM=50,50,0,0,7,0,,\r\n");
    }

    @Override
    public void onResult(boolean ok) {
        holder.owner.openSpp(holder.useSpp);
    }
}
