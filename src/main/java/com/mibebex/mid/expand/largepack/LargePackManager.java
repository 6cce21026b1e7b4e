/*
 * Runs a multi-step upgrade from a zipped package: extractPackage or scanUpdateFiles collects the
 * unpacked file paths, checks that every required component is present, and reports status bytes
 * and missing-component codes through the MainService command port. runUpdate then looks up
 * component files in packageFiles and works through the steps. Before each step it writes the step
 * code to statusFile, and it chains the Mid, App, Logo, Ani and Ota steps by adding one to the
 * code, copying each file to a fixed /cache path. The MCU step decompresses and MD5-checks a .pacx
 * image and hands a rearranged buffer to MainService. The OTA step compares versions, verifies and
 * copies the package, and installs it through RecoverySystem. A failure is reported as the step
 * code plus 50, which also empties the download directory and statusFile.
 */
package com.mibebex.mid.expand.largepack;

import app.device.CommandPort;
import app.device.ErrorLogger;
import app.device.MessageBuilder;
import device.Firmware;
import status.StatusCode;
import app.util.Digests;
import app.util.LzwDecompressor;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.RecoverySystem;
import android.text.TextUtils;

import app.support.FileUtil;
import app.support.LogUtil;

import com.mibebex.mid.service.MainService;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
 * 大包升级管理器
 */
public class LargePackManager
{
    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a partly
     * constructed object.
     */
    public static volatile LargePackManager instance;
    /**
     * Public and not set by the constructor, so it must be assigned before extractPackage,
     * copyBootResources, updateMcu or any recovery call, all of which dereference it.
     */
    public Context context;
    /**
     * Directory emptied before extraction and after failures; scanUpdateFiles treats each entry in
     * it as an update file.
     */
    public String downloadDir = "";
    /**
     * Holds the code of the step in progress as text; completeSysUpdate empties it, and so does
     * reportStatus on a failure code.
     */
    public String statusFile;
    public String resultFile;
    /**
     * Paths searched by prefix and suffix with FileUtil.findFile to pick the file for each
     * runUpdate step and to decide whether the animation is deleted.
     */
    public List<String> packageFiles;
    /**
     * Selects device-specific behaviour: 0 makes the MCU component required, and 1 enables
     * copyBootResources and the /mnt/private animation path.
     */
    public int deviceType;
    /**
     * Optional; when null, unzip and copy progress is dropped.
     */
    public ProgressListener progressListener;

    /**
     * 获取单例对象
     *
     * @return 当前对象
     */
    public static LargePackManager getInstance()
    {
        // The first check skips the lock once the instance exists, and the second, inside the
        // lock, stops two threads that both saw null from creating two objects.
        if (instance == null)
        {
            synchronized (LargePackManager.class)
            {
                if (instance == null)
                {
                    instance = new LargePackManager();
                }
            }
        }
        return instance;
    }

    /**
     * Returns the extracted paths when every required component is present, an emptied list when
     * some are missing, and null when the outer unzip fails.
     */
    public final List<String> extractPackage(String zipPath)
    {
        // Clears leftovers from an earlier run before status 3 is reported and unpacking starts.
        FileUtil.deleteFiles(downloadDir);
        notifyStatusCode(3);

        String targetDir = this.context.getExternalFilesDir("firmware").getPath();
        // Unzip progress goes to the listener with 2 as the first argument and the value from
        // FileUtil in the last; the copy in copyFile uses 0 instead.
        List<String> files = FileUtil.unzip(zipPath, targetDir, "<zip-password>", _progress ->
        {
            if (progressListener != null)
            {
                progressListener.onProgress(2, (byte) 0, 0, 0, _progress);
            }
        });

        if (files != null)
        {

            // A nested archive whose name starts with tbb_ holds resource files; it is unpacked
            // into the same directory and its entries are appended, so the component check sees
            // both layers.
            String zip = FileUtil.findFile(files, "tbb_", ".zip");
            if (!zip.isEmpty())
            {
                LogUtil.logInfo("LargePackManager", "开始解压大包升级第二层zip(资源文件)");
                List<String> zipFiles = FileUtil.unzip(zip, targetDir, "<zip-password>", _progress ->
                {
                    if (progressListener != null)
                    {
                        progressListener.onProgress(2, (byte) 0, 0, 0, _progress);
                    }
                });
                if (zipFiles != null)
                {
                    files.addAll(zipFiles);
                }
            }

            // The check runs on the combined list, so a component may come from either archive.
            List<UpdateStatus> missing = findMissingComponents(files);
            if (missing.isEmpty())
            {
                LogUtil.logInfo("LargePackManager", "包含所有大包升级的组件");
                notifyStatusCode(4);
            }
            else
            {
                LogUtil.logInfo("LargePackManager", "缺少大包升级的组件：" + missing);
                // Clearing instead of returning null lets the caller tell a failed unzip (null)
                // from an incomplete package (empty list).
                files.clear();
                notifyStatusCode(1);
                // Status 1 is sent before the list of missing codes, so the receiver gets the
                // failure first and the details second.
                sendMissingComponents(missing);
            }
        }
        else
        {
            LogUtil.logInfo("LargePackManager", "exactSysFile-大包不存在升级文件");
            notifyStatusCode(1);
        }
        return files;
    }

    /**
     * Rebuilds the file list from what is already in downloadDir, for example after a restart,
     * without unzipping again.
     */
    public final List<String> scanUpdateFiles()
    {
        List<String> files = new ArrayList<>();

        File folder = new File(downloadDir);
        if (folder.exists())
        {
            File[] fFiles = folder.listFiles();
            if (fFiles != null)
            {
                for (File file : fFiles)
                {
                    // Paths are built by joining the directory and name with "/", matching the
                    // last-segment split in findMissingComponents.
                    files.add(downloadDir + "/" + file.getName());
                }
            }
        }

        if (!files.isEmpty())
        {
            List<UpdateStatus> missing = findMissingComponents(files);
            if (missing.isEmpty())
            {
                LogUtil.logInfo("LargePackManager", "包含所有大包升级的组件");
                notifyStatusCode(4);
                return files;
            }
            else
            {
                LogUtil.logInfo("LargePackManager", "缺少大包升级的组件：" + missing);
                sendMissingComponents(missing);
                // An incomplete set is deleted, so the next scan starts empty instead of failing
                // again on the same files.
                FileUtil.deleteFiles(downloadDir);
            }
        }
        // Returned both when the directory is empty or absent and when components are missing.
        return null;
    }

    /**
     * Sends one byte produced by StatusCode.encode on the command port stored under key -1; if the
     * service or port is absent, nothing is sent and no error is raised.
     */
    public final void notifyStatusCode(int status)
    {
        if (MainService.getInstance() != null)
        {
            CommandPort port = (CommandPort) MainService.getInstance().getShortPortMap().get((short) -1);
            if (port != null)
            {
                byte[] data = {StatusCode.encode(status)};
                port.setData(16776960, 287, data);
            }
        }
    }

    /**
     * Payload is a count byte followed by one code per component, e.g. missing Logo and Ani gives
     * {2, 4, 5}.
     */
    public final void sendMissingComponents(List<UpdateStatus> missing)
    {
        if (MainService.getInstance() != null)
        {
            CommandPort port = (CommandPort) MainService.getInstance().getShortPortMap().get((short) -1);
            if (port != null)
            {
                // The count is cast to a byte, so it is accurate only up to 127 entries;
                // findMissingComponents yields at most four.
                byte[] data = new byte[missing.size() + 1];
                data[0] = (byte) missing.size();
                for (int i = 0; i < missing.size(); i++)
                {
                    data[i + 1] = missing.get(i).code;
                }
                port.setData(16776960, 521, data);
            }
        }
    }

    /**
     * Reverse of UpdateStatus.code; any unlisted byte maps to Fail. Callers add 50 to turn a step
     * into its failure (3 → 53 → Update_App_Fail) and 1 to reach the next step (5 → 6 →
     * Update_Ota).
     */
    public UpdateStatus statusFromCode(byte code)
    {
        switch (code)
        {
            case -1:
                return UpdateStatus.Fail;
            case 0:
                return UpdateStatus.Complete;
            case 1:
                return UpdateStatus.Update_Mcu;
            case 2:
                return UpdateStatus.Update_Mid;
            case 3:
                return UpdateStatus.Update_App;
            case 4:
                return UpdateStatus.Update_Logo;
            case 5:
                return UpdateStatus.Update_Ani;
            case 6:
                return UpdateStatus.Update_Ota;
            case 51:
                return UpdateStatus.Update_Mcu_Fail;
            case 52:
                return UpdateStatus.Update_Mid_Fail;
            case 53:
                return UpdateStatus.Update_App_Fail;
            case 54:
                return UpdateStatus.Update_Logo_Fail;
            case 55:
                return UpdateStatus.Update_Ani_Fail;
            case 56:
                return UpdateStatus.Update_Ota_Fail;
            default:
                return UpdateStatus.Fail;
        }
    }

    /**
     * Starts from the required set and removes each one whose file is found. For example, with
     * deviceType 1 and files app_x.apk and logo_y.bmp, the result is [Update_Ani]. Mid and Ota
     * files are never required here.
     */
    public final List<UpdateStatus> findMissingComponents(List<String> files)
    {
        // 检查文件列表
        List<UpdateStatus> updates = new ArrayList<>();
        if (deviceType == 0)
        {
            updates.add(UpdateStatus.Update_Mcu);
        }
        updates.add(UpdateStatus.Update_App);
        updates.add(UpdateStatus.Update_Logo);
        updates.add(UpdateStatus.Update_Ani);

        for (int i = 0; i < files.size(); i++)
        {
            String path = files.get(i);
            // Only the last path segment is matched, so a prefix such as app_ in a directory name
            // does not count.
            String[] p = path.split("/");
            String fileName = p[p.length - 1];

            // Lowercasing makes both prefix and suffix matches case-insensitive, e.g. APP_1.APK
            // counts as the app.
            fileName = fileName.toLowerCase();
            if (deviceType == 0 && fileName.startsWith("mcu_") && fileName.endsWith(".pacx"))
            {
                updates.remove(UpdateStatus.Update_Mcu);
            }
            if (fileName.startsWith("app_") && fileName.endsWith(".apk"))
            {
                updates.remove(UpdateStatus.Update_App);
            }
            if (fileName.startsWith("logo_") && fileName.endsWith(".bmp"))
            {
                updates.remove(UpdateStatus.Update_Logo);
            }
            if (fileName.startsWith("ani_") && fileName.endsWith(".zip"))
            {
                updates.remove(UpdateStatus.Update_Ani);
            }
        }
        return updates;
    }

    /**
     * For deviceType 1 only, fills each of the four /cache staging files that does not yet exist
     * with the copy already on the device. Files that updateComponent has already placed there are
     * left as they are.
     */
    public final void copyBootResources()
    {
        if (deviceType == 1)
        {
            File ser = new File("/cache/tbbserver.apk");
            File power = new File("/cache/tbbpower.apk");
            File animation = new File("/cache/bootanimation.zip");
            File logo = new File("/cache/bootlogo.bmp");

            if (!logo.exists())
            {
                String old = "/mnt/bootloader/bootlogo.bmp";
                String news = "/cache/bootlogo.bmp";
                FileUtil.copyFile(old, news);
            }

            if (!animation.exists())
            {
                String old = "/system/media/bootanimation.zip";
                String news = "/cache/bootanimation.zip";
                FileUtil.copyFile(old, news);
            }

            if (!power.exists())
            {
                String old = "/system/preinstall/tbbpower/tbbpower.apk";
                try
                {
                    // Prefers the APK path of the installed power package; if it is not installed,
                    // the exception is ignored and the preinstall path above is kept.
                    ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo("com.mibebex.power", 0);
                    old = applicationInfo.sourceDir;
                }
                catch (PackageManager.NameNotFoundException ignored)
                {

                }
                String news = "/cache/tbbpower.apk";
                FileUtil.copyFile(old, news);
            }

            if (!ser.exists())
            {
                String old = "/system/preinstall/tbbserver/tbbserver.apk";
                String news = "/cache/tbbserver.apk";
                FileUtil.copyFile(old, news);
            }
        }
    }

    /**
     * Runs one step. The Mid to Ani steps reach the later ones by recursion through
     * updateComponent, while the MCU step stops after handing off and the OTA step finishes the
     * run.
     */
    public final void runUpdate(UpdateStatus state)
    {
        boolean return_TF = false;
        String otaPath;
        switch (state)
        {
            // Complete falls through to the MCU step, so a Complete request starts the MCU
            // upgrade.
            case Complete:
            case Update_Mcu:
                // 升级mcu
                // 上报开始升级mcu
                String mcuState = String.valueOf(1);
                return_TF = FileUtil.writeFile(statusFile, mcuState);
                if (return_TF)
                {
                    String mcu = FileUtil.findFile(packageFiles, "mcu_", ".pacx");
                    return_TF = updateMcu(mcu);
                    // On success there is no chaining to Mid here; the method returns and, as the
                    // comment notes, waits for the MCU's reply.
                    if (return_TF)
                    {
                        // 等MCU回复升级结果
                        return;
                    }
                }

                // Reached when writing statusFile fails or updateMcu returns false; the failure
                // code also clears downloadDir and statusFile via reportStatus.
                reportStatus(UpdateStatus.Update_Mcu_Fail);
                break;
            case Update_Mid:
                // 升级mid
                updateComponent(state, "mid_", ".apk", "/cache/tbbserver.apk");
                break;
            case Update_App:
                // 升级app
                updateComponent(state, "app_", ".apk", "/cache/tbbpower.apk");
                break;
            case Update_Logo:
                // 升级logo
                updateComponent(state, "logo_", ".bmp", "/cache/bootlogo.bmp");
                break;
            case Update_Ani:
                // 升级动画
                updateComponent(state, "ani_", ".zip", "/cache/bootanimation.zip");
                break;
            case Update_Ota:
                // 升级os
                otaPath = FileUtil.findFile(packageFiles, "ota_", ".zip");
                // When the package is not newer, or no ota_ file exists, the update is skipped and
                // completeSysUpdate(true) still runs below.
                boolean update = checkOtaVersion(otaPath);
                if (update)
                {
                    // The step code is stored before the recovery install starts.
                    String otaState = String.valueOf(state.code);
                    return_TF = FileUtil.writeFile(statusFile, otaState);
                    if (return_TF)
                    {
                        reportStatus(state);
                        File otaFile = new File(otaPath);
                        return_TF = upgradeFromOta(true, otaFile);
                    }
                    if (!return_TF)
                    {
                        // Ota code 6 plus 50 gives 56, Update_Ota_Fail; the break skips
                        // completeSysUpdate, so no wipe-and-reboot follows a failure.
                        reportStatus(statusFromCode((byte) (state.code + 50)));
                        break;
                    }
                }
                completeSysUpdate(true);
                break;
            default:
                break;
        }
    }

    /**
     * mcu大包升级
     *
     * @param path mcu文件路径
     */
    public final boolean updateMcu(String path)
    {
        // 上报开始升级mcu
        String mcuState = String.valueOf(1);
        FileUtil.writeFile(statusFile, mcuState);

        LogUtil.logInfo("LargePackManager", "mcuUpdate-start-mcupath:" + path);
        File mcuFile;
        // The assignment inside the condition only happens for a non-empty path, so mcuFile is set
        // whenever this branch runs.
        if (!TextUtils.isEmpty(path) && (mcuFile = new File(path)).exists())
        {
            String[] nParts = path.split("/");
            String name = nParts[nParts.length - 1].toLowerCase();
            // A file name containing adv is forwarded as a flag to startFirmwareUpdate.
            boolean isAdv = name.contains("adv");

            boolean isSuccess = true;
            String relPath = context.getPackageName() + "/firmware/expandfirmware.out";
            File outputFile = new File(Environment.getExternalStorageDirectory(), relPath);

            // 文件夹不存在则创建
            if (!outputFile.getParentFile().exists())
            {
                outputFile.getParentFile().mkdirs();
            }
            // 文件已存在则先删除
            if (outputFile.exists())
            {
                // An existing output is removed first, so the existence check after decompression
                // reflects this run only.
                outputFile.delete();
            }

            LzwDecompressor lzwDecompressor = new LzwDecompressor();
            try
            {
                isSuccess = lzwDecompressor.decompressFile(mcuFile.getAbsolutePath(), outputFile.getAbsolutePath());
            }
            catch (IOException e)
            {
                ErrorLogger.logError(e, MessageBuilder.create("checkFirmwareFilePacX-IOException:"), "LargePackManager");
                isSuccess = false;
            }
            if (isSuccess)
            {
                if (outputFile.exists())
                {
                    final int maxLen = Integer.MAX_VALUE;
                    final long fileLen = outputFile.length();
                    // The whole image is read into one byte array, whose length cannot exceed
                    // Integer.MAX_VALUE.
                    if (fileLen > maxLen)
                    {
                        LogUtil.logInfo("LargePackManager", "checkFirmwareFilePacX-解压文件太大");
                        return false;
                    }
                    else
                    {
                        int readLen = 0;
                        int len = (int) fileLen;
                        int readIndex = 0;
                        byte[] buff = new byte[len];
                        try
                        {
                            BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(outputFile));
                            int ret = 0;
                            // A single read may return fewer bytes than asked. The loop keeps
                            // filling at readIndex until len bytes are in or the stream ends.
                            while (ret != -1)
                            {
                                ret = bufferedInputStream.read(buff, readIndex, len - readIndex);

                                if (ret > 0)
                                {
                                    readLen += ret;
                                    readIndex += ret;
                                }

                                if (readLen == len)
                                {
                                    break;
                                }
                            }
                            bufferedInputStream.close();
                        }
                        catch (FileNotFoundException e)
                        {
                            LogUtil.logError("LargePackManager", MessageBuilder.create("checkFirmwareFilePacX-FileNotFoundException:").append(e.getMessage()).toString());
                            isSuccess = false;
                        }
                        catch (IOException e)
                        {
                            ErrorLogger.logError(e, MessageBuilder.create("checkFirmwareFilePacX-IOException:"), "LargePackManager");
                            isSuccess = false;
                        }
                        if (!isSuccess)
                        {
                            LogUtil.logInfo("LargePackManager", "checkFirmwareFilePacX-解压文件读取失败");
                            return false;
                        }

                        // 文件末尾32字节为md5值
                        int md5Len = 32;
                        int contentLen = len - md5Len;
                        // The last 32 bytes are read as the expected hex MD5 text and compared
                        // with the digest of everything before them; the comparison is
                        // case-sensitive, so the case must match Digests.md5Hex output.
                        String md5Val = new String(buff, contentLen, md5Len, StandardCharsets.UTF_8);

                        int newLen = len - md5Len;
                        byte[] newBuff = new byte[newLen];
                        System.arraycopy(buff, 0, newBuff, 0, newLen);

                        String newMd5 = null;
                        try
                        {
                            newMd5 = Digests.md5Hex(newBuff);
                        }
                        catch (NoSuchAlgorithmException e)
                        {
                            // A missing algorithm leaves newMd5 null, which the empty check below
                            // turns into a false return.
                            LogUtil.logError("LargePackManager", MessageBuilder.create("checkFirmwareFilePacX-NoSuchAlgorithmException:").append(e.getMessage()).toString());
                        }

                        if (TextUtils.isEmpty(newMd5))
                        {
                            LogUtil.logInfo("LargePackManager", "checkFirmwareFilePacX-解压文件md5值为空");
                            return false;
                        }
                        else
                        {
                            if (md5Val.equals(newMd5))
                            {
                                // The 32-byte MD5 text is passed to startFirmwareUpdate as the
                                // name buffer.
                                byte[] nameBuff = md5Val.getBytes();
                                Firmware firmware = new Firmware();
                                firmware.load(buff);

                                // The output keeps bytes 0..21, two byte-reversed 4-byte fields
                                // and the content from offset 256 up to the MD5. For example, len
                                // 1312 gives contentLen 1280, freeCapacity 1024 and dataSize 1054.
                                int freeCapacity = contentLen - 256;
                                int dataSize = freeCapacity + 26 + 4;
                                byte[] content = new byte[dataSize];

                                System.arraycopy(buff, 0, content, 0, 22);
                                // 22~25与26~29两个4字节字段按字节逆序拷贝
                                int srcPos = 22;
                                int destPos = srcPos;
                                // i runs from 3 down to 0 while srcPos rises, so buff[22] lands in
                                // content[25] and buff[25] in content[22]; the next loop does the
                                // same for bytes 26..29.
                                for (int i = 3; i >= 0; i--)
                                {
                                    content[22 + i] = buff[srcPos];
                                    srcPos++;
                                }

                                destPos += 4;
                                for (int i = 3; i >= 0; i--)
                                {
                                    content[destPos + i] = buff[srcPos];
                                    srcPos++;
                                }
                                // dataSize - 30 equals freeCapacity, so this copies buff[256 ..
                                // contentLen-1] and leaves out the MD5 trailer.
                                System.arraycopy(buff, 256, content, 30, dataSize - 30);

                                if (MainService.getInstance() != null)
                                {
                                    // Returns true even when the service is absent, so runUpdate
                                    // then waits without a transfer having started.
                                    MainService.getInstance().startFirmwareUpdate(1, 18176, isAdv, content, nameBuff, firmware.getChecksum());
                                }
                                return true;
                            }
                            else
                            {
                                LogUtil.logInfo("LargePackManager", "checkFirmwareFilePacX-解压文件md5校验失败");
                                return false;
                            }
                        }
                    }
                }
                else
                {
                    LogUtil.logInfo("LargePackManager", "checkFirmwareFilePacX-解压文件不存在");
                    return false;
                }
            }
            else
            {
                LogUtil.logInfo("LargePackManager", "checkFirmwareFilePacX-解压文件失败");
                return false;
            }
        }
        else
        {
            LogUtil.logInfo("LargePackManager", "checkSysUpdate-不存在MCU升级文件");
        }
        return false;
    }

    /**
     * Implemented in native code through JNI; takes old, new and patch paths and returns an int.
     */
    public native int bsPatch(String oldApkPath, String newApkPath, String patchPath);

    /**
     * Returns true only when the version in the OTA file name is strictly newer than the one at
     * the end of Build.DISPLAY. Any exception from parsing counts as not newer.
     */
    public final boolean checkOtaVersion(String otaPath)
    {
        LogUtil.logInfo("LargePackManager", "otaUpdate-start");
        try
        {
            if (!TextUtils.isEmpty(otaPath))
            {
                LogUtil.logInfo("LargePackManager", "otaUpdate-otaPath:" + otaPath);
                // The version is the text after the last underscore and then after the last v. For
                // example, xx_V1.2.3 gives 1.2.3, and a file named ota_v1.2.4.zip gives 1.2.4, so
                // the update runs.
                String[] doMax = Build.DISPLAY.toLowerCase().split("_");
                String curOs = doMax[doMax.length - 1];
                // Dropping the last four characters removes the .zip extension before splitting.
                String[] doNew = otaPath.substring(0, otaPath.length() - 4).toLowerCase().split("_");
                String newOs = doNew[doNew.length - 1];
                String[] curSplit = curOs.split("v");
                String[] newSplit = newOs.split("v");
                String curVer = curSplit[curSplit.length - 1];
                String newVer = newSplit[newSplit.length - 1];

                LogUtil.logInfo("LargePackManager", "otaUpdate-curVer：" + curVer);
                LogUtil.logInfo("LargePackManager", "otaUpdate-newVer：" + newVer);
                if (compareVersion(curVer, newVer) < 0)
                {
                    return true;
                }
                LogUtil.logInfo("LargePackManager", "otaUpdate-OTA 版本相同或者低于当前版本");
            }
            else
            {
                LogUtil.logInfo("LargePackManager", "otaUpdate-不存在OTA升级文件");
            }
        }
        catch (Exception e)
        {
            ErrorLogger.logError(e, MessageBuilder.create("otaUpdate-Exception:"), "LargePackManager");
        }
        return false;
    }

    /**
     * Compares dot-separated parts in order. Numeric parts are compared by value, so 1.10 is
     * greater than 1.9 and 007 equals 7. Other parts are compared as strings. When all shared
     * parts are equal, the longer version wins, so 1.2 is less than 1.2.1.
     */
    private static int compareVersion(String a, String b)
    {
        String[] ap = a.split("\\.");
        String[] bp = b.split("\\.");
        for (int i = 0; i < Math.min(ap.length, bp.length); i++)
        {
            String x = ap[i];
            String y = bp[i];
            int c;
            if (x.matches("\\d+") && y.matches("\\d+"))
            {
                // The lookahead keeps one digit, so "000" becomes "0" and not an empty string.
                // After that, a longer digit string is always larger, which avoids integer
                // overflow on long numbers.
                x = x.replaceFirst("^0+(?=\\d)", "");
                y = y.replaceFirst("^0+(?=\\d)", "");
                c = x.length() != y.length() ? Integer.compare(x.length(), y.length()) : x.compareTo(y);
            }
            else
            {
                c = x.compareTo(y);
            }
            if (c != 0)
            {
                return c;
            }
        }
        return Integer.compare(ap.length, bp.length);
    }

    /**
     * Order matters: the package is verified before it is copied, the boot resources are staged
     * before recovery, and clean mode sets the clean flag and clears the status files before
     * installing. Returns false on any exception or failed step.
     */
    public boolean upgradeFromOta(boolean isClean, File otaFile)
    {
        try
        {
            // Throws if the signature or package check fails, which the catch below turns into a
            // false return.
            RecoverySystem.verifyPackage(otaFile, null, null);
            File file = new File("/cache/update.zip");
            if (copyFile(otaFile, file))
            {
                if (!TextUtils.isEmpty(FileUtil.findFile(packageFiles, "ani_", ".zip")))
                {
                    deleteAnimation();
                }
                copyBootResources();
                if (!isClean)
                {
                    return installFromRecovery(file);
                }
                else
                {
                    // If the reflective clean-flag call fails, nothing is installed and false is
                    // returned.
                    if (cleanOtaData())
                    {
                        completeSysUpdate(false);
                        return installFromRecovery(file);
                    }
                }
            }
        }
        catch (Exception e)
        {
            ErrorLogger.logError(e, MessageBuilder.create("upgredeFromOta-Exception:"), "LargePackManager");
        }
        return false;
    }

    /**
     * 完成sys大包更新-使用此接口将UpdateStatus.Complete状态通知mcu。
     *
     * @param isClean 是否重启并清除用户数据
     */
    public boolean completeSysUpdate(boolean isClean)
    {
        try
        {
            FileUtil.writeFile(statusFile, "");//清空sts文件
            FileUtil.writeFile(resultFile, "");//清空rst文件
            reportStatus(UpdateStatus.Complete);

            // 删除动画
            if (!TextUtils.isEmpty(FileUtil.findFile(packageFiles, "ani_", ".zip")))
            {
                deleteAnimation();
            }

            if (isClean)
            {
                RecoverySystem.rebootWipeUserData(context);
            }

            return true;
        }
        catch (Exception e)
        {
            ErrorLogger.logError(e, MessageBuilder.create("sysUpdateComplete-Exception:"), "LargePackManager");
        }
        return false;
    }

    /**
     * Shared body of the Mid, App, Logo and Ani steps. It records the step, reports it, copies the
     * matched file to dest and recurses into runUpdate with code+1, so Ani (5) moves on to Ota
     * (6).
     */
    public final void updateComponent(UpdateStatus status, String prefix, String suffix, String dest)
    {
        String fileName = FileUtil.findFile(packageFiles, prefix, suffix);
        if (!TextUtils.isEmpty(fileName))
        {
            // If the step cannot be recorded, the copy is not attempted, and the failure code
            // (code+50) is reported.
            if (!FileUtil.writeFile(statusFile, String.valueOf(status.code)))
            {
                reportStatus(statusFromCode((byte) (status.code + 50)));
                return;
            }
            reportStatus(statusFromCode(status.code));
            boolean retTF = FileUtil.copyFile(fileName, dest);
            if (retTF)
            {
                runUpdate(statusFromCode((byte) (status.code + 1)));
            }
            else
            {
                reportStatus(statusFromCode((byte) (status.code + 50)));
                LogUtil.logInfo("LargePackManager", "拷贝文件失败");
            }
        }
        else
        {
            reportStatus(statusFromCode((byte) (status.code + 50)));
            LogUtil.logInfo("LargePackManager", "文件不存在");
        }
    }

    /**
     * Copies in 1 KB chunks, truncating any existing output, and reports progress as a whole
     * percentage with 0 as the first argument, e.g. 512 of 2048 bytes gives 25. Returns false on
     * any exception, and both streams are closed in finally either way.
     */
    public final boolean copyFile(File in, File out)
    {
        FileInputStream inputStream = null;
        FileOutputStream outputStream = null;
        long inLength = in.length();
        int progress;

        if (progressListener != null)
        {
            progressListener.onProgress(0, (byte) 0, 0, 0, 0);
        }
        try
        {
            if (!out.exists())
            {
                // FileOutputStream below creates the file anyway; this call only ensures it exists
                // before the streams open.
                out.createNewFile();
            }
            inputStream = new FileInputStream(in);
            outputStream = new FileOutputStream(out);

            byte[] buffer = new byte[1024];
            int i;
            long count = 0;
            while ((i = inputStream.read(buffer)) != -1)
            {
                outputStream.write(buffer, 0, i);
                count += i;
                progress = (int) (((float) count / inLength) * 100);
                if (progressListener != null)
                {
                    progressListener.onProgress(0, (byte) 0, 0, 0, progress);
                }
            }
            return true;
        }
        catch (Exception e)
        {
            LogUtil.logError("LargePackManager", "copyFile-Exception：" + e.getMessage());
        }
        finally
        {
            try
            {
                if (null != inputStream)
                {
                    inputStream.close();
                }
                if (null != outputStream)
                {
                    outputStream.close();
                }
            }
            catch (IOException e)
            {
                ErrorLogger.logError(e, MessageBuilder.create("copyFile-Exception："), "LargePackManager");
            }
        }
        return false;
    }

    /**
     * 升级状态枚举
     */
    public enum UpdateStatus
    {
        /**
         * Step codes run 1 to 6 in upgrade order, and each failure code is the step code plus 50,
         * which lets statusFromCode derive next and failed states by arithmetic.
         */
        Fail((byte) -1),
        Complete((byte) 0),
        Update_Mcu((byte) 1),
        Update_Mid((byte) 2),
        Update_App((byte) 3),
        Update_Logo((byte) 4),
        Update_Ani((byte) 5),
        Update_Ota((byte) 6),
        Update_Mcu_Fail((byte) 51),
        Update_Mid_Fail((byte) 52),
        Update_App_Fail((byte) 53),
        Update_Logo_Fail((byte) 54),
        Update_Ani_Fail((byte) 55),
        Update_Ota_Fail((byte) 56);

        public byte code;

        UpdateStatus(byte code)
        {
            this.code = code;
        }

        @Override
        public String toString()
        {
            return "LargePackUpdateStatus{" +
                    "status=" + code +
                    '}';
        }
    }

    /**
     * Sends the code under a different command number from notifyStatusCode. Failure codes, those
     * above 50, also empty downloadDir and statusFile, but only when the service instance exists.
     * Fail (-1) causes no cleanup.
     */
    public void reportStatus(UpdateStatus status)
    {
        if (MainService.getInstance() != null)
        {
            CommandPort port = (CommandPort) MainService.getInstance().getShortPortMap().get((short) -1);
            if (port != null)
            {
                byte[] data = {status.code};
                port.setData(16776960, 286, data);
            }
            if (status.code > 50)
            {
                FileUtil.deleteFiles(downloadDir);
                FileUtil.writeFile(statusFile, "");//清空sts文件
            }
        }
    }

    /**
     * Returns true once installPackage returns without throwing; the reboot into recovery is up to
     * the platform.
     */
    public final boolean installFromRecovery(File file)
    {
        boolean res = false;
        try
        {
            RecoverySystem.installPackage(context, file);
            res = true;
        }
        catch (Exception e)
        {
            ErrorLogger.logError(e, MessageBuilder.create("installPackage-Exception："), "LargePackManager");
        }
        return res;
    }

    /**
     * Invokes a static no-argument setOtaCleanData on RecoverySystem by reflection, so a platform
     * without that method fails here and returns false instead of failing to build.
     */
    public final boolean cleanOtaData()
    {
        boolean res = false;
        try
        {
            RecoverySystem.class.getMethod("setOtaCleanData").invoke(null);
            res = true;
        }
        catch (Exception e)
        {
            ErrorLogger.logError(e, MessageBuilder.create("setOtaCleanData-Exception:"), "LargePackManager");
        }
        return res;
    }

    /**
     * Invokes a static tbb_update_logo_ani(Context) on RecoverySystem by reflection and returns
     * false if the method is absent or throws.
     */
    public boolean cleanLogoAnimation()
    {
        boolean res = false;
        try
        {
            RecoverySystem.class.getMethod("tbb_update_logo_ani", Context.class).invoke(null, context);
            res = true;
        }
        catch (Exception e)
        {
            ErrorLogger.logError(e, MessageBuilder.create("setLogoAniClean-Exception:"), "LargePackManager");
        }
        return res;
    }

    /**
     * Deletes dest, then runs cp through FileUtil.runCommand. With isClean the cp result is
     * returned as is; otherwise a successful copy is followed by cleanLogoAnimation, whose result
     * is returned.
     */
    public final boolean copyFileViaShell(boolean isClean, String src, String dest)
    {
        File outFile = new File(dest);
        if (outFile.exists())
        {
            outFile.delete();
        }
        String[] cmd = {"cp", src, dest};
        if (isClean)
        {
            return FileUtil.runCommand(cmd);
        }
        else if (FileUtil.runCommand(cmd))
        {
            return cleanLogoAnimation();
        }
        return false;
    }

    public final void deleteAnimation()
    {
        try
        {
            File file;
            if (deviceType == 1)
            {
                // The directory comes from the mid.private system property, with a default that
                // depends on deviceType.
                file = new File(System.getProperty("mid.private", "/mnt/private") + "/bootanimation.zip");
            }
            else
            {
                file = new File(System.getProperty("mid.private", "/private") + "/bootanimation.zip");
            }
            if (file.exists())
            {
                file.delete();
            }
        }
        catch (Exception e)
        {
            ErrorLogger.logError(e, MessageBuilder.create("deleteAnimation-Exception:"), "LargePackManager");
        }
    }

    public interface ProgressListener
    {
        /**
         * Callers in this class pass 0 for a file copy or 2 for an unzip as the first argument,
         * zeros in the middle three, and a percentage in the last.
         */
        void onProgress(int content, byte type, int lastPackSize, int currPackSize, int totalSize);
    }
}
