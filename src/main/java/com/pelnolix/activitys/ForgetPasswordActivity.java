/*
 * A password reset screen that works in two steps. Step one asks the server to send a check code
 * to the entered phone number. Step two sends the phone, the code and a SHA-256 hash of the new
 * password. An SMS receiver is registered for the life of the activity and fills in the code field
 * when a code arrives. A reset that succeeds, and any back press, open WXEntryActivity as the root
 * of a new task, which clears this screen from the back stack.
 */
package com.pelnolix.activitys;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.pelnolix.R;
import com.pelnolix.broadcastreceiver.SmsReceiver;
import com.pelnolix.commonutils.hash.StringHasher;
import com.pelnolix.commonutils.internetrequest.BaseRequest;
import com.pelnolix.commonutils.internetrequest.api.UserService;
import com.pelnolix.fragments.LoadingDialogFragment;
import com.pelnolix.helpers.ErrorHandler;
import com.pelnolix.wxapi.WXEntryActivity;

import io.reactivex.observers.DisposableObserver;

public class ForgetPasswordActivity extends BaseActivity implements View.OnClickListener, SmsReceiver.SmsCodeListener {

    private EditText phoneField;
    private EditText codeField;
    private EditText passwordField;
    private EditText passwordAgainField;

    /**
     * Created in onCreate before any button can be clicked, so both request methods can assume it
     * is set.
     */
    private UserService requestService = null;
    /**
     * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired.
     */
    private SmsReceiver smsReceiver = null;

    /**
     * Sends the phone number with the purpose tag "resetPwd". The network call runs on an IO
     * thread and its callbacks run on the main thread, so they can touch views and show toasts.
     */
    private void requestCheckCode() {
        requestService.sendCheckCode(phoneField.getText().toString(), "resetPwd")
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<String>() {
                    @Override
                    public void onNext(String value) {

                    }

                    @Override
                    public void onError(Throwable e) {
                        ErrorHandler.handle(ForgetPasswordActivity.this, e);
                    }

                    @Override
                    public void onComplete() {
                        // The success toast is tied to completion, not to onNext, so the returned
                        // string is ignored.
                        Toast.makeText(ForgetPasswordActivity.this, getString(R.string.password_sended), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Stops before any network call if the two password fields differ. Nothing else is checked on
     * the client, so an empty phone number, code or password still reaches the server.
     */
    private void submitPasswordReset() {
        if (!passwordField.getText().toString().equals(passwordAgainField.getText().toString())) {
            Toast.makeText(this, getString(R.string.password_password_not_same), Toast.LENGTH_SHORT).show();
            return;
        }

        // Only the hash of the new password leaves the device, never the typed text.
        String password = StringHasher.computeSha256(passwordField.getText().toString());

        final LoadingDialogFragment loadingDialog = LoadingDialogFragment.show(getSupportFragmentManager());
        // The loading dialog receives the subscription, and both the error path and the success
        // path dismiss it.
        loadingDialog.setDisposable(requestService.resetPassword(
                phoneField.getText().toString(),
                codeField.getText().toString(),
                password
        )
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<String>() {
                    @Override
                    public void onNext(String value) {

                    }

                    @Override
                    public void onError(Throwable e) {
                        loadingDialog.dismiss();
                        ErrorHandler.handle(ForgetPasswordActivity.this, e);
                    }

                    @Override
                    public void onComplete() {
                        loadingDialog.dismiss();
                        Toast.makeText(ForgetPasswordActivity.this, getString(R.string.password_success), Toast.LENGTH_SHORT).show();

                        Intent intent = new Intent(ForgetPasswordActivity.this, WXEntryActivity.class);
                        // NEW_TASK together with CLEAR_TASK makes WXEntryActivity the only
                        // activity in the task, so back cannot return to this form.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                }));
    }

    /**
     * super is not called, so back never simply finishes this screen; it always restarts at
     * WXEntryActivity with the task cleared.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, WXEntryActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_get_check:
                requestCheckCode();
                break;
            case R.id.btn_find:
                submitPasswordReset();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_password);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        initViews();

        if (requestService == null) {
            // The service is created once from the shared Retrofit instance.
            requestService = BaseRequest.retrofit.create(UserService.class);
        }
        // The check code from the SMS is filled in as it arrives
        smsReceiver = new SmsReceiver();
        smsReceiver.setListener(this);
        // Listens for the SMS_RECEIVED broadcast; the receiver calls onCodeReceived with the code
        // it extracts.
        registerReceiver(smsReceiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
    }

    @Override
    public void onCodeReceived(String code) {
        // Overwrites whatever the user has typed in the code field.
        codeField.setText(code);
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy; without this the receiver would leak when the
        // activity is gone.
        unregisterReceiver(smsReceiver);
        super.onDestroy();
    }

    public void initViews() {
        phoneField = (EditText) findViewById(R.id.et_phone);
        codeField = (EditText) findViewById(R.id.et_check);
        passwordField = (EditText) findViewById(R.id.et_password);
        passwordAgainField = (EditText) findViewById(R.id.et_password_again);

        findViewById(R.id.btn_get_check).setOnClickListener(this);
        findViewById(R.id.btn_find).setOnClickListener(this);
    }
}
