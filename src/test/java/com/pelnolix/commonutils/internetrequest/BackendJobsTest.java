/*
 * Runs the app's networking code end to end against the server that Accounts.startServer brings up
 * in the same process: Retrofit services made from the shared BaseRequest.retrofit, OssUploader
 * transfers, DownloadService and ErrorHandler. startServer must run before any test, because it
 * repoints the shared Retrofit at that server and sets the version that every request carries.
 * Each test then works with its own account, registered here or made by Accounts.newUser, so tests
 * never share a token. Failures are checked in two ways: through the error code that errorCode
 * reads from an HttpException body, or through the toast, cleared preferences and started activity
 * that ErrorHandler leaves behind. uploadPdf builds a real PDF, uploads it for a user and returns
 * the server's File record.
 */
package com.pelnolix.commonutils.internetrequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;

import com.alibaba.sdk.android.oss.ClientException;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfWriter;
import com.pelnolix.Accounts;
import com.pelnolix.R;
import com.pelnolix.commonutils.hash.FileHasher;
import com.pelnolix.commonutils.hash.StringHasher;
import com.pelnolix.commonutils.internetrequest.api.RetailerService;
import com.pelnolix.commonutils.internetrequest.api.UserApi;
import com.pelnolix.commonutils.internetrequest.api.UserService;
import com.pelnolix.commonutils.models.File;
import com.pelnolix.commonutils.models.Order;
import com.pelnolix.commonutils.models.PrintingItem;
import com.pelnolix.commonutils.models.RetailerField;
import com.pelnolix.commonutils.models.TotalOrder;
import com.pelnolix.commonutils.models.UserId;
import com.pelnolix.commonutils.models.UserInfo;
import com.pelnolix.commonutils.storage.UserPreferences;
import com.pelnolix.helpers.ErrorHandler;
import com.pelnolix.helpers.OssUploader;
import com.pelnolix.services.DownloadService;
import com.pelnolix.stubserver.StubServer;
import com.pelnolix.wxapi.WXEntryActivity;

import java.io.FileOutputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.reactivex.Observable;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import retrofit2.HttpException;

/**
 * The app's jobs through its own Retrofit interfaces, BaseRequest, OssUploader and DownloadService
 * against the stand-in backend server, started in-process.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BackendJobsTest.LiteralAddresses.class)
public class BackendJobsTest {
    /**
     * Android takes only an IP literal for a numeric address; Robolectric's shadow resolves any
     * host name, which sends the OSS SDK down its IP-endpoint path for "localhost".
     */
    @Implements(className = "libcore.net.InetAddressUtils", isInAndroidSdk = false)
    public static class LiteralAddresses {
        @Implementation
        protected static InetAddress parseNumericAddressNoThrow(String address) {
            try {
                return address.matches("[0-9.]+|.*:.*") ? InetAddress.getByName(address) : null;
            } catch (java.io.IOException e) {
                // A digit string that getByName cannot take throws and ends here, so it is treated
                // like a non-literal.
                return null;
            }
        }
    }

    /**
     * Made from BaseRequest.retrofit only after startServer has repointed it; a service made from
     * the earlier instance would keep the old base URL.
     */
    private static UserService users;

    @BeforeClass
    public static void startServer() throws Exception {
        String url = Accounts.startServer().apiUrl();
        // Another test may have made BaseRequest first, pointed at another server.
        if (!BaseRequest.retrofit.baseUrl().toString().equals(url)) {
            // newBuilder keeps the client, with its interceptors, and the converters, so only the
            // base URL changes.
            BaseRequest.retrofit = BaseRequest.retrofit.newBuilder().baseUrl(url).build();
        }
        // Requests carry this version as a query parameter, and it is part of the signed text, as
        // SignatureInterceptorTest checks.
        BaseRequest.version = "1.7.5";
        users = BaseRequest.retrofit.create(UserService.class);
    }

    /**
     * The temp file's own name goes into the page text, so each call's bytes differ from every
     * earlier upload.
     */
    public static File uploadPdf(UserId user, int pages) throws Exception {
        java.io.File pdf = java.io.File.createTempFile("notes", ".pdf");
        Document document = new Document();
        PdfWriter.getInstance(document, new FileOutputStream(pdf));
        document.open();
        for (int i = 0; i < pages; i++) {
            document.add(new Paragraph("page " + i + " of " + pdf.getName()));
            // newPage after the last paragraph opens a page that stays empty. The 3-page upload
            // below expects getPageNumber to be 3, so that trailing page must not count.
            document.newPage();
        }
        document.close();
        // blockingFirst waits for the whole transfer and returns the server's JSON for the stored
        // file. A failed transfer surfaces here as a RuntimeException.
        String json = OssUploader.uploadFile(pdf.getPath(), 0, RuntimeEnvironment.getApplication(), user).blockingFirst();
        return BaseRequest.gson.fromJson(json, File.class);
    }

    private static int errorCode(Throwable e) throws Exception {
        // Works only on an HttpException. It reads the error body, which OkHttp lets be read once,
        // as the server's Error JSON and returns its code field.
        return BaseRequest.gson.fromJson(((HttpException) e).response().errorBody().string(),
                com.pelnolix.commonutils.models.Error.class).code;
    }

    @Test
    public void registerWithSmsCodeAndLogIn() throws Exception {
        String telephone = "13700000001";
        // Asks the server to send a sign-up code to this number; the right code comes from
        // Accounts.smsCode below.
        users.getCheckCode(telephone, "signup").blockingFirst();
        try {
            // A made-up code must be refused with code 212. Registering right after with the real
            // code still works, so the failed attempt does not use that code up.
            users.register(telephone, StringHasher.computeSha256("secret"), "000000x").blockingFirst();
            fail();
        } catch (HttpException e) {
            assertEquals(212, errorCode(e));
        }
        UserInfo info = users.register(telephone, StringHasher.computeSha256("secret"), Accounts.smsCode(telephone)).blockingFirst();
        assertEquals(telephone, info.telephone);

        // The password goes out as the SHA-256 hex of the plain text. The same digest logs in, and
        // a different one is refused with 220.
        UserId user = users.login(telephone, StringHasher.computeSha256("secret")).blockingFirst();
        assertEquals(telephone, users.getUserInfo(user.userId, user.token).blockingFirst().telephone);
        try {
            users.login(telephone, StringHasher.computeSha256("wrong")).blockingFirst();
            fail();
        } catch (HttpException e) {
            assertEquals(220, errorCode(e));
        }
    }

    @Test
    public void printOrderIsPricedByTheServer() throws Exception {
        UserId user = Accounts.newUser();
        File file = uploadPdf(user, 3);
        assertEquals(3, file.getPageNumber());
        RetailerService shops = BaseRequest.retrofit.create(RetailerService.class);
        assertEquals("1", shops.getNearbyRetailers(23.151f, 113.345f, 0).blockingFirst().get(0).retailerId);

        // Pages 1-3 single-sided A4 70g (10 a side) stapled (10), 2 copies: the server asks 80.
        PrintingItem item = new PrintingItem();
        // The item takes the file id as an int, while the File record keeps it as a string.
        item.fileId = Integer.parseInt(file.getFileId());
        item.printingSpecificationId = 1;
        item.paperSpecificationId = 1;
        item.paperId = 1;
        item.paperBindingId = 1;
        item.startPageNumber = 1;
        item.endPageNumber = 3;
        item.copies = 2;
        // 3 pages at 10 a side give 30 cents per copy.
        item.unitPriceInCent = 30;
        RetailerField field = new RetailerField();
        field.retailerId = "1";
        // The client's own total is 30 times 2 copies, 60, with no extras in it.
        field.actualPriceInCent = 60;
        Order order = shops.createOrder(user.userId, user.token, BaseRequest.gson.toJson(field), "[]",
                BaseRequest.gson.toJson(Collections.singletonList(item))).blockingFirst();
        // At 60 the server only quotes: there is no order id yet, and 20 cents of extras still has
        // to be added.
        assertNull(order.orderId);
        assertEquals(20, order.totalExtraPriceInCent);

        // The quote's extra for item 0 goes into the item and is added to the total, 60 + 20 = 80.
        // The same request is then sent again, now at the server's price, so an order is made.
        item.extraPriceInCent = order.printingItemExtraPriceInCent.get(0);
        field.actualPriceInCent += order.totalExtraPriceInCent;
        order = shops.createOrder(user.userId, user.token, BaseRequest.gson.toJson(field), "[]",
                BaseRequest.gson.toJson(Collections.singletonList(item))).blockingFirst();
        assertNotNull(order.orderId);
        TotalOrder listed = BaseRequest.retrofit.create(com.pelnolix.commonutils.internetrequest.api.OrderApi.class)
                .getOrders(user.userId, user.token, 0, "unpaid").blockingFirst().get(0);
        assertEquals(order.orderId, listed.orderId);
        // The unpaid list shows the order at the 80 that the server priced.
        assertEquals(80, listed.actualPriceInCent);
        // An Alipay request is given only for the order's own price. 80 gets a request string; 60
        // is refused below with code 255.
        assertNotNull(shops.getOrderAlipayRequest(user.userId, order.orderId, user.token, 80).blockingFirst().alipayRequestString);
        try {
            shops.getOrderAlipayRequest(user.userId, order.orderId, user.token, 60).blockingFirst();
            fail();
        } catch (HttpException e) {
            assertEquals(255, errorCode(e));
        }
    }

    @Test
    public void uploadIsStoredAndDownloadedBack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        UserId user = Accounts.newUser();
        File file = uploadPdf(user, 2);
        // Saved before the service starts, because the intent below carries only the action and
        // the file, no user.
        UserPreferences.saveObject(app, user);

        // The file goes as JSON, the same form the upload answered with.
        Intent intent = new Intent(app, DownloadService.class).putExtra("SERVICE_ACTION", 1)
                .putExtra("DATA", BaseRequest.gson.toJson(file));
        // startCommand calls onStartCommand directly. The download finishes later, so the loop
        // below waits for it.
        Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
        // Polls up to 200 times at 50 ms, about 10 s, and idles the main looper each time so that
        // callbacks posted there run. The offline list stays null until the service records its
        // first file; if time runs out, the get(0) below throws.
        for (int i = 0; i < 200 && UserPreferences.getOfflineFiles(app) == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Saved under its stored name, the MD5 of what was uploaded.
        java.io.File saved = new java.io.File(UserPreferences.getOfflineFiles(app).get(0).getRealPath());
        // The downloaded copy must have the length the server reported for the upload.
        assertEquals(file.getSizeInByte(), saved.length());
        assertEquals(saved.getName(), FileHasher.computeMd5(saved) + ".pdf");
    }

    @Test
    public void failedTransferIsNotRecorded() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        UserId user = Accounts.newUser();
        java.io.File gone = java.io.File.createTempFile("gone", ".pdf");
        FileOutputStream out = new FileOutputStream(gone);
        // nanoTime makes the bytes, and so their hash, new on every run.
        out.write(("gone " + System.nanoTime()).getBytes("UTF-8"));
        out.close();
        String path = gone.getPath();
        List<Observable<String>> uploads = new ArrayList<>();
        // All four upload entry points are built while the file still exists, but none is
        // subscribed yet.
        uploads.add(OssUploader.uploadFile(path, 0, app, user));
        uploads.add(OssUploader.uploadFileWithNotification(path, 0, app, user, 1, new Notification.Builder(app)));
        uploads.add(OssUploader.uploadFileNamed(path, "pdf", 0, app, user));
        // uploadFileWithDialog needs an activity; an empty AppCompatActivity set up by Robolectric
        // serves.
        uploads.add(OssUploader.uploadFileWithDialog(path, 0, Robolectric.buildActivity(AppCompatActivity.class).setup().get(), user));
        // Hashed when the upload was asked for; the file is gone when the transfer runs.
        assertTrue(gone.delete());
        for (Observable<String> upload : uploads) {
            try {
                // blockingFirst rethrows the checked ClientException wrapped in a
                // RuntimeException, so the OSS SDK's error is found as its cause.
                upload.blockingFirst();
                fail();
            } catch (RuntimeException e) {
                assertTrue(e.toString(), e.getCause() instanceof ClientException);
            }
        }
    }

    @Test
    public void tamperedOrStaleRequestsAreRefused() throws Exception {
        UserId user = Accounts.newUser();
        // Sets app to 2 after the request has already been signed with app=1, so the sent
        // signature no longer matches the URL.
        Interceptor tamper = new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws java.io.IOException {
                Request signed = chain.request();
                return chain.proceed(signed.newBuilder()
                        .url(signed.url().newBuilder().setQueryParameter("app", "2").build()).build());
            }
        };
        // addNetworkInterceptor puts the tamperer after every interceptor the client already has,
        // so it sees the URL exactly as signed, just before sending.
        UserApi tampered = BaseRequest.retrofit.newBuilder()
                .client(BaseRequest.httpClient.newBuilder().addNetworkInterceptor(tamper).build()).build().create(UserApi.class);
        try {
            tampered.getUserBalance(user.userId, user.token).blockingFirst();
            fail();
        } catch (HttpException e) {
            // Codes 100-199 are the server's own failures to ErrorHandler.
            Application app = RuntimeEnvironment.getApplication();
            ErrorHandler.handle(app, e);
            // For this refusal, ErrorHandler shows the generic server-failure toast.
            assertEquals(app.getString(R.string.error_server_fail), ShadowToast.getTextOfLatestToast());
        }
        // Built by hand with an old timestamp. The client's interceptor keeps a caller's timestamp
        // and signs with it (see SignatureInterceptorTest.callerTimestampIsReusedOnce), so the
        // request is well signed but too old: the server answers 401 with code 102.
        Response stale = BaseRequest.httpClient.newCall(new Request.Builder().url(BaseRequest.retrofit.baseUrl()
                + "users/" + user.userId + "/balance?token=" + user.token + "&timestamp=1500000000").build()).execute();
        assertEquals(401, stale.code());
        assertEquals(102, BaseRequest.gson.fromJson(stale.body().string(), com.pelnolix.commonutils.models.Error.class).code);
    }

    @Test
    public void staleTokenLogsTheUserOut() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        UserId first = Accounts.newUser();
        // Saved as the logged-in user, so that ErrorHandler has a saved UserId to remove.
        UserPreferences.saveObject(app, first);
        String telephone = users.getUserInfo(first.userId, first.token).blockingFirst().telephone;
        // A second log-in replaces the first token.
        users.login(telephone, StringHasher.computeSha256("pw")).blockingFirst();
        try {
            users.getUserInfo(first.userId, first.token).blockingFirst();
            fail();
        } catch (HttpException e) {
            // Given the token failure, ErrorHandler must log out: the saved UserId is removed and
            // WXEntryActivity is started, as the two checks below show.
            ErrorHandler.handle(app, e);
        }
        assertNull(UserPreferences.getObject(app, UserId.class));
        assertEquals(WXEntryActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
