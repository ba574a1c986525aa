/*
 * Tells whether this app is the default SMS app, which restoring messages needs, and asks the user
 * to make it so: through RoleManager's ROLE_SMS from Android 10, before that through the
 * ACTION_CHANGE_DEFAULT dialog.
 */
package com.selsatix.shalouandroid.utils;

import android.app.Activity;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Telephony;

public class SmsRoleRequestTools {
    public static final int REQUEST_CODE_SMS_ROLE = 1001;

    public static boolean isDefaultSmsApp(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            RoleManager roleManager = context.getSystemService(RoleManager.class);
            return roleManager != null && roleManager.isRoleHeld(RoleManager.ROLE_SMS);
        }
        return context.getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(context));
    }

    /**
     * 请求成为默认短信应用，已是默认短信应用时不请求
     */
    public static void requestSmsRole(Activity activity) {
        if (isDefaultSmsApp(activity))
            return;
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            intent = activity.getSystemService(RoleManager.class).createRequestRoleIntent(RoleManager.ROLE_SMS);
        } else {
            intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
            intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, activity.getPackageName());
        }
        activity.startActivityForResult(intent, REQUEST_CODE_SMS_ROLE);
    }
}
