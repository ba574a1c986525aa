/*
 * Stand-in for com.google.android.material.card.MaterialCardView (the material AAR is not served by
 * the reachable registries): a clickable FrameLayout.
 */
package com.google.android.material.card;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MaterialCardView extends FrameLayout {
    public MaterialCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }
}
