/*
 * Logs to Android logcat under one tag and keeps error lines in memory, so that saveLogFile can
 * write them to a timestamped file. Error and info calls share one counter, and once it passes
 * 100000 both stop logging.
 */
package app.support;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 日志工具
 */

public class LogUtil {
    /**
     * Only logError adds to this list; info messages go to logcat alone.
     */
    public static List<String> logs = new ArrayList<>();
    /**
     * Counts both error and info calls; after it exceeds 100000, every further call returns early.
     */
    public static int logCount = 0;


    public static void logError(String tableName, String log) {
        if (logCount > 100000) {
            // 日志过长，不再输出
            return;
        }
        Log.e("[Android-Mid]", tableName + "-" +log);
        logs.add(tableName + "-" + log);
        logCount++;
    }

    public static boolean saveLogFile(String curProjectName) {
        try {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < logs.size(); i++) {
                // Lines are joined with CRLF.
                sb.append(logs.get(i) + "\r\n");
            }

            //保存数据至日志文件
            String path = curProjectName + "/TbbLog";
            // The name includes the save time down to the second, so two saves within the same
            // second write to the same file name.
            String filename = "error-info-" + new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date())+"-.log";
            File dirFile = new File(path);
            if (!dirFile.exists()) {
                // Creates only the TbbLog directory; curProjectName must already exist, or the
                // write fails and false is returned.
                dirFile.mkdir();
            }
            String filePath = path + "/" + filename;
            File file = new File(filePath);
            FileOutputStream fop = new FileOutputStream(file);
            // 构建FileOutputStream对象
            Writer writer = new BufferedWriter(new OutputStreamWriter(fop));
            writer.write(sb.toString());
            writer.close();
            return true;
        }catch (Exception e){
            Log.e("LogUtil", "outputErrorLog-Exception:"+e.getMessage());
            return false;
        }

    }

    public static void logInfo(String tableName,String log) {
        if (logCount > 100000) {
            return;
        }
        Log.i("[Android-Mid]", tableName + "-" + log);
        logCount++;
    }
}
