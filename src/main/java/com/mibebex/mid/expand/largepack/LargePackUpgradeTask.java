/*
 * Runs one large-package upgrade pass on a worker thread. Without a system file path it reports
 * status code 1 and stops. Otherwise it fills the manager's package file list, either by
 * rescanning or by extracting from that path, and picks an upgrade stage. It then reports the
 * stage, records the path in the result file and starts the update through the shared
 * LargePackManager. Any exception is logged, and the pass ends without retrying.
 */
package com.mibebex.mid.expand.largepack;

import android.text.TextUtils;

import app.device.ErrorLogger;
import app.device.MessageBuilder;
import app.support.FileUtil;
import app.support.LogUtil;

import java.util.List;

public class LargePackUpgradeTask implements Runnable {
    public final LargePackManager manager;
    public final String sysFile;

    public LargePackUpgradeTask(LargePackManager manager, String sysFile) {
        this.manager = manager;
        this.sysFile = sysFile;
    }

    @Override
    public void run() {
        try {
            LogUtil.logInfo("LargePackManager", "开始大包升级");
            if (sysFile == null || TextUtils.isEmpty(sysFile)) {
                LogUtil.logInfo("LargePackManager", "exactSysFile-无存储设备");
                manager.notifyStatusCode(1);
                return;
            }
            // A non-empty status file means a stage was already recorded, so the file list is
            // rebuilt by scanning rather than taken from memory.
            String updateStatus = FileUtil.readFile(manager.statusFile);
            if (!TextUtils.isEmpty(updateStatus)) {
                manager.packageFiles = manager.scanUpdateFiles();
            }
            // Extraction from sysFile is the fallback whenever the scan was skipped or produced
            // nothing.
            if (manager.packageFiles == null || manager.packageFiles.isEmpty()) {
                manager.packageFiles = manager.extractPackage(sysFile);
            }

            // 没有记录的升级状态时，按设备类型决定升级目标
            LargePackManager.UpdateStatus status = null;
            // With no recorded status, device type 0 starts at the MCU stage and type 1 at the App
            // stage; any other type leaves status null, so nothing runs.
            if (TextUtils.isEmpty(updateStatus)) {
                int deviceType = manager.deviceType;
                if (deviceType == 0) {
                    status = LargePackManager.UpdateStatus.Update_Mcu;
                } else if (deviceType == 1) {
                    status = LargePackManager.UpdateStatus.Update_App;
                }
            } else {
                // Non-numeric status text makes parseByte throw; the catch below logs it and no
                // update starts.
                status = manager.statusFromCode(Byte.parseByte(updateStatus));
            }
            LogUtil.logInfo("LargePackManager", "当前大包升级的状态：" + status);
            List<String> packageFiles = manager.packageFiles;
            if (packageFiles != null && !packageFiles.isEmpty()) {
                if (status != null) {
                    manager.reportStatus(status);
                    // The path is persisted before runUpdate, so MainServiceHandler can find it in
                    // resultFile on a later init and restart this task.
                    FileUtil.writeFile(manager.resultFile, sysFile);
                    manager.runUpdate(status);
                }
            }
        } catch (Exception e) {
            ErrorLogger.logError(e, MessageBuilder.create("exception:"), "LargePackManager");
        }
    }
}
