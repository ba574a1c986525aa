/*
 * Runs a foreground Android service that listens on the loopback interface, port 8000, for one
 * client at a time and answers its framed binary requests. onStartCommand posts the notification
 * and starts serviceMain, which accepts a connection and then starts two threads for it.
 * readClientSocketThreadRun splits the incoming stream into frames, answers heartbeats itself and
 * puts every other frame on operatorQueue. executeOperatorQueueThreadRun takes those frames in
 * order and writes replies covering permission checks, mock location, contact, call log and SMS
 * backup and restore, and application and photo listings, cutting large payloads into
 * CommonFileData chunks and joining incoming chunks through chunkGroupProcess. The client socket,
 * its streams and the queue are fields shared by these threads; when the reader ends, it closes
 * and clears them and enqueues a HEARTBEAT so the executor returns and serviceMain can accept the
 * next client.
 */
package com.selsatix.shalouandroid.service;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selsatix.shalouandroid.R;
import com.selsatix.shalouandroid.datastruct.ChunkGroup;
import com.selsatix.shalouandroid.datastruct.CommonData;
import com.selsatix.shalouandroid.datastruct.CommonDataType;
import com.selsatix.shalouandroid.datastruct.CommonFileData;
import com.selsatix.shalouandroid.device.DeviceApplication;
import com.selsatix.shalouandroid.device.DevicePhoto;
import com.selsatix.shalouandroid.device.info.DeviceInfoApplication;
import com.selsatix.shalouandroid.device.info.DeviceInfoPhoto;
import com.selsatix.shalouandroid.utils.CallLogUtils;
import com.selsatix.shalouandroid.utils.ContactUtils;
import com.selsatix.shalouandroid.utils.DirectoryScanner;
import com.selsatix.shalouandroid.utils.LocationTools;
import com.selsatix.shalouandroid.utils.SmsRoleRequestTools;
import com.selsatix.shalouandroid.utils.SmsUtils;
import com.selsatix.shalouandroid.view.activity.DeviceInfoActivity;
import com.selsatix.shalouandroid.view.activity.PhotoActivity;
import com.selsatix.shalouandroid.view.activity.RequestPermissionActivity;
import com.selsatix.shalouandroid.widget.FloatingButton;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class ConnectPcTcpService extends Service {
    private static final String TAG = "SelsaTix ConnectPcTcpService";

    /**
     * Created in onCreate only if overlay permission was already granted at that moment, and null
     * otherwise, which is why onDestroy checks it before removing the window.
     */
    private FloatingButton floatingButton = null;

    /**
     * Bound on the loopback address, so only connections arriving on the device's own loopback
     * interface reach this port.
     */
    private static final int FORWARD_PORT = 8000;
    /**
     * Used twice: as the accept timeout in serviceMain and as the read timeout of each client
     * socket, so a client that sends nothing for 10 seconds makes the blocking read throw and its
     * connection ends.
     */
    private static final int TIMEOUT = 10000;               //超时时间10秒
    /**
     * Interval between the heartbeats that writeClientSocketThreadRun sends.
     */
    private static final int TIMEOUT_HEARTBEAT = 3000;      //心跳时间3秒
    /**
     * Created in onStartCommand, used by the executor thread for the mock location query, update
     * and removal cases, and stopped in onDestroy.
     */
    private LocationTools locationTools = null;     //模拟位置工具
    private ServerSocket serverSocket = null;  //服务端Socket
    private Thread serviceMainThread = null;
    /**
     * Loop condition of serviceMain; onDestroy clears it so the accept loop ends at its next
     * check.
     */
    private boolean serviceMainThreadFlag = false;
    /**
     * Non-null while a client is connected; serviceMain accepts a new client only after the reader
     * thread has set this back to null.
     */
    private Socket clientSocket = null;       //客户端Socket
    private DataOutputStream dataOutputStream = null;
    private DataInputStream dataInputStream = null;
    /**
     * A fresh queue is made for each accepted client; that client's reader thread fills it and its
     * executor thread drains it.
     */
    private BlockingQueue<CommonData> operatorQueue = null;     //消息队列
    /**
     * Incoming chunked transfers that are still in progress, keyed by the message type of their
     * chunks, so at most one reassembly per type exists at a time. An entry is removed as soon as
     * its data is assembled.
     */
    private Map<Short, ChunkGroup> chunkGroups = new HashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();

        //已有悬浮窗权限时创建悬浮按钮
        if (Settings.canDrawOverlays(this)) {
            floatingButton = new FloatingButton(this, R.mipmap.ic_launcher);
        }

        Log.d(TAG, "创建");
    }

    @Override
    public void onDestroy() {
        // Clearing the flag alone stops the loop only when it next checks; closing serverSocket
        // below makes a pending accept throw at once so that check is reached.
        if (serviceMainThread != null) {
            serviceMainThreadFlag = false;
        }
        if (floatingButton != null) {
            floatingButton.remove();        //移除悬浮窗
        }
        if(locationTools != null)
            locationTools.stopLocation();
        //关闭服务端和客户端
        try {
            // Closing the client socket makes the reader thread's blocking read throw, which runs
            // its cleanup, enqueues the stop signal and so ends the executor thread as well.
            if(serverSocket != null && !serverSocket.isClosed())
                serverSocket.close();
            if(clientSocket != null && !clientSocket.isClosed())
                clientSocket.close();
        } catch (IOException e) {
            Log.e(TAG, "Tcp关闭错误：" + e);
        }
        super.onDestroy();
    }

    // 当我们使用startService 方法时，执行如下方法
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "开启指令");
        //设置通知
        startServiceNotify();

        // Each start command creates a new LocationTools and a new accept thread.
        locationTools = new LocationTools(this);
        serviceMainThread = new Thread(this::serviceMain);
        serviceMainThread.start();

        // START_STICKY asks the system to recreate the service after killing it and to call
        // onStartCommand again.
        return START_STICKY;    // 返回一个特殊的一个整数，用于标识service 状态
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null gives binders no interface, so the service works only through
        // startService and its socket.
        Log.d(TAG, "服务绑定");
        // 该方法是用来绑定服务的
        return null;
    }

    /**
     * Builds and posts the foreground notification whose tap stops the service. On API 26 and
     * later a channel must exist before notifying, hence the version check; the channel id passed
     * to the builder must match the one created here.
     */
    private void startServiceNotify(){
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String id = "ServiceChannel_1"; // 自定义的ID
            String name = "SelsaTixAndroid";  // 应用的名称

            NotificationChannel channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }

        // 注册接收关闭通知的广播接收器
        Intent closeIntent = new Intent(this, CloseReceiver.class);
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later;
        // FLAG_UPDATE_CURRENT makes request code 0 reuse and update any existing matching
        // PendingIntent.
        PendingIntent closePendingIntent = PendingIntent.getBroadcast(this, 0, closeIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // 创建通知，并设置其属性
        Notification notification = new NotificationCompat.Builder(this, "ServiceChannel_1")
                .setContentTitle("Service is running")
                .setContentText("Click here to close the service and app.")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(closePendingIntent)
                .setAutoCancel(true)
                .build();

        // 启动前台服务通知
        startForeground(1, notification);
    }

    /**
     * Accept loop run on its own thread: creates the server socket, then every 2 seconds checks
     * whether a client is connected and, if not, waits up to TIMEOUT for one and starts its reader
     * and executor threads.
     */
    private void serviceMain() {
        serviceMainThreadFlag = true;

        //初始化服务端Socket
        try {
            // Backlog of 50 pending connections on loopback. If creating or binding the socket
            // fails, the thread logs and returns, and no client can connect until another start
            // command runs serviceMain again.
            serverSocket = new ServerSocket(FORWARD_PORT, 50, InetAddress.getLoopbackAddress());
            //如果10秒内没有客户端连接过来，抛出SocketTimeoutException
            serverSocket.setSoTimeout(TIMEOUT);
            Log.d(TAG, "服务端线程，服务端套接字创建成功：" + FORWARD_PORT);
        } catch (IOException e) {
            Log.e(TAG, "服务端线程，服务端套接字创建失败：" + e);
            return;
        }

        while (serviceMainThreadFlag) {
            try{
                // The pause runs on every pass, connected or not, so a new client is accepted at
                // the earliest about 2 seconds after the previous one is cleared.
                Thread.sleep(2000);
                Log.w(TAG, "service thread="+Thread.currentThread().getState() );

                //处理和客户端的连接
                if (clientSocket == null) {
                    //如果服务器socket连接客户端成功，则返回一个客户端socket对象,否则一直阻塞等待，等待的超时时间为TIMEOUT
                    clientSocket = serverSocket.accept();
                    // Reached only when accept returned within TIMEOUT; otherwise accept throws
                    // SocketTimeoutException, handled as an IOException below, and the next pass
                    // tries again.
                    Log.w(TAG, "服务端线程，已连接客户端");
                    // With this read timeout, the reader's blocking read throws if the client is
                    // silent for TIMEOUT ms, ending the connection.
                    clientSocket.setSoTimeout(TIMEOUT);

                    dataOutputStream = new DataOutputStream(clientSocket.getOutputStream());
                    dataInputStream = new DataInputStream(clientSocket.getInputStream());

                    // The queue has to exist before both threads start, since the reader puts into
                    // it and the executor captures the reference when it begins.
                    operatorQueue = new LinkedBlockingQueue<>();
                    // 读取客户端数据的线程
                    new Thread(this::readClientSocketThreadRun).start();

                    new Thread(this::executeOperatorQueueThreadRun).start();
                }
            } catch (IOException e){
                // Also reached for any other IOException here, for example when onDestroy closes
                // serverSocket during accept or stream setup fails.
                Log.e(TAG, "服务端线程，连接客户端超时。。。");
            } catch (InterruptedException e) {
                Log.e(TAG, "服务端线程，睡眠中断错误");
            }
        }
    }

    /**
     * Reads raw bytes from the client, extracts frames of the form start byte 0xAA, big-endian
     * 16-bit type, big-endian 16-bit payload length, payload, end byte 0xBB, answers HEARTBEAT
     * frames directly and queues the rest. On end of stream, read timeout or error it closes the
     * socket, signals the executor and clears the shared connection fields.
     */
    private void readClientSocketThreadRun() {
        // Holds bytes not yet consumed, so a frame split across several reads is completed when
        // the rest arrives.
        ByteArrayOutputStream bufferStream = new ByteArrayOutputStream();
        // Up to 1300 bytes are taken per read call; frames may be larger and are assembled across
        // reads.
        byte[] buffer = new byte[1300];

        // Refreshed on each heartbeat frame from the client.
        long lastHeartTime = System.currentTimeMillis();
        try{
            //客户端Socket不为空，并且客户端Socket网络处于链接成功状态
            while(clientSocket != null && !clientSocket.isClosed()){
                // This check only writes a log entry; the connection is actually ended on silence
                // by the socket read timeout, whose SocketTimeoutException leaves the loop through
                // the IOException handler.
                if(System.currentTimeMillis() - lastHeartTime > TIMEOUT){
                    Log.d(TAG, "读取客户端，心跳超时，关闭客户端");
                }

                //读取客户端的数据，如果返回-1，说明客户端断开连接
                int bytesRead = dataInputStream.read(buffer);
                // A negative count means the client closed its side; leaving the loop runs the
                // cleanup in finally.
                if (bytesRead < 0)
                    break;

                bufferStream.write(buffer, 0, bytesRead);
                // Copy of everything buffered so far, with leftover bytes from earlier reads at
                // the front.
                byte[] dataArray = bufferStream.toByteArray();

                int startIndex = 0;
                // Six bytes is the smallest possible frame: start byte, two type bytes, two length
                // bytes and the end byte around an empty payload.
                while(dataArray.length - startIndex >= 6) {
                    // 检查包头和包尾
                    if (dataArray[startIndex] != (byte) 0xAA) {
                        // Bytes before a start byte are dropped one at a time, which
                        // resynchronises the parser after stray data.
                        startIndex++;
                        continue;
                    }

                    // 确认数据类型
                    int dataType = (dataArray[startIndex + 1] & 0xFF) << 8 | (dataArray[startIndex + 2] & 0xFF);

                    // 确认数据长度
                    int dataLength = (dataArray[startIndex + 3] & 0xFF) << 8 | (dataArray[startIndex + 4] & 0xFF);

                    // Type and length are unsigned big-endian 16-bit values, so a payload holds at
                    // most 65535 bytes. Example: AA 00 01 00 03 x y z BB gives type 1, dataLength
                    // 3 and packetLength 5 + 3 + 1 = 9.
                    int packetLength = 5 + dataLength + 1;
                    // An incomplete frame leaves startIndex on its start byte, so the whole
                    // partial frame is kept for the next read.
                    if (dataArray.length - startIndex < packetLength) {
                        break; // 数据不完整，继续读取
                    }

                    // A start byte whose computed end position does not hold 0xBB is taken as a
                    // false start, and scanning resumes one byte later.
                    if (dataArray[startIndex + packetLength - 1] != (byte) 0xBB) {
                        startIndex++;
                        continue;
                    }
                    // Skips the five header bytes so startIndex points at the payload.
                    startIndex += 5;

                    byte[] dataContent = Arrays.copyOfRange(dataArray, startIndex, startIndex + dataLength);
                    // Moves past the payload and the end byte; in the 9-byte example startIndex
                    // goes from s to s + 9, the start of the next frame.
                    startIndex += dataLength + 1;

                    CommonDataType commonDataType = CommonDataType.fromValue((short) dataType);
                    switch (commonDataType) {
                        case HEARTBEAT:
                            // Heartbeats are answered here on the reader thread and never put on
                            // the queue, which lets a queued HEARTBEAT serve as the disconnect
                            // signal for the executor.
                            lastHeartTime = System.currentTimeMillis();
                            sendMessageToClient(CommonDataType.HEARTBEAT);
                            break;
                        default:
                            Log.d(TAG, "接收到PC端的报文：" + commonDataType);
                            // The LinkedBlockingQueue is created without a capacity, so put does
                            // not wait for space here.
                            operatorQueue.put(new CommonData(commonDataType.getValue(), dataContent));
                            break;
                    }
                }

                // Keeps only the unconsumed tail: with 20 buffered bytes and startIndex 9, the
                // last 11 bytes become the new buffer contents.
                bufferStream.reset();
                bufferStream.write(dataArray, startIndex, dataArray.length - startIndex);
            }
        }catch (IOException e){
            Log.e(TAG, "读取客户端异常：" + e);
        } catch (InterruptedException e) {
            Log.e(TAG, "读取客户端中断异常：" + e);
        } finally {
            // Runs on every exit from the loop, whether end of stream, timeout, I/O error or
            // interruption.
            try {
                if(clientSocket != null)
                    clientSocket.close();
            } catch (IOException ignored) {}
            // 心跳不进入队列，以心跳通知执行线程客户端已断开
            operatorQueue.offer(new CommonData(CommonDataType.HEARTBEAT.getValue(), new byte[0]));

            // Setting clientSocket to null is what lets serviceMain accept the next client; the
            // streams are cleared with it.
            clientSocket = null;
            dataInputStream = null;
            dataOutputStream = null;
        }
    }

    /**
     * Sends a HEARTBEAT every TIMEOUT_HEARTBEAT ms for as long as clientSocket is open.
     * sendMessageToClient closes the socket on a write error, which ends this loop at its next
     * check.
     */
    private void writeClientSocketThreadRun() {
        try {
            //若客户端Socket网络处于链接成功状态
            while (!clientSocket.isClosed())
            {
                sendMessageToClient(CommonDataType.HEARTBEAT);
                Thread.sleep(TIMEOUT_HEARTBEAT);
            }
        }catch(InterruptedException e){
            Log.d(TAG, "写入客户端，睡眠中断：" + e.getMessage());
        }
    }

    /**
     * Consumer of the operator queue: handles one request at a time, writing any reply straight to
     * dataOutputStream, and returns when it takes the HEARTBEAT entry that the reader enqueues on
     * disconnect.
     */
    private void executeOperatorQueueThreadRun() {
        // Keeps the reference to this connection's queue, so this thread keeps draining its own
        // queue even after serviceMain assigns a new queue for a later client.
        BlockingQueue<CommonData> queue = operatorQueue;
        // Exceptions from one request are caught inside the loop, so the next entry is still taken
        // afterwards.
        while (true) {
            try {
                // Blocks until the reader thread enqueues a frame.
                CommonData commonData = queue.take();
                CommonDataType dataType = CommonDataType.fromValue(commonData.getDataType());
                switch (dataType) {
                    case HEARTBEAT:
                        //客户端已断开
                        return;

                    case PC_LOCATION_MOCK_PER_QUERY:
                        //查询是否开启模拟位置权限，返回给PC端
                        boolean state = locationTools.isMockLocationEnabled();
                        // Every single-flag reply in this switch carries a one-byte payload, 1 for
                        // granted or enabled and 0 otherwise.
                        int queryMockLocationPer = state ? 1 : 0;
                        ByteBuffer locationMockPerResultByteBuffer = ByteBuffer.allocate(1);
                        locationMockPerResultByteBuffer.put((byte) queryMockLocationPer);
                        byte[] locationMockPerResultByte = locationMockPerResultByteBuffer.array();
                        CommonData locationMockPerResult = new CommonData(CommonDataType.MOB_LOCATION_MOCK_PER_QUERY_RESULT.getValue(), locationMockPerResultByte);
                        // CommonData.toByteArray builds the outgoing bytes; a write failure throws
                        // IOException, which is logged below while the loop goes on.
                        dataOutputStream.write(locationMockPerResult.toByteArray());
                        Log.d(TAG,"发送模拟位置权限消息：" + state);
                        break;

                    case PC_FLOAT_VIEW_PER_QUERY:
                        //查询是否开启悬浮窗权限，返回给PC端
                        boolean floatViewState = Settings.canDrawOverlays(this);
                        int queryFloatViewPer = floatViewState ? 1 : 0;
                        ByteBuffer floatViewPerResultByteBuffer = ByteBuffer.allocate(1);
                        floatViewPerResultByteBuffer.put((byte) queryFloatViewPer);
                        byte[] floatViewPerResultByte = floatViewPerResultByteBuffer.array();
                        CommonData floatViewPerResult = new CommonData(CommonDataType.MOB_FLOAT_VIEW_PER_QUERY_RESULT.getValue(), floatViewPerResultByte);
                        dataOutputStream.write(floatViewPerResult.toByteArray());
                        Log.d(TAG,"发送悬浮窗权限消息：" + floatViewState);
                        break;

                    case PC_BACKUP_RECOVER_PER_QUERY:
                        // The reply is 1 only when all six contact, call log and SMS permissions
                        // are granted and the app is also the default SMS app; any one missing
                        // gives 0.
                        List<String> permissions = new ArrayList<>();
                        permissions.add(Manifest.permission.READ_CONTACTS);
                        permissions.add(Manifest.permission.WRITE_CONTACTS);
                        permissions.add(android.Manifest.permission.READ_CALL_LOG);
                        permissions.add(android.Manifest.permission.WRITE_CALL_LOG);
                        permissions.add(android.Manifest.permission.READ_SMS);
                        permissions.add(android.Manifest.permission.SEND_SMS);
                        List<String> notGrantedPermissions = new ArrayList<>();
                        for (String per:permissions) {
                            if(ContextCompat.checkSelfPermission(this, per) != PackageManager.PERMISSION_GRANTED)
                                notGrantedPermissions.add(per);
                        }

                        int queryBackupRecoverPer = notGrantedPermissions.isEmpty() ? 1 : 0;
                        boolean isDefaultSmsApp = SmsRoleRequestTools.isDefaultSmsApp(this);
                        Log.d(TAG, "是否为默认短信应用：" + isDefaultSmsApp);
                        // Not being the default SMS app forces 0 even when every permission above
                        // is granted.
                        if (!isDefaultSmsApp) queryBackupRecoverPer = 0;
                        ByteBuffer backupRecoverPerResultByteBuffer = ByteBuffer.allocate(1);
                        backupRecoverPerResultByteBuffer.put((byte) queryBackupRecoverPer);
                        byte[] backupRecoverPerResultByte = backupRecoverPerResultByteBuffer.array();
                        CommonData backupRecoverPerResult = new CommonData(CommonDataType.MOB_BACKUP_RECOVER_PER_QUERY_RESULT.getValue(), backupRecoverPerResultByte);
                        dataOutputStream.write(backupRecoverPerResult.toByteArray());
                        Log.d(TAG,"发送备份和恢复权限消息：" + (queryBackupRecoverPer != 0));
                        break;

                    case PC_MEDIA_IMAGES_PER_QUERY:
                        List<String> photoPermissions = new ArrayList<>();
                        // Below API 33 photo access is covered by READ_EXTERNAL_STORAGE, from API
                        // 33 on by READ_MEDIA_IMAGES.
                        if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
                            photoPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                        else {
                            photoPermissions.add(Manifest.permission.READ_MEDIA_IMAGES);
                        }
                        List<String> notGrantedPhotoPermissions = new ArrayList<>();
                        for (String per:photoPermissions) {
                            if(ContextCompat.checkSelfPermission(this, per) != PackageManager.PERMISSION_GRANTED)
                                notGrantedPhotoPermissions.add(per);
                        }

                        int queryMediaImagesPer = notGrantedPhotoPermissions.isEmpty() ? 1 : 0;
                        // From API 34, the user-selected photos permission is only logged; the
                        // reply byte still depends only on the check above.
                        if(android.os.Build.VERSION.SDK_INT >=Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                            if(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED) == PackageManager.PERMISSION_GRANTED) {
                                if (queryMediaImagesPer != 0)
                                    Log.d(TAG, "已授权所有照片，但是是部分权限");
                                else
                                    Log.d(TAG, "已授权仅选择部分照片");
                            }
                        }
                        ByteBuffer mediaPerResultByteBuffer = ByteBuffer.allocate(1);
                        mediaPerResultByteBuffer.put((byte) queryMediaImagesPer);
                        byte[] mediaPerResultByte = mediaPerResultByteBuffer.array();
                        CommonData mediaPerResult = new CommonData(CommonDataType.MOB_MEDIA_IMAGES_PER_QUERY_RESULT.getValue(), mediaPerResultByte);
                        dataOutputStream.write(mediaPerResult.toByteArray());
                        Log.d(TAG,"发送媒体图片权限消息：" + (queryMediaImagesPer != 0));
                        break;

                    case PC_MEDIA_AUDIO_PER_QUERY:
                        List<String> audioPermissions = new ArrayList<>();
                        // Same API split as the photo check, with READ_MEDIA_AUDIO from API 33.
                        if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
                            audioPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                        else {
                            audioPermissions.add(Manifest.permission.READ_MEDIA_AUDIO);
                        }
                        List<String> notGrantedAudioPermissions = new ArrayList<>();
                        for (String per:audioPermissions) {
                            if(ContextCompat.checkSelfPermission(this, per) != PackageManager.PERMISSION_GRANTED)
                                notGrantedAudioPermissions.add(per);
                        }

                        int queryMediaAudioPer = notGrantedAudioPermissions.isEmpty() ? 1 : 0;
                        ByteBuffer mediaAudioPerResultByteBuffer = ByteBuffer.allocate(1);
                        mediaAudioPerResultByteBuffer.put((byte) queryMediaAudioPer);
                        byte[] mediaAudioPerResultByte = mediaAudioPerResultByteBuffer.array();
                        CommonData mediaAudioPerResult = new CommonData(CommonDataType.MOB_MEDIA_AUDIO_PER_QUERY_RESULT.getValue(), mediaAudioPerResultByte);
                        dataOutputStream.write(mediaAudioPerResult.toByteArray());
                        Log.d(TAG,"发送媒体音频权限消息：" + (queryMediaAudioPer != 0));
                        break;

                    case PC_BACKUP_RECOVER_PER_REQUEST:
                        // Request cases only open an activity and write no reply.
                        // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service
                        // context.
                        Intent deviceInfoActivity = new Intent(this, DeviceInfoActivity.class);
                        deviceInfoActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(deviceInfoActivity);
                        Log.d(TAG, "请求备份和恢复权限消息");
                        break;

                    case PC_MEDIA_IMAGES_PER_REQUEST:
                        Intent photoInfoActivity = new Intent(this, PhotoActivity.class);
                        photoInfoActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(photoInfoActivity);
                        break;

                    case PC_MEDIA_AUDIO_PER_REQUEST:
                        Intent requestPermissionActivity = new Intent(this, RequestPermissionActivity.class);
                        requestPermissionActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // Passes the permission to request under the extra key RequestPermissions,
                        // chosen by API level as in the audio query.
                        if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
                            requestPermissionActivity.putExtra("RequestPermissions", new String[]{Manifest.permission.READ_EXTERNAL_STORAGE});
                        else {
                            requestPermissionActivity.putExtra("RequestPermissions", new String[]{Manifest.permission.READ_MEDIA_AUDIO});
                        }
                        startActivity(requestPermissionActivity);
                        Log.d(TAG, "请求媒体音频权限消息");
                        break;

                    case PC_LOCATION_UPDATE:
                        try {
                            // The payload is read as three big-endian doubles, 24 bytes in all, in
                            // the order longitude, latitude, altitude. A shorter payload throws
                            // BufferUnderflowException before startLocation is reached, so the
                            // mock location is left as it was; bytes beyond 24 are ignored.
                            ByteBuffer locationBuffer = ByteBuffer.wrap(commonData.getDataContent());
                            double longitude = locationBuffer.getDouble();  //取8个字节的数据转为double
                            double latitude = locationBuffer.getDouble();  //取8个字节的数据转为double
                            double altitude = locationBuffer.getDouble();  //取8个字节的数据转为double
                            locationTools.startLocation(longitude, latitude, altitude);
                            Log.d(TAG, "接收模拟位置设置数据= 经度：" + longitude + ", 纬度：" + latitude + ", 高度：" + altitude);
                        } catch (BufferUnderflowException e) {
                            Log.e(TAG, "接收模拟位置设置数据错误=" + e);
                        }
                        break;

                    case PC_LOCATION_DELETE:    //删除模拟定位
                        // Ends the mock location that the location update case started.
                        locationTools.stopLocation();
                        Log.d(TAG, "接收模拟位置还原");
                        break;

                    case PC_BACKUP_INFO_QUERY:
                        List<ContactUtils.ContactItem> contactItemList = ContactUtils.readList(this);
                        List<CallLogUtils.CallLogItem> callLogItemList = CallLogUtils.readList(this);
                        List<SmsUtils.SmsItem> smsItemList = SmsUtils.readList(this);
                        // Twelve bytes: three big-endian ints giving the counts of contacts, call
                        // log entries and SMS, in that order.
                        ByteBuffer backupInfoResultByteBuffer = ByteBuffer.allocate(12);
                        backupInfoResultByteBuffer.putInt(contactItemList.size());
                        backupInfoResultByteBuffer.putInt(callLogItemList.size());
                        backupInfoResultByteBuffer.putInt(smsItemList.size());
                        byte[] backupInfoResultByte = backupInfoResultByteBuffer.array();
                        CommonData backupInfoResult = new CommonData(CommonDataType.MOB_BACKUP_INFO_QUERY_RESULT.getValue(), backupInfoResultByte);
                        dataOutputStream.write(backupInfoResult.toByteArray());
                        break;

                    case PC_BACKUP_FILE_QUERY:
                        List<CallLogUtils.CallLogItem> callLogItems = CallLogUtils.readList(this);
                        List<ContactUtils.ContactItem> contactItems = ContactUtils.readList(this);
                        List<SmsUtils.SmsItem> smsItems = SmsUtils.readList(this);

                        JsonObject callLogJson = CallLogUtils.toJson(callLogItems);
                        JsonObject contactJson = ContactUtils.toJson(contactItems);
                        JsonObject smsJson = SmsUtils.toJson(smsItems);

                        // The array order is call log, contacts, SMS; the restore case does not
                        // depend on this order, as it picks each object's handler by its first
                        // key.
                        JsonArray allJsonObject = new JsonArray();
                        allJsonObject.add(callLogJson);
                        allJsonObject.add(contactJson);
                        allJsonObject.add(smsJson);

                        byte[] dataByte = allJsonObject.toString().getBytes(StandardCharsets.UTF_8);
                        int dataSize = dataByte.length;
                        // With M = CommonFileData.MAX_CHUNK_SIZE and 2.5 × M bytes of data, ceil
                        // gives 3 chunks at offsets 0, M and 2M with sizes M, M and 0.5 × M.
                        int totalChunks = (int) Math.ceil((double) dataSize / CommonFileData.MAX_CHUNK_SIZE);
                        for (int i = 0; i < totalChunks; i++) {
                            int offset = i * CommonFileData.MAX_CHUNK_SIZE;
                            int size = Math.min(CommonFileData.MAX_CHUNK_SIZE, dataSize - offset);
                            CommonFileData commonFileData = new CommonFileData();
                            commonFileData.setFileName("Backup.json");
                            commonFileData.setFileSize(dataSize);
                            // Every chunk repeats the file name, total size and chunk count; the
                            // short casts require the chunk count, id and size to fit a signed
                            // 16-bit value.
                            commonFileData.setTotalChunks((short) totalChunks);
                            commonFileData.setChunkID((short) i);
                            commonFileData.setChunkSize((short) size);
                            commonFileData.setChunkData(Arrays.copyOfRange(dataByte, offset, offset + size));
                            CommonData backupFileResult = new CommonData(CommonDataType.MOB_BACKUP_FILE_QUERY_RESULT.getValue(), commonFileData.toByteArray());
                            dataOutputStream.write(backupFileResult.toByteArray());
                        }
                        break;

                    case PC_BACKUP_FILE_UPDATE:
                        // Returns null until the last missing chunk of this transfer has arrived.
                        byte[] backupFileBytes = chunkGroupProcess(commonData);
                        // 分片未接收完整时等待后续分片
                        if (backupFileBytes == null)
                            break;
                        // A JSON null literal skips the restore and sends no reply.
                        JsonElement backupFile = JsonParser.parseString(new String(backupFileBytes, StandardCharsets.UTF_8));
                        if (!backupFile.isJsonNull()) {
                            JsonArray allJsonArray = backupFile.getAsJsonArray();
                            boolean writeAllBackupFile = true;
                            for (JsonElement fileElement : allJsonArray) {
                                JsonObject fileJsonObject = fileElement.getAsJsonObject();
                                // Each object's kind comes from its first key by substring match;
                                // an object whose key matches none of the three is skipped and
                                // leaves the result unchanged.
                                String jsonType = fileJsonObject.entrySet().iterator().next().getKey();
                                Log.d(TAG, "写入备份名称：" + jsonType + " 备份内容：" + fileJsonObject);
                                if (jsonType.contains("CallLogList")) {
                                    if (!CallLogUtils.writeCallLog(this, CallLogUtils.fromJson(fileJsonObject)))
                                        writeAllBackupFile = false;
                                } else if (jsonType.contains("ContactList")) {
                                    if (!ContactUtils.writeContact(this, ContactUtils.fromJson(fileJsonObject)))
                                        writeAllBackupFile = false;
                                } else if (jsonType.contains("SmsList")) {
                                    if (!SmsUtils.writeSms(this, SmsUtils.fromJson(fileJsonObject)))
                                        writeAllBackupFile = false;
                                }
                            }
                            // The reply is 1 only when every recognised write returned true.
                            ByteBuffer writeBackupFileResultByteBuffer = ByteBuffer.allocate(1);
                            writeBackupFileResultByteBuffer.put(writeAllBackupFile ? (byte) 1 : (byte) 0);
                            byte[] writeBackupFileResultByte = writeBackupFileResultByteBuffer.array();
                            CommonData writeBackupFileResult = new CommonData(CommonDataType.MOB_BACKUP_FILE_UPDATE_RESULT.getValue(), writeBackupFileResultByte);
                            dataOutputStream.write(writeBackupFileResult.toByteArray());
                            Log.d(TAG, "发送备份更新结果：" + writeAllBackupFile);
                        }
                        break;

                    case PC_APPLICATION_INFO_LIST_QUERY:
                        // queryAppList is called on the singleton before list() reads it.
                        DeviceApplication.getInstance().queryAppList(this);
                        List<DeviceInfoApplication> appInfoList = DeviceApplication.getInstance().list();
                        String appListJson = new Gson().toJson(appInfoList);
                        byte[] appListBytes = appListJson.getBytes(StandardCharsets.UTF_8);
                        int appListSize = appListBytes.length;
                        // Same chunking as the backup file, under the application list file name.
                        int appListChunks = (int) Math.ceil((double) appListSize / CommonFileData.MAX_CHUNK_SIZE);
                        for (int i = 0; i < appListChunks; i++) {
                            int offset = i * CommonFileData.MAX_CHUNK_SIZE;
                            int size = Math.min(CommonFileData.MAX_CHUNK_SIZE, appListSize - offset);
                            CommonFileData commonFileData = new CommonFileData();
                            commonFileData.setFileName("ApplicationInfoList.json");
                            commonFileData.setFileSize(appListSize);
                            commonFileData.setTotalChunks((short) appListChunks);
                            commonFileData.setChunkID((short) i);
                            commonFileData.setChunkSize((short) size);
                            commonFileData.setChunkData(Arrays.copyOfRange(appListBytes, offset, offset + size));
                            CommonData appInfoResult = new CommonData(CommonDataType.MOB_APPLICATION_INFO_LIST_QUERY_RESULT.getValue(), commonFileData.toByteArray());
                            dataOutputStream.write(appInfoResult.toByteArray());
                        }
                        Log.d(TAG,"查询到的应用信息列表的json大小：" + appListJson.length());
                        break;

                    case PC_APPLICATION_ICON_QUERY:
                        // The payload up to getDataLength is decoded as the package name in UTF-8;
                        // an empty name sends no reply.
                        String packageName = new String(commonData.getDataContent(), 0, commonData.getDataLength(), StandardCharsets.UTF_8);
                        if (!packageName.isEmpty()) {
                            Log.d(TAG,"查询app icon的包名：" + packageName);
                            DeviceInfoApplication deviceInfoApplication = DeviceApplication.getInstance().queryAppIcon(this, packageName);
                            String appIconJson = new Gson().toJson(deviceInfoApplication);
                            byte[] appIconBytes = appIconJson.getBytes(StandardCharsets.UTF_8);
                            int appIconSize = appIconBytes.length;
                            // The JSON for one application is chunked the same way as the lists.
                            int appIconChunks = (int) Math.ceil((double) appIconSize / CommonFileData.MAX_CHUNK_SIZE);
                            for (int i = 0; i < appIconChunks; i++) {
                                int offset = i * CommonFileData.MAX_CHUNK_SIZE;
                                int size = Math.min(CommonFileData.MAX_CHUNK_SIZE, appIconSize - offset);
                                CommonFileData commonFileData = new CommonFileData();
                                commonFileData.setFileName("ApplicationIcon.json");
                                commonFileData.setFileSize(appIconSize);
                                commonFileData.setTotalChunks((short) appIconChunks);
                                commonFileData.setChunkID((short) i);
                                commonFileData.setChunkSize((short) size);
                                commonFileData.setChunkData(Arrays.copyOfRange(appIconBytes, offset, offset + size));
                                CommonData appIconResult = new CommonData(CommonDataType.MOB_APPLICATION_ICON_QUERY_RESULT.getValue(), commonFileData.toByteArray());
                                dataOutputStream.write(appIconResult.toByteArray());
                            }
                        }
                        break;

                    case PC_PHOTO_ALBUM_INFO_LIST_QUERY:
                        // queryPhotoList is called on the singleton before list() reads it, and
                        // the result is chunked like the application list.
                        DevicePhoto.getInstance().queryPhotoList(this);
                        List<DeviceInfoPhoto> photoInfoList = DevicePhoto.getInstance().list();
                        String photoListJson = new Gson().toJson(photoInfoList);
                        byte[] photoListBytes = photoListJson.getBytes(StandardCharsets.UTF_8);
                        int photoListSize = photoListBytes.length;
                        int photoListChunks = (int) Math.ceil((double) photoListSize / CommonFileData.MAX_CHUNK_SIZE);
                        for (int i = 0; i < photoListChunks; i++) {
                            int offset = i * CommonFileData.MAX_CHUNK_SIZE;
                            int size = Math.min(CommonFileData.MAX_CHUNK_SIZE, photoListSize - offset);
                            CommonFileData commonFileData = new CommonFileData();
                            commonFileData.setFileName("PhotoAlbumInfoList.json");
                            commonFileData.setFileSize(photoListSize);
                            commonFileData.setTotalChunks((short) photoListChunks);
                            commonFileData.setChunkID((short) i);
                            commonFileData.setChunkSize((short) size);
                            commonFileData.setChunkData(Arrays.copyOfRange(photoListBytes, offset, offset + size));
                            CommonData photoAlbumInfoResult = new CommonData(CommonDataType.MOB_PHOTO_ALBUM_INFO_LIST_QUERY_RESULT.getValue(), commonFileData.toByteArray());
                            dataOutputStream.write(photoAlbumInfoResult.toByteArray());
                        }
                        Log.d(TAG,"查询到的图片相册列表的json大小：" + photoListJson.length());
                        break;

                    case PC_PHOTO_PREVIEW_QUERY:
                        // Needs at least 8 bytes; the first 8 are read as a big-endian long photo
                        // id and any further bytes are ignored, while a shorter or missing payload
                        // gets no reply.
                        if (commonData.getDataContent() != null && commonData.getDataContent().length >= Long.BYTES) {
                            long photoID = ByteBuffer.wrap(commonData.getDataContent()).getLong();
                            Log.d(TAG, "照片ID:" + photoID);
                            Log.d(TAG,"查询照片缩略图的ID：" + photoID);
                            DeviceInfoPhoto deviceInfoPhoto = DevicePhoto.getInstance().queryPhotoPreview(this, photoID);
                            String photoPreviewJson = new Gson().toJson(deviceInfoPhoto);
                            byte[] photoPreviewBytes = photoPreviewJson.getBytes(StandardCharsets.UTF_8);
                            Log.d(TAG,"查询照片缩略图的大小：" + photoPreviewBytes.length);
                            int photoPreviewSize = photoPreviewBytes.length;
                            int photoPreviewChunks = (int) Math.ceil((double) photoPreviewSize / CommonFileData.MAX_CHUNK_SIZE);
                            for (int i = 0; i < photoPreviewChunks; i++) {
                                int offset = i * CommonFileData.MAX_CHUNK_SIZE;
                                int size = Math.min(CommonFileData.MAX_CHUNK_SIZE, photoPreviewSize - offset);
                                CommonFileData commonFileData = new CommonFileData();
                                commonFileData.setFileName("PhotoPreview.json");
                                commonFileData.setFileSize(photoPreviewSize);
                                commonFileData.setTotalChunks((short) photoPreviewChunks);
                                commonFileData.setChunkID((short) i);
                                commonFileData.setChunkSize((short) size);
                                commonFileData.setChunkData(Arrays.copyOfRange(photoPreviewBytes, offset, offset + size));
                                CommonData photoPreviewResult = new CommonData(CommonDataType.MOB_PHOTO_PREVIEW_QUERY_RESULT.getValue(), commonFileData.toByteArray());
                                dataOutputStream.write(photoPreviewResult.toByteArray());
                            }
                        }
                        break;

                    case PC_MEDIA_RINGTONE_SCANNER:
                        // Scans a fixed directory on shared storage and writes no reply.
                        DirectoryScanner.scanDirectory(this, "/storage/emulated/0/ShaLou/Ringtone/");
                        break;

                }
            } catch (InterruptedException e) {
                // Types without a case above fall through the switch with no action and no reply.
                Log.e(TAG,"执行操作队列线程，中断异常：" + e);
            } catch (IOException e) {
                Log.e(TAG,"执行操作队列线程，字节数组写入异常：" + e);
            } catch (NullPointerException e) {
                Log.e(TAG,"执行操作队列线程，空指针异常：" + e);
            }
        }
    }

    /**
     * Adds one incoming chunk to the ChunkGroup for its message type and returns the joined bytes
     * once the group reports completion, otherwise null. Called from the executor thread.
     */
    public byte[] chunkGroupProcess(CommonData commonData) {
        // Only the first getDataLength bytes of the content are treated as the chunk record.
        byte[] dataContent = Arrays.copyOfRange(commonData.getDataContent(), 0, commonData.getDataLength());
        Log.d(TAG, "分片处理: \n" + bytesToHexString(dataContent));

        CommonFileData commonFileData = CommonFileData.fromByteArray(dataContent);
        ChunkGroup chunkGroup = chunkGroups.get(commonData.getDataType());

        if (chunkGroup == null) {
            chunkGroup = new ChunkGroup();
            chunkGroups.put(commonData.getDataType(), chunkGroup);
        }

        // Chunk 0 starts a transfer: it discards whatever was collected for this type and sets the
        // expected number of chunks, so a transfer sent again from the start replaces a
        // half-finished one.
        if (commonFileData.getChunkID() == 0) {
            chunkGroup.reset();
            chunkGroup.setTotalChunks(commonFileData.getTotalChunks());
        }

        chunkGroup.addChunk(commonFileData.getChunkID(), commonFileData.getChunkData());
        if (chunkGroup.isComplete()) {
            byte[] assembledData = chunkGroup.assembleData();
            // Removing the finished group makes the next transfer of this type start with a new
            // entry.
            chunkGroups.remove(commonData.getDataType());
            return assembledData;
        } else {
            return null;
        }
    }

    /**
     * Writes a frame of the given type with an empty payload; only HEARTBEAT is handled, and any
     * other type returns false without writing. Returns true when the write succeeded.
     */
    public boolean sendMessageToClient(CommonDataType commonDataType) {
        //若客户端Socket网络处于链接失败状态
        if(clientSocket.isClosed())
            return false;
        try{
            switch (commonDataType) {
                case HEARTBEAT:
                    byte[] content =  new byte[0];
                    CommonData heartbeat = new CommonData(commonDataType.getValue(), content);
                    dataOutputStream.write(heartbeat.toByteArray());
                    break;
                default:
                    Log.d(TAG, "发送消息给客户端，未知的消息类型");
                    return false;
            }
            return true;
        } catch (IOException e) {
            Log.e(TAG, "发送消息给客户端，写入错误：" + e);
            // Closing after a write error makes the reader thread's read fail, so its cleanup runs
            // and the connection is torn down.
            try {
                clientSocket.close();
            } catch (IOException ex) {
                Log.e(TAG, "发送消息给客户端，客户端关闭错误：" + e);
            }
        }
        return false;
    }

    /**
     * Writes only NULL_DATA, always with an empty payload; other types return false without
     * writing. On a write error it returns false and, unlike sendMessageToClient, does not close
     * the socket.
     */
    public boolean sendDataToClient(CommonDataType commonDataType, byte[] content) {
        //若客户端Socket网络处于链接失败状态
        if(clientSocket.isClosed())
            return false;
        try{
            switch (commonDataType) {
                case NULL_DATA:
                    CommonData nullData = new CommonData(commonDataType.getValue(), new byte[0]);
                    dataOutputStream.write(nullData.toByteArray());
                    break;
                default:
                    Log.d(TAG, "发送消息给客户端，未知的消息类型");
                    return false;
            }
            return true;
        } catch (IOException e) {
            Log.e(TAG, "发送消息给客户端，写入错误：" + e);
            return false;
        }
    }

    /**
     * Formats bytes as two-digit uppercase hex, with a space after each byte and a line break
     * after every eighth; for example, bytes 0x0A and 0xFF give "0A FF ".
     */
    public static String bytesToHexString(byte[] bytes) {
        StringBuilder hexString = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            String hex = String.format("%02X", bytes[i]);
            hexString.append(hex);
            if ((i + 1) % 8 == 0) {
                hexString.append("\n");
            } else {
                hexString.append(" ");
            }
        }
        return hexString.toString();
    }

    /**
     * Target of the notification's PendingIntent; stopping the service runs onDestroy, which
     * closes the sockets and ends the accept loop.
     */
    public static class CloseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "服务通知栏被点击");
            // 当通知被点击时，关闭服务
            context.stopService(new Intent(context, ConnectPcTcpService.class));
        }
    }
}
