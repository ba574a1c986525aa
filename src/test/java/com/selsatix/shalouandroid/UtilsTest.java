/*
 * Tests of the backup helpers (JSON conversion and provider writes for call logs, contacts and
 * SMS, plus reading backup files), the ringtone directory scanner, the permission dialog and the
 * floating button. Each provider test installs its own TableProvider or RefusingProvider through
 * ShadowContentResolver. Results are then read from the provider's stored rows or from each
 * writer's boolean. Media scans and window views are read back from Robolectric shadows, and files
 * are written to a per-test temporary folder or the app's files directory.
 */
package com.selsatix.shalouandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selsatix.shalouandroid.utils.BackupFileTools;
import com.selsatix.shalouandroid.utils.CallLogUtils;
import com.selsatix.shalouandroid.utils.ContactUtils;
import com.selsatix.shalouandroid.utils.DirectoryScanner;
import com.selsatix.shalouandroid.utils.SmsUtils;
import com.selsatix.shalouandroid.widget.CommonRequestDialog;
import com.selsatix.shalouandroid.widget.FloatingButton;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    /**
     * JUnit gives each test a fresh directory and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void jsonWithoutItsListOrAFieldIsRefused() {
        JsonObject empty = new JsonObject();
        // An object without the expected list makes each fromJson throw a NullPointerException
        // rather than return an empty list.
        assertThrows(NullPointerException.class, () -> CallLogUtils.fromJson(empty));
        assertThrows(NullPointerException.class, () -> ContactUtils.fromJson(empty));
        assertThrows(NullPointerException.class, () -> SmsUtils.fromJson(empty));
        // An SMS item holding only address, body and date is refused as well, so at least one
        // further field is required.
        assertThrows(NullPointerException.class, () -> SmsUtils.fromJson(
                JsonParser.parseString("{\"SmsList\":[{\"address\":\"1\",\"body\":\"x\",\"date\":1}]}").getAsJsonObject()));
        // This is a round trip: parsing and serializing again must give the identical string,
        // keeping the field names and the order contactId, name, phoneNumber.
        List<ContactUtils.ContactItem> contacts = ContactUtils.fromJson(
                JsonParser.parseString("{\"ContactList\":[{\"contactId\":4,\"name\":\"Ann\",\"phoneNumber\":\"123\"}]}").getAsJsonObject());
        assertEquals("{\"ContactList\":[{\"contactId\":4,\"name\":\"Ann\",\"phoneNumber\":\"123\"}]}", ContactUtils.toJson(contacts).toString());
    }

    @Test
    public void contactsAreReadAndWrittenAsNewLocalContacts() {
        // Both the phone query and the data inserts go through the contacts authority, so this one
        // provider serves both sides.
        TableProvider provider = TableProvider.register(ContactsContract.AUTHORITY);
        ContentValues phone = new ContentValues();
        phone.put(ContactsContract.CommonDataKinds.Phone.CONTACT_ID, 4L);
        phone.put(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, "Ann");
        phone.put(ContactsContract.CommonDataKinds.Phone.NUMBER, "123");
        // Seeded straight under Phone.CONTENT_URI. No data rows exist yet, so the provider's phone
        // join adds nothing to this query.
        provider.insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, phone);

        // readList is expected to read the seeded phone row, and writeContact to write it back as
        // a new contact and report true.
        assertTrue(ContactUtils.writeContact(context, ContactUtils.readList(context)));
        List<ContentValues> data = provider.rows(ContactsContract.Data.CONTENT_URI);
        assertEquals("Ann", data.get(0).getAsString(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME));
        assertEquals("123", data.get(1).getAsString(ContactsContract.CommonDataKinds.Phone.NUMBER));
        // 1 is the id TableProvider hands out for the first row under a URI; the phone row is
        // expected to carry that id as its raw contact.
        assertEquals(1L, (long) data.get(1).getAsLong(ContactsContract.Data.RAW_CONTACT_ID));
    }

    /** Provider that refuses every insert, as the system does for a missing permission or role. */
    public static class RefusingProvider extends TableProvider {
        /**
         * Chooses which refusal insert gives: a SecurityException when true, a null URI when
         * false.
         */
        final boolean throwing;

        RefusingProvider(boolean throwing) {
            this.throwing = throwing;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            if (throwing) throw new SecurityException("denied");
            return null;
        }
    }

    @Test
    public void refusedWritesReportFailure() {
        // The call log and contacts providers throw, while the sms provider returns null. Each
        // writer is expected to turn either refusal into false instead of letting the exception
        // escape.
        ShadowContentResolver.registerProviderInternal(CallLog.AUTHORITY, new RefusingProvider(true));
        ShadowContentResolver.registerProviderInternal("sms", new RefusingProvider(false));
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new RefusingProvider(true));
        assertFalse(CallLogUtils.writeCallLog(context, List.of(new CallLogUtils.CallLogItem("1", 1L, 1, 1))));
        assertFalse(SmsUtils.writeSms(context, List.of(new SmsUtils.SmsItem("1", "x", 1L, 1))));
        assertFalse(ContactUtils.writeContact(context, List.of(new ContactUtils.ContactItem(1, "A", "1"))));
        // An empty list means nothing to write, and it is expected to report success.
        assertTrue(SmsUtils.writeSms(context, List.of()));
    }

    @Test
    public void missingOrEmptyBackupFileReadsAsNull() throws Exception {
        // A missing file and a zero-length file both read as null, not as an exception.
        assertNull(BackupFileTools.readBackupFile(context, "none.json"));
        assertTrue(new File(context.getFilesDir(), "empty.json").createNewFile());
        assertNull(BackupFileTools.readBackupFile(context, "empty.json"));
    }

    @Test
    public void ringtoneScanFindsAudioFilesInSubfolders() throws Exception {
        // The scan is expected to ignore the case of the extension (.MP3), descend into a/b and
        // skip the .jpg file.
        File ring = folder.newFile("Ring.MP3");
        File deep = new File(folder.newFolder("a", "b"), "bell.ogg");
        assertTrue(deep.createNewFile());
        folder.newFile("cover.jpg");
        DirectoryScanner.scanDirectory(context, folder.getRoot().getPath());
        // The shadow records every path passed to a media scan; the assert compares the exact set.
        assertEquals(Set.of(ring.getAbsolutePath(), deep.getAbsolutePath()), ShadowMediaScannerConnection.getSavedPaths());

        // Clears the recorded paths so the next check sees only the second scan.
        ShadowMediaScannerConnection.reset();
        // A directory that does not exist is expected to trigger no scans and raise no exception.
        DirectoryScanner.scanDirectory(context, new File(folder.getRoot(), "missing").getPath());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().isEmpty());
    }

    @Test
    public void dialogLabelsPermissionsAndButtons() {
        CommonRequestDialog dialog = new CommonRequestDialog(context);
        // CAMERA is left out of the message, while READ_SMS and POST_NOTIFICATIONS appear by label
        // in the order given.
        dialog.showCustom(List.of(Manifest.permission.READ_SMS, "android.permission.CAMERA", Manifest.permission.POST_NOTIFICATIONS));
        assertEquals("The app needs these permissions:\nRead messages\nPost notifications", text(dialog, R.id.dialog_message));
        assertEquals("Apply now", text(dialog, R.id.btn_confirm));

        // showSpecial uses the same header, with its text as the only line.
        dialog.showSpecial("Draw over other apps");
        assertEquals("The app needs these permissions:\nDraw over other apps", text(dialog, R.id.dialog_message));

        // The title and body form resets the buttons to Cancel and Confirm, replacing the "Apply
        // now" label set above.
        dialog.showCustom("Title", "Body");
        assertEquals("Cancel", text(dialog, R.id.btn_cancel));
        assertEquals("Confirm", text(dialog, R.id.btn_confirm));
        dialog.findViewById(R.id.btn_confirm).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void floatingButtonClicksOnATapAndMovesOnADrag() {
        // Building the button is expected to add exactly one view to the window manager; the test
        // takes it as view 0.
        FloatingButton button = new FloatingButton(context, R.mipmap.ic_launcher);
        boolean[] clicked = new boolean[1];
        button.setOnClickListener(v -> clicked[0] = true);
        View view = ((ShadowWindowManagerImpl) Shadow.extract(context.getSystemService(WindowManager.class))).getViews().get(0);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
        int x = params.x;
        touch(view, MotionEvent.ACTION_DOWN, 100);
        // A down and an up at the same x count as a tap.
        touch(view, MotionEvent.ACTION_UP, 100);
        assertTrue(clicked[0]);

        clicked[0] = false;
        touch(view, MotionEvent.ACTION_DOWN, 100);
        // Moving 200 px, from x 100 to x 300, is a drag: no click fires, and the window x shifts
        // by the same 200.
        touch(view, MotionEvent.ACTION_MOVE, 300);
        touch(view, MotionEvent.ACTION_UP, 300);
        assertFalse(clicked[0]);
        // params was fetched before the drag, so this holds only if the button moves the window by
        // changing that same LayoutParams object.
        assertEquals(x + 200, params.x);
    }

    private static void touch(View view, int action, float x) {
        // The arguments are downTime, eventTime, action, x, y and metaState; y stays at 100 and
        // only x varies.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 100, 0));
    }

    private static String text(CommonRequestDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
