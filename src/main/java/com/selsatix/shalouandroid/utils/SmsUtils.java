/*
 * Reads the device's SMS messages into SmsItem objects, newest first, and inserts such items back
 * into the SMS provider (which only the default SMS app may write). It also converts lists to and
 * from a Gson object of the form {"SmsList":[{address,body,date,type},...]}, as CallLogUtils and
 * ContactUtils do for their data.
 */
package com.selsatix.shalouandroid.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.Telephony;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class SmsUtils {
    private static final String TAG = "SelsaTix SmsUtils";

    /**
     * 读取短信
     *
     * @return 包含 SmsItem 实体类的 List
     */
    public static List<SmsItem> readList(Context context) {
        List<SmsItem> smsList = new ArrayList<>();
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(
                Telephony.Sms.CONTENT_URI,
                new String[]{Telephony.Sms.ADDRESS, Telephony.Sms.BODY, Telephony.Sms.DATE, Telephony.Sms.TYPE},
                null,
                null,
                Telephony.Sms.DATE + " DESC");

        if (cursor != null) {
            while (cursor.moveToNext()) {
                String address = cursor.getString(cursor.getColumnIndexOrThrow(Telephony.Sms.ADDRESS));
                String body = cursor.getString(cursor.getColumnIndexOrThrow(Telephony.Sms.BODY));
                long date = cursor.getLong(cursor.getColumnIndexOrThrow(Telephony.Sms.DATE));
                int type = cursor.getInt(cursor.getColumnIndexOrThrow(Telephony.Sms.TYPE));
                smsList.add(new SmsItem(address, body, date, type));
                Log.d(TAG, "读取短信：" + "type：" + type + "\naddress：" + address + "\ndate：" + date);
            }
            cursor.close();
        }
        return smsList;
    }

    /**
     * 写入短信
     *
     * @param smsList 包含 SmsItem 实体类的 List
     */
    public static boolean writeSms(Context context, List<SmsItem> smsList) {
        ContentResolver cr = context.getContentResolver();
        for (SmsItem item : smsList) {
            ContentValues values = new ContentValues();
            values.put(Telephony.Sms.ADDRESS, item.address);
            values.put(Telephony.Sms.BODY, item.body);
            values.put(Telephony.Sms.DATE, item.date);
            values.put(Telephony.Sms.TYPE, item.type);

            try {
                // 非默认短信应用时系统不写入，返回 null
                if (cr.insert(Telephony.Sms.CONTENT_URI, values) == null) {
                    Log.e(TAG, "写入短信失败：" + item.address + " - " + item.date);
                    return false;
                }
                Log.d(TAG, "成功写入短信：" + item.address + " - " + item.date);
            } catch (Exception e) {
                Log.e(TAG, "写入短信，异常：" + e);
                return false;
            }
        }
        return true;
    }

    /**
     * List? 转 Json
     *
     * @param smsList 要转换的 list
     * @return Json[$SmsList{SmsItem}, ...]
     */
    public static JsonObject toJson(List<SmsItem> smsList) {
        JsonArray array = new JsonArray();
        for (SmsItem smsItem : smsList) {
            array.add(smsItem.toJson());
        }
        JsonObject smsListJON = new JsonObject();
        smsListJON.add("SmsList", array);
        return smsListJON;
    }

    /**
     * Json? 转 List
     *
     * @param jsonObject $SmsList{$xxx{address,body,...}} 的 JsonObject
     * @return 短信的实体类列表
     */
    public static List<SmsItem> fromJson(JsonObject jsonObject) {
        List<SmsItem> smsItemList = new ArrayList<>();
        JsonArray smsListJA = jsonObject.get("SmsList").getAsJsonArray();
        for (JsonElement jsonElement : smsListJA) {
            smsItemList.add(SmsItem.fromJson(jsonElement.getAsJsonObject()));
        }
        return smsItemList;
    }

    /**
     * One SMS row: date is epoch milliseconds and type is a Telephony.Sms type code such as
     * MESSAGE_TYPE_INBOX.
     */
    public static class SmsItem {
        public String address;
        public String body;
        public long date;
        public int type;

        public SmsItem(String address, String body, long date, int type) {
            this.address = address;
            this.body = body;
            this.date = date;
            this.type = type;
        }

        public JsonObject toJson() {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("address", this.address);
            jsonObject.addProperty("body", this.body);
            jsonObject.addProperty("date", this.date);
            jsonObject.addProperty("type", this.type);
            return jsonObject;
        }

        public static SmsItem fromJson(JsonObject jsonObject) {
            return new SmsItem(
                    jsonObject.get("address").getAsString(),
                    jsonObject.get("body").getAsString(),
                    jsonObject.get("date").getAsLong(),
                    jsonObject.get("type").getAsInt()
            );
        }
    }
}
