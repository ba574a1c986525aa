/*
 * Holds a process-wide list of the device's audio playlists, read from MediaStore and sorted by
 * name. queryPlaylists clears the list and rebuilds it from one query, list returns a copy, and
 * all methods synchronize on the single instance.
 */
package com.selsatix.shalouandroid.device;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.selsatix.shalouandroid.device.info.DeviceInfoPlaylist;

import java.util.ArrayList;
import java.util.List;

public class DevicePlaylist {
    private static final String TAG = "SelsaTix DevicePlaylist";

    // 单例
    private static final DevicePlaylist INSTANCE = new DevicePlaylist();
    private List<DeviceInfoPlaylist> infoList = new ArrayList<>();

    private DevicePlaylist() { }

    public static DevicePlaylist getInstance() { return INSTANCE; }

    // 添加歌单
    public synchronized void append(DeviceInfoPlaylist info) {
        infoList.add(info);
    }

    // 清空歌单列表
    public synchronized void clear() {
        infoList.clear();
    }

    // 获取歌单列表
    public synchronized List<DeviceInfoPlaylist> list() {
        // A copy, so the caller's list is unaffected by a later rebuild.
        return new ArrayList<>(infoList);
    }

    // 查询歌单
    public synchronized void queryPlaylists(Context context) {
        // 查询播放列表
        Uri contentUri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
        String[] projection = new String[]{
                MediaStore.Audio.Playlists._ID,
                MediaStore.Audio.Playlists.NAME,
                MediaStore.Audio.Playlists.DATE_ADDED,
                MediaStore.Audio.Playlists.DATE_MODIFIED,
                MediaStore.Audio.Playlists.DATA         // 文件路径
        };
        // Ascending by name, so entries come back alphabetical in the order the provider compares
        // names.
        String sortOrder = MediaStore.Audio.Playlists.NAME + " ASC";

        // 查询
        Cursor cursor = context.getContentResolver().query(contentUri, projection, null, null, sortOrder);

        // Cleared after the query, so a null cursor leaves an empty list.
        infoList.clear();

        if (cursor != null) {
            while (cursor.moveToNext()) {
                // The ID is read as a string and parsed to long below; pid and syncID both receive
                // this same parsed value.
                String id = cursor.getString(
                        cursor.getColumnIndexOrThrow(
                                MediaStore.Audio.Playlists._ID
                        )
                );
                String name = cursor.getString(
                        cursor.getColumnIndexOrThrow(
                                MediaStore.Audio.Playlists.NAME
                        )
                );
                // Stored exactly as the provider returns it, in seconds, without the times-1000
                // conversion DevicePhoto applies to its dates.
                long createTime = cursor.getLong(
                        cursor.getColumnIndexOrThrow(
                                MediaStore.Audio.Playlists.DATE_ADDED
                        )
                );
                long modifyTime = cursor.getLong(
                        cursor.getColumnIndexOrThrow(
                                MediaStore.Audio.Playlists.DATE_MODIFIED
                        )
                );

                // Uses getColumnIndex instead of getColumnIndexOrThrow, so when DATA is missing it
                // gets -1 and path stays null instead of the scan failing.
                int dataIndex = cursor.getColumnIndex(MediaStore.Audio.Playlists.DATA);
                String path = null;
                if (dataIndex != -1) {
                    // DATA 列存在，可以获取歌单的文件路径
                    path = cursor.getString(dataIndex);
                }

                Log.d(TAG,
                        "播放列表 ID：" + id + "\n"
                        + "名称：" + name + "\n"
                        + "创建时间：" + createTime + "\n"
                        + "修改时间：" + modifyTime + "\n"
                        + "路径：" + path
                );

                DeviceInfoPlaylist deviceInfoPlaylist = new DeviceInfoPlaylist();
                // Long.parseLong throws NumberFormatException on non-numeric text, so this relies
                // on _ID holding an integer.
                deviceInfoPlaylist.setPid(Long.parseLong(id));
                deviceInfoPlaylist.setSyncID(Long.parseLong(id));
                deviceInfoPlaylist.setName(name);
                deviceInfoPlaylist.setCreateTime(createTime);
                deviceInfoPlaylist.setModifyTime(modifyTime);
                deviceInfoPlaylist.setPath(path);
                // Adds directly to infoList; the instance lock is already held here.
                infoList.add(deviceInfoPlaylist);
            }
            cursor.close();
        }

    }
}
