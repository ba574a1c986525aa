/*
 * Lists the device's audio playlists from DevicePlaylist, after asking for the audio permission
 * (READ_MEDIA_AUDIO, or READ_EXTERNAL_STORAGE before Android 13) through RequestPermissionActivity.
 * A chosen playlist shows its entries from DeviceMusic.
 */
package com.selsatix.shalouandroid.view.activity;

import android.Manifest;
import android.app.ListActivity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.selsatix.shalouandroid.device.DeviceMusic;
import com.selsatix.shalouandroid.device.DevicePlaylist;
import com.selsatix.shalouandroid.device.info.DeviceInfoMusic;
import com.selsatix.shalouandroid.device.info.DeviceInfoPlaylist;

import java.util.ArrayList;
import java.util.List;

public class RingtoneActivity extends ListActivity {
    private final String permission = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
            ? Manifest.permission.READ_EXTERNAL_STORAGE : Manifest.permission.READ_MEDIA_AUDIO;
    private List<DeviceInfoPlaylist> playlists;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RequestPermissionActivity.requestMissing(this, permission);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
            return;
        DevicePlaylist.getInstance().queryPlaylists(this);
        playlists = DevicePlaylist.getInstance().list();
        List<String> names = new ArrayList<>();
        for (DeviceInfoPlaylist playlist : playlists)
            names.add(playlist.getName());
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }

    // 显示歌单内的歌曲
    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        DeviceInfoPlaylist playlist = playlists.get(position);
        DeviceMusic.getInstance().queryMusicByPlaylistID(this, playlist.getPid());
        List<String> titles = new ArrayList<>();
        for (DeviceInfoMusic music : DeviceMusic.getInstance().list())
            titles.add(music.getMusicTitle());
        new AlertDialog.Builder(this)
                .setTitle(playlist.getName())
                .setItems(titles.toArray(new String[0]), null)
                .show();
    }
}
