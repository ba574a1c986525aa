/*
 * One installed app as sent to the PC in JSON by Gson: package name, label, version name, APK size
 * in bytes, and the icon as a Base64 PNG string.
 */
package com.selsatix.shalouandroid.device.info;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

public class DeviceInfoApplication {
    private String appPackageName;
    private String appName;
    private String appVersion;
    private long appSize;
    private String appIcon;

    public void setAppPackageName(String appPackageName) { this.appPackageName = appPackageName; }

    public void setAppName(String appName) { this.appName = appName; }

    public void setAppVersion(String appVersion) { this.appVersion = appVersion; }

    public void setAppSize(long appSize) { this.appSize = appSize; }

    // 图标绘制为位图后转为 Base64 PNG
    public void setAppIcon(Drawable icon) {
        int width = Math.max(icon.getIntrinsicWidth(), 1);
        int height = Math.max(icon.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        icon.setBounds(0, 0, width, height);
        icon.draw(canvas);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
        this.appIcon = Base64.encodeToString(outputStream.toByteArray(), Base64.NO_WRAP);
    }
}
