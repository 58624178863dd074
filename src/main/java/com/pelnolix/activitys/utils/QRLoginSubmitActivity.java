/*
 * Confirms a QR-code login by sending the "code" extra, together with the stored user id and
 * token, through UserService.confirmQrLogin when the submit button is tapped. The request runs on
 * the IO scheduler and its results arrive on the main thread. A value shows a success toast,
 * completion closes the screen, and an error goes to ErrorHandler before the screen closes.
 */
package com.pelnolix.activitys.utils;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.pelnolix.R;
import com.pelnolix.activitys.BaseActivity;
import com.pelnolix.commonutils.internetrequest.BaseRequest;
import com.pelnolix.commonutils.internetrequest.api.UserService;
import com.pelnolix.commonutils.models.UserId;
import com.pelnolix.commonutils.storage.UserPreferences;
import com.pelnolix.helpers.ErrorHandler;

import io.reactivex.observers.DisposableObserver;

public class QRLoginSubmitActivity extends BaseActivity {

    /**
     * Replaced in onCreate by the "code" extra.
     */
    private String loginCode = "";

    /**
     * Loaded from UserPreferences in onCreate and read only when the button is tapped.
     */
    private UserId user;

    public void setupSubmitButton(){
        findViewById(R.id.btn_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap builds the service and sends a new request.
                BaseRequest.retrofit.create(UserService.class)
                        .confirmQrLogin(user.userId, user.token, loginCode)
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(new DisposableObserver<String>() {
                            void showLoginSuccess(String result){
                                Toast.makeText(QRLoginSubmitActivity.this, R.string.qrscanner_login_success,Toast.LENGTH_SHORT).show();
                            }
                            @Override
                            public void onComplete() {
                                finish();
                            }

                            @Override
                            public void onError(Throwable e) {
                                // An error also closes the screen, after ErrorHandler has dealt
                                // with it.
                                ErrorHandler.handle(QRLoginSubmitActivity.this,e);
                                finish();
                            }

                            @Override
                            public void onNext(String s) {
                                showLoginSuccess(s);
                            }
                        });
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrlogin_submit);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        loginCode = getIntent().getStringExtra("code");
        user = UserPreferences.getObject(this,UserId.class);

        setupSubmitButton();
    }
}
