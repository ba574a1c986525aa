/*
 * Saves a list of JSONObjects as one JSON file in the app's internal files directory and reads
 * such a file back into a JSONObject. The writer always uses one fixed file name. The reader takes
 * any name relative to the same directory, so passing "BackupCache.json" reads back what the
 * writer produced. Both methods log failures and return null instead of throwing.
 */
package com.selsatix.shalouandroid.utils;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BackupFileTools {
    private static final String TAG = "SelsaTix BackupFileTools";

    /**
     * 将列表保存为 JSON 文件
     *
     * @return JSON 文件路径
     */
    public static File writeBackupCacheFile(Context context, List<JSONObject> backuplist) {
        // List positions become string keys, e.g. a two-element list gives {"0":{...},"1":{...}},
        // so order is kept by key, not by array.
        JSONObject jsonlistObject = new JSONObject();
        for (int i = 0; i < backuplist.size(); i++) {
            try {
                JSONObject object = backuplist.get(i);
                jsonlistObject.put(String.valueOf(i), object);
            } catch (JSONException e) {
                Log.e(TAG, "Json内容错误：" + e);
            }
        }
        Log.d(TAG, "全内容：" + jsonlistObject);

        // 创建一个File对象，指定文件路径和文件名
        File file = new File(context.getApplicationContext().getFilesDir(), "BackupCache.json");
        // 使用try-with-resources语句创建一个FileOutputStream对象
        try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
            // 将JSONObject对象转换为字符串
            byte[] jsonlistObjectBytes = jsonlistObject.toString().getBytes(StandardCharsets.UTF_8);
            // 将JSON字符串写入文件
            fileOutputStream.write(jsonlistObjectBytes);
        } catch (IOException e) {
            Log.e(TAG, "文件流写入错误：" + e);
            // Callers must handle null; a partly written file may remain on disk.
            return null;
        }
        return file;
    }

    /**
     * 读取备份文件
     *
     * @param filename 文件完整名称
     * @return JsonObj 文件列表
     */
    public static JSONObject readBackupFile(Context context, String filename) {
        byte[] jsonFileBytes;
        File file;
        Log.d(TAG, "待恢复的 JSON 文件名称：" + filename);
        // The name is resolved under getFilesDir; a name containing separators resolves into
        // subdirectories.
        file = new File(context.getApplicationContext().getFilesDir(), filename);
        try {
            // InputStream.readAllBytes is only available on Android from API 33, so older levels
            // copy the stream in 1024-byte chunks.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                FileInputStream fileinputstream = new FileInputStream(file);
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int length;
                while ((length = fileinputstream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, length);
                }
                jsonFileBytes = outputStream.toByteArray();
                fileinputstream.close();
            } else {
                try (FileInputStream fileinputstream = new FileInputStream(file)) {
                    jsonFileBytes = fileinputstream.readAllBytes();
                }
            }
            // An empty file returns null here; a missing file instead throws
            // FileNotFoundException, which the catch below also turns into null.
            if (jsonFileBytes == null || jsonFileBytes.length == 0) {
                Log.w(TAG, "错误: 备份文件为空或未找到");
                return null;
            }
            // JSON 内容
            String jsonContent = new String(jsonFileBytes, StandardCharsets.UTF_8);

            // Content that is not a JSON object throws JSONException and also ends in null.
            return new JSONObject(jsonContent);
        } catch (IOException | JSONException e) {
            Log.e(TAG, "恢复备份文件失败：" + e);
        }

        return null;
    }
}
