/*
 * Settings screen with entries for changing the password, about, scan login and logout. The stored
 * UserId is loaded before initViews because it decides which entries are shown. When the id equals
 * the login_userid string resource, the password and logout rows are hidden and get no click
 * listeners. Logout clears the cart data and stored user data, then restarts at WXEntryActivity in
 * a fresh task.
 */
package com.pelnolix.activitys.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnolix.R;
import com.pelnolix.activitys.BaseActivity;
import com.pelnolix.activitys.utils.QRScannerActivity;
import com.pelnolix.commonutils.models.UserId;
import com.pelnolix.commonutils.realm.RealmHelper;
import com.pelnolix.commonutils.storage.UserPreferences;
import com.pelnolix.services.NotificationService;
import com.pelnolix.wxapi.WXEntryActivity;

public class SettingsActivity extends BaseActivity implements View.OnClickListener {

    private LinearLayout logoutLayout;
    private LinearLayout changePasswordLayout;
    private TextView versionText;
    private ImageView aboutIcon;

    private UserId currentUser;

    public void initViews() {
        aboutIcon = (ImageView) findViewById(R.id.settings_about);
        // Reads currentUser, so onCreate must load it before calling this.
        if (currentUser.userId.equals(getString(R.string.login_userid))) {
            changePasswordLayout = (LinearLayout) findViewById(R.id.settings_line_mdf_pw);
            changePasswordLayout.setVisibility(View.GONE);
            logoutLayout = (LinearLayout) findViewById(R.id.ll_logout);
            logoutLayout.setVisibility(View.GONE);
        } else {
            changePasswordLayout = (LinearLayout) findViewById(R.id.settings_line_mdf_pw);
            changePasswordLayout.setOnClickListener(this);
            findViewById(R.id.ll_logout).setOnClickListener(this);

        }
        findViewById(R.id.ll_about).setOnClickListener(this);
        findViewById(R.id.ll_scanner_login).setOnClickListener(this);
        versionText = (TextView) findViewById(R.id.tv_version);
        // The version label shows this fixed text.
        versionText.setText("v1.7.5");
        aboutIcon.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.settings_line_mdf_pw) {
            startActivity(new Intent(this, ModifyPasswordActivity.class));
        } else if (id == R.id.ll_about) {
            startActivity(new Intent(this, AboutActivity.class));
        } else if (id == R.id.ll_logout) {
            // Local carts and saved user data are cleared before leaving, so the next screen
            // starts with no session.
            RealmHelper.clearCarts();
            UserPreferences.clearUserData(this);
            Intent intent = new Intent(this, WXEntryActivity.class);
            // NEW_TASK with CLEAR_TASK removes the existing activity stack, so back cannot return
            // to the logged-in screens.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            // NotificationService is started after the switch to the entry screen.
            startService(new Intent(this, NotificationService.class));
        } else if (id == R.id.ll_scanner_login) {
            startActivity(new Intent(this, QRScannerActivity.class));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        currentUser = UserPreferences.getObject(this, UserId.class);
        initViews();
    }
}
