/*
 * Holds a process-wide list of audio entries and fills it from the members of one MediaStore audio
 * playlist. queryMusicByPlaylistID reads the playlist rows in play order and replaces the list with
 * one DeviceInfoMusic per row, while list hands out a copy. All methods synchronize on the single
 * instance.
 */
package com.selsatix.shalouandroid.device;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.selsatix.shalouandroid.device.info.DeviceInfoMusic;

import java.util.ArrayList;
import java.util.List;

public class DeviceMusic {
    private static final String TAG = "SelsaTix DeviceMusic";

    // 单例
    private static final DeviceMusic INSTANCE = new DeviceMusic();
    private List<DeviceInfoMusic> infoList = new ArrayList<>();

    private DeviceMusic() { }

    public static DeviceMusic getInstance() { return INSTANCE; }

    // 添加music
    public synchronized void append(DeviceInfoMusic info) {
        infoList.add(info);
    }

    // 清空音频列表
    public synchronized void clear() {
        infoList.clear();
    }

    /**
     * Returns a copy, so readers are unaffected by later appends.
     */
    public synchronized List<DeviceInfoMusic> list() {
        return new ArrayList<>(infoList);
    }

    // 不做任何查询
    public synchronized void queryMusic(Context context) { }

    // 查询指定歌单的音乐
    public synchronized void queryMusicByPlaylistID(Context context, long playlistID) {
        // 查询内容URI
        Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistID);

        // 要查询的字段
        String[] projection = {
                MediaStore.Audio.Playlists.Members.PLAYLIST_ID,
                MediaStore.Audio.Playlists.Members.AUDIO_ID,
                MediaStore.Audio.Playlists.Members.DATA,            // 路径
                MediaStore.Audio.Playlists.Members.SIZE,            // 大小
                MediaStore.Audio.Playlists.Members.TITLE,
                MediaStore.Audio.AudioColumns.DURATION,
                MediaStore.Audio.Playlists.Members.ARTIST,
                MediaStore.Audio.Playlists.Members.DISPLAY_NAME     // 名称
        };

        // 查询排序方式
        String sortOrder = MediaStore.Audio.Playlists.Members.PLAY_ORDER;

        // Queries the members of this playlist on the "external" volume, ordered by PLAY_ORDER, so
        // the appended entries follow the playlist's own order.
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, sortOrder);

        // Cleared after the query, so a null cursor leaves an empty list.
        infoList.clear();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // 获取每个字段的值
                long musicID = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists.Members.AUDIO_ID));
                // syncID reads the same AUDIO_ID column as musicID, so both hold the same value;
                // it is only logged.
                long syncID = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists.Members.AUDIO_ID));
                String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists.Members.DATA));
                long size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists.Members.SIZE));
                String title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists.Members.TITLE));
                long duration = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DURATION));
                String artist = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists.Members.ARTIST));
                String displayName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists.Members.DISPLAY_NAME));

                Log.d("PlaylistMember", "PID=" + musicID + ", SyncID=" + syncID + ", Path=" + path + ", Size=" + size +
                        ", Title=" + title + ", Duration=" + duration + ", Artist=" + artist + ", DisplayName=" + displayName);

                DeviceInfoMusic deviceInfoMusic = new DeviceInfoMusic();
                deviceInfoMusic.setMusicID(musicID);
                deviceInfoMusic.setMusicTitle(title);
                deviceInfoMusic.setMusicArtist(artist);
                // The DISPLAY_NAME value is what goes into the album field.
                deviceInfoMusic.setMusicAlbum(displayName);
                deviceInfoMusic.setMusicDuration(duration);
                deviceInfoMusic.setMusicSize(size);
                deviceInfoMusic.setMusicPath(path);
                // Adds to infoList directly; the method already holds the instance lock that
                // append would take.
                infoList.add(deviceInfoMusic);
            }
            cursor.close();
        }

        return;
    }
}
