/*
 * Shows the current user's profile page, or a reduced guest version when the stored UserId's
 * userId is "guest". onCreateView builds the view once, binds the widgets and reads the stored
 * UserId that the rest of the class checks. onResume then either fills in guest placeholders or
 * calls loadUserInfo, which shows the cached UserInfo at once and then replaces it with a fresh
 * copy from UserService. onClick sends guests to the WeChat login screen for any entry that needs
 * an account. A scroll listener on the app bar shows the small title only when the header is
 * nearly collapsed.
 */
package com.pelnolix.fragments;

import android.content.Intent;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelnolix.R;
import com.pelnolix.activitys.ad.PrintMoneyActivity;
import com.pelnolix.activitys.ad.WelcomeSignActivity;
import com.pelnolix.activitys.bbs.BBSActivity;
import com.pelnolix.activitys.print.AllOrderActivity;
import com.pelnolix.activitys.print.SelectCartActivity;
import com.pelnolix.activitys.user.FeedbackActivity;
import com.pelnolix.activitys.user.ModifyTelActivity;
import com.pelnolix.activitys.user.MyAddressListActivity;
import com.pelnolix.activitys.user.SettingsActivity;
import com.pelnolix.activitys.user.UserInfo2Activity;
import com.pelnolix.activitys.utils.QRScannerActivity;
import com.pelnolix.commonutils.imageloader.ImageLoaderHelper;
import com.pelnolix.commonutils.internetrequest.BaseRequest;
import com.pelnolix.commonutils.internetrequest.api.UserService;
import com.pelnolix.commonutils.models.Cart;
import com.pelnolix.commonutils.models.UserId;
import com.pelnolix.commonutils.models.UserInfo;
import com.pelnolix.commonutils.realm.RealmHelper;
import com.pelnolix.commonutils.storage.UserPreferences;
import com.pelnolix.helpers.ErrorHandler;
import com.pelnolix.helpers.FormatUtils;
import com.pelnolix.helpers.ScreenUtils;
import com.pelnolix.wxapi.WXEntryActivity;

public class UserFragment extends BaseFragment implements View.OnClickListener
{
    /**
     * Read from preferences at first inflation and never reloaded here; every guest check and the
     * profile request credentials come from it.
     */
    private UserId userId = null;

    /**
     * Created lazily in onCreateView, so loadUserInfo must not run before the view has been built.
     */
    private UserService userService = null;

    private AppBarLayout appBarLayout;
    private CollapsingToolbarLayout collapsingToolbar;

    private ImageView avatarImage;  //头像
    private ImageView backgroundImage; //背景图片
    private TextView nameText;  //姓名
    private ImageView levelImage;   //会员级别
    private TextView universityText;    //大学名称
    private TextView schoolText;    //学校名称
    private TextView balanceText;
    private TextView orderCountText;
    private TextView cartCountText;
    private TextView loginText;
    private TextView titleText;

    private LinearLayout userLayout;

    /**
     * Measured once in onCreateView and added to the toolbar height in the app-bar offset test.
     */
    private int statusBarHeight;

    /**
     * Two-step display: cached data first so the screen is not blank, then the network result,
     * which also refreshes the cache. Runs only for non-guest users, from onResume.
     */
    private void loadUserInfo()
    {
        // Null when nothing has been cached yet; the fields then keep their layout text until the
        // request returns.
        UserInfo userInfo = UserPreferences.getObject(getActivity(), UserInfo.class);
        if (userInfo != null) {
            showUserInfo(userInfo);
        }

        final LoadingDialogFragment dialog = LoadingDialogFragment.show(getFragmentManager());
        // The dialog is shown before the request starts. onComplete and onError each call
        // dialog.dismiss(); onNext does not. The dialog disposes the request when it detaches, so
        // closing the screen ends it.
        dialog.setDisposable(userService.getUserInfo(userId.userId, userId.token)
            .map(new io.reactivex.functions.Function<UserInfo, UserInfo>()
            {
                @Override
                public UserInfo apply(UserInfo userInfo)
                {
                    // Runs on the io scheduler because map comes before observeOn, so the
                    // preferences write happens off the main thread before onNext updates the
                    // views.
                    UserPreferences.saveObject(getActivity(), userInfo);
                    return userInfo;
                }
            })
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribeWith(new io.reactivex.observers.DisposableObserver<UserInfo>()
            {
                @Override
                public void onNext(UserInfo userInfo)
                {
                    showUserInfo(userInfo);
                }

                @Override
                public void onComplete()
                {
                    dialog.dismiss();
                }

                @Override
                public void onError(Throwable throwable)
                {
                    ErrorHandler.handle(getActivity(), throwable);
                    dialog.dismiss();
                }
            }));
    }

    /**
     * Copies server fields into the header views. It must run on the main thread, which the
     * observeOn in loadUserInfo ensures.
     */
    private void showUserInfo(UserInfo info)
    {
        nameText.setText(info.nickname);
        universityText.setText(info.universityName);
        schoolText.setText(info.schoolName);
        balanceText.setText(FormatUtils.formatAmount(info.userTotalBalanceInCent));
        orderCountText.setText(info.userTotalOrderCount + "");
        // The cart count comes from the local Realm Cart table, not from the server response, so
        // it reflects carts saved on this device.
        cartCountText.setText(RealmHelper.realm.where(Cart.class).count() + "");

        //会员等级图标
        switch (info.vip) {
            // Only vip values 1, 2 and 3 have icons; any other value leaves levelImage showing
            // whatever it had before.
            case 1:
                levelImage.setImageResource(R.mipmap.jade_icon);
                break;
            case 2:
                levelImage.setImageResource(R.mipmap.sliver_icon);
                break;
            case 3:
                levelImage.setImageResource(R.mipmap.gold_icon);
                break;
        }

        // The same portrait URL feeds both images; the background shows it in greyscale because of
        // the colour filter set in onCreateView.
        ImageLoader.getInstance().displayImage(info.portraitPicture,
                avatarImage, ImageLoaderHelper.displayOptions);
        ImageLoader.getInstance().displayImage(info.portraitPicture,
                backgroundImage, ImageLoaderHelper.displayOptions);
    }

    /**
     * Sets only the three counters; the name, school and level views are left as inflated, since
     * guests have ll_user hidden.
     */
    private void showGuestInfo()
    {
        balanceText.setText("0.00");
        orderCountText.setText("0");
        cartCountText.setText("0");
    }

    @Override
    public void onClick(View view)
    {
        // Dispatches on view id for every view registered in onCreateView; ids not listed here do
        // nothing.
        switch (view.getId()) {
            case R.id.tv_login:
                startActivity(new Intent(getActivity(), WXEntryActivity.class));
                break;
            case R.id.ll_user:
                // Account-only entries share one pattern: logged-in users go to the target screen,
                // guests get a login prompt toast and the WeChat login screen instead.
                if (!userId.userId.equals("guest")) {
                    startActivity(new Intent(getActivity(), UserInfo2Activity.class));
                } else {
                    Toast.makeText(getActivity(), R.string.login_prompt, Toast.LENGTH_SHORT).show();
                    startActivity(new Intent(getActivity(), WXEntryActivity.class));
                }
                break;
            case R.id.ll_price:
                if (!userId.userId.equals("guest")) {
                    startActivity(new Intent(getActivity(), PrintMoneyActivity.class));
                } else {
                    Toast.makeText(getActivity(), R.string.login_prompt, Toast.LENGTH_SHORT).show();
                    startActivity(new Intent(getActivity(), WXEntryActivity.class));
                }
                break;
            case R.id.ll_order:
                if(!userId.userId.equals("guest")){
                    startActivity(new Intent(getActivity(),AllOrderActivity.class));
                }else {   //游客
                    Toast.makeText(getActivity(), R.string.login_prompt, Toast.LENGTH_SHORT).show();
                    startActivity(new Intent(getActivity(), WXEntryActivity.class));
                }
                break;
            case R.id.ll_shopping_cart:
                if(!userId.userId.equals("guest")){
                    startActivity(new Intent(getActivity(),SelectCartActivity.class));
                }else {
                    Toast.makeText(getActivity(), R.string.login_prompt, Toast.LENGTH_SHORT).show();
                    startActivity(new Intent(getActivity(), WXEntryActivity.class));
                }
                break;
            case R.id.tv_binding_phone:
                if(!userId.userId.equals("guest")){
                    startActivity(new Intent(getActivity(),ModifyTelActivity.class));
                }else {
                    Toast.makeText(getActivity(), R.string.login_prompt, Toast.LENGTH_SHORT).show();
                    startActivity(new Intent(getActivity(), WXEntryActivity.class));
                }
                break;
            case R.id.tv_address:
                if(!userId.userId.equals("guest")){
                    startActivity(new Intent(getActivity(),MyAddressListActivity.class));
                }else {
                    Toast.makeText(getActivity(), R.string.login_prompt, Toast.LENGTH_SHORT).show();
                    startActivity(new Intent(getActivity(), WXEntryActivity.class));
                }
                break;
            case R.id.tv_signin://打卡
                if(!userId.userId.equals("guest")) {
                    // isOpen is set to true, and FLAG_ACTIVITY_NO_HISTORY keeps the sign-in screen
                    // off the back stack once the user leaves it.
                    Intent intent = new Intent(getActivity(), WelcomeSignActivity.class);
                    intent.putExtra("isOpen", true);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    startActivity(intent);
                }else {
                    Toast.makeText(getActivity(), R.string.login_prompt, Toast.LENGTH_SHORT).show();
                    startActivity(new Intent(getActivity(), WXEntryActivity.class));
                }
                break;
            // The forum, share, settings and contact entries below are open to guests too, with no
            // userId check.
            case R.id.tv_bicycle://论坛
                Intent intent = new Intent(getActivity(), BBSActivity.class);
                startActivity(intent);
                break;

            //分享
            case R.id.tv_share:
                ShareDialog dialog = new ShareDialog();
                dialog.show(getFragmentManager(), "share");
                break;
            case R.id.tv_setting:
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                break;
            case R.id.tv_contact_us:
                startActivity(new Intent(getActivity(), FeedbackActivity.class));
                break;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.menu_user, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // When rootView is already set, the saved view is returned as is, so none of the setup
        // below runs again and userId is not re-read.
        super.onCreateView(inflater, container, savedInstanceState);
        if (rootView != null) {
            return rootView;
        }
        rootView = inflater.inflate(R.layout.activity_user2, container, false);

        // setStatusBarColor exists only from Lollipop on, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getActivity().getWindow();
            window.setStatusBarColor(0xffffff);
        }
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        titleView = (TextView) toolbar.findViewById(R.id.toolbar_title);

        toolbar.setBackgroundColor(0xffffff);

        //加载SP中的userId
        userId = UserPreferences.getObject(getActivity(), UserId.class);

        avatarImage = (ImageView) rootView.findViewById(R.id.iv_icon);
        backgroundImage = (ImageView) rootView.findViewById(R.id.iv_background);
        // Saturation 0 removes all colour, so the background portrait is drawn in greyscale.
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0);
        backgroundImage.setColorFilter(new ColorMatrixColorFilter(cm));

        nameText = (TextView) rootView.findViewById(R.id.tv_name);
        levelImage = (ImageView) rootView.findViewById(R.id.iv_level);
        universityText = (TextView) rootView.findViewById(R.id.tv_university);
        schoolText = (TextView) rootView.findViewById(R.id.tv_school);
        balanceText = (TextView) rootView.findViewById(R.id.tv_balanceCount);
        orderCountText = (TextView) rootView.findViewById(R.id.tv_orderCount);
        cartCountText = (TextView) rootView.findViewById(R.id.tv_shoppingCount);

        // Every listener is this fragment; onClick tells them apart by id. ll_user and tv_login
        // are wired later, depending on guest state.
        rootView.findViewById(R.id.tv_address).setOnClickListener(this);//地址
        rootView.findViewById(R.id.tv_signin).setOnClickListener(this);//签到打卡
        rootView.findViewById(R.id.tv_bicycle).setOnClickListener(this);//论坛
        rootView.findViewById(R.id.tv_setting).setOnClickListener(this);
        rootView.findViewById(R.id.tv_share).setOnClickListener(this);
        rootView.findViewById(R.id.tv_contact_us).setOnClickListener(this);
        rootView.findViewById(R.id.ll_price).setOnClickListener(this);//余额
        rootView.findViewById(R.id.ll_order).setOnClickListener(this);//订单
        rootView.findViewById(R.id.ll_shopping_cart).setOnClickListener(this);//购物车
        rootView.findViewById(R.id.tv_binding_phone).setOnClickListener(this);//电话绑定

        statusBarHeight = ScreenUtils.getStatusBarHeight(getActivity());
        appBarLayout = (AppBarLayout) rootView.findViewById(R.id.appBarLayout);
        collapsingToolbar = (CollapsingToolbarLayout) rootView.findViewById(R.id.collapsingToolbarLayout);
        titleText = (TextView) rootView.findViewById(R.id.tv_title);
        // verticalOffset is 0 when the app bar is fully expanded and grows more negative as it
        // collapses.
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            //据此显隐标题栏
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // The title shows when verticalOffset is at or below toolbar height + status bar
                // height - collapsing height. Example: 56 + 24 - 200 = -120, so an offset of -130
                // shows it and -100 hides it.
                if (toolbar.getHeight() + statusBarHeight - collapsingToolbar.getHeight() >= verticalOffset) {
                    titleText.setVisibility(View.VISIBLE);
                } else {
                    titleText.setVisibility(View.GONE);
                }

            }
        });

        // Assumes a UserId is stored; a null from preferences would throw here. Logged-in users
        // get a clickable ll_user and no login link.
        if (!userId.userId.equals("guest")) {
            rootView.findViewById(R.id.ll_user).setOnClickListener(this);
            loginText = (TextView) rootView.findViewById(R.id.tv_login);
            loginText.setVisibility(View.GONE);
        }else{ //游客显示的状态
            // Guests see only the login link and the toolbar; the header and profile block are
            // hidden, so ll_user gets no listener.
            rootView.findViewById(R.id.tv_login).setOnClickListener(this);
            userLayout = (LinearLayout)rootView.findViewById(R.id.ll_user);
            backgroundImage.setVisibility(View.GONE);
            userLayout.setVisibility(View.GONE);
            toolbar.setVisibility(View.VISIBLE);

        }

        // Kept across view rebuilds; created from the shared Retrofit instance only the first
        // time.
        if (userService == null) {
            userService = BaseRequest.retrofit.create(UserService.class);
        }

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        switch (menuItem.getItemId()) {
            // The scan item opens the QR scanner; any other item falls through to the superclass.
            case R.id.menu_scan:
                startActivity(new Intent(getActivity(), QRScannerActivity.class));
                return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so returning from profile, balance or order screens reloads the
        // data.
        if(userId.userId.equals("guest")){
            showGuestInfo();
        }else {
            // Posting to the view's queue moves loadUserInfo, and the dialog it shows, to a later
            // main-thread pass instead of running it inside onResume.
            avatarImage.post(new Runnable() {
                @Override
                public void run() {
                    loadUserInfo();
                }
            });
        }

    }
}
