/*
 * Collects a payment account name and number and sends them to updateUserInfo as a JSON string of
 * two fields. The returned profile is stored before the main thread sees the reply. A loading
 * dialog covers the request and is dismissed on either outcome. Only a completed request sets
 * RESULT_OK and closes the screen, while an error leaves the form open for another try.
 */
package com.pelnolix.activitys.good;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.pelnolix.R;
import com.pelnolix.activitys.BaseActivity;
import com.pelnolix.commonutils.internetrequest.BaseRequest;
import com.pelnolix.commonutils.internetrequest.api.UserService;
import com.pelnolix.commonutils.models.UserId;
import com.pelnolix.commonutils.models.UserInfo;
import com.pelnolix.commonutils.storage.UserPreferences;
import com.pelnolix.fragments.LoadingDialogFragment;
import com.pelnolix.helpers.ErrorHandler;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

/**
 * Binds the seller's Alipay account: the name and account go into the profile, the returned
 * profile replaces the cached one, and the screen answers RESULT_OK. GoodReleaseActivity opens it
 * (request 103) while the profile has none.
 */
public class AliPayVerificationActivity extends BaseActivity implements View.OnClickListener {
    private EditText nameEdit, accountEdit;
    private UserId userId;
    private UserService userService = null;

    @Override
    public void onClick(View v) {
        String name = nameEdit.getText().toString().trim();
        String account = accountEdit.getText().toString().trim();
        // Trimming first means input of spaces only counts as empty, so only the hint toast
        // appears and no request is sent.
        if (name.isEmpty() || account.isEmpty()) {
            Toast.makeText(this, R.string.ali_pay_verification_hint, Toast.LENGTH_SHORT).show();
            return;
        }
        // Only these two properties go in the update; toString yields the JSON text that the
        // service takes as one string argument.
        JsonObject fields = new JsonObject();
        fields.addProperty("alipayName", name);
        fields.addProperty("alipayAccount", account);

        // Final so that both the error and completion callbacks can dismiss it.
        final LoadingDialogFragment loadingDialog = LoadingDialogFragment.show(getSupportFragmentManager());
        userService.updateUserInfo(userId.userId, userId.token, fields.toString())
                .map(new Function<UserInfo, UserInfo>() {
                    @Override
                    public UserInfo apply(UserInfo user) {
                        UserPreferences.saveObject(AliPayVerificationActivity.this, user);
                        return user;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<UserInfo>() {
                    @Override
                    public void onNext(UserInfo user) {
                    }

                    @Override
                    public void onError(Throwable e) {
                        loadingDialog.dismiss();
                        ErrorHandler.handle(AliPayVerificationActivity.this, e);
                    }

                    @Override
                    public void onComplete() {
                        loadingDialog.dismiss();
                        // The result is set only after the save in map has run, so a caller that
                        // sees RESULT_OK finds the new profile already stored.
                        setResult(RESULT_OK);
                        finish();
                    }
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ali_pay_verification);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        nameEdit = (EditText) findViewById(R.id.et_name);
        accountEdit = (EditText) findViewById(R.id.et_alipay);
        findViewById(R.id.btn_submit).setOnClickListener(this);

        userId = UserPreferences.getObject(this, UserId.class);
        // Created once for this activity from the shared Retrofit instance.
        if (userService == null) userService = BaseRequest.retrofit.create(UserService.class);
    }
}
