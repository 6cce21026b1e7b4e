package callback;

/**
 * What MainService reports to its host (BootPlugin passes one to MainService.setCallback).
 */
public interface MediaCallback {
    /** A framed packet for the host (MainService.sendSecureData / sendPlainData). */
    void onSendData(byte[] data);

    /** Bytes passed on unframed (MainService.sendRawData, target 0). */
    void onRawData(byte[] data);

    /** Firmware burn progress (MainService.pushProgress). */
    void onPushProgress(int deviceHandle, byte fileType, int state, int errcode, int progress);

    /** Large-package upgrade progress (LargePackManager.progressListener). */
    void onUpgradeProgress(int state, byte key, int index, int len, int size);

    /** Power key: 1 click, 2 long press, 3 double click. */
    void onKeyAction(int keyCode);

    /** Removable media event: cardFlag, path, MediaEventType code. */
    void onMediaStateChanged(int state, String path, int code);

    /** BLE slave connection state: 0, 1 or 2 (MainService.notifyEvent). */
    void onEvent(int event);
}
