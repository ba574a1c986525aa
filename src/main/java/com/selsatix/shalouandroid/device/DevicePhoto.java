/*
 * Builds a process-wide list of every image in MediaStore's external collection, newest first,
 * with each image's bucket details. It also fetches a thumbnail for one image by its ID.
 * queryPhotoList replaces the list on each call, list returns a copy, and all methods synchronize
 * on the single instance.
 */
package com.selsatix.shalouandroid.device;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.selsatix.shalouandroid.device.info.DeviceInfoPhoto;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DevicePhoto {
    private static final String TAG = "SelsaTix DevicePhoto";

    // 单例
    private static final DevicePhoto INSTANCE = new DevicePhoto();
    private List<DeviceInfoPhoto> infoList = new ArrayList<>();

    private DevicePhoto() { }

    public static DevicePhoto getInstance() { return INSTANCE; }

    // 添加照片
    public synchronized void append(DeviceInfoPhoto info) {
        infoList.add(info);
    }

    // 清空照片列表
    public synchronized void clear() {
        infoList.clear();
    }

    public synchronized List<DeviceInfoPhoto> list() {
        // A copy, so callers can iterate it while another thread refills the list.
        return new ArrayList<>(infoList);
    }

    // 查询照片缩略图
    public synchronized DeviceInfoPhoto queryPhotoPreview(Context context, long photoID) {
        // Always returns an object, never null; when getThumbnail throws, the error is logged and
        // the returned object has neither ID nor preview set.
        DeviceInfoPhoto deviceInfoPhoto = new DeviceInfoPhoto();
        ContentResolver contentResolver = context.getContentResolver();
        Bitmap thumbnail;
        try {
            // MINI_KIND selects the mini thumbnail size rather than the micro one; null options
            // use default decoding.
            thumbnail = MediaStore.Images.Thumbnails.getThumbnail(contentResolver, photoID, MediaStore.Images.Thumbnails.MINI_KIND, null);
            deviceInfoPhoto.setPhotoID(photoID);
            deviceInfoPhoto.setPhotoPreview(thumbnail);
        } catch (Exception e) {
            Log.e(TAG, "查询缩略图错误: " + photoID + e);
        }
        return deviceInfoPhoto;
    }

    // 获取所有照片，按添加时间倒序
    public synchronized void queryPhotoList(Context context) {
        // 查询图像
        Uri collection;
        String[] projection;
        String sortOrder;
        collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        projection = new String[]{
                // _ID, DISPLAY_NAME
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DISPLAY_NAME,
                // BUCKET_ID, BUCKET_DISPLAY_NAME, _DATA
                MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media.DATA,
                // DATE_ADDED
                MediaStore.Images.Media.DATE_ADDED
        };
        // DATE_ADDED DESC puts the most recently added images first.
        sortOrder = MediaStore.Images.Media.DATE_ADDED + " DESC";

        Cursor cursor = context.getContentResolver().query(collection, projection, null, null, sortOrder);

        // Cleared after the query runs, so a null cursor leaves the list empty rather than stale.
        infoList.clear();

        if (cursor != null) {
            while (cursor.moveToNext()) {
                // 获取
                long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
                String name = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME));
                String albumID = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_ID));
                String album = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
                String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                long date = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED));
                // The parent directory of the file serves as the album path, e.g. "dir/x.jpg"
                // gives "dir"; a path without a parent gives null.
                String folderPath = new File(path).getParent();

                DeviceInfoPhoto deviceInfoPhoto = new DeviceInfoPhoto();

                deviceInfoPhoto.setPhotoID(id);
                deviceInfoPhoto.setPhotoName(name);
                deviceInfoPhoto.setPhotoPath(path);
                // MediaStore keeps DATE_ADDED in seconds; multiplying by 1000 gives milliseconds,
                // e.g. 120 becomes 120000.
                deviceInfoPhoto.setPhotoDateAdded(date*1000L);

                deviceInfoPhoto.setPhotoAlbumID(albumID);
                deviceInfoPhoto.setPhotoAlbumName(album);
                deviceInfoPhoto.setPhotoAlbumPath(folderPath);

                // append re-enters the monitor this method already holds, which Java's reentrant
                // monitors allow.
                append(deviceInfoPhoto);

                Log.d(TAG,
                        "相册ID: " + deviceInfoPhoto.getPhotoAlbumID() + "\n"
                        + "相册名: " + deviceInfoPhoto.getPhotoAlbumName() + "\n"
                        + "相册路径: " + deviceInfoPhoto.getPhotoAlbumPath() + "\n"
                        + "照片ID: " + deviceInfoPhoto.getPhotoID() + "\n"
                        + "照片名称: " + deviceInfoPhoto.getPhotoName() + "\n"
                        + "照片路径: " + deviceInfoPhoto.getPhotoPath()
                );
            }
            cursor.close();
        }
    }
}
