/*
 * Drives the goods market screens under Robolectric against the shared stub server. The tests
 * cover the condition tabs, paging, search, a seller's goods, listing a new good behind the Alipay
 * binding, and managing one's own goods. Each test first creates goods straight through GoodApi,
 * using titles made unique so that rows from other tests never match. It then starts the market,
 * acts on rows found by their text, and checks both the screens and what the server stored. row,
 * shown and myGood are the lookups the assertions rest on. photos builds the answer the photo
 * picker would give, and GoodJobsTest reuses it.
 */
package com.pelnolix.activitys.good;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.pelnolix.Accounts;
import com.pelnolix.R;
import com.pelnolix.RunApp;
import com.pelnolix.activitys.utils.MultPhotosSelectActivity;
import com.pelnolix.adapters.GoodByMeTabsAdapter;
import com.pelnolix.adapters.ProductTabsAdapter;
import com.pelnolix.commonutils.internetrequest.BackendJobsTest;
import com.pelnolix.commonutils.internetrequest.BaseRequest;
import com.pelnolix.commonutils.internetrequest.api.AdvertisementApi;
import com.pelnolix.commonutils.internetrequest.api.GoodApi;
import com.pelnolix.commonutils.internetrequest.api.OrderApi;
import com.pelnolix.commonutils.internetrequest.api.UserService;
import com.pelnolix.commonutils.models.Good;
import com.pelnolix.commonutils.models.GoodByMe;
import com.pelnolix.commonutils.models.UserId;
import com.pelnolix.commonutils.models.UserInfo;
import com.pelnolix.helpers.UriPathUtils;
import com.pelnolix.stubserver.StubServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;


import static com.pelnolix.activitys.wenku.WenKuJobsTest.next;
import static com.pelnolix.activitys.wenku.WenKuJobsTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The goods market: its tabs, search, a seller's goods, listing a good (with the Alipay binding) and my goods. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp", shadows = BackendJobsTest.LiteralAddresses.class)
public class GoodMarketJobsTest {
    /**
     * Robolectric's application; started activities, toasts and broadcasts are read from its
     * shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.startForApp();
    }

    private static GoodApi goods() {
        // A new Retrofit proxy on each call; the proxy holds no per-test state.
        return BaseRequest.retrofit.create(GoodApi.class);
    }

    private static Good sell(UserId seller, String title, boolean isNew, int priceInCent) {
        // The title is pasted into the JSON unescaped, so it must not contain quotes or
        // backslashes. isNew decides which condition tab the good appears in.
        String fields = "{\"title\":\"" + title + "\",\"content\":\"自提，南苑宿舍\",\"originalPriceInCent\":9900,"
                + "\"presentPriceInCent\":" + priceInCent + ",\"count\":1,\"isNew\":" + isNew + "}";
        return BaseRequest.gson.fromJson(goods().createGood(seller.userId, seller.token, fields).blockingFirst(), Good.class);
    }

    /** A title no other test uses. */
    private static String unique(String title) {
        // Appends the current microseconds modulo 100000: a nanoTime of 123456789000 gives
        // 123456789, and then 56789, so the title becomes its base plus 56789. Titles made within
        // the same microsecond would collide.
        return title + (System.nanoTime() / 1000 % 100000);
    }

    /** The market, started directly (its place is the older shell's alumni tab). */
    private static GoodActivity market() throws Exception {
        // setup runs the activity through create, start and resume; settle then lets the first
        // pages load before the test reads the tabs.
        GoodActivity market = Robolectric.buildActivity(GoodActivity.class).setup().get();
        RunApp.settle();
        return market;
    }

    private static List<String> shown(View view) {
        // Collects every text shown under the view into a new list.
        return RunApp.texts(view, new ArrayList<String>());
    }

    /** The row of a list that shows the text. */
    private static View row(View list, String text) {
        // Takes either the list itself or a container holding R.id.recyclerView.
        RecyclerView rows = list instanceof RecyclerView ? (RecyclerView) list : (RecyclerView) list.findViewById(R.id.recyclerView);
        // Only laid-out children are searched, so a row scrolled off screen is not found. A miss
        // fails the test and lists what was shown.
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (shown(rows.getChildAt(i)).contains(text)) return rows.getChildAt(i);
        }
        throw new AssertionError(text + " not listed in " + shown(rows));
    }

    @Test
    public void marketTabsShowGoodsByConditionAndAnEditedGoodReloadsThem() throws Exception {
        UserId seller = Accounts.newUser();
        String phones = unique("全新耳机"), bike = unique("二手自行车");
        sell(seller, bike, false, 15000);
        Good good = sell(seller, phones, true, 12000);
        Accounts.signIn(app);

        GoodActivity market = market();
        ProductTabsAdapter tabs = (ProductTabsAdapter) ((ViewPager) market.findViewById(R.id.viewPager)).getAdapter();
        // Tab 0 lists every good, and the phones' 12000 cents show as ¥120.00. Tab 1 holds only
        // new goods and tab 2 only used ones.
        assertTrue(shown(tabs.getFragment(0).getView()).containsAll(java.util.Arrays.asList(phones, bike, "¥120.00")));
        assertTrue(shown(tabs.getFragment(1).getView()).contains(phones));
        assertFalse(shown(tabs.getFragment(1).getView()).contains(bike));
        assertTrue(shown(tabs.getFragment(2).getView()).contains(bike));
        assertFalse(shown(tabs.getFragment(2).getView()).contains(phones));

        goods().updateGoodFields(seller.userId, good.goodId, seller.token, "{\"title\":\"" + phones + "（降价）\"}").blockingFirst();
        // The server changes behind the screen, and only this broadcast makes the tabs load again.
        app.sendBroadcast(new Intent("com.pelnolix.good"));
        RunApp.settle();
        assertTrue(shown(tabs.getFragment(0).getView()).contains(phones + "（降价）"));

        // Recreated, as on a rotation, the restored tabs keep their conditions.
        ActivityController<GoodActivity> recreated = Robolectric.buildActivity(GoodActivity.class).setup().recreate();
        RunApp.settle();
        tabs = (ProductTabsAdapter) ((ViewPager) recreated.get().findViewById(R.id.viewPager)).getAdapter();
        assertTrue(shown(tabs.getFragment(1).getView()).contains(phones + "（降价）"));
        assertFalse(shown(tabs.getFragment(1).getView()).contains(bike));
    }

    @Test
    public void aFailedPageOfTheMarketIsAskedForAgain() throws Exception {
        UserId seller = Accounts.newUser();
        String first = unique("旧台历");
        sell(seller, first, false, 500);
        // Eleven goods in all, so the list runs past its first page.
        for (int i = 0; i < 10; i++) sell(seller, unique("草稿本"), false, 100);
        Accounts.signIn(app);
        Accounts.failNext(null);
        // Matched against the request for page 2 of the all-goods tab, so only that request fails
        // once.
        Accounts.failNext("pageNumber=2&goodStatus=all");
        GoodActivity market = market();
        View all = ((ProductTabsAdapter) ((ViewPager) market.findViewById(R.id.viewPager)).getAdapter()).getFragment(0).getView();
        RecyclerView list = all.findViewById(R.id.recyclerView);
        // The second page fails once at the end of the list; the next scroll there asks for it again.
        for (int i = 0; i < 2; i++) {
            // The first pass reaches the end of the list and its page 2 request fails. Scrolling
            // back to the top and down again makes the second pass ask for that page again.
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            RunApp.settle();
            list.scrollToPosition(0);
            RunApp.settle();
        }
        list.scrollToPosition(10);
        RunApp.settle();
        // The first good listed shows only if page 2 was fetched in the end.
        assertTrue(shown(all).contains(first));
    }

    @Test
    public void searchFindsGoodsAsYouTypeAndASellerShowsTheirGoods() throws Exception {
        UserId seller = Accounts.newUser();
        String lamp = unique("台灯"), desk = unique("书桌");
        sell(seller, lamp, false, 3000);
        sell(seller, desk, false, 8000);
        Accounts.signIn(app);
        Accounts.failNext(null);

        GoodActivity market = market();
        shadowOf(market).clickMenuItem(R.id.menu_search);
        // The search is typed on while the page of an earlier search is still in flight.
        GoodFindActivity find = next(GoodFindActivity.class);
        CountDownLatch hold = new CountDownLatch(1);
        // While the latch is closed, the first query's answer cannot arrive before the second
        // query is typed.
        Accounts.hold(hold);
        ((EditText) find.findViewById(R.id.et_search)).setText(desk);
        ((EditText) find.findViewById(R.id.et_search)).setText(lamp);
        // Both answers arrive once the latch opens; only the later query's results may be shown.
        hold.countDown();
        RunApp.settle();
        assertTrue(texts(find).contains(lamp));
        assertFalse(texts(find).contains(desk));

        // The seller block of a search row opens that seller's goods.
        row(find.findViewById(R.id.recyclerView), lamp).findViewById(R.id.ll_user).performClick();
        GoodByUserActivity sellersGoods = next(GoodByUserActivity.class);
        UserInfo profile = BaseRequest.retrofit.create(UserService.class).getUserInfo(seller.userId, seller.token).blockingFirst();
        // The seller's page shows their nickname, as the server stores it, together with both
        // goods.
        assertTrue(texts(sellersGoods).toString(), texts(sellersGoods).containsAll(java.util.Arrays.asList(profile.nickname, lamp, desk)));
        // A visitor gets no withdraw or delete buttons.
        assertEquals(View.GONE, row(sellersGoods.findViewById(R.id.recyclerView), lamp).findViewById(R.id.ll_self).getVisibility());

        // A query with no hits empties the list.
        ((EditText) find.findViewById(R.id.et_search)).setText(unique("电动滑板车"));
        RunApp.settle();
        assertFalse(texts(find).contains(lamp));

        // A query whose first page is lost asks for that page again on the next load.
        Accounts.failNext("query=" + java.net.URLEncoder.encode(desk, "UTF-8") + "&pageNumber=1");
        ((EditText) find.findViewById(R.id.et_search)).setText(desk);
        RunApp.settle();
        // A new layout pass makes the list load again, and this time the lost first page is
        // fetched.
        find.findViewById(R.id.recyclerView).requestLayout();
        RunApp.settle();
        row(find.findViewById(R.id.recyclerView), desk);
    }

    /** The photo picker's answer: the given number of small image files. */
    static Intent photos(int count) throws Exception {
        // One 40x30 PNG with a single set pixel is written once. Every item then points at that
        // same file, so count costs only one file.
        File file = File.createTempFile("photo", ".png");
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB);
        image.setRGB(3, 4, 0xFF0000);
        javax.imageio.ImageIO.write(image, "png", file);
        List<UriPathUtils.ImageItem> list = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            UriPathUtils.ImageItem photo = new UriPathUtils.ImageItem();
            photo.path = file.getPath();
            list.add(photo);
        }
        // The picker's answer is the list of items as JSON under imagePaths.
        return new Intent().putExtra("imagePaths", BaseRequest.gson.toJson(list));
    }

    /** The add-photo button, last in the photo row. */
    private static View addPhoto(GoodReleaseActivity release) {
        // The add-photo button is always the last child, after the photo thumbnails.
        ViewGroup row = release.findViewById(R.id.ll_photo);
        return row.getChildAt(row.getChildCount() - 1);
    }

    @Test
    public void releaseBindsTheAlipayAccountFirstThenListsAGoodWithAPhoto() throws Exception {
        UserId me = Accounts.signIn(app);
        GoodActivity market = market();
        shadowOf(market).clickMenuItem(R.id.menu_release);
        Intent opened = shadowOf(app).getNextStartedActivity();
        GoodReleaseActivity release = Robolectric.buildActivity(GoodReleaseActivity.class, opened).setup().get();
        RunApp.settle();

        // Releasing without a bound Alipay account first opens the binding screen.
        Intent binding = shadowOf(app).getNextStartedActivity();
        AliPayVerificationActivity alipay = Robolectric.buildActivity(AliPayVerificationActivity.class, binding).setup().get();
        alipay.findViewById(R.id.btn_submit).performClick();
        // Submitting the binding with empty fields is refused with the hint toast.
        assertEquals(app.getString(R.string.ali_pay_verification_hint), ShadowToast.getTextOfLatestToast());
        ((EditText) alipay.findViewById(R.id.et_name)).setText("张三");
        ((EditText) alipay.findViewById(R.id.et_alipay)).setText("zhangsan@example.com");
        alipay.findViewById(R.id.btn_submit).performClick();
        RunApp.settle();
        // A successful binding stores the account on the server and returns RESULT_OK. The release
        // screen then stays open.
        assertEquals(Activity.RESULT_OK, shadowOf(alipay).getResultCode());
        assertTrue(alipay.isFinishing());
        UserInfo profile = BaseRequest.retrofit.create(UserService.class).getUserInfo(me.userId, me.token).blockingFirst();
        assertEquals("zhangsan@example.com", profile.alipayAccount);
        shadowOf(release).receiveResult(binding, Activity.RESULT_OK, null);
        assertFalse(release.isFinishing());

        release.findViewById(R.id.btn_submit).performClick();
        assertEquals(app.getString(R.string.good_release_good_header_hint), ShadowToast.getTextOfLatestToast());
        String title = unique("九成新电饭煲");
        ((EditText) release.findViewById(R.id.et_title)).setText(title);
        ((EditText) release.findViewById(R.id.et_detail)).setText("毕业出，功能完好，可以当面验货");
        ((EditText) release.findViewById(R.id.et_original_price)).setText("65.7");
        ((EditText) release.findViewById(R.id.et_price)).setText("9.9");
        // Marks the good as used, which is why the search below asks for "used".
        release.findViewById(R.id.tv_second_hand).performClick();
        addPhoto(release).performClick();
        Intent picker = shadowOf(app).getNextStartedActivity();
        assertEquals(MultPhotosSelectActivity.class.getName(), picker.getComponent().getClassName());
        // The picker is limited to nine photos.
        assertEquals(9, picker.getIntExtra("maxSelected", 0));
        shadowOf(release).receiveResult(picker, Activity.RESULT_OK, photos(1));
        release.findViewById(R.id.btn_submit).performClick();
        RunApp.settle();
        // Settled twice, so that work started while the first settle ran also completes before the
        // checks.
        RunApp.settle();

        assertEquals(app.getString(R.string.good_release_release_success), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(release).getResultCode());
        Good listed = goods().searchGoods(me.token, title, 1, "used").blockingFirst().get(0);
        assertEquals(990, listed.presentPriceInCent);
        assertEquals(6570, listed.originalPriceInCent);
        assertEquals(1, listed.pictures.size());
        // Answering the market's release request with RESULT_OK makes the market reload its
        // all-goods tab.
        shadowOf(market).receiveResult(opened, Activity.RESULT_OK, null);
        RunApp.settle();
        ProductTabsAdapter tabs = (ProductTabsAdapter) ((ViewPager) market.findViewById(R.id.viewPager)).getAdapter();
        assertTrue(shown(tabs.getFragment(0).getView()).contains(title));
    }

    @Test
    public void releaseTakesNinePhotosAtMostAndClosesWhenNoAlipayAccountIsBound() throws Exception {
        Accounts.signIn(app);
        GoodReleaseActivity release = Robolectric.buildActivity(GoodReleaseActivity.class).setup().get();
        RunApp.settle();
        Intent binding = shadowOf(app).getNextStartedActivity();
        assertEquals(AliPayVerificationActivity.class.getName(), binding.getComponent().getClassName());

        addPhoto(release).performClick();
        Intent picker = shadowOf(app).getNextStartedActivity();
        shadowOf(release).receiveResult(picker, Activity.RESULT_OK, photos(9));
        // Nine thumbnails plus the add button make 10 children; once full, the button is hidden.
        assertEquals(10, ((ViewGroup) release.findViewById(R.id.ll_photo)).getChildCount());
        assertEquals(View.GONE, addPhoto(release).getVisibility());
        addPhoto(release).performClick();
        // A click on the full row only shows the toast and starts no picker.
        assertEquals(app.getString(R.string.good_release_full_photo), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        shadowOf(release).receiveResult(binding, Activity.RESULT_CANCELED, null);
        // Canceling the binding closes the release screen.
        assertTrue(release.isFinishing());
    }

    @Test
    public void myGoodsAreWithdrawnReopenedDeliveredAndDeleted() throws Exception {
        UserId me = Accounts.signIn(app);
        Accounts.failNext(null);
        String shelf = unique("书架"), pen = unique("钢笔");
        Good sold = sell(me, pen, true, 10);
        sell(me, shelf, false, 2000);
        UserId buyer = Accounts.newUser();
        // The buyer's daily sign-in gives the 10 coin cents that pay the pen's whole 10-cent
        // price, so the order is placed with nothing left to pay.
        BaseRequest.retrofit.create(AdvertisementApi.class).signIn(buyer.userId, buyer.token).blockingFirst();
        BaseRequest.retrofit.create(OrderApi.class).createGoodOrder(buyer.userId, buyer.token, "{\"goodId\":" + sold.goodId
                + ",\"count\":1,\"paidByIncoinInCent\":10,\"actualPriceInCent\":0}").blockingFirst();

        GoodActivity market = market();
        ProductTabsAdapter tabs = (ProductTabsAdapter) ((ViewPager) market.findViewById(R.id.viewPager)).getAdapter();
        // The seller block on one's own good opens the "my goods" screen instead of a seller's
        // page.
        row(tabs.getFragment(0).getView(), shelf).findViewById(R.id.ll_user).performClick();
        GoodByMeActivity mine = next(GoodByMeActivity.class);
        View all = ((GoodByMeTabsAdapter) ((ViewPager) mine.findViewById(R.id.viewPager)).getAdapter()).getFragment(0).getView();
        assertTrue(shown(row(all, pen)).contains(app.getString(R.string.good_by_me_wait_for_deliver)));

        row(all, shelf).findViewById(R.id.btn_not_sale).performClick();
        RunApp.settle();
        // Withdrawing and reopening flip isForSale on the server.
        assertFalse(myGood(me, shelf).isForSale);
        row(all, shelf).findViewById(R.id.btn_sale).performClick();
        RunApp.settle();
        assertTrue(myGood(me, shelf).isForSale);
        // A failed delivery is reported; the next try goes through.
        Accounts.failNext("orders/");
        row(all, pen).findViewById(R.id.btn_sure_deliver).performClick();
        RunApp.settle();
        assertEquals(app.getString(R.string.error_connection_fail), ShadowToast.getTextOfLatestToast());
        row(all, pen).findViewById(R.id.btn_sure_deliver).performClick();
        RunApp.settle();
        // The retried delivery is stored, and the row moves on to waiting for the buyer's
        // confirmation.
        assertEquals(5, myGood(me, pen).status);
        assertTrue(shown(row(all, pen)).contains(app.getString(R.string.good_by_me_wait_for_sure)));

        // The shelf is withdrawn again before it is deleted.
        row(all, shelf).findViewById(R.id.btn_not_sale).performClick();
        RunApp.settle();
        // The tab of goods nobody ordered empties when its last good is deleted.
        View unordered = ((GoodByMeTabsAdapter) ((ViewPager) mine.findViewById(R.id.viewPager)).getAdapter()).getFragment(1).getView();
        assertTrue(shown(unordered).contains(shelf));
        row(all, shelf).findViewById(R.id.btn_delete2).performClick();
        // Deletion happens only after the positive button of the confirmation dialog is pressed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        RunApp.settle();
        // The good is gone from the server and from both tabs.
        assertNull(myGood(me, shelf));
        assertFalse(shown(all).contains(shelf));
        assertFalse(shown(unordered).contains(shelf));
    }

    /** My good (or its order) with this title, as the server lists my goods. */
    private static GoodByMe myGood(UserId me, String title) {
        // Only the first page of "all" is searched; null means the title is not on it, which is
        // how a deletion is confirmed.
        for (GoodByMe good : goods().getMyGoods(me.userId, me.token, 1, "all").blockingFirst()) {
            if (good.title.equals(title)) return good;
        }
        return null;
    }
}
