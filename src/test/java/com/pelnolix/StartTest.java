/*
 * Checks that a cold start through RunApp.launch ends on Navigation2Activity with a seeded shop
 * listed, and that each of its four tabs shows the expected fragment class. Each tab switch is
 * followed by RunApp.settle, so the fragment and any loading it starts are done before the check.
 */
package com.pelnolix;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;

import com.pelnolix.activitys.Navigation2Activity;
import com.pelnolix.fragments.CloudFragment;
import com.pelnolix.fragments.NewIndexFragment;
import com.pelnolix.fragments.UserFragment;
import com.pelnolix.fragments.WenKuFragment;
import com.pelnolix.stubserver.StubServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.startForApp();
    }

    @Test
    public void launcherReachesTheMainScreenListingNearbyShops() throws Exception {
        Activity screen = RunApp.launch();

        assertTrue(screen instanceof Navigation2Activity);
        List<String> texts = RunApp.texts(screen.getWindow().getDecorView(), new ArrayList<String>());
        // The collected text list is the failure message, so a missing shop shows what the screen
        // did list.
        assertTrue(texts.toString(), texts.contains("南苑打印店"));
        FragmentTabHost tabHost = screen.findViewById(android.R.id.tabhost);
        Class<?>[] tabs = {NewIndexFragment.class, CloudFragment.class, WenKuFragment.class, UserFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            // The switch commits a fragment transaction; settle lets it run before the fragment is
            // looked up.
            tabHost.setCurrentTab(i);
            RunApp.settle();
            // FragmentTabHost adds each tab's fragment under the tab's tag, so the current tag
            // finds the fragment now shown.
            Fragment shown = ((FragmentActivity) screen).getSupportFragmentManager().findFragmentByTag(tabHost.getCurrentTabTag());
            assertEquals(tabs[i], shown.getClass());
        }
    }
}
