/*
 * Shows a verification form and submits it when the button is pressed. Real name, entrance time,
 * ID number and university are copied from the form into a VerificationInfo that is sent as JSON.
 * A loading dialog covers the request; the activity closes on completion, or the error is shown
 * through ErrorHandler.
 */
package com.pelnolix.activitys.good;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;

import com.pelnolix.R;
import com.pelnolix.activitys.BaseActivity;
import com.pelnolix.commonutils.internetrequest.BaseRequest;
import com.pelnolix.commonutils.internetrequest.api.VerificationService;
import com.pelnolix.commonutils.models.UserId;
import com.pelnolix.commonutils.models.VerificationInfo;
import com.pelnolix.commonutils.storage.UserPreferences;
import com.pelnolix.fragments.LoadingDialogFragment;
import com.pelnolix.helpers.ErrorHandler;

import io.reactivex.observers.DisposableObserver;

public class VerificationActivity extends BaseActivity implements View.OnClickListener {
    private EditText realNameEdit, phoneEdit, universityEdit, schoolEdit, entranceTimeEdit,
        alipayEdit, idNumberEdit;
    private RadioButton maleRadio, femaleRadio;
    private Button submitButton;
    private UserId userId;
    private VerificationService verificationService = null;


    /**
     * No field checks are made here, so empty text is sent as empty strings.
     */
    private void submitVerification() {
        VerificationInfo verificationInfo = new VerificationInfo();
        verificationInfo.realName = realNameEdit.getText().toString();
        verificationInfo.entranceTime = entranceTimeEdit.getText().toString();
        verificationInfo.idNumber = idNumberEdit.getText().toString();
        verificationInfo.universityName = universityEdit.getText().toString();

        final LoadingDialogFragment loadingDialog = LoadingDialogFragment.show(this.getSupportFragmentManager());
        // The subscription is handed to the loading dialog through setDisposable. subscribeWith
        // returns the observer itself, which is the Disposable.
        loadingDialog.setDisposable(verificationService.submitVerificationInfo(userId.userId, userId.token, BaseRequest.gson.toJson(verificationInfo))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<String>() {
                    // Response bodies are ignored; completion alone means success.
                    @Override
                    public void onNext(String s) {
                    }

                    @Override
                    public void onError(Throwable t) {
                        // On failure the dialog closes but the activity stays open so the form can
                        // be sent again.
                        loadingDialog.dismiss();
                        ErrorHandler.handle(VerificationActivity.this, t);
                    }

                    @Override
                    public void onComplete() {
                        loadingDialog.dismiss();
                        finish();
                    }
                })
        );
    }

    public void initViews() {
        realNameEdit = (EditText) findViewById(R.id.et_name);
        phoneEdit = (EditText) findViewById(R.id.et_phone);
        maleRadio = (RadioButton) findViewById(R.id.rb_male);
        femaleRadio = (RadioButton) findViewById(R.id.rb_female);
        universityEdit = (EditText) findViewById(R.id.et_university);
        schoolEdit = (EditText) findViewById(R.id.et_school);
        entranceTimeEdit = (EditText) findViewById(R.id.et_entrance_time);
        alipayEdit = (EditText) findViewById(R.id.et_alipay);
        idNumberEdit = (EditText) findViewById(R.id.et_id_number);
        submitButton = (Button) findViewById(R.id.btn_submit);
        submitButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Only the submit button registers this listener.
        if (view.getId() == R.id.btn_submit)
            submitVerification();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verification);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        initViews();
        // Must be loaded before any submit, which needs its userId and token.
        userId = UserPreferences.getObject(this, UserId.class);
        if (verificationService == null)
            verificationService = BaseRequest.retrofit.create(VerificationService.class);
    }
}
