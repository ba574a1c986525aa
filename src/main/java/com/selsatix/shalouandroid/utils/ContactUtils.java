/*
 * Reads the phone's contact numbers into ContactItem objects and writes such items back as new
 * local contacts. It also converts lists to and from a Gson object of the form
 * {"ContactList":[{contactId,name,phoneNumber},...]}. readList pairs with toJson when exporting.
 * fromJson pairs with writeContact when restoring. Each item can also be rendered as a vCard 3.0
 * text.
 */
package com.selsatix.shalouandroid.utils;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class ContactUtils {
    private static final String TAG = "SelsaTix ContactUtils";

    /**
     * 读取手机联系人
     *
     * @return 包含 ContactItem 实体类的 List
     */
    public static List<ContactItem> readList(Context context) {
        List<ContactItem> contactsList = new ArrayList<>();
        ContentResolver contentResolver = context.getContentResolver();
        // Querying Phone rows returns one row per number, so a contact with two numbers yields two
        // ContactItems sharing one contactId.
        Cursor cursor = contentResolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{
                        // contact_id 同一个联系人的不同号码ID都一样，无论用户设置了多少号码
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                        // 用户设置的昵称
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        // 电话号码
                        ContactsContract.CommonDataKinds.Phone.NUMBER
                },
                null,
                null,
                null
        );

        // A null cursor yields an empty list.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                long contactId = cursor.getLong(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
                String name = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                String phoneNumber = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER));

                contactsList.add(new ContactItem(contactId, name, phoneNumber));
                Log.d(TAG, "读取联系人：" + contactId + "\n名称：" + name + "\n手机号：" + phoneNumber);
            }
            cursor.close();
        }
        return contactsList;
    }

    // 写入新联系人
    public static boolean writeContact(Context context, List<ContactItem> contactList) {
        ContentResolver cr = context.getContentResolver();
        // Each item gets its own batch, so one contact's failure does not roll back contacts
        // written before it. A contact read as two rows is written as two separate contacts.
        for (ContactItem item : contactList) {
            // 插入联系人
            ArrayList<ContentProviderOperation> operations = new ArrayList<>();
            // Null account type and name create a raw contact stored only on the device, not tied
            // to any sync account.
            operations.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                    .build());

            operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, item.name)
                    .build());

            operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, item.phoneNumber)
                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                    .build());

            try {
                cr.applyBatch(ContactsContract.AUTHORITY, operations);
                Log.d(TAG, "成功写入联系人：" + item.name + " - " + item.phoneNumber);
            } catch (Exception e) {
                Log.e(TAG, "写入联系人失败，异常：" + e);
                // Returns at the first failure; earlier contacts remain saved. An empty list
                // returns true.
                return false;
            }
        }
        return true;
    }

    /**
     * List? 转 Json
     * 将 list 的每个元素 $xxx{contactId,name,phoneNumber} 转为 ContactItem 实体类的 Json 后放入 $ContactList{} 内
     *
     * @param contactlist 要转换的 list
     * @return Json[$ContactList{ContactItem}, ...]
     */
    public static JsonObject toJson(List<ContactItem> contactlist) {
        // 联系人列表
        JsonArray array = new JsonArray();
        for (ContactItem contactItem : contactlist) {
            // 每一个 Json ContactItem
            JsonObject contactitemJson = contactItem.toJson();
            array.add(contactitemJson);
        }
        // 构造 ContactList 类型
        JsonObject contactlistJON = new JsonObject();
        try {
            // The key "ContactList" must match the one read in fromJson.
            contactlistJON.add("ContactList", array);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return contactlistJON;
    }

    /**
     * Json? 转 List
     * 将 list 的每个元素 $xxx{contactId,name,phoneNumber} 转为 ContactItem 实体类的 List
     *
     * @param jsonObject $ContactList{$xxx{contactId,name,phoneNumber}} 的 JsonObject
     * @return 联系人的实体类列表
     */
    public static List<ContactItem> fromJson(JsonObject jsonObject) {
        List<ContactItem> contactItemList = new ArrayList<>();

        // The object must contain a "ContactList" array; if the key is missing, get returns null
        // and getAsJsonArray throws.
        JsonElement contactlistJON = jsonObject.get("ContactList");
        JsonArray contactlistJA = contactlistJON.getAsJsonArray();
        if (contactlistJA != null) {
            for (int i = 0; i < contactlistJA.size(); i++) {
                JsonElement jsonElement = contactlistJA.get(i);
                // Each element must hold contactId, name and phoneNumber, or ContactItem.fromJson
                // throws.
                contactItemList.add(ContactItem.fromJson(jsonElement.getAsJsonObject()));
            }
        }

        return contactItemList;
    }

    // 联系人简单实体类
    public static class ContactItem {
        /**
         * Package-private fields, read directly by writeContact in this class.
         */
        long contactId;
        String name;
        String phoneNumber;

        public ContactItem(long id, String name, String phoneNumber) {
            this.contactId = id;
            this.name = name;
            this.phoneNumber = phoneNumber;
        }

        public JsonObject toJson() {
            JsonObject jsonObject = new JsonObject();
            try {
                // Key names here must match those read in fromJson.
                jsonObject.addProperty("contactId", this.contactId);
                jsonObject.addProperty("name", this.name);
                jsonObject.addProperty("phoneNumber", this.phoneNumber);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return jsonObject;
        }

        public static ContactItem fromJson(JsonObject jsonObject) {
            // Each of the three keys is required; a missing one makes get return null and the
            // accessor call throw.
            return new ContactItem(
                    jsonObject.get("contactId").getAsLong(),
                    jsonObject.get("name").getAsString(),
                    jsonObject.get("phoneNumber").getAsString()
            );
        }

        /**
         * Builds one card with FN and TEL lines joined by "\n"; contactId is not included.
         */
        public String toVCard() {
            // VCard 内容生成逻辑
            return "BEGIN:VCARD\n" +
                    "VERSION:3.0\n" + // 可根据需求选择 VCard 版本
                    "FN:" + name + "\n" + // 格式化名称
                    "TEL:" + phoneNumber + "\n" + // 电话号码
                    "END:VCARD\n";
        }
    }

}
