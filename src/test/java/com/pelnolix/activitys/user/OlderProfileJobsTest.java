/*
 * Exercises the profile screens of the older version against the StubServer, building each
 * activity directly and reading results back through UserService or VerificationService. opens()
 * clears the started-activity queue before a click, so the class it reports is the one that click
 * started. pickAvatar() records every fragment attached while an avatar is chosen, which shows
 * whether the upload dialog appeared, and waits up to ten settles for a toast. click, dialog and
 * text come from ProfileJobsTest.
 */
package com.pelnolix.activitys.user;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import com.pelnolix.Accounts;
import com.pelnolix.R;
import com.pelnolix.RunApp;
import com.pelnolix.activitys.good.VerificationActivity;
import com.pelnolix.commonutils.hash.FileHasher;
import com.pelnolix.commonutils.internetrequest.BackendJobsTest;
import com.pelnolix.commonutils.internetrequest.BaseRequest;
import com.pelnolix.commonutils.internetrequest.api.UserService;
import com.pelnolix.commonutils.internetrequest.api.VerificationService;
import com.pelnolix.commonutils.models.UserId;
import com.pelnolix.commonutils.models.UserInfo;
import com.pelnolix.commonutils.models.VerificationInfo;
import com.pelnolix.fragments.DateTimeDialogFragment;
import com.pelnolix.fragments.UploadDialog;
import com.pelnolix.helpers.FormatUtils;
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

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static com.pelnolix.activitys.user.ProfileJobsTest.click;
import static com.pelnolix.activitys.user.ProfileJobsTest.dialog;
import static com.pelnolix.activitys.user.ProfileJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The older version's profile screens, each started directly: the profile with its counters and
 * entries, the list profile, the info screen (avatar upload, university, year, gender), the message
 * screen, the text-only verification form and the date-and-time picker.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BackendJobsTest.LiteralAddresses.class)
public class OlderProfileJobsTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.startForApp();
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Client for reading and changing the signed-in user's info on the server, built once per test
     * instance.
     */
    private final UserService users = BaseRequest.retrofit.create(UserService.class);

    /** The screen class that a click on id opens. */
    private String opens(Activity screen, int id) throws Exception {
        while (shadowOf(app).getNextStartedActivity() != null) ;
        click(screen, id);
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    private UserInfo info(UserId user) {
        return users.getUserInfo(user.userId, user.token).blockingFirst();
    }

    @Test
    public void profileShowsTheMemberAndOpensItsEntries() throws Exception {
        UserId user = Accounts.signIn(app);
        // universityId 2 is shown as "东湖师范大学", and a new member has a balance of 0 and no orders.
        users.updateUserInfo(user.userId, user.token, "{\"nickname\":\"小林\",\"universityId\":2}").blockingFirst();
        User2Activity profile = Robolectric.buildActivity(User2Activity.class).setup().get();
        RunApp.settle();
        assertEquals("小林", text(profile, R.id.tv_name));
        assertEquals("东湖师范大学", text(profile, R.id.tv_university));
        assertEquals(FormatUtils.formatAmount(0), text(profile, R.id.tv_balanceCount));
        assertEquals("0", text(profile, R.id.tv_orderCount));
        // tv_login is hidden once someone is signed in.
        assertEquals(View.GONE, profile.findViewById(R.id.tv_login).getVisibility());
        assertEquals(UserInfo2Activity.class.getName(), opens(profile, R.id.ll_user));
        assertEquals(MyAddressListActivity.class.getName(), opens(profile, R.id.tv_address));
    }

    @Test
    public void signedOutProfileSendsMemberEntriesToTheLogIn() throws Exception {
        User2Activity profile = Robolectric.buildActivity(User2Activity.class).setup().get();
        RunApp.settle();
        // Signed out, the member header is hidden, member entries open WXEntryActivity with the
        // login_prompt toast, and settings open as usual.
        assertEquals(View.GONE, profile.findViewById(R.id.ll_user).getVisibility());
        assertEquals(WXEntryActivity.class.getName(), opens(profile, R.id.ll_order));
        assertEquals(app.getString(R.string.login_prompt), ShadowToast.getTextOfLatestToast());
        assertEquals(SettingsActivity.class.getName(), opens(profile, R.id.tv_setting));
    }

    @Test
    public void listProfileShowsTheCachedUserAndOpensMessagesAndInfo() throws Exception {
        UserId user = Accounts.signIn(app);
        ActivityController<UserActivity> controller = Robolectric.buildActivity(UserActivity.class).setup();
        UserActivity profile = controller.get();
        RunApp.settle();
        assertEquals(info(user).nickname, text(profile, R.id.tv_name));
        // With no description set, the screen shows my_default_description.
        assertEquals(app.getString(R.string.my_default_description), text(profile, R.id.tv_description));
        // Once a copy is cached, this screen doesn't ask the server again.
        users.updateUserInfo(user.userId, user.token, "{\"description\":\"打印达人\"}").blockingFirst();
        // Resuming the screen does not reload the description changed on the server, since a
        // cached copy is used.
        controller.pause().resume();
        RunApp.settle();
        assertEquals(app.getString(R.string.my_default_description), text(profile, R.id.tv_description));

        assertEquals(UserInfoActivity.class.getName(), opens(profile, R.id.iv_icon));
        assertEquals(MyMessageActivity.class.getName(), opens(profile, R.id.user_line_mymsg));
        MyMessageActivity messages = Robolectric.buildActivity(MyMessageActivity.class).setup().get();
        // The action bar shows the up arrow, and choosing home finishes the message screen.
        assertTrue((messages.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        shadowOf(messages).clickMenuItem(android.R.id.home);
        assertTrue(messages.isFinishing());
    }

    @Test
    public void olderProfileScreensAreDeclared() throws Exception {
        for (Class<?> screen : new Class<?>[]{User2Activity.class, UserActivity.class, UserInfoActivity.class,
                MyMessageActivity.class, NewAddressActivity.class, VerificationActivity.class}) {
            // getActivityInfo throws if the screen is not declared in the manifest.
            app.getPackageManager().getActivityInfo(new ComponentName(app, screen), 0);
        }
        Robolectric.buildActivity(NewAddressActivity.class).setup();
    }

    /** Picks the photo at path as the avatar, and returns the fragments shown meanwhile. */
    private static List<String> pickAvatar(UserInfoActivity screen, String path, boolean deleteFirst) throws Exception {
        final List<String> shown = new ArrayList<>();
        // With false, only fragments of this manager are recorded, not nested ones.
        screen.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentAttached(FragmentManager fm, Fragment f, Context context) {
                shown.add(f.getClass().getSimpleName());
            }
        }, false);
        // Clearing the toasts makes the loop below wait for a toast caused by this pick.
        ShadowToast.reset();
        click(screen, R.id.ll_icon);
        // The photo picker is the next started activity; its result carries the chosen path.
        shadowOf(screen).receiveResult(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(),
                Activity.RESULT_OK, new Intent().putExtra("path", path));
        // Deleting after the result is delivered but before settling removes the file while it is
        // being sent.
        if (deleteFirst) new File(path).delete();
        for (int i = 0; i < 10 && ShadowToast.shownToastCount() == 0; i++) RunApp.settle();
        return shown;
    }

    private static File photo() throws Exception {
        File photo = File.createTempFile("avatar", ".jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // The content includes System.nanoTime(), so each new photo has its own MD5 while one
            // file reused keeps the same.
            out.write(("avatar " + System.nanoTime()).getBytes());
        }
        return photo;
    }

    @Test
    public void avatarIsUploadedOnceAndThenTakenFromTheStore() throws Exception {
        UserId user = Accounts.signIn(app);
        UserInfoActivity screen = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        RunApp.settle();
        File photo = photo();
        assertTrue(pickAvatar(screen, photo.getPath(), false).contains(UploadDialog.class.getSimpleName()));
        assertEquals(app.getString(R.string.user_info_upload_success), ShadowToast.getTextOfLatestToast());
        String portrait = info(user).portraitPicture;
        // The stored portrait address contains the file's MD5.
        assertTrue(portrait, portrait.contains(FileHasher.computeMd5(photo)));

        // Another member with the same picture: the server holds it already, so nothing is sent.
        UserId other = Accounts.signIn(app);
        screen = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        RunApp.settle();
        // No UploadDialog is attached, yet the second member gets the same portrait.
        assertFalse(pickAvatar(screen, photo.getPath(), false).contains(UploadDialog.class.getSimpleName()));
        assertEquals(portrait, info(other).portraitPicture);

        // A file that can't be read stops before any request; one that goes while it is sent fails.
        pickAvatar(screen, "/no/such/avatar.jpg", false);
        // A path that cannot be read stops with error_hash_null.
        assertEquals(app.getString(R.string.error_hash_null), ShadowToast.getTextOfLatestToast());
        pickAvatar(screen, photo().getPath(), true);
        // A file removed during sending fails with yinpan_error_upload and leaves the portrait
        // unchanged.
        assertEquals(app.getString(R.string.yinpan_error_upload), ShadowToast.getTextOfLatestToast());
        assertEquals(portrait, info(other).portraitPicture);
    }

    @Test
    public void universityYearAndGenderAreChosenInDialogs() throws Exception {
        UserId user = Accounts.signIn(app);
        UserInfoActivity screen = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        RunApp.settle();

        click(screen, R.id.ll_school);
        Dialog universities = dialog(screen, "university");
        RecyclerView list = (RecyclerView) universities.findViewById(R.id.recyclerView);
        // The list is laid out by hand at 480×800 so its row holders exist and position 2 can be
        // found.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // Row 2 is "北岭工业大学"; its selection only counts once the positive button confirms.
        list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.rb_selected).performClick();
        ((android.app.AlertDialog) universities).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        RunApp.settle();
        assertEquals("北岭工业大学", info(user).universityName);
        assertEquals("北岭工业大学", text(screen, R.id.user_info_school));

        click(screen, R.id.ll_year);
        Dialog year = dialog(screen, "year");
        ((NumberPicker) year.findViewById(R.id.np_year)).setValue(2019);
        ((android.app.AlertDialog) year).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        RunApp.settle();
        assertEquals("2019", info(user).entranceTime);
        assertEquals("2019", text(screen, R.id.user_info_time));

        click(screen, R.id.ll_gender);
        ((AlertDialog) dialog(screen, "gender")).getListView().performItemClick(null, 1, 1);
        RunApp.settle();
        assertEquals(2, info(user).gender);
        assertEquals(app.getString(R.string.user_info_female), text(screen, R.id.tv_gender));
    }

    @Test
    public void verificationFormIsSentAsTyped() throws Exception {
        UserId user = Accounts.signIn(app);
        VerificationActivity form = Robolectric.buildActivity(VerificationActivity.class).setup().get();
        // The server refuses a form without a name, and the form stays open.
        click(form, R.id.btn_submit);
        // A refused form keeps the screen open.
        assertFalse(form.isFinishing());

        ((EditText) form.findViewById(R.id.et_name)).setText("林一");
        ((EditText) form.findViewById(R.id.et_university)).setText("南方理工大学");
        ((EditText) form.findViewById(R.id.et_entrance_time)).setText("2018");
        ((EditText) form.findViewById(R.id.et_id_number)).setText("440100200001011234");
        click(form, R.id.btn_submit);
        // With every field filled the form closes, and the server holds each value exactly as
        // typed.
        assertTrue(form.isFinishing());
        VerificationInfo verification = BaseRequest.retrofit.create(VerificationService.class)
                .getVerification(user.userId, user.token).blockingFirst();
        assertEquals("林一", verification.realName);
        assertEquals("南方理工大学", verification.universityName);
        assertEquals("2018", verification.entranceTime);
        assertEquals("440100200001011234", verification.idNumber);
    }

    @Test
    public void dateThenTimeArePickedOrCancelled() throws Exception {
        // MyMessageActivity only hosts the picker dialog here.
        FragmentActivity host = Robolectric.buildActivity(MyMessageActivity.class).setup().get();
        final List<Date> picked = new ArrayList<>();
        DateTimeDialogFragment picker = new DateTimeDialogFragment();
        picker.setListener(new DateTimeDialogFragment.DateSelectListener() {
            @Override
            public void onDateSelected(Date date) {
                picked.add(date);
            }
        });
        picker.show(host.getSupportFragmentManager(), "date");
        RunApp.settle();
        AlertDialog shown = (AlertDialog) picker.getDialog();
        TimePicker time = (TimePicker) shown.findViewById(R.id.timePicker);
        // The time picker stays hidden until a date is chosen.
        assertEquals(View.GONE, time.getVisibility());
        ((DatePicker) shown.findViewById(R.id.datePicker)).updateDate(2020, 2, 14);
        assertEquals(View.VISIBLE, time.getVisibility());
        time.setCurrentHour(18);
        time.setCurrentMinute(30);
        shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        RunApp.settle();
        Date date = picked.get(0);
        // The picker hands back the hour it shows.
        assertEquals("2020-2-14 18:30", (date.getYear() + 1900) + "-" + date.getMonth() + "-" + date.getDate() + " "
                + date.getHours() + ":" + date.getMinutes());

        picker = new DateTimeDialogFragment();
        picker.setListener(new DateTimeDialogFragment.DateSelectListener() {
            @Override
            public void onDateSelected(Date date) {
                picked.add(date);
            }
        });
        picker.show(host.getSupportFragmentManager(), "date2");
        RunApp.settle();
        ((AlertDialog) picker.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        RunApp.settle();
        // Cancelling still calls the listener, with null; without that call get(1) would throw.
        assertNull(picked.get(1));
    }
}
