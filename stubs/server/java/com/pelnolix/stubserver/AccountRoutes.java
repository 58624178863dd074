/*
 * Stand-in backend server: accounts (sign-up, log-in, SMS check codes, passwords, telephone),
 * profile and verification, addresses, balance and journals, daily sign-in, banner ads, QR
 * log-in, share info, feedback, location descriptions and the app version.
 */
package com.pelnolix.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static com.pelnolix.stubserver.StubServer.ApiError;
import static com.pelnolix.stubserver.StubServer.bad;
import static com.pelnolix.stubserver.StubServer.notFound;
import static com.pelnolix.stubserver.StubServer.obj;
import static com.pelnolix.stubserver.Store.num;
import static com.pelnolix.stubserver.Store.str;

final class AccountRoutes {
    /** A check code is good for this long. */
    static final long CODE_LIFETIME = 10 * 60 * 1000;
    /** Profile fields that updateUserInfo may change ("nickName" is how the edit screen names it). */
    static final String[] PROFILE_FIELDS = {"nickname", "realName", "description", "dormitory", "gender",
            "entranceTime", "schoolName", "universityId", "alipayAccount", "alipayName"};

    private final Store store;
    /** advertisementOrderId + "/" + action → how often it happened. */
    private final Map<String, Integer> adActions = new java.util.HashMap<>();

    AccountRoutes(StubServer server) {
        store = server.store;
        server.on("POST", "check-codes", this::sendCode);
        server.on("POST", "users", this::register);
        server.on("POST", "sessions", this::login);
        server.on("PUT", "passwords", this::resetPassword);
        server.on("GET", "users/{userId}", c -> userInfo(c.user()));
        server.on("PUT", "users/{userId}", this::updateUserInfo);
        server.on("PUT", "users/{userId}/telephone", this::updateTelephone);
        server.on("PUT", "users/{userId}/password", this::updatePassword);
        server.on("POST", "users/{userId}/qr-logins", this::confirmQrLogin);
        server.on("GET", "universities", c -> store.seedList("universities"));
        server.on("GET", "users/{userId}/verification", this::getVerification);
        server.on("POST", "users/{userId}/verification", this::submitVerification);
        server.on("GET", "versions/latest", this::checkVersion);
        server.on("GET", "users/{userId}/location", this::location);
        server.on("GET", "users/{userId}/share", this::share);
        server.on("POST", "users/{userId}/reports", this::report);
        server.on("GET", "users/{userId}/addresses/default", this::defaultAddress);
        server.on("GET", "users/{userId}/addresses", this::addresses);
        server.on("POST", "users/{userId}/addresses", this::createAddress);
        server.on("PUT", "users/{userId}/addresses/{addressId}", this::updateAddress);
        server.on("DELETE", "users/{userId}/addresses/{addressId}", this::deleteAddress);
        server.on("GET", "users/{userId}/balance", this::balance);
        server.on("GET", "users/{userId}/journals", this::journals);
        server.on("POST", "users/{userId}/attendances", this::signIn);
        server.on("GET", "users/{userId}/banner-advertisements", c -> {
            c.optUser();
            return store.seedList("advertisements");
        });
        server.on("GET", "users/{userId}/home-advertisement", c -> {
            c.optUser();
            JsonArray ads = store.seedList("advertisements");
            return ads.get((int) (System.currentTimeMillis() / 60000 % ads.size()));
        });
        server.on("POST", "users/{userId}/advertisement-orders/{adOrderId}/actions", this::adAction);
    }

    // ---- check codes, sign-up, log-in ----------------------------------------------------

    private Object sendCode(StubServer.Call c) {
        String telephone = c.str("telephone");
        String purpose = c.str("purpose");
        if (!telephone.matches("1\\d{10}")) throw bad("not a mobile number");
        boolean known = store.userByPhone(telephone) != null;
        if (purpose.equals("signup") || purpose.equals("resetTelephone")) {
            if (known) throw new ApiError(400, 215, "this telephone is already registered");
        } else if (purpose.equals("resetPwd")) {
            if (!known) throw new ApiError(400, 220, "no account has this telephone");
        } else {
            throw bad("unknown purpose " + purpose);
        }
        String[] last = store.smsCodes.get(telephone + "/" + purpose);
        if (last != null && Long.parseLong(last[1]) - CODE_LIFETIME + 60 * 1000 > System.currentTimeMillis()) {
            throw new ApiError(400, 217, "a code was sent less than a minute ago");
        }
        String code = String.format("%06d", Store.RANDOM.nextInt(1000000));
        store.smsCodes.put(telephone + "/" + purpose,
                new String[]{code, String.valueOf(System.currentTimeMillis() + CODE_LIFETIME)});
        // The SMS gateway can't be had: the code is written here instead of being sent.
        StubServer.LOG.info("SMS to " + telephone + " (" + purpose + "): check code " + code);
        return "{\"sent\":true}";
    }

    /** Checks and uses up a check code. */
    private void useCode(String telephone, String purpose, String code) {
        String[] sent = store.smsCodes.get(telephone + "/" + purpose);
        if (sent == null || !sent[0].equals(code) || Long.parseLong(sent[1]) < System.currentTimeMillis()) {
            throw new ApiError(400, 212, "wrong or expired check code");
        }
        store.smsCodes.remove(telephone + "/" + purpose);
    }

    private Object register(StubServer.Call c) {
        String telephone = c.str("telephone");
        String password = c.password("password");
        if (!password.matches("[0-9a-f]{64}")) throw bad("password must be a SHA-256 hash");
        if (store.userByPhone(telephone) != null) throw new ApiError(400, 215, "this telephone is already registered");
        useCode(telephone, "signup", c.str("checkCode"));
        Store.User u = store.newUser(telephone);
        u.password = password;
        u.freePrintingPages = store.seed.get("newUserFreePages").getAsInt();
        return userInfo(u);
    }

    private Object login(StubServer.Call c) {
        Store.User u = store.userByPhone(c.str("telephone"));
        String password = c.password("password");
        if (u == null || u.password.isEmpty() || !u.password.equals(password)) {
            throw new ApiError(400, 220, "wrong telephone or password");
        }
        store.issueToken(u);
        return store.userId(u);
    }

    private Object resetPassword(StubServer.Call c) {
        String telephone = c.str("telephone");
        String password = c.password("password");
        if (!password.matches("[0-9a-f]{64}")) throw bad("password must be a SHA-256 hash");
        Store.User u = store.userByPhone(telephone);
        if (u == null) throw new ApiError(400, 220, "no account has this telephone");
        useCode(telephone, "resetPwd", c.str("checkCode"));
        u.password = password;
        u.token = null;
        return "{\"reset\":true}";
    }

    private Object updatePassword(StubServer.Call c) {
        Store.User u = c.user();
        String old = c.password("oldPassword");
        String password = c.password("newPassword");
        if (!password.matches("[0-9a-f]{64}")) throw bad("password must be a SHA-256 hash");
        if (!u.password.isEmpty() && !u.password.equals(old)) throw new ApiError(400, 220, "wrong password");
        u.password = password;
        return "{\"updated\":true}";
    }

    private Object updateTelephone(StubServer.Call c) {
        Store.User u = c.user();
        String telephone = c.str("telephone");
        Store.User other = store.userByPhone(telephone);
        if (other != null && other != u) throw new ApiError(400, 215, "this telephone is already registered");
        useCode(telephone, "resetTelephone", c.str("checkCode"));
        u.telephone = telephone;
        u.info.addProperty("telephone", telephone);
        return "{\"updated\":true}";
    }

    private Object confirmQrLogin(StubServer.Call c) {
        Store.User u = c.user();
        String code = c.str("code");
        if (store.qrLogins.containsKey(code)) throw new ApiError(400, 250, "this QR code was used already");
        store.qrLogins.put(code, u.id);
        StubServer.LOG.info("QR log-in " + code + " confirmed by user " + u.id);
        return "{\"confirmed\":true}";
    }

    // ---- profile and verification --------------------------------------------------------

    private JsonObject userInfo(Store.User u) {
        JsonObject info = u.info.deepCopy();
        info.addProperty("userTotalBalanceInCent", u.balanceInCent + u.temporaryBalanceInCent);
        int orders = 0;
        for (JsonObject o : store.printOrders) if (u.id.equals(str(o, "userId"))) orders++;
        for (JsonObject o : store.goodOrders) if (u.id.equals(str(o, "buyerId"))) orders++;
        info.addProperty("userTotalOrderCount", orders);
        return info;
    }

    private Object updateUserInfo(StubServer.Call c) {
        Store.User u = c.user();
        JsonElement fields = c.json("fields");
        if (!fields.isJsonObject()) throw bad("fields must be an object");
        for (Map.Entry<String, JsonElement> e : fields.getAsJsonObject().entrySet()) {
            String key = e.getKey().equals("nickName") ? "nickname" : e.getKey();
            if (!java.util.Arrays.asList(PROFILE_FIELDS).contains(key)) throw bad("can't change " + e.getKey());
            u.info.add(key, e.getValue());
            if (key.equals("universityId")) {
                JsonObject university = university(e.getValue().getAsInt());
                u.info.addProperty("universityName", str(university, "universityName"));
            }
        }
        return userInfo(u);
    }

    private JsonObject university(int id) {
        for (JsonElement e : store.seedList("universities")) {
            if (num(e.getAsJsonObject(), "universityId") == id) return e.getAsJsonObject();
        }
        throw notFound("university");
    }

    private Object getVerification(StubServer.Call c) {
        Store.User u = c.user();
        return u.verification == null ? new JsonObject() : u.verification;
    }

    /**
     * The form (realName, university, school, entranceTime, photoPath = MD5 of the photo) is
     * verified once the photo it names was uploaded by this user.
     */
    private Object submitVerification(StubServer.Call c) {
        Store.User u = c.user();
        JsonObject form = c.json("fields").getAsJsonObject();
        String realName = str(form, "realName");
        if (realName == null || realName.isEmpty()) throw bad("missing realName");
        String university = str(form, "university") != null ? str(form, "university") : str(form, "universityName");
        JsonObject v = obj("realName", realName, "universityName", university,
                "entranceTime", str(form, "entranceTime"), "idNumber", str(form, "idNumber"));
        String photo = str(form, "photoPath");
        if (photo != null) {
            JsonObject upload = u.uploads.get("7/" + photo.toLowerCase());
            if (upload == null) throw bad("the verification photo was not uploaded");
            v.addProperty("idPicture", str(upload, "fileId"));
        }
        for (JsonElement e : store.seedList("universities")) {
            if (str(e.getAsJsonObject(), "universityName").equals(university)) {
                v.addProperty("universityId", num(e.getAsJsonObject(), "universityId"));
            }
        }
        if (photo != null && v.has("universityId")) v.addProperty("verifiedTime", StubServer.now());
        u.verification = v;
        u.info.addProperty("realName", realName);
        if (str(form, "school") != null) u.info.addProperty("schoolName", str(form, "school"));
        if (v.has("universityId")) {
            u.info.addProperty("universityId", num(v, "universityId"));
            u.info.addProperty("universityName", university);
        }
        if (str(form, "entranceTime") != null) u.info.addProperty("entranceTime", str(form, "entranceTime"));
        return StubServer.GSON.toJson(v);
    }

    private Object checkVersion(StubServer.Call c) {
        JsonObject latest = store.seed.getAsJsonObject("version").deepCopy();
        String current = c.opt("currentVersion");
        latest.addProperty("isLatestVersion", current != null && compareVersions(current, str(latest, "version")) >= 0);
        return latest;
    }

    static int compareVersions(String a, String b) {
        String[] x = a.replaceAll("[^0-9.]", "").split("\\."), y = b.replaceAll("[^0-9.]", "").split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length && !x[i].isEmpty() ? Integer.parseInt(x[i]) : 0;
            int q = i < y.length && !y[i].isEmpty() ? Integer.parseInt(y[i]) : 0;
            if (p != q) return Integer.compare(p, q);
        }
        return 0;
    }

    /** The campus nearest to the point names the place. */
    private Object location(StubServer.Call c) {
        c.optUser();
        double lat = c.real("latitude"), lon = c.real("longitude");
        JsonObject nearest = null;
        double best = Double.MAX_VALUE;
        for (JsonElement e : store.seedList("universities")) {
            JsonObject u = e.getAsJsonObject();
            double d = Store.distance(lat, lon, u.get("latitude").getAsDouble(), u.get("longitude").getAsDouble());
            if (d < best) {
                best = d;
                nearest = u;
            }
        }
        JsonObject l = obj("province", str(nearest, "province"), "city", str(nearest, "city"),
                "district", str(nearest, "district"), "universityId", num(nearest, "universityId"),
                "universityName", str(nearest, "universityName"));
        l.addProperty("description", best < 2 ? str(nearest, "universityName")
                : str(nearest, "city") + str(nearest, "district") + String.format(" (%.1f km to %s)", best, str(nearest, "universityName")));
        return l;
    }

    private Object share(StubServer.Call c) {
        Store.User u = c.user();
        JsonObject share = store.seed.getAsJsonObject("share").deepCopy();
        share.addProperty("webpageUrl", str(share, "webpageUrl") + u.id);
        return share;
    }

    private Object report(StubServer.Call c) {
        Store.User u = c.user();
        JsonObject r = c.json("report").getAsJsonObject();
        if (str(r, "title") == null || str(r, "title").isEmpty() || str(r, "description") == null) {
            throw bad("a report needs a title and a description");
        }
        JsonObject report = obj("reportId", store.newId(), "reporterId", Integer.parseInt(u.id),
                "reportedTime", StubServer.now(), "type", num(r, "type"), "title", str(r, "title"),
                "description", str(r, "description"), "status", 0);
        store.reports.add(report);
        StubServer.LOG.info("feedback from " + u.id + ": " + str(r, "title"));
        return report;
    }

    // ---- addresses -----------------------------------------------------------------------

    private JsonObject address(Store.User u, String id) {
        JsonObject a = Store.find(u.addresses, "addressId", id);
        if (a == null) throw notFound("address");
        return a;
    }

    private Object defaultAddress(StubServer.Call c) {
        Store.User u = c.user();
        JsonObject a = Store.find(u.addresses, "isDefault", "true");
        // No default address: 200 with a JSON null body, which PrintOrder2Activity skips.
        return a == null ? com.google.gson.JsonNull.INSTANCE : a;
    }

    /** With delivererId, each address says whether that shop delivers to it. */
    private Object addresses(StubServer.Call c) {
        Store.User u = c.user();
        String delivererId = c.opt("delivererId");
        JsonObject retailer = delivererId == null || delivererId.isEmpty() ? null : store.retailers.get(delivererId);
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject a : u.addresses) {
            JsonObject copy = a.deepCopy();
            copy.addProperty("isInRange", retailer == null || OrderRoutes.inRange(retailer, a));
            list.add(copy);
        }
        return list;
    }

    private static final String[] ADDRESS_FIELDS = {"receiverName", "receiverTelephone", "receiverAddress",
            "receiverLocation", "latitude", "longitude", "isDefault"};

    private void applyAddress(Store.User u, JsonObject a, JsonObject fields) {
        for (String key : ADDRESS_FIELDS) if (fields.has(key)) a.add(key, fields.get(key));
        for (String key : new String[]{"receiverName", "receiverTelephone", "receiverAddress"}) {
            if (str(a, key) == null || str(a, key).isEmpty()) throw bad("missing " + key);
        }
        if (Store.flag(a, "isDefault") || u.addresses.isEmpty() || u.addresses.size() == 1 && u.addresses.contains(a)) {
            for (JsonObject other : u.addresses) other.addProperty("isDefault", false);
            a.addProperty("isDefault", true);
        }
    }

    private Object createAddress(StubServer.Call c) {
        Store.User u = c.user();
        JsonObject a = obj("addressId", store.newId(), "isDefault", false, "isInRange", true);
        applyAddress(u, a, c.json("fields").getAsJsonObject());
        u.addresses.add(a);
        return a;
    }

    private Object updateAddress(StubServer.Call c) {
        Store.User u = c.user();
        JsonObject a = address(u, c.str("addressId"));
        applyAddress(u, a, c.json("modifiedFields").getAsJsonObject());
        return a;
    }

    private Object deleteAddress(StubServer.Call c) {
        Store.User u = c.user();
        JsonObject a = address(u, c.str("addressId"));
        u.addresses.remove(a);
        if (Store.flag(a, "isDefault") && !u.addresses.isEmpty()) u.addresses.get(0).addProperty("isDefault", true);
        return "{\"deleted\":true}";
    }

    // ---- balance, journals, sign-in, ads -------------------------------------------------

    private Object balance(StubServer.Call c) {
        Store.User u = c.user();
        return obj("userId", u.id, "balanceInCent", u.balanceInCent, "temporaryBalanceInCent", u.temporaryBalanceInCent,
                "freePrintingPages", u.freePrintingPages, "exp", u.exp,
                "consecutiveAttendanceDays", u.signInDays, "isAttendedToday", today().equals(u.lastSignInDay));
    }

    /** journalType 0 every line, 1 income, -1 expense. */
    private Object journals(StubServer.Call c) {
        Store.User u = c.user();
        int type = c.num("journalType", 0);
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject j : u.journals) {
            int amount = num(j, "incomeInCent") + num(j, "temporaryIncomeInCent");
            if (type == 0 || type > 0 && amount > 0 || type < 0 && amount < 0) list.add(j);
        }
        return Store.page(list, c.page());
    }

    static String today() {
        return LocalDate.now(ZoneId.of("Asia/Shanghai")).toString();
    }

    /**
     * Once a day: the n-th day in a row (counted in rounds of five) brings n times the seed's daily
     * reward into the temporary balance. A second sign-in the same day brings nothing.
     */
    private Object signIn(StubServer.Call c) {
        Store.User u = c.user();
        int reward = 0;
        if (!today().equals(u.lastSignInDay)) {
            boolean consecutive = LocalDate.now(ZoneId.of("Asia/Shanghai")).minusDays(1).toString().equals(u.lastSignInDay);
            u.signInDays = consecutive ? u.signInDays % 5 + 1 : 1;
            u.lastSignInDay = today();
            reward = u.signInDays * store.seed.get("signInRewardInCent").getAsInt();
            u.exp += 1;
            store.journal(u, "daily sign-in", 0, reward, null, 0);
        }
        return obj("incomeInCent", 0, "temporaryIncomeInCent", reward, "balanceInCent", u.balanceInCent,
                "temporaryBalanceInCent", u.temporaryBalanceInCent, "consecutiveSignInDays", u.signInDays);
    }

    private Object adAction(StubServer.Call c) {
        c.optUser();
        String id = c.str("adOrderId");
        String action = c.str("action");
        for (JsonElement e : store.seedList("advertisements")) {
            JsonObject ad = e.getAsJsonObject();
            if (id.equals(str(ad, "advertisementOrderId"))) {
                int count = adActions.merge(id + "/" + action, 1, Integer::sum);
                return obj(action + "Count", count).toString();
            }
        }
        throw notFound("advertisement");
    }
}
