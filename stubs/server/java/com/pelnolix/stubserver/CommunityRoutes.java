/*
 * Stand-in backend server: goods for sale, comments (on goods, bulletins and other comments;
 * a comment on a bulletin is a bulletin reply), bulletins, and rewards with their replies.
 * Pictures are sent as the MD5 of uploaded images and answered as their URLs.
 */
package com.pelnolix.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static com.pelnolix.stubserver.StubServer.ApiError;
import static com.pelnolix.stubserver.StubServer.bad;
import static com.pelnolix.stubserver.StubServer.notFound;
import static com.pelnolix.stubserver.StubServer.obj;
import static com.pelnolix.stubserver.Store.flag;
import static com.pelnolix.stubserver.Store.num;
import static com.pelnolix.stubserver.Store.str;

final class CommunityRoutes {
    static final String[] GOOD_FIELDS = {"title", "content", "description", "originalPriceInCent", "presentPriceInCent",
            "count", "isNew", "isFixedPrice"};

    private final StubServer server;
    private final Store store;
    private final Set<Integer> deletedGoods = new HashSet<>();

    CommunityRoutes(StubServer server) {
        this.server = server;
        store = server.store;
        server.on("GET", "goods/{goodId}", c -> {
            c.optUser();
            return goodJson(store, good(store, c.num("goodId")));
        });
        server.on("GET", "goods", this::searchGoods);
        // A seller's goods for sale; the seller also sees those withdrawn.
        server.on("GET", "sellers/{sellerId}/goods", c -> {
            Store.User u = c.optUser();
            boolean self = u != null && u.id.equals(c.str("sellerId"));
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject g : liveGoods()) if (c.str("sellerId").equals(str(g, "sellerId")) && (self || flag(g, "isForSale"))) list.add(goodJson(store, g));
            return Store.page(list, c.pageFrom1());
        });
        server.on("POST", "users/{userId}/goods", this::createGood);
        server.on("PUT", "users/{userId}/goods/{goodId}", this::updateGood);
        server.on("PUT", "users/{userId}/goods/{goodId}/price", c -> {
            JsonObject g = myGood(c);
            if (c.num("newPriceInCent") <= 0) throw bad("bad price");
            g.addProperty("presentPriceInCent", c.num("newPriceInCent"));
            return "{\"updated\":true}";
        });
        server.on("GET", "users/{userId}/goods", this::myGoods);
        server.on("GET", "commentable-objects/{id}/comment-count", c -> {
            c.optUser();
            return obj("commentCount", thread(root(c.num("id"))).size());
        });
        server.on("GET", "commentable-objects/{id}/comments", c -> {
            c.optUser();
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject comment : thread(root(c.num("id")))) list.add(commentJson(comment));
            return Store.page(list, c.pageFrom1());
        });
        server.on("POST", "commentable-objects/{id}/comments", this::postComment);
        server.on("GET", "bulletins", this::searchBulletins);
        server.on("GET", "bulletins/{bulletinId}", c -> {
            c.optUser();
            JsonObject b = Store.find(store.bulletins, "bulletinId", c.str("bulletinId"));
            if (b == null) throw notFound("bulletin");
            return bulletinJson(b);
        });
        server.on("GET", "users/{userId}/bulletins", c -> {
            Store.User u = c.user();
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject b : store.bulletins) if (u.id.equals(str(b, "creatorId"))) list.add(bulletinJson(b));
            return Store.page(list, c.pageFrom1());
        });
        server.on("POST", "users/{userId}/bulletins", this::createBulletin);
        server.on("GET", "users/{userId}/bulletin-replies", c -> bulletinReplies(c.user(), true, c.pageFrom1()));
        server.on("GET", "users/{userId}/bulletin-others-replies", c -> bulletinReplies(c.user(), false, c.pageFrom1()));
        server.on("GET", "rewards", this::searchRewards);
        server.on("GET", "users/{userId}/rewards", c -> {
            Store.User u = c.user();
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject r : store.rewards) if (u.id.equals(str(r, "creatorId"))) list.add(rewardJson(r, u));
            return Store.page(list, c.pageFrom1());
        });
        server.on("GET", "users/{userId}/reward-replies", this::myRewardReplies);
        server.on("POST", "users/{userId}/rewards/{rewardId}/replies", this::postReply);
        server.on("GET", "users/{userId}/rewards/{rewardId}/replies", this::replies);
        server.on("PUT", "users/{userId}/rewards/{rewardId}/replies/{replyId}", this::passReply);
    }

    /** Picture MD5s of the user's uploaded images as their URLs; a picture given as a URL stays. */
    private static JsonArray pictureUrls(Store store, String userId, JsonArray pictures) {
        JsonArray urls = new JsonArray();
        if (pictures == null) return urls;
        Store.User u = store.users.get(userId);
        for (JsonElement p : pictures) {
            JsonObject upload = u == null ? null : u.uploads.get("6/" + p.getAsString().toLowerCase());
            urls.add(upload != null ? str(upload, "userPortraitURL") : p.getAsString());
        }
        return urls;
    }

    /** Pictures sent by the app must be images that the user uploaded. */
    private static JsonArray checkPictures(Store.User u, JsonElement pictures) {
        JsonArray list = pictures == null || pictures.isJsonNull() ? new JsonArray() : pictures.getAsJsonArray();
        for (JsonElement p : list) {
            if (!u.uploads.containsKey("6/" + p.getAsString().toLowerCase())) throw bad("picture " + p.getAsString() + " was not uploaded");
        }
        return list;
    }

    // ---- goods ---------------------------------------------------------------------------

    static JsonObject good(Store store, int id) {
        JsonObject g = Store.find(store.goods, "goodId", String.valueOf(id));
        if (g == null) throw notFound("good");
        return g;
    }

    /** The Good the app reads: the stored one with its seller and picture URLs. */
    static JsonObject goodJson(Store store, JsonObject g) {
        JsonObject out = g.deepCopy();
        Store.User seller = store.user(str(g, "sellerId"));
        out.addProperty("sellerName", seller.name());
        out.addProperty("sellerPortrait", seller.portrait());
        out.addProperty("sellerUniversityName", seller.universityName());
        out.add("pictures", pictureUrls(store, seller.id, g.getAsJsonArray("pictures")));
        return out;
    }

    private List<JsonObject> liveGoods() {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject g : store.goods) if (!deletedGoods.contains(num(g, "goodId"))) list.add(g);
        return list;
    }

    /** For sale, matching query, and goodStatus all, new or used; newest first. */
    private Object searchGoods(StubServer.Call c) {
        c.optUser();
        String query = c.opt("query") == null ? "" : c.opt("query").trim().toLowerCase();
        String status = c.opt("goodStatus") == null ? "all" : c.opt("goodStatus");
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject g : liveGoods()) {
            if (!flag(g, "isForSale")) continue;
            if (status.equals("new") && !flag(g, "isNew") || status.equals("used") && flag(g, "isNew")) continue;
            if (!(str(g, "title") + " " + str(g, "content")).toLowerCase().contains(query)) continue;
            list.add(goodJson(store, g));
        }
        return Store.page(list, c.pageFrom1());
    }

    private void applyGood(Store.User u, JsonObject g, JsonObject fields) {
        for (String f : GOOD_FIELDS) if (fields.has(f)) g.add(f, fields.get(f));
        if (fields.has("pictures")) g.add("pictures", checkPictures(u, fields.get("pictures")));
        if (str(g, "title") == null || str(g, "title").trim().isEmpty()) throw bad("a good needs a title");
        if (num(g, "presentPriceInCent") <= 0 || num(g, "count") <= 0) throw bad("bad price or count");
    }

    private Object createGood(StubServer.Call c) {
        Store.User u = c.user();
        JsonObject g = obj("goodId", store.newId(), "sellerId", u.id, "time", StubServer.now(), "isForSale", true, "count", 1);
        applyGood(u, g, c.json("fields").getAsJsonObject());
        store.goods.add(0, g);
        return goodJson(store, g).toString();
    }

    private JsonObject myGood(StubServer.Call c) {
        Store.User u = c.user();
        JsonObject g = good(store, c.num("goodId"));
        if (!u.id.equals(str(g, "sellerId")) || deletedGoods.contains(num(g, "goodId"))) throw new ApiError(403, 235, "not your good");
        return g;
    }

    /** fields changes the good; operation withdraw, reopen or delete changes whether it is sold. */
    private Object updateGood(StubServer.Call c) {
        JsonObject g = myGood(c);
        String operation = c.opt("operation");
        if (operation == null) {
            applyGood(c.user(), g, c.json("fields").getAsJsonObject());
        } else if (operation.equals("withdraw")) {
            g.addProperty("isForSale", false);
        } else if (operation.equals("reopen")) {
            if (num(g, "count") <= 0) throw new ApiError(400, 250, "nothing left to sell");
            g.addProperty("isForSale", true);
        } else if (operation.equals("delete")) {
            for (JsonObject o : store.goodOrders) {
                int s = num(o, "status");
                if (num(o, "goodId") == num(g, "goodId") && s != 1 && s != -1) throw new ApiError(400, 250, "the good has an open order");
            }
            deletedGoods.add(num(g, "goodId"));
        } else {
            throw bad("unknown operation " + operation);
        }
        return "{\"updated\":true}";
    }

    /**
     * GoodByMe rows: each order of the user's goods, or the good itself while it has none. status:
     * all, pending (no order), in-progress (ordered, not complete) or complete.
     */
    private Object myGoods(StubServer.Call c) {
        Store.User u = c.user();
        String status = c.opt("status") == null ? "all" : c.opt("status");
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject g : liveGoods()) {
            if (!u.id.equals(str(g, "sellerId"))) continue;
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject o : store.goodOrders) {
                if (num(o, "goodId") != num(g, "goodId") || num(o, "status") == -1) continue;
                JsonObject row = goodJson(store, g);
                for (String f : new String[]{"goodOrderId", "status", "buyerId", "submittedTime", "paidTime", "deliveriedTime", "completedTime"}) {
                    if (o.has(f)) row.add(f, o.get(f));
                }
                rows.add(row);
            }
            boolean pending = rows.isEmpty();
            if (pending) rows.add(goodJson(store, g));
            for (JsonObject row : rows) {
                int s = num(row, "status");
                if (status.equals("all") || status.equals("pending") && pending
                        || status.equals("in-progress") && !pending && s != 1 || status.equals("complete") && !pending && s == 1) {
                    list.add(row);
                }
            }
        }
        return Store.page(list, c.pageFrom1());
    }

    // ---- comments ------------------------------------------------------------------------

    /** The good or bulletin that a commentable id belongs to (a comment's id leads to its root). */
    private int root(int id) {
        JsonObject comment = Store.find(store.comments, "commentableObjectId", String.valueOf(id));
        if (comment != null) return num(comment, "rootId");
        if (Store.find(store.goods, "goodId", String.valueOf(id)) == null
                && Store.find(store.bulletins, "bulletinId", String.valueOf(id)) == null) {
            throw notFound("commentable object");
        }
        return id;
    }

    private List<JsonObject> thread(int root) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject comment : store.comments) if (num(comment, "rootId") == root) list.add(comment);
        return list;
    }

    /** The user that a comment answers: the author of the comment it replies to, else the root's owner. */
    private String answeredUser(JsonObject comment) {
        JsonObject parent = Store.find(store.comments, "commentableObjectId", str(comment, "parentId"));
        if (parent != null) return str(parent, "userId");
        JsonObject g = Store.find(store.goods, "goodId", str(comment, "rootId"));
        if (g != null) return str(g, "sellerId");
        return str(Store.find(store.bulletins, "bulletinId", str(comment, "rootId")), "creatorId");
    }

    private JsonObject commentJson(JsonObject comment) {
        Store.User author = store.user(str(comment, "userId"));
        JsonObject parent = Store.find(store.comments, "commentableObjectId", str(comment, "parentId"));
        return obj("commentableObjectId", num(comment, "commentableObjectId"), "content", str(comment, "content"),
                "userName", author.name(), "userPortrait", author.portrait(), "time", str(comment, "time"),
                "commentedUserName", parent == null ? null : store.user(str(parent, "userId")).name());
    }

    private Object postComment(StubServer.Call c) {
        Store.User u = store.authenticate(c.str("userId"), c.str("token"));
        String content = c.str("content").trim();
        if (content.isEmpty()) throw bad("empty comment");
        int parent = c.num("id");
        JsonObject comment = obj("commentableObjectId", store.newId(), "parentId", parent, "rootId", root(parent),
                "userId", u.id, "content", content, "time", StubServer.now());
        store.comments.add(comment);
        String answered = answeredUser(comment);
        if (!answered.equals(u.id)) {
            boolean onGood = Store.find(store.goods, "goodId", str(comment, "rootId")) != null;
            server.notify(answered, u.name() + " 回复了你", content,
                    onGood ? "xy://goods/get/good-id=" + num(comment, "rootId") : "xy://bulletin/get/bulletin-id=" + num(comment, "rootId"));
        }
        return commentJson(comment);
    }

    // ---- bulletins -----------------------------------------------------------------------

    private JsonObject bulletinJson(JsonObject b) {
        Store.User creator = store.user(str(b, "creatorId"));
        return obj("bulletinId", num(b, "bulletinId"), "title", str(b, "title"), "content", str(b, "content"),
                "creatorName", creator.name(), "creatorPortrait", creator.portrait(), "submittedTime", str(b, "submittedTime"),
                "pictures", pictureUrls(store, creator.id, b.getAsJsonArray("pictures")));
    }

    private Object searchBulletins(StubServer.Call c) {
        c.optUser();
        String query = c.opt("query") == null ? "" : c.opt("query").trim().toLowerCase();
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject b : store.bulletins) {
            if ((str(b, "title") + " " + str(b, "content")).toLowerCase().contains(query)) list.add(bulletinJson(b));
        }
        return Store.page(list, c.pageFrom1());
    }

    private Object createBulletin(StubServer.Call c) {
        Store.User u = c.user();
        JsonObject b = obj("bulletinId", store.newId(), "creatorId", u.id, "title", c.str("title").trim(),
                "content", c.str("content"), "submittedTime", StubServer.now());
        b.add("pictures", checkPictures(u, c.opt("pictures") == null ? null : c.json("pictures")));
        store.bulletins.add(0, b);
        return bulletinJson(b).toString();
    }

    /** mine: the user's replies on bulletins; else others' replies to the user's bulletins and comments. */
    private Object bulletinReplies(Store.User u, boolean mine, int page) {
        List<JsonObject> list = new ArrayList<>();
        for (int i = store.comments.size() - 1; i >= 0; i--) {
            JsonObject comment = store.comments.get(i);
            if (Store.find(store.bulletins, "bulletinId", str(comment, "rootId")) == null) continue;
            String answered = answeredUser(comment);
            boolean match = mine ? u.id.equals(str(comment, "userId")) : u.id.equals(answered) && !u.id.equals(str(comment, "userId"));
            if (!match) continue;
            Store.User other = store.user(mine ? answered : str(comment, "userId"));
            list.add(obj("bulletinReplyId", num(comment, "commentableObjectId"), "postedTime", str(comment, "time"),
                    "content", str(comment, "content"), "pictures", new JsonArray(), "repliedUserId", other.id,
                    "repliedUserName", other.name(), "repliedUserPortrait", other.portrait()));
        }
        return Store.page(list, page);
    }

    // ---- rewards -------------------------------------------------------------------------

    private JsonObject reward(int id) {
        JsonObject r = Store.find(store.rewards, "rewardId", String.valueOf(id));
        if (r == null) throw notFound("reward");
        return r;
    }

    /** Open (0) until its deadline; the private content shows only to the creator and passed repliers. */
    private JsonObject rewardJson(JsonObject r, Store.User viewer) {
        JsonObject out = r.deepCopy();
        Store.User creator = store.user(str(r, "creatorId"));
        out.addProperty("creatorName", creator.name());
        out.addProperty("creatorPortrait", creator.portrait());
        out.addProperty("creatorUniversity", creator.universityName());
        out.add("pictures", pictureUrls(store, creator.id, r.getAsJsonArray("pictures")));
        long left = (Instant.parse(str(r, "deadline")).toEpochMilli() - System.currentTimeMillis()) / 1000;
        out.addProperty("timeToLive", Math.max(0, left));
        JsonArray repliers = new JsonArray();
        boolean passed = false;
        for (JsonObject reply : store.rewardReplies) {
            if (num(reply, "rewardId") != num(r, "rewardId")) continue;
            Store.User replier = store.user(str(reply, "replierId"));
            repliers.add(obj("replierId", Integer.parseInt(replier.id), "replierName", replier.name(),
                    "replierPortrait", replier.portrait(), "replierUniversityName", replier.universityName()));
            passed |= viewer != null && viewer.id.equals(replier.id) && num(reply, "status") == 1;
        }
        out.add("repliers", repliers);
        if (viewer == null || !viewer.id.equals(creator.id) && !passed) out.remove("privateContent");
        return out;
    }

    private Object searchRewards(StubServer.Call c) {
        Store.User viewer = c.optUser();
        String query = c.opt("query") == null ? "" : c.opt("query").trim().toLowerCase();
        String status = c.opt("status") == null ? "all" : c.opt("status");
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject r : store.rewards) {
            boolean open = num(r, "status") == 0 && Instant.parse(str(r, "deadline")).isAfter(Instant.now());
            if (status.equals("open") && !open || status.equals("closed") && open) continue;
            if (!(str(r, "title") + " " + str(r, "content")).toLowerCase().contains(query)) continue;
            JsonObject json = rewardJson(r, viewer);
            json.addProperty("viewedCount", num(r, "viewedCount") + 1);
            r.addProperty("viewedCount", num(r, "viewedCount") + 1);
            list.add(json);
        }
        return Store.page(list, c.pageFrom1());
    }

    private JsonObject replyJson(JsonObject reply) {
        Store.User replier = store.user(str(reply, "replierId"));
        JsonObject out = reply.deepCopy();
        out.addProperty("replierId", Integer.parseInt(replier.id));
        out.addProperty("replierName", replier.name());
        out.addProperty("replierPortrait", replier.portrait());
        out.addProperty("replierUniversityName", replier.universityName());
        out.addProperty("parentId", num(reply, "rewardId"));
        out.remove("rewardId");
        return out;
    }

    private Object myRewardReplies(StubServer.Call c) {
        Store.User u = c.user();
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject reply : store.rewardReplies) {
            if (!u.id.equals(str(reply, "replierId"))) continue;
            JsonObject r = reward(num(reply, "rewardId"));
            Store.User creator = store.user(str(r, "creatorId"));
            list.add(0, obj("replyId", num(reply, "rewardReplyId"), "rewardId", num(r, "rewardId"),
                    "replyContent", str(reply, "content"), "replyTime", str(reply, "submittedTime"),
                    "replyStatus", num(reply, "status"), "replyTitle", str(r, "title"),
                    "replierCompletedTime", str(reply, "completedTime"), "replierId", Integer.parseInt(u.id),
                    "replierName", u.name(), "replierPortrait", u.portrait(), "replierUniversityName", u.universityName(),
                    "rewardTitle", str(r, "title"), "rewardContent", str(r, "content"), "rewardTime", str(r, "submittedTime"),
                    "rewardPictures", pictureUrls(store, creator.id, r.getAsJsonArray("pictures")),
                    "rewarderId", Integer.parseInt(creator.id), "rewarderName", creator.name(),
                    "rewarderPortrait", creator.portrait(), "rewarderUniversityName", creator.universityName()));
        }
        return Store.page(list, c.pageFrom1());
    }

    private Object postReply(StubServer.Call c) {
        Store.User u = c.user();
        JsonObject r = reward(c.num("rewardId"));
        if (u.id.equals(str(r, "creatorId"))) throw bad("you posted this reward");
        if (num(r, "status") != 0 || Instant.parse(str(r, "deadline")).isBefore(Instant.now())) {
            throw new ApiError(400, 250, "the reward is closed");
        }
        for (JsonObject reply : store.rewardReplies) {
            if (num(reply, "rewardId") == num(r, "rewardId") && u.id.equals(str(reply, "replierId"))) {
                throw new ApiError(400, 250, "you replied already");
            }
        }
        String content = c.str("content").trim();
        if (content.isEmpty()) throw bad("empty reply");
        store.rewardReplies.add(obj("rewardReplyId", store.newId(), "rewardId", num(r, "rewardId"), "replierId", u.id,
                "content", content, "submittedTime", StubServer.now(), "status", 0));
        server.notify(str(r, "creatorId"), u.name() + " 接了你的悬赏", str(r, "title"), "xy://home/");
        return "{\"replied\":true}";
    }

    /** The creator sees every reply; anybody else only their own. */
    private Object replies(StubServer.Call c) {
        Store.User u = c.user();
        JsonObject r = reward(c.num("rewardId"));
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject reply : store.rewardReplies) {
            if (num(reply, "rewardId") != num(r, "rewardId")) continue;
            if (u.id.equals(str(r, "creatorId")) || u.id.equals(str(reply, "replierId"))) list.add(replyJson(reply));
        }
        return list;
    }

    /** The creator passes a reply: its replier is paid; maxReplier passed replies complete the reward. */
    private Object passReply(StubServer.Call c) {
        Store.User u = c.user();
        JsonObject r = reward(c.num("rewardId"));
        if (!u.id.equals(str(r, "creatorId"))) throw new ApiError(403, 235, "not your reward");
        JsonObject reply = Store.find(store.rewardReplies, "rewardReplyId", c.str("replyId"));
        if (reply == null || num(reply, "rewardId") != num(r, "rewardId")) throw notFound("reply");
        if (num(reply, "status") != 0 || num(r, "status") != 0) throw new ApiError(400, 250, "already decided");
        reply.addProperty("status", 1);
        reply.addProperty("completedTime", StubServer.now());
        Store.User replier = store.user(str(reply, "replierId"));
        store.journal(replier, "reward: " + str(r, "title"), num(r, "priceInCent"), 0, null, 5);
        int passed = 0;
        for (JsonObject other : store.rewardReplies) if (num(other, "rewardId") == num(r, "rewardId") && num(other, "status") == 1) passed++;
        if (passed >= Math.max(1, num(r, "maxReplier"))) {
            r.addProperty("status", 1);
            r.addProperty("completedTime", StubServer.now());
        }
        server.notify(replier.id, "你的悬赏回复已通过", str(r, "title"), "xy://wallet/");
        return "{\"passed\":true}";
    }
}
