/*
 * Shows the app's main screen as a platform tab host whose tabs each run a child activity: index,
 * the YinPan tab, the WenKu tab, a Good tab only for alumni, and the user tab, always in that
 * order, so the YinPan tab sits at index 1. onCreate builds the tabs, then starts an app version
 * check on a background thread and routes the launch intent. Share intents and the "operation"
 * extras that NewIndexActivity sends through onNewIntent both switch tabs. For shares, the files
 * are then handed to the YinPan activity.
 */
package com.pelnolix.activitys;

import android.app.TabActivity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.pelnolix.R;
import com.pelnolix.activitys.good.GoodActivity;
import com.pelnolix.activitys.index.NewIndexActivity;
import com.pelnolix.activitys.user.User2Activity;
import com.pelnolix.activitys.wenku.WenKuActivity;
import com.pelnolix.activitys.yinpan.YinPanActivity;
import com.pelnolix.commonutils.internetrequest.BaseRequest;
import com.pelnolix.commonutils.internetrequest.api.VersionService;
import com.pelnolix.commonutils.storage.UserPreferences;
import com.pelnolix.commonutils.models.UserId;
import com.pelnolix.commonutils.models.Version;
import com.pelnolix.fragments.OnVersionAvailableListener;
import com.pelnolix.views.CustomTabViewExt;

import java.util.ArrayList;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class NavigationActivity extends TabActivity implements OnVersionAvailableListener {

    private TabHost tabHost;
    private UserId userId;
    private TabWidget tabWidget;
    private VersionService versionService = null;


    /**
     * Reads this package's own version name and asks the server about it. The request runs on an
     * IO thread, and its result comes back on the main thread to a VersionSubscriber holding this
     * activity.
     */
    private void checkAppVersion() {
        PackageManager manager = this.getPackageManager();
        String versionName = null;
        try {
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException nnfe) {
            // Without package info there is no version to send, so no check is made.
            return;
        }

        versionService.checkVersion(versionName).
                subscribeOn(Schedulers.io()).
                observeOn(AndroidSchedulers.mainThread()).
                subscribe(new VersionSubscriber(this));
    }

    /**
     * Only the two share actions are handled. An intent with no action or any other action, such
     * as a launcher start, leaves the tabs as they are.
     */
    private void handleIntent(Intent intent) {
        if (intent.getAction() == null) {
            return;
        }
        if (intent.getAction().equals(Intent.ACTION_SEND)) {
            handleSendIntent(intent);
        } else if (intent.getAction().equals(Intent.ACTION_SEND_MULTIPLE)) {
            handleSendMultipleIntent(intent);
        }
    }

    private void handleSendIntent(Intent intent) {
        Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (uri != null) {
            // Index 1 is the YinPan tab because the first three tabs are always added first.
            // Switching to it starts that child activity, so getCurrentActivity returns it for the
            // cast.
            tabHost.setCurrentTab(1);
            ((YinPanActivity) getCurrentActivity()).uploadFromUri(uri);
        }
    }

    private void handleSendMultipleIntent(Intent intent) {
        // The raw list of stream URIs is passed on whole to syncFiles.
        ArrayList uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        if (uris != null) {
            tabHost.setCurrentTab(1);
            ((YinPanActivity) getCurrentActivity()).syncFiles(uris);
        }
    }

    @Override
    public void onVersionAvailable(Version version) {
        // Opens the link from the version reply in whatever app handles ACTION_VIEW for that URI.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(version.link));
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // activity_navigation holds Navigation2Activity's FragmentTabHost, which a TabActivity can't
        // set up; getTabHost() below gives the platform's own tab layout instead.

        userId = UserPreferences.getObject(this, UserId.class);

        tabHost = getTabHost();

        tabWidget = tabHost.getTabWidget();


        UserId userId = UserPreferences.getObject(this, UserId.class);

        TabHost.TabSpec spec;
        Intent intent;


        intent = new Intent(this, NewIndexActivity.class);
        CustomTabViewExt tabView = new CustomTabViewExt(this, getString(R.string.tab_index), R.drawable.ic_tab_index);

        // Each tab pairs a tag with a CustomTabViewExt indicator and an intent for the child
        // activity it runs. The tags are what setCurrentTabByTag looks up later.
        spec = tabHost.newTabSpec("tab1").setIndicator(tabView).setContent(intent);


        intent = new Intent(this, YinPanActivity.class);
        tabView = new CustomTabViewExt(this, getString(R.string.tab_yinxiang), R.drawable.ic_tab_yinxiang);
        TabHost.TabSpec spec2 = tabHost.newTabSpec("tab2").setIndicator(tabView).setContent(intent);

        intent = new Intent(this, WenKuActivity.class);
        tabView = new CustomTabViewExt(this, getString(R.string.tab_wenku), R.drawable.ic_tab_wenku);
        TabHost.TabSpec spec3 = tabHost.newTabSpec("tab3").setIndicator(tabView).setContent(intent);


        intent = new Intent(this, User2Activity.class);
        tabView = new CustomTabViewExt(this, getString(R.string.tab_user), R.drawable.ic_tab_user);
        TabHost.TabSpec spec4 = tabHost.newTabSpec("tab4").setIndicator(tabView).setContent(intent);


        // Tabs are added in display order. The Good tab is inserted before the user tab, so the
        // user tab stays last and the first three keep indices 0 to 2.
        tabHost.addTab(spec);
        tabHost.addTab(spec2);
        tabHost.addTab(spec3);
        if (userId.isAlumnus) {
            intent = new Intent(NavigationActivity.this, GoodActivity.class);
            tabView = new CustomTabViewExt(this, this.getString(R.string.tab_good), R.drawable.ic_tab_good);
            TabHost.TabSpec spec5 = tabHost.newTabSpec("tab5").setIndicator(tabView).setContent(intent);
            tabHost.addTab(spec5);
        }
        tabHost.addTab(spec4);



        // TabChangeListener gets the UserId read just above.
        tabHost.setOnTabChangedListener(new TabChangeListener(this, userId));

        // The service is created only if none exists yet. It must exist before checkAppVersion,
        // which calls it without a null check.
        if (versionService == null) {
            versionService = BaseRequest.retrofit.create(VersionService.class);
        }

        checkAppVersion();
        // The launch intent is handled last, after all tabs exist, because a share switches to tab
        // 1.
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Intents without an "operation" extra are treated as possible shares. NewIndexActivity's
        // header buttons send "print" or "good" with FLAG_ACTIVITY_SINGLE_TOP, so those requests
        // arrive here instead of creating a new instance.
        String operation = intent.getStringExtra("operation");
        if (operation == null) {
            handleIntent(intent);
            super.onNewIntent(intent);
        } else if (operation.equals("print")) {
            // Print goes to the YinPan tab at index 1.
            tabHost.setCurrentTab(1);
        } else if (operation.equals("good")) {
            // Only alumni have the Good tab; for others no tab has this tag and the tab stays.
            tabHost.setCurrentTabByTag("tab5");
        } else {
            super.onNewIntent(intent);
        }
    }
}
