/*
 * Registration screen where the user enters a phone number, requests an SMS check code, types a
 * password twice and submits. Every click goes through onClick to sendCheckCode or signUp. Both
 * use the shared UserService on an IO thread and deliver results on the main thread. An
 * SmsReceiver registered in onCreate and unregistered in onDestroy pushes an incoming code into
 * the check-code field through onCodeReceived. A successful registration clears the task and opens
 * WXEntryActivity, which the account link also opens.
 */
package com.pelnolix.activitys;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnolix.R;
import com.pelnolix.broadcastreceiver.SmsReceiver;
import com.pelnolix.commonutils.hash.StringHasher;
import com.pelnolix.commonutils.internetrequest.BaseRequest;
import com.pelnolix.commonutils.internetrequest.api.UserService;
import com.pelnolix.commonutils.models.UserInfo;
import com.pelnolix.fragments.LoadingDialogFragment;
import com.pelnolix.helpers.ErrorHandler;
import com.pelnolix.wxapi.WXEntryActivity;

import io.reactivex.observers.DisposableObserver;

public class SignUpActivity extends BaseActivity implements View.OnClickListener, SmsReceiver.SmsCodeListener {

    private TextView userAgreementView, accountView;
    private Button signUpButton;
    private EditText phoneEdit, passwordEdit, passwordAgainEdit, checkCodeEdit;
    private CheckBox agreeCheckBox;
    /**
     * Created once in onCreate and reused by both network methods; it stays null until then.
     */
    private UserService userService = null;
    private SmsReceiver smsReceiver = null;

    /**
     * Must run after setContentView, because every lookup here reads the inflated layout. The
     * agreement box starts checked, so signUp passes that test unless the user unticks it.
     */
    public void initViews() {
        userAgreementView = (TextView) findViewById(R.id.signup_user_agreement);
        accountView = (TextView) findViewById(R.id.signup_account);
        signUpButton = (Button) findViewById(R.id.signup_signup);
        phoneEdit = (EditText) findViewById(R.id.et_phone);
        passwordEdit = (EditText) findViewById(R.id.et_password);
        passwordAgainEdit = (EditText) findViewById(R.id.et_password_again);
        checkCodeEdit = (EditText) findViewById(R.id.et_check);
        agreeCheckBox = (CheckBox) findViewById(R.id.cb_selected);
        agreeCheckBox.setChecked(true);

        // The get-code button is not kept in a field; only its click listener is needed.
        findViewById(R.id.btn_get_check).setOnClickListener(this);
        userAgreementView.setOnClickListener(this);
        accountView.setOnClickListener(this);
        signUpButton.setOnClickListener(this);

    }


    /**
     * Only an exactly empty phone field is rejected here; a number made of spaces is still sent.
     * The success toast is shown from onComplete, and the emitted String is ignored.
     */
    public void sendCheckCode() {
        if (phoneEdit.getText().toString().equals("")) {
            Toast.makeText(this, R.string.signup_empty_phone, Toast.LENGTH_SHORT).show();
        } else {
            // The literal "signup" is passed as the second argument of every check-code request
            // made from this screen.
            userService.getCheckCode(phoneEdit.getText().toString(), "signup")
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(new DisposableObserver<String>() {

                        @Override
                        public void onComplete() {
                            Toast.makeText(SignUpActivity.this, getString(R.string.signup_sended), Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onError(Throwable e) {
                            ErrorHandler.handle(SignUpActivity.this, e);
                        }

                        @Override
                        public void onNext(String data) {

                        }
                    });
        }
    }

    /**
     * Only two things are checked locally: the two passwords must match (two empty fields count as
     * matching) and the agreement box must be ticked. Phone and check code are sent as typed.
     */
    public void signUp() {
        // check the form info
        if (!passwordEdit.getText().toString().equals(passwordAgainEdit.getText().toString())) {
            Toast.makeText(this, getString(R.string.signup_password_not_same), Toast.LENGTH_SHORT).show();
        } else if (!agreeCheckBox.isChecked()) {
            Toast.makeText(this, getString(R.string.signup_agree), Toast.LENGTH_SHORT).show();
        } else {
            // The password is hashed with StringHasher.computeSha256 before it goes into the
            // request, so this method never passes the typed text to register.
            String hashedPassword = StringHasher.computeSha256(passwordEdit.getText().toString());
            final LoadingDialogFragment loadingDialog = LoadingDialogFragment.show(getSupportFragmentManager());
            // subscribeWith returns the observer itself, which is what gives a handle that can be
            // passed to the loading dialog below.
            DisposableObserver<UserInfo> subscription = userService.register(phoneEdit.getText().toString(),
                    hashedPassword,
                    checkCodeEdit.getText().toString())
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribeWith(new DisposableObserver<UserInfo>() {
                        @Override
                        public void onComplete() {
                            loadingDialog.dismiss();
                            Toast.makeText(SignUpActivity.this, getString(R.string.signup_signup_success), Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent(SignUpActivity.this, WXEntryActivity.class);
                            // NEW_TASK with CLEAR_TASK removes this screen and everything under
                            // it, so Back from WXEntryActivity cannot return to the sign-up form.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);

                        }

                        @Override
                        public void onError(Throwable e) {
                            loadingDialog.dismiss();
                            ErrorHandler.handle(SignUpActivity.this, e);
                        }

                        @Override
                        public void onNext(UserInfo userInfo) {

                        }
                    });
            loadingDialog.setDisposable(subscription);
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            // Tapping the user agreement currently has no action.
            case R.id.signup_user_agreement:
                break;
            case R.id.signup_account:
                intent = new Intent(this, WXEntryActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                break;
            case R.id.signup_signup:
                signUp();
                break;
            case R.id.btn_get_check:
                sendCheckCode();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);
        initViews();
        // The null check keeps a single service instance per activity.
        if (userService == null) {
            userService = BaseRequest.retrofit.create(UserService.class);
        }
        // The check code from the SMS is filled in as it arrives
        smsReceiver = new SmsReceiver();
        smsReceiver.setListener(this);
        // Registered for the SMS_RECEIVED broadcast action; the receiver then calls onCodeReceived
        // on this activity.
        registerReceiver(smsReceiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
    }

    @Override
    public void onCodeReceived(String code) {
        // Overwrites anything the user has already typed in the check-code field.
        checkCodeEdit.setText(code);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate, so the receiver never outlives the activity.
        unregisterReceiver(smsReceiver);
        super.onDestroy();
    }

}
