/*
 * The main screen: a four-tab host for the index, cloud, library and user fragments. On start it
 * asks for storage read permission on Android M and later, and stores a guest user if none is
 * saved. After that it builds the tabs, schedules a version check and processes the launching
 * intent. Intents that share files go to the cloud tab's fragment. A REDIRECT_ACTION intent is
 * routed to its URL, but only for a signed-in user. Fragments can switch tabs through onEvent. The
 * back key is offered to the current tab's fragment first and then falls to the base class's
 * double-press exit.
 */
package com.pelnolix.activitys;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTabHost;
import android.util.Log;
import android.view.View;

import com.pelnolix.R;
import com.pelnolix.commonutils.internetrequest.BaseRequest;
import com.pelnolix.commonutils.internetrequest.api.VersionService;
import com.pelnolix.commonutils.models.UserId;
import com.pelnolix.commonutils.models.Version;
import com.pelnolix.commonutils.storage.UserPreferences;
import com.pelnolix.fragments.BaseFragment;
import com.pelnolix.fragments.CloudFragment;
import com.pelnolix.fragments.NewIndexFragment;
import com.pelnolix.fragments.UpdateFragment;
import com.pelnolix.fragments.UserFragment;
import com.pelnolix.fragments.WenKuFragment;
import com.pelnolix.helpers.DeepLinkRouter;
import com.pelnolix.helpers.ErrorHandler;
import com.pelnolix.views.CustomTabViewExt;

import io.reactivex.observers.DisposableObserver;

import java.util.List;

public class Navigation2Activity extends BaseActivity implements UpdateFragment.OnUpdateListener, BaseFragment.FragmentListener {

    private FragmentTabHost tabHost;
    /**
     * Loaded or created in onCreate before initTabs runs, because handleIntent reads it.
     */
    private UserId userId;
    private VersionService requestService = null;

    /**
     * Called for the launch intent from initTabs and for later intents from onNewIntent; it needs
     * tabHost to be set up already.
     */
    private void handleIntent(Intent intent) {
        // Intents with no action, such as a plain launcher start with no extras to act on, are
        // ignored here.
        if (intent.getAction() == null) {
            return;
        }
        // Files shared from other apps are handed to the cloud tab
        if (intent.getAction().equals(Intent.ACTION_SEND)) {
            final Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (stream != null) {
                // Index 1 is "tab2", which holds CloudFragment, because of the order in which
                // initTabs adds the tabs.
                tabHost.setCurrentTab(1);
                // Deferred to the view's message queue so the fragment that the tab switch adds
                // can be found by its tag before it is used.
                tabHost.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            CloudFragment fragment = (CloudFragment) getSupportFragmentManager().findFragmentByTag(tabHost.getCurrentTabTag());
                            fragment.addImage(stream);
                        } catch (ClassCastException e) {
                            Log.e("navigation2", e.toString());
                        }
                    }
                });
            }
        } else if (intent.getAction().equals(Intent.ACTION_SEND_MULTIPLE)) {
            final List<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (imageUris != null) {
                tabHost.setCurrentTab(1);
                tabHost.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            CloudFragment fragment = (CloudFragment) getSupportFragmentManager().findFragmentByTag(tabHost.getCurrentTabTag());
                            fragment.addImages(imageUris);
                        } catch (ClassCastException e) {
                            Log.e("navigation2", e.toString());
                        }
                    }
                });
            }
        } else if (intent.getAction().equals("REDIRECT_ACTION") && userId != null && !userId.userId.equals(getString(R.string.login_userid))) {
            String url = intent.getStringExtra("url");
            DeepLinkRouter.route(this, url, null);
        }
    }

    private void requestStoragePermission() {
        // The request code 7 is not checked anywhere, and the override of
        // onRequestPermissionsResult only calls super, so the app does not react to the user's
        // answer.
        ActivityCompat.requestPermissions(this, new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE
        }, 7);
    }

    /**
     * Sends the installed versionName to the server. If the app's own package cannot be found, it
     * returns silently without a request.
     */
    private void checkForUpdate() {
        String versionName;
        try {
            PackageManager manager = getPackageManager();
            PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }

        requestService.checkVersion(versionName)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<Version>() {
                    @Override
                    public void onNext(Version version) {
                        // The update prompt only shows when the server says this is not the latest
                        // version; nothing is shown when it is.
                        if (!version.isLatestVersion) {
                            UpdateFragment fragment = new UpdateFragment();
                            fragment.setVersion(version);
                            // Uses the platform fragment manager, not the support one used for the
                            // tabs.
                            fragment.show(getFragmentManager());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        ErrorHandler.handle(Navigation2Activity.this, e);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    @Override
    public void onUpdate(Version version) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(version.link)));
    }

    @Override
    public void onEvent(String type, Object... params) {
        // params[0] must be an Integer tab index from 0 to 3; any other type fails the cast.
        if (type.equals("TRANSITION_ACTION"))
            tabHost.setCurrentTab((Integer)params[0]);
    }

    public void initTabs() {
        tabHost = (FragmentTabHost)findViewById(android.R.id.tabhost);
        // Must run before addTab; the tab fragments are placed into the tabcontent container.
        tabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);

        CustomTabViewExt indexTabView = new CustomTabViewExt(this, getString(R.string.tab_index), R.drawable.tab_ic_index);
        // Tabs are added in this order, so indexes 0 to 3 are index, cloud, library and user;
        // handleIntent and onEvent rely on these indexes.
        tabHost.addTab(tabHost.newTabSpec("tab1").setIndicator(indexTabView), NewIndexFragment.class, null);

        CustomTabViewExt cloudTabView = new CustomTabViewExt(this, getString(R.string.tab_yinpan), R.drawable.tab_ic_yinpan);
        tabHost.addTab(tabHost.newTabSpec("tab2").setIndicator(cloudTabView), CloudFragment.class, null);

        CustomTabViewExt wenkuTabView = new CustomTabViewExt(this, getString(R.string.tab_wenku), R.drawable.tab_ic_wenku);
        tabHost.addTab(tabHost.newTabSpec("tab3").setIndicator(wenkuTabView), WenKuFragment.class, null);

        CustomTabViewExt userTabView = new CustomTabViewExt(this, getString(R.string.tab_user), R.drawable.tab_ic_user);
        tabHost.addTab(tabHost.newTabSpec("tab4").setIndicator(userTabView), UserFragment.class, null);

        if (requestService == null) {
            requestService = BaseRequest.retrofit.create(VersionService.class);
        }

        // Posted so the version check starts after the tab host has been laid out.
        tabHost.post(new Runnable() {
            @Override
            public void run() {
                checkForUpdate();
            }
        });

        // Runs last, so the tabs exist when a share intent switches to the cloud tab.
        handleIntent(getIntent());
    }

    // The current tab's fragment may consume the back press first
    @Override
    public void onBackPressed() {
        BaseFragment fragment = (BaseFragment)getSupportFragmentManager().findFragmentByTag(tabHost.getCurrentTabTag());
        if (fragment != null) {
            // isBackEnabled returning true means the fragment handled the press itself; otherwise
            // the press goes to BaseActivity, which here requires a second press to exit.
            if (!fragment.isBackEnabled())
                super.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runtime permission checks only apply from Android M; older versions grant the permission
        // at install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestStoragePermission();
            }
        }

        setContentView(R.layout.activity_navigation);
        // Let the content extend under the status bar
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        // A saved user, either signed in or guest, is reused; the guest defaults below are written
        // only when nothing is stored.
        userId = UserPreferences.getObject(this, UserId.class);
        if (userId == null) {
            // First launch: store a guest user
            userId = new UserId();
            userId.userId = getString(R.string.login_userid);
            userId.token = "";
            userId.hasPassword = false;
            userId.hasTelephone = false;
            userId.isStudent = false;
            userId.isAlumnus = false;
            userId.isRealName = false;
            userId.userUniversityName = getString(R.string.login_guest_university);
            UserPreferences.saveObject(this, userId);
        }

        // The order matters: userId must be set before initTabs, which reads it through
        // handleIntent.
        initTabs();
        setExitOnDoubleBack(true);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The new intent is processed directly; setIntent is not called, so getIntent still
        // returns the launching intent.
        handleIntent(intent);
        super.onNewIntent(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
