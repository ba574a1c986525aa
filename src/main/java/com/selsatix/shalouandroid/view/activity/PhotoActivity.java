/*
 * Lists the names of the device's photos from DevicePhoto, after asking for the photo permission
 * (READ_MEDIA_IMAGES, or READ_EXTERNAL_STORAGE before Android 13) through RequestPermissionActivity.
 */
package com.selsatix.shalouandroid.view.activity;

import android.Manifest;
import android.app.ListActivity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import com.selsatix.shalouandroid.device.DevicePhoto;
import com.selsatix.shalouandroid.device.info.DeviceInfoPhoto;

import java.util.ArrayList;
import java.util.List;

public class PhotoActivity extends ListActivity {
    private final String permission = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
            ? Manifest.permission.READ_EXTERNAL_STORAGE : Manifest.permission.READ_MEDIA_IMAGES;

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
        DevicePhoto.getInstance().queryPhotoList(this);
        List<String> names = new ArrayList<>();
        for (DeviceInfoPhoto photo : DevicePhoto.getInstance().list())
            names.add(photo.getPhotoName());
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }
}
