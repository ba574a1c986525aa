/*
 * Shows the device info pages and asks for what backup and restore need: the contact, call log
 * and SMS permissions that PC_BACKUP_RECOVER_PER_QUERY checks, through RequestPermissionActivity,
 * and the default SMS app role.
 */
package com.selsatix.shalouandroid.view.activity;

import android.Manifest;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.selsatix.shalouandroid.R;
import com.selsatix.shalouandroid.utils.SmsRoleRequestTools;
import com.selsatix.shalouandroid.view.fragment.deviceinfo.DeviceInfoFragmentAdapter;
import com.selsatix.shalouandroid.view.fragment.deviceinfo.DeviceInfoTab;
import com.selsatix.shalouandroid.view.fragment.deviceinfo.OverviewFragment;

import java.util.ArrayList;
import java.util.List;

public class DeviceInfoActivity extends FragmentActivity {
    private static final String[] BACKUP_PERMISSIONS = {
            Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG,
            Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_info);

        List<DeviceInfoTab> tabList = new ArrayList<>();
        tabList.add(new DeviceInfoTab("Overview", new OverviewFragment()));
        ViewPager2 viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(new DeviceInfoFragmentAdapter(this, tabList));

        SmsRoleRequestTools.requestSmsRole(this);
        RequestPermissionActivity.requestMissing(this, BACKUP_PERMISSIONS);
    }
}
