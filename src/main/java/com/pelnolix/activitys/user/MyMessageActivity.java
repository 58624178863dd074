/*
 * Shows the messages screen from its layout with an up button in the action bar; it holds no logic
 * of its own.
 */
package com.pelnolix.activitys.user;

import android.os.Bundle;

import com.pelnolix.R;
import com.pelnolix.activitys.BaseActivity;

public class MyMessageActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_message);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
}
