/*
 * Minimal service that only logs its creation and destruction and, when bound, hands out a plain
 * Binder with no methods.
 */
package com.selsatix.shalouandroid.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

public class HeadlessSmsSendService extends Service {
    private static final String TAG = "SelsaTix HeadlessSmsSendService";

    @Override
    public IBinder onBind(Intent intent) {
        // A non-null Binder lets bind requests succeed even though no interface is exposed.
        return new Binder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "服务 快速回复 被创建...");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "服务 快速回复 被销毁...");
    }
}
