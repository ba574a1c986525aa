/*
 * Asks for the permissions named in the String[] extra "RequestPermissions": it lists them in a
 * CommonRequestDialog, requests them on confirm and finishes once answered; cancel finishes.
 */
package com.selsatix.shalouandroid.view.activity;

import android.app.Activity;
import android.os.Bundle;

import com.selsatix.shalouandroid.widget.CommonRequestDialog;

import java.util.Arrays;

public class RequestPermissionActivity extends Activity {
    public static final String EXTRA_PERMISSIONS = "RequestPermissions";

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
