package app.ixrotro;

public class AdvertiseRetryCallback implements EspBleSlavePort.NameCallback {
    public final EspBleSlavePort.PendingConnection holder;

    public AdvertiseRetryCallback(EspBleSlavePort.PendingConnection connection) {
        this.holder = connection;
    }

    @Override
    public void onName(final String name) {
        holder.owner.setDeviceName(name);
        EspBleSlavePort owner = holder.owner;
        EspBleSlavePort.AdvStartCallback advCallback = new EspBleSlavePort.AdvStartCallback() {
            @Override
            public void onDone() {
                holder.owner.startAdvertising(name, new EspBleSlavePort.AdvDataCallback() {
                    @Override
                    public void onDone() {
                        holder.owner.openSpp(holder.spp);
                    }

                    @Override
                    public void onResult(boolean ok) {
                        holder.owner.openSpp(holder.spp);
                    }
                });
            }

            @Override
            public void onResult(boolean ok) {

            }
        };
        owner.retryCount = 0;
        owner.advParamCallback = advCallback;
        owner.sendAtCommand("AT+BLEADVPARAM=50,50,0,0,7,0,,\r\n");
    }

    @Override
    public void onResult(boolean ok) {
        holder.owner.openSpp(holder.spp);
    }
}
