/*
 * Keeps a process-wide list of installed non-system apps (name, package, version and APK size) and
 * looks up a single app's icon on demand. queryAppList rebuilds the list from PackageManager and
 * list returns a copy for readers. Every method synchronizes on the one shared instance, so a
 * rebuild and a read do not interleave.
 */
package com.selsatix.shalouandroid.device;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;

import androidx.core.content.pm.PackageInfoCompat;

import com.selsatix.shalouandroid.device.info.DeviceInfoApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DeviceApplication {
    private static final String TAG = "SelsaTix DeviceApplication";

    // 单例
    private static final DeviceApplication INSTANCE = new DeviceApplication();
    /**
     * Shared mutable state, touched only inside synchronized methods of INSTANCE.
     */
    private List<DeviceInfoApplication> infoList = new ArrayList<>();

    private DeviceApplication() { }

    public static DeviceApplication getInstance() { return INSTANCE; }

    // 添加app
    public synchronized void append(DeviceInfoApplication info) {
        infoList.add(info);
    }

    // 清空应用列表
    public synchronized void clear() {
        infoList.clear();
    }

    public synchronized List<DeviceInfoApplication> list() {
        // Returns a snapshot copy, so callers can iterate it while another thread rebuilds the
        // list.
        return new ArrayList<>(infoList);
    }

    // 获取app图标
    public synchronized DeviceInfoApplication queryAppIcon(Context context, String packageName) {
        DeviceInfoApplication deviceInfoApplication;

        try {
            deviceInfoApplication = new DeviceInfoApplication();

            PackageManager packageManager = context.getPackageManager();
            // Throws NameNotFoundException for a package that is not installed; that exception is
            // caught below and turned into a null result.
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA);

            Drawable icon = packageInfo.applicationInfo.loadIcon(packageManager);

            deviceInfoApplication.setAppPackageName(packageName);
            deviceInfoApplication.setAppIcon(icon);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }

        return deviceInfoApplication;
    }

    // 获取app列表
    public synchronized void queryAppList(Context context) {
        PackageManager pm = context.getPackageManager();                // 获取 PackageManager 实例

        // 获取所有已安装的应用程序信息
        List<PackageInfo> packages;
        // API 33 and later use the PackageInfoFlags overload; flags 0 in both branches request no
        // extra package data.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            packages = pm.getInstalledPackages(PackageManager.PackageInfoFlags.of(0));
        } else {
            packages = pm.getInstalledPackages(0);
        }

        // Clears before refilling, so the list reflects only this scan; clear and append take the
        // same monitor already held here, which Java allows because monitors are reentrant.
        clear();

        int userAppNum = 0;
        // 获取每个应用程序的信息
        for (PackageInfo packageInfo : packages) {
            ApplicationInfo appInfo = packageInfo.applicationInfo;
            // 如果应用程序具有 FLAG_SYSTEM 标志，则表示它是系统应用程序
            if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                // 不是系统应用程序，可以上传其信息
                String appName = pm.getApplicationLabel(appInfo).toString(); // 应用程序名称
                String packageName = packageInfo.packageName;                // 应用程序包名
                String versionName = packageInfo.versionName;                // 版本
                // versionCode is only logged, not stored in the entry.
                long versionCode = PackageInfoCompat.getLongVersionCode(packageInfo);
                String apkFilePath = appInfo.sourceDir;
                File apkFile = new File(apkFilePath);
                // File.length() returns 0 when the path does not exist or cannot be read, so a
                // missing APK shows as size 0.
                long apkSizeInBytes = apkFile.length();
                // Size is logged in whole kilobytes by integer division, e.g. 5,300,000 bytes logs
                // as 5175 KB.
                Log.d(TAG, "名称："+appName + '\n' +"包名："+packageName +'\n'+"版本："+versionName +'\n'+"版本代码: ("
                        +versionCode+")\n"+"大小："+apkSizeInBytes/1024+" KB");
                userAppNum++;
                DeviceInfoApplication deviceInfoApplication = new DeviceInfoApplication();
                deviceInfoApplication.setAppPackageName(packageName);
                deviceInfoApplication.setAppName(appName);
                deviceInfoApplication.setAppVersion(versionName);
                deviceInfoApplication.setAppSize(apkSizeInBytes);
                append(deviceInfoApplication);
            }
        }
        Log.d(TAG, "用户app列表大小："+userAppNum);
    }
}
