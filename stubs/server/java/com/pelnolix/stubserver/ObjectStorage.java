/*
 * Stand-in backend server: the object storage that the Aliyun OSS SDK talks to (OssUploader puts,
 * DownloadService gets). The SDK sends an IP endpoint a Host header that the app never sets, so the
 * endpoint it gets is a host name, which the SDK treats as the bucket's own domain (CNAME): the
 * path is just /key, and the bucket is the one whose /bucket/key the request's signature covers.
 * Requests are checked against the temporary credentials that the API handed out (OSS header
 * signature, HMAC-SHA1, plus the security token). Object URLs that the API hands out are
 * path-style, /bucket/key; the public bucket is readable by anyone.
 */
package com.pelnolix.stubserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps objects in memory only and serves just PUT, GET and HEAD of single objects, unlike real
 * OSS, which also lists buckets and deletes, copies and uploads objects in multipart parts.
 */
final class ObjectStorage {
    /** Cloud files and verification photos. */
    static final String PRIVATE_BUCKET = "pelnolix-files";
    /** Portraits and pictures of bulletins and goods, shown by URL. */
    static final String PUBLIC_BUCKET = "pelnolix-public";
    static final long CREDENTIAL_LIFETIME = 3600 * 1000;

    static final class StoredObject {
        final byte[] data;
        final String contentType;
        final long modified = System.currentTimeMillis();

        StoredObject(byte[] data, String contentType) {
            this.data = data;
            this.contentType = contentType;
        }

        String etag() {
            return "\"" + StubServer.hex(StubServer.digest("MD5", data)).toUpperCase() + "\"";
        }
    }

    static final class Credential {
        final String secret = Store.randomHex(20);
        final String securityToken = Store.randomHex(32);
        final long expiry = System.currentTimeMillis() + CREDENTIAL_LIFETIME;
    }

    private final Store store;
    private final Map<String, StoredObject> objects = new ConcurrentHashMap<>();
    private final Map<String, Credential> credentials = new ConcurrentHashMap<>();

    ObjectStorage(Store store) {
        this.store = store;
        // The seed's pictures: one solid colour each, as plain placeholders.
        for (com.google.gson.JsonElement e : store.seedList("images")) {
            com.google.gson.JsonObject image = e.getAsJsonObject();
            java.awt.image.BufferedImage png = new java.awt.image.BufferedImage(240, 120, java.awt.image.BufferedImage.TYPE_INT_RGB);
            int rgb = Integer.parseInt(Store.str(image, "color").substring(1), 16);
            for (int y = 0; y < png.getHeight(); y++) for (int x = 0; x < png.getWidth(); x++) png.setRGB(x, y, rgb);
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            try {
                javax.imageio.ImageIO.write(png, "png", out);
            } catch (IOException ex) {
                throw new IllegalStateException(ex);
            }
            put(PUBLIC_BUCKET, "seed/" + Store.str(image, "name") + ".png", out.toByteArray(), "image/png");
        }
    }

    static String bucketFor(int fileTypeId) {
        return fileTypeId == 1 || fileTypeId == 6 ? PUBLIC_BUCKET : PRIVATE_BUCKET;
    }

    /** The endpoint that the SDK is given: a host name (see above). */
    String endpoint() {
        return store.base.replace("://127.0.0.1:", "://localhost:");
    }

    String url(String bucket, String key) {
        return store.base + "/" + bucket + "/" + key;
    }

    /** Temporary credentials: the OSSCredential the app reads. */
    Object issueCredential() {
        String keyId = "STS." + Store.randomHex(8);
        Credential c = new Credential();
        credentials.put(keyId, c);
        return StubServer.obj("AccessKeyId", keyId, "AccessKeySecret", c.secret, "SecurityToken", c.securityToken,
                "Expiration", StubServer.date(c.expiry));
    }

    StoredObject get(String bucket, String key) {
        return objects.get(bucket + "/" + key);
    }

    void put(String bucket, String key, byte[] data, String contentType) {
        objects.put(bucket + "/" + key, new StoredObject(data, contentType));
    }

    StoredObject remove(String bucket, String key) {
        return objects.remove(bucket + "/" + key);
    }

    void serve(HttpExchange exchange) throws IOException {
        String path = StubServer.decode(exchange.getRequestURI().getRawPath().replace("+", "%2B"));
        String method = exchange.getRequestMethod();
        int slash = path.indexOf('/', 1);
        String bucket = slash < 0 ? path.substring(1) : path.substring(1, slash);
        String key = slash < 0 ? "" : path.substring(slash + 1);
        byte[] body = StubServer.readAll(exchange.getRequestBody());
        boolean pathStyle = bucket.equals(PRIVATE_BUCKET) || bucket.equals(PUBLIC_BUCKET);
        if (!pathStyle) key = path.substring(1);
        boolean publicRead = pathStyle && bucket.equals(PUBLIC_BUCKET) && (method.equals("GET") || method.equals("HEAD"));
        if (!publicRead) {
            String denied = null;
            for (String b : pathStyle ? new String[]{bucket} : new String[]{PRIVATE_BUCKET, PUBLIC_BUCKET}) {
                denied = checkAuthorization(exchange, method, b, key);
                bucket = b;
                if (denied == null) break;
            }
            if (denied != null) {
                error(exchange, 403, "AccessDenied", denied);
                return;
            }
        }
        Headers out = exchange.getResponseHeaders();
        out.set("x-oss-request-id", Store.randomHex(12));
        // A Content-MD5 header is never checked against the body here, unlike OSS, which rejects a
        // mismatching upload with InvalidDigest.
        if (method.equals("PUT") && !key.isEmpty()) {
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            put(bucket, key, body, type == null ? "application/octet-stream" : type);
            out.set("ETag", get(bucket, key).etag());
            StubServer.LOG.info("stored " + bucket + "/" + key + " (" + body.length + " bytes)");
            exchange.sendResponseHeaders(200, -1);
        } else if (method.equals("GET") || method.equals("HEAD")) {
            StoredObject o = get(bucket, key);
            if (o == null) {
                error(exchange, 404, "NoSuchKey", "no object " + key);
                return;
            }
            out.set("Content-Type", o.contentType);
            out.set("ETag", o.etag());
            out.set("Last-Modified", java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME.format(
                    java.time.ZonedDateTime.ofInstant(java.time.Instant.ofEpochMilli(o.modified), java.time.ZoneOffset.UTC)));
            if (method.equals("HEAD")) {
                out.set("Content-Length", String.valueOf(o.data.length));
                exchange.sendResponseHeaders(200, -1);
            } else {
                exchange.sendResponseHeaders(200, o.data.length);
                try (OutputStream os = exchange.getResponseBody()) {
                    os.write(o.data);
                }
            }
        } else {
            error(exchange, 405, "MethodNotAllowed", method + " is not served");
        }
        exchange.close();
    }

    /**
     * The OSS header signature: "OSS keyId:" + base64(HMAC-SHA1(secret, verb \n md5 \n type \n
     * date \n x-oss-headers /bucket/key)), with the credential's security token. Null when it holds.
     */
    private String checkAuthorization(HttpExchange exchange, String method, String bucket, String key) {
        Headers h = exchange.getRequestHeaders();
        String auth = h.getFirst("Authorization");
        if (auth == null || !auth.startsWith("OSS ") || auth.indexOf(':') < 0) return "no signature";
        String keyId = auth.substring(4, auth.lastIndexOf(':'));
        Credential c = credentials.get(keyId);
        if (c == null || c.expiry < System.currentTimeMillis()) return "unknown or expired access key";
        if (!c.securityToken.equals(h.getFirst("x-oss-security-token"))) return "bad security token";
        Map<String, String> ossHeaders = new TreeMap<>();
        for (Map.Entry<String, java.util.List<String>> e : h.entrySet()) {
            String name = e.getKey().toLowerCase();
            if (name.startsWith("x-oss-")) ossHeaders.put(name, e.getValue().get(0).trim());
        }
        // The Date header only enters the signed string and its age is never checked, unlike OSS,
        // which refuses requests whose time is more than 15 minutes off the server's with
        // RequestTimeTooSkewed.
        StringBuilder s = new StringBuilder(method).append('\n')
                .append(nullToEmpty(h.getFirst("Content-MD5"))).append('\n')
                .append(nullToEmpty(h.getFirst("Content-Type"))).append('\n')
                .append(nullToEmpty(h.getFirst("Date"))).append('\n');
        for (Map.Entry<String, String> e : ossHeaders.entrySet()) s.append(e.getKey()).append(':').append(e.getValue()).append('\n');
        // The query string is never added to the signed resource, unlike OSS, which appends
        // subresources such as ?acl to /bucket/key before signing.
        s.append('/').append(bucket).append('/').append(key);
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(c.secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            String expected = Base64.getEncoder().encodeToString(mac.doFinal(s.toString().getBytes(StandardCharsets.UTF_8)));
            return expected.equals(auth.substring(auth.lastIndexOf(':') + 1)) ? null : "signature does not match";
        } catch (Exception e) {
            return "signature does not match";
        }
    }

    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    private static void error(HttpExchange exchange, int status, String code, String message) throws IOException {
        byte[] xml = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>" + message
                + "</Message><RequestId>" + Store.randomHex(12) + "</RequestId><HostId>stand-in</HostId></Error>")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/xml");
        exchange.sendResponseHeaders(status, xml.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(xml);
        }
    }
}
