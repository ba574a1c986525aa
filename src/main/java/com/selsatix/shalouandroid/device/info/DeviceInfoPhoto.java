/*
 * One photo as sent to the PC in JSON by Gson: MediaStore id, name, path, date added in
 * milliseconds, its album (bucket) id, name and folder, and a preview as a Base64 JPEG string.
 */
package com.selsatix.shalouandroid.device.info;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

public class DeviceInfoPhoto {
    private long photoID;
    private String photoName;
    private String photoPath;
    private long photoDateAdded;
    private String photoAlbumID;
    private String photoAlbumName;
    private String photoAlbumPath;
    private String photoPreview;

    public long getPhotoID() { return photoID; }

    public void setPhotoID(long photoID) { this.photoID = photoID; }

    public String getPhotoName() { return photoName; }

    public void setPhotoName(String photoName) { this.photoName = photoName; }

    public String getPhotoPath() { return photoPath; }

    public void setPhotoPath(String photoPath) { this.photoPath = photoPath; }

    public void setPhotoDateAdded(long photoDateAdded) { this.photoDateAdded = photoDateAdded; }

    public String getPhotoAlbumID() { return photoAlbumID; }

    public void setPhotoAlbumID(String photoAlbumID) { this.photoAlbumID = photoAlbumID; }

    public String getPhotoAlbumName() { return photoAlbumName; }

    public void setPhotoAlbumName(String photoAlbumName) { this.photoAlbumName = photoAlbumName; }

    public String getPhotoAlbumPath() { return photoAlbumPath; }

    public void setPhotoAlbumPath(String photoAlbumPath) { this.photoAlbumPath = photoAlbumPath; }

    // 缩略图转为 Base64 JPEG，没有缩略图时为 null
    public void setPhotoPreview(Bitmap preview) {
        if (preview == null) {
            this.photoPreview = null;
            return;
        }
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        preview.compress(Bitmap.CompressFormat.JPEG, 80, outputStream);
        this.photoPreview = Base64.encodeToString(outputStream.toByteArray(), Base64.NO_WRAP);
    }
}
