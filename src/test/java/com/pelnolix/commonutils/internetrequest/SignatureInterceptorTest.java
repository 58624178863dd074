/*
 * Sends requests through a copy of the shared Retrofit, or through the shared OkHttp client
 * directly, to a local JDK HttpServer. The server records the path, raw query and body of the last
 * request, and the tests compare them with values computed here. encrypt rebuilds the password
 * rule: the UTF-8 bytes are XORed with the SHA-256 of the timestamp and written as hex. sha256Hex,
 * applied to the unprefixed path, the sorted parameters, "&" and the timestamp, rebuilds the
 * signature. startServer also sets BaseRequest.version, which every expected signature contains,
 * so it must run first.
 */
package com.pelnolix.commonutils.internetrequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.pelnolix.commonutils.internetrequest.api.UserService;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * What SignatureInterceptor does to a request on its way to a local server, checked against
 * digests computed here: the "/v2" prefix, encrypted passwords, the signature, timestamp, version
 * and app parameters, and a rebuilt form body. Robolectric, so that the native library is loaded
 * in the same class loader as in the other app tests. The shared Retrofit is pointed at this
 * server with newBuilder(), because another test may have set the base URL first.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SignatureInterceptorTest {
    /**
     * Written by the handler on the server's thread and read by the test after the call returns.
     * Each request overwrites them, so only the latest request is checked.
     */
    private static HttpServer server;
    private static String base;
    private static String path;
    private static String query;
    private static String body;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and base is built from the port it got.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                path = exchange.getRequestURI().getPath();
                query = exchange.getRequestURI().getRawQuery();
                body = new String(readAll(exchange.getRequestBody()), "UTF-8");
                // Every request gets a 200 "ok", which updatePassword returns as its result below.
                byte[] answer = "ok".getBytes("UTF-8");
                exchange.sendResponseHeaders(200, answer.length);
                OutputStream out = exchange.getResponseBody();
                out.write(answer);
                out.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        BaseRequest.version = "1.7.5";
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Test
    public void queryCallIsPrefixedEncryptedAndSigned() throws Exception {
        String result = BaseRequest.retrofit.newBuilder().baseUrl(base).build().create(UserService.class)
                .updatePassword("u1", "tok", "oldHash", "newHash").blockingFirst();
        assertEquals("ok", result);
        // The client puts /v2 in front of the path that the interface names.
        assertEquals("/v2/users/u1/password", path);

        Map<String, String> q = parse(query);
        String timestamp = q.get("timestamp");
        long now = System.currentTimeMillis() / 1000;
        // The timestamp is in seconds and must be within a minute of now, so it is taken when the
        // request is sent.
        assertFalse(Math.abs(now - Long.parseLong(timestamp)) > 60);
        assertEquals(encrypt("oldHash", timestamp), q.get("oldPassword"));
        assertEquals(encrypt("newHash", timestamp), q.get("newPassword"));
        assertEquals("tok", q.get("token"));
        assertEquals("1.7.5", q.get("version"));
        assertEquals("1", q.get("app"));
        // Signed text: the path without /v2, then app, newPassword, oldPassword, token and version
        // in name order with their sent, encrypted values, then & and the timestamp alone. Neither
        // the timestamp nor the signature appears among the parameters.
        assertEquals(sha256Hex("/users/u1/password?app=1&newPassword=" + q.get("newPassword")
                + "&oldPassword=" + q.get("oldPassword") + "&token=tok&version=1.7.5&" + timestamp),
                q.get("signature"));
    }

    @Test
    public void callerTimestampIsReusedOnce() throws Exception {
        // A raw OkHttp call with its own timestamp in the URL; the interceptor must keep that
        // value and not add a second one.
        Response response = BaseRequest.httpClient.newCall(new Request.Builder()
                .url(base + "sessions?telephone=138&password=pwHash&timestamp=1500000000").build()).execute();
        response.close();
        assertEquals("/v2/sessions", path);
        // Counts matches: split with -1 keeps empty trailing parts, so n matches give n + 1
        // pieces, and exactly 1 match is expected.
        assertEquals(1, query.split("timestamp=", -1).length - 1);

        Map<String, String> q = parse(query);
        assertEquals("1500000000", q.get("timestamp"));
        // The password is encrypted with the caller's timestamp, not with the current time.
        assertEquals(encrypt("pwHash", "1500000000"), q.get("password"));
        assertEquals(sha256Hex("/sessions?app=1&password=" + q.get("password")
                + "&telephone=138&version=1.7.5&1500000000"), q.get("signature"));
    }

    @Test
    public void formBodyIsRebuiltWithEncryptedPassword() throws Exception {
        Response response = BaseRequest.httpClient.newCall(new Request.Builder()
                .url(base + "users")
                .post(new FormBody.Builder().add("telephone", "138").add("password", "pwHash").build())
                .build()).execute();
        response.close();

        Map<String, String> q = parse(query);
        String timestamp = q.get("timestamp");
        String encrypted = encrypt("pwHash", timestamp);
        // A password that came in a form body is left out of the query.
        assertNull(q.get("password"));
        // The body is rebuilt with its fields in name order, so password comes before telephone
        // even though it was added after, and the password is encrypted.
        assertEquals("password=" + encrypted + "&telephone=138", body);
        // Form fields go into the signed text together with the query's app and version, all in
        // name order.
        assertEquals(sha256Hex("/users?app=1&password=" + encrypted
                + "&telephone=138&version=1.7.5&" + timestamp), q.get("signature"));
    }

    @Test
    public void formValuesAreEncodedOnce() throws Exception {
        Response response = BaseRequest.httpClient.newCall(new Request.Builder()
                .url(base + "bulletins")
                .post(new FormBody.Builder().add("title", "50% off").build())
                .build()).execute();
        response.close();

        Map<String, String> q = parse(query);
        // The space goes out as %20 and the % as %25, each encoded once; encoding twice would show
        // as %2525.
        assertEquals("title=50%25%20off", body);
        // The signature covers the same encoded form that the body carries.
        assertEquals(sha256Hex("/bulletins?app=1&title=50%25%20off&version=1.7.5&" + q.get("timestamp")),
                q.get("signature"));
    }

    private static Map<String, String> parse(String rawQuery) throws Exception {
        Map<String, String> map = new LinkedHashMap<>();
        for (String pair : rawQuery.split("&")) {
            // Splits on & and on the first =. A pair without = gives index -1 and throws, and
            // URLDecoder also turns + into a space.
            int idx = pair.indexOf('=');
            map.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"),
                    URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
        }
        return map;
    }

    private static String encrypt(String password, String timestamp) throws Exception {
        // The key is the 32-byte SHA-256 of the timestamp text. Password bytes wrap around it with
        // i % 32, so a 40-byte password reuses key bytes 0-7.
        byte[] key = MessageDigest.getInstance("SHA-256").digest(timestamp.getBytes("UTF-8"));
        byte[] bytes = password.getBytes("UTF-8");
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] ^= key[i % key.length];
        }
        return hex(bytes);
    }

    private static String sha256Hex(String text) throws Exception {
        return hex(MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8")));
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // For a Byte argument, %x adds 256 to negatives, so -1 prints ff: always two digits
            // per byte.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        // read returns -1 at the end of the stream, which ends the loop.
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
