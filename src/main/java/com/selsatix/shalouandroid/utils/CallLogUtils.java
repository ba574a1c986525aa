/*
 * Reads the device call log into CallLogItem objects, newest first, and inserts such items back
 * into the call log. It also converts lists to and from a Gson object of the form
 * {"CallLogList":[{number,date,duration,type},...]}. readList pairs with toJson when exporting.
 * fromJson pairs with writeCallLog when restoring. CallLogItem.toJson and CallLogItem.fromJson
 * must use the same four keys for a round trip to work.
 */
package com.selsatix.shalouandroid.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class CallLogUtils {
    private static final String TAG = "SelsaTix CallLogUtils";

    /**
     * 读取通话记录
     *
     * @return 包含 CallLogItem 实体类的 List
     */
    public static List<CallLogItem> readList(Context context) {
        List<CallLogItem> calllist = new ArrayList<>();
        ContentResolver contentResolver = context.getContentResolver();
        // The null projection fetches every column; sorting by DATE DESC puts the most recent call
        // first. Reading requires the READ_CALL_LOG permission.
        Cursor cursor = contentResolver.query(
                CallLog.Calls.CONTENT_URI,
                null,
                null,
                null,
                CallLog.Calls.DATE + " DESC");

        // A null cursor yields an empty list rather than an error.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // getColumnIndexOrThrow throws IllegalArgumentException if the provider lacks one
                // of these columns.
                String number = cursor.getString(cursor.getColumnIndexOrThrow(CallLog.Calls.NUMBER));
                long date = cursor.getLong(cursor.getColumnIndexOrThrow(CallLog.Calls.DATE));
                int duration = cursor.getInt(cursor.getColumnIndexOrThrow(CallLog.Calls.DURATION));
                int type = cursor.getInt(cursor.getColumnIndexOrThrow(CallLog.Calls.TYPE));
                // 放入实体类
                CallLogItem item = new CallLogItem(number, date, duration, type);
                calllist.add(item);
                Log.d(TAG, "读取通话记录：" +
                            "type：" + type +
                            "\nnumber：" + number +
                            "\ndate：" + date +
                            "\nduration：" + duration
                );
            }
            cursor.close();
        }
        return calllist;
    }

    /**
     * 写入通话记录
     *
     * @param calllist 包含 CallLogItem 实体类的 List
     */
    public static boolean writeCallLog(Context context, List<CallLogItem> calllist) {
        ContentResolver cr = context.getContentResolver();
        // Rows are inserted one at a time, so restoring the same list twice creates duplicate
        // entries.
        for (CallLogItem item : calllist) {
            ContentValues values = new ContentValues();
            values.put(CallLog.Calls.NUMBER, item.number);
            values.put(CallLog.Calls.DATE, item.date);
            values.put(CallLog.Calls.DURATION, item.duration);
            values.put(CallLog.Calls.TYPE, item.type);

            try {
                cr.insert(CallLog.Calls.CONTENT_URI, values);
                Log.d(TAG, "成功写入通话记录：" + item.number + " - " + item.date);
            } catch (Exception e) {
                Log.e(TAG, "写入通话记录，异常：" + e);
                // Stops at the first failed insert; entries already inserted stay in the call log.
                // An empty list returns true.
                return false;
            }
        }
        return true;
    }

    /**
     * List? 转 Json
     * 将 list 的每个元素 $xxx{number,date,...} 转为 CallLogItem 实体类的 Json 后放入 $CallLogList{} 内
     *
     * @param callloglist 要转换的 list
     * @return Json[$CallLogList{CallLogItem}, ...]
     */
    public static JsonObject toJson(List<CallLogItem> callloglist) {
        // 通话记录列表
        JsonArray array = new JsonArray();
        // Order of the input list is kept in the array, so a list from readList stays newest
        // first.
        for (CallLogItem calllogitem : callloglist) {
            // 每一个 Json CallLogItem
            JsonObject calllogitemJson = calllogitem.toJson();
            array.add(calllogitemJson);
        }
        // 构造 CallLogList 类型
        JsonObject calllistJON = new JsonObject();
        try {
            // The key "CallLogList" must match the one read in fromJson.
            calllistJON.add("CallLogList", array);
        } catch (Exception e) {
            Log.e(TAG, "通话记录转Json，异常：" + e);
        }
        return calllistJON;
    }

    /**
     * Json? 转 List
     * 将 list 的每个元素 $xxx{number,date,...} 转为 CallLogItem 实体类的 List
     *
     * @param jsonObject $CallLogList{$xxx{number,date,...}} 的 JsonObject
     * @return 通话记录的实体类列表
     */
    public static List<CallLogItem> fromJson(JsonObject jsonObject) {
        List<CallLogItem> calllogitemList = new ArrayList<>();

        // The object must contain a "CallLogList" array; a missing key makes get return null, and
        // calling getAsJsonArray on it throws.
        JsonElement callloglistJON = jsonObject.get("CallLogList");
        JsonArray callloglistJA = callloglistJON.getAsJsonArray();
        if (callloglistJA != null) {
            for (int i = 0; i < callloglistJA.size(); i++) {
                JsonElement jsonElement = callloglistJA.get(i);
                // Every element must be a JSON object with all four keys, or CallLogItem.fromJson
                // throws.
                calllogitemList.add(CallLogItem.fromJson(jsonElement.getAsJsonObject()));
            }
        }

        return calllogitemList;
    }

    /**
     * Mirrors one call-log row: date is epoch milliseconds, duration is in seconds, and type is a
     * CallLog.Calls type code such as INCOMING_TYPE.
     */
    public static class CallLogItem {
        public String number;
        public long date;
        public int duration;
        public int type;

        public CallLogItem(String number, long date, int duration, int type) {
            this.number = number;
            this.date = date;
            this.duration = duration;
            this.type = type;
        }

        /**
         * Writes the fields under the same key names that fromJson reads.
         */
        public JsonObject toJson() {
            JsonObject jsonObject = new JsonObject();
            try {
                jsonObject.addProperty("number", this.number);
                jsonObject.addProperty("date", this.date);
                jsonObject.addProperty("duration", this.duration);
                jsonObject.addProperty("type", this.type);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return jsonObject;
        }

        /**
         * Each key is required; a missing one makes get return null and the accessor call throw a
         * NullPointerException.
         */
        public static CallLogItem fromJson(JsonObject jsonObject) {
            return new CallLogItem(
                    jsonObject.get("number").getAsString(),
                    jsonObject.get("date").getAsLong(),
                    jsonObject.get("duration").getAsInt(),
                    jsonObject.get("type").getAsInt()
            );
        }
    }
}
