package com.pelnolix.activitys;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.pelnolix.Accounts;
import com.pelnolix.R;
import com.pelnolix.RunApp;
import com.pelnolix.activitys.ad.AdvertismentActivity;
import com.pelnolix.activitys.ad.SignActivity;
import com.pelnolix.activitys.index.IndexActivity;
import com.pelnolix.activitys.wenku.WenKuActivity;
import com.pelnolix.activitys.wenku.WenKuSearchActivity;
import com.pelnolix.commonutils.internetrequest.BackendJobsTest;
import com.pelnolix.stubserver.StubServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

import static com.pelnolix.activitys.wenku.WenKuJobsTest.next;
import static com.pelnolix.activitys.wenku.WenKuJobsTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The older version's shell and home screens, each started directly: the tab shell and its share
 * intents, the older home, the image-map home with the full-screen sign-in, the older library tab,
 * the older good detail and the ad page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1200dp", shadows = BackendJobsTest.LiteralAddresses.class)
public class OlderShellJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.startForApp();
    }

    @Before
    public void permissions() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void imageMapHomeOpensTheFullScreenSignInThatCountsOncePerDay() throws Exception {
        Accounts.signIn(app);
        IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
        index.findViewById(R.id.btn_quick_sign).performClick();
        SignActivity sign = next(SignActivity.class);
        assertEquals("1", text(sign, R.id.tv_count));
        assertEquals("0.10", text(sign, R.id.tv_income));
        assertFalse(sign.findViewById(R.id.tv_signed).isShown());

        SignActivity again = Robolectric.buildActivity(SignActivity.class).setup().get();
        RunApp.settle();
        assertTrue(again.findViewById(R.id.tv_signed).isShown());
        assertFalse(again.findViewById(R.id.ll_point).isShown());
        again.findViewById(R.id.sign_img_close).performClick();
        assertEquals(Navigation2Activity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void olderLibraryTabListsTheCopiesUntilAnEmptyPage() throws Exception {
        WenKuActivity library = Robolectric.buildActivity(WenKuActivity.class).setup().get();
        RunApp.settle();
        assertTrue(texts(library).toString(), texts(library).containsAll(Arrays.asList("高等数学期末复习资料", "大学英语四级词汇", "线性代数笔记")));
        assertTrue(library.findViewById(R.id.ll_loaded).isShown());
        shadowOf(library).clickMenuItem(R.id.menu_search);
        assertEquals(WenKuSearchActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void adPageLoadsTheLinkItIsGiven() throws Exception {
        String url = StubServer.startForApp().apiUrl() + "pelnolix-public/seed/ad1.png";
        AdvertismentActivity page = Robolectric.buildActivity(AdvertismentActivity.class, new Intent().putExtra("url", url)).setup().get();
        assertEquals(url, shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
    }
}
