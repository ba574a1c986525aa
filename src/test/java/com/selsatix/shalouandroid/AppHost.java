package com.selsatix.shalouandroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.widget.TextView;

import com.selsatix.shalouandroid.view.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs the app in Robolectric as its host would (see README): builds MainActivity, starts and stops
 * the services it asks for, shows each dialog on the console and clicks the button typed in, and
 * keeps the main looper running until Ctrl-C. Not a test: surefire's patterns leave it out.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    @Test
    public void host() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        Map<String, ServiceController<? extends Service>> services = new HashMap<>();
        Dialog answered = null;
        while (true) {
            ShadowLooper.idleMainLooper();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog != answered && dialog.isShowing()) {
                answered = dialog;
                System.out.println(text(dialog, R.id.dialog_title) + "\n" + text(dialog, R.id.dialog_message));
                System.out.println("1 = " + text(dialog, R.id.btn_confirm) + ", other = " + text(dialog, R.id.btn_cancel) + ":");
                String line = console.readLine();
                dialog.findViewById("1".equals(line == null ? null : line.trim()) ? R.id.btn_confirm : R.id.btn_cancel).performClick();
                continue;
            }
            for (Intent intent; (intent = app.getNextStartedService()) != null; ) {
                String name = intent.getComponent().getClassName();
                if (!services.containsKey(name)) {
                    @SuppressWarnings("unchecked")
                    Class<? extends Service> type = (Class<? extends Service>) Class.forName(name);
                    services.put(name, Robolectric.buildService(type, intent).create());
                }
                services.get(name).withIntent(intent).startCommand(0, 1);
                System.out.println("started " + name);
            }
            for (Intent intent; (intent = app.getNextStoppedService()) != null; ) {
                ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
                if (service != null) service.destroy();
            }
            Thread.sleep(100);
        }
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
