/*
 * Robolectric tests of the main screen's cards and of the device info, permission request, photo
 * and ringtone screens. Before each test a fresh TableProvider is registered for the media store
 * authority. The photo and ringtone tests insert their image, playlist and member rows into it
 * before building the activity, so those screens read only these rows. Screens are checked through
 * what Robolectric records: started activities, activities started for a result, and permission
 * requests. Lists are checked through the first items of their adapters.
 */
package com.selsatix.shalouandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.selsatix.shalouandroid.view.activity.DeviceInfoActivity;
import com.selsatix.shalouandroid.view.activity.MainActivity;
import com.selsatix.shalouandroid.view.activity.PhotoActivity;
import com.selsatix.shalouandroid.view.activity.RequestPermissionActivity;
import com.selsatix.shalouandroid.view.activity.RingtoneActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Replaced in setUp before each test, so rows never carry over from one test to the next.
     */
    private TableProvider provider;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetConfigManager();
        // Routes content resolver calls for media URIs to this in-memory provider.
        provider = TableProvider.register(MediaStore.AUTHORITY);
    }

    /**
     * Pops the next recorded startActivity intent and returns its target class name. Repeated
     * calls read successive starts in order; if no start was recorded, this throws a
     * NullPointerException.
     */
    private static String startedActivity(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void mainCardsOpenTheirScreensAndShowVersion() {
        // Stores privacy_agreed as true and commits it synchronously before the activity is built,
        // so this test expects no agreement dialog in front of the cards.
        RuntimeEnvironment.getApplication().getSharedPreferences("app_config", 0).edit().putBoolean("privacy_agreed", true).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("1.0(1)", ((TextView) main.findViewById(R.id.card_action_content_3)).getText().toString());
        // The home and profile containers each hold a view with the id card_button, so each button
        // is looked up inside its own container.
        main.findViewById(R.id.home_container).findViewById(R.id.card_button).performClick();
        assertEquals(DeviceInfoActivity.class.getName(), startedActivity(main));
        main.findViewById(R.id.profile_container).findViewById(R.id.card_button).performClick();
        assertEquals(PhotoActivity.class.getName(), startedActivity(main));
        main.findViewById(R.id.card_button_2).performClick();
        assertEquals(RingtoneActivity.class.getName(), startedActivity(main));
    }

    @Test
    public void deviceInfoShowsOverviewAndAsksForBackupPermissions() {
        // READ_CONTACTS and READ_SMS are granted up front, and the permission array expected below
        // contains neither of them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_SMS);
        DeviceInfoActivity activity = Robolectric.buildActivity(DeviceInfoActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // The first child of the view pager is expected to be the first page, a TextView reading
        // "Overview".
        TextView page = (TextView) ((ViewGroup) activity.findViewById(R.id.view_pager)).getChildAt(0);
        assertEquals("Overview", page.getText().toString());
        ShadowActivity started = shadowOf(activity);
        // getNextStartedActivityForResult pops in order. The first pop is expected to carry the
        // permission array in the "RequestPermissions" extra, and the second pop is the role
        // request.
        assertArrayEquals(new String[]{Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CALL_LOG,
                Manifest.permission.WRITE_CALL_LOG, Manifest.permission.SEND_SMS},
                started.getNextStartedActivityForResult().intent.getStringArrayExtra("RequestPermissions"));
        assertEquals("android.app.role.action.REQUEST_ROLE", started.getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void requestPermissionAsksForTheExtraThenFinishes() {
        // The permissions travel as a String array under "RequestPermissions"; the same intent
        // drives both activities built in this test.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RequestPermissionActivity.class)
                .putExtra("RequestPermissions", new String[]{Manifest.permission.READ_MEDIA_AUDIO});
        RequestPermissionActivity activity = Robolectric.buildActivity(RequestPermissionActivity.class, intent).setup().get();
        // The dialog message is expected to contain the readable label for READ_MEDIA_AUDIO, not
        // the raw permission name.
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message)).getText().toString().contains("Read audio"));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        assertArrayEquals(new String[]{Manifest.permission.READ_MEDIA_AUDIO}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Robolectric does not deliver a permission result on its own, so the test calls the
        // callback directly; 0 is PackageManager.PERMISSION_GRANTED.
        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.READ_MEDIA_AUDIO}, new int[]{0});
        assertTrue(activity.isFinishing());

        // Second run: cancelling must finish the activity with no permission request recorded at
        // all.
        RequestPermissionActivity cancelled = Robolectric.buildActivity(RequestPermissionActivity.class, intent).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
        assertTrue(cancelled.isFinishing());
        assertEquals(null, shadowOf(cancelled).getLastRequestedPermission());
    }

    @Test
    public void photoScreenAsksThenListsPhotos() {
        // TableProvider stores whatever keys are put, so a column the screen asks for but this row
        // lacks would come back as null.
        ContentValues photo = new ContentValues();
        photo.put(MediaStore.Images.Media._ID, 1L);
        photo.put(MediaStore.Images.Media.DISPLAY_NAME, "cat.png");
        photo.put(MediaStore.Images.Media.BUCKET_ID, "9");
        photo.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, "Pets");
        photo.put(MediaStore.Images.Media.DATA, "/sdcard/Pets/cat.png");
        photo.put(MediaStore.Images.Media.DATE_ADDED, 5L);
        // TableProvider keys rows by the exact URI string, so the screen must query
        // EXTERNAL_CONTENT_URI itself to see this row.
        provider.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo);

        ActivityController<PhotoActivity> controller = Robolectric.buildActivity(PhotoActivity.class).setup();
        // Without READ_MEDIA_IMAGES, the first setup is expected to open RequestPermissionActivity
        // for that permission instead of listing photos.
        Intent request = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(RequestPermissionActivity.class.getName(), request.getComponent().getClassName());
        assertEquals(Manifest.permission.READ_MEDIA_IMAGES, request.getStringArrayExtra("RequestPermissions")[0]);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // Pausing and resuming after the grant lets the test check that the list appears once the
        // activity resumes with the permission held.
        controller.pause().resume();
        assertEquals("cat.png", listOf(controller.get()).getAdapter().getItem(0));
    }

    /**
     * Takes the first child of android.R.id.content, so the screen's whole content view must be
     * the ListView itself.
     */
    private static ListView listOf(Activity activity) {
        return (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void ringtoneScreenListsPlaylistsAndTheirSongs() {
        // Granted before the activity is built, so the ringtone screen can read playlists without
        // asking for the permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        ContentValues playlist = new ContentValues();
        playlist.put(MediaStore.Audio.Playlists._ID, "3");
        playlist.put(MediaStore.Audio.Playlists.NAME, "Rings");
        playlist.put(MediaStore.Audio.Playlists.DATE_ADDED, 1L);
        playlist.put(MediaStore.Audio.Playlists.DATE_MODIFIED, 2L);
        provider.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, playlist);
        ContentValues song = new ContentValues();
        song.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, 11L);
        song.put(MediaStore.Audio.Playlists.Members.TITLE, "Bell");
        song.put(MediaStore.Audio.Playlists.Members.DATA, "/sdcard/Ringtones/bell.mp3");
        song.put(MediaStore.Audio.Playlists.Members.SIZE, 100L);
        song.put(MediaStore.Audio.AudioColumns.DURATION, 2000L);
        song.put(MediaStore.Audio.Playlists.Members.ARTIST, "Me");
        song.put(MediaStore.Audio.Playlists.Members.DISPLAY_NAME, "bell.mp3");
        // getContentUri("external", 3) builds the members URI for playlist 3, matching the
        // playlist _ID above. This URI is the only link between the song and its playlist, because
        // TableProvider stores rows by URI.
        provider.insert(MediaStore.Audio.Playlists.Members.getContentUri("external", 3), song);

        RingtoneActivity activity = Robolectric.buildActivity(RingtoneActivity.class).setup().get();
        ListView list = listOf(activity);
        assertEquals("Rings", list.getAdapter().getItem(0));
        shadowOf(list).performItemClick(0);
        // The item is clicked twice, and the count check below still expects a single song, so
        // opening the playlist again must not duplicate its entries.
        shadowOf(list).performItemClick(0);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Bell", dialog.getListView().getAdapter().getItem(0));
        // A count of 1 matches the single member row inserted for playlist 3.
        assertEquals(1, dialog.getListView().getAdapter().getCount());
    }
}
