/*
 * Runnable that sends the RF power query and leaves the port's retry count unchanged.
 */
package app.ixrotro;

public class RfPowerQuery implements Runnable {
    public final EspBleSlavePort bleClient;

    public RfPowerQuery(EspBleSlavePort client) {
        this.bleClient = client;
    }

    @Override
    public void run() {
        bleClient.sendAt("AT+RFPOWER?\r\n");
    }
}
