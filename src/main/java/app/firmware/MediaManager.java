/*
 * Tracks removable SD and USB volumes and reports their mounting and removal to a MediaListener
 * and to the command port. MediaStatusReceiver maps each media broadcast to an event code from 1
 * to 4 and calls handleMediaEvent. That method rescans on mount, looks up the path's ItemInfo and
 * sends a 30-byte record with the event and the path. volumList holds the volumes currently usable
 * and loses a path on any non-mount event, while volumListAll keeps every scanned volume so later
 * removal events can still tell whether the path was a card. scanVolumes reaches hidden
 * StorageManager and VolumeInfo members by reflection and needs context set beforehand.
 */
package app.firmware;

import app.device.CommandPort;
import app.device.MessageBuilder;
import app.device.ErrorLogger;
import app.model.ItemInfo;
import app.support.GlobalState;
import app.support.LogUtil;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.storage.StorageManager;

import com.mibebex.mid.service.MainService;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MediaManager {
    public static volatile MediaManager instance;

    public Context context;

    public MediaListener listener;

    public MediaStatusReceiver receiver;

    /**
     * Every volume recorded by scanVolumes. Entries are never removed here, so a path's card flag
     * outlives its unmount.
     */
    public HashMap<String, ItemInfo> volumListAll = new HashMap<>();

    /**
     * Volumes currently usable. KeyManager searches it for a log export target.
     */
    public HashMap<String, ItemInfo> volumList = new HashMap<>();

    /**
     * ItemInfo for the path of the last handleMediaEvent call, or null when that path was never
     * scanned.
     */
    public ItemInfo currentInfo;

    public static MediaManager getInstance() {
        if (instance == null) {
            synchronized (MediaManager.class) {
                if (instance == null) {
                    instance = new MediaManager();
                }
            }
        }
        return instance;
    }

    public class MediaStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent != null && intent.getData() != null) {
                    String path = intent.getData().getPath();
                    // Internal and emulated storage paths are ignored, so only external media
                    // reach handleMediaEvent.
                    if (path != null && (path.contains("/storage/sdcard") ||
                            path.contains("/storage/emulated")))
                        return;
                    if ("android.intent.action.MEDIA_MOUNTED".equals(intent.getAction())) {
                        handleMediaEvent(1, path);
                        return;
                    }
                    if ("android.intent.action.MEDIA_UNMOUNTED".equals(intent.getAction())) {
                        handleMediaEvent(2, path);
                        return;
                    }
                    if ("android.intent.action.MEDIA_EJECT".equals(intent.getAction())) {
                        handleMediaEvent(3, path);
                        return;
                    }
                    if ("android.intent.action.MEDIA_BAD_REMOVAL".equals(intent.getAction()))
                        handleMediaEvent(4, path);
                }
            } catch (Exception exception) {
                ErrorLogger.logError(exception, MessageBuilder.create("MediaStatusReceiver-Exception:"), "MediaManager");
            }
        }
    }

    public final void handleMediaEvent(int event, String path) {
        // Mount (1) rescans and then falls through to the shared break, so volumListAll already
        // holds the new path at the lookup below. Codes 2 to 4 skip the scan, and any other code
        // returns without notifying anyone.
        switch (event) {
            default:
                return;
            case 1:
                scanVolumes();
            case 2:
            case 3:
            case 4:
                break;
        }
        currentInfo = null;
        if (volumListAll.get(path) != null)
            currentInfo = volumListAll.get(path);
        if (this.listener != null) {
            // cardFlag is 1 only when the path was scanned and marked as a card, for example a
            // volume under /storage/card. Unknown paths and USB volumes give 0.
            this.listener.onMediaStateChanged((currentInfo != null && currentInfo.card) ? 1 : 0, path, MediaEventType.getCode(event));
            if (event == 1)
                LogUtil.logInfo("MediaManager", "ACTION_MEDIA_MOUNTED-pushMediaInfo:" + currentInfo);
            else
                LogUtil.logInfo("MediaManager", "ACTION_MEDIA_EJECT-pushMediaInfo");
        }
        // Sent whether or not a listener is registered.
        sendVolumeInfo(path, MediaEventType.getCode(event));
        // Removed media no longer counts as an available volume
        if (event != 1)
            volumList.remove(path);
    }

    public final void sendVolumeInfo(String path, int event) {
        Map<Integer, byte[]> dataMap = new HashMap<>();
        int outLen = 30;
        byte[] outData = new byte[outLen];
        outData[0] = (byte) (event);
        // path must not be null, since getBytes is called on it. Worked example: event code e with
        // path "/storage/udisk" (14 bytes) gives e in byte 0, the path in bytes 1 to 14 and zeros
        // in bytes 15 to 29. Paths longer than 29 bytes are cut off.
        byte[] buf = path.getBytes();
        // The first byte holds the event, the path fills the rest
        System.arraycopy(buf, 0, outData, 1, Math.min(buf.length, outLen - 1));
        dataMap.put(300, outData);
        CommandPort port = (CommandPort) MainService.getInstance().getShortPortMap().get((short) -1);

        if (port != null)
            port.pushDataMap(dataMap);
    }

    public interface MediaListener {
        void onMediaStateChanged(int cardFlag, String path, int state);
    }

    public void scanVolumes() {
        // Every reflective lookup happens before the loop, so if one fails nothing is recorded. A
        // failure partway through the loop keeps the volumes already added and skips the port
        // update; either way the catch only logs.
        try {
            StorageManager storageManager = (StorageManager) context
                    .getSystemService("storage");
            Method getVolumes = Class.forName("android.os.storage.StorageManager")
                    .getMethod("getVolumes");
            List objects = (List) getVolumes.invoke(storageManager);
            Class volumeInfoClass = Class.forName("android.os.storage.VolumeInfo");
            Method getId = volumeInfoClass.getMethod("getId");
            Field getPath = volumeInfoClass.getDeclaredField("path");
            Method getDisk = volumeInfoClass.getMethod("getDisk");
            Method getType = volumeInfoClass.getMethod("getType");
            Class diskClass = Class.forName("android.os.storage.DiskInfo");
            Method isSd = diskClass.getMethod("isSd");
            Method isUsb = diskClass.getMethod("isUsb");
            if (objects != null) {
                Iterator iterator = objects.iterator();
                boolean isMemory = false;
                while (iterator.hasNext()) {
                    Object item = iterator.next();
                    int volumeType = (int) getType.invoke(item);
                    LogUtil.logInfo("MediaManager", "volumeType:" + volumeType);
                    String mId = (String) getId.invoke(item);
                    String mPath = (String) getPath.get(item);
                    LogUtil.logInfo("MediaManager", "getVolumnList-mid:" + mId);
                    if (mPath != null) {
                        // Only volumes of type 0 or 2 whose non-null disk reports SD or USB are
                        // recorded.
                        if ((volumeType == 0 || volumeType == 2)) {
                            Object diskInfo = getDisk.invoke(item);
                            if (diskInfo != null) {
                                boolean isSdCard = (boolean) isSd.invoke(diskInfo);
                                boolean isUsbState = (boolean) isUsb.invoke(diskInfo);
                                LogUtil.logInfo("MediaManager",
                                        "isSdCard:" + isSdCard + " isUsbState:" + isUsbState);
                                if (isSdCard || isUsbState) {
                                    // When GlobalState.state is 0, only paths under /storage/card
                                    // or /storage/udisk are kept, and the card flag comes from the
                                    // path. Otherwise any SD or USB volume is kept, the flag comes
                                    // from isSd, and an SD path also becomes DBManager's base path
                                    // with its log directory under /database/log.
                                    if (GlobalState.state == 0) {
                                        if (mPath.contains("/storage/card") || mPath
                                                .contains("/storage/udisk")) {
                                            ItemInfo info = new ItemInfo();
                                            info.path = mPath;
                                            info.label = mId;
                                            if (mPath.contains("/storage/card")) {
                                                info.card = true;
                                                isMemory = true;
                                            }
                                            volumList.put(mPath, info);
                                            volumListAll.put(mPath, info);
                                        }
                                    } else {
                                        ItemInfo info = new ItemInfo();
                                        info.path = mPath;
                                        info.label = mId;
                                        if (isSdCard) {
                                            info.card = true;
                                            // When several SD volumes exist, the last one iterated
                                            // sets the database paths.
                                            DBManager.getInstance(context).basePath = mPath;
                                            DBManager.logDir = mPath + "/database/log";
                                            isMemory = true;
                                        }
                                        volumList.put(mPath, info);
                                        volumListAll.put(mPath, info);
                                    }
                                }
                            }
                        }
                        LogUtil.logInfo("MediaManager", "getVolumnList-mpath:" + mPath);
                    }
                }
                // isMemory is 1 when this scan found any card volume and 0 otherwise, and it is
                // written as one byte through setData with these fixed arguments.
                CommandPort terminalPort = (CommandPort) MainService.getInstance().getShortPortMap()
                        .get((short) -1);
                if (terminalPort != null)
                    terminalPort.setData(16776960, 31, new byte[]{(byte) (isMemory ? 1 : 0)});
            } else {
                LogUtil.logInfo("MediaManager", "getVolumnList-null");
            }
        } catch (Exception e) {
            ErrorLogger.logError(e, MessageBuilder.create("getVolumnList-Exception:"), "MediaManager");
        }
    }
}
