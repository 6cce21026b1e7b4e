/*
 * Answers file-transfer control commands for a file that arrives as numbered blocks.
 * handleTransferCommand decodes the command header into shared fields (name, block size, block
 * count, MD5). Then, depending on the type, it checks whether the file is already stored, merges
 * the blocks into the file, lists missing blocks, or cancels and deletes. Received blocks sit in
 * the blocks map keyed by index; this class only reads, merges and clears them. dirPath is set
 * only by a type 1 command, so merge and cancel use the folder from the latest check; each of the
 * four replies starts with 0, a status byte and the type.
 */
package app.firmware;

import app.device.CommandPort;
import app.device.ErrorLogger;
import app.device.MessageBuilder;
import app.message.MessageContext;
import app.util.ByteUtils;
import app.util.Digests;
import app.support.LogUtil;
import device.base.BaseDevice;

import android.os.Environment;
import android.os.StatFs;

import com.mibebex.mid.service.MainService;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;

public class FileTransManager {
    /**
     * Double-checked singleton; volatile so the published instance is seen fully built.
     */
    public static volatile FileTransManager instance;
    /**
     * 实例化
     */
    public static FileTransManager getInstance() {
        if (instance == null) {
            synchronized (FileTransManager.class) {
                if (instance == null) {
                    instance = new FileTransManager();
                }
            }
        }
        return instance;
    }

    //传输的文件存储list<按顺序存储>
    public HashMap<Integer, byte[]> blocks = new HashMap<Integer, byte[]>();
    //文件包长度
    public short blockSize;
    //文件包个数
    public int blockCount;
    //文件存储路径
    public String dirPath;
    //升级文件名称
    public String fileName;
    //升级文件md5
    public String md5;
    public int lastBlock = -1;

    /**
     * 升级命令
     * 第0字节为类型（1文件检测 2合并文件 3获取缺失包 4取消传输）
     * 1-50字节文件名，之后为包长度、包个数和32字节文件MD5
     */
    public byte[] handleTransferCommand(byte[] command, MessageContext context) {
        // Offsets from 0: name 1–50; block size at 51, or at 51–52 when context.version is 1402 or
        // higher; then a 4-byte count and 32 MD5 characters. A command therefore needs at least 88
        // bytes, or 89 in the wider layout; a shorter one throws ArrayIndexOutOfBoundsException
        // out of the method.
        byte[] resData = null;
        try{
        byte transferType = command[0];
        ArrayList<Byte> bNameList = new ArrayList<Byte>();
        for (int i = 1; i < 51; i++) {
            // Every zero byte is dropped, not only trailing padding, and the rest is decoded with
            // the platform default charset.
            if (command[i] != 0) {
                bNameList.add(command[i]);
            }
        }
        byte[] bName = new byte[bNameList.size()];
        for (int i = 0; i < bNameList.size(); i++) {
            bName[i] = bNameList.get(i);
        }
        fileName = new String(bName);
        // bsStart moves the count and MD5 offsets up by one when the block size takes two bytes.
        int bsStart = 0;
        if (context.version >= 1402) {
            bsStart = 1;
            blockSize = ByteUtils.bytesToShort(new byte[]{command[51], command[52]});
        } else {
            // & 0xff reads the single byte as 0–255.
            blockSize = (short) (command[51] & 0xff);
        }
        blockCount = ByteUtils.bytesToInt(new byte[]{command[52+bsStart], command[53+bsStart], command[54+bsStart], command[55+bsStart]});
        byte[] bMd5 = new byte[32];
        System.arraycopy(command, 56+bsStart, bMd5, 0, 32);
        String newMd5 = new String(bMd5).toLowerCase();
        // A header whose MD5 differs from the previous one discards blocks gathered for that file;
        // on the first command md5 is still null, so nothing is cleared.
        if (md5 != null && !md5.equals(newMd5)) {
            if (!blocks.isEmpty()) {
                blocks.clear();
            }
        }
        md5 = newMd5;
        if (transferType == 1) {
            //固件检测/固件文件检测
            String fileName = this.fileName;
            String path = null;
            // The directory comes from 42 bytes of device data, with zero bytes removed. It is
            // used as the parent directory of fileName.
            BaseDevice device = (CommandPort) MainService.getInstance().getShortPortMap().get((short) -1);
            // With no device under key -1, path stays null and new File(null, fileName) resolves
            // fileName on its own.
            if(device != null) {
                byte[] data=device.getData(0x00ffff00,42);
                ArrayList<Byte> bNameList1 = new ArrayList<Byte>();
                for (int i = 0; i < data.length; i++) {
                    if (data[i] != 0) {
                        bNameList1.add(data[i]);
                    }
                }
                byte[] bName1 = new byte[bNameList1.size()];
                for (int i = 0; i < bNameList1.size(); i++) {
                    bName1[i] = bNameList1.get(i);
                }
                path = new String(bName1);
            }
            dirPath = path;
            File transferFile = new File(dirPath, fileName);
            int status = 0;
            resData = new byte[7];
            if (transferFile.exists()) {
                // An existing file whose MD5 matches gives 17; otherwise the blocks are cleared
                // and 19 is returned. No storage check runs in either case.
                if (checkFileMd5(transferFile.getPath())) {
                    status = 17;
                } else {
                    if (!blocks.isEmpty()) {
                        blocks.clear();
                    }
                    status = 19;
                }
            } else {
                // Example: 1024-byte blocks × 200000 = 204,800,000 bytes, above the
                // 201,326,592-byte (192 MiB) cap, so status is 20 even when storage has room.
                long transferFileSize = (long) (blockSize & 0xffff) * blockCount;
                //存储是否足够
                File externalFiles = Environment.getExternalStorageDirectory();
                StatFs sf = new StatFs(externalFiles.getPath());
                long blockSize1 = sf.getBlockSizeLong();
                long blockCount1 = sf.getAvailableBlocksLong();
                //不大于192M且不超过剩余内存的情况下
                boolean result = transferFileSize <= blockSize1 * blockCount1 && transferFileSize <= 12 * 16 * 1024 * 1024;
                if (!result) {
                    status = 20;
                }
            }
            //从哪个包开始
            if (status == 0) {
                byte[] tail = new byte[] {0,0,0,0};
                if (!blocks.isEmpty()) {
                    // Scans down from blockCount for the highest received key and sends it in
                    // bytes 3–6 as the resume point; the loop stops before key 0, so holding only
                    // block 0, or none, sends 0.
                    for (int i = blockCount; i > 0; i--) {
                        if (blocks.containsKey(i)) {
                            tail = ByteUtils.intToBytes(i);
                            break;
                        }
                    }
                }
                for (int i = 3; i < resData.length; i++) {
                    resData[i] = tail[i-3];
                }
            }
            // For a non-zero status bytes 3–6 stay 0, since a new array is zero-filled.
            resData[0] = 0;
            resData[1] = (byte) status;//状态://0成功
            resData[2] = transferType;
        } else if (transferType == 2) {
            //文件是否准备好
            int status = 0;
            resData = new byte[3];
            if (!blocks.isEmpty()) {
                // Every index from blockCount - 1 down to 0 must be present; a single gap gives
                // 33.
                for (int i = blockCount - 1; i >= 0; i--) {
                    if (!blocks.containsKey(i)) {
                        status = 33;//未收到所有包或收到的包不一致
                        break;
                    }
                }
            } else {
                status = 34;//为接受到传输数据
            }
            if (status == 0) {
                byte[] fileData = new byte[0];
                if (!blocks.isEmpty()) {
                    // The length is the sum of all stored blocks, so the last block may be shorter
                    // than blockSize.
                    int sum = 0;
                    for (byte[] value : blocks.values()) {
                        sum += value.length;
                    }
                    fileData = new byte[sum];
                    int index = 0;
                    // Copies keys 0, 1, 2 and so on in order, so the file is the blocks joined by
                    // index.
                    for (int i = 0; i < blocks.size(); i++) {
                        byte[] blockData = blocks.get(i);
                        if (blockData != null) {
                            System.arraycopy(blockData, 0, fileData, index, blockData.length);
                            index += blockData.length;
                        }
                    }
                }
                //校验md5
                boolean flag = false;
                try {
                    // The merged bytes must hash to the header MD5; otherwise status is 35 and
                    // nothing is written.
                    String byteMd5 = Digests.md5Hex(fileData);
                    if (md5 == null) {
                        //为 false
                    } else {
                        if (md5.equals(byteMd5)) {
                            flag = true;
                        }
                    }
                } catch (NoSuchAlgorithmException e) {
                    LogUtil.logError("FileTransManager", "checkTransferFileByteMD5-Exception:" + e.getMessage());
                }
                if (flag) {
                    //创建文件并拷贝
                    File transferFile = new File(this.dirPath, fileName);
                    BufferedOutputStream bufferedOutputStream = null;
                    FileOutputStream fileOutputStream = null;
                    try {
                        // Canonical paths reject a name such as ../x that would land outside
                        // dirPath; this IOException, like a write error, ends in status 35.
                        if (!isWithinDir(this.dirPath, transferFile)) {
                            throw new IOException("invalid file name: " + fileName);
                        }
                        //文件路径不存在就创建
                        if (!transferFile.getParentFile().exists()) {
                            transferFile.getParentFile().mkdirs();
                        }
                        if (transferFile.exists()) {
                            //删除后继续往后走
                            transferFile.delete();
                        }
                        fileOutputStream = new FileOutputStream(transferFile);
                        bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
                        bufferedOutputStream.write(fileData);
                        bufferedOutputStream.flush();
                    } catch (IOException e) {
                        LogUtil.logError("FileTransManager", "createTransferFile-IOException:" + e.getMessage());
                        status = 35;
                    } finally {
                        // Closing the buffered stream also closes fileOutputStream, so the second
                        // close has no effect.
                        if (bufferedOutputStream != null) {
                            try {
                                bufferedOutputStream.close();
                            } catch (IOException closeE) {
                                ErrorLogger.logError(closeE, MessageBuilder.create("createTransferFile-bufferedOutputStream.close:"), "FileTransManager");
                            }
                        }
                        if (fileOutputStream != null) {
                            try {
                                fileOutputStream.close();
                            } catch (IOException closeE) {
                                ErrorLogger.logError(closeE, MessageBuilder.create("createTransferFile-fileOutputStream.close:"), "FileTransManager");
                            }
                        }
                    }
                } else {
                    status = 35;//文件信息整合后md5校验未通过
                }
                // Blocks are cleared after any merge that got past the checks, whether the write
                // worked or not, so a retry needs every block sent again.
                if (!blocks.isEmpty()) {
                    blocks.clear();
                }
            }
            resData[0] = 0;
            resData[1] = (byte) status;//状态://0成功
            resData[2] = transferType;
        } else if (transferType == 3) {
            //获取未传输文件列表
            ArrayList<Integer> lostIndexList = new ArrayList<Integer>();
            if (!blocks.isEmpty()) {
                // Runs only once some block has arrived; with none, the list stays empty and 49 is
                // returned, the same as when nothing is missing.
                for (int i = 0; i < blockCount; i++) {
                    if (!blocks.containsKey(i)) {
                        lostIndexList.add(i);
                    }
                }
            }
            if (!lostIndexList.isEmpty()) {
                //最大包为3+50*4=203
                int maxByteNum;
                // At most 50 indices, 4 bytes each after the 3-byte header: 7 missing gives 3 + 28
                // = 31 bytes; 80 missing gives the 203-byte cap holding the 50 lowest.
                if (lostIndexList.size() > 50) {
                    resData = new byte[203];//加入状态和已包含的包的序列（3+50*4）
                    maxByteNum = 50;
                } else {
                    resData = new byte[lostIndexList.size() * 4 + 3];//加入状态和已包含的包的序列
                    maxByteNum = lostIndexList.size();
                }
                resData[0] = 0;
                resData[1] = 0;//状态://0成功
                resData[2] = transferType;
                byte ldata[];
                for (int i = 0; i < maxByteNum; i++) {
                    ldata = ByteUtils.intToBytes(lostIndexList.get(i));
                    System.arraycopy(ldata, 0, resData, i * 4 + 3, ldata.length);
                }
            }else {
                resData = new byte[3];
                int status = 49;
                resData[0] = 0;
                resData[1] = (byte) status;//状态://0成功
                resData[2] = transferType;
            }
        } else if (transferType == 4) {
            //取消传输
            if (!blocks.isEmpty()) {
                blocks.clear();
            }
            resData = new byte[3];
            int status = 0;
            //删除文件
            File transferFile = new File(dirPath, fileName);
            // Uses fileName from this header and dirPath from the last type 1 command; a path
            // outside dirPath counts as missing and gives 65.
            if (isWithinDir(dirPath, transferFile) && transferFile.exists()) {
                transferFile.delete();
            } else {
                status = 65;//文件不存在
            }
            resData[0] = 0;
            resData[1] = (byte) status;//状态://0成功
            resData[2] = transferType;
        }
        }catch(Throwable CError){throw sneakyThrow(CError);}
        // Types other than 1 to 4 return null.
        return resData;
    }

    /**
     * 校验下载的文件的md5是否匹配
     */
    public final boolean checkFileMd5(String filePath) {
        try {
            String newMd5 = Digests.md5OfFile(null, filePath);
            // False when no MD5 has been received or when the file's hash differs.
            return md5 != null && md5.equals(newMd5);
        } catch (IOException | NoSuchAlgorithmException e) {
            ErrorLogger.logError(e, MessageBuilder.create("checkTransferFileMD5-Exception:"), "FileTransManager");
            return false;
        }
    }

    /**
     * 判断文件是否位于指定目录之内
     */
    private static boolean isWithinDir(String dir, File file) {
        try {
            // A null dir becomes the empty path, which File resolves against the current
            // directory.
            String base = new File(dir == null ? "" : dir).getCanonicalPath();
            // Canonical paths resolve .. and symbolic links before the comparison.
            String target = file.getCanonicalPath();
            // The trailing separator stops a sibling such as /a/bc from matching base /a/b; the
            // base folder itself is rejected as well.
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    // 原样重新抛出异常，不做包装
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased and checks nothing, so the original Throwable, checked or not,
        // is thrown; the RuntimeException return type only lets callers write throw
        // sneakyThrow(...).
        throw (T) thrown;
    }
}
