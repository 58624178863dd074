/*
 * Drives the print-order screens under Robolectric against the class's StubServer. These are the
 * order page reached from the shop detail page or the carts list, the address picker, the
 * extra-cost page, and the my-orders tabs for print and good orders. fillCart uploads a PDF,
 * clears the carts and lets the shop detail page's fab build shop 1's cart; other orders are made
 * directly through the server's services. Each test then checks what the server stored, usually
 * the first unpaid order through unpaid, together with the Realm cart, toasts and started intents.
 * The row and text helpers come from ShopJobsTest.
 */
package com.pelnolix.activitys.print;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.pelnolix.Accounts;
import com.pelnolix.R;
import com.pelnolix.RunApp;
import com.pelnolix.activitys.Navigation2Activity;
import com.pelnolix.commonutils.internetrequest.BackendJobsTest;
import com.pelnolix.commonutils.internetrequest.BaseRequest;
import com.pelnolix.commonutils.internetrequest.api.AddressApi;
import com.pelnolix.commonutils.internetrequest.api.AdvertisementApi;
import com.pelnolix.commonutils.internetrequest.api.GoodApi;
import com.pelnolix.commonutils.internetrequest.api.OrderApi;
import com.pelnolix.commonutils.internetrequest.api.RetailerService;
import com.pelnolix.commonutils.models.Address;
import com.pelnolix.commonutils.models.Cart;
import com.pelnolix.commonutils.models.File;
import com.pelnolix.commonutils.models.Good;
import com.pelnolix.commonutils.models.TotalOrder;
import com.pelnolix.commonutils.models.UserId;
import com.pelnolix.commonutils.realm.RealmHelper;
import com.pelnolix.fragments.BaseFragment2;
import com.pelnolix.stubserver.StubServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import static com.pelnolix.activitys.index.ShopJobsTest.row;
import static com.pelnolix.activitys.index.ShopJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Print orders: the order page, the extra-cost page, my orders, the carts list, and the Alipay stand-in (unpaid). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp", shadows = BackendJobsTest.LiteralAddresses.class)
public class OrderJobsTest {

    /**
     * Runs before any test, since fillCart and the direct service calls all need the server
     * running.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.startForApp();
    }

    /** The shop detail page puts a new file in shop 1's cart; returns the order page it opens. */
    private static Intent fillCart(UserId user, int pages) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File file = BackendJobsTest.uploadPdf(user, pages);
        // Carts are cleared after the upload and before the page is built, so shop 1's cart holds
        // only this file.
        RealmHelper.clearCarts();
        // Only the shop id is passed here, whereas ShopJobsTest passes the whole shop JSON.
        Intent intent = new Intent(app, RetailerDetailActivity.class).putExtra("retailerId", "1")
                .putExtra("fileList", BaseRequest.gson.toJson(Collections.singletonList(file)));
        Activity detail = Robolectric.buildActivity(RetailerDetailActivity.class, intent).setup().get();
        RunApp.settle();
        detail.findViewById(R.id.fab).performClick();
        // Returns the intent the fab started, or null if the fab started nothing.
        return shadowOf(detail).getNextStartedActivity();
    }

    /** Picks options (list id, index, ...) in the sheet of the order page's first printing item. */
    private static void chooseOptions(FragmentActivity page, int... listAndIndex) throws Exception {
        ((ViewGroup) page.findViewById(R.id.ll_printingitem)).getChildAt(0).performClick();
        RunApp.settle();
        // Clicking child 0 of ll_printingitem opens the sheet fragment tagged "specification",
        // which is looked up by that tag.
        View sheet = page.getSupportFragmentManager().findFragmentByTag("specification").getView();
        // Arguments come in pairs: a list view id, then the index of the child to click in it. An
        // odd count makes listAndIndex[i + 1] throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < listAndIndex.length; i += 2) {
            ((ViewGroup) sheet.findViewById(listAndIndex[i])).getChildAt(listAndIndex[i + 1]).performClick();
        }
        sheet.findViewById(R.id.btn_submit).performClick();
        // The 500 ms idle lets the order page recompute its price after the sheet closes, before
        // callers read tv_real_pay.
        shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
    }

    private static TotalOrder unpaid(UserId user) {
        // First entry of page 0 of the unpaid list; with no unpaid order, get(0) throws
        // IndexOutOfBoundsException.
        return BaseRequest.retrofit.create(OrderApi.class).getOrders(user.userId, user.token, 0, "unpaid").blockingFirst().get(0);
    }

    @Test
    public void deliveryOrderFromTheCartsListIsPricedByTheServerAndLeftUnpaid() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        UserId user = Accounts.signIn(app);
        AddressApi addresses = BaseRequest.retrofit.create(AddressApi.class);
        // The shared field prefix is completed by each call with its own position and, for the
        // second address, isDefault.
        String fields = "{'receiverName':'李明','receiverTelephone':'13900000000','receiverAddress':'302',";
        Address near = addresses.createAddress(user.userId, user.token, fields + "'latitude':23.1512,'longitude':113.3449}").blockingFirst();
        // The default address is one the shop doesn't deliver to.
        addresses.createAddress(user.userId, user.token, fields + "'latitude':30.2632,'longitude':120.1232,'isDefault':true}").blockingFirst();
        // 150 pages makes the sheet count odd: two pages a side gives 75 sides, and printing on
        // both sides needs 38 sheets because 75 / 2 is rounded up.
        fillCart(user, 150);

        SelectCartActivity carts = Robolectric.buildActivity(SelectCartActivity.class).setup().get();
        // Shop 1's cart is row 0 of the carts list, and clicking it starts the order page with an
        // intent built by that list.
        row(carts.findViewById(R.id.recyclerView), 0).performClick();
        Intent intent = shadowOf(carts).getNextStartedActivity();
        PrintOrder2Activity page = Robolectric.buildActivity(PrintOrder2Activity.class, intent).setup().get();
        RunApp.settle();
        // Two pages a side, both sides: 150 pages on 75 sides, 38 sheets at 0.15.
        chooseOptions(page, R.id.rl_printing_specification, 1, R.id.rl_single_double, 1);
        // The second delivery option reveals the address row, which opens SelectAddressActivity;
        // the default address is the far one and must not be taken.
        page.findViewById(R.id.rg_delivery).findViewById(R.id.rb_radio_button2).performClick();
        assertEquals(View.VISIBLE, page.findViewById(R.id.ll_address).getVisibility());
        page.findViewById(R.id.ll_address).performClick();
        Intent pick = shadowOf(page).getNextStartedActivity();
        SelectAddressActivity select = Robolectric.buildActivity(SelectAddressActivity.class, pick).setup().get();
        RunApp.settle();
        View list = select.findViewById(R.id.recyclerView);
        // Rows: the in-range title, the near address, the out-of-range title, the far one.
        row(list, 3).performClick();
        // Picking the far row only toasts that it is out of range and sets no result.
        assertEquals(app.getString(R.string.select_address_address_not_in_range2), ShadowToast.getTextOfLatestToast());
        // Row 1, the near address, sets the result intent that is handed back to the order page.
        row(list, 1).performClick();
        // receiveResult feeds the picker's result back by hand, since the two activities are built
        // separately.
        shadowOf(page).receiveResult(pick, Activity.RESULT_OK, shadowOf(select).getResultIntent());
        // Idles before the total is read. Traced: 38 sheets at 0.15 is 5.70, plus 2.00 is 7.70,
        // less 1.50 gives 6.20.
        shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
        // 5.70 and 2.00 delivery, less 20 free sides (10 sheets, 1.50).
        assertEquals("¥6.20", text(page.getWindow().getDecorView(), R.id.tv_real_pay));

        // The stored order must cost 620 cents and keep the near address chosen rather than the
        // default, and the cart is removed.
        page.findViewById(R.id.tv_submit).performClick();
        RunApp.settle();
        TotalOrder order = unpaid(user);
        assertEquals(620, order.actualPriceInCent);
        assertEquals(near.addressId, order.deliveryAddressId);
        assertNull(RealmHelper.realm.where(Cart.class).equalTo("retailerId", "1").findFirst());
        // The Alipay stand-in answers unpaid; the page goes home.
        assertEquals(Navigation2Activity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        // My orders show the order's delivery fee.
        AllOrderActivity orders = Robolectric.buildActivity(AllOrderActivity.class).setup().get();
        // The first tab of my orders lists the new order first, and its row shows the 2.00
        // delivery fee.
        RunApp.settle();
        assertEquals("¥2.00", text(row(orders.pagerAdapter.getFragment(0).getView().findViewById(R.id.recyclerView), 0), R.id.tv_delivery_price));
    }

    @Test
    public void extraCostsReportedByTheServerAreAddedAndTheOrderSentAgain() throws Exception {
        UserId user = Accounts.signIn(RuntimeEnvironment.getApplication());
        Intent intent = fillCart(user, 3);
        // The cart keeps the prices it was filled with; the shop has since raised 70g paper.
        Cart cart = RealmHelper.realm.where(Cart.class).equalTo("retailerId", "1").findFirst();
        // The change must run inside a Realm transaction; it rewrites the stored price JSON so the
        // cart holds 5 cents as the single-sided price where the shop lists 10, leaving the cart's
        // prices and the server's apart.
        RealmHelper.realm.beginTransaction();
        cart.setRetailerPrice(cart.getRetailerPrice().replace("\"singleSidedPriceInCent\":10", "\"singleSidedPriceInCent\":5"));
        RealmHelper.realm.commitTransaction();
        PrintOrder2Activity page = Robolectric.buildActivity(PrintOrder2Activity.class, intent).setup().get();
        RunApp.settle();
        // First delivery option, then an idle so the total is recomputed.
        page.findViewById(R.id.rg_delivery).findViewById(R.id.rb_radio_button1).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
        // The new user's free pages cover the three pages.
        assertEquals("¥0.00", text(page.getWindow().getDecorView(), R.id.tv_real_pay));
        page.findViewById(R.id.tv_submit).performClick();
        RunApp.settle();

        // Instead of paying, the page opens ExtraPriceActivity with the difference the server
        // reported, shown as 0.15 to pay.
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(ExtraPriceActivity.class.getName(), next.getComponent().getClassName());
        ExtraPriceActivity extra = Robolectric.buildActivity(ExtraPriceActivity.class, next).setup().get();
        RunApp.settle();
        assertEquals("¥0.15", text(extra.getWindow().getDecorView(), R.id.tv_real_pay));
        // Submitting from the extra page sends the order again; the stored order is then 15 cents,
        // the cart is removed, and payment ends with the pay-failed toast.
        extra.findViewById(R.id.tv_submit).performClick();
        RunApp.settle();
        assertEquals(15, unpaid(user).actualPriceInCent);
        assertNull(RealmHelper.realm.where(Cart.class).equalTo("retailerId", "1").findFirst());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.ali_pay_fail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shopAndOrderPagesWaitForTheShopThatFailedToLoad() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        UserId user = Accounts.signIn(app);
        // Failures are set up before the detail page is built; while the shop cannot be loaded,
        // its fab starts no activity.
        Accounts.failNext(null);
        Accounts.failNext("/price");
        Intent intent = new Intent(app, RetailerDetailActivity.class).putExtra("retailerId", "1")
                .putExtra("fileList", BaseRequest.gson.toJson(Collections.singletonList(BackendJobsTest.uploadPdf(user, 2))));
        Activity detail = Robolectric.buildActivity(RetailerDetailActivity.class, intent).setup().get();
        RunApp.settle();
        detail.findViewById(R.id.fab).performClick();
        assertNull(shadowOf(detail).getNextStartedActivity());

        // A working cart and order intent are built next, and only then is the shop request set to
        // fail for the order page.
        Intent order = fillCart(user, 2);
        Accounts.failNext("/retailers/1");
        PrintOrder2Activity page = Robolectric.buildActivity(PrintOrder2Activity.class, order).setup().get();
        RunApp.settle();
        page.findViewById(R.id.rg_delivery).findViewById(R.id.rb_radio_button1).performClick();
        // Submit and the address row are both tried, and neither may start an activity while the
        // shop is not loaded.
        page.findViewById(R.id.tv_submit).performClick();
        page.findViewById(R.id.ll_address).performClick();
        assertNull(shadowOf(page).getNextStartedActivity());
    }

    @Test
    public void myOrdersListTheUnpaidOrderWhichCanBePaidOrCancelledAndTheDeliveredOneToConfirm() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        UserId user = Accounts.signIn(app);
        File file = BackendJobsTest.uploadPdf(user, 2);
        // The item JSON is left open so each order can close it, with or without freePageCount.
        String item = "[{'fileId':" + file.getFileId() + ",'copies':1,'startPageNumber':1,'endPageNumber':2,"
                + "'printingSpecificationId':1,'paperSpecificationId':1,'paperId':1,'unitPriceInCent':20";
        RetailerService retailers = BaseRequest.retrofit.create(RetailerService.class);
        // Paid with free pages, then delivered by the shop.
        String paid = retailers.createOrder(user.userId, user.token, "{'retailerId':'1','actualPriceInCent':0}", "[]", item + ",'freePageCount':2}]")
                .blockingFirst().orderId;
        // startForApp returns the running server here; deliverPrintOrder marks the free-page order
        // delivered, so it moves to the to-receive tab.
        StubServer.startForApp().deliverPrintOrder(paid);
        // The second order costs 20 cents and stays unpaid.
        String order = retailers.createOrder(user.userId, user.token, "{'retailerId':'1','actualPriceInCent':20}", "[]", item + "}]").blockingFirst().orderId;
        AllOrderActivity orders = Robolectric.buildActivity(AllOrderActivity.class).setup().get();
        RunApp.settle();
        // All, unpaid, to receive, completed.
        RecyclerView[] tabs = new RecyclerView[4];
        int[] listed = new int[4];
        for (int i = 0; i < 4; i++) {
            tabs[i] = orders.pagerAdapter.getFragment(i).getView().findViewById(R.id.recyclerView);
            // Counts are read straight from each tab's adapter: all holds both orders, unpaid and
            // to-receive hold one each, and completed holds none.
            listed[i] = tabs[i].getAdapter().getItemCount();
        }
        assertEquals("[2, 1, 1, 0]", Arrays.toString(listed));
        View row = row(tabs[1], 0);
        // Row 0 of the unpaid tab must be the 20-cent order.
        assertEquals(order, text(row, R.id.tv_order_id));

        // Paying ends with the pay-failed toast and leaves the order unpaid, so the same row can
        // then be cancelled.
        row.findViewById(R.id.btn_complete).performClick();
        RunApp.settle();
        assertEquals(app.getString(R.string.ali_pay_fail), ShadowToast.getTextOfLatestToast());
        row.findViewById(R.id.btn_cancel).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        RunApp.settle();
        // The cancel click opens an AlertDialog whose positive button confirms; afterwards the
        // first order of the full list must have status -1, and the page restarts
        // AllOrderActivity.
        assertEquals(-1, BaseRequest.retrofit.create(OrderApi.class).getOrders(user.userId, user.token, 0, "all").blockingFirst().get(0).status);
        assertEquals(AllOrderActivity.class.getName(), shadowOf(orders).getNextStartedActivity().getComponent().getClassName());
        // The delivered order in the to-receive tab is confirmed and then counted under completed.
        row(tabs[2], 0).findViewById(R.id.btn_receive).performClick();
        RunApp.settle();
        assertEquals(1, BaseRequest.retrofit.create(OrderApi.class).getOrders(user.userId, user.token, 0, "completed").blockingFirst().size());
        assertEquals(AllOrderActivity.class.getName(), shadowOf(orders).getNextStartedActivity().getComponent().getClassName());

        // The row's shop opens the shop page by its id.
        row.findViewById(R.id.ll_retailer).performClick();
        // The shop row of the unpaid order starts RetailerDetailActivity, which is built from that
        // intent and shows the shop's name.
        Activity shop = Robolectric.buildActivity(RetailerDetailActivity.class, shadowOf(orders).getNextStartedActivity()).setup().get();
        RunApp.settle();
        assertEquals("南苑打印店", text(shop.getWindow().getDecorView(), R.id.tv_retailer));
    }

    @Test
    public void aFailedPageOfMyOrdersIsAskedForAgainAndAPullDuringAPageLoadListsThemFromTheFirst() throws Exception {
        UserId user = Accounts.signIn(RuntimeEnvironment.getApplication());
        File file = BackendJobsTest.uploadPdf(user, 2);
        String item = "[{'fileId':" + file.getFileId() + ",'copies':1,'startPageNumber':1,'endPageNumber':2,"
                + "'printingSpecificationId':1,'paperSpecificationId':1,'paperId':1,'unitPriceInCent':20}]";
        RetailerService retailers = BaseRequest.retrofit.create(RetailerService.class);
        // Eleven orders: a page of ten and one more.
        for (int i = 0; i < 11; i++) {
            retailers.createOrder(user.userId, user.token, "{'retailerId':'1','actualPriceInCent':20}", "[]", item).blockingFirst();
        }
        // The newest first-page order is read directly so the list can be compared with it at the
        // end.
        String first = BaseRequest.retrofit.create(OrderApi.class).getOrders(user.userId, user.token, 0, "all").blockingFirst().get(0).orderId;
        Accounts.failNext(null);
        // Both failures are set before the page is built; the second names page 1 of the all list,
        // so page 0 loads and page 1 fails once.
        Accounts.failNext("pageNumber=1&status=all");
        AllOrderActivity orders = Robolectric.buildActivity(AllOrderActivity.class).setup().get();
        RunApp.settle();
        BaseFragment2 tab = orders.pagerAdapter.getFragment(0);
        RecyclerView all = tab.getView().findViewById(R.id.recyclerView);
        // The second page fails once at the end of the list; the next scroll there asks for it again.
        for (int i = 0; i < 2; i++) {
            // Scrolling to the last row asks for the next page, and scrolling back to 0 leaves the
            // end, so the second pass reaches the end again and repeats the request; ten plus one
            // gives 11 rows.
            all.scrollToPosition(all.getAdapter().getItemCount() - 1);
            RunApp.settle();
            all.scrollToPosition(0);
            RunApp.settle();
        }
        assertEquals(11, all.getAdapter().getItemCount());

        // A pull while the second page is loading lists the orders from the first again.
        tab.refresh();
        RunApp.settle();
        all.scrollToPosition(all.getAdapter().getItemCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        tab.refresh();
        RunApp.settle();
        all.scrollToPosition(0);
        // Row 0 must be the order fetched directly from page 0, so the list restarted from the
        // first page.
        assertEquals(first, text(row(all, 0), R.id.tv_order_id));
    }

    @Test
    public void deliveredGoodOrderKeepsItsConfirmButtonWhileTheSecondsTick() throws Exception {
        UserId seller = Accounts.newUser();
        String fields = "{'title':'台灯','content':'自提','originalPriceInCent':100,'presentPriceInCent':10,'count':1,'isNew':true}";
        // A second user sells a good priced 10 cents; the buyer signs in to the app and also makes
        // the AdvertisementApi sign-in call before ordering.
        Good good = BaseRequest.gson.fromJson(BaseRequest.retrofit.create(GoodApi.class).createGood(seller.userId, seller.token, fields).blockingFirst(), Good.class);
        UserId buyer = Accounts.signIn(RuntimeEnvironment.getApplication());
        BaseRequest.retrofit.create(AdvertisementApi.class).signIn(buyer.userId, buyer.token).blockingFirst();
        OrderApi orders = BaseRequest.retrofit.create(OrderApi.class);
        // The good order is paid entirely with 10 in-coin cents, so actualPriceInCent is 0.
        String id = orders.createGoodOrder(buyer.userId, buyer.token, "{'goodId':" + good.goodId
                + ",'count':1,'paidByIncoinInCent':10,'actualPriceInCent':0}").blockingFirst().goodOrderId;
        // The seller then delivers it, putting it in the state the buyer must confirm.
        orders.updateOrder(seller.userId, id, seller.token, "deliver", 2).blockingFirst();

        AllOrderActivity page = Robolectric.buildActivity(AllOrderActivity.class).setup().get();
        RunApp.settle();
        // Three seconds of idle let any per-second timer on the row tick several times before the
        // row is checked.
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        View row = row(page.pagerAdapter.getFragment(0).getView().findViewById(R.id.recyclerView), 0);
        // After the ticks, the confirm part must still be visible and the cancel part hidden.
        assertEquals(View.VISIBLE, row.findViewById(R.id.ll_unreceived).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.ll_cancel).getVisibility());
    }
}
