/*
 * Shows a single static page inflated from the overview layout, with no logic of its own.
 */
package com.selsatix.shalouandroid.view.fragment.deviceinfo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.selsatix.shalouandroid.R;

/**
 * 专门用于展示概览 Tab 的 Fragment。
 */
public class OverviewFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Passing false lets the fragment system attach the view to the container itself.
        return inflater.inflate(R.layout.fragment_overview, container, false);
    }
}
