/*
 * Collects a student verification form (real name, university, school, entrance year and month,
 * and one photo) and submits it. The photo comes from PhotoSelectActivity and the entrance time
 * from a year-month picker dialog. submitVerification checks the fields, uploads the photo file,
 * then sends the form as JSON with the photo's MD5 in place of its path. Success shows a toast and
 * closes the activity; errors go to ErrorHandler.
 */
package com.pelnolix.activitys.good;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnolix.R;
import com.pelnolix.activitys.BaseActivity;
import com.pelnolix.activitys.utils.PhotoSelectActivity;
import com.pelnolix.commonutils.hash.FileHasher;
import com.pelnolix.commonutils.internetrequest.BaseRequest;
import com.pelnolix.commonutils.internetrequest.api.VerificationService;
import com.pelnolix.commonutils.models.UserId;
import com.pelnolix.commonutils.storage.UserPreferences;
import com.pelnolix.helpers.BitmapSampler;
import com.pelnolix.helpers.ErrorHandler;
import com.pelnolix.helpers.OssUploader;
import com.pelnolix.fragments.YearMonthPickerDialogFragment;
import com.pelnolix.fragments.LoadingDialogFragment;

import io.reactivex.functions.Function;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.ObservableSource;

import java.io.File;
import java.util.Date;

public class Verification2Activity extends BaseActivity
        implements View.OnClickListener, YearMonthPickerDialogFragment.OnYearMonthSelectedListener {
    private EditText realNameEdit;
    private EditText universityEdit;
    private EditText schoolEdit;
    private LinearLayout entranceTimeLayout;
    private ImageView photoView;
    private TextView yearView, monthView;
    private UserId userId;
    private VerificationService verificationService = null;
    /**
     * Local file path from the picker; null until a photo is chosen.
     */
    private String photoPath = null;
    /**
     * Date.getYear() counts from 1900, so adding 1900 gives the current calendar year. Together
     * with month 9 it seeds the picker.
     */
    private int selectedYear = (new Date()).getYear() + 1900;
    private int selectedMonth = 9;
    /**
     * Stays null until the picker reports a choice, so the default year and month alone do not
     * pass validation.
     */
    private String entranceTime = null;
    LoadingDialogFragment loadingDialog = null;

    private void submitVerification() {
        // -1 marks no problem. The checks run from the last field upward and each later failure
        // overwrites the earlier one, so the toast names the highest failing field. With both the
        // name and the photo missing, it reports the real name.
        int toastResId = -1;
        if (photoPath == null)
            toastResId = R.string.verification2_photo_null;
        if (entranceTime == null)
            toastResId = R.string.verification2_entrance_time_null;
        if (schoolEdit.getText().toString().equals(""))
            toastResId = R.string.verification2_school_null;
        if (universityEdit.getText().toString().equals(""))
            toastResId = R.string.verification2_university_null;
        if (realNameEdit.getText().toString().equals(""))
            toastResId = R.string.verification2_real_name_null;

        if (toastResId != -1) {
            Toast.makeText(this, toastResId, Toast.LENGTH_SHORT).show();
        } else {
            final FormData formData = new FormData();
            formData.realName = realNameEdit.getText().toString();
            formData.university = universityEdit.getText().toString();
            formData.school = schoolEdit.getText().toString();
            formData.entranceTime = entranceTime;
            // The photoPath key carries the MD5 of the file, not its path.
            formData.photoPath = FileHasher.computeMd5(new File(photoPath));
            loadingDialog = LoadingDialogFragment.show(this.getSupportFragmentManager());
            // The upload's emitted value is not used; each emission triggers the submit request
            // built from formData.
            OssUploader.uploadFile(photoPath, 7, this, userId)
                    .flatMap(new Function<String, ObservableSource<String>>() {
                        @Override
                        public ObservableSource<String> apply(String s) throws Exception {
                            // Gson writes FormData's field names as the JSON keys.
                            return verificationService.submitStudentVerification(userId.userId, userId.token, BaseRequest.gson.toJson(formData));
                        }
                    })
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(new DisposableObserver<String>() {
                        @Override
                        public void onNext(String s) {
                            Toast.makeText(Verification2Activity.this, R.string.verification2_submit_success, Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onError(Throwable t) {
                            ErrorHandler.handle(Verification2Activity.this, t);
                            loadingDialog.dismiss();
                        }

                        @Override
                        public void onComplete() {
                            // The activity closes only on completion, after onNext has shown the
                            // success toast.
                            loadingDialog.dismiss();
                            finish();
                        }
                    });
        }
    }

    @Override
    public void onYearMonthSelected(int year, int month) {
        this.selectedYear = year;
        this.selectedMonth = month;
        monthView.setText(month + "");
        yearView.setText(year + "");
        // Stored unpadded, e.g. month 9 gives a "-9" suffix.
        entranceTime = year + "-" + month;
    }

    public void initViews() {
        realNameEdit = (EditText) findViewById(R.id.et_realname);
        universityEdit = (EditText) findViewById(R.id.et_university);
        schoolEdit = (EditText) findViewById(R.id.et_school);
        entranceTimeLayout = (LinearLayout) findViewById(R.id.ll_entrancetime);
        entranceTimeLayout.setOnClickListener(this);
        photoView = (ImageView) findViewById(R.id.iv_image);
        findViewById(R.id.btn_submit).setOnClickListener(this);
        photoView.setOnClickListener(this);

        yearView = (TextView) findViewById(R.id.tv_year);
        monthView = (TextView) findViewById(R.id.tv_month);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 100 pairs with the PhotoSelectActivity launch in onClick.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            photoPath = data.getStringExtra("path");
            // Decodes a bitmap sampled to the view's current width instead of the full-size image.
            photoView.setImageBitmap(BitmapSampler.decodeSampledBitmap(photoPath, photoView.getWidth()));
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_submit) {
            submitVerification();
        } else if (id == R.id.iv_image) {
            startActivityForResult(new Intent(this, PhotoSelectActivity.class), 100);
        } else if (id == R.id.ll_entrancetime) {
            YearMonthPickerDialogFragment dialog = new YearMonthPickerDialogFragment();
            dialog.setMonth(selectedMonth);
            // The picker offers twenty years on either side of the last chosen year, starting on
            // it.
            dialog.setYearRange(selectedYear - 20, selectedYear + 20, selectedYear);
            dialog.show(getSupportFragmentManager(), "YEARMONTH");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verification2);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        initViews();
        // Read after initViews; it is needed only when submitting.
        userId = UserPreferences.getObject(this, UserId.class);
        if (verificationService == null)
            verificationService = BaseRequest.retrofit.create(VerificationService.class);
    }

    /**
     * Used only for Gson serialization, which reads these private fields by reflection.
     */
    private class FormData {
        private String realName, school, university;
        private String entranceTime;
        private String photoPath;
    }
}
