/*
 * Builds the profile page. Two cards open the photo and ringtone screens, and a third card shows
 * the app's own version as name and code. The version comes from the package manager entry for
 * this app's package.
 */
package com.selsatix.shalouandroid.view.fragment.main;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.card.MaterialCardView;
import com.selsatix.shalouandroid.R;
import com.selsatix.shalouandroid.view.activity.PhotoActivity;
import com.selsatix.shalouandroid.view.activity.RingtoneActivity;

public class ProfileFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        MaterialCardView btnPhoto = view.findViewById(R.id.card_button);
        btnPhoto.setOnClickListener(v -> startActivity(new Intent(getActivity(), PhotoActivity.class)));
        MaterialCardView btnRingtone = view.findViewById(R.id.card_button_2);
        btnRingtone.setOnClickListener(v -> startActivity(new Intent(getActivity(), RingtoneActivity.class)));
        PackageInfo packageInfo = null;
        try {
            // Flag 0 asks for basic package info only, and the query is for the app's own package
            // name.
            packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            int versionCode = packageInfo.versionCode;
            String versionName = packageInfo.versionName;
            TextView card_action_content = view.findViewById(R.id.card_action_content_3);
            // Shows version name 1.2 with code 12 as "1.2(12)".
            card_action_content.setText(versionName + "(" + versionCode + ")");

        } catch (PackageManager.NameNotFoundException e) {
            // A failed lookup is rethrown unchecked, which crashes the page instead of leaving the
            // text empty.
            throw new RuntimeException(e);
        }

    }
}
