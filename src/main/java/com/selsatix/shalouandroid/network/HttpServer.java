/*
 * Embedded HTTP server on 127.0.0.1:8000 (reached from the PC through adb forward), started by
 * ConnectPcHttpService. GET /backup answers the call log, contacts and SMS as the JSON file that
 * BackupFileTools.writeBackupCacheFile writes ({"0":{"CallLogList":..},"1":{"ContactList":..},
 * "2":{"SmsList":..}}); POST /backup takes such a file back, saves it, reads it with
 * BackupFileTools.readBackupFile and writes each list to the device, answering true or false.
 */
package com.selsatix.shalouandroid.network;

import android.content.Context;
import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selsatix.shalouandroid.utils.BackupFileTools;
import com.selsatix.shalouandroid.utils.CallLogUtils;
import com.selsatix.shalouandroid.utils.ContactUtils;
import com.selsatix.shalouandroid.utils.SmsUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;

public class HttpServer extends NanoHTTPD {
    private static final String TAG = "SelsaTix HttpServer";
    private static final int FORWARD_PORT = 8000;
    private static final String UPLOAD_FILE_NAME = "BackupUpload.json";
    private final Context context;

    public HttpServer(Context context) throws IOException {
        super("127.0.0.1", FORWARD_PORT);
        this.context = context;
        start(SOCKET_READ_TIMEOUT, true);
        Log.d(TAG, "Http服务已启动：" + FORWARD_PORT);
    }

    @Override
    public Response serve(IHTTPSession session) {
        if (!"/backup".equals(session.getUri()))
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found");
        try {
            if (Method.GET.equals(session.getMethod()))
                return downloadBackup();
            if (Method.POST.equals(session.getMethod()))
                return uploadBackup(session);
        } catch (IOException | JSONException | ResponseException | RuntimeException e) {
            Log.e(TAG, "Http请求处理失败：" + e);
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.toString());
        }
        return newFixedLengthResponse(Response.Status.METHOD_NOT_ALLOWED, MIME_PLAINTEXT, "Method Not Allowed");
    }

    // 读取通话记录、联系人和短信，写入备份缓存文件后返回
    private Response downloadBackup() throws IOException, JSONException {
        List<JSONObject> backupList = new ArrayList<>();
        backupList.add(new JSONObject(CallLogUtils.toJson(CallLogUtils.readList(context)).toString()));
        backupList.add(new JSONObject(ContactUtils.toJson(ContactUtils.readList(context)).toString()));
        backupList.add(new JSONObject(SmsUtils.toJson(SmsUtils.readList(context)).toString()));
        File file = BackupFileTools.writeBackupCacheFile(context, backupList);
        if (file == null)
            throw new IOException("备份缓存文件写入失败");
        return newFixedLengthResponse(Response.Status.OK, "application/json", new FileInputStream(file), file.length());
    }

    // 保存上传的备份文件，读取后写入设备
    private Response uploadBackup(IHTTPSession session) throws IOException, ResponseException, JSONException {
        Map<String, String> files = new HashMap<>();
        session.parseBody(files);
        String body = files.get("postData");
        if (body == null)
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, "Empty backup");
        try (FileOutputStream outputStream = new FileOutputStream(new File(context.getFilesDir(), UPLOAD_FILE_NAME))) {
            outputStream.write(body.getBytes(StandardCharsets.UTF_8));
        }
        JSONObject backupFile = BackupFileTools.readBackupFile(context, UPLOAD_FILE_NAME);
        if (backupFile == null)
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, "Invalid backup");

        boolean writeAllBackupFile = true;
        for (Iterator<String> keys = backupFile.keys(); keys.hasNext(); ) {
            JsonObject fileJsonObject = JsonParser.parseString(backupFile.getJSONObject(keys.next()).toString()).getAsJsonObject();
            boolean written = true;
            if (fileJsonObject.has("CallLogList"))
                written = CallLogUtils.writeCallLog(context, CallLogUtils.fromJson(fileJsonObject));
            else if (fileJsonObject.has("ContactList"))
                written = ContactUtils.writeContact(context, ContactUtils.fromJson(fileJsonObject));
            else if (fileJsonObject.has("SmsList"))
                written = SmsUtils.writeSms(context, SmsUtils.fromJson(fileJsonObject));
            writeAllBackupFile &= written;
        }
        Log.d(TAG, "备份恢复结果：" + writeAllBackupFile);
        return newFixedLengthResponse(Response.Status.OK, MIME_PLAINTEXT, String.valueOf(writeAllBackupFile));
    }
}
