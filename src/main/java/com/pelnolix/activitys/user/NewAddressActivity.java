/*
 * Inflates the new-address layout and nothing more; no input handling or requests take place here.
 */
package com.pelnolix.activitys.user;

import android.os.Bundle;

import com.pelnolix.R;
import com.pelnolix.activitys.BaseActivity;

public class NewAddressActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_address);
    }
}
