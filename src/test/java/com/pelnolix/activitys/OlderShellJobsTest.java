/*
 * Starts the older shell and home activities directly, without the launcher, and checks what they
 * list, which screens their taps open and what the in-process server holds afterwards. Each test
 * signs in through Accounts when it needs a user, builds the activity with Robolectric, runs
 * RunApp.settle so replies from background requests reach the main looper, and reads the screens
 * opened next from the shadow application. Helpers from the goods, library and shop tests (sell,
 * next, texts, locate) are shared. The LiteralAddresses shadow from BackendJobsTest applies to
 * every test here, and the server starts once per class.
 */
package com.pelnolix.activitys;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.pelnolix.Accounts;
import com.pelnolix.R;
import com.pelnolix.RunApp;
import com.pelnolix.activitys.ad.AdvertismentActivity;
import com.pelnolix.activitys.ad.SignActivity;
import com.pelnolix.activitys.ad.WelcomeSignActivity;
import com.pelnolix.activitys.good.GoodByUserActivity;
import com.pelnolix.activitys.good.GoodDetailActivity;
import com.pelnolix.activitys.good.GoodOrderActivity;
import com.pelnolix.activitys.index.IndexActivity;
import com.pelnolix.activitys.index.NewIndexActivity;
import com.pelnolix.activitys.index.PrintSelectActivity;
import com.pelnolix.activitys.index.ShopJobsTest;
import com.pelnolix.activitys.wenku.WenKuActivity;
import com.pelnolix.activitys.wenku.WenKuDetailActivity;
import com.pelnolix.activitys.wenku.WenKuSearchActivity;
import com.pelnolix.activitys.yinpan.YinPanActivity;
import com.pelnolix.adapters.RetailerAdapter;
import com.pelnolix.commonutils.hash.FileHasher;
import com.pelnolix.commonutils.internetrequest.BackendJobsTest;
import com.pelnolix.commonutils.internetrequest.BaseRequest;
import com.pelnolix.commonutils.internetrequest.api.AdvertisementApi;
import com.pelnolix.commonutils.internetrequest.api.FileApi;
import com.pelnolix.commonutils.internetrequest.api.GoodApi;
import com.pelnolix.commonutils.models.Good;
import com.pelnolix.commonutils.models.UserId;
import com.pelnolix.commonutils.storage.UserPreferences;
import com.pelnolix.helpers.OssUploader;
import com.pelnolix.services.UploadService;
import com.pelnolix.stubserver.StubServer;
import com.pelnolix.wxapi.WXEntryActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.pelnolix.activitys.good.GoodJobsTest.sell;
import static com.pelnolix.activitys.wenku.WenKuJobsTest.next;
import static com.pelnolix.activitys.wenku.WenKuJobsTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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
        // Granted before every test; the share test writes a picture to external storage for the
        // shell to read.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** The class names of the activities that the shell's tabs hold, in tab order. */
    private static List<String> tabScreens(TabHost tabs, String... tags) {
        List<String> screens = new ArrayList<>();
        for (String tag : tags) {
            // Two shadows deep: the TabHost shadow finds the spec by tag and the TabSpec shadow
            // returns the intent it was given; the short class name is relative to the app
            // package, hence the leading dot. Every tag passed must exist, since a missing spec
            // comes back as null.
            screens.add(shadowOf(shadowOf(tabs).getSpecByTag(tag)).getContentAsIntent().getComponent().getShortClassName());
        }
        return screens;
    }

    private static String text(Activity screen, int id) {
        // The cast is unchecked, so the id must name a TextView on that screen.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void shellHoldsItsTabsAndHandsASharedPictureToTheCloudDrive() throws Exception {
        // The upload runs under this user, and the drive is read back below with the same id and
        // token.
        UserId user = Accounts.signIn(app);
        UploadService service = Robolectric.buildService(UploadService.class).create().get();
        // The service is created by hand and its binder registered, so when the shell binds to
        // UploadService it gets this instance, the same one that runs the upload below.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UploadService.class), service.onBind(null));
        Bitmap bitmap = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 120, 40));
        java.io.File shared = new java.io.File(Environment.getExternalStorageDirectory(), "shared.png");
        try (FileOutputStream out = new FileOutputStream(shared)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // setup() creates and resumes the shell, which adds its tabs during that pass.
        ActivityController<NavigationActivity> shell = Robolectric.buildActivity(NavigationActivity.class).setup();
        RunApp.settle();
        TabHost tabs = shell.get().getTabHost();
        // The tags are listed in index order, so tab2 is tab index 1, the tab the share below must
        // select.
        assertEquals(Arrays.asList(".activitys.index.NewIndexActivity", ".activitys.yinpan.YinPanActivity",
                ".activitys.wenku.WenKuActivity", ".activitys.user.User2Activity"), tabScreens(tabs, "tab1", "tab2", "tab3", "tab4"));
        // For a user who is no alumnus the goods tab, tag tab5, is never added; the alumnus test
        // below finds it.
        assertNull(shadowOf(tabs).getSpecByTag("tab5"));
        // The installed version is the latest, so no download page is opened.
        assertNull(shadowOf(app).getNextStartedActivity());

        // Robolectric's TabHost records the tabs without starting their activities: the test starts the drive's.
        YinPanActivity drive = Robolectric.buildActivity(YinPanActivity.class, shadowOf(shadowOf(tabs).getSpecByTag("tab2")).getContentAsIntent()).setup().get();
        // Registers the built drive as the shell's current child activity, as a real TabHost would
        // after switching to it.
        shadowOf(shell.get()).setCurrentActivity(drive);
        // newIntent delivers the share to the already running shell through onNewIntent, carrying
        // the picture's file URI as the stream extra.
        shell.newIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared)));
        assertEquals(1, tabs.getCurrentTab());
        Intent started;
        // Other services may be started first, so the queue is read until the UploadService start
        // appears; if the shell never started it, the queue runs out and the loop meets a null.
        do {
            started = shadowOf(app).getNextStartedService();
        } while (!started.getComponent().getClassName().equals(UploadService.class.getName()));
        // Robolectric only records the start, so onStartCommand is run by hand on the bound
        // instance, with start id 1.
        service.onStartCommand(started, 0, 1);
        FileApi files = BaseRequest.retrofit.create(FileApi.class);
        // Polls the drive up to 300 times, 50 ms apart, about fifteen seconds, idling the main
        // looper between reads so the upload's callbacks run; it stops at the first non-empty page
        // of ten.
        for (int i = 0; i < 300 && files.getFilesByOffset(user.userId, user.token, 0, 10, false).blockingFirst().isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // The listed name drops the extension: shared.png is listed as shared.
        assertEquals("shared", files.getFilesByOffset(user.userId, user.token, 0, 10, false).blockingFirst().get(0).getFileName());

        // The home tab's shortcuts reach the running shell with an "operation".
        tabs.setCurrentTab(0);
        // This user is no alumnus, so there is no goods tab to switch to.
        shell.newIntent(new Intent().putExtra("operation", "good"));
        assertEquals(0, tabs.getCurrentTab());
        // The print operation selects tab index 1, the drive, the same tab the share went to.
        shell.newIntent(new Intent().putExtra("operation", "print"));
        assertEquals(1, tabs.getCurrentTab());
    }

    @Test
    public void alumnusGetsTheGoodsTabBeforeTheProfileAndTheWalletShortcut() throws Exception {
        UserId user = Accounts.signIn(app);
        user.isAlumnus = true;
        // The flag is saved before the shell is built, so the shell built next sees this user as
        // an alumnus.
        UserPreferences.saveObject(app, user);
        TabHost tabs = Robolectric.buildActivity(NavigationActivity.class).setup().get().getTabHost();
        // tab5 holds the goods screen for this user, and tab4 still holds the profile.
        assertEquals(Arrays.asList(".activitys.good.GoodActivity", ".activitys.user.User2Activity"), tabScreens(tabs, "tab5", "tab4"));

        ShopJobsTest.locate();
        NewIndexActivity home = Robolectric.buildActivity(NewIndexActivity.class).setup().get();
        // The wallet shortcut is shown for an alumnus; the older home test below finds it hidden
        // for a plain user.
        assertTrue(home.findViewById(R.id.print_money_button).isShown());
    }

    @Test
    public void olderHomeShowsBannersPlaceAndNearbyShopsAndOpensThem() throws Exception {
        ShopJobsTest.locate();
        UserId user = Accounts.signIn(app);
        NewIndexActivity home = Robolectric.buildActivity(NewIndexActivity.class).setup().get();
        RunApp.settle();
        // Besides the place and two shop names, one formatted distance label is expected; the text
        // list is the failure message.
        assertTrue(texts(home).toString(), texts(home).containsAll(Arrays.asList("南方理工大学", "南苑打印店", "北门快印", "170m")));
        assertFalse(home.findViewById(R.id.print_money_button).isShown());

        // Two banners, each with a dot, between copies of the last and the first for looping.
        ViewGroup gallery = home.findViewById(R.id.carousel_view);
        // The carousel's first child is its pager and its second the row of dots.
        ViewPager pager = (ViewPager) gallery.getChildAt(0);
        // 2 banners plus a copy of each end for looping makes 4 pages, while the dot row has just
        // 2 children.
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(2, ((ViewGroup) gallery.getChildAt(1)).getChildCount());
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The page whose left edge equals the pager's scroll offset is the one on screen; only
            // it is clicked, and it opens copy 1 in the library detail.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) pager.getChildAt(i).performClick();
        }
        RunApp.settle();
        assertEquals("1", next(WenKuDetailActivity.class).getIntent().getStringExtra("copyId"));
        // Sending one more click returns the running count: the tap above made 1 and this call
        // makes 2, which proves the tap reached the server.
        assertEquals("{\"clickCount\":2}", BaseRequest.retrofit.create(AdvertisementApi.class)
                .performAdvertisementAction(user.userId, "1", user.token, "click").blockingFirst());

        RecyclerView list = home.findViewById(R.id.recyclerView);
        // Adapter position 0 is the header row, so position 1 is the first shop; tapping its icon
        // opens print selection with that shop in the retailer extra.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.iv_icon).performClick();
        assertTrue(next(PrintSelectActivity.class).getIntent().getStringExtra("retailer").contains("南苑打印店"));

        // For a signed-in user the scan button opens the sign-in page with isOpen set; the guest
        // test below is sent to log in instead.
        home.findViewById(R.id.scan_button).performClick();
        Intent signIn = shadowOf(app).getNextStartedActivity();
        assertEquals(WelcomeSignActivity.class.getName(), signIn.getComponent().getClassName());
        assertTrue(signIn.getBooleanExtra("isOpen", false));
        // The print button does not switch tabs itself: it starts NavigationActivity with
        // operation print, which the shell test above handles as a new intent.
        home.findViewById(R.id.print_button).performClick();
        Intent print = shadowOf(app).getNextStartedActivity();
        assertEquals(NavigationActivity.class.getName(), print.getComponent().getClassName());
        assertEquals("print", print.getStringExtra("operation"));

        // A shop picked in the list, then a pull after a move lists the shops near the new fix, each once,
        // with none picked.
        RetailerAdapter shops = (RetailerAdapter) list.getAdapter();
        // Position 2 is the second shop; tapping the row itself, not its icon, selects it in the
        // adapter.
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertEquals("北门快印", shops.getSelectedRetailer().retailerName);
        ShopJobsTest.locate(30.265, 120.125);
        // The refresh listener is a private field of SwipeRefreshLayout, so it is read by
        // reflection and called directly, as a pull gesture would.
        Field refresh = SwipeRefreshLayout.class.getDeclaredField("mListener");
        refresh.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) refresh.get(home.findViewById(R.id.swipeRefreshLayout))).onRefresh();
        RunApp.settle();
        // 4 rows: the header plus three shops near the new position, none of them repeated or kept
        // from the first list.
        assertEquals(4, shops.getDataCount());
        assertTrue(RunApp.texts(list.findViewHolderForAdapterPosition(1).itemView, new ArrayList<String>()).contains("西湖文印"));
        // The reload clears the earlier pick.
        assertNull(shops.getSelectedRetailer());
    }

    @Test
    public void failedFixAsksForNoPlaceOrShops() throws Exception {
        Accounts.signIn(app);
        NewIndexActivity home = Robolectric.buildActivity(NewIndexActivity.class).setup().get();
        RunApp.settle();
        // A failed fix as the location client reports it: an error code and no coordinates.
        AMapLocation failed = new AMapLocation("");
        failed.setErrorCode(AMapLocation.ERROR_CODE_FAILURE_LOCATION_PERMISSION);
        // Called directly, as the location client would deliver its result to the home.
        home.onLocationChanged(failed);
        RunApp.settle();
        // The header row only.
        assertEquals(1, ((RetailerAdapter) ((RecyclerView) home.findViewById(R.id.recyclerView)).getAdapter()).getDataCount());
        // With no coordinates no place name is shown, so the address line stays hidden.
        assertFalse(home.findViewById(R.id.tv_address).isShown());
    }

    @Test
    public void guestIsSentToLogInFromTheSignInShortcut() throws Exception {
        // No sign-in here, so the home runs as a guest.
        NewIndexActivity home = Robolectric.buildActivity(NewIndexActivity.class).setup().get();
        home.findViewById(R.id.scan_button).performClick();
        assertEquals(app.getString(R.string.no_login_warning), ShadowToast.getTextOfLatestToast());
        // After the warning toast the guest is sent to WXEntryActivity.
        assertEquals(WXEntryActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void imageMapHomeOpensTheFullScreenSignInThatCountsOncePerDay() throws Exception {
        Accounts.signIn(app);
        // IndexActivity is the image-map home; its quick sign button starts SignActivity.
        IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
        index.findViewById(R.id.btn_quick_sign).performClick();
        SignActivity sign = next(SignActivity.class);
        // The first sign-in of the day shows count 1 and income 0.10, and the already-signed note
        // stays hidden.
        assertEquals("1", text(sign, R.id.tv_count));
        assertEquals("0.10", text(sign, R.id.tv_income));
        assertFalse(sign.findViewById(R.id.tv_signed).isShown());

        // A second SignActivity on the same day finds the sign-in done: the note shows and the
        // points row is hidden.
        SignActivity again = Robolectric.buildActivity(SignActivity.class).setup().get();
        RunApp.settle();
        assertTrue(again.findViewById(R.id.tv_signed).isShown());
        assertFalse(again.findViewById(R.id.ll_point).isShown());
        again.findViewById(R.id.sign_img_close).performClick();
        // Closing the sign page opens Navigation2Activity.
        assertEquals(Navigation2Activity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void olderLibraryTabListsTheCopiesUntilAnEmptyPage() throws Exception {
        // No sign-in: the library lists copies for a guest.
        WenKuActivity library = Robolectric.buildActivity(WenKuActivity.class).setup().get();
        RunApp.settle();
        assertTrue(texts(library).toString(), texts(library).containsAll(Arrays.asList("高等数学期末复习资料", "大学英语四级词汇", "线性代数笔记")));
        // The loaded footer shows once paging has reached the end of the list.
        assertTrue(library.findViewById(R.id.ll_loaded).isShown());
        shadowOf(library).clickMenuItem(R.id.menu_search);
        assertEquals(WenKuSearchActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    private static GoodDetailActivity detail(Good good) throws Exception {
        // The good travels as JSON in the good extra, the same form the page hands back on back
        // press.
        GoodDetailActivity page = Robolectric.buildActivity(GoodDetailActivity.class,
                new Intent().putExtra("good", BaseRequest.gson.toJson(good))).setup().get();
        RunApp.settle();
        return page;
    }

    @Test
    public void sellerEditsThePriceOfAWithdrawnGood() throws Exception {
        UserId seller = Accounts.signIn(app);
        GoodApi goods = BaseRequest.retrofit.create(GoodApi.class);
        // A withdrawn good of the signed-in seller: the buy button stays hidden and the edit menu
        // item is offered.
        int goodId = sell(seller).goodId;
        goods.updateGood(seller.userId, goodId, seller.token, "withdraw").blockingFirst();
        GoodDetailActivity page = detail(goods.getGood(goodId, seller.token).blockingFirst());
        // Title, description, present price ¥30.00 and original price ¥80.00 of the good that sell
        // creates.
        assertTrue(texts(page).toString(), texts(page).containsAll(Arrays.asList("护眼台灯", "用了一学期，功能完好", "¥30.00", "¥80.00")));
        assertFalse(page.findViewById(R.id.fl_fab).isShown());

        EditText price = page.findViewById(R.id.et_present_price);
        // The edit item toggles: the first tap opens the field with the plain number 30.00,
        // without the currency sign, and the next tap saves.
        shadowOf(page).clickMenuItem(R.id.menu_edit);
        assertEquals("30.00", price.getText().toString());
        // Zero is tried first, as a price that must be refused.
        price.setText("0");
        shadowOf(page).clickMenuItem(R.id.menu_edit);
        RunApp.settle();
        // Refused: the field stays open and the next tap saves again.
        assertTrue(price.isEnabled());
        // 129.9 saves, is shown back as ¥129.90 and is stored as 12990 cents.
        price.setText("129.9");
        shadowOf(page).clickMenuItem(R.id.menu_edit);
        RunApp.settle();
        assertEquals("¥129.90", price.getText().toString());
        assertFalse(price.isEnabled());
        assertEquals(12990, goods.getGood(goodId, seller.token).blockingFirst().presentPriceInCent);
        // Where the locale writes a decimal comma, the field still opens with a price that saves.
        java.util.Locale locale = java.util.Locale.getDefault();
        // German formatting writes a decimal comma, as in 129,90; the field must still open with
        // 129.90, and saving it must close the field.
        java.util.Locale.setDefault(java.util.Locale.GERMANY);
        try {
            shadowOf(page).clickMenuItem(R.id.menu_edit);
            assertEquals("129.90", price.getText().toString());
            shadowOf(page).clickMenuItem(R.id.menu_edit);
            RunApp.settle();
            assertFalse(price.isEnabled());
        } finally {
            // The default locale is global to the JVM, so it is restored even when an assertion
            // fails.
            java.util.Locale.setDefault(locale);
        }

        // Back press ends with RESULT_OK and the edited good as JSON, so the opener can show the
        // new price.
        page.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        assertEquals(12990, BaseRequest.gson.fromJson(shadowOf(page).getResultIntent().getStringExtra("good"), Good.class).presentPriceInCent);
    }

    @Test
    public void buyerHasNoPriceEditAndOrdersTheGoodOrOpensTheSellersGoods() throws Exception {
        // Another user sells the good, so the user signed in below is a buyer.
        UserId seller = Accounts.newUser();
        Good good = sell(seller);
        // The seller adds a photo after the copy that opens the page was read.
        java.io.File photo = java.io.File.createTempFile("photo", ".png");
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(photo));
        // The photo is uploaded first; its MD5 is the name the good's pictures list refers to.
        OssUploader.uploadFile(photo.getPath(), 6, app, seller).blockingFirst();
        BaseRequest.retrofit.create(GoodApi.class).updateGoodFields(seller.userId, good.goodId, seller.token,
                "{\"pictures\":[\"" + FileHasher.computeMd5(photo) + "\"]}").blockingFirst();
        Accounts.signIn(app);
        GoodDetailActivity page = detail(good);
        assertEquals(1, ((ViewGroup) page.findViewById(R.id.ll_photo)).getChildCount());
        // A RoboMenu is filled directly to see which items the page adds for a buyer.
        RoboMenu menu = new RoboMenu(page);
        page.onCreateOptionsMenu(menu);
        assertNull(menu.findItem(R.id.menu_edit));
        // The floating button opens GoodOrderActivity with the same good id.
        page.findViewById(R.id.fab).performClick();
        assertEquals(good.goodId, BaseRequest.gson.fromJson(next(GoodOrderActivity.class).getIntent().getStringExtra("good"), Good.class).goodId);
        // The seller's icon opens GoodByUserActivity.
        page.findViewById(R.id.iv_icon).performClick();
        assertEquals(GoodByUserActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void adPageLoadsTheLinkItIsGiven() throws Exception {
        // The link is built on the server's apiUrl, and the page must hand it to its WebView
        // unchanged.
        String url = StubServer.startForApp().apiUrl() + "pelnolix-public/seed/ad1.png";
        AdvertismentActivity page = Robolectric.buildActivity(AdvertismentActivity.class, new Intent().putExtra("url", url)).setup().get();
        // The WebView shadow records the last loadUrl call, so the check needs no page to be
        // fetched.
        assertEquals(url, shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
    }
}
