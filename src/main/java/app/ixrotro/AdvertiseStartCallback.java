/*
 * Configures BLE advertising on a port from a received device name and then starts advertising.
 * The name is stored on the port and the advertising-parameter command is sent. On its completion,
 * startAdvertising sets the advertising data, and once that reports done the start command follows
 * after a delay. Every onResult callback here does nothing.
 */
package app.ixrotro;

public class AdvertiseStartCallback implements EspBleSlavePort.NameCallback {
    public final EspBleSlavePort bleClient;

    public AdvertiseStartCallback(EspBleSlavePort client) {
        this.bleClient = client;
    }

    @Override
    public void onName(final String name) {
        bleClient.deviceName = name;
        EspBleSlavePort.AdvStartCallback advCallback = new EspBleSlavePort.AdvStartCallback() {
            @Override
            public void onDone() {
                bleClient.startAdvertising(name, new EspBleSlavePort.AdvDataCallback() {
                    @Override
                    public void onDone() {
                        // Start advertising shortly after the advertising data is set
                        bleClient.handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Each AT command begins with a fresh retry count, as the
                                // parameter command below does.
                                bleClient.retryCount = 0;
                                bleClient.sendAt("AT+BLEADVSTART\r\n");
                            }
                        }, 200L);
                    }

                    @Override
                    public void onResult(boolean ok) {

                    }
                });
            }

            @Override
            public void onResult(boolean ok) {

            }
        };
        bleClient.retryCount = 0;
        bleClient.advCallback = advCallback;
        bleClient.sendAt("AT+BLEADVPARAM=50,50,0,0,7,0,,\r\n");
    }

    @Override
    public void onResult(boolean ok) {

    }
}
