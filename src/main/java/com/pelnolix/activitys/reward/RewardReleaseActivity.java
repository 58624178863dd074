/*
 * A form screen. Tapping the release menu item checks the title, content and price, converts the
 * price to cents and posts everything through RewardApi.createReward with the saved user. A
 * loading dialog covers the request. An error leaves the form open with its text, and success
 * shows a toast and closes the screen.
 */
package com.pelnolix.activitys.reward;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import com.pelnolix.R;
import com.pelnolix.activitys.BaseActivity;
import com.pelnolix.commonutils.internetrequest.BaseRequest;
import com.pelnolix.commonutils.internetrequest.api.RewardApi;
import com.pelnolix.commonutils.models.Reward;
import com.pelnolix.commonutils.models.UserId;
import com.pelnolix.commonutils.storage.UserPreferences;
import com.pelnolix.fragments.LoadingDialogFragment;
import com.pelnolix.helpers.ErrorHandler;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

/**
 * 发布悬赏：标题、内容和赏金（元，最多两位小数）。Closes once the reward is published.
 */
public class RewardReleaseActivity extends BaseActivity {
    private EditText titleEdit;
    private EditText contentEdit;
    private EditText priceEdit;

    private RewardApi rewardService;
    private UserId user;

    private void submit() {
        String title = titleEdit.getText().toString().trim();
        String content = contentEdit.getText().toString().trim();
        // The price is not trimmed, so a leading or trailing space makes it fail the check below.
        String price = priceEdit.getText().toString();
        // The pattern needs digits before any point and at most two after it: "12", "12." and
        // "12.5" pass, while ".5" and "12.345" do not. One toast covers every failure.
        if (title.isEmpty() || content.isEmpty() || !price.matches("\\d+(\\.\\d{0,2})?")) {
            Toast.makeText(this, R.string.reward_release_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        final LoadingDialogFragment dialog = LoadingDialogFragment.show(getSupportFragmentManager());
        // Rounding matters because of floating point. "0.29" times 100 is 28.999..., which rounds
        // to 29, while a plain cast would give 28.
        rewardService.createReward(user.userId, user.token, title, content, (int) Math.round(Double.parseDouble(price) * 100))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<Reward>() {
                    // The created reward is not read; completion alone ends the screen.
                    @Override
                    public void onNext(Reward value) {

                    }

                    @Override
                    public void onError(Throwable e) {
                        dialog.dismiss();
                        ErrorHandler.handle(RewardReleaseActivity.this, e);
                    }

                    @Override
                    public void onComplete() {
                        dialog.dismiss();
                        Toast.makeText(RewardReleaseActivity.this, R.string.reward_release_success, Toast.LENGTH_SHORT).show();
                        // Closing returns to whichever screen opened the form.
                        finish();
                    }
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reward_release);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        titleEdit = (EditText) findViewById(R.id.et_title);
        contentEdit = (EditText) findViewById(R.id.et_content);
        priceEdit = (EditText) findViewById(R.id.et_price);
        user = UserPreferences.getObject(this, UserId.class);
        if (rewardService == null) rewardService = BaseRequest.retrofit.create(RewardApi.class);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The forum release menu is reused, and only its menu_release item is handled.
        getMenuInflater().inflate(R.menu.menu_bbs_release, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_release) {
            submit();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
