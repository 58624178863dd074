/*
 * Shows the signed-in user's profile and lets them change the portrait, gender and bound phone, or
 * open nickname editing and verification. On each onResume the profile is read from the UserInfo
 * cached in UserPreferences, and it is fetched from UserService only when nothing is cached. Each
 * fetch or gender update saves the server's reply back into that cache. onCreate reads the stored
 * UserId, builds both Retrofit services and, for non-alumni, asks VerificationService once whether
 * a verification is pending; the answer decides which of the three verification rows is visible.
 * Portrait and phone changes come back through onActivityResult under request codes 100 and 101,
 * which onClick starts.
 */
package com.pelnolix.activitys.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelnolix.R;
import com.pelnolix.activitys.BaseActivity;
import com.pelnolix.activitys.good.Verification2Activity;
import com.pelnolix.activitys.utils.PhotoSelectActivity;
import com.pelnolix.commonutils.imageloader.ImageLoaderHelper;
import com.pelnolix.commonutils.internetrequest.BaseRequest;
import com.pelnolix.commonutils.internetrequest.api.UserService;
import com.pelnolix.commonutils.internetrequest.api.VerificationService;
import com.pelnolix.commonutils.models.File;
import com.pelnolix.commonutils.models.UserId;
import com.pelnolix.commonutils.models.UserInfo;
import com.pelnolix.commonutils.models.VerificationInfo;
import com.pelnolix.commonutils.storage.UserPreferences;
import com.pelnolix.fragments.GenderDialog;
import com.pelnolix.fragments.LoadingDialogFragment;
import com.pelnolix.helpers.ErrorHandler;
import com.pelnolix.helpers.FileUtils;
import com.pelnolix.helpers.OssUploader;

import io.reactivex.functions.Function;
import io.reactivex.observers.DisposableObserver;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo2Activity extends BaseActivity implements View.OnClickListener, GenderDialog.GenderListener {
    private ImageView portraitView;
    private TextView nicknameView;
    private TextView genderView;
    private TextView phoneView;
    private TextView universityView;
    private TextView entranceTimeView;
    private TextView realNameView;

    private LinearLayout verificationLayout;
    private LinearLayout verifyingLayout;
    private LinearLayout finishVerificationLayout;

    /**
     * Loaded from UserPreferences in onCreate. Its userId and token go with every request, and
     * isAlumnus decides both whether loadVerification queries at all and which verification row
     * showUserInfo shows.
     */
    private UserId currentUser;
    /**
     * Null until onResume finds a cached copy or loadUserInfo returns one. The nickname row and
     * the portrait update both check it before use.
     */
    private UserInfo userInfo = null;
    /**
     * Mirrors the last gender put on screen; 1 means male and any other value female.
     */
    private int gender;

    private UserService userService;
    private VerificationService verificationService;

    /**
     * Fills every label from info. A gender of 1 shows male and any other value shows female.
     * Alumni see the finished-verification row and everyone else sees the verification entry,
     * unless the in-progress row is shown. verifyingLayout is never touched here; only
     * loadVerification turns it on.
     */
    private void showUserInfo(UserInfo info) {
        ImageLoader.getInstance().displayImage(info.portraitPicture, portraitView, ImageLoaderHelper.displayOptions);

        nicknameView.setText(info.nickname);
        phoneView.setText(info.telephone);

        gender = info.gender;
        genderView.setText(info.gender == 1 ? R.string.user_info_male : R.string.user_info_female);

        entranceTimeView.setText(info.entranceTime);
        realNameView.setText(info.realName);
        universityView.setText(info.universityName);

        if (currentUser.isAlumnus) {
            verificationLayout.setVisibility(View.GONE);
            finishVerificationLayout.setVisibility(View.VISIBLE);
        } else {
            verificationLayout.setVisibility(verifyingLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            finishVerificationLayout.setVisibility(View.GONE);
        }
    }

    private void loadUserInfo() {
        final LoadingDialogFragment loadingDialog = LoadingDialogFragment.show(getSupportFragmentManager());
        // A loading dialog covers the request and is dismissed on completion or error. Because map
        // sits after observeOn, the save to UserPreferences runs on the main thread before onNext.
        userService.getUserInfo(currentUser.userId, currentUser.token)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .map(new Function<UserInfo, UserInfo>() {
                    @Override
                    public UserInfo apply(UserInfo userInfo) {
                        // Caching the reply here means the next onResume finds it and redraws
                        // without another network request.
                        UserPreferences.saveObject(UserInfo2Activity.this, userInfo);
                        return userInfo;
                    }
                })
                .subscribe(new DisposableObserver<UserInfo>() {
                    @Override
                    public void onComplete() {
                        loadingDialog.dismiss();
                    }

                    @Override
                    public void onError(Throwable error) {
                        ErrorHandler.handle(UserInfo2Activity.this, error);
                        loadingDialog.dismiss();
                    }

                    // Not a DisposableObserver override; onNext below forwards each emitted item
                    // here.
                    public void onSuccess(UserInfo userInfo) {
                        UserInfo2Activity.this.userInfo = userInfo;
                        showUserInfo(userInfo);
                    }

                    @Override
                    public void onNext(UserInfo userInfo) {
                        onSuccess(userInfo);
                    }
                });
    }

    /**
     * Alumni skip the request entirely, since showUserInfo already shows them the finished row.
     */
    private void loadVerification() {
        if (!currentUser.isAlumnus) {
            final LoadingDialogFragment loadingDialog = LoadingDialogFragment.show(getSupportFragmentManager());
            verificationService.getVerification(currentUser.userId, currentUser.token)
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(new DisposableObserver<VerificationInfo>() {
                        @Override
                        public void onComplete() {
                            loadingDialog.dismiss();
                        }

                        @Override
                        public void onError(Throwable error) {
                            ErrorHandler.handle(UserInfo2Activity.this, error);
                            loadingDialog.dismiss();
                        }

                        public void onSuccess(VerificationInfo verificationInfo) {
                            // A non-null realName is taken as a submitted verification, so the
                            // in-progress row replaces both others. A null realName leaves the
                            // rows as showUserInfo set them. Because this reply can land before or
                            // after onResume's showUserInfo, it sets all three rows itself; a
                            // later showUserInfo keeps the entry hidden while verifyingLayout
                            // stays visible.
                            if (verificationInfo.realName != null) {
                                verificationLayout.setVisibility(View.GONE);
                                finishVerificationLayout.setVisibility(View.GONE);
                                verifyingLayout.setVisibility(View.VISIBLE);
                            }
                        }

                        @Override
                        public void onNext(VerificationInfo verificationInfo) {
                            onSuccess(verificationInfo);
                        }
                    });
        }
    }

    @Override
    public void onGenderChanged(final int newGender) {
        final LoadingDialogFragment loadingDialog = LoadingDialogFragment.show(getSupportFragmentManager());
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("gender", newGender);
        } catch (JSONException e) {
        }
        userService.updateUserInfo(currentUser.userId, currentUser.token, jsonObject.toString())
                .map(new Function<UserInfo, UserInfo>() {
                    @Override
                    public UserInfo apply(UserInfo userInfo) {
                        UserPreferences.saveObject(UserInfo2Activity.this, userInfo);
                        return userInfo;
                    }
                })
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<UserInfo>() {
                    @Override
                    public void onComplete() {
                        loadingDialog.dismiss();
                    }

                    @Override
                    public void onError(Throwable error) {
                        loadingDialog.dismiss();
                        ErrorHandler.handle(UserInfo2Activity.this, error);
                    }

                    public void onSuccess(UserInfo userInfo) {
                        // The label follows the gender the server returned rather than newGender,
                        // so the screen matches what was stored.
                        gender = userInfo.gender;
                        if (gender == 1) {
                            genderView.setText(getString(R.string.user_info_male));
                        } else {
                            genderView.setText(getString(R.string.user_info_female));
                        }
                    }

                    @Override
                    public void onNext(UserInfo userInfo) {
                        onSuccess(userInfo);
                    }
                });
    }

    /**
     * Must run after setContentView, because every lookup reads the inflated layout; all five rows
     * route their taps to onClick.
     */
    public void initViews() {
        // ivs
        portraitView = (ImageView) findViewById(R.id.iv_icon);
        // tvs
        nicknameView = (TextView) findViewById(R.id.tv_nickname);
        phoneView = (TextView) findViewById(R.id.tv_binding_phone);
        genderView = (TextView) findViewById(R.id.tv_gender);
        entranceTimeView = (TextView) findViewById(R.id.tv_entrance_time);
        realNameView = (TextView) findViewById(R.id.tv_real_name);
        universityView = (TextView) findViewById(R.id.tv_university);
        // lls
        finishVerificationLayout = (LinearLayout) findViewById(R.id.ll_finish_verification);
        verificationLayout = (LinearLayout) findViewById(R.id.ll_verification);
        verifyingLayout = (LinearLayout) findViewById(R.id.ll_verifing);
        findViewById(R.id.ll_icon).setOnClickListener(this);
        findViewById(R.id.ll_nickname).setOnClickListener(this);
        findViewById(R.id.ll_gender).setOnClickListener(this);
        findViewById(R.id.ll_binding_phone).setOnClickListener(this);
        findViewById(R.id.btn_verification).setOnClickListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, final int resultCode, final Intent data) {
        // Both the picker's request code and RESULT_OK are required, so a cancelled pick falls
        // through to super.
        if (requestCode == 100 && resultCode == RESULT_OK) {
            // Posting to the view's queue defers the loading dialog and upload until the current
            // callback has returned, instead of running them inside onActivityResult.
            portraitView.post(new Runnable() {
                @Override
                public void run() {
                    final LoadingDialogFragment dialog = LoadingDialogFragment.show(getSupportFragmentManager());
                    // The "path" extra names the local image returned by PhotoSelectActivity; it
                    // is deleted once the upload completes or fails.
                    final String path = data.getStringExtra("path");
                    OssUploader.uploadFile(path, 1, UserInfo2Activity.this, currentUser)
                            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                            .subscribe(new DisposableObserver<String>() {
                                @Override
                                public void onComplete() {
                                    dialog.dismiss();
                                    // The local image is removed only after the upload has
                                    // finished, never while it may still be read.
                                    FileUtils.deleteFile(path);
                                }

                                @Override
                                public void onError(Throwable error) {
                                    ErrorHandler.handle(UserInfo2Activity.this, error);
                                    dialog.dismiss();
                                    FileUtils.deleteFile(path);
                                }

                                public void onSuccess(String s) {
                                    // The response string is parsed as a File model. Its portrait
                                    // URL replaces the one in the cached userInfo, which is saved
                                    // again so the next onResume reload shows the new picture.
                                    // Without a loaded userInfo that reload fetches it instead.
                                    File file = BaseRequest.gson.fromJson(s, File.class);
                                    Toast.makeText(UserInfo2Activity.this, R.string.user_info_upload_success, Toast.LENGTH_SHORT).show();
                                    if (userInfo != null) {
                                        userInfo.portraitPicture = file.getUserPortraitURL();
                                        UserPreferences.saveObject(UserInfo2Activity.this, userInfo);
                                        showUserInfo(userInfo);
                                    }
                                }

                                @Override
                                public void onNext(String s) {
                                    onSuccess(s);
                                }
                            });
                }
            });

        } else if (requestCode == 101 && resultCode == RESULT_OK) {
            // Request code 101 returns the new number in the "phone" extra; only the label is
            // updated here.
            phoneView.setText(data.getStringExtra("phone"));
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // The "crop" extra asks the picker to crop, and its result comes back under request code
        // 100.
        if (id == R.id.ll_icon) {
            Intent intent = new Intent(this, PhotoSelectActivity.class);
            intent.putExtra("crop", true);
            startActivityForResult(intent, 100);

        } else if (id == R.id.ll_nickname && userInfo != null) {
            // The nickname editor opens once the user info has loaded.
            Intent intent = new Intent(this, UserEditActivity.class);
            intent.putExtra("edit", 1);
            intent.putExtra("data", userInfo.nickname);
            startActivity(intent);

        } else if (id == R.id.ll_gender) {
            new GenderDialog().show(getSupportFragmentManager(), "gender");

        } else if (id == R.id.ll_binding_phone) {
            Intent intent = new Intent();
            intent.setClass(this, ModifyTelActivity.class);
            startActivityForResult(intent, 101);

        } else if (id == R.id.btn_verification) {
            // Started without a result; the profile is reloaded from the cache in the next
            // onResume anyway.
            startActivity(new Intent(this, Verification2Activity.class));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info2);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        initViews();
        if (currentUser == null) {
            currentUser = UserPreferences.getObject(this, UserId.class);
        }
        if (userService == null) {
            userService = BaseRequest.retrofit.create(UserService.class);
        }
        if (verificationService == null) {
            verificationService = BaseRequest.retrofit.create(VerificationService.class);
        }
        // Runs once per activity instance, unlike the profile, which is reread on every resume.
        loadVerification();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rereading the cache on each resume picks up whatever was saved to UserPreferences while
        // another screen was in front.
        userInfo = UserPreferences.getObject(this, UserInfo.class);
        if (userInfo == null) {
            loadUserInfo();
        } else {
            showUserInfo(userInfo);
        }
    }
}
