/*
 * Sets up accounts for tests. A static logging handler copies every StubServer log message into a
 * list that smsCode searches, and newUser drives the real UserService through check code, register
 * and login. failNext and hold swap in an OkHttp interceptor that can delay or drop the app's
 * requests. That interceptor lives in static state that all tests in the process share.
 */
package com.pelnolix;

import android.content.Context;

import com.pelnolix.commonutils.hash.StringHasher;
import com.pelnolix.commonutils.internetrequest.BaseRequest;
import com.pelnolix.commonutils.internetrequest.api.UserService;
import com.pelnolix.commonutils.models.UserId;
import com.pelnolix.commonutils.storage.UserPreferences;
import com.pelnolix.stubserver.StubServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

/** Member accounts on the in-process stand-in server, made through the app's own UserService. */
public final class Accounts {
    /**
     * Synchronized so that logging and test reads can happen on different threads.
     */
    private static final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    /** URL parts of app requests that are to fail once (see failNext). */
    private static final List<String> faults = new ArrayList<>();
    /**
     * Set on the first call to failNext or hold, so the interceptor and the rebuilt clients are
     * made only once.
     */
    private static boolean faultable;
    /** While set, app requests wait for it to be counted down (see hold). */
    private static volatile java.util.concurrent.CountDownLatch hold;

    static {
        // Registered when the class loads, so only messages logged after that point are seen.
        StubServer.LOG.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                log.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    private Accounts() {
    }

    /**
     * Starts the stand-in server for the app (see StubServer.startForApp) with this class listening
     * to its SMS log; call it in @BeforeClass, before any check code is asked for.
     */
    public static StubServer startServer() throws java.io.IOException {
        return StubServer.startForApp();
    }

    /**
     * Makes the next app request whose URL contains the given text fail as a dropped connection
     * does. Screens take their services from BaseRequest.retrofit when they are made, so call it
     * (with null to arm nothing) before the screen opens.
     */
    public static void failNext(String urlPart) {
        if (!faultable) {
            faultable = true;
            BaseRequest.httpClient = BaseRequest.httpClient.newBuilder().addInterceptor(chain -> {
                // The volatile field is read once, so a latch swapped in mid-request does not
                // split the null check from the wait.
                java.util.concurrent.CountDownLatch latch = hold;
                try {
                    if (latch != null) latch.await();
                } catch (InterruptedException e) {
                    // Rethrown as an IO exception so the app sees an ordinary network failure.
                    throw new java.io.InterruptedIOException();
                }
                String url = chain.request().url().toString();
                synchronized (faults) {
                    for (String part : faults) {
                        // Each armed part fails one request: the first matching entry is removed
                        // and the loop ends by throwing at once, so removing inside the for-each
                        // does not break the iteration.
                        if (url.contains(part)) {
                            faults.remove(part);
                            throw new java.io.IOException("connection dropped: " + url);
                        }
                    }
                }
                // Waiting comes before the fault check, so a held request can still be failed once
                // it is released.
                return chain.proceed(chain.request());
            }).build();
            BaseRequest.retrofit = BaseRequest.retrofit.newBuilder().client(BaseRequest.httpClient).build();
        }
        if (urlPart != null) synchronized (faults) {
            faults.add(urlPart);
        }
    }

    /**
     * Holds the app's requests until the latch is counted down, as a slow network does; like
     * failNext, it reaches the services of screens made after the first call of either.
     */
    public static void hold(java.util.concurrent.CountDownLatch latch) {
        failNext(null);
        hold = latch;
    }

    /** The last check code that the server's SMS log shows for this telephone. */
    public static String smsCode(String telephone) {
        String code = null;
        // The last matching line wins, and its final six characters are taken as the code; no
        // match gives null.
        for (String line : log) if (line.startsWith("SMS to " + telephone)) code = line.substring(line.length() - 6);
        return code;
    }

    /** A fresh telephone number. */
    public static String newTelephone() {
        // Microseconds mod 90000000 plus 10000000 give eight digits from 10000000 to 99999999, so
        // the number has 11 digits in all.
        return "139" + (10000000 + (System.nanoTime() / 1000) % 90000000);
    }

    /** Registers a new account with password "pw" and logs it in. */
    public static UserId newUser() {
        UserService users = BaseRequest.retrofit.create(UserService.class);
        String telephone = newTelephone();
        // The check code request must finish first, so its SMS line is in the log when register
        // reads it.
        users.getCheckCode(telephone, "signup").blockingFirst();
        users.register(telephone, StringHasher.computeSha256("pw"), smsCode(telephone)).blockingFirst();
        return users.login(telephone, StringHasher.computeSha256("pw")).blockingFirst();
    }

    /** A new account, saved as the signed-in user the way the log-in screen saves it. */
    public static UserId signIn(Context context) {
        UserId user = newUser();
        UserPreferences.saveObject(context, user);
        return user;
    }
}
