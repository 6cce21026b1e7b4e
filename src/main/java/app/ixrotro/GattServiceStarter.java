/*
 * Runnable that clears the port's retry count and then sends the command that starts the GATT
 * service.
 */
package app.ixrotro;

public class GattServiceStarter implements Runnable {
    public final EspBleSlavePort bleClient;

    public GattServiceStarter(EspBleSlavePort client) {
        this.bleClient = client;
    }

    @Override
    public void run() {
        bleClient.retryCount = 0;
        bleClient.sendAt("AT+BLEGATTSSRVSTART\r\n");
    }
}
