/*
 * Lets the signed-in user view and edit their profile: portrait, gender, entrance year,
 * university, nickname, real name, dormitory, signature and bound phone. The profile works as a
 * cache. Each onResume reads UserInfo from UserPreferences and falls back to UserService only when
 * nothing is stored, and gender, year and university updates save the server's reply back there.
 * Text fields open UserEditActivity with an edit code, while gender, year and university use
 * dialogs whose callbacks send a one-field JSON body to updateUserInfo. A new portrait goes
 * through a chain: MD5 hash, existence check, optionally an OSS credential and an UploadDialog
 * transfer, then uploadFile registers it and stores the new portrait URL.
 */
package com.pelnolix.activitys.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelnolix.R;
import com.pelnolix.activitys.BaseActivity;
import com.pelnolix.activitys.utils.PhotoSelectActivity;
import com.pelnolix.commonutils.imageloader.ImageLoaderHelper;
import com.pelnolix.commonutils.internetrequest.BaseRequest;
import com.pelnolix.commonutils.internetrequest.api.DownloadApi;
import com.pelnolix.commonutils.internetrequest.api.UserService;
import com.pelnolix.commonutils.models.OSSCredential;
import com.pelnolix.commonutils.models.OSSFile;
import com.pelnolix.commonutils.models.UserId;
import com.pelnolix.commonutils.models.UserInfo;
import com.pelnolix.commonutils.storage.UserPreferences;
import com.pelnolix.commonutils.hash.FileHasher;
import com.pelnolix.fragments.GenderDialog;
import com.pelnolix.fragments.LoadingDialogFragment;
import com.pelnolix.fragments.UniversityDialogFragment;
import com.pelnolix.fragments.UploadDialog;
import com.pelnolix.fragments.YearPickerDialogFragment;
import com.pelnolix.helpers.ErrorHandler;
import com.pelnolix.helpers.UriPathUtils;

import io.reactivex.functions.Function;
import io.reactivex.observers.DisposableObserver;

import java.io.File;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoActivity extends BaseActivity
        implements View.OnClickListener, UniversityDialogFragment.OnUniversitySelectedListener,
        YearPickerDialogFragment.OnYearSelectedListener, UploadDialog.UploadListener, GenderDialog.GenderListener {
    // 本页面部件
    private TextView phoneView;
    /**
     * Looked up by the same id as phoneView, so both fields refer to one widget.
     */
    private TextView phoneEditView;
    private TextView nicknameView;
    private TextView realNameView;
    /**
     * Shows the bound telephone and receives the new number returned by ModifyTelActivity.
     */
    private TextView telView;
    private TextView schoolView;
    private TextView entranceTimeView;
    private TextView dormitoryView;
    /**
     * Serves both as the description label and as the tap target that opens description editing.
     */
    private TextView signView;
    private TextView genderView;
    private ImageView avatarView;

    private UserService userService = null;
    private UserId currentUser = null;
    private UserInfo userInfo = null;
    /**
     * A single DownloadApi instance serves the existence check, the credential request and the
     * portrait registration.
     */
    private DownloadApi ossService = null;
    /**
     * The reply from the latest checkFile. It is kept so that startOssUpload can hand it to
     * UploadDialog after the credential request returns.
     */
    private OSSFile ossFile;

    private int gender;

    /**
     * Gender 1 shows male and any other value female. A null or empty description shows the edit
     * prompt string instead, so the signature row never appears blank.
     */
    private void showUserInfo(UserInfo userInfo) {
        nicknameView.setText(userInfo.nickname);
        telView.setText(userInfo.telephone);
        entranceTimeView.setText(userInfo.entranceTime);
        realNameView.setText(userInfo.realName);
        schoolView.setText(userInfo.universityName);
        dormitoryView.setText(userInfo.dormitory);
        gender = userInfo.gender;
        ImageLoader.getInstance().displayImage(userInfo.portraitPicture, avatarView, ImageLoaderHelper.displayOptions);
        if (userInfo.gender == 1) {
            genderView.setText(getString(R.string.user_info_male));
        } else {
            genderView.setText(getString(R.string.user_info_female));
        }

        if (userInfo.description != null && !userInfo.description.equals("")){
            signView.setText(userInfo.description);
        } else {
            signView.setText(R.string.user_info_sign_edit);
        }
    }

    /**
     * Starts the portrait chain from a local file path. Each step runs only after the previous
     * reply arrives, and any error stops the chain through ErrorHandler.
     */
    private void uploadAvatar(final String path) {
        final String hash = FileHasher.computeMd5(new File(path));
        // A null hash means hashing failed; the user sees a toast and nothing is sent.
        if (hash == null) {
            Toast.makeText(this, R.string.error_hash_null, Toast.LENGTH_SHORT).show();
        } else {
            // The file's MD5 and type 1 are checked first; the reply is stored in ossFile before
            // branching.
            ossService.checkFile(hash, 1)
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(new DisposableObserver<OSSFile>() {
                        @Override
                        public void onComplete() {
                        }

                        @Override
                        public void onError(Throwable error) {
                            ErrorHandler.handle(UserInfoActivity.this, error);
                        }

                        public void onSuccess(OSSFile ossFile) {
                            UserInfoActivity.this.ossFile = ossFile;
                            // When the server reports the file as existing, the credential and
                            // dialog steps are skipped and the portrait is registered straight
                            // away.
                            if (ossFile.isExisted) {
                                uploadFile(path, hash);
                            } else {
                                requestOssCredential(path, hash);
                            }
                        }

                        @Override
                        public void onNext(OSSFile ossFile) {
                            onSuccess(ossFile);
                        }
                    });
        }
    }

    /**
     * Fetches an OSS credential for type 1, the same type passed to checkFile and uploadPortrait,
     * and hands it to startOssUpload.
     */
    private void requestOssCredential(final String path, final String hash) {
        // request oss credentials
        ossService.getOssCredential(currentUser.userId, 1, currentUser.token)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<OSSCredential>() {
                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onError(Throwable error) {
                        ErrorHandler.handle(UserInfoActivity.this, error);
                    }

                    public void onSuccess(OSSCredential ossCredential) {
                        startOssUpload(path, hash, ossCredential);
                    }

                    @Override
                    public void onNext(OSSCredential ossCredential) {
                        onSuccess(ossCredential);
                    }
                });
    }

    /**
     * Registers the file as the portrait using its hash, type 1 and the path's base name and
     * extension. It is reached either from an existing-file check or from a successful
     * UploadDialog result.
     */
    private void uploadFile(String path, String hash) {
        ossService.uploadPortrait(currentUser.userId, currentUser.token, hash, 1, UriPathUtils.getFileNameWithoutExtension(path),
                UriPathUtils.getExtension(path))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<com.pelnolix.commonutils.models.File>() {
                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onError(Throwable error) {
                        ErrorHandler.handle(UserInfoActivity.this, error);
                    }

                    public void onSuccess(com.pelnolix.commonutils.models.File file) {
                        Toast.makeText(UserInfoActivity.this, R.string.user_info_upload_success, Toast.LENGTH_SHORT).show();
                        // The returned portrait URL is written into the in-memory userInfo, saved
                        // so later resumes show it, and the screen is redrawn.
                        userInfo.portraitPicture = file.getUserPortraitURL();
                        UserPreferences.saveObject(UserInfoActivity.this, userInfo);
                        showUserInfo(userInfo);
                    }

                    @Override
                    public void onNext(com.pelnolix.commonutils.models.File file) {
                        onSuccess(file);
                    }
                });
    }

    /**
     * Same fetch-and-cache path as the other profile loads: a loading dialog, then the reply is
     * saved on the main thread, because map follows observeOn, and stored in userInfo.
     */
    private void loadUserInfo() {
        final LoadingDialogFragment loadingDialog = LoadingDialogFragment.show(getSupportFragmentManager());
        userService.getUserInfo(currentUser.userId, currentUser.token)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .map(new Function<UserInfo, UserInfo>() {
                    @Override
                    public UserInfo apply(UserInfo userInfo) {
                        UserPreferences.saveObject(UserInfoActivity.this, userInfo);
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
                        ErrorHandler.handle(UserInfoActivity.this, error);
                        loadingDialog.dismiss();
                    }

                    public void onSuccess(UserInfo userInfo) {
                        UserInfoActivity.this.userInfo = userInfo;
                        showUserInfo(userInfo);
                    }

                    @Override
                    public void onNext(UserInfo userInfo) {
                        onSuccess(userInfo);
                    }
                });
    }

    @Override
    public void onUniversitySelected(final int universityId, final String universityName) {
        // A null name means no university was picked, so no request is made.
        if (universityName != null) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("universityId", universityId);
            } catch (JSONException e) {
            }
            final LoadingDialogFragment loadingDialog = LoadingDialogFragment.show(getSupportFragmentManager());
            userService.updateUserInfo(currentUser.userId, currentUser.token, jsonObject.toString())
                    .map(new Function<UserInfo, UserInfo>() {
                        @Override
                        public UserInfo apply(UserInfo userInfo) {
                            UserPreferences.saveObject(UserInfoActivity.this, userInfo);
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
                            ErrorHandler.handle(UserInfoActivity.this, error);
                            loadingDialog.dismiss();
                        }

                        public void onSuccess(UserInfo userInfo) {
                            userInfo.universityId = universityId;
                            // The label shows the name the dialog passed in, not a name from the
                            // reply.
                            schoolView.setText(universityName);
                        }

                        @Override
                        public void onNext(UserInfo userInfo) {
                            onSuccess(userInfo);
                        }
                    });
        }
    }

    /**
     * Depends on ossFile having been set by uploadAvatar's check. The dialog carries out the
     * transfer and reports back through onUploadResult.
     */
    public void startOssUpload(String path, String md5, OSSCredential credential) {
        UploadDialog uploadDialog = new UploadDialog();
        uploadDialog.setUploadData(path, md5, ossFile, credential);
        uploadDialog.show(getSupportFragmentManager(), "upload");
    }

    @Override
    public void onUploadResult(String path, String md5, String message) {
        if (path != null) {
            uploadFile(path, md5);
        } else {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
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
                        UserPreferences.saveObject(UserInfoActivity.this, userInfo);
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
                        ErrorHandler.handle(UserInfoActivity.this, error);
                    }

                    public void onSuccess(UserInfo userInfo) {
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

    @Override
    public void onYearSelected(final int year) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("entranceTime", "" + year);
        } catch (JSONException e) {
        }
        final LoadingDialogFragment loadingDialog = LoadingDialogFragment.show(getSupportFragmentManager());
        userService.updateUserInfo(currentUser.userId, currentUser.token, jsonObject.toString())
                .map(new Function<UserInfo, UserInfo>() {
                    @Override
                    public UserInfo apply(UserInfo userInfo) {
                        UserPreferences.saveObject(UserInfoActivity.this, userInfo);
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
                        ErrorHandler.handle(UserInfoActivity.this, error);
                        loadingDialog.dismiss();
                    }

                    public void onSuccess(UserInfo userInfo) {
                        entranceTimeView.setText(userInfo.entranceTime);
                    }

                    @Override
                    public void onNext(UserInfo userInfo) {
                        onSuccess(userInfo);
                    }
                });
    }


    /**
     * Must follow setContentView. Every view registered here sends its taps to onClick, which
     * branches on the view id.
     */
    public void initViews() {
        avatarView = (ImageView) findViewById(R.id.iv_icon);

        phoneView = (TextView) findViewById(R.id.user_info_mdftel);
        nicknameView = (TextView) findViewById(R.id.user_info_nickname);
        realNameView = (TextView) findViewById(R.id.user_info_name);
        telView = (TextView) findViewById(R.id.user_info_tel);
        schoolView = (TextView) findViewById(R.id.user_info_school);
        entranceTimeView = (TextView) findViewById(R.id.user_info_time);
        dormitoryView = (TextView) findViewById(R.id.user_info_myaddr);
        signView = (TextView) findViewById(R.id.user_info_sign);
        genderView = (TextView) findViewById(R.id.tv_gender);
        phoneEditView = (TextView) findViewById(R.id.user_info_mdftel);

        phoneView.setOnClickListener(this);
        signView.setOnClickListener(this);

        findViewById(R.id.ll_gender).setOnClickListener(this);
        findViewById(R.id.ll_icon).setOnClickListener(this);
        findViewById(R.id.ll_year).setOnClickListener(this);
        findViewById(R.id.ll_school).setOnClickListener(this);
        findViewById(R.id.ll_nickname).setOnClickListener(this);
        findViewById(R.id.ll_name).setOnClickListener(this);
        findViewById(R.id.ll_address).setOnClickListener(this);
    }

    // 页面返回
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Matching on the request code alone means a non-OK picker result is dropped here and
        // never reaches super.
        if (requestCode == 100) {
            if (resultCode == RESULT_OK) {
                String path = data.getStringExtra("path");
                // The picked image's path starts the hash, check and upload chain in uploadAvatar.
                uploadAvatar(path);
            }
        } else if (requestCode == 101 && resultCode == RESULT_OK) {
            // The new number from ModifyTelActivity goes into the label only; the cached UserInfo
            // is not changed here.
            this.telView.setText(data.getStringExtra("phone"));
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.user_info_mdftel) {
            Intent intent = new Intent();
            intent.setClass(this, ModifyTelActivity.class);

            startActivityForResult(intent, 101);

        } else if (id == R.id.ll_gender) {
            new GenderDialog().show(getSupportFragmentManager(), "gender");

        } else if (id == R.id.ll_year) {
            YearPickerDialogFragment eyDialog = new YearPickerDialogFragment();
            Date date = new Date();
            // Date.getYear counts from 1900, so a getYear() of 115 gives 2015, the default when
            // the label holds no number.
            int year = date.getYear() + 1900;
            try {
                // A numeric label becomes the preselected year. Empty or non-numeric text throws,
                // is caught, and leaves the current year in place.
                year = Integer.parseInt(entranceTimeView.getText().toString());
            } catch (Exception e) {
            }
            // The range runs from 1990 to ten years past the current year, for example 1990 to
            // 2025 when getYear() is 115.
            eyDialog.setYearRange(1990, date.getYear() + 10 + 1900, year);
            eyDialog.show(getSupportFragmentManager(), "year");

        } else if (id == R.id.ll_school) {
            UniversityDialogFragment dialog = new UniversityDialogFragment();
            // Preselects the university stored in the loaded profile.
            dialog.setSelection(userInfo.universityId, userInfo.universityName);
            dialog.show(getSupportFragmentManager(), "university");

        } else if (id == R.id.ll_icon) {
            Intent intent = new Intent(this, PhotoSelectActivity.class);
            intent.putExtra("crop", true);
            startActivityForResult(intent, 100);

        } else if (id == R.id.ll_nickname) {
            Intent intent = new Intent(this, UserEditActivity.class);

            // Edit code 1 opens nickname editing, with the current nickname passed in "data".
            intent.putExtra("edit", 1);
            intent.putExtra("data", userInfo.nickname);
            startActivity(intent);

        } else if (id == R.id.ll_name) {
            Intent intent = new Intent(this, UserEditActivity.class);

            // Edit code 0 opens real-name editing, with the current real name passed in "data".
            intent.putExtra("edit", 0);
            intent.putExtra("data", userInfo.realName);
            startActivity(intent);

        } else if (id == R.id.ll_address) {
            Intent intent = new Intent(this, UserEditActivity.class);

            // Edit code 2 opens dormitory editing, with the current dormitory passed in "data".
            intent.putExtra("edit", 2);
            intent.putExtra("data", userInfo.dormitory);
            startActivity(intent);

        } else if (id == R.id.user_info_sign) {
            Intent intent = new Intent(this, UserEditActivity.class);

            // Edit code 3 opens description editing; the value in "data" may be null or empty.
            intent.putExtra("edit", 3);
            intent.putExtra("data", userInfo.description);
            startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        initViews();
        // The stored UserId supplies the userId and token that every request here uses.
        if (currentUser == null) {
            currentUser = UserPreferences.getObject(this, UserId.class);
        }
        if (userService == null) {
            userService = BaseRequest.retrofit.create(UserService.class);
        }
        if (ossService == null) {
            ossService = BaseRequest.retrofit.create(DownloadApi.class);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rereading the cache on each resume shows edits saved while UserEditActivity or another
        // screen was in front, and it fetches from the network only when nothing is cached.
        userInfo = UserPreferences.getObject(this, UserInfo.class);
        if (userInfo == null) {
            loadUserInfo();
        } else {
            showUserInfo(userInfo);
        }
    }
}
