/*
 * Builds the home page: a card that opens the device info screen, and a banner image that is
 * resized to a fixed size before display. It also holds a helper that picks a power-of-two sample
 * size for decoding large bitmaps.
 */
package com.selsatix.shalouandroid.view.fragment.main;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.card.MaterialCardView;
import com.selsatix.shalouandroid.R;
import com.selsatix.shalouandroid.view.activity.DeviceInfoActivity;

public class HomeFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        MaterialCardView btnDeviceInfo = view.findViewById(R.id.card_button);
        btnDeviceInfo.setOnClickListener(v -> startActivity(new Intent(getActivity(), DeviceInfoActivity.class)));

        ImageView imageView = view.findViewById(R.id.imageView);
        // The resource is decoded at full size and then replaced by a 1080 by 310 copy, whatever
        // the source's aspect ratio.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.banner_selsatix);
        // 调整大小，适当减少像素
        int targetWidth = 1080; // 适当减小宽度
        int targetHeight = 310;
        bitmap = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true);
        imageView.setImageBitmap(bitmap);
        Log.d("HomeFragment", "image Width: " + bitmap.getWidth() + ", Height: " + bitmap.getHeight());
    }

    // 计算缩放比例的方法
    public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Expects options whose outWidth and outHeight are already filled. The sample size doubles
        // while both halved dimensions, divided by it, still meet the requested size. For a 4000
        // by 3000 image with a request of 1000 by 750 it steps through 1, 2 and 4 and returns 4.
        // An image no larger than the request gets 1.
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }
}
