/*
 * Changes the account password. The new password must match its confirmation; then the current and
 * new passwords are SHA-256 hashed on the device and sent with the stored user id and token
 * through the user API. The current-password row is hidden for accounts whose stored UserId says
 * no password is set, and in that case an empty string is sent in its place. onCreate must load
 * the UserId and create the service before the button is used, because changePassword reads both.
 */
package com.pelnolix.activitys.user;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.pelnolix.R;
import com.pelnolix.activitys.BaseActivity;
import com.pelnolix.commonutils.hash.StringHasher;
import com.pelnolix.commonutils.internetrequest.BaseRequest;
import com.pelnolix.commonutils.internetrequest.api.UserService;
import com.pelnolix.commonutils.models.UserId;
import com.pelnolix.commonutils.storage.UserPreferences;
import com.pelnolix.fragments.LoadingDialogFragment;
import com.pelnolix.helpers.ErrorHandler;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

public class ModifyPasswordActivity extends BaseActivity implements View.OnClickListener {

    private EditText originPasswordInput;
    private EditText passwordInput;
    private EditText passwordAgainInput;

    /**
     * Hidden in onCreate when the stored user has no password yet.
     */
    private LinearLayout originPasswordLayout;

    private UserService accountService = null;
    private UserId currentUser = null;

    //修改密码
    private void changePassword(){
        // Only equality of the two new-password fields is checked here; a mismatch shows a toast
        // and sends nothing.
        if (!passwordInput.getText().toString().equals(passwordAgainInput.getText().toString())){
            Toast.makeText(this,getString(R.string.pw_mdf_password_not_same),Toast.LENGTH_SHORT).show();
        } else {
            // Stays an empty string when the field is blank, for example when its row is hidden,
            // so only typed input is hashed for the current password.
            String originPassword = "";
            if (!originPasswordInput.getText().toString().equals("")){
                originPassword = StringHasher.computeSha256(originPasswordInput.getText().toString());
            }
            String newPassword = StringHasher.computeSha256(passwordInput.getText().toString());
            final LoadingDialogFragment loadingDialog = LoadingDialogFragment.show(getSupportFragmentManager());
            // The loading dialog is shown before the call and dismissed by whichever terminal
            // callback runs.
            Disposable disposable = accountService.updatePassword(currentUser.userId,currentUser.token,originPassword,newPassword)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<String>() {
                    // The response body is ignored; success is handled once the stream completes.
                    @Override
                    public void onNext(String s) {

                    }

                    @Override
                    public void onError(Throwable e) {
                        ErrorHandler.handle(ModifyPasswordActivity.this,e);
                        loadingDialog.dismiss();
                    }

                    // Shows a toast, dismisses the dialog, then closes the screen; an error
                    // instead keeps the screen open for another try.
                    @Override
                    public void onComplete() {
                        Toast.makeText(ModifyPasswordActivity.this,getString(R.string.pw_mdf_success),Toast.LENGTH_SHORT).show();
                        loadingDialog.dismiss();
                        finish();
                    }
                });

            // The subscription is passed to the dialog after the chain has started.
            loadingDialog.setDisposable(disposable);
        }
    }

    public void initViews() {
        originPasswordInput = (EditText) findViewById(R.id.et_origin);
        passwordInput = (EditText) findViewById(R.id.et_password);
        passwordAgainInput = (EditText) findViewById(R.id.et_password_again);
        originPasswordLayout = (LinearLayout) findViewById(R.id.ll_password_origin);
        findViewById(R.id.btn_change_password).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_change_password) {
            changePassword();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mdf_password);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        initViews();
        if (currentUser == null) {
            currentUser = UserPreferences.getObject(this, UserId.class);
        }
        if (accountService == null) {
            accountService = BaseRequest.retrofit.create(UserService.class);
        }
        // Runs after initViews, so originPasswordLayout is already bound when its visibility is
        // changed.
        if (!currentUser.hasPassword){
            originPasswordLayout.setVisibility(View.GONE);
        }
    }
}
