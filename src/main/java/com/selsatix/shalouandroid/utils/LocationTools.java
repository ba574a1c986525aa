/*
 * Mock location for the PC: startLocation adds a GPS test provider and pushes the given position
 * to it once a second until stopLocation removes the provider again. The app must be chosen as the
 * mock location app in the developer options, which isMockLocationEnabled reports.
 */
package com.selsatix.shalouandroid.utils;

import android.app.AppOpsManager;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class LocationTools {
    private static final String TAG = "SelsaTix LocationTools";
    private static final long PUSH_PERIOD = 1000;      //重复推送间隔1秒
    private final Context context;
    private final LocationManager locationManager;
    private Timer timer = null;

    public LocationTools(Context context) {
        this.context = context;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * 是否已被选为模拟位置应用
     */
    public boolean isMockLocationEnabled() {
        AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        return appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_MOCK_LOCATION, Process.myUid(), context.getPackageName())
                == AppOpsManager.MODE_ALLOWED;
    }

    /**
     * 开始模拟位置，重复推送直到 stopLocation
     */
    @SuppressWarnings("deprecation")
    public synchronized void startLocation(double longitude, double latitude, double altitude) {
        stopLocation();
        try {
            locationManager.addTestProvider(LocationManager.GPS_PROVIDER, false, false, false, false,
                    true, true, true, Criteria.POWER_LOW, Criteria.ACCURACY_FINE);
            locationManager.setTestProviderEnabled(LocationManager.GPS_PROVIDER, true);
        } catch (SecurityException | IllegalArgumentException e) {
            Log.e(TAG, "添加模拟位置提供者失败：" + e);
            return;
        }
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Location location = new Location(LocationManager.GPS_PROVIDER);
                location.setLongitude(longitude);
                location.setLatitude(latitude);
                location.setAltitude(altitude);
                location.setAccuracy(1.0f);
                location.setTime(System.currentTimeMillis());
                location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                try {
                    locationManager.setTestProviderLocation(LocationManager.GPS_PROVIDER, location);
                } catch (SecurityException | IllegalArgumentException e) {
                    Log.e(TAG, "推送模拟位置失败：" + e);
                }
            }
        }, 0, PUSH_PERIOD);
    }

    /**
     * 停止模拟位置，未开始时什么也不做
     */
    public synchronized void stopLocation() {
        if (timer == null)
            return;
        timer.cancel();
        timer = null;
        try {
            locationManager.removeTestProvider(LocationManager.GPS_PROVIDER);
        } catch (SecurityException | IllegalArgumentException e) {
            Log.e(TAG, "移除模拟位置提供者失败：" + e);
        }
    }
}
