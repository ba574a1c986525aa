/*
 * Maps named message kinds to 16-bit codes and back. Codes are grouped by their high digit: 0x1xxx
 * for HEARTBEAT, 0x2xxx for the PC_ entries and 0x3xxx for the MOB_ entries. Several MOB_ codes
 * repeat the low bits of a PC_ code, such as 0x2021 and 0x3021.
 */
package com.selsatix.shalouandroid.datastruct;

public enum CommonDataType {
    /**
     * All codes are below 0x8000, so each (short) cast keeps the written value and it stays
     * positive.
     */
    NULL_DATA(                              (short) 0x0000), // 空数据
    // 心跳
    HEARTBEAT(                              (short) 0x1001), // 心跳

    PC_LOCATION_MOCK_PER_QUERY(             (short) 0x2001),
    PC_FLOAT_VIEW_PER_QUERY(                (short) 0x2002),
    PC_BACKUP_RECOVER_PER_QUERY(            (short) 0x2003),
    PC_MEDIA_IMAGES_PER_QUERY(              (short) 0x2004),
    PC_MEDIA_AUDIO_PER_QUERY(               (short) 0x2005),
    PC_LOCATION_MOCK_PER_REQUEST(           (short) 0x2011),
    PC_FLOAT_VIEW_PER_REQUEST(              (short) 0x2012),
    PC_BACKUP_RECOVER_PER_REQUEST(          (short) 0x2013),
    PC_MEDIA_IMAGES_PER_REQUEST(            (short) 0x2014),
    PC_MEDIA_AUDIO_PER_REQUEST(             (short) 0x2015),
    PC_APPLICATION_INFO_LIST_QUERY(         (short) 0x2021),
    PC_APPLICATION_ICON_QUERY(              (short) 0x2022),
    PC_PHOTO_ALBUM_INFO_LIST_QUERY(         (short) 0x2031),
    PC_PHOTO_PREVIEW_QUERY(                 (short) 0x2032),
    PC_LOCATION_UPDATE(                     (short) 0x20A1),
    PC_LOCATION_DELETE(                     (short) 0x20A2),
    PC_BACKUP_INFO_QUERY(                   (short) 0x20B1),
    PC_BACKUP_FILE_QUERY(                   (short) 0x20B2),
    PC_BACKUP_FILE_UPDATE(                  (short) 0x20B3),
    PC_MEDIA_RINGTONE_SCANNER(              (short) 0x20C1),

    MOB_LOCATION_MOCK_PER_QUERY_RESULT(     (short) 0x3001),
    MOB_FLOAT_VIEW_PER_QUERY_RESULT(        (short) 0x3002),
    MOB_BACKUP_RECOVER_PER_QUERY_RESULT(    (short) 0x3003),
    MOB_MEDIA_IMAGES_PER_QUERY_RESULT(      (short) 0x3004),
    MOB_MEDIA_AUDIO_PER_QUERY_RESULT(       (short) 0x3005),
    MOB_APPLICATION_INFO_LIST_QUERY_RESULT( (short) 0x3021),
    MOB_APPLICATION_ICON_QUERY_RESULT(      (short) 0x3022),
    MOB_PHOTO_ALBUM_INFO_LIST_QUERY_RESULT( (short) 0x3031),
    MOB_PHOTO_PREVIEW_QUERY_RESULT(         (short) 0x3032),
    MOB_BACKUP_INFO_QUERY_RESULT(           (short) 0x30B1),
    MOB_BACKUP_FILE_QUERY_RESULT(           (short) 0x30B2),
    MOB_BACKUP_FILE_UPDATE_RESULT(          (short) 0x30B3);

    private short value;

    CommonDataType(short value) {this.value = value; }

    public short getValue() { return value; }

    /**
     * Linear scan over values(); an unmatched code returns NULL_DATA, so callers cannot tell an
     * unknown code from an explicit 0x0000.
     */
    public static CommonDataType fromValue(short dataType) {
        for (CommonDataType type : values()) {
            if (type.getValue() == dataType)
                return type;
        }
        return NULL_DATA;
    }
}
