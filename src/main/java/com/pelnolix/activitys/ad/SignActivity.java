/*
 * Daily check-in screen. On creation it calls signService.signIn with the stored user id and token
 * and renders the response. The response sets the consecutive-day count and shows either the
 * earned amount or the already-signed notice. It also highlights one of five day circles for each
 * consecutive day. Both Back and the close icon open Navigation2Activity.
 */
package com.pelnolix.activitys.ad;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnolix.R;
import com.pelnolix.activitys.BaseActivity;
import com.pelnolix.activitys.Navigation2Activity;
import com.pelnolix.commonutils.internetrequest.BaseRequest;
import com.pelnolix.commonutils.internetrequest.api.AdvertisementApi;
import com.pelnolix.commonutils.models.SignInInfo;
import com.pelnolix.commonutils.models.UserId;
import com.pelnolix.commonutils.storage.UserPreferences;
import com.pelnolix.fragments.LoadingDialogFragment;
import com.pelnolix.helpers.ErrorHandler;
import com.pelnolix.helpers.FormatUtils;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.observers.DisposableObserver;

/**
 * 签到
 */
public class SignActivity extends BaseActivity implements View.OnClickListener {
    private ImageView closeImageView;
    /**
     * Five views in day order, so index i is the circle for day i + 1.
     */
    private List<TextView> dayCountViews;
    private TextView daysCountView, incomeView, signedView;

    private AdvertisementApi signService = null;
    private UserId userId = null;
    private LinearLayout pointLayout;


    private void bindListeners() {
        closeImageView.setOnClickListener(this);
    }


    /**
     * Shows a loading dialog while the request runs and dismisses it on either completion or
     * error.
     */
    private void loadSignInfo() {
        final LoadingDialogFragment loadingDialog = LoadingDialogFragment.show(getSupportFragmentManager());
        signService.signIn(userId.userId, userId.token)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<SignInInfo>() {
                    @Override
                    public void onComplete() {
                        loadingDialog.dismiss();
                    }

                    @Override
                    public void onError(Throwable e) {
                        ErrorHandler.handle(SignActivity.this, e);
                        loadingDialog.dismiss();
                    }

                    @Override
                    public void onNext(SignInInfo signInInfo) {
                        // Concatenating with "" turns the int into text; passing a bare int to
                        // setText would be read as a string resource id.
                        daysCountView.setText("" + signInInfo.consecutiveSignInDays);

                        if (signInInfo.temporaryIncomeInCent == 0) {// 签到过了
                            signedView.setVisibility(View.VISIBLE);
                            pointLayout.setVisibility(View.GONE);
                        } else {
                            // The amount shown is temporary plus regular income in cents. For
                            // example, 50 and 100 display formatAmount(150).
                            incomeView.setText(FormatUtils.formatAmount(signInInfo.temporaryIncomeInCent + signInInfo.incomeInCent));
                            pointLayout.setVisibility(View.VISIBLE);
                            signedView.setVisibility(View.GONE);
                        }

                        // Highlights the first N circles, where N is the consecutive-day count.
                        // For example, 3 days colours tv_count1 to tv_count3 yellow with black
                        // text.
                        for (int i = 0; i < signInInfo.consecutiveSignInDays; i++) {
                            TextView countView = dayCountViews.get(i);
                            countView.setBackgroundResource(R.drawable.btn_yellow_circular);
                            countView.setTextColor(Color.BLACK);
                        }
                    }
                });
    }

    public void initViews() {
        closeImageView = (ImageView) findViewById(R.id.sign_img_close);
        dayCountViews = new ArrayList<>();
        dayCountViews.add((TextView) findViewById(R.id.tv_count1));
        dayCountViews.add((TextView) findViewById(R.id.tv_count2));
        dayCountViews.add((TextView) findViewById(R.id.tv_count3));
        dayCountViews.add((TextView) findViewById(R.id.tv_count4));
        dayCountViews.add((TextView) findViewById(R.id.tv_count5));
        daysCountView = (TextView) findViewById(R.id.tv_count);
        incomeView = (TextView) findViewById(R.id.tv_income);
        pointLayout = (LinearLayout) findViewById(R.id.ll_point);
        signedView = (TextView) findViewById(R.id.tv_signed);
        // Gives the inherited toolbar the red_press colour from resources.
        toolbar.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(this, R.color.red_press));
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, and no flags are set, so this screen stays in the
        // back stack under the new Navigation2Activity.
        Intent intent = new Intent(this, Navigation2Activity.class);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        // Built before the switch, so it is created even for clicks that match no case.
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.sign_img_close:
                intent.setClass(this, Navigation2Activity.class);
                startActivity(intent);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign);
        initViews();
        bindListeners();
        // Must be read before loadSignInfo, which dereferences it for the id and token.
        userId = UserPreferences.getObject(this, UserId.class);
        if (signService == null) {
            signService = BaseRequest.retrofit.create(AdvertisementApi.class);
        }

        loadSignInfo();
    }
}
