/*
 * Exercises the library tab, its search screen, a copy's detail page and ordering from the list,
 * against a stub server started once for the class. Each test starts from an empty cart store,
 * reaches screens through the app's own launch path or deep links, and follows started intents
 * with next, which builds the target screen and settles it. Assertions read the visible texts of
 * whole windows, the list adapters, and the Cart records written to Realm.
 */
package com.pelnolix.activitys.wenku;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.app.FragmentTabHost;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.pelnolix.Accounts;
import com.pelnolix.R;
import com.pelnolix.RunApp;
import com.pelnolix.activitys.Navigation2Activity;
import com.pelnolix.activitys.ad.WelcomeSignActivity;
import com.pelnolix.activitys.print.PrintOrder2Activity;
import com.pelnolix.adapters.WenKuAdapter;
import com.pelnolix.commonutils.models.Cart;
import com.pelnolix.commonutils.realm.RealmHelper;
import com.pelnolix.helpers.DeepLinkRouter;
import com.pelnolix.stubserver.StubServer;
import com.pelnolix.wxapi.WXEntryActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The document library: the tab's list, search as you type, a copy's page and ordering a copy. */
@RunWith(RobolectricTestRunner.class)
public class WenKuJobsTest {
    /**
     * Set in setUp rather than at declaration, next to the cart reset that every test relies on.
     */
    private Application app;

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.startForApp();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Clears stored carts so cart counts start at zero; the guest test relies on finding no
        // cart at all.
        RealmHelper.clearCarts();
    }

    /**
     * Collects the texts of the screen's whole view tree, so a test can check labels without
     * knowing their view ids.
     */
    public static List<String> texts(Activity screen) {
        return RunApp.texts(screen.getWindow().getDecorView(), new ArrayList<String>());
    }

    /** The main screen, past the daily sign-in that a member sees first. */
    public static Activity home() throws Exception {
        // A signed-in member lands on the sign-in screen first; tapping its panel leads to the
        // main screen, which next then builds.
        Activity screen = RunApp.launch();
        if (screen instanceof WelcomeSignActivity) {
            screen.findViewById(R.id.ll_welcome).performClick();
            screen = next(Navigation2Activity.class);
        }
        return screen;
    }

    /** The main screen with the library tab showing. */
    private static Activity libraryTab() throws Exception {
        Activity screen = home();
        ((FragmentTabHost) screen.findViewById(android.R.id.tabhost)).setCurrentTab(2);
        RunApp.settle();
        return screen;
    }

    /** Opens the screen of the next intent that the app started for a screen, after checking its class. */
    public static <T extends Activity> T next(Class<T> type) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = shadowOf(app).getNextStartedActivity();
        while (intent.getComponent() == null) intent = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T screen = Robolectric.buildActivity(type, intent).setup().get();
        RunApp.settle();
        return screen;
    }

    @Test
    public void libraryTabListsCopiesAndSearchesAsYouType() throws Exception {
        Activity screen = libraryTab();
        // The whole text list is the failure message, so a missing title shows what was on screen
        // instead.
        assertTrue(texts(screen).toString(), texts(screen).containsAll(java.util.Arrays.asList(
                "高等数学期末复习资料", "大学英语四级词汇", "线性代数笔记", "¥4.80", "(南苑打印店)")));

        shadowOf(screen).clickMenuItem(R.id.menu_search);
        Activity search = next(WenKuSearchActivity.class);
        // With no query yet, the search screen lists every copy, including this title.
        assertTrue(texts(search).contains("线性代数笔记"));
        ((EditText) search.findViewById(R.id.et_search)).setText("英语");
        RunApp.settle();
        assertTrue(texts(search).contains("大学英语四级词汇"));
        assertFalse(texts(search).contains("线性代数笔记"));
        ((EditText) search.findViewById(R.id.et_search)).setText("英语期末");
        // A query that no title contains removes the copy listed for the shorter query.
        RunApp.settle();
        assertFalse(texts(search).contains("大学英语四级词汇"));
    }

    @Test
    public void libraryTabLoadsTheFirstPageAgainAfterADroppedConnection() throws Exception {
        Accounts.failNext(null);
        // The first failure falls on the loading that home triggers; the second is aimed at the
        // library's copies query, so the first page load of the tab fails.
        Activity screen = home();
        Accounts.failNext("/copies?query");
        ((FragmentTabHost) screen.findViewById(android.R.id.tabhost)).setCurrentTab(2);
        RunApp.settle();
        // The next layout of the list asks for more again
        screen.findViewById(R.id.recyclerView).requestLayout();
        RunApp.settle();
        // After the relayout, the list has loaded its first page despite the earlier failure.
        assertTrue(texts(screen).toString(), texts(screen).contains("线性代数笔记"));
    }

    @Test
    @Config(qualifiers = "w320dp-h300dp")
    public void textChangedWhileASearchIsOutListsTheNewTextsCopies() throws Exception {
        Activity search = Robolectric.buildActivity(WenKuSearchActivity.class).setup().get();
        RunApp.settle();
        ((EditText) search.findViewById(R.id.et_search)).setText("线性");
        ((EditText) search.findViewById(R.id.et_search)).setText("英语");
        RunApp.settle();
        // Only the copy matching the second text is listed, not a mix of both results; the small
        // screen qualifier keeps few rows in view.
        assertEquals(1, ((WenKuAdapter) ((RecyclerView) search.findViewById(R.id.recyclerView)).getAdapter()).getDataCount());
    }

    @Test
    public void instantBookOnACopysPageFillsTheShopsCartAndOpensTheOrder() throws Exception {
        Accounts.signIn(app);
        Activity home = home();
        // Opens copy 3 through a deep link, as an outside link would.
        DeepLinkRouter.route(home, "xy://copy/get/copy-id=3", null);
        Activity detail = next(WenKuDetailActivity.class);
        assertTrue(texts(detail).toString(), texts(detail).containsAll(java.util.Arrays.asList(
                "线性代数笔记", "¥3.80", "32", "北门快印", "南方理工大学北门对面", "课堂笔记整理")));

        detail.findViewById(R.id.tv_instant_book).performClick();
        RunApp.settle();
        // Instant booking fills the cart of the copy's shop, retailer 2, with one copy and a
        // delivery fee of 300 cents, then opens the order screen.
        Cart cart = RealmHelper.realm.where(Cart.class).equalTo("retailerId", "2").findFirst();
        assertEquals("3", cart.getCopyItems().get(0).getCopy().getCopyId());
        assertEquals(1, cart.getCopyItems().get(0).getCopies());
        assertEquals(300, cart.getDeliveryFeeInCent());
        Activity order = next(PrintOrder2Activity.class);
        assertTrue(texts(order).toString(), texts(order).contains("线性代数笔记"));
    }

    @Test
    public void quickOrderButtonAddsTheCopyOnceMoreEachTime() throws Exception {
        Accounts.signIn(app);
        Activity screen = libraryTab();
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        for (int i = 0; i < 2; i++) {
            // Each tap on the first row's print button starts a screen for retailer 1's order.
            list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_print).performClick();
            RunApp.settle();
            assertEquals("1", shadowOf(app).getNextStartedActivity().getStringExtra("retailerId"));
        }
        Cart cart = RealmHelper.realm.where(Cart.class).equalTo("retailerId", "1").findFirst();
        assertEquals(1, cart.getCopyItems().size());
        // Two taps leave one line for the copy with a count of 2, so a repeated tap raises the
        // count instead of adding a line.
        assertEquals(2, cart.getCopyItems().get(0).getCopies());
    }

    @Test
    public void guestIsSentToLogInInsteadOfOrdering() throws Exception {
        Activity screen = libraryTab();
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        // No sign-in here, so the same tap must show the login prompt and open the login screen
        // instead.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_print).performClick();
        RunApp.settle();
        assertEquals(app.getString(R.string.login_prompt), ShadowToast.getTextOfLatestToast());
        assertEquals(WXEntryActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The guest's tap writes no cart at all.
        assertNull(RealmHelper.realm.where(Cart.class).findFirst());
    }
}
