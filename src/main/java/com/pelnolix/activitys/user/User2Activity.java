/*
 * Shows the signed-in user's profile page with a collapsing header, counters for balance, orders
 * and cart items, and links to other screens. onCreate reads the stored UserId, then initViews
 * wires the views and switches the layout between a signed-in panel and a login button, and only
 * after that is the user service created. Every onResume posts loadUser, which draws any cached
 * UserInfo at once, then fetches a fresh copy and saves it to preferences before drawing it again.
 * Most click targets compare the stored id with the login_userid resource and send a matching user
 * to WXEntryActivity with a prompt instead of the target screen.
 */
package com.pelnolix.activitys.user;

import android.content.Intent;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnolix.R;
import com.pelnolix.activitys.BaseActivity;
import com.pelnolix.activitys.ad.PrintMoneyActivity;
import com.pelnolix.activitys.ad.WelcomeSignActivity;
import com.pelnolix.activitys.bbs.BBSActivity;
import com.pelnolix.activitys.print.AllOrderActivity;
import com.pelnolix.activitys.print.SelectCartActivity;
import com.pelnolix.activitys.utils.QRScannerActivity;
import com.pelnolix.commonutils.imageloader.ImageLoaderHelper;
import com.pelnolix.commonutils.internetrequest.BaseRequest;
import com.pelnolix.commonutils.internetrequest.api.UserService;
import com.pelnolix.commonutils.models.Cart;
import com.pelnolix.commonutils.models.UserId;
import com.pelnolix.commonutils.models.UserInfo;
import com.pelnolix.commonutils.realm.RealmHelper;
import com.pelnolix.commonutils.storage.UserPreferences;
import com.pelnolix.fragments.LoadingDialogFragment;
import com.pelnolix.helpers.ErrorHandler;
import com.pelnolix.helpers.FormatUtils;
import com.pelnolix.helpers.ScreenUtils;
import com.pelnolix.wxapi.WXEntryActivity;

import io.reactivex.functions.Function;
import io.reactivex.observers.DisposableObserver;

public class User2Activity extends BaseActivity implements View.OnClickListener {

    private ImageView ivIcon;
    private ImageView ivBackground;
    private TextView tvName;
    private TextView tvUniversity;
    private ImageView ivLevel;
    private TextView tvSchool;
    private TextView tvLogin;

    private TextView tvBalanceCount;
    private TextView tvOrderCount;
    private TextView tvShoppingCount;

    private LinearLayout llUser;

    private CollapsingToolbarLayout collapsingToolbar;
    private AppBarLayout appBarLayout;
    private int statusBarHeight;                // 状态栏高度
    private TextView collapsedTitleView;
    private UserService userService = null;

    /**
     * Fills the header and counters from one UserInfo. It is called for the cached copy and again
     * for each fetched copy, so each shown field is overwritten on every call.
     */
    private void showUserInfo(UserInfo user) {
        tvName.setText(user.nickname);
        tvUniversity.setText(user.universityName);

        tvSchool.setText(user.schoolName);
        // The balance arrives in cents, and FormatUtils.formatAmount turns that integer into
        // display text.
        tvBalanceCount.setText(FormatUtils.formatAmount(user.userTotalBalanceInCent));
        tvOrderCount.setText(user.userTotalOrderCount + "");

        // The cart count does not come from UserInfo. It is the number of Cart rows in the local
        // Realm, so it reflects what is stored on this device at the moment of each call.
        tvShoppingCount.setText(RealmHelper.realm.where(Cart.class).count()+"");

        // Only vip values 1, 2 and 3 pick a badge. Any other value leaves whatever image ivLevel
        // already shows.
        switch (user.vip) {
            case 1:
                ivLevel.setImageResource(R.mipmap.jade_icon);
                break;
            case 2:
                ivLevel.setImageResource(R.mipmap.sliver_icon);
                break;
            case 3:
                ivLevel.setImageResource(R.mipmap.gold_icon);
                break;
        }
        // The same portrait URL feeds both the avatar and the header background. The background
        // appears grey because initViews gave it a zero-saturation filter.
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(user.portraitPicture, ivIcon, ImageLoaderHelper.displayOptions);
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(user.portraitPicture, ivBackground,ImageLoaderHelper.displayOptions);
    }

    /**
     * Read from preferences in onCreate before initViews, because initViews dereferences it to
     * choose the signed-in or signed-out layout.
     */
    private UserId currentUserId = null;

    /**
     * Shows cached data first so the screen is filled without waiting, and then always asks the
     * server. The loading dialog stays up until the request completes or fails.
     */
    private void loadUser() {
        UserInfo cachedUser = UserPreferences.getObject(this, UserInfo.class);
        if (cachedUser != null) {
            showUserInfo(cachedUser);
        }
        final LoadingDialogFragment loadingDialog = LoadingDialogFragment.show(getSupportFragmentManager());
        // The request runs on the IO scheduler and results are delivered on the main thread, so
        // the map step below also runs off the main thread.
        userService.getUserInfo(currentUserId.userId, currentUserId.token)
                .map(new Function<UserInfo, UserInfo>() {
                    @Override
                    public UserInfo apply(UserInfo user) {
                        // Saving inside map stores the fresh copy before onNext draws it, so the
                        // next cached read, here or on another screen, sees this result.
                        UserPreferences.saveObject(User2Activity.this, user);
                        return user;
                    }
                })
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<UserInfo>() {
                    @Override
                    public void onComplete() {
                        // The dialog is closed here and in onError; onNext never closes it.
                        loadingDialog.dismiss();
                    }

                    @Override
                    public void onError(Throwable e) {
                        ErrorHandler.handle(User2Activity.this, e);
                        loadingDialog.dismiss();

                    }

                    @Override
                    public void onNext(UserInfo user) {
                        showUserInfo(user);
                    }
                });
    }

    /**
     * Must run after currentUserId is set, since the final branch reads its userId.
     */
    public void initViews(){
        ivIcon = (ImageView) findViewById(R.id.iv_icon);
        ivBackground = (ImageView) findViewById(R.id.iv_background);

        //灰色滤镜
        ColorMatrix colorMatrix = new ColorMatrix();
        // A saturation of 0 removes all colour, so the background image is drawn in greyscale.
        colorMatrix.setSaturation(0);
        ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(colorMatrix);
        ivBackground.setColorFilter(colorFilter);

        tvName = (TextView) findViewById(R.id.tv_name);
        ivLevel = (ImageView) findViewById(R.id.iv_level);
        tvUniversity = (TextView) findViewById(R.id.tv_university);
        tvSchool = (TextView) findViewById(R.id.tv_school);
        tvBalanceCount = (TextView) findViewById(R.id.tv_balanceCount);
        tvOrderCount = (TextView) findViewById(R.id.tv_orderCount);
        tvShoppingCount = (TextView) findViewById(R.id.tv_shoppingCount);

        findViewById(R.id.tv_address).setOnClickListener(this);
        findViewById(R.id.tv_signin).setOnClickListener(this);
        findViewById(R.id.tv_bicycle).setOnClickListener(this);
        findViewById(R.id.tv_setting).setOnClickListener(this);
        findViewById(R.id.tv_contact_us).setOnClickListener(this);

        findViewById(R.id.ll_price).setOnClickListener(this);
        findViewById(R.id.ll_order).setOnClickListener(this);
        findViewById(R.id.ll_shopping_cart).setOnClickListener(this);

        statusBarHeight = ScreenUtils.getStatusBarHeight(this);
        appBarLayout = (AppBarLayout) findViewById(R.id.appBarLayout);
        collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsingToolbarLayout);

        collapsedTitleView = (TextView) findViewById(R.id.tv_title);

        // 折叠到工具栏高度时显示标题
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // verticalOffset is 0 when fully expanded and grows more negative as the bar
                // collapses. The title appears once the visible header is no taller than toolbar
                // plus status bar. For example, with toolbar 56, status bar 24 and collapsing
                // layout 300, the threshold is -220, so the title shows from offset -220 downward
                // and hides above it.
                if (toolbar.getHeight() + statusBarHeight - collapsingToolbar.getHeight() >= verticalOffset) {
                    collapsedTitleView.setVisibility(View.VISIBLE);
                } else {
                    collapsedTitleView.setVisibility(View.GONE);
                }
            }
        });

        // An id equal to the login_userid resource selects the signed-out layout: background and
        // user panel hidden, toolbar shown, and only the login text clickable. Otherwise the user
        // panel is clickable and the login text is hidden.
        if (currentUserId.userId.equals(this.getString(R.string.login_userid))){
            ivBackground.setVisibility(View.GONE);
            llUser = (LinearLayout) findViewById(R.id.ll_user);
            llUser.setVisibility(View.GONE);
            toolbar.setVisibility(View.VISIBLE);
            findViewById(R.id.tv_login).setOnClickListener(this);
        }else {
            findViewById(R.id.ll_user).setOnClickListener(this);
            tvLogin = (TextView) findViewById(R.id.tv_login);
            tvLogin.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()){
            case R.id.tv_address://地址管理
                if (!currentUserId.userId.equals(this.getString(R.string.login_userid))){
                    startActivity(new Intent(this, MyAddressListActivity.class));
                }else {
                    Toast.makeText(this, this.getString(R.string.login_prompt), Toast.LENGTH_SHORT).show();
                    startActivity(new Intent(this,WXEntryActivity.class));
                }
                break;
            case R.id.tv_login: //登录
                startActivity(new Intent(this,WXEntryActivity.class));
                break;
            case R.id.ll_user: //个人资料
                if (!currentUserId.userId.equals(this.getString(R.string.login_userid))){
                    startActivity(new Intent(this, UserInfo2Activity.class));
                }else {
                    Toast.makeText(this, this.getString(R.string.login_prompt), Toast.LENGTH_SHORT).show();
                    startActivity(new Intent(this,WXEntryActivity.class));
                }
                break;
            case R.id.ll_price: //充值
                if (!currentUserId.userId.equals(this.getString(R.string.login_userid))){
                    startActivity(new Intent(this, PrintMoneyActivity.class));
                }else {
                    Toast.makeText(this, this.getString(R.string.login_prompt), Toast.LENGTH_SHORT).show();
                    startActivity(new Intent(this,WXEntryActivity.class));
                }
                break;
            case R.id.ll_order: //全部订单
                if (!currentUserId.userId.equals(this.getString(R.string.login_userid))){
                    startActivity(new Intent(this, AllOrderActivity.class));
                }else {
                    Toast.makeText(this, this.getString(R.string.login_prompt), Toast.LENGTH_SHORT).show();
                    startActivity(new Intent(this,WXEntryActivity.class));
                }
                break;
            case R.id.ll_shopping_cart: //购物车
                if (!currentUserId.userId.equals(this.getString(R.string.login_userid))){
                    startActivity(new Intent(this, SelectCartActivity.class));
                }else {
                    Toast.makeText(this, this.getString(R.string.login_prompt), Toast.LENGTH_SHORT).show();
                    startActivity(new Intent(this,WXEntryActivity.class));
                }
                break;
            case R.id.tv_signin: //每日签到
                if (!currentUserId.userId.equals(this.getString(R.string.login_userid))){
                    intent= new Intent(this, WelcomeSignActivity.class);
                    // The sign screen receives isOpen=true, and FLAG_ACTIVITY_NO_HISTORY keeps it
                    // out of the back stack once the user leaves it.
                    intent.putExtra("isOpen", true);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    startActivity(intent);
                }else {
                    Toast.makeText(this, this.getString(R.string.login_prompt), Toast.LENGTH_SHORT).show();
                    startActivity(new Intent(this,WXEntryActivity.class));
                }
                break;
            case R.id.tv_bicycle:
                startActivity(new Intent(this, BBSActivity.class));
                break;
            case R.id.tv_setting: //设置
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            case R.id.tv_contact_us: //我要反馈
                startActivity(new Intent(this, FeedbackActivity.class));
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user2);
        setExitOnDoubleBack(true);
        // The int 0xffffff has a zero alpha byte, so this colour is fully transparent white.
        toolbar.setBackgroundColor(0xffffff);
        // Must be read before initViews, which compares its userId with login_userid.
        currentUserId = UserPreferences.getObject(this, UserId.class);
        initViews();

        // Created after initViews. loadUser only uses it from the onResume post, which runs after
        // onCreate has finished.
        if (userService == null)
            userService = BaseRequest.retrofit.create(UserService.class);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_user, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The scan item opens QRScannerActivity; every other item goes to the base class.
            case R.id.menu_scan:
                startActivity(new Intent(this, QRScannerActivity.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Posting through a view defers loadUser until that view is attached and the current
        // main-thread work is done. Because this runs on every resume, returning from any linked
        // screen refreshes the data.
        ivIcon.post(new Runnable() {
            @Override
            public void run() {
                loadUser();
            }
        });
    }
}
