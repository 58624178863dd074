/*
 * Drives the account screens under Robolectric the way a user would, typing into fields by id,
 * clicking, and letting RunApp.settle finish the work each click started, against the StubServer.
 * Results are read from the latest toast, the user kept in UserPreferences, the intent that last
 * started NotificationService, and the activity started next, which next() also builds from that
 * intent so the following screen can be driven in turn. New passwords are then confirmed by
 * logging in directly through UserService with their SHA-256 hash.
 */
package com.pelnolix.wxapi;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.pelnolix.Accounts;
import com.pelnolix.R;
import com.pelnolix.RunApp;
import com.pelnolix.activitys.ForgetPasswordActivity;
import com.pelnolix.activitys.Navigation2Activity;
import com.pelnolix.activitys.SignUpActivity;
import com.pelnolix.activitys.user.ModifyPasswordActivity;
import com.pelnolix.activitys.user.SettingsActivity;
import com.pelnolix.activitys.utils.QRLoginSubmitActivity;
import com.pelnolix.activitys.utils.QRScannerActivity;
import com.pelnolix.commonutils.hash.StringHasher;
import com.pelnolix.commonutils.internetrequest.BaseRequest;
import com.pelnolix.commonutils.internetrequest.api.UserService;
import com.pelnolix.commonutils.models.UserId;
import com.pelnolix.commonutils.storage.UserPreferences;
import com.pelnolix.services.NotificationService;
import com.pelnolix.stubserver.StubServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Log-in, sign-up, forgotten and changed password, log-out and QR log-in, through their screens. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.startForApp();
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A Retrofit service on the app's shared client, used to read and check the server's state
     * outside the screens.
     */
    private final UserService users = BaseRequest.retrofit.create(UserService.class);

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static void click(Activity screen, int id) throws Exception {
        screen.findViewById(id).performClick();
        // Lets the requests and callbacks the click started finish before the test reads their
        // results.
        RunApp.settle();
    }

    /** The next activity that was started, built as the app would show it. */
    private <T extends Activity> T next(Class<T> type) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        // A different screen fails here with the expected class name as message; no started
        // activity at all throws on getComponent instead.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup() runs create, start and resume, so the screen's own start-up code runs before it
        // is driven.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The last NotificationService start. */
    private Intent lastNotificationStart() {
        Intent last = null;
        // Drains every started service and keeps the last NotificationService one, so a call also
        // clears older starts, which the tests use before acting.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(NotificationService.class.getName())) last = i;
        }
        return last;
    }

    private String telephoneOf(UserId user) {
        // Asks the server for the user's record with its id and token, blocking for the first
        // reply.
        return users.getUserInfo(user.userId, user.token).blockingFirst().telephone;
    }

    private void logsIn(String telephone, String password) {
        // The password is sent hashed with SHA-256; blockingFirst waits for the server's reply.
        users.login(telephone, StringHasher.computeSha256(password)).blockingFirst();
    }

    @Test
    public void logInSavesTheUserRestartsNotificationsAndOpensHome() throws Exception {
        // The password typed below, pw, must be the one the new user was made with.
        String telephone = telephoneOf(Accounts.newUser());
        // Called only to clear earlier service starts, so the check further down sees the one the
        // log-in makes.
        lastNotificationStart();
        WXEntryActivity login = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        type(login, R.id.et_phone, telephone);
        type(login, R.id.et_password, "pw");
        click(login, R.id.btn_login);

        UserId saved = UserPreferences.getObject(app, UserId.class);
        assertEquals(telephone, telephoneOf(saved));
        assertEquals(telephone, UserPreferences.getLastPhone(app));
        // NotificationService is started again with the newly saved user: its USERID extra is JSON
        // carrying the same token.
        assertEquals(saved.token, BaseRequest.gson.fromJson(lastNotificationStart().getStringExtra("USERID"), UserId.class).token);
        next(Navigation2Activity.class);
    }

    @Test
    public void signUpWithTheSmsCodeOnceTheAgreementIsTicked() throws Exception {
        WXEntryActivity login = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        click(login, R.id.tv_signup);
        SignUpActivity signUp = next(SignUpActivity.class);
        String telephone = Accounts.newTelephone();
        type(signUp, R.id.et_phone, telephone);
        click(signUp, R.id.btn_get_check);
        // The code is read from the server through Accounts after the get-code click asked for
        // one.
        type(signUp, R.id.et_check, Accounts.smsCode(telephone));
        type(signUp, R.id.et_password, "new");
        type(signUp, R.id.et_password_again, "new");
        ((CheckBox) signUp.findViewById(R.id.cb_selected)).setChecked(false);
        // With the agreement box unticked, sign-up is refused with the signup_agree toast.
        click(signUp, R.id.signup_signup);
        assertEquals(app.getString(R.string.signup_agree), ShadowToast.getTextOfLatestToast());

        ((CheckBox) signUp.findViewById(R.id.cb_selected)).setChecked(true);
        click(signUp, R.id.signup_signup);
        assertEquals(app.getString(R.string.signup_signup_success), ShadowToast.getTextOfLatestToast());
        // After sign-up the log-in screen opens, and the new password then works against the
        // server.
        next(WXEntryActivity.class);
        logsIn(telephone, "new");
    }

    @Test
    public void forgottenPasswordIsResetWithTheSmsCode() throws Exception {
        String telephone = telephoneOf(Accounts.newUser());
        WXEntryActivity login = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        click(login, R.id.tv_forget_password);
        ForgetPasswordActivity reset = next(ForgetPasswordActivity.class);
        type(reset, R.id.et_phone, telephone);
        click(reset, R.id.btn_get_check);
        type(reset, R.id.et_check, Accounts.smsCode(telephone));
        type(reset, R.id.et_password, "again");
        type(reset, R.id.et_password_again, "again");
        click(reset, R.id.btn_find);

        assertEquals(app.getString(R.string.password_success), ShadowToast.getTextOfLatestToast());
        next(WXEntryActivity.class);
        logsIn(telephone, "again");
    }

    @Test
    public void passwordIsChanged() throws Exception {
        // Signed in with the password pw, which is typed as the original below.
        String telephone = telephoneOf(Accounts.signIn(app));
        ModifyPasswordActivity modify = Robolectric.buildActivity(ModifyPasswordActivity.class).setup().get();
        type(modify, R.id.et_origin, "pw");
        type(modify, R.id.et_password, "pw2");
        type(modify, R.id.et_password_again, "pw2");
        click(modify, R.id.btn_change_password);
        assertEquals(app.getString(R.string.pw_mdf_success), ShadowToast.getTextOfLatestToast());
        assertTrue(modify.isFinishing());
        logsIn(telephone, "pw2");
    }

    @Test
    public void logOutForgetsTheUserAndClosesNotifications() throws Exception {
        Accounts.signIn(app);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Clears starts made by sign-in and the settings screen, so only the log-out's start is
        // read.
        lastNotificationStart();
        click(settings, R.id.ll_logout);

        assertNull(UserPreferences.getObject(app, UserId.class));
        // Log-out starts NotificationService without a USERID extra; if it started none,
        // lastNotificationStart gives null and this line throws.
        assertNull(lastNotificationStart().getStringExtra("USERID"));
        next(WXEntryActivity.class);
    }

    @Test
    public void qrLogInIsConfirmed() throws Exception {
        Accounts.signIn(app);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        click(settings, R.id.ll_scanner_login);
        QRScannerActivity scanner = next(QRScannerActivity.class);
        // Hands the scanner a decoded QR result directly; nanoTime makes the web code new on every
        // run.
        scanner.handleResult(new Result("http://scan.example/?action=login&code=web-" + System.nanoTime(), null, null, BarcodeFormat.QR_CODE));
        QRLoginSubmitActivity confirm = next(QRLoginSubmitActivity.class);
        click(confirm, R.id.btn_submit);
        assertEquals(app.getString(R.string.qrscanner_login_success), ShadowToast.getTextOfLatestToast());
        assertTrue(confirm.isFinishing());
    }
}
