/*
 * Robolectric tests of MainActivity's privacy agreement dialog on first launch. Agreeing is
 * expected to show the main page and start the TCP service, and tapping the HTTP service button
 * then stops TCP and starts HTTP. Cancelling is expected to finish the activity without starting
 * any service.
 */
package com.selsatix.shalouandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.selsatix.shalouandroid.service.ConnectPcHttpService;
import com.selsatix.shalouandroid.service.ConnectPcTcpService;
import com.selsatix.shalouandroid.view.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before
    public void setUp() throws Exception {
        // Runs before each test so config state left by an earlier test cannot change whether the
        // agreement dialog shows.
        AppTestSupport.resetConfigManager();
    }

    @Test
    public void firstLaunchAgreeShowsPagesAndStartsTcpService() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // setup() has already run onCreate through onResume, so the agreement dialog is expected
        // to be the last one Robolectric recorded as shown.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Agree", ((TextView) dialog.findViewById(R.id.btn_confirm)).getText().toString());
        // performClick returns a primitive boolean that is autoboxed, so this assert never fails;
        // the line only performs the click.
        assertNotNull(dialog.findViewById(R.id.btn_confirm).performClick());
        // Runs tasks posted to the main looper, so work queued by the agree click finishes before
        // the page views and the started service are checked.
        ShadowLooper.idleMainLooper();

        assertNotNull(activity.findViewById(R.id.card_action_content_3));
        assertNotNull(activity.findViewById(R.id.imageView));
        // getNextStartedService pops the recorded start intents in order, so the call further down
        // sees the HTTP start and not this TCP one.
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(ConnectPcTcpService.class.getName(), service.getComponent().getClassName());

        activity.findViewById(R.id.btn_http_service).performClick();
        assertEquals(ConnectPcTcpService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        assertEquals(ConnectPcHttpService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void exitOnAgreementFinishes() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(null, shadowOf(activity).getNextStartedService());
    }
}
