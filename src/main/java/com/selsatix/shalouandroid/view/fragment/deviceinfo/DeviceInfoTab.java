/*
 * Pairs a tab title with the fragment shown as that tab's page.
 */
package com.selsatix.shalouandroid.view.fragment.deviceinfo;

import androidx.fragment.app.Fragment;

public class DeviceInfoTab {
    public String title;
    public Fragment fragment;

    public DeviceInfoTab(String title, Fragment fragment) {
        this.title = title;
        this.fragment = fragment;
    }
}
