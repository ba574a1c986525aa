/*
 * Feeds a ViewPager2 with pages taken from a list of tabs, one page per list entry in list order.
 */
package com.selsatix.shalouandroid.view.fragment.deviceinfo;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.List;

public class DeviceInfoFragmentAdapter extends FragmentStateAdapter {
    private List<DeviceInfoTab> tabList;

    public DeviceInfoFragmentAdapter(@NonNull FragmentActivity fragmentActivity, List<DeviceInfoTab> tabList) {
        super(fragmentActivity);
        this.tabList = tabList;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        // Hands back the fragment already stored in the tab at this index rather than building a
        // new one.
        return this.tabList.get(position).fragment;
    }

    @Override
    public int getItemCount() {
        return this.tabList.size();
    }
}
