/*
 * Runs a low-latency Bluetooth LE scan and passes each result to one listener. startScan stores
 * the listener, gets the adapter's LE scanner, stops any scan already using this object as its
 * callback, rebuilds the service-UUID filters and starts scanning with this object as the
 * ScanCallback. Single and batched results both go through notifyResult, which copies the
 * manufacturer data into a map before calling the listener. stopScan only acts after startScan has
 * run.
 */
package app.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.ParcelUuid;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class BleScanner extends ScanCallback implements ScanController {

    /**
     * Rebuilt on every startScan; when it is empty the platform applies no filter, so every
     * advertiser is reported.
     */
    private final List<ScanFilter> filters = new ArrayList<>();

    private ScanListener listener;

    /**
     * Null until startScan has run.
     */
    BluetoothLeScanner scanner;

    private void notifyResult(ScanResult result) {
        if (listener != null) {
            // A result without a scan record gives the listener an empty map rather than null.
            SparseArray<byte[]> data = result.getScanRecord() != null
                    ? result.getScanRecord().getManufacturerSpecificData() : null;
            Map<Integer, byte[]> dataMap = new ConcurrentHashMap<>();

            if (data != null) {
                for (int index = 0; index < data.size(); index++) {
                    int resultKey = data.keyAt(index);
                    byte[] resultValue = data.get(resultKey);
                    // Keys are manufacturer ids, so the map mirrors the SparseArray entry for
                    // entry.
                    dataMap.put(resultKey, resultValue);
                }
            }

            listener.onDeviceDiscovered(result.getDevice(), result.getRssi(), dataMap);
        }

    }

    @Override
    public void startScan(BluetoothAdapter adapter, List<String> uuids, ScanListener listener) {
        this.listener = listener;
        this.scanner = adapter.getBluetoothLeScanner();
        // Cleared so UUIDs from an earlier call do not build up.
        filters.clear();

        ScanSettings options = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();

        // The same callback object is reused for every scan, so any scan it already runs is
        // stopped before the new one starts.
        this.scanner.stopScan(this);

        // A null or empty list leaves the filters empty and scans without filtering; a malformed
        // UUID string makes ParcelUuid.fromString throw.
        if (uuids != null && !uuids.isEmpty()) {
            for (String uuid : uuids) {
                ScanFilter filter = new ScanFilter.Builder()
                        .setServiceUuid(ParcelUuid.fromString(uuid))
                        .build();
                filters.add(filter);
            }

        }

        this.scanner.startScan(filters, options, this);
    }

    @Override
    public void stopScan(BluetoothAdapter adapter) {
        // listener is only set by startScan, which also sets scanner, so this guard prevents
        // stopping before any scan exists. The adapter argument is not used.
        if (listener != null) {
            this.scanner.stopScan(this);
        }
    }

    @Override
    public void onBatchScanResults(List<ScanResult> results) {
        for (ScanResult result : results) {
            notifyResult(result);
        }
    }

    @Override
    public void onScanFailed(int errorCode) {
        System.out.print(errorCode);
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        notifyResult(result);
    }
}
