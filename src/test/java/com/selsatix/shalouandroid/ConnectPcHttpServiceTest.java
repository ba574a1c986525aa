/*
 * Runs the HTTP backup service under Robolectric and drives it with real HTTP requests to loopback
 * port 8000. A test content provider stands in for the call log, SMS and contacts stores. Each
 * test starts a fresh service and destroys it afterwards. The call helper returns the status and
 * body as one string, so each assertion can slice out the part it checks.
 */
package com.selsatix.shalouandroid;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.provider.CallLog;
import android.provider.Telephony;

import com.selsatix.shalouandroid.service.ConnectPcHttpService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class ConnectPcHttpServiceTest {
    private TableProvider provider;
    private ServiceController<ConnectPcHttpService> service;

    @Before
    public void setUp() {
        provider = TableProvider.register(CallLog.AUTHORITY, "sms", "com.android.contacts");
        service = Robolectric.buildService(ConnectPcHttpService.class).create().startCommand(0, 1);
    }

    @After
    public void tearDown() {
        service.destroy();
    }

    private static String call(String method, String path, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:8000" + path).openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // HttpURLConnection throws from getInputStream for status 400 and above, so error replies
        // are read from the error stream instead; the second getResponseCode call reuses the
        // response already received.
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        // The result looks like "200 {...}": the first three characters are the status and the
        // body starts at index 4.
        return connection.getResponseCode() + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void backupDownloadsAndUploadsBack() throws Exception {
        ContentValues call = new ContentValues();
        call.put(CallLog.Calls.NUMBER, "10086");
        call.put(CallLog.Calls.DATE, 1700000000000L);
        call.put(CallLog.Calls.DURATION, 30);
        call.put(CallLog.Calls.TYPE, CallLog.Calls.OUTGOING_TYPE);
        provider.insert(CallLog.Calls.CONTENT_URI, call);

        String download = call("GET", "/backup", null);
        assertEquals("200", download.substring(0, 3));
        JSONObject backup = new JSONObject(download.substring(4));
        // The backup is a JSON object keyed by string indices; key "0" holds CallLogList and key
        // "2" holds SmsList.
        assertEquals("10086", backup.getJSONObject("0").getJSONArray("CallLogList").getJSONObject(0).getString("number"));
        // The provider starts with no SMS rows, so this list is empty until the test appends one.
        assertEquals(0, backup.getJSONObject("2").getJSONArray("SmsList").length());

        // Appending an SMS to the downloaded document and posting it back checks restore on data
        // the service produced itself.
        backup.getJSONObject("2").getJSONArray("SmsList").put(new JSONObject()
                .put("address", "10010").put("body", "hi").put("date", 1L).put("type", Telephony.Sms.MESSAGE_TYPE_SENT));
        // A successful restore answers 200 with the body true.
        assertEquals("200 true", call("POST", "/backup", backup.toString()));
        // The restore inserts the call again rather than matching the existing row, so one call
        // becomes two.
        assertEquals(2, provider.rows(CallLog.Calls.CONTENT_URI).size());
        assertEquals("hi", provider.rows(Telephony.Sms.CONTENT_URI).get(0).getAsString(Telephony.Sms.BODY));
    }

    @Test
    public void badRequestsAreRefused() throws Exception {
        // Each kind of failure has its own status: 400 for a body that is not JSON, 404 for an
        // unknown path, and 500 for an SMS entry that carries only an address.
        assertEquals("400", call("POST", "/backup", "not json").substring(0, 3));
        assertEquals("404", call("GET", "/other", null).substring(0, 3));
        assertEquals("500", call("POST", "/backup", "{\"0\":{\"SmsList\":[{\"address\":\"1\"}]}}").substring(0, 3));
    }
}
