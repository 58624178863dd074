/*
 * Drives the profile, telephone, verification, feedback, daily sign-in, wallet and share screens
 * under Robolectric against a stub server started once for the class, and checks what each screen
 * shows and what the server then holds. Every test signs in first, builds its screen, acts on its
 * views and settles the app with RunApp.settle before asserting. Server state is read back through
 * the Retrofit services apart from the UI, so a test can tell a change the server stored from one
 * only drawn on screen.
 */
package com.pelnolix.activitys.user;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.pelnolix.Accounts;
import com.pelnolix.R;
import com.pelnolix.RunApp;
import com.pelnolix.activitys.Navigation2Activity;
import com.pelnolix.activitys.ad.PrintMoneyActivity;
import com.pelnolix.activitys.ad.WelcomeSignActivity;
import com.pelnolix.activitys.good.Verification2Activity;
import com.pelnolix.commonutils.internetrequest.BackendJobsTest;
import com.pelnolix.commonutils.internetrequest.BaseRequest;
import com.pelnolix.commonutils.internetrequest.api.UserApi;
import com.pelnolix.commonutils.internetrequest.api.UserService;
import com.pelnolix.commonutils.internetrequest.api.VerificationService;
import com.pelnolix.commonutils.models.UserId;
import com.pelnolix.commonutils.models.UserInfo;
import com.pelnolix.commonutils.models.VerificationInfo;
import com.pelnolix.helpers.FormatUtils;
import com.pelnolix.stubserver.StubServer;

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
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Profile, telephone, verification, feedback, daily sign-in with the wallet, and the share dialog. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {

    /**
     * Runs once before any test in the class, so all tests share one stub server and the accounts
     * they create on it.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.startForApp();
    }

    /**
     * Both fields are built per test instance; users is created from the shared
     * BaseRequest.retrofit, so it talks to the same stub server as the screens.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final UserService users = BaseRequest.retrofit.create(UserService.class);

    /**
     * Casts the view to TextView, so the id must name a TextView or a subclass such as EditText or
     * Button, or the cast throws.
     */
    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Settles after the click, so work the click queued has run before the caller asserts on
     * toasts, dialogs or started screens.
     */
    static void click(Activity screen, int id) throws Exception {
        screen.findViewById(id).performClick();
        RunApp.settle();
    }

    /**
     * Looks up the DialogFragment that the screen showed under the given tag and returns its
     * Dialog; the fragment must already be shown, so callers use click first.
     */
    static Dialog dialog(FragmentActivity screen, String tag) {
        return ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /**
     * Asks the server directly and blocks for the first emission, giving the stored profile rather
     * than what the screen displays.
     */
    private UserInfo info(UserId user) {
        return users.getUserInfo(user.userId, user.token).blockingFirst();
    }

    @Test
    public void nicknameAndGenderAreEditedFromTheProfile() throws Exception {
        UserId user = Accounts.signIn(app);
        ActivityController<UserInfo2Activity> controller = Robolectric.buildActivity(UserInfo2Activity.class).setup();
        UserInfo2Activity profile = controller.get();
        RunApp.settle();
        // The screen settles first, so the nickname shown has been loaded from the server and must
        // match the server's copy.
        assertEquals(info(user).nickname, text(profile, R.id.tv_nickname));

        profile.findViewById(R.id.ll_nickname).performClick();
        // The nickname row starts the editor through an intent, which is taken from the
        // application's started queue and used to build the editor with the same extras.
        UserEditActivity editor = Robolectric.buildActivity(UserEditActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        ((EditText) editor.findViewById(R.id.editText)).setText("小林");
        shadowOf(editor).clickMenuItem(R.id.menu_save);
        RunApp.settle();
        // Saving both stores the new nickname on the server and finishes the editor.
        assertTrue(editor.isFinishing());
        assertEquals("小林", info(user).nickname);
        // Pausing and resuming the profile makes it show the new nickname, which was saved from
        // another screen.
        controller.pause().resume();
        assertEquals("小林", text(profile, R.id.tv_nickname));

        click(profile, R.id.ll_gender);
        ((AlertDialog) dialog(profile, "gender")).getListView().performItemClick(null, 1, 1);
        RunApp.settle();
        assertEquals(2, info(user).gender);
        assertEquals(app.getString(R.string.user_info_female), text(profile, R.id.tv_gender));
    }

    @Test
    @Config(shadows = BackendJobsTest.LiteralAddresses.class)
    public void profileThatFailedToLoadOpensNoNicknameEditorButTakesANewPicture() throws Exception {
        UserId user = Accounts.signIn(app);
        // Two failures are registered before the profile is built; the test then expects the
        // profile load to fail while a later picture upload still succeeds.
        Accounts.failNext(null);
        Accounts.failNext("users/" + user.userId + "?");
        UserInfo2Activity profile = Robolectric.buildActivity(UserInfo2Activity.class).setup().get();
        RunApp.settle();
        click(profile, R.id.ll_nickname);
        // With no loaded profile, the nickname row starts no screen at all.
        assertNull(shadowOf(app).getNextStartedActivity());

        click(profile, R.id.ll_icon);
        java.io.File photo = java.io.File.createTempFile("face", ".jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(("face " + System.nanoTime()).getBytes());
        }
        // Hands the picture screen's result back as if a photo was picked, with the file path in
        // the path extra.
        shadowOf(profile).receiveResult(shadowOf(app).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("path", photo.getPath()));
        // One settle is not enough here; repeated passes let the upload and the steps it queues
        // run before the toast is read.
        for (int i = 0; i < 3; i++) RunApp.settle();
        assertEquals(app.getString(R.string.user_info_upload_success), ShadowToast.getTextOfLatestToast());
        // The picked file is gone after the upload succeeds.
        assertFalse(photo.exists());
    }

    @Test
    public void telephoneIsChangedThroughTheBoundForm() throws Exception {
        UserId user = Accounts.signIn(app);
        ModifyTelActivity modify = Robolectric.buildActivity(ModifyTelActivity.class).setup().get();
        RunApp.settle();
        // The fields have no ids used here; the telephone field is child 0 of the submit button's
        // parent, and the code field is the first child of child 1, so reordering that layout
        // breaks this test.
        ViewGroup form = (ViewGroup) modify.findViewById(R.id.btn_submit).getParent();
        // A telephone not yet used by any account, so the change cannot clash with another user.
        String telephone = Accounts.newTelephone();
        ((EditText) form.getChildAt(0)).setText(telephone);
        click(modify, R.id.btn_get_check);
        // Asking for a code starts a countdown on the same button, shown as 60 followed by the
        // waiting text.
        assertEquals("60" + app.getString(R.string.login_wait), text(modify, R.id.btn_get_check));
        ((EditText) ((ViewGroup) form.getChildAt(1)).getChildAt(0)).setText(Accounts.smsCode(telephone));
        click(modify, R.id.btn_submit);

        assertEquals(telephone, info(user).telephone);
        // On success the screen returns RESULT_OK with the new number in the phone extra, for the
        // screen that opened it.
        assertEquals(Activity.RESULT_OK, shadowOf(modify).getResultCode());
        assertEquals(telephone, shadowOf(modify).getResultIntent().getStringExtra("phone"));
    }

    @Test
    @Config(shadows = BackendJobsTest.LiteralAddresses.class)
    public void verificationIsSubmittedWithItsPhoto() throws Exception {
        UserId user = Accounts.signIn(app);
        Verification2Activity form = Robolectric.buildActivity(Verification2Activity.class).setup().get();
        // Submitting the empty form stops at the first check, the missing real name, and shows its
        // toast.
        click(form, R.id.btn_submit);
        assertEquals(app.getString(R.string.verification2_real_name_null), ShadowToast.getTextOfLatestToast());

        ((EditText) form.findViewById(R.id.et_realname)).setText("林一");
        ((EditText) form.findViewById(R.id.et_university)).setText("南方理工大学");
        ((EditText) form.findViewById(R.id.et_school)).setText("计算机学院");
        click(form, R.id.ll_entrancetime);
        ((android.app.AlertDialog) dialog(form, "YEARMONTH")).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        click(form, R.id.iv_image);
        java.io.File photo = java.io.File.createTempFile("card", ".jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(("student card " + System.nanoTime()).getBytes());
        }
        shadowOf(form).receiveResult(shadowOf(app).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("path", photo.getPath()));
        click(form, R.id.btn_submit);
        // Settles up to ten times, stopping as soon as the form finishes, since the photo upload
        // and submit take several rounds.
        for (int i = 0; i < 10 && !form.isFinishing(); i++) RunApp.settle();

        VerificationInfo verification = BaseRequest.retrofit.create(VerificationService.class)
                .getVerification(user.userId, user.token).blockingFirst();
        assertEquals("林一", verification.realName);
        assertEquals(Calendar.getInstance().get(Calendar.YEAR) + "-9", verification.entranceTime);
        // The photo picked above was uploaded and its reference stored with the request.
        assertNotNull(verification.idPicture);
        assertTrue(form.isFinishing());

        // The profile shows the request in progress, and again on return from another screen.
        ActivityController<UserInfo2Activity> profile = Robolectric.buildActivity(UserInfo2Activity.class).setup();
        RunApp.settle();
        // The in-progress state is checked only after a pause and resume, which covers both the
        // first load and the return from another screen.
        profile.pause().resume();
        assertEquals(View.VISIBLE, profile.get().findViewById(R.id.ll_verifing).getVisibility());
        assertEquals(View.GONE, profile.get().findViewById(R.id.ll_verification).getVisibility());
    }

    @Test
    public void feedbackIsSent() throws Exception {
        Accounts.signIn(app);
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        ((EditText) feedback.findViewById(R.id.et_title)).setText("打印机卡纸");
        ((EditText) feedback.findViewById(R.id.et_content)).setText("南苑打印店二号机");
        click(feedback, R.id.btn_submit);
        assertEquals(app.getString(R.string.feedback_submit_success), ShadowToast.getTextOfLatestToast());
        assertTrue(feedback.isFinishing());
    }

    @Test
    public void dailySignInIsRecordedOnceAndListedInTheWallet() throws Exception {
        UserId user = Accounts.signIn(app);
        WelcomeSignActivity welcome = Robolectric.buildActivity(WelcomeSignActivity.class).setup().get();
        RunApp.settle();
        // The first opening of the sign-in screen on a day records the sign-in and shows 10 as the
        // amount gained.
        assertEquals(FormatUtils.formatAmount(10), text(welcome, R.id.tv_coin));
        welcome = Robolectric.buildActivity(WelcomeSignActivity.class).setup().get();
        RunApp.settle();
        // A second opening the same day records nothing and shows 0, while the server balance
        // stays at 10 cents.
        assertEquals(FormatUtils.formatAmount(0), text(welcome, R.id.tv_coin));
        assertEquals(10, BaseRequest.retrofit.create(UserApi.class).getUserBalance(user.userId, user.token)
                .blockingFirst().temporaryBalanceInCent);
        // A tap beside the panel goes on to the main screen.
        ((View) welcome.findViewById(R.id.ll_main).getParent()).performClick();
        // The click goes to the panel's parent view, which starts the main screen.
        assertEquals(Navigation2Activity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        PrintMoneyActivity wallet = Robolectric.buildActivity(PrintMoneyActivity.class).setup().get();
        RunApp.settle();
        assertEquals(FormatUtils.formatAmount(10), text(wallet, R.id.tv_balance_cent));
        assertEquals("(" + FormatUtils.formatAmount(10) + ")", text(wallet, R.id.tv_temporary_cent));
        // The tabs list every line, income and expense.
        int[] lines = {1, 1, 0};
        for (int tab = 0; tab < 3; tab++) {
            // Finds each page by the tag a FragmentPagerAdapter gives its fragments, built from
            // the pager id and the page position.
            View page = wallet.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + tab).getView();
            assertEquals(lines[tab], ((RecyclerView) page.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
            // The empty view is visible exactly when the tab's list has no lines.
            assertEquals(lines[tab] == 0, page.findViewById(R.id.fg_null).getVisibility() == View.VISIBLE);
        }
    }

    @Test
    public void shareDialogShowsTheServersBonus() throws Exception {
        UserId user = Accounts.signIn(app);
        Navigation2Activity home = Robolectric.buildActivity(Navigation2Activity.class).setup().get();
        RunApp.settle();
        ((FragmentTabHost) home.findViewById(android.R.id.tabhost)).setCurrentTab(3);
        RunApp.settle();
        // The header shows the user's name
        TextView name = home.findViewById(R.id.tv_name);
        assertEquals(info(user).nickname, name.getText().toString());
        // The name view must be wider than its own padding, so the name has room to be drawn and
        // is not cut to nothing.
        assertTrue(name.getWidth() > name.getTotalPaddingLeft() + name.getTotalPaddingRight());
        click(home, R.id.tv_share);
        Dialog share = dialog(home, "share");
        // The share header is the two share strings with the server's bonus of 500 formatted
        // between them.
        assertEquals(app.getString(R.string.dialog_share1) + FormatUtils.formatAmount(500) + app.getString(R.string.dialog_share2),
                ((TextView) share.findViewById(R.id.tv_header)).getText().toString());
        assertEquals(View.VISIBLE, share.findViewById(R.id.ll_main).getVisibility());
    }
}
