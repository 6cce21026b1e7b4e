/*
 * Scanning contract: startScan reports each found device, its RSSI and manufacturer data keyed by
 * id to the ScanListener; stopScan ends scanning.
 */
package app.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.List;
import java.util.Map;

public interface ScanController {
    public interface ScanListener {
        public void onDeviceDiscovered(BluetoothDevice device, int rssi, Map<Integer, byte[]> existedDevices);
    }

    public void startScan(BluetoothAdapter adapter, List<String> uuids, ScanListener listener);

    public void stopScan(BluetoothAdapter adapter);
}
