/*
 * Serves two roles, chosen in onCreate. If WeChat's handleIntent accepts the launching intent, the
 * activity only shows a share result toast and finishes; otherwise it builds the phone and
 * password form. Logging in hashes the password and calls UserService.login on an io thread under
 * a loading dialog. It then saves the returned UserId and the last phone, restarts
 * NotificationService with that id, and opens the home screen in a fresh task.
 */
package com.pelnolix.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.pelnolix.R;
import com.pelnolix.activitys.ForgetPasswordActivity;
import com.pelnolix.activitys.Navigation2Activity;
import com.pelnolix.activitys.PrivacyActivity;
import com.pelnolix.activitys.SignUpActivity;
import com.pelnolix.commonutils.hash.StringHasher;
import com.pelnolix.commonutils.internetrequest.BaseRequest;
import com.pelnolix.commonutils.internetrequest.api.UserService;
import com.pelnolix.commonutils.models.UserId;
import com.pelnolix.commonutils.storage.UserPreferences;
import com.pelnolix.activitys.BaseActivity;
import com.pelnolix.fragments.LoadingDialogFragment;
import com.pelnolix.helpers.ErrorHandler;
import com.pelnolix.services.NotificationService;

import io.reactivex.observers.DisposableObserver;

/**
 * 登录页面：手机号 + 密码登录，可转到注册、找回密码和隐私政策。
 * It is also the WeChat OpenSDK callback entry: the result of a ShareDialog share comes back to
 * onResp, tagged with TRANSACTION_SESSION or TRANSACTION_TIMELINE.
 */
public class WXEntryActivity extends BaseActivity implements View.OnClickListener, IWXAPIEventHandler {

    /**
     * onResp matches these tags against the response's transaction, so whoever sends the share
     * request must set the same strings.
     */
    public static String TRANSACTION_SESSION = "session";
    public static String TRANSACTION_TIMELINE = "timeline";

    private EditText phoneEdit, passwordEdit;
    private IWXAPI wxApi;
    /**
     * Made once in onCreate from BaseRequest.retrofit, so a retrofit swapped in later does not
     * reach this screen.
     */
    private UserService userService = null;

    private void login() {
        final String phone = phoneEdit.getText().toString();
        // Only an empty phone is rejected here; an empty password is still hashed and sent.
        if (phone.equals("")) {
            Toast.makeText(this, R.string.login_empty_phone, Toast.LENGTH_SHORT).show();
            return;
        }
        // Like sign-up, only the SHA-256 hash of the password is sent
        String password = StringHasher.computeSha256(passwordEdit.getText().toString());
        // The dialog stays up until onError or onComplete, because onNext saves the user and
        // leaves it showing.
        final LoadingDialogFragment loadingDialog = LoadingDialogFragment.show(getSupportFragmentManager());
        loadingDialog.setDisposable(userService.login(phone, password)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<UserId>() {
                    @Override
                    public void onNext(UserId userId) {
                        // Saved before the home screen opens in onComplete, so the new task reads
                        // the signed-in user.
                        UserPreferences.saveObject(WXEntryActivity.this, userId);
                        UserPreferences.saveLastPhone(WXEntryActivity.this, phone);
                        // The notification socket is reopened for the logged-in user
                        Intent service = new Intent(WXEntryActivity.this, NotificationService.class);
                        // The UserId travels to the service as Gson JSON under the USERID extra.
                        service.putExtra("USERID", BaseRequest.gson.toJson(userId));
                        startService(service);
                    }

                    @Override
                    public void onError(Throwable e) {
                        loadingDialog.dismiss();
                        // A failure leaves the form in place for another try once ErrorHandler has
                        // handled the exception.
                        ErrorHandler.handle(WXEntryActivity.this, e);
                    }

                    @Override
                    public void onComplete() {
                        loadingDialog.dismiss();
                        Toast.makeText(WXEntryActivity.this, R.string.login_success, Toast.LENGTH_SHORT).show();
                        // Every screen read the guest id, so the home screen starts over
                        Intent intent = new Intent(WXEntryActivity.this, Navigation2Activity.class);
                        // Clearing the task drops this screen and everything under it, so Back
                        // cannot return to the login form.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                }));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login:
                login();
                break;
            case R.id.tv_signup:
                startActivity(new Intent(this, SignUpActivity.class));
                break;
            case R.id.tv_forget_password:
                startActivity(new Intent(this, ForgetPasswordActivity.class));
                break;
            case R.id.tv_privacy:
                startActivity(new Intent(this, PrivacyActivity.class));
                break;
        }
    }

    @Override
    public void onReq(BaseReq baseReq) {
        // Incoming WeChat requests are not served, and the screen just closes.
        finish();
    }

    @Override
    public void onResp(BaseResp baseResp) {
        // Responses with other transactions close the screen without a toast.
        if (TRANSACTION_SESSION.equals(baseResp.transaction) || TRANSACTION_TIMELINE.equals(baseResp.transaction)) {
            // Only ERR_OK counts as shared, so every other code, a user cancel included, shows the
            // failure text.
            Toast.makeText(this, baseResp.errCode == BaseResp.ErrCode.ERR_OK ?
                    R.string.share_success : R.string.share_fail, Toast.LENGTH_SHORT).show();
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
        // Started by WeChat with a response: onResp handles it and closes this screen
        if (wxApi.handleIntent(getIntent(), this)) {
            // Returns before setContentView, so for a WeChat launch the form fields stay null;
            // onResp and onReq never touch them.
            return;
        }

        setContentView(R.layout.activity_login);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        phoneEdit = (EditText) findViewById(R.id.et_phone);
        passwordEdit = (EditText) findViewById(R.id.et_password);
        // Prefills the phone saved by the last successful login.
        phoneEdit.setText(UserPreferences.getLastPhone(this));
        findViewById(R.id.btn_login).setOnClickListener(this);
        findViewById(R.id.tv_signup).setOnClickListener(this);
        findViewById(R.id.tv_forget_password).setOnClickListener(this);
        findViewById(R.id.tv_privacy).setOnClickListener(this);

        if (userService == null) {
            userService = BaseRequest.retrofit.create(UserService.class);
        }

        // An invite QR code (action=signup) leads straight on to sign-up
        String inviteCode = getIntent().getStringExtra("inviteCode");
        if (inviteCode != null) {
            Intent intent = new Intent(this, SignUpActivity.class);
            intent.putExtra("inviteCode", inviteCode);
            // Sign-up opens on top, leaving this form underneath to return to.
            startActivity(intent);
        }
    }
}
