/*
 * Launch screen that shows its layout and immediately starts WelcomeSignActivity without finishing
 * itself, so it stays beneath the next screen.
 */
package com.pelnolix.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.pelnolix.R;
import com.pelnolix.activitys.ad.WelcomeSignActivity;

public class StartActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        startActivity(new Intent(StartActivity.this, WelcomeSignActivity.class));
    }
}
