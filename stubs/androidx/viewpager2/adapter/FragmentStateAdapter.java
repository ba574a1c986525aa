/*
 * Stand-in for androidx.viewpager2.adapter.FragmentStateAdapter (the viewpager2 AAR is not served
 * by the reachable registries): hands out one fragment per page for a ViewPager2 in the activity.
 */
package androidx.viewpager2.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

public abstract class FragmentStateAdapter {
    final FragmentActivity fragmentActivity;

    public FragmentStateAdapter(FragmentActivity fragmentActivity) {
        this.fragmentActivity = fragmentActivity;
    }

    public abstract Fragment createFragment(int position);

    public abstract int getItemCount();

    /** Puts the fragment of this page into the container view with the given id. */
    public void showPage(int containerId, int position) {
        fragmentActivity.getFragmentManager().beginTransaction()
                .replace(containerId, createFragment(position)).commit();
    }
}
