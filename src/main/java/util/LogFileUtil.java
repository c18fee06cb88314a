/*
 * Appends timestamped lines to files/app.log and reads the whole file back as UTF-8. Both methods
 * are static synchronized on the class, so a read never overlaps a write.
 */
package util;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * 应用日志文件（files/app.log）
 */
public class LogFileUtil {
    public static File getLogFile(Context context) {
        return new File(context.getFilesDir(), "app.log");
    }

    public static synchronized void writeLog(Context context, String timer, String content) {
        try (FileWriter writer = new FileWriter(getLogFile(context), StandardCharsets.UTF_8, true)) {
            // Each call appends one line in the form "timer content\n" because the writer opens in
            // append mode; for example, ("10:00:01", "ok") adds "10:00:01 ok\n".
            writer.write(timer + " " + content + "\n");
        } catch (IOException e) {
            LogUtil.e("写入日志失败: " + e.getMessage());
        }
    }

    public static synchronized String readLogs(Context context) {
        File file = getLogFile(context);
        // A missing file reads as "", which is also the answer after a read error.
        if (!file.exists()) return "";
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            LogUtil.e("读取日志失败: " + e.getMessage());
            return "";
        }
    }
}
