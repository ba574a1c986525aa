/*
 * Stand-in for androidx.viewpager2.widget.ViewPager2 (the viewpager2 AAR is not served by the
 * reachable registries): a frame that shows the adapter's current page, without swiping.
 */
package androidx.viewpager2.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.viewpager2.adapter.FragmentStateAdapter;

public class ViewPager2 extends FrameLayout {
    private FragmentStateAdapter adapter;

    public ViewPager2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(FragmentStateAdapter adapter) {
        this.adapter = adapter;
        setCurrentItem(0);
    }

    public void setCurrentItem(int item) {
        adapter.showPage(getId(), item);
    }
}
