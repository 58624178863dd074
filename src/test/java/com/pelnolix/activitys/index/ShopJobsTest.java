/*
 * Drives the shop screens under Robolectric against a StubServer started once per class. These
 * screens are the nearby-shops map, the shop page whose two lists feed a per-shop Realm cart, the
 * shop detail page and the home list. Each test signs in or saves a user, often clears the carts,
 * and fetches shop data through the same Retrofit services the app uses before it builds the
 * activity. After each action it calls RunApp.settle, then checks views, toasts, started intents,
 * the Realm cart or the orders stored on the server. The public helpers locate, row and text are
 * also imported by OrderJobsTest.
 */
package com.pelnolix.activitys.index;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.Marker;
import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfWriter;
import com.pelnolix.Accounts;
import com.pelnolix.R;
import com.pelnolix.RunApp;
import com.pelnolix.activitys.Navigation2Activity;
import com.pelnolix.activitys.print.PrintOrder2Activity;
import com.pelnolix.activitys.print.RetailerDetailActivity;
import com.pelnolix.commonutils.internetrequest.BackendJobsTest;
import com.pelnolix.commonutils.internetrequest.BaseRequest;
import com.pelnolix.commonutils.internetrequest.api.OrderApi;
import com.pelnolix.commonutils.internetrequest.api.RetailerService;
import com.pelnolix.commonutils.models.Cart;
import com.pelnolix.commonutils.models.File;
import com.pelnolix.commonutils.models.Retailer;
import com.pelnolix.commonutils.models.UserId;
import com.pelnolix.adapters.LoadMoreAdapter;
import com.pelnolix.commonutils.realm.RealmHelper;
import com.pelnolix.commonutils.storage.UserPreferences;
import com.pelnolix.fragments.PrintSelectFragment;
import com.pelnolix.fragments.PrintSelectWenkuFragment;
import com.pelnolix.stubserver.StubServer;
import com.pelnolix.wxapi.WXEntryActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The map of nearby shops, the shop page with its cart, and the shop detail page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp", shadows = BackendJobsTest.LiteralAddresses.class)
public class ShopJobsTest {

    /**
     * Runs once before any test in the class, so every test talks to the same server and sees the
     * same shops.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.startForApp();
    }

    /** The device beside the seeded shops, as in RunApp.launch(). */
    public static void locate() {
        // Fixed position near the shops; the map and home tests expect shop 1 among the nearby
        // results for it.
        locate(23.150, 113.344);
    }

    public static void locate(double latitude, double longitude) {
        Application app = RuntimeEnvironment.getApplication();
        // Both location permissions are granted before any fix is simulated, so a permission check
        // in the app passes for either provider.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The same fix is sent on the GPS and the network provider, so the app gets it whichever
        // provider it listens to.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location location = new Location(provider);
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            // Stamped with the current clock, so a second call made after idling carries a later
            // time than the first.
            location.setTime(System.currentTimeMillis());
            shadowOf(manager).simulateLocation(location);
        }
    }

    /** The row of a RecyclerView at an adapter position, once laid out. */
    public static View row(View list, int position) {
        // Idles the main looper for 100 ms first so pending layout and adapter updates run;
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, and
        // the call then fails with a NullPointerException.
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        return ((RecyclerView) list).findViewHolderForAdapterPosition(position).itemView;
    }

    public static String text(View root, int id) {
        // Throws ClassCastException if the id is not a TextView, and NullPointerException if root
        // holds no view with that id.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void mapShowsNearbyShopsAndItsInfoWindowOpensTheShop() throws Exception {
        Accounts.signIn(RuntimeEnvironment.getApplication());
        // The user and the position are in place before the map is built, so its first lookup
        // already finds the shops.
        locate();
        MapDispalyActivity map = Robolectric.buildActivity(MapDispalyActivity.class).setup().get();
        RunApp.settle();
        Marker shop = null;
        // Finds the marker by its title; if none matches, shop stays null and the calls below
        // fail.
        for (Marker m : ((MapView) map.findViewById(R.id.map)).getMap().getMapScreenMarkers()) {
            if ("南苑打印店".equals(m.getTitle())) shop = m;
        }
        // Calls the activity's listener methods directly instead of tapping the map, then checks
        // that the info window's snippet view shows the shop's address.
        map.onMarkerClick(shop);
        RunApp.settle();
        assertTrue(shop.isInfoWindowShown());
        assertEquals("南方理工大学南苑商业街12号", text(map.getInfoWindow(shop), R.id.snippet));
        map.onInfoWindowClick(shop);
        // The started intent carries the shop as JSON under "retailer"; decoding it with the app's
        // Gson and reading retailerId ties the intent to shop 1.
        Intent next = shadowOf(map).getNextStartedActivity();
        assertEquals(PrintSelectActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("1", BaseRequest.gson.fromJson(next.getStringExtra("retailer"), Retailer.class).retailerId);

        // Later fixes with the same shops leave each shop one marker.
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        // Because the clock was advanced three seconds, this is a later update listing the same
        // shops, so a count above 1 would mean markers were added again instead of kept.
        locate();
        RunApp.settle();
        int markers = 0;
        for (Marker m : ((MapView) map.findViewById(R.id.map)).getMap().getMapScreenMarkers()) {
            if ("南苑打印店".equals(m.getTitle())) markers++;
        }
        assertEquals(1, markers);
    }

    @Test
    public void guestLogsInFromTheShopPageThenPicksAFileAndAddsACopy() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Saves a user whose id is the login_userid string resource without any sign-in call; the
        // checks below expect the page to treat this user as not logged in.
        UserId guest = new UserId();
        guest.userId = app.getString(R.string.login_userid);
        guest.token = "";
        UserPreferences.saveObject(app, guest);
        // Clearing the carts first means the Realm query at the end sees only what this test adds.
        RealmHelper.clearCarts();
        // The first nearby shop is taken from the server itself, so the intent carries the same
        // JSON the map would pass; its cart is later read under retailerId 1.
        Retailer shop = BaseRequest.retrofit.create(RetailerService.class).getNearbyRetailers(23.15f, 113.344f, 0).blockingFirst().get(0);
        Intent intent = new Intent(app, PrintSelectActivity.class).putExtra("retailer", BaseRequest.gson.toJson(shop));
        ActivityController<PrintSelectActivity> controller = Robolectric.buildActivity(PrintSelectActivity.class, intent).setup();
        PrintSelectActivity page = controller.get();
        RunApp.settle();
        View files = null, copies = null;
        // Fragments are told apart by type because both lists use the same recyclerView id: the
        // files list belongs to PrintSelectFragment and the copies list to
        // PrintSelectWenkuFragment.
        for (Fragment f : page.getSupportFragmentManager().getFragments()) {
            if (f instanceof PrintSelectFragment) files = f.getView().findViewById(R.id.recyclerView);
            if (f instanceof PrintSelectWenkuFragment) copies = f.getView().findViewById(R.id.recyclerView);
        }
        // The upload row and a copy's add button both send the guest to log in.
        for (View button : new View[]{row(files, 0), row(copies, 0).findViewById(R.id.btn_add)}) {
            // Each loop pass consumes one started intent, so the assertion after each click sees
            // the intent of that click only.
            button.performClick();
            assertEquals(app.getString(R.string.login_prompt), ShadowToast.getTextOfLatestToast());
            assertEquals(WXEntryActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        }

        // Logged in there and back on the same page, the upload row opens the picker and the copy goes in the cart.
        Accounts.signIn(app);
        // Cycling the same controller through pause, stop, restart and resume mimics coming back
        // from the login screen; the page is not rebuilt, and the checks expect it to pick up the
        // signed-in user on resume.
        controller.pause().stop().restart().resume();
        row(files, 0).performClick();
        // Only the picker intent's action is checked; nothing is picked in this test.
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(page).getNextStartedActivityForResult().intent.getAction());
        row(copies, 0).findViewById(R.id.btn_add).performClick();
        RunApp.settle();
        // findFirst returns null if no cart was made for shop 1, which fails the chained calls.
        assertEquals("1", RealmHelper.realm.where(Cart.class).equalTo("retailerId", "1").findFirst().getCopyItems().get(0).getCopy().getCopyId());
    }

    @Test
    public void shopPagePutsFilesAndCopiesInTheShopsCart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The returned user is kept for the order query at the end.
        UserId user = Accounts.signIn(app);
        RealmHelper.clearCarts();
        Retailer shop = BaseRequest.retrofit.create(RetailerService.class).getNearbyRetailers(23.15f, 113.344f, 0).blockingFirst().get(0);
        Intent intent = new Intent(app, PrintSelectActivity.class).putExtra("retailer", BaseRequest.gson.toJson(shop));
        PrintSelectActivity page = Robolectric.buildActivity(PrintSelectActivity.class, intent).setup().get();
        RunApp.settle();
        View files = null, copies = null;
        for (Fragment f : page.getSupportFragmentManager().getFragments()) {
            if (f instanceof PrintSelectFragment) files = f.getView().findViewById(R.id.recyclerView);
            if (f instanceof PrintSelectWenkuFragment) copies = f.getView().findViewById(R.id.recyclerView);
        }

        // A 3-page PDF picked through the upload row of my cloud files.
        java.io.File pdf = java.io.File.createTempFile("notes", ".pdf");
        Document document = new Document();
        // The writer must be attached before open, and close writes the file out before it is
        // handed back as the picker result.
        PdfWriter.getInstance(document, new FileOutputStream(pdf));
        document.open();
        // Each paragraph is followed by newPage, giving three pages; the cart later records 3 as
        // the item's end page.
        for (int i = 0; i < 3; i++) {
            document.add(new Paragraph("page " + i));
            document.newPage();
        }
        document.close();
        row(files, 0).performClick();
        // Answers the picker with the temp file's Uri as if the user chose it. The upload then
        // ends with the finish-upload toast, and the file appears as row 1, after the upload row,
        // named without its .pdf extension.
        Intent picker = shadowOf(page).getNextStartedActivityForResult().intent;
        shadowOf(page).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pdf)));
        RunApp.settle();
        assertEquals(app.getString(R.string.yinpan_finish_upload), ShadowToast.getTextOfLatestToast());
        assertEquals(pdf.getName().replace(".pdf", ""), text(row(files, 1), R.id.tv_name));

        // The add button opens a sheet fragment tagged "specification"; child 1 of the sides list
        // and child 1 of the binding list are chosen in it.
        row(files, 1).findViewById(R.id.btn_add).performClick();
        RunApp.settle();
        View sheet = page.getSupportFragmentManager().findFragmentByTag("specification").getView();
        ((ViewGroup) sheet.findViewById(R.id.rl_single_double)).getChildAt(1).performClick();
        ((ViewGroup) sheet.findViewById(R.id.rl_paper_binding)).getChildAt(1).performClick();
        // Three pages on two sheets at 0.15, stapled 0.10.
        assertEquals("¥0.40", text(sheet, R.id.tv_price));
        // Submitting puts the file in the cart at the sheet's price, and the copy's add button
        // then puts copy 1 in the same shop's cart.
        sheet.findViewById(R.id.btn_submit).performClick();
        row(copies, 0).findViewById(R.id.btn_add).performClick();
        RunApp.settle();
        Cart cart = RealmHelper.realm.where(Cart.class).equalTo("retailerId", "1").findFirst();
        assertEquals(3, cart.getPrintingItems().get(0).getEndPageNumber());
        assertEquals("1", cart.getCopyItems().get(0).getCopy().getCopyId());

        // The cart panel: one more copy of the file; the total is 2 x 0.40 and the 4.80 copy.
        page.findViewById(R.id.ll_bottom).performClick();
        // Row 0 of the cart panel's list is the file item, and its add button raises it to two
        // copies; the 200 ms idle lets the bottom total be recomputed before it is read.
        row(page.findViewById(R.id.shoppingCartFragment).findViewById(R.id.recyclerView), 0).findViewById(R.id.btn_add).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS);
        assertEquals("¥5.60", text(page.findViewById(R.id.ll_bottom), R.id.tv_price));

        // The business (enterprise) price list.
        page.findViewById(R.id.tv_enterprise).performClick();
        RunApp.settle();
        // The cart object read earlier reflects the switch, so isBusiness is set on the stored
        // cart, and the switch button is hidden.
        assertTrue(cart.getIsBusiness());
        assertEquals(View.GONE, page.findViewById(R.id.tv_enterprise).getVisibility());
        // Business 70g paper, both sides: 0.12 a sheet.
        shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS);
        // Traced: two copies of two sheets at 0.12 is 0.48, plus two staplings at 0.10 is 0.68,
        // plus the 4.80 copy gives 5.48.
        assertEquals("¥5.48", text(page.findViewById(R.id.ll_bottom), R.id.tv_price));

        // Paying opens the order page with the shop id as a string extra.
        page.findViewById(R.id.tv_pay).performClick();
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(PrintOrder2Activity.class.getName(), next.getComponent().getClassName());
        assertEquals("1", next.getStringExtra("retailerId"));
        // The server prices the order by the business list: 5.48 less the six free pages' paper, 0.48.
        PrintOrder2Activity order = Robolectric.buildActivity(PrintOrder2Activity.class, next).setup().get();
        RunApp.settle();
        // Chooses the first delivery option and submits; the order then appears first among the
        // user's unpaid orders.
        order.findViewById(R.id.rg_delivery).findViewById(R.id.rb_radio_button1).performClick();
        order.findViewById(R.id.tv_submit).performClick();
        RunApp.settle();
        // 500 cents is the 5.00 the server charges, not the 5.48 shown on the shop page.
        assertEquals(500, BaseRequest.retrofit.create(OrderApi.class).getOrders(user.userId, user.token, 0, "unpaid").blockingFirst().get(0).actualPriceInCent);
    }

    @Test
    public void fileWaitsForTheShopsPricesThatFailedToLoad() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        UserId user = Accounts.signIn(app);
        // A two-page file is uploaded first, so the files list has a row 1 to add.
        BackendJobsTest.uploadPdf(user, 2);
        RealmHelper.clearCarts();
        Retailer shop = BaseRequest.retrofit.create(RetailerService.class).getRetailer("1").blockingFirst();
        // Both failures are set up before the page is built, so they are in place for the requests
        // it sends while starting; the second is given "/price".
        Accounts.failNext(null);
        Accounts.failNext("/price");
        Intent intent = new Intent(app, PrintSelectActivity.class).putExtra("retailer", BaseRequest.gson.toJson(shop));
        PrintSelectActivity page = Robolectric.buildActivity(PrintSelectActivity.class, intent).setup().get();
        RunApp.settle();
        View files = null;
        for (Fragment f : page.getSupportFragmentManager().getFragments()) {
            if (f instanceof PrintSelectFragment) files = f.getView().findViewById(R.id.recyclerView);
        }
        // Adding the file must not open the sheet; the page only toasts that no printing
        // specification fits.
        row(files, 1).findViewById(R.id.btn_add).performClick();
        assertEquals(app.getString(R.string.print_select_no_suitable_printing_specification), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shopDetailShowsPricesAndOrdersThePassedFiles() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The uploaded file is passed to the page as a one-item JSON list under "fileList",
        // alongside the shop JSON.
        File file = BackendJobsTest.uploadPdf(Accounts.signIn(app), 2);
        RealmHelper.clearCarts();
        Retailer shop = BaseRequest.retrofit.create(RetailerService.class).getRetailer("1").blockingFirst();
        Intent intent = new Intent(app, RetailerDetailActivity.class).putExtra("retailer", BaseRequest.gson.toJson(shop))
                .putExtra("fileList", BaseRequest.gson.toJson(Collections.singletonList(file)));
        RetailerDetailActivity detail = Robolectric.buildActivity(RetailerDetailActivity.class, intent).setup().get();
        RunApp.settle();
        // RunApp.texts collects the texts under the price table into the given list; the first
        // four are the first two name and price pairs of the table.
        assertEquals(Arrays.asList("黑白A470g单面", "0.10", "黑白A470g双面", "0.15"),
                RunApp.texts(detail.findViewById(R.id.ll_print_price), new ArrayList<String>()).subList(0, 4));

        // The fab puts the passed file in shop 1's cart at once and opens the order page; the item
        // ends at page 2, the file's page count.
        detail.findViewById(R.id.fab).performClick();
        Cart cart = RealmHelper.realm.where(Cart.class).equalTo("retailerId", "1").findFirst();
        assertEquals(2, cart.getPrintingItems().get(0).getEndPageNumber());
        // The order page charges the shop's fees from the cart.
        assertEquals(200, cart.getDeliveryFeeInCent());
        assertEquals(300, cart.getUrgentFeeInCent());
        Intent next = shadowOf(detail).getNextStartedActivity();
        assertEquals(PrintOrder2Activity.class.getName(), next.getComponent().getClassName());
        assertEquals("1", next.getStringExtra("retailerId"));
    }

    @Test
    public void homeListsEachNearbyShopOnceAfterAPull() throws Exception {
        Accounts.signIn(RuntimeEnvironment.getApplication());
        locate();
        // The expected count comes from the same server query the home list is built from.
        int near = BaseRequest.retrofit.create(RetailerService.class).getNearbyRetailers(23.150f, 113.344f, 0).blockingFirst().size();
        Navigation2Activity home = Robolectric.buildActivity(Navigation2Activity.class).setup().get();
        RunApp.settle();
        // A pull reloads the shops and asks for a new fix, which comes while the shops are loading.
        Field pull = SwipeRefreshLayout.class.getDeclaredField("mListener");
        pull.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) pull.get(home.findViewById(R.id.swipeRefreshLayout))).onRefresh();
        // One settle covers both the reload and the fix arriving during it; a second load appended
        // to the first would list the shops twice and break the count.
        RunApp.settle();
        // The shops and the header row.
        assertEquals(near + 1, ((LoadMoreAdapter) ((RecyclerView) home.findViewById(R.id.recyclerView)).getAdapter()).getDataCount());
    }
}
