/*
 * Defines an Activity whose onCreate only runs the base setup and shows no layout of its own.
 */
package com.selsatix.shalouandroid.activity;

import android.app.Activity;
import android.os.Bundle;

public class ComposeSmsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
