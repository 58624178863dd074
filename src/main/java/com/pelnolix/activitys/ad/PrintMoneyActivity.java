/*
 * Earnings screen with a collapsing header that shows the user's balance and avatar, and a tabbed
 * ViewPager of pages below it. onCreate builds the API clients, reads the stored UserId and calls
 * initViews. It then posts loadBalance to run after the current main-thread work. The avatar comes
 * from the cached UserInfo when one is stored; otherwise loadUserInfo fetches it, caches it and
 * displays it. The sign button opens a SignFragment whose two callbacks both dismiss it, and Back
 * always returns to Navigation2Activity.
 */
package com.pelnolix.activitys.ad;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelnolix.R;
import com.pelnolix.adapters.PrintMoneyPagerAdapter;
import com.pelnolix.activitys.BaseActivity;
import com.pelnolix.activitys.Navigation2Activity;
import com.pelnolix.commonutils.imageloader.ImageLoaderHelper;
import com.pelnolix.commonutils.internetrequest.BaseRequest;
import com.pelnolix.commonutils.internetrequest.api.AdvertisementApi;
import com.pelnolix.commonutils.internetrequest.api.UserApi;
import com.pelnolix.commonutils.internetrequest.api.UserService;
import com.pelnolix.commonutils.models.UserBalance;
import com.pelnolix.commonutils.models.UserId;
import com.pelnolix.commonutils.models.UserInfo;
import com.pelnolix.commonutils.storage.UserPreferences;
import com.pelnolix.helpers.FormatUtils;
import com.pelnolix.helpers.ErrorHandler;
import com.pelnolix.helpers.ScreenUtils;
import com.pelnolix.fragments.SignFragment;
import com.pelnolix.fragments.LoadingDialogFragment;

import io.reactivex.functions.Function;
import io.reactivex.observers.DisposableObserver;

/**
 * 赚钱页面
 */
public class PrintMoneyActivity extends BaseActivity implements View.OnClickListener, SignFragment.SignListener {

    private CollapsingToolbarLayout collapsingToolbar;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private PrintMoneyPagerAdapter pagerAdapter;
    private AppBarLayout appBarLayout;
    /**
     * Read once in initViews and used in the header offset threshold.
     */
    private int statusBarHeight;
    private TextView collapsedTitleView;
    private UserId userId;
    private TextView balanceView, temporaryBalanceView;
    private ImageView avatarView;
    private UserApi balanceService = null;
    private AdvertisementApi advertisementService = null;
    /**
     * Holds the currently shown SignFragment so the callbacks can dismiss it; it is set back to
     * null once they do.
     */
    private SignFragment signInDialog = null;


    /**
     * Shows a loading dialog, fetches the balance with the stored id and token, and dismisses the
     * dialog on either completion or error.
     */
    private void loadBalance() {
        final LoadingDialogFragment loadingDialog = LoadingDialogFragment.show(getSupportFragmentManager());
        balanceService.getUserBalance(userId.userId, userId.token)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<UserBalance>() {
                    @Override
                    public void onComplete() {
                        loadingDialog.dismiss();
                    }

                    @Override
                    public void onError(Throwable e) {
                        ErrorHandler.handle(PrintMoneyActivity.this, e);
                        loadingDialog.dismiss();
                    }

                    @Override
                    public void onNext(UserBalance userBalance) {
                        // The large figure is the sum of both amounts in cents, and the temporary
                        // part is repeated in brackets. For example, balance 1000 and temporary
                        // 250 give formatAmount(1250) and "(" + formatAmount(250) + ")".
                        balanceView.setText(FormatUtils.formatAmount(userBalance.balanceInCent + userBalance.temporaryBalanceInCent));
                        temporaryBalanceView.setText("(" + FormatUtils.formatAmount(userBalance.temporaryBalanceInCent) + ")");
                    }
                });
    }

    /**
     * Unlike loadBalance, this fetch shows no loading dialog and only updates the avatar.
     */
    private void loadUserInfo() {
        BaseRequest.retrofit.create(UserService.class).getUserInfo(userId.userId, userId.token)
                .map(new Function<UserInfo, UserInfo>() {
                    @Override
                    public UserInfo apply(UserInfo userInfo) throws Exception {
                        // subscribeOn applies upstream, so this map and the save run on the IO
                        // thread. Caching here lets later initViews calls skip the network fetch.
                        UserPreferences.saveObject(PrintMoneyActivity.this, userInfo);
                        return userInfo;
                    }
                })
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<UserInfo>() {
                    @Override
                    public void onComplete() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        ErrorHandler.handle(PrintMoneyActivity.this, e);
                    }

                    @Override
                    public void onNext(UserInfo userInfo) {
                        ImageLoader.getInstance().displayImage(userInfo.portraitPicture, avatarView, ImageLoaderHelper.displayOptions);

                    }
                });
    }

    private void showSignDialog() {
        // A new fragment is created on each tap, replacing any earlier reference.
        signInDialog = new SignFragment();
        signInDialog.show(getSupportFragmentManager());
    }

    public void initViews() {
        collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsingToolbarLayout);
        appBarLayout = (AppBarLayout) findViewById(R.id.appBarLayout);
        statusBarHeight = ScreenUtils.getStatusBarHeight(this);
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // verticalOffset is 0 when the header is fully expanded and becomes more negative
                // as it collapses. With toolbar 56, status bar 24 and collapsing layout 200, the
                // threshold is -120. The title appears once the offset reaches -120 or lower, that
                // is, when only the toolbar and status bar height remain.
                if (toolbar.getHeight() + statusBarHeight - collapsingToolbar.getHeight() >= verticalOffset) {
                    collapsedTitleView.setVisibility(View.VISIBLE);
                } else {
                    collapsedTitleView.setVisibility(View.INVISIBLE);
                }
            }
        });
        collapsedTitleView = (TextView) findViewById(R.id.tv_title);
        collapsedTitleView.setText(R.string.print_money);
        balanceView = (TextView) findViewById(R.id.tv_balance_cent);
        temporaryBalanceView = (TextView) findViewById(R.id.tv_temporary_cent);
        findViewById(R.id.tv_sign).setOnClickListener(this);
        avatarView = (ImageView) findViewById(R.id.iv_icon);
        // A cached UserInfo avoids a network request; loadUserInfo runs only when nothing is
        // stored.
        UserInfo info = UserPreferences.getObject(this, UserInfo.class);
        if (info != null) {
            ImageLoader.getInstance().displayImage(info.portraitPicture, avatarView, ImageLoaderHelper.displayOptions);
        } else {
            loadUserInfo();
        }
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        // Keeps two pages on each side of the current one alive while swiping.
        viewPager.setOffscreenPageLimit(2);
        pagerAdapter = new PrintMoneyPagerAdapter(getSupportFragmentManager(), this);
        viewPager.setAdapter(pagerAdapter);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        // a double tap on the toolbar scrolls the current page to the top
        toolbar.setOnClickListener(new View.OnClickListener() {
            // Lives in the anonymous listener, so it persists between clicks on the toolbar.
            private long lastClickTime = 0;

            @Override
            public void onClick(View view) {
                long currentClickTime = System.currentTimeMillis();
                // Two clicks less than 200 ms apart count as a double tap. Since lastClickTime
                // starts at 0, the first click never qualifies. A third quick click scrolls again,
                // because each click is compared only with the one before it.
                if (currentClickTime - lastClickTime < 200) {
                    pagerAdapter.getFragment(viewPager.getCurrentItem()).scrollToTop();
                }
                lastClickTime = currentClickTime;
            }
        });
    }

    /**
     * Both SignListener callbacks do the same thing: dismiss the dialog if one is showing and drop
     * the reference.
     */
    @Override
    public void onMoreClick() {
        if (signInDialog != null) {
            signInDialog.dismiss();
        }
        signInDialog = null;
    }

    @Override
    public void onSignClick() {
        if (signInDialog != null) {
            signInDialog.dismiss();
        }
        signInDialog = null;
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, Navigation2Activity.class);
        // With CLEAR_TOP and SINGLE_TOP, an existing Navigation2Activity in the task is brought
        // forward and the activities above it, including this one, are finished.
        // super.onBackPressed is never called here.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_sign:
                showSignDialog();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_print_money2);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setBackgroundColor(16777215);
        if (balanceService == null) {
            balanceService = BaseRequest.retrofit.create(UserApi.class);
        }
        if (advertisementService == null) {
            advertisementService = BaseRequest.retrofit.create(AdvertisementApi.class);
        }
        // userId must be loaded before initViews, because initViews may call loadUserInfo, which
        // reads its id and token.
        if (userId == null) {
            userId = UserPreferences.getObject(this, UserId.class);
        }
        initViews();

        // Posting defers the balance request until after onCreate has returned and the current
        // main-loop work has finished.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                loadBalance();
            }
        });

    }
}
