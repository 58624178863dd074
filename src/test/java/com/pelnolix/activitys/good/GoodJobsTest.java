/*
 * Drives a good's page under Robolectric against a stub server that is started once per class.
 * Each test lists a good through GoodApi and signs a user in. It then opens the page through the
 * same deep link that notifications carry, works the views, and reads the server back through the
 * Retrofit APIs to check what was stored. Accounts stages the awkward cases: a request that fails
 * once, or answers held back by a latch until the screen is up.
 */
package com.pelnolix.activitys.good;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;

import com.pelnolix.Accounts;
import com.pelnolix.R;
import com.pelnolix.RunApp;
import com.pelnolix.activitys.Navigation2Activity;
import com.pelnolix.commonutils.internetrequest.BackendJobsTest;
import com.pelnolix.commonutils.internetrequest.BaseRequest;
import com.pelnolix.commonutils.internetrequest.api.CommentApi;
import com.pelnolix.commonutils.internetrequest.api.GoodApi;
import com.pelnolix.commonutils.internetrequest.api.OrderApi;
import com.pelnolix.commonutils.internetrequest.api.UserApi;
import com.pelnolix.commonutils.models.Comment;
import com.pelnolix.commonutils.models.Good;
import com.pelnolix.commonutils.models.TotalOrder;
import com.pelnolix.commonutils.models.UserBalance;
import com.pelnolix.commonutils.models.UserId;
import com.pelnolix.helpers.DeepLinkRouter;
import com.pelnolix.stubserver.StubServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.CountDownLatch;


import static com.pelnolix.activitys.wenku.WenKuJobsTest.home;
import static com.pelnolix.activitys.wenku.WenKuJobsTest.next;
import static com.pelnolix.activitys.wenku.WenKuJobsTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A good reached by a link: its page and comments, buying it, and its seller editing it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp", shadows = BackendJobsTest.LiteralAddresses.class)
public class GoodJobsTest {
    /**
     * Robolectric's application for this test; the toasts, broadcasts and started activities
     * checked below are read from its shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs once before any test in the class, because every test sends real requests to the stub
     * server.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.startForApp();
    }

    /** A used desk lamp for 30.00 (80.00 new) that the seller put up for sale. */
    public static Good sell(UserId seller) {
        // Prices are in cents: 3000 shows as ¥30.00 and 8000 as ¥80.00, the strings the page test
        // looks for.
        String fields = "{\"title\":\"护眼台灯\",\"content\":\"用了一学期，功能完好\",\"originalPriceInCent\":8000,"
                + "\"presentPriceInCent\":3000,\"count\":1,\"isNew\":false,\"isFixedPrice\":false}";
        // createGood answers with the stored good as JSON; Gson turns it into a Good that carries
        // the server-assigned goodId.
        return BaseRequest.gson.fromJson(BaseRequest.retrofit.create(GoodApi.class)
                .createGood(seller.userId, seller.token, fields).blockingFirst(), Good.class);
    }

    /** The good's page, opened from the home screen by the link that the app's notifications carry. */
    private static GoodDetail2Activity page(Good good) throws Exception {
        // Routing starts the activity through the app's own router, so the intent matches a tapped
        // notification; next then takes the activity that was started.
        DeepLinkRouter.route(home(), "xy://goods/get/good-id=" + good.goodId, null);
        return next(GoodDetail2Activity.class);
    }

    @Test
    public void linkedGoodShowsItselfWithItsCommentsAndTakesAComment() throws Exception {
        Good good = sell(Accounts.newUser());
        UserId asker = Accounts.newUser();
        CommentApi comments = BaseRequest.retrofit.create(CommentApi.class);
        comments.postComment(good.goodId, asker.token, asker.userId, "还能便宜点吗").blockingFirst();
        UserId me = Accounts.signIn(app);
        // The first page of comments is lost once; the next load, after the post, asks again.
        Accounts.failNext(null);
        // The failure is matched by this request fragment, so it must carry the signed-in user's
        // token and page 1 exactly as the page sends them.
        Accounts.failNext("comments?token=" + me.token + "&pageNumber=1");

        GoodDetail2Activity page = page(good);
        // (1) counts the asker's single comment, and both prices are formatted from their cents.
        assertTrue(texts(page).toString(), texts(page).containsAll(java.util.Arrays.asList(
                "护眼台灯", "用了一学期，功能完好", "¥30.00", "¥80.00", "(1)")));
        page.findViewById(R.id.tv_stay_message).performClick();
        ((EditText) page.findViewById(R.id.et_message)).setText("周末可以当面看吗");
        page.findViewById(R.id.btn_send).performClick();
        RunApp.settle();

        assertTrue(texts(page).toString(), texts(page).containsAll(java.util.Arrays.asList("(2)", "周末可以当面看吗", "还能便宜点吗")));
        List<Comment> stored = comments.getComments(good.goodId, me.token, 1).blockingFirst();
        // The asker's comment was posted first, so the new one is expected second on the first
        // page.
        assertEquals("周末可以当面看吗", stored.get(1).content);
    }

    @Test
    public void checkoutTakesTheBalanceAndLeavesTheRestUnpaidWhenAlipayIsNotPaid() throws Exception {
        Good good = sell(Accounts.newUser());
        UserId me = Accounts.signIn(app);
        GoodDetail2Activity page = page(good);
        page.findViewById(R.id.tv_purchase).performClick();
        // The buy button starts the order screen; next takes that started activity.
        GoodOrderActivity order = next(GoodOrderActivity.class);

        // The daily sign-in on the way in gave 0.10.
        ((RadioButton) order.findViewById(R.id.rb_radio_button2)).setChecked(true);
        // With the second option chosen, the discount field and the total discount both show the
        // 10 cents as 0.10.
        assertEquals("0.10", ((EditText) order.findViewById(R.id.et_discount)).getText().toString());
        assertEquals("0.10", ((android.widget.TextView) order.findViewById(R.id.tv_all_discount)).getText().toString());
        order.findViewById(R.id.tv_submit).performClick();
        RunApp.settle();

        // No payment completes under the test, so the failure toast shows and the app returns to
        // the navigation shell.
        assertEquals(app.getString(R.string.ali_pay_fail), ShadowToast.getTextOfLatestToast());
        assertEquals(Navigation2Activity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The order stays unpaid for the rest: 3000 cents minus the 10 paid in coins leaves 2990.
        // The coins are already spent, so balance plus temporary balance is 0.
        TotalOrder unpaid = BaseRequest.retrofit.create(OrderApi.class).getOrders(me.userId, me.token, 0, "unpaid").blockingFirst().get(0);
        assertEquals(good.goodId, unpaid.goodId);
        assertEquals(10, unpaid.paidByIncoinInCent);
        assertEquals(2990, unpaid.actualPriceInCent);
        UserBalance balance = BaseRequest.retrofit.create(UserApi.class).getUserBalance(me.userId, me.token).blockingFirst();
        assertEquals(0, balance.balanceInCent + balance.temporaryBalanceInCent);
    }

    /** The first toolbar (the action bar) in the view tree. */
    private static Toolbar actionBar(View view) {
        // Searches depth-first in child order, checking the view itself before its children; the
        // first match in any subtree ends the search, and null means the tree holds no Toolbar.
        if (view instanceof Toolbar) return (Toolbar) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Toolbar found = actionBar(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void sellerEditsTheGoodFromItsPage() throws Exception {
        UserId me = Accounts.signIn(app);
        Good good = sell(me);
        // The link is routed here, but the activity is built by hand below so that its creation
        // happens while the latch is still closed.
        DeepLinkRouter.route(home(), "xy://goods/get/good-id=" + good.goodId, null);
        // As on a device, the screen (and its menu) is up before the server's answers arrive.
        final CountDownLatch shown = new CountDownLatch(1);
        Accounts.hold(shown);
        GoodDetail2Activity page;
        try {
            page = Robolectric.buildActivity(GoodDetail2Activity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        } finally {
            // Counted down in finally, so the latch is opened even if setup throws; settle then
            // lets the held answers arrive.
            shown.countDown();
        }
        RunApp.settle();
        // On the seller's own good the buy button is hidden and the edit item is in the menu, even
        // though the menu was built before the answers came.
        assertEquals(View.GONE, page.findViewById(R.id.tv_purchase).getVisibility());
        assertNotNull(actionBar(page.getWindow().getDecorView()).getMenu().findItem(R.id.menu_edit));
        shadowOf(page).clickMenuItem(R.id.menu_edit);
        GoodUpdateActivity update = next(GoodUpdateActivity.class);
        // The edit screen starts from the stored price, 3000 cents shown as 30.00.
        assertEquals("30.00", ((EditText) update.findViewById(R.id.et_price)).getText().toString());

        ((EditText) update.findViewById(R.id.et_title)).setText("灯");
        update.findViewById(R.id.btn_submit).performClick();
        // A one-character title is refused with the title hint, and the screen stays open for a
        // second try.
        assertEquals(app.getString(R.string.good_release_good_header_hint), ShadowToast.getTextOfLatestToast());
        ((EditText) update.findViewById(R.id.et_title)).setText("护眼台灯（降价）");
        ((EditText) update.findViewById(R.id.et_price)).setText("65.7");
        // The last child of the photo row is the add-photo button; its click starts the picker,
        // and the picker's intent is then answered with one photo.
        ViewGroup photos = update.findViewById(R.id.ll_photo);
        photos.getChildAt(photos.getChildCount() - 1).performClick();
        shadowOf(update).receiveResult(shadowOf(app).getNextStartedActivity(), Activity.RESULT_OK, GoodMarketJobsTest.photos(1));
        update.findViewById(R.id.btn_submit).performClick();
        // Settled twice, so that work started while the first settle ran also completes before the
        // checks.
        RunApp.settle();
        RunApp.settle();

        assertEquals(app.getString(R.string.good_update_update_success), ShadowToast.getTextOfLatestToast());
        // This broadcast action is the one the market screen reloads its tabs on.
        assertTrue(shadowOf(app).getBroadcastIntents().toString().contains("com.pelnolix.good"));
        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals(Navigation2Activity.class.getName(), back.getComponent().getClassName());
        Good stored = BaseRequest.retrofit.create(GoodApi.class).getGood(good.goodId, me.token).blockingFirst();
        assertEquals("护眼台灯（降价）", stored.title);
        // 65.7 typed in the price field is stored as 6570 cents.
        assertEquals(6570, stored.presentPriceInCent);
        assertEquals(1, stored.pictures.size());
    }
}
