/*
 * Hosts one CloudFragment over the whole content area and passes shared Uris to it. Fragment
 * events of type TRANSITION_ACTION switch the parent tab host to the tab given as the first
 * parameter.
 */
package com.pelnolix.activitys.yinpan;

import android.app.TabActivity;
import android.net.Uri;
import android.os.Bundle;

import com.pelnolix.activitys.BaseActivity;
import com.pelnolix.fragments.BaseFragment;
import com.pelnolix.fragments.CloudFragment;

import java.util.ArrayList;

/**
 * The cloud-drive tab of NavigationActivity, whose tabs are activities: it shows the program's
 * cloud drive, CloudFragment, and hands it the files shared to the app.
 */
public class YinPanActivity extends BaseActivity implements BaseFragment.FragmentListener {
    private CloudFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragment = new CloudFragment();
        // commitNow attaches the fragment before onCreate returns, so uploadFromUri and syncFiles
        // can reach it right after.
        getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
    }

    public void uploadFromUri(Uri uri) {
        fragment.addImage(uri);
    }

    public void syncFiles(ArrayList<Uri> uris) {
        fragment.addImages(uris);
    }

    /**
     * A file's print action switches the shell to the given tab (0, the home tab with the shops).
     */
    @Override
    public void onEvent(String type, Object... params) {
        // Other event types are ignored. params[0] must be an Integer tab index, and the parent
        // activity must be a TabActivity.
        if (type.equals("TRANSITION_ACTION")) {
            ((TabActivity) getParent()).getTabHost().setCurrentTab((Integer) params[0]);
        }
    }
}
