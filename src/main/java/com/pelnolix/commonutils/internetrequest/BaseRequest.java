/*
 * Builds the shared Gson, OkHttpClient and Retrofit once, in the static initializer, after loading
 * a native library that supplies password encryption and request signing. Every call made through
 * retrofit or httpClient passes SignatureInterceptor. It reads the query and form parameters and
 * swaps password-like values for encrypted ones. It then signs them with the timestamp, version
 * and app values and rewrites the URL and body before sending. The static version field is read on
 * every request, so it must be set before the first call for a value to be signed and sent.
 */
package com.pelnolix.commonutils.internetrequest;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pelnolix.commonutils.internetrequest.converter.GsonConverterFactory;

import io.realm.RealmObject;

import java.io.IOException;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class BaseRequest {
    /**
     * Native; the interceptor calls it with each password, newPassword or oldPassword value and
     * the request's timestamp, and sends the result in place of the plain value.
     */
    public static native String PasswordEncrypt(String password, String timestamp);

    /**
     * Native; receives the slash-joined path without the /v2 prefix, the key-sorted parameter map
     * and the timestamp, and its return value becomes the signature query parameter.
     */
    public static native String CalSignature(String path, Map<String, String> keyValueMap,
                                             String timestamp);

    public static String version = null;

    /**
     * Shared by the Retrofit JSON converter and UserPreferences, so its date pattern and field
     * exclusion also shape stored preferences.
     */
    public static Gson gson;

    public static Retrofit retrofit;

    public static OkHttpClient httpClient;

    static {
        // Loaded first because the interceptor calls the native methods; if the library cannot be
        // found, class initialization fails.
        System.loadLibrary("JniSignature");

        gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")
                .setExclusionStrategies(new ExclusionStrategy() {
                    @Override
                    public boolean shouldSkipClass(Class<?> clazz) {
                        return false;
                    }

                    @Override
                    public boolean shouldSkipField(FieldAttributes fieldAttributes) {
                        // equals is exact, so only fields declared as RealmObject itself are
                        // skipped; fields typed as a subclass are still serialized.
                        if (fieldAttributes.getDeclaredClass().equals(RealmObject.class))
                            return true;
                        return false;
                    }
                })
                .create();
        httpClient = new OkHttpClient.Builder()
                .addInterceptor(new SignatureInterceptor())
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .build();
        // The base URL can be overridden by a system property.
        retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("pelnolix.api.url", "https://api.printing-service.example/"))
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(httpClient)
                .build();
    }

    /**
     * Returns null for a null map. Names and values are taken as already encoded, as
     * requestBodyToMap gives them. Fields follow the map's iteration order, so a TreeMap gives a
     * key-sorted body.
     */
    public static RequestBody toRequestBody(Map<String, String> value) {
        if (value == null) {
            return null;
        }
        FormBody.Builder builder = new FormBody.Builder();
        for (String k : value.keySet()) {
            builder.addEncoded(k, value.get(k));
        }
        return builder.build();
    }

    /**
     * Writes the body into a buffer and parses it as url-encoded form text, leaving names and
     * values encoded. Returns null for a null or empty body or when writing fails. The TreeMap
     * sorts keys, and a repeated name keeps only its last value: a=1&a=2 gives {a=2}.
     */
    public static Map<String, String> requestBodyToMap(RequestBody requestBody) {
        if (requestBody != null) {
            try {
                Buffer buffer = new Buffer();
                requestBody.writeTo(buffer);
                String body = buffer.readUtf8();
                if (body.equals("")) {
                    return null;
                }
                String[] splits = body.split("&");
                Map<String, String> map = new TreeMap<>();
                for (String s : splits) {
                    int idx = s.indexOf("=");
                    // Splits at the first '=', so x=a=b gives key x and value a=b.
                    map.put(s.substring(0, idx), s.substring(idx + 1));
                }
                return map;
            } catch (IOException e) {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Encrypts password parameters, signs all query and form parameters, prefixes the path
     * with "/v2" and appends signature, timestamp, version and app parameters.
     */
    public static class SignatureInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            Map<String, String> formParams = requestBodyToMap(request.body());
            HttpUrl url = request.url();

            // A caller-supplied timestamp is reused for encryption and signing; otherwise the
            // current Unix time in whole seconds is used.
            String timestamp = url.queryParameter("timestamp");
            if (timestamp == null) {
                timestamp = String.valueOf(System.currentTimeMillis() / 1000);
            }
            Map<String, String> signMap = new TreeMap<>(
                    new Comparator<String>() {
                        @Override
                        public int compare(String lhs, String rhs) {
                            return lhs.compareTo(rhs);
                        }
                    });
            // Each segment gets a leading slash: segments "a" and "b" give "/a/b". This runs before
            // "/v2" is added, so CalSignature never sees that prefix.
            String path = "";
            for (String segment : url.pathSegments()) {
                path += "/" + segment;
            }
            HttpUrl.Builder builder = url.newBuilder();
            for (int i = 0; i < url.querySize(); i++) {
                // timestamp reaches CalSignature as its own argument and is left out of the signed
                // map.
                if (!url.queryParameterName(i).equals("timestamp")) {
                    String key = url.queryParameterName(i);
                    // Query values here are already decoded, while form values below stay encoded;
                    // an encrypted password replaces the plain one in both the URL and signMap, so
                    // the signed value is the one sent.
                    if (!key.equals("password") && !key.equals("newPassword") && !key.equals("oldPassword")) {
                        signMap.put(key, url.queryParameterValue(i));
                    } else {
                        String encryptedPassword = PasswordEncrypt(url.queryParameterValue(i), timestamp);
                        builder.setQueryParameter(key, encryptedPassword);
                        signMap.put(key, encryptedPassword);
                    }
                }
            }
            // Form parameters are added after query ones, so a form key that repeats a query key
            // overwrites it in signMap.
            if (formParams != null) {
                for (String key : formParams.keySet()) {
                    if (!key.equals("password") && !key.equals("newPassword") && !key.equals("oldPassword")) {
                        signMap.put(key, formParams.get(key));
                    } else {
                        String encryptedPassword = PasswordEncrypt(formParams.get(key), timestamp);
                        formParams.put(key, encryptedPassword);
                        signMap.put(key, encryptedPassword);
                    }
                }
            }
            // version and app are signed here before they are set on the URL below;
            // setQueryParameter replaces any values the caller sent under those names.
            signMap.put("version", version);
            signMap.put("app", "1");
            String signature = CalSignature(path, signMap, timestamp);
            // Uses the original encoded path: /users/5/files becomes /v2/users/5/files.
            builder.encodedPath("/v2" + url.encodedPath()).addQueryParameter("signature", signature);
            // Added only when generated here, so a caller's timestamp is not sent twice.
            if (url.queryParameter("timestamp") == null) {
                builder.addQueryParameter("timestamp", timestamp);
            }
            builder.setQueryParameter("version", version);
            builder.setQueryParameter("app", "1");
            HttpUrl modifiedUrl = builder.build();

            Request.Builder requestBuilder = request.newBuilder()
                    .url(modifiedUrl);
            // The body is replaced only when a non-empty form body was parsed; toRequestBody
            // writes the TreeMap in key order, so the sent form is key-sorted and carries
            // encrypted passwords.
            if (formParams != null) {
                requestBuilder.method(request.method(), toRequestBody(formParams));
            }
            Request newRequest = requestBuilder.build();
            return chain.proceed(newRequest);
        }
    }
}
