/*
 * Changes the account's phone number using a verification code. Form state lives in ModifyTelForm,
 * a data-binding model attached to the layout together with ModifyTelHandler, whose methods the
 * layout calls; onClick offers the same two actions for plain click listeners. Requesting a code
 * sends it to the typed number and, once the server completes, starts a 60-second countdown on the
 * button that blocks further requests. Submitting sends the code and number, updates the locally
 * stored UserInfo, and returns the new number to the caller with RESULT_OK.
 */
package com.pelnolix.activitys.user;

import android.content.Intent;
import android.databinding.BaseObservable;
import android.databinding.Bindable;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import com.pelnolix.R;
import com.pelnolix.activitys.BaseActivity;
import com.pelnolix.commonutils.internetrequest.BaseRequest;
import com.pelnolix.commonutils.internetrequest.api.UserService;
import com.pelnolix.commonutils.models.UserId;
import com.pelnolix.commonutils.models.UserInfo;
import com.pelnolix.commonutils.storage.UserPreferences;
import com.pelnolix.databinding.ModifyTelActivityBinding;
import com.pelnolix.fragments.LoadingDialogFragment;
import com.pelnolix.helpers.ErrorHandler;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

public class ModifyTelActivity extends BaseActivity implements View.OnClickListener {

    private UserService accountService = null;
    private UserId currentUser = null;

    /**
     * Main-thread handler created in onCreate; it drives the one-second countdown ticks.
     */
    private Handler handler;
    /**
     * Seconds left before another code can be requested; 0 means requests are allowed.
     */
    private int countdown = 0;

    //数据模型，用于填充表单
    public class ModifyTelForm extends BaseObservable {
        private String telephone;
        private String code;
        private String buttonText;

        @Bindable
        public String getTelephone() {
            return telephone;
        }

        public void setTelephone(String telephone) {
            this.telephone = telephone;
            notifyPropertyChanged(2);
        }

        @Bindable
        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
            notifyPropertyChanged(4);
        }

        @Bindable
        public String getButtonText() {
            return buttonText;
        }

        public void setButtonText(String buttonText) {
            this.buttonText = buttonText;
            notifyPropertyChanged(1);
        }

    }

    //数据绑定
    private ModifyTelForm telForm;

    //关联事件处理
    public class ModifyTelHandler {
        public void onSubmit() {
            submitNewTelephone();
        }

        public void onRequestCode() {
            // Ignores taps while a countdown is running.
            if (countdown != 0) {
                return;
            }
            // Clears the stored code before a new one is requested.
            telForm.code = "";
            requestCode();
        }
    }

    //提交修改手机号
    private void submitNewTelephone() {
        final LoadingDialogFragment loadingDialog = LoadingDialogFragment.show(getSupportFragmentManager());

        // Sends whatever code and number the form currently holds, with the stored user id and
        // token.
        Disposable disposable = accountService.updateTelephone(currentUser.userId, currentUser.token, telForm.code, telForm.telephone,true)
                .map(new Function<String, String>() {
                    @Override
                    public String apply(String s) {
                        // Runs before the switch to the main thread, so the cached UserInfo gets
                        // the new number off the UI thread. If nothing is cached, nothing is
                        // written.
                        UserInfo userInfo = UserPreferences.getObject(ModifyTelActivity.this,UserInfo.class);
                        if (userInfo != null){
                            userInfo.telephone = telForm.telephone;
                            UserPreferences.saveObject(ModifyTelActivity.this,userInfo);
                        }
                        return s;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<String>() {
                    @Override
                    public void onNext(String s) {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // On failure only the dialog closes; the form keeps its values.
                        ErrorHandler.handle(ModifyTelActivity.this, e);
                        loadingDialog.dismiss();
                    }

                    @Override
                    public void onComplete() {
                        Toast.makeText(ModifyTelActivity.this, getString(R.string.mdf_tel_success), Toast.LENGTH_SHORT).show();
                        loadingDialog.dismiss();

                        // The caller receives the new number under the "phone" key.
                        Intent intent = new Intent();
                        intent.putExtra("phone",telForm.telephone);
                        setResult(RESULT_OK,intent);
                        finish();
                    }
                });

        loadingDialog.setDisposable(disposable);
    }

    //获取验证码
    private void requestCode() {
        // An empty number shows a toast and sends nothing, and the countdown does not start.
        if (telForm.telephone.equals("")) {
            Toast.makeText(this, R.string.login_empty_phone, Toast.LENGTH_SHORT).show();
            return;
        } else {
            // Passes "resetTelephone" as the code's purpose. The countdown starts only in
            // onComplete, so a failed send leaves the button usable.
            accountService.sendCode(telForm.telephone, "resetTelephone")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<String>() {
                    @Override
                    public void onNext(String s) {

                    }

                    @Override
                    public void onError(Throwable e) {
                        ErrorHandler.handle(ModifyTelActivity.this, e);
                    }

                    @Override
                    public void onComplete() {
                        Toast.makeText(ModifyTelActivity.this, getString(R.string.mdf_tel_sended), Toast.LENGTH_SHORT).show();
                        startCountdown();
                    }
                });
        }
    }

    //开始倒计时
    private void startCountdown() {
        // Trace: the first run shows 60, and each run posts the next one a second later while
        // countdown-- leaves it above 0, so labels 60 down to 2 each stay visible. The run that
        // drops it from 1 to 0 writes 1 and then at once the original prompt, and requests are
        // allowed again.
        countdown = 60;
        handler.post(new Runnable() {
            @Override
            public void run() {
                telForm.setButtonText(countdown-- + getString(R.string.login_wait));
                if (countdown != 0) {
                    handler.postDelayed(this, 1000);
                } else {
                    telForm.setButtonText(getString(R.string.signup_get_codes));
                }
            }
        });
    }

    public void initViews() {

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_submit) {
            submitNewTelephone();
        } else if (id == R.id.btn_get_check) {
            if (countdown != 0) {
                return;
            }
            // Same guard and reset as ModifyTelHandler.onRequestCode, for the click-listener path.
            telForm.code = "";
            requestCode();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mdf_tel);
        // DataBindingUtil sets the content view and returns the binding. The form gets its
        // starting values before it is attached, so bound views start with an empty number and
        // code and the request-code prompt.
        ModifyTelActivityBinding binding = DataBindingUtil.setContentView(this, R.layout.activity_mdf_tel);
        telForm = new ModifyTelForm();
        telForm.setTelephone("");
        telForm.setCode("");
        telForm.setButtonText(getString(R.string.signup_get_codes));
        binding.setViewModel(telForm);
        // The layout calls ModifyTelHandler methods for submitting and requesting codes.
        binding.setPresenter(new ModifyTelHandler());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        initViews();
        // Created on the main thread, so posted countdown runs update the form there.
        handler = new Handler();
        if (currentUser == null) {
            currentUser = UserPreferences.getObject(this, UserId.class);
        }
        if (accountService == null) {
            accountService = BaseRequest.retrofit.create(UserService.class);
        }
    }
}
