/*
 * Exercises the framed TCP protocol of the PC-connection service end to end: each test starts the
 * service, connects a real socket to loopback port 8000 and exchanges CommonData frames. The read
 * helper relies on the frame layout of a header byte, a two-byte type, a two-byte big-endian
 * length, the content and a footer byte. Multi-chunk answers carry CommonFileData payloads that
 * askFile gathers into a ChunkGroup until it is complete. Robolectric shadows supply permissions,
 * roles, packages, app-ops and location, and a shared test content provider holds call log, SMS,
 * contacts and media rows. Requests that get no reply are followed by a query whose answer the
 * test waits for before checking their effects.
 */
package com.selsatix.shalouandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.role.RoleManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Process;
import android.provider.CallLog;
import android.provider.MediaStore;
import android.provider.Telephony;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selsatix.shalouandroid.datastruct.ChunkGroup;
import com.selsatix.shalouandroid.datastruct.CommonData;
import com.selsatix.shalouandroid.datastruct.CommonDataType;
import com.selsatix.shalouandroid.datastruct.CommonFileData;
import com.selsatix.shalouandroid.service.ConnectPcTcpService;
import com.selsatix.shalouandroid.view.activity.DeviceInfoActivity;
import com.selsatix.shalouandroid.view.activity.RequestPermissionActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ConnectPcTcpServiceTest {
    private Application app;
    private TableProvider provider;
    private ServiceController<ConnectPcTcpService> service;
    /**
     * The client side of the one connection each test holds; in wraps its input so that whole
     * frames can be read with readFully.
     */
    private Socket socket;
    private DataInputStream in;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        provider = TableProvider.register(CallLog.AUTHORITY, "sms", "com.android.contacts", MediaStore.AUTHORITY);
        service = Robolectric.buildService(ConnectPcTcpService.class).create().startCommand(0, 1);
        // The port may not accept connections yet when startCommand returns, so connecting is
        // retried every 100 ms; once the attempt with i at 101 fails, its IOException is rethrown,
        // which bounds the wait at about ten seconds.
        for (int i = 0; socket == null; i++) {
            try {
                socket = new Socket(InetAddress.getLoopbackAddress(), 8000);
            } catch (IOException e) {
                if (i > 100) throw e;
                Thread.sleep(100);
            }
        }
        // A ten-second read timeout turns a missing reply into a failed test instead of a hang.
        socket.setSoTimeout(10000);
        in = new DataInputStream(socket.getInputStream());
    }

    @After
    public void tearDown() throws Exception {
        // Each test ends both its connection and its service, since the next test starts a new
        // service on the same port.
        socket.close();
        service.destroy();
    }

    /**
     * Sends one frame, then blocks until the next frame arrives, which must be of the expected
     * answer type; this assumes replies come back in request order.
     */
    private CommonData ask(CommonDataType type, byte[] content, CommonDataType answer) throws IOException {
        socket.getOutputStream().write(new CommonData(type.getValue(), content).toByteArray());
        return read(answer);
    }

    private CommonData read(CommonDataType answer) throws IOException {
        byte[] head = new byte[5];
        in.readFully(head);
        // Bytes 3 and 4 of the header are the big-endian content length, and the whole frame is
        // header plus content plus a one-byte footer: a 3-byte content gives 5 + 3 + 1 = 9 bytes.
        // copyOf keeps the five header bytes already read.
        byte[] frame = Arrays.copyOf(head, 5 + ((head[3] & 0xFF) << 8 | (head[4] & 0xFF)) + 1);
        in.readFully(frame, 5, frame.length - 5);
        // fromByteArray checks the header and footer, so a misaligned read fails here; the type
        // check then catches an unexpected reply.
        CommonData data = CommonData.fromByteArray(frame);
        assertEquals(answer.getValue(), data.getDataType());
        return data;
    }

    /** Reads the CommonFileData chunks of one answer and joins them. */
    private String askFile(CommonDataType type, byte[] content, CommonDataType answer) throws IOException {
        // The first chunk tells how many chunks to expect. Each further frame is read without
        // sending anything, and ChunkGroup joins the chunks in ID order whatever order they arrive
        // in.
        ChunkGroup group = new ChunkGroup();
        CommonFileData chunk = CommonFileData.fromByteArray(ask(type, content, answer).getDataContent());
        group.setTotalChunks(chunk.getTotalChunks());
        group.addChunk(chunk.getChunkID(), chunk.getChunkData());
        while (!group.isComplete()) {
            chunk = CommonFileData.fromByteArray(read(answer).getDataContent());
            group.addChunk(chunk.getChunkID(), chunk.getChunkData());
        }
        return new String(group.assembleData(), StandardCharsets.UTF_8);
    }

    @Test
    public void heartbeatAndPermissionQueriesAnswer() throws Exception {
        // An empty heartbeat is echoed back with zero content length.
        assertEquals(0, ask(CommonDataType.HEARTBEAT, new byte[0], CommonDataType.HEARTBEAT).getDataLength());
        // stray bytes are skipped and a frame split over two writes is joined
        byte[] frame = new CommonData(CommonDataType.HEARTBEAT.getValue(), new byte[0]).toByteArray();
        // The stray bytes include an 0xAA that looks like a frame start with zero length but is
        // followed by 0x00 instead of the 0xBB footer; the service must drop it and then find the
        // real frame, whose first two bytes end this write.
        socket.getOutputStream().write(new byte[]{0x01, (byte) 0xAA, 0x7F, 0x7F, 0x00, 0x00, 0x00, frame[0], frame[1]});
        socket.getOutputStream().flush();
        // The pause gives the service time to read the partial frame on its own, so the case of a
        // frame split over two reads is really exercised.
        Thread.sleep(200);
        socket.getOutputStream().write(Arrays.copyOfRange(frame, 2, frame.length));
        assertEquals(0, read(CommonDataType.HEARTBEAT).getDataLength());
        // With nothing granted, the backup/recover permission query answers 0.
        assertEquals(0, ask(CommonDataType.PC_BACKUP_RECOVER_PER_QUERY, new byte[0],
                CommonDataType.MOB_BACKUP_RECOVER_PER_QUERY_RESULT).getDataContent()[0]);

        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG,
                Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS, Manifest.permission.READ_MEDIA_IMAGES);
        // It still answers 0 after the contact, call log, SMS and image permissions are granted,
        // and turns to 1 only once the SMS role is held as well.
        assertEquals(0, ask(CommonDataType.PC_BACKUP_RECOVER_PER_QUERY, new byte[0],
                CommonDataType.MOB_BACKUP_RECOVER_PER_QUERY_RESULT).getDataContent()[0]);
        shadowOf(app.getSystemService(RoleManager.class)).addHeldRole(RoleManager.ROLE_SMS);
        assertEquals(1, ask(CommonDataType.PC_BACKUP_RECOVER_PER_QUERY, new byte[0],
                CommonDataType.MOB_BACKUP_RECOVER_PER_QUERY_RESULT).getDataContent()[0]);
        // Image access answers 1 because READ_MEDIA_IMAGES was granted above; audio answers 0
        // because its permission never was.
        assertEquals(1, ask(CommonDataType.PC_MEDIA_IMAGES_PER_QUERY, new byte[0],
                CommonDataType.MOB_MEDIA_IMAGES_PER_QUERY_RESULT).getDataContent()[0]);
        assertEquals(0, ask(CommonDataType.PC_MEDIA_AUDIO_PER_QUERY, new byte[0],
                CommonDataType.MOB_MEDIA_AUDIO_PER_QUERY_RESULT).getDataContent()[0]);
    }

    @Test
    public void permissionRequestsOpenTheirScreens() throws Exception {
        // Request frames get no reply, so both are written without waiting and the float-view
        // query is asked after them; given in-order handling, its answer means the requests before
        // it were processed.
        socket.getOutputStream().write(new CommonData(CommonDataType.PC_BACKUP_RECOVER_PER_REQUEST.getValue(), new byte[0]).toByteArray());
        socket.getOutputStream().write(new CommonData(CommonDataType.PC_MEDIA_AUDIO_PER_REQUEST.getValue(), new byte[0]).toByteArray());
        ask(CommonDataType.PC_FLOAT_VIEW_PER_QUERY, new byte[0], CommonDataType.MOB_FLOAT_VIEW_PER_QUERY_RESULT);
        // Started activities are checked in the order Robolectric hands them out: a permission
        // screen asking for READ_MEDIA_AUDIO, then DeviceInfoActivity.
        Intent request = shadowOf(app).getNextStartedActivity();
        assertEquals(RequestPermissionActivity.class.getName(), request.getComponent().getClassName());
        assertEquals(Manifest.permission.READ_MEDIA_AUDIO, request.getStringArrayExtra("RequestPermissions")[0]);
        assertEquals(DeviceInfoActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void serviceThatCannotBindThePortEndsQuietly() throws Exception {
        // The default handler is swapped so that any exception escaping the second service's
        // threads is caught; finally restores it, so later tests keep the normal handler.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Throwable[] uncaught = new Throwable[1];
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught[0] = e);
        try {
            // The service from setUp still holds port 8000, so this one cannot bind it; the 2.5 s
            // sleep gives the attempt time to fail.
            ServiceController<ConnectPcTcpService> second = Robolectric.buildService(ConnectPcTcpService.class).create().startCommand(0, 1);
            Thread.sleep(2500);
            second.destroy();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        // The bind failure must not surface as an uncaught exception, and the first service must
        // keep answering on the socket that is already open.
        assertEquals(null, uncaught[0]);
        assertEquals(0, ask(CommonDataType.HEARTBEAT, new byte[0], CommonDataType.HEARTBEAT).getDataLength());
    }

    @Test
    public void backupIsReadAndRestoredInChunks() throws Exception {
        ContentValues call = new ContentValues();
        call.put(CallLog.Calls.NUMBER, "10086");
        call.put(CallLog.Calls.DATE, 1700000000000L);
        call.put(CallLog.Calls.DURATION, 30);
        call.put(CallLog.Calls.TYPE, CallLog.Calls.INCOMING_TYPE);
        provider.insert(CallLog.Calls.CONTENT_URI, call);
        ContentValues sms = new ContentValues();
        sms.put(Telephony.Sms.ADDRESS, "10010");
        sms.put(Telephony.Sms.BODY, "hello");
        sms.put(Telephony.Sms.DATE, 1700000001000L);
        sms.put(Telephony.Sms.TYPE, Telephony.Sms.MESSAGE_TYPE_INBOX);
        provider.insert(Telephony.Sms.CONTENT_URI, sms);

        // The info reply is three consecutive four-byte big-endian ints; with no contacts, one
        // call and one SMS inserted, they read 0, 1, 1.
        ByteBuffer counts = ByteBuffer.wrap(ask(CommonDataType.PC_BACKUP_INFO_QUERY, new byte[0],
                CommonDataType.MOB_BACKUP_INFO_QUERY_RESULT).getDataContent());
        assertEquals(0, counts.getInt());
        assertEquals(1, counts.getInt());
        assertEquals(1, counts.getInt());

        // The file answer is a JSON array whose element 0 holds CallLogList and element 2 holds
        // SmsList, matching the object keys the HTTP service uses.
        String backup = askFile(CommonDataType.PC_BACKUP_FILE_QUERY, new byte[0], CommonDataType.MOB_BACKUP_FILE_QUERY_RESULT);
        JsonArray lists = JsonParser.parseString(backup).getAsJsonArray();
        assertEquals("10086", lists.get(0).getAsJsonObject().getAsJsonArray("CallLogList").get(0).getAsJsonObject().get("number").getAsString());
        assertEquals("hello", lists.get(2).getAsJsonObject().getAsJsonArray("SmsList").get(0).getAsJsonObject().get("body").getAsString());

        byte[] bytes = backup.getBytes(StandardCharsets.UTF_8);
        // The same JSON is sent back in two chunks split at the byte midpoint, so 301 bytes gives
        // chunks of 150 and 151. Chunk sizes are cast to short, so each half must stay below 32768
        // bytes.
        int half = bytes.length / 2;
        for (int i = 0; i < 2; i++) {
            CommonFileData chunk = new CommonFileData();
            chunk.setFileName("Backup.json");
            chunk.setFileSize(bytes.length);
            chunk.setTotalChunks(2);
            chunk.setChunkID(i);
            chunk.setChunkSize((short) (i == 0 ? half : bytes.length - half));
            chunk.setChunkData(i == 0 ? Arrays.copyOfRange(bytes, 0, half) : Arrays.copyOfRange(bytes, half, bytes.length));
            socket.getOutputStream().write(new CommonData(CommonDataType.PC_BACKUP_FILE_UPDATE.getValue(), chunk.toByteArray()).toByteArray());
        }
        // Only one result frame comes back, after the second chunk completes the file; a value of
        // 1 means the restore succeeded.
        assertEquals(1, read(CommonDataType.MOB_BACKUP_FILE_UPDATE_RESULT).getDataContent()[0]);
        // Restoring inserts rows rather than matching existing ones, so the call log now holds two
        // calls and the restored SMS sits at index 1, after the original.
        assertEquals(2, provider.rows(CallLog.Calls.CONTENT_URI).size());
        assertEquals("hello", provider.rows(Telephony.Sms.CONTENT_URI).get(1).getAsString(Telephony.Sms.BODY));
    }

    @Test
    public void applicationListAndIconAreSent() throws Exception {
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = "com.example.notes";
        packageInfo.versionName = "2.1";
        packageInfo.applicationInfo = new ApplicationInfo();
        packageInfo.applicationInfo.packageName = packageInfo.packageName;
        packageInfo.applicationInfo.sourceDir = "/data/app/notes.apk";
        // A fake installed package gives the application list at least one known entry.
        shadowOf(app.getPackageManager()).installPackage(packageInfo);

        String list = askFile(CommonDataType.PC_APPLICATION_INFO_LIST_QUERY, new byte[0], CommonDataType.MOB_APPLICATION_INFO_LIST_QUERY_RESULT);
        assertTrue(list, list.contains("\"appPackageName\":\"com.example.notes\"") && list.contains("\"appVersion\":\"2.1\""));

        // The icon query's content is the package name as UTF-8 bytes. The reply echoes the name
        // and carries the icon as a string, of which only the prefix is checked.
        JsonObject icon = JsonParser.parseString(askFile(CommonDataType.PC_APPLICATION_ICON_QUERY,
                "com.example.notes".getBytes(StandardCharsets.UTF_8), CommonDataType.MOB_APPLICATION_ICON_QUERY_RESULT)).getAsJsonObject();
        assertEquals("com.example.notes", icon.get("appPackageName").getAsString());
        assertTrue(icon.get("appIcon").getAsString().startsWith("iVBOR"));
    }

    @Test
    public void photoAlbumListIsSent() throws Exception {
        ContentValues photo = new ContentValues();
        photo.put(MediaStore.Images.Media._ID, 7L);
        photo.put(MediaStore.Images.Media.DISPLAY_NAME, "beach.jpg");
        photo.put(MediaStore.Images.Media.BUCKET_ID, "42");
        photo.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, "Camera");
        // DATA is the file path; the album path in the reply is its parent directory.
        photo.put(MediaStore.Images.Media.DATA, "/sdcard/DCIM/Camera/beach.jpg");
        photo.put(MediaStore.Images.Media.DATE_ADDED, 120L);
        provider.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo);

        JsonObject first = JsonParser.parseString(askFile(CommonDataType.PC_PHOTO_ALBUM_INFO_LIST_QUERY, new byte[0],
                CommonDataType.MOB_PHOTO_ALBUM_INFO_LIST_QUERY_RESULT)).getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("beach.jpg", first.get("photoName").getAsString());
        assertEquals("/sdcard/DCIM/Camera", first.get("photoAlbumPath").getAsString());
        // DATE_ADDED is stored in seconds and reported in milliseconds, so 120 becomes 120000.
        assertEquals(120000L, first.get("photoDateAdded").getAsLong());

        // The preview query names the photo by its _ID, sent as an eight-byte big-endian long.
        JsonObject preview = JsonParser.parseString(askFile(CommonDataType.PC_PHOTO_PREVIEW_QUERY, ByteBuffer.allocate(8).putLong(7L).array(),
                CommonDataType.MOB_PHOTO_PREVIEW_QUERY_RESULT)).getAsJsonObject();
        assertEquals(7L, preview.get("photoID").getAsLong());
    }

    /** Robolectric's location service drops test-provider calls; this shadow keeps them. */
    @Implements(LocationManager.class)
    public static class TestProviderShadow extends ShadowLocationManager {
        /**
         * volatile because these may be written off the test thread while the test thread reads
         * them.
         */
        volatile Location pushed;
        volatile boolean removed;

        @Implementation
        protected void setTestProviderLocation(String provider, Location location) {
            // Only the last pushed location is kept; each later push overwrites it.
            pushed = location;
        }

        @Implementation
        protected void removeTestProvider(String provider) {
            removed = true;
        }
    }

    @Test
    @Config(shadows = TestProviderShadow.class)
    public void locationIsMockedAndRestored() throws Exception {
        TestProviderShadow locationManager = Shadow.extract(app.getSystemService(LocationManager.class));
        // nothing to stop yet, and a short position is dropped; the queue goes on
        socket.getOutputStream().write(new CommonData(CommonDataType.PC_LOCATION_DELETE.getValue(), new byte[0]).toByteArray());
        // A position is three doubles, 24 bytes, so this 8-byte content is too short to hold one.
        socket.getOutputStream().write(new CommonData(CommonDataType.PC_LOCATION_UPDATE.getValue(), new byte[8]).toByteArray());
        // With the mock-location op refused, the permission query answers 0, and the next
        // assertion checks that neither the earlier delete nor the short update reached the
        // location manager.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MOCK_LOCATION, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        assertEquals(0, ask(CommonDataType.PC_LOCATION_MOCK_PER_QUERY, new byte[0],
                CommonDataType.MOB_LOCATION_MOCK_PER_QUERY_RESULT).getDataContent()[0]);
        assertTrue(!locationManager.removed && locationManager.pushed == null);
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MOCK_LOCATION, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);

        // The doubles are packed as longitude, latitude and altitude, the order in which the
        // assertions below read them back.
        ByteBuffer position = ByteBuffer.allocate(24).putDouble(116.4).putDouble(39.9).putDouble(50.0);
        socket.getOutputStream().write(new CommonData(CommonDataType.PC_LOCATION_UPDATE.getValue(), position.array()).toByteArray());
        assertEquals(1, ask(CommonDataType.PC_LOCATION_MOCK_PER_QUERY, new byte[0],
                CommonDataType.MOB_LOCATION_MOCK_PER_QUERY_RESULT).getDataContent()[0]);
        // The test waits 300 ms before reading the pushed location, which may be set after the
        // query reply arrives.
        Thread.sleep(300);
        assertEquals(116.4, locationManager.pushed.getLongitude(), 1e-9);
        assertEquals(39.9, locationManager.pushed.getLatitude(), 1e-9);
        assertEquals(50.0, locationManager.pushed.getAltitude(), 1e-9);

        socket.getOutputStream().write(new CommonData(CommonDataType.PC_LOCATION_DELETE.getValue(), new byte[0]).toByteArray());
        // The float-view query serves as a barrier: once it is answered, the delete written before
        // it has been handled and the test provider should be gone.
        ask(CommonDataType.PC_FLOAT_VIEW_PER_QUERY, new byte[0], CommonDataType.MOB_FLOAT_VIEW_PER_QUERY_RESULT);
        assertTrue(locationManager.removed);
    }
}
