/*
 * Shows a simpler profile page with name, description, avatar and a set of rows linking to other
 * screens. onCreate wires the views in initViews, then reads the stored UserId and creates the
 * user service. Each onResume posts loadUser, which draws the cached UserInfo if one exists. Only
 * when none is cached does it fetch one from the server, saving it to preferences before drawing
 * it. onClick maps each registered view id to the screen it opens, with no signed-in check.
 */
package com.pelnolix.activitys.user;

import android.content.Intent;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelnolix.R;
import com.pelnolix.activitys.BaseActivity;
import com.pelnolix.activitys.ad.PrintMoneyActivity;
import com.pelnolix.activitys.ad.WelcomeSignActivity;
import com.pelnolix.activitys.print.AllOrderActivity;
import com.pelnolix.activitys.print.SelectCartActivity;
import com.pelnolix.commonutils.imageloader.ImageLoaderHelper;
import com.pelnolix.commonutils.internetrequest.BaseRequest;
import com.pelnolix.commonutils.internetrequest.api.UserService;
import com.pelnolix.commonutils.models.UserId;
import com.pelnolix.commonutils.models.UserInfo;
import com.pelnolix.commonutils.storage.UserPreferences;
import com.pelnolix.fragments.LoadingDialogFragment;
import com.pelnolix.helpers.ErrorHandler;

import io.reactivex.functions.Function;
import io.reactivex.observers.DisposableObserver;

public class UserActivity extends BaseActivity implements View.OnClickListener {
    private TextView tvName;
    private TextView tvDescription;

    private ImageView ivBackground;
    private ImageView ivIcon;

    private LinearLayout lineIntegral; //积分
    private LinearLayout lineMymsg; //我的消息
    private LinearLayout lineInfo; //个人资料
    private LinearLayout lineAddress; //地址管理
    private LinearLayout lineFeedback; //意见反馈
    private LinearLayout lineSetting; //设置

    private UserService userService = null;
    /**
     * Loaded in onCreate. It is only read inside loadUser, which the resume post calls after
     * onCreate has finished.
     */
    private UserId currentUserId = null;

    private void showUserInfo(UserInfo user) {
        tvName.setText(user.nickname);
        // A null or empty description falls back to the my_default_description string, so the line
        // shows placeholder text instead of nothing.
        tvDescription.setText(user.description == null || user.description.equals("") ? getString(R.string.my_default_description) : user.description);
        // The portrait URL feeds both the avatar and the background, which initViews greys out
        // with a zero-saturation filter.
        ImageLoader.getInstance().displayImage(user.portraitPicture, ivIcon, ImageLoaderHelper.displayOptions);
        ImageLoader.getInstance().displayImage(user.portraitPicture, ivBackground,ImageLoaderHelper.displayOptions);
    }

    /**
     * The server is asked only when no UserInfo is cached. Once any copy is saved, this screen
     * keeps showing that copy on every resume, and it changes only when something else saves a new
     * UserInfo, as UserEditActivity does after an edit.
     */
    private void loadUser() {
        final UserInfo cachedUser = UserPreferences.getObject(this, UserInfo.class);
        if (cachedUser == null) {
            final LoadingDialogFragment loadingDialog = LoadingDialogFragment.show(getSupportFragmentManager());
            userService.getUserInfo(currentUserId.userId, currentUserId.token)
                    .map(new Function<UserInfo, UserInfo>() {
                        @Override
                        public UserInfo apply(UserInfo user) {
                            // Saving in map stores the copy before onNext draws it, and this save
                            // is what makes later calls take the cached branch.
                            UserPreferences.saveObject(UserActivity.this, user);
                            return user;
                        }
                    })
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(new DisposableObserver<UserInfo>() {
                        @Override
                        public void onComplete() {
                            // Closed here on success and in onError on failure, so the dialog does
                            // not outlive the request.
                            loadingDialog.dismiss();
                        }

                        @Override
                        public void onError(Throwable e) {
                            ErrorHandler.handle(UserActivity.this, e);
                            loadingDialog.dismiss();

                        }

                        @Override
                        public void onNext(UserInfo user) {
                            showUserInfo(user);
                        }
                    });
        } else {
            showUserInfo(cachedUser);
        }
    }

    public void initViews(){
        tvName = (TextView) findViewById(R.id.tv_name);
        tvDescription = (TextView) findViewById(R.id.tv_description);

        ivBackground = (ImageView) findViewById(R.id.iv_background);

        //灰色滤镜
        ColorMatrix colorMatrix = new ColorMatrix();
        // Zero saturation drops all colour, so the background is drawn in greyscale.
        colorMatrix.setSaturation(0);
        ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(colorMatrix);
        ivBackground.setColorFilter(colorFilter);

        lineIntegral = (LinearLayout) findViewById(R.id.user_line_integral);
        lineMymsg = (LinearLayout) findViewById(R.id.user_line_mymsg);
        lineInfo = (LinearLayout) findViewById(R.id.user_line_info);
        lineAddress = (LinearLayout) findViewById(R.id.user_line_address);
        lineFeedback = (LinearLayout) findViewById(R.id.user_line_feedback);
        lineSetting = (LinearLayout) findViewById(R.id.user_line_setting);

        ivIcon = (ImageView) findViewById(R.id.iv_icon);
        findViewById(R.id.ll_my_order).setOnClickListener(this);
        findViewById(R.id.user_cart).setOnClickListener(this);
        findViewById(R.id.user_sign).setOnClickListener(this);

        lineIntegral.setOnClickListener(this);
        lineMymsg.setOnClickListener(this);
        lineInfo.setOnClickListener(this);
        lineAddress.setOnClickListener(this);
        lineFeedback.setOnClickListener(this);
        lineSetting.setOnClickListener(this);
        // Tapping the avatar opens the same UserInfoActivity as the profile row.
        ivIcon.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.ll_my_order) {//全部订单
            startActivity(new Intent(this, AllOrderActivity.class));

        }else if(id == R.id.user_line_setting){//设置
            startActivity(new Intent(this, SettingsActivity.class));

        }else if(id == R.id.user_line_feedback){//意见反馈
            startActivity(new Intent(this, FeedbackActivity.class));

        } else if (id == R.id.user_line_mymsg) {//我的消息

            startActivity(new Intent(this, MyMessageActivity.class));
        } else if (id == R.id.user_line_address) {//地址管理
            startActivity(new Intent(this, MyAddressListActivity.class));
        } else if (id == R.id.user_line_info) {//个人资料设置
            startActivity(new Intent(this, UserInfoActivity.class));
        } else if (id == R.id.user_line_integral) {//积分
            startActivity(new Intent(this, PrintMoneyActivity.class));
        } else if (id == R.id.user_sign) {//每日签到
            Intent intent = new Intent(this, WelcomeSignActivity.class);
            // The sign screen receives isOpen=true, and FLAG_ACTIVITY_NO_HISTORY keeps it off the
            // back stack after the user leaves.
            intent.putExtra("isOpen", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(intent);
        }else if (id == R.id.user_cart) {//购物车
            startActivity(new Intent(this, SelectCartActivity.class));
        }else if (id == R.id.iv_icon) {//点击头像到个人资料
            startActivity(new Intent(this, UserInfoActivity.class));

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user);
        setExitOnDoubleBack(true);
        initViews();

        // The field starts as null, so each new instance reads the id from preferences here.
        if (currentUserId == null){
            currentUserId = UserPreferences.getObject(this, UserId.class);
        }

        if (userService == null)
            userService = BaseRequest.retrofit.create(UserService.class);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Deferred until ivIcon is attached and the current main-thread work is done, so the views
        // from initViews exist when loadUser draws into them.
        ivIcon.post(new Runnable() {
            @Override
            public void run() {
                loadUser();
            }
        });
    }
}
