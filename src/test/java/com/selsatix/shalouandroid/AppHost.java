package com.selsatix.shalouandroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.app.role.RoleManager;
import android.content.ContextWrapper;
import android.content.Intent;
import android.provider.CallLog;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import com.selsatix.shalouandroid.view.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowRoleManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Runs the app in Robolectric as its host would (see README): opens MainActivity and each screen
 * the app starts, starts and stops the services it asks for, prints each screen and dialog on the
 * console, clicks the dialog button, the view id or back typed in, grants the permissions and role a
 * screen requests, and keeps the main looper running until Ctrl-C or until no screen is left. The
 * phone's contacts, call log, SMS and media store are an in-memory TableProvider. Not a test:
 * surefire's patterns leave it out.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    @Test
    public void host() throws Exception {
        TableProvider.register(CallLog.AUTHORITY, "sms", "com.android.contacts", MediaStore.AUTHORITY);
        RuntimeEnvironment.getApplication().startActivity(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        Map<String, ServiceController<? extends Service>> services = new HashMap<>();
        Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
        Dialog answered = null;
        Set<ShadowActivity.PermissionsRequest> granted = new HashSet<>();
        Activity shown = null;
        while (true) {
            ShadowLooper.idleMainLooper();
            Deque<Intent> opened = new ArrayDeque<>(); // handed out newest first
            for (Intent intent; (intent = app.getNextStartedActivity()) != null; ) opened.push(intent);
            for (Intent intent : opened) {
                if (RoleManager.ACTION_REQUEST_ROLE.equals(intent.getAction())) { // answered "Allow"
                    String role = intent.getStringExtra(Intent.EXTRA_ROLE_NAME);
                    ((ShadowRoleManager) Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(RoleManager.class))).addHeldRole(role);
                    System.out.println("granted role " + role);
                    continue;
                }
                if (intent.getComponent() == null) {
                    System.out.println("asked the system: " + intent.getAction());
                    continue;
                }
                String name = intent.getComponent().getClassName();
                if (!screens.isEmpty()) screens.peek().pause();
                screens.push(Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup());
                System.out.println("opened " + name);
            }
            while (!screens.isEmpty() && screens.peek().get().isFinishing()) {
                System.out.println("closed " + screens.pop().pause().stop().destroy().get().getClass().getName());
                if (!screens.isEmpty()) screens.peek().resume();
            }
            for (Intent intent; (intent = app.getNextStoppedService()) != null; ) {
                ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
                if (service != null) service.destroy();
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
            if (screens.isEmpty()) return;
            Activity top = screens.peek().get();
            if (top != shown) {
                shown = top;
                System.out.println("screen " + top.getClass().getSimpleName() + ":");
                print(top.getWindow().getDecorView());
            }
            Dialog dialog = null; // the top screen's showing dialog
            for (Dialog each : ShadowDialog.getShownDialogs())
                if (each.isShowing() && ((ContextWrapper) each.getContext()).getBaseContext() == top) dialog = each;
            if (dialog != null && dialog != answered) {
                answered = dialog;
                System.out.println(text(dialog, R.id.dialog_title) + "\n" + text(dialog, R.id.dialog_message));
                System.out.println("1 = " + text(dialog, R.id.btn_confirm) + ", other = " + text(dialog, R.id.btn_cancel) + ":");
                String line = console.readLine();
                dialog.findViewById("1".equals(line == null ? null : line.trim()) ? R.id.btn_confirm : R.id.btn_cancel).performClick();
                shown = null;
                continue;
            }
            // the phone's permission prompt, answered "Allow"
            ShadowActivity.PermissionsRequest request = shadowOf(top).getLastRequestedPermission();
            if (request != null && granted.add(request)) {
                app.grantPermissions(request.requestedPermissions);
                top.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
                System.out.println("granted " + String.join(", ", request.requestedPermissions));
                continue;
            }
            if (console.ready()) {
                String line = console.readLine().trim();
                if ("back".equals(line)) {
                    top.onBackPressed();
                    System.out.println("pressed back");
                    continue;
                }
                // a view id, after the ids of the containers that hold it when it stands in several
                View view = top.getWindow().getDecorView();
                for (String name : line.split("\\s+")) {
                    int id = top.getResources().getIdentifier(name, "id", top.getPackageName());
                    view = view == null || id == 0 ? null : view.findViewById(id);
                }
                if (view == null) {
                    System.out.println("no view '" + line + "' on " + top.getClass().getSimpleName());
                } else {
                    view.performClick();
                    System.out.println("clicked " + line);
                    shown = null;
                }
            }
            Thread.sleep(100);
        }
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Prints the visible texts of a screen and the items of its lists; "[id]" marks what can be clicked. */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        String line = view.isClickable() && view.getId() >>> 24 == 0x7f ? "[" + view.getResources().getResourceEntryName(view.getId()) + "] " : "";
        if (view instanceof TextView) line += ((TextView) view).getText();
        if (!line.isEmpty()) System.out.println("  " + line);
        if (view instanceof AdapterView) {
            Adapter items = ((AdapterView<?>) view).getAdapter();
            for (int i = 0; items != null && i < items.getCount(); i++) System.out.println("  - " + items.getItem(i));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
