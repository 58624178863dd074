/*
 * Stand-in backend server: the in-memory data. It starts from seed.json (what the app can't create
 * itself: print shops with prices, printing specifications, documents for sale, universities,
 * banner ads, the current app version) and holds everything the app creates.
 */
package com.pelnolix.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static com.pelnolix.stubserver.StubServer.ApiError;

final class Store {
    /** A token lives this long after the login that made it. */
    static final long TOKEN_LIFETIME = 30L * 24 * 3600 * 1000;
    static final SecureRandom RANDOM = new SecureRandom();

    final String base;
    final JsonObject seed;
    private int nextId = 1000;

    final Map<String, User> users = new LinkedHashMap<>();
    /** telephone + "/" + purpose → {code, expiry millis}. */
    final Map<String, String[]> smsCodes = new LinkedHashMap<>();
    final Map<String, JsonObject> retailers = new LinkedHashMap<>();
    final Map<String, JsonObject> copies = new LinkedHashMap<>();
    final List<JsonObject> printOrders = new ArrayList<>();
    final List<JsonObject> goods = new ArrayList<>();
    final List<JsonObject> goodOrders = new ArrayList<>();
    final List<JsonObject> comments = new ArrayList<>();
    final List<JsonObject> bulletins = new ArrayList<>();
    final List<JsonObject> bulletinReplies = new ArrayList<>();
    final List<JsonObject> rewards = new ArrayList<>();
    final List<JsonObject> rewardReplies = new ArrayList<>();
    final List<JsonObject> reports = new ArrayList<>();
    /** Stored contents by bucket + "/" + md5: {fileId, md5, bucket, key, size, pages}. */
    final Map<String, JsonObject> blobs = new LinkedHashMap<>();
    /** QR login codes shown by the web page → the user who confirmed them. */
    final Map<String, String> qrLogins = new LinkedHashMap<>();

    private Store(String base, JsonObject seed) {
        this.base = base;
        this.seed = seed;
        for (JsonElement e : seed.getAsJsonArray("retailers")) {
            JsonObject r = e.getAsJsonObject();
            retailers.put(r.get("retailerId").getAsString(), r);
        }
        for (JsonElement e : seed.getAsJsonArray("copies")) {
            JsonObject c = e.getAsJsonObject();
            copies.put(c.get("copyId").getAsString(), c);
        }
        // Accounts that own the seed's bulletins and rewards; they have no password to log in with.
        for (JsonElement e : seed.getAsJsonArray("users")) {
            JsonObject o = e.getAsJsonObject();
            User u = new User(o.remove("userId").getAsString());
            u.telephone = o.get("telephone").getAsString();
            for (Map.Entry<String, JsonElement> f : o.entrySet()) u.info.add(f.getKey(), f.getValue());
            users.put(u.id, u);
        }
        for (JsonElement e : seed.getAsJsonArray("bulletins")) bulletins.add(e.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("rewards")) rewards.add(e.getAsJsonObject());
    }

    static Store load(String base) {
        try (java.io.InputStream in = Store.class.getResourceAsStream("/stubserver/seed.json")) {
            String text = new String(StubServer.readAll(in), StandardCharsets.UTF_8).replace("${base}", base);
            return new Store(base, JsonParser.parseString(text).getAsJsonObject());
        } catch (Exception e) {
            throw new IllegalStateException("seed.json", e);
        }
    }

    int newId() {
        return ++nextId;
    }

    static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return StubServer.hex(b);
    }

    JsonArray seedList(String name) {
        return seed.getAsJsonArray(name);
    }

    // ---- users and tokens ----------------------------------------------------------------

    static final class User {
        final String id;
        String telephone;
        /** What the app sends as a password: the SHA-256 hex of what the user typed. */
        String password = "";
        /** The UserInfo the app reads; balances and counts are filled in when it is sent. */
        final JsonObject info = new JsonObject();
        int balanceInCent;
        int temporaryBalanceInCent;
        int freePrintingPages;
        int exp;
        int signInDays;
        String lastSignInDay;
        String token;
        long tokenExpiry;
        /** VerificationInfo once submitted; verifiedTime set once the photo checked out. */
        JsonObject verification;
        final List<JsonObject> addresses = new ArrayList<>();
        final List<JsonObject> journals = new ArrayList<>();
        /** The user's cloud files (File), and the ids of those in the trash. */
        final List<JsonObject> files = new ArrayList<>();
        final java.util.Set<Integer> trash = new java.util.HashSet<>();
        /** Every upload the user recorded, as File, by fileTypeId + "/" + md5. */
        final Map<String, JsonObject> uploads = new LinkedHashMap<>();

        User(String id) {
            this.id = id;
        }

        String name() {
            JsonElement n = info.get("nickname");
            return n == null || n.isJsonNull() ? telephone : n.getAsString();
        }

        String portrait() {
            JsonElement p = info.get("portraitPicture");
            return p == null || p.isJsonNull() ? null : p.getAsString();
        }

        String universityName() {
            JsonElement u = info.get("universityName");
            return u == null || u.isJsonNull() ? null : u.getAsString();
        }

        boolean verified() {
            return verification != null && verification.has("verifiedTime");
        }
    }

    User userByPhone(String telephone) {
        for (User u : users.values()) if (telephone.equals(u.telephone)) return u;
        return null;
    }

    User newUser(String telephone) {
        User u = new User(String.valueOf(newId()));
        u.telephone = telephone;
        u.info.addProperty("nickname", "user" + telephone.substring(Math.max(0, telephone.length() - 4)));
        u.info.addProperty("telephone", telephone);
        u.info.addProperty("gender", 0);
        u.info.addProperty("vip", 1);
        users.put(u.id, u);
        return u;
    }

    /** A new token for the user; the one before it goes stale at once. */
    String issueToken(User u) {
        u.token = randomHex(16);
        u.tokenExpiry = System.currentTimeMillis() + TOKEN_LIFETIME;
        return u.token;
    }

    /**
     * The user whose current token this is, and who is the userId named, when one is. A token that
     * was replaced, has expired or belongs to nobody gets code 270, the forced logout.
     */
    User authenticate(String userId, String token) {
        User found = null;
        if (token != null && !token.isEmpty()) {
            for (User u : users.values()) {
                if (token.equals(u.token) && u.tokenExpiry > System.currentTimeMillis()) found = u;
            }
        }
        if (found == null || (userId != null && !userId.equals(found.id))) {
            throw new ApiError(401, 270, "login expired, please log in again");
        }
        return found;
    }

    User user(String id) {
        User u = users.get(id);
        if (u == null) throw StubServer.notFound("user");
        return u;
    }

    /** The UserId that login hands back. */
    JsonObject userId(User u) {
        boolean student = u.verified() && isStudent(u.verification);
        return StubServer.obj("userId", u.id, "token", u.token, "hasPassword", !u.password.isEmpty(),
                "hasTelephone", u.telephone != null, "isRealName", u.verified(), "isAlumnus", u.verified(),
                "isStudent", student, "userUniversityName", u.universityName());
    }

    private static boolean isStudent(JsonObject verification) {
        String entrance = verification.has("entranceTime") ? verification.get("entranceTime").getAsString() : "";
        int year = entrance.length() >= 4 && entrance.substring(0, 4).matches("\\d{4}")
                ? Integer.parseInt(entrance.substring(0, 4)) : 0;
        return year + 4 > java.time.Year.now().getValue();
    }

    /** Adds a line to the user's journal; amounts are signed (an expense is negative). */
    void journal(User u, String source, int incomeInCent, int temporaryIncomeInCent, String orderId, int orderType) {
        u.balanceInCent += incomeInCent;
        u.temporaryBalanceInCent += temporaryIncomeInCent;
        u.journals.add(0, StubServer.obj("userAccountJournalId", newId(), "userId", u.id, "time", StubServer.now(),
                "sourceName", source, "incomeInCent", incomeInCent, "temporaryIncomeInCent", temporaryIncomeInCent,
                "orderId", orderId, "orderType", orderType, "unit", 0));
    }

    // ---- helpers for lists ---------------------------------------------------------------

    /** One page of a list: 10 a page, page numbers from 0. */
    static <T> List<T> page(List<T> all, int pageNumber) {
        int from = Math.min(all.size(), pageNumber * 10);
        return new ArrayList<>(all.subList(from, Math.min(all.size(), from + 10)));
    }

    static JsonObject find(List<JsonObject> list, String key, String value) {
        for (JsonObject o : list) if (o.has(key) && o.get(key).getAsString().equals(value)) return o;
        return null;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static int num(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsInt();
    }

    static boolean flag(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && !e.isJsonNull() && e.getAsBoolean();
    }

    /** Distance in km between two points (haversine). */
    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
