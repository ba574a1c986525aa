/*
 * Runs as a foreground service that, on each start command, posts a notification and builds an
 * HttpServer bound to this service. When the app may draw overlays, it also shows a
 * FloatingButton. Tapping the notification sends a broadcast to CloseReceiver, which stops the
 * service. Stopping the service runs onDestroy, which removes the button and stops the server. The
 * floatingButton and httpServer fields are shared state between creation, start and teardown, so
 * onDestroy checks both for null.
 */
package com.selsatix.shalouandroid.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.selsatix.shalouandroid.R;
import com.selsatix.shalouandroid.network.HttpServer;
import com.selsatix.shalouandroid.widget.FloatingButton;

import java.io.IOException;

public class ConnectPcHttpService extends Service {
    private static final String TAG = "SelsaTix ConnectPcHttpService";
    private static final int FORWARD_PORT = 8000;
    private static final int TIMEOUT = 10000;
    private static final int TIMEOUT_HEARTBEAT = 3000;
    private FloatingButton floatingButton = null;
    private HttpServer httpServer = null;

    /**
     * Target of the notification's PendingIntent; stopping the service here leads to onDestroy,
     * which releases the button and the server.
     */
    public static class CloseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // 通知栏被点击时关闭服务
            Log.d(TAG, "服务通知栏被点击");
            context.stopService(new Intent(context, ConnectPcHttpService.class));
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Without overlay permission, no button is created and floatingButton stays null, which is
        // why onDestroy guards it.
        if (Settings.canDrawOverlays(this)) {
            floatingButton = new FloatingButton(this, R.mipmap.ic_launcher);
        }
        Log.d(TAG, "创建");
    }

    @Override
    public void onDestroy() {
        if (floatingButton != null) floatingButton.remove();
        if (httpServer != null) httpServer.stop();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "开启指令");
        // The notification is posted before the server is built, so the service is already in the
        // foreground even if server creation throws.
        startServiceNotify();
        try {
            // On IOException the field is left unchanged and the service keeps running with only
            // the notification and the button.
            httpServer = new HttpServer(this);
        } catch (IOException e) {
            Log.e(TAG, "Http服务创建失败：" + e);
        }
        // START_STICKY asks the system to recreate the service after it is killed and call
        // onStartCommand again, possibly with a null intent.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "服务绑定");
        // Returning null means clients cannot bind; the service is used only in started mode.
        return null;
    }

    private void startServiceNotify() {
        // Notification channels exist only from API 26; creating the same channel id again on
        // later starts reuses the existing channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("ServiceChannel_1", "SelsaTixAndroid", NotificationManager.IMPORTANCE_HIGH);
            getSystemService(NotificationManager.class).createNotificationChannel(notificationChannel);
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across starts;
        // FLAG_IMMUTABLE is required when targeting Android 12 and above.
        PendingIntent closePendingIntent = PendingIntent.getBroadcast(this, 0, new Intent(this, CloseReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new NotificationCompat.Builder(this, "ServiceChannel_1")
                .setContentTitle("Service is running")
                .setContentText("Click here to close the service and app.")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(closePendingIntent)
                .setAutoCancel(true)
                .build();
        // The id must be non-zero for startForeground; the same id 1 replaces the notification on
        // each start.
        startForeground(1, notification);
    }
}
