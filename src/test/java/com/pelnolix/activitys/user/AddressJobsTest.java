/*
 * Checks the address screens against the StubServer: adding an address whose place is picked on
 * AddressMapActivity, editing it and deleting it, and searching places by name before any location
 * fix. open() builds each screen from the intent the previous one started and settles it, and the
 * saved address is then read back through AddressApi.
 */
package com.pelnolix.activitys.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.pelnolix.Accounts;
import com.pelnolix.R;
import com.pelnolix.RunApp;
import com.pelnolix.activitys.index.ShopJobsTest;
import com.pelnolix.commonutils.internetrequest.BaseRequest;
import com.pelnolix.commonutils.internetrequest.api.AddressApi;
import com.pelnolix.commonutils.models.Address;
import com.pelnolix.commonutils.models.UserId;
import com.pelnolix.stubserver.StubServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.pelnolix.activitys.index.ShopJobsTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My addresses: add one picked on the map, edit it, delete it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class AddressJobsTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.startForApp();
    }

    /**
     * setup() runs the activity up to resume, and settle() lets its first requests finish before
     * the caller reads the screen.
     */
    private static <T extends Activity> T open(Class<T> type, Intent intent) throws Exception {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        RunApp.settle();
        return activity;
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void addressIsAddedFromTheMapAsDefaultThenEditedAndDeleted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        UserId user = Accounts.signIn(app);
        AddressApi addresses = BaseRequest.retrofit.create(AddressApi.class);
        // ShopJobsTest.locate() is called before the list and map screens are opened.
        ShopJobsTest.locate();
        ActivityController<MyAddressListActivity> controller = Robolectric.buildActivity(MyAddressListActivity.class).setup();
        MyAddressListActivity list = controller.get();
        RunApp.settle();
        // With no addresses yet, the ll_null view is shown.
        assertEquals(View.VISIBLE, list.findViewById(R.id.ll_null).getVisibility());

        list.findViewById(R.id.btn_adderess_add).performClick();
        MyAddressActivity add = open(MyAddressActivity.class, shadowOf(list).getNextStartedActivity());
        type(add, R.id.et_receiver, "李明");
        type(add, R.id.et_phone, "13900000000");
        type(add, R.id.et_address, "302");
        add.findViewById(R.id.ll_address).performClick();
        // The map's intent is kept so its result can be delivered to the add screen against that
        // same request.
        Intent pick = shadowOf(add).getNextStartedActivity();
        AddressMapActivity map = open(AddressMapActivity.class, pick);
        // A place found by name.
        map.findViewById(R.id.et_search).performClick();
        type(map, R.id.et_search, "南苑学生宿舍3栋");
        RunApp.settle();
        row(map.findViewById(R.id.rv_search), 0).performClick();
        // The map's result intent is handed to the add screen by hand.
        shadowOf(add).receiveResult(pick, Activity.RESULT_OK, shadowOf(map).getResultIntent());
        add.findViewById(R.id.btn_adderess_add).performClick();
        RunApp.settle();
        assertTrue(add.isFinishing());
        // The first address saved becomes the user's default, so it is read back as the default.
        Address saved = addresses.getDefaultAddress(user.userId, user.token).blockingFirst();
        assertEquals("南苑学生宿舍3栋", saved.receiverLocation);
        assertEquals(23.1512, saved.latitude, 1e-6);

        // Pausing and resuming makes the list load again and show the new address.
        controller.pause().resume();
        RunApp.settle();
        row(list.findViewById(R.id.recyclerView), 0).performClick();
        EditAddressActivity edit = open(EditAddressActivity.class, shadowOf(list).getNextStartedActivity());
        assertEquals("302", ((EditText) edit.findViewById(R.id.et_address)).getText().toString());
        type(edit, R.id.et_address, "305");
        edit.findViewById(R.id.btn_save).performClick();
        RunApp.settle();
        assertEquals(app.getString(R.string.edit_address_save_success), ShadowToast.getTextOfLatestToast());
        saved = addresses.getDefaultAddress(user.userId, user.token).blockingFirst();
        // Editing only the room number keeps the place that came from the map.
        assertEquals("305", saved.receiverAddress);
        assertEquals("南苑学生宿舍3栋", saved.receiverLocation);

        shadowOf(edit).clickMenuItem(R.id.delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        RunApp.settle();
        assertEquals(0, addresses.getAddresses(user.userId, user.token, "").blockingFirst().size());
        assertTrue(edit.isFinishing());
    }

    @Test
    public void placeIsFoundByNameTypedBeforeTheFirstFix() throws Exception {
        // No locate() call and an empty intent: the map opens before any location fix.
        AddressMapActivity map = open(AddressMapActivity.class, new Intent());
        // The first tap only focuses the field; then the name is typed.
        map.findViewById(R.id.et_search).requestFocus();
        type(map, R.id.et_search, "南苑学生宿舍3栋");
        RunApp.settle();
        assertEquals(View.VISIBLE, map.findViewById(R.id.rv_search).getVisibility());
        row(map.findViewById(R.id.rv_search), 0).performClick();
        // The chosen place comes back in the "POISELECT" extra.
        assertTrue(shadowOf(map).getResultIntent().getStringExtra("POISELECT").contains("南苑学生宿舍3栋"));
    }
}
