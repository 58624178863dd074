/*
 * Routes every exit of the welcome screen through leave, so app start and a deliberate open differ
 * in one place only. A false isOpen extra starts Navigation2Activity before finishing, and true
 * only finishes. The "more" choice instead opens PrintMoneyActivity and finishes without starting
 * navigation, whichever way the screen was opened.
 */
package com.pelnolix.activitys.ad;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.pelnolix.R;
import com.pelnolix.activitys.BaseActivity;
import com.pelnolix.activitys.Navigation2Activity;
import com.pelnolix.commonutils.models.UserId;
import com.pelnolix.commonutils.storage.UserPreferences;
import com.pelnolix.fragments.SignFragment;

/**
 * 欢迎页 + 每日签到。启动时由 StartActivity 打开：登录用户先看到 SignFragment 的签到结果，
 * 关闭后进入 Navigation2Activity；游客直接进入。带 isOpen=true 打开时（"我的"页的签到），
 * 关闭后回到打开它的页面。
 */
public class WelcomeSignActivity extends BaseActivity implements View.OnClickListener, SignFragment.SignListener {

    /**
     * true when the user opened the sign-in on purpose, false at app start.
     */
    private boolean isOpen;

    private void leave() {
        if (!isOpen) {
            startActivity(new Intent(this, Navigation2Activity.class));
        }
        finish();
    }

    @Override
    public void onSignClick() {
        leave();
    }

    @Override
    public void onMoreClick() {
        // "more" leads to the wallet page, where the sign-in income is listed
        startActivity(new Intent(this, PrintMoneyActivity.class));
        finish();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ll_welcome) {
            leave();
        }
    }

    @Override
    public void onBackPressed() {
        leave();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome_sign);
        findViewById(R.id.ll_welcome).setOnClickListener(this);
        isOpen = getIntent().getBooleanExtra("isOpen", false);

        UserId userId = UserPreferences.getObject(this, UserId.class);
        // A guest is recognized by a user id equal to the login_userid string, and a missing
        // stored user counts the same. Either way the screen leaves at once, before any dialog.
        if (userId == null || userId.userId.equals(getString(R.string.login_userid))) {
            // a guest has nothing to sign in for
            leave();
        } else if (savedInstanceState == null) {
            // Runs only on a fresh start, so a recreated activity does not add a second sign-in
            // dialog.
            new SignFragment().show(getSupportFragmentManager());
        }
    }
}
