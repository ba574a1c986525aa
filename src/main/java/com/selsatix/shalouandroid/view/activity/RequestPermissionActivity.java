/*
 * Asks for the permissions named in the String[] extra "RequestPermissions": it lists them in a
 * CommonRequestDialog, requests them on confirm and finishes once answered; cancel finishes.
 */
package com.selsatix.shalouandroid.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.selsatix.shalouandroid.widget.CommonRequestDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RequestPermissionActivity extends Activity {
    public static final String EXTRA_PERMISSIONS = "RequestPermissions";

    /**
     * 为未授予的权限打开本页面
     */
    public static void requestMissing(Activity activity, String... permissions) {
        List<String> notGrantedPermissions = new ArrayList<>();
        for (String permission : permissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
                notGrantedPermissions.add(permission);
        }
        if (!notGrantedPermissions.isEmpty())
            activity.startActivity(new Intent(activity, RequestPermissionActivity.class)
                    .putExtra(EXTRA_PERMISSIONS, notGrantedPermissions.toArray(new String[0])));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] permissions = getIntent().getStringArrayExtra(EXTRA_PERMISSIONS);

        CommonRequestDialog dialog = new CommonRequestDialog(this);
        dialog.setOnDialogActionListener(new CommonRequestDialog.OnDialogActionListener() {
            @Override
            public void onConfirm() {
                requestPermissions(permissions, 0);
            }

            @Override
            public void onCancel() {
                finish();
            }
        });
        dialog.showCustom(Arrays.asList(permissions));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        finish();
    }
}
