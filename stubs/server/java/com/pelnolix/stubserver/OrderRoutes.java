/*
 * Stand-in backend server: print shops (nearby by distance, prices, printing specifications),
 * documents for sale, print orders priced by the server from a cart, goods orders, the Alipay
 * order strings, and the order lists. Payment itself can't be had: an order stays unpaid unless
 * the user's balance covers all of it.
 */
package com.pelnolix.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import static com.pelnolix.stubserver.StubServer.ApiError;
import static com.pelnolix.stubserver.StubServer.bad;
import static com.pelnolix.stubserver.StubServer.notFound;
import static com.pelnolix.stubserver.StubServer.obj;
import static com.pelnolix.stubserver.Store.flag;
import static com.pelnolix.stubserver.Store.num;
import static com.pelnolix.stubserver.Store.str;

final class OrderRoutes {
    /** An unpaid order is cancelled after this many seconds. */
    static final int TIME_TO_PAY = 15 * 60;
    static final String[] RETAILER_FIELDS = {"retailerId", "retailerName", "retailerAddress", "retailerTelephone",
            "retailerPortrait", "thumbnail", "retailerIntroduction", "retailerOpeningHours", "latitude", "longitude",
            "deliveryFeeInCent", "deliveryMinPriceInCent", "freeDeliveryMinPriceInCent", "urgentFeeInCent", "isOpen",
            "isDeliverable", "isDirectSale", "isGuardFree", "isSelfService", "isIncoinSupporter", "isFreePageSupporter"};

    private final StubServer server;
    private final Store store;
    /** userId + "/" + retailerId of each user on a shop's business prices: their orders there are priced by them. */
    private final java.util.Set<String> business = new java.util.HashSet<>();

    OrderRoutes(StubServer server) {
        this.server = server;
        store = server.store;
        server.on("GET", "retailers", this::nearbyRetailers);
        server.on("GET", "retailers/{retailerId}", c -> retailer(retailerOf(c.str("retailerId")), null));
        server.on("GET", "retailers/{retailerId}/price", this::price);
        server.on("GET", "printing-specifications", c -> store.seedList("printingSpecifications"));
        server.on("GET", "copies/{copyId}", c -> copy(c.str("copyId")));
        server.on("GET", "copies", this::searchCopies);
        server.on("GET", "retailers/{retailerId}/copies", c -> {
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject copy : store.copies.values()) {
                if (c.str("retailerId").equals(str(copy, "retailerId"))) list.add(copy(str(copy, "copyId")));
            }
            return Store.page(list, c.page());
        });
        server.on("POST", "users/{userId}/orders", this::createOrder);
        server.on("POST", "users/{userId}/good-orders", this::createGoodOrder);
        server.on("GET", "alipay/{userId}/orders/{orderId}", this::alipayRequest);
        server.on("PUT", "users/{userId}/orders/{orderId}", this::updateOrder);
        server.on("GET", "users/{userId}/orders", this::orders);
    }

    // ---- shops and documents -------------------------------------------------------------

    private JsonObject retailerOf(String id) {
        JsonObject r = store.retailers.get(id);
        if (r == null) throw notFound("retailer");
        return r;
    }

    /** The Retailer the app reads, with the distance in km when a point is given. */
    private static JsonObject retailer(JsonObject r, Double distance) {
        JsonObject out = new JsonObject();
        for (String f : RETAILER_FIELDS) if (r.has(f)) out.add(f, r.get(f));
        if (distance != null) out.addProperty("distance", Math.round(distance * 100) / 100.0);
        return out;
    }

    private Object nearbyRetailers(StubServer.Call c) {
        double lat = c.real("latitude"), lon = c.real("longitude");
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject r : store.retailers.values()) {
            list.add(retailer(r, Store.distance(lat, lon, r.get("latitude").getAsDouble(), r.get("longitude").getAsDouble())));
        }
        list.sort(Comparator.comparingDouble(r -> r.get("distance").getAsDouble()));
        return Store.page(list, c.page());
    }

    static boolean inRange(JsonObject retailer, JsonObject address) {
        return Store.distance(retailer.get("latitude").getAsDouble(), retailer.get("longitude").getAsDouble(),
                address.get("latitude").getAsDouble(), address.get("longitude").getAsDouble())
                <= retailer.get("deliveryRangeInKm").getAsDouble();
    }

    /** A Copy with its shop's name, address and telephone. */
    private JsonObject copy(String id) {
        JsonObject copy = store.copies.get(id);
        if (copy == null) throw notFound("copy");
        JsonObject out = copy.deepCopy();
        JsonObject r = retailerOf(str(copy, "retailerId"));
        out.addProperty("retailerName", str(r, "retailerName"));
        out.addProperty("retailerAddress", str(r, "retailerAddress"));
        out.addProperty("retailerTelephone", str(r, "retailerTelephone"));
        return out;
    }

    /** The normal or, when asked with isBusiness, the business price list; the user's orders there follow it. */
    private Object price(StubServer.Call c) {
        JsonObject r = retailerOf(c.str("retailerId"));
        boolean asBusiness = c.flag("isBusiness") && r.has("businessPrice");
        String key = c.opt("userId") + "/" + str(r, "retailerId");
        if (asBusiness) business.add(key);
        else if (c.opt("isBusiness") != null) business.remove(key);
        return r.get(asBusiness ? "businessPrice" : "price");
    }

    private Object searchCopies(StubServer.Call c) {
        String query = c.opt("query") == null ? "" : c.opt("query").trim().toLowerCase();
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject copy : store.copies.values()) {
            String text = (str(copy, "name") + " " + str(copy, "description")).toLowerCase();
            if (query.isEmpty() || text.contains(query)) list.add(copy(str(copy, "copyId")));
        }
        return Store.page(list, c.page());
    }

    /** The shop's web page that RetailerDetailActivity shows: /v2/static/retailers/{id}/info. */
    void retailerPage(com.sun.net.httpserver.HttpExchange exchange) throws java.io.IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        JsonObject r;
        synchronized (store) {
            r = parts.length == 6 && parts[5].equals("info") ? store.retailers.get(parts[4]) : null;
        }
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body>");
        if (r != null) {
            html.append("<h3>").append(escape(str(r, "retailerName"))).append("</h3><p>").append(escape(str(r, "retailerIntroduction")))
                    .append("</p><p>").append(escape(str(r, "retailerAddress"))).append("<br>").append(escape(str(r, "retailerTelephone")))
                    .append("<br>").append(escape(str(r, "retailerOpeningHours"))).append("</p><table>");
            for (JsonElement t : r.getAsJsonObject("price").getAsJsonArray("paperSpecificationPrices")) {
                for (JsonElement s : t.getAsJsonObject().getAsJsonArray("content")) {
                    for (JsonElement p : s.getAsJsonObject().getAsJsonArray("content")) {
                        html.append(String.format("<tr><td>%s %s %s</td><td>%.2f / %.2f</td></tr>",
                                escape(str(t.getAsJsonObject(), "printingTypeDescription")),
                                escape(str(s.getAsJsonObject(), "paperSpecificationDescription")),
                                escape(str(p.getAsJsonObject(), "paperDescription")),
                                num(p.getAsJsonObject(), "singleSidedPriceInCent") / 100.0,
                                num(p.getAsJsonObject(), "doubleSidedPriceInCent") / 100.0));
                    }
                }
            }
            html.append("</table>");
        }
        byte[] out = html.append("</body></html>").toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        exchange.sendResponseHeaders(r == null ? 404 : 200, out.length);
        try (java.io.OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // ---- print orders --------------------------------------------------------------------

    /** The paper of a printing type, paper specification and paper in the shop's price list. */
    private static JsonObject paper(JsonObject price, int printingType, int specificationId, int paperId) {
        for (JsonElement t : price.getAsJsonArray("paperSpecificationPrices")) {
            if (num(t.getAsJsonObject(), "printingType") != printingType) continue;
            for (JsonElement s : t.getAsJsonObject().getAsJsonArray("content")) {
                if (num(s.getAsJsonObject(), "paperSpecificationId") != specificationId) continue;
                for (JsonElement p : s.getAsJsonObject().getAsJsonArray("content")) {
                    if (num(p.getAsJsonObject(), "paperId") == paperId) return p.getAsJsonObject();
                }
            }
        }
        throw bad("the shop doesn't print on this paper");
    }

    private static int binding(JsonObject price, int bindingId) {
        for (JsonElement b : price.getAsJsonArray("paperBindingPrices")) {
            if (num(b.getAsJsonObject(), "paperBindingId") == bindingId) return num(b.getAsJsonObject(), "priceInCent");
        }
        throw bad("the shop doesn't offer this binding");
    }

    private int pagesPerSide(int printingSpecificationId) {
        for (JsonElement e : store.seedList("printingSpecifications")) {
            if (num(e.getAsJsonObject(), "printingSpecificationId") == printingSpecificationId) {
                return Math.max(1, num(e.getAsJsonObject(), "pageCount"));
            }
        }
        throw bad("unknown printing specification");
    }

    /** One printing item, priced: paper for its printed sides (two a double-sided sheet) plus binding, per copy. */
    private static final class Priced {
        int sides;
        int copyPrice;
        int paperPerSide;
        boolean doubleSided;
        int bindingPrice;

        /** One copy when `free` of its printed sides cost nothing. */
        int copyPrice(int free) {
            int paid = sides - free;
            return (doubleSided ? (paid + 1) / 2 : paid) * paperPerSide + bindingPrice;
        }
    }

    private Priced price(JsonObject price, JsonObject item, JsonObject file) {
        int start = num(item, "startPageNumber"), end = num(item, "endPageNumber");
        if (num(file, "pageNumber") <= 0) throw bad("the file " + str(file, "fileName") + " can't be printed");
        if (start < 1 || end < start || end > num(file, "pageNumber")) throw bad("bad page range");
        if (num(item, "copies") < 1) throw bad("bad copies");
        Priced p = new Priced();
        int perSide = pagesPerSide(num(item, "printingSpecificationId"));
        p.sides = (end - start + perSide) / perSide;
        p.doubleSided = flag(item, "isDoubleSided");
        JsonObject paper = paper(price, num(item, "printingType"), num(item, "paperSpecificationId"), num(item, "paperId"));
        p.paperPerSide = num(paper, p.doubleSided ? "doubleSidedPriceInCent" : "singleSidedPriceInCent");
        p.bindingPrice = binding(price, num(item, "paperBindingId"));
        p.copyPrice = p.copyPrice(0);
        return p;
    }

    /**
     * Prices the cart itself. When an item was priced lower than the server prices it, no order is
     * made: the answer lists each item's extra price, and the app sends the order again with them.
     * Otherwise the order is stored; free pages and incoins come off the user's account.
     */
    private Object createOrder(StubServer.Call c) {
        Store.User u = c.user();
        JsonObject field = c.json("retailerField").getAsJsonObject();
        JsonArray copyItems = c.json("copyItems").getAsJsonArray();
        JsonArray printingItems = c.json("printingItems").getAsJsonArray();
        JsonObject r = retailerOf(str(field, "retailerId"));
        if (!flag(r, "isOpen")) throw new ApiError(400, 250, "the shop is closed");
        if (copyItems.size() + printingItems.size() == 0) throw bad("the order is empty");
        JsonObject price = r.getAsJsonObject(business.contains(u.id + "/" + str(r, "retailerId")) ? "businessPrice" : "price");

        JsonArray printingOrders = new JsonArray();
        List<Integer> extras = new ArrayList<>();
        int extraTotal = 0, itemsTotal = 0, saving = 0, freePages = 0;
        for (JsonElement e : printingItems) {
            JsonObject item = e.getAsJsonObject();
            JsonObject file = FileRoutes.fileByFileId(u, String.valueOf(num(item, "fileId")));
            Priced p = price(price, item, file);
            int copies = num(item, "copies");
            int serverPrice = copies * p.copyPrice;
            int asked = num(item, "unitPriceInCent") * copies;
            int extra = asked + num(item, "extraPriceInCent") < serverPrice / copies * copies ? serverPrice - asked : 0;
            extras.add(extra);
            extraTotal += extra;
            int free = num(item, "freePageCount");
            if (free > 0) {
                boolean eligible = num(item, "printingType") == 0 && num(item, "paperSpecificationId") == 1 && num(item, "paperId") == 1;
                if (!flag(r, "isFreePageSupporter") || !eligible || free > copies * p.sides) throw bad("free pages can't be used here");
                // Free pages come off at the unit price the app sent, as the app worked out its discount.
                p.paperPerSide = (num(item, "unitPriceInCent") - p.bindingPrice) / (p.doubleSided ? (p.sides + 1) / 2 : p.sides);
                int pay = free / p.sides * p.copyPrice(p.sides) + (free % p.sides != 0 ? p.copyPrice(free % p.sides) : 0)
                        + (copies * p.sides - free) / p.sides * p.copyPrice(0);
                saving += asked - pay;
                freePages += free;
            }
            itemsTotal += serverPrice;
            printingOrders.add(obj("printingItemId", store.newId(), "fileId", num(item, "fileId"),
                    "fileName", str(file, "fileName"), "fileType", str(file, "fileType"),
                    "printingSpecifiationDescription", specificationText(num(item, "printingSpecificationId")),
                    "isDoubleSided", p.doubleSided, "printingTypeDescription", printingTypeText(price, num(item, "printingType")),
                    "freePageCount", free, "startPageNumber", num(item, "startPageNumber"),
                    "endPageNumber", num(item, "endPageNumber"), "copies", copies, "unitPriceInCent", p.copyPrice,
                    "paperSpecificationId", num(item, "paperSpecificationId"),
                    "paperSpecificationDescription", paperText(price, item), "paperBindingId", num(item, "paperBindingId"),
                    "paperBindingDescription", bindingText(price, num(item, "paperBindingId"))));
        }
        if (extraTotal > 0) {
            return obj("orderId", null, "totalExtraPriceInCent", extraTotal, "printingItemExtraPriceInCent", extras);
        }
        JsonArray copyOrders = new JsonArray();
        for (JsonElement e : copyItems) {
            JsonObject item = e.getAsJsonObject();
            JsonObject copy = copy(String.valueOf(num(item, "copyId")));
            if (!str(copy, "retailerId").equals(str(r, "retailerId"))) throw bad("the copy is sold by another shop");
            if (num(item, "copies") < 1) throw bad("bad copies");
            itemsTotal += num(item, "copies") * num(copy, "priceInCent");
            copyOrders.add(obj("copyItemId", store.newId(), "copyId", num(item, "copyId"), "name", str(copy, "name"),
                    "samplePicture", str(copy, "samplePicture"), "thumbnail", str(copy, "thumbnail"),
                    "copies", num(item, "copies"), "pageNumber", num(copy, "pageNumber"), "paperSpecificationId", 1,
                    "paperSpecificationDescription", str(copy, "paperSpecificationDescription"),
                    "unitPriceInCent", num(copy, "priceInCent")));
        }

        int total = itemsTotal, deliveryFee = 0;
        boolean delivery = flag(field, "isRetailerDelivery"), urgent = flag(field, "isUrgent");
        if (delivery || urgent) {
            JsonObject address = Store.find(u.addresses, "addressId", String.valueOf(num(field, "deliveryAddressId")));
            if (address == null) throw notFound("address");
            if (!flag(r, "isDeliverable") || !inRange(r, address)) throw new ApiError(400, 250, "the shop doesn't deliver there");
        }
        if (!delivery && !urgent && !flag(r, "isSelfService")) throw new ApiError(400, 250, "the shop only delivers");
        if (delivery && !urgent) {
            if (itemsTotal < num(r, "deliveryMinPriceInCent")) throw new ApiError(400, 250, "too little to deliver");
            if (itemsTotal < num(r, "freeDeliveryMinPriceInCent")) deliveryFee = num(r, "deliveryFeeInCent");
        }
        if (urgent) total += num(r, "urgentFeeInCent");
        total += deliveryFee;
        int incoins = num(field, "payByIncoinsInCent");
        if (incoins < 0 || incoins > 0 && !flag(r, "isIncoinSupporter")) throw bad("incoins can't be used here");
        if (incoins > u.balanceInCent + u.temporaryBalanceInCent) throw new ApiError(400, 240, "not enough balance");
        if (freePages > u.freePrintingPages) throw new ApiError(400, 240, "not enough free pages");
        int actual = total - saving - incoins;
        if (actual < 0) throw bad("incoins exceed the price");
        if (actual != num(field, "actualPriceInCent")) {
            throw new ApiError(400, 255, String.format("the price is %.2f, not %.2f", actual / 100.0, num(field, "actualPriceInCent") / 100.0));
        }

        String orderId = String.valueOf(System.currentTimeMillis()) + store.newId();
        u.freePrintingPages -= freePages;
        pay(u, incoins, "print order", orderId, 1);
        JsonObject order = obj("orderId", orderId, "userId", u.id, "retailerId", str(r, "retailerId"),
                "retailerName", str(r, "retailerName"), "retailerAddress", str(r, "retailerAddress"),
                "retailerTelephone", str(r, "retailerTelephone"), "isGuardFree", flag(r, "isGuardFree"),
                "isRetailerDelivery", delivery || urgent, "deliveryAddressId", num(field, "deliveryAddressId"),
                "deliveryFeeInCent", deliveryFee, "remark", str(field, "userRemark"),
                "totalPriceInCent", total, "originalPriceInCent", total, "actualPriceInCent", actual,
                "paidByIncoinInCent", incoins, "paymentMethod", 0, "userSubmittedTime", StubServer.now(),
                "copyItems", copyOrders, "printingItems", printingOrders);
        order.addProperty("status", 0);
        if (actual == 0) paid(order);
        store.printOrders.add(0, order);
        server.notify(u.id, "订单已提交", str(r, "retailerName") + String.format(" ¥%.2f", actual / 100.0), "xy://orders/");
        return obj("orderId", orderId, "totalExtraPriceInCent", 0, "printingItemExtraPriceInCent", extras);
    }

    private String specificationText(int id) {
        for (JsonElement e : store.seedList("printingSpecifications")) {
            if (num(e.getAsJsonObject(), "printingSpecificationId") == id) {
                return str(e.getAsJsonObject(), "printingSpecificationDescription");
            }
        }
        return null;
    }

    private static String printingTypeText(JsonObject price, int type) {
        for (JsonElement t : price.getAsJsonArray("paperSpecificationPrices")) {
            if (num(t.getAsJsonObject(), "printingType") == type) return str(t.getAsJsonObject(), "printingTypeDescription");
        }
        return null;
    }

    private static String paperText(JsonObject price, JsonObject item) {
        for (JsonElement t : price.getAsJsonArray("paperSpecificationPrices")) {
            if (num(t.getAsJsonObject(), "printingType") != num(item, "printingType")) continue;
            for (JsonElement s : t.getAsJsonObject().getAsJsonArray("content")) {
                if (num(s.getAsJsonObject(), "paperSpecificationId") == num(item, "paperSpecificationId")) {
                    return str(s.getAsJsonObject(), "paperSpecificationDescription")
                            + str(paper(price, num(item, "printingType"), num(item, "paperSpecificationId"), num(item, "paperId")), "paperDescription");
                }
            }
        }
        return null;
    }

    private static String bindingText(JsonObject price, int id) {
        for (JsonElement b : price.getAsJsonArray("paperBindingPrices")) {
            if (num(b.getAsJsonObject(), "paperBindingId") == id) return str(b.getAsJsonObject(), "paperBindingDescription");
        }
        return null;
    }

    /** Takes incoins from the user: the temporary balance first. */
    private void pay(Store.User u, int incoins, String what, String orderId, int orderType) {
        if (incoins == 0) return;
        int temporary = Math.min(incoins, u.temporaryBalanceInCent);
        store.journal(u, what, -(incoins - temporary), -temporary, orderId, orderType);
    }

    /** Paid: a print order waits for the shop (2), a goods order for the seller to deliver (4). */
    private static void paid(JsonObject order) {
        order.addProperty(order.has("goodOrderId") ? "paidTime" : "userPaidTime", StubServer.now());
        order.addProperty("status", order.has("goodOrderId") ? 4 : 2);
    }

    // ---- goods orders --------------------------------------------------------------------

    private Object createGoodOrder(StubServer.Call c) {
        Store.User u = c.user();
        JsonObject fields = c.json("fields").getAsJsonObject();
        JsonObject good = CommunityRoutes.good(store, num(fields, "goodId"));
        if (!flag(good, "isForSale")) throw new ApiError(400, 250, "the good is not for sale");
        if (u.id.equals(str(good, "sellerId"))) throw bad("you sell this good");
        int count = Math.max(1, num(fields, "count"));
        if (count > num(good, "count")) throw new ApiError(400, 250, "not so many left");
        int total = count * num(good, "presentPriceInCent");
        int incoins = num(fields, "paidByIncoinInCent");
        if (incoins < 0 || incoins > total) throw bad("bad incoins");
        if (incoins > u.balanceInCent + u.temporaryBalanceInCent) throw new ApiError(400, 240, "not enough balance");
        if (total - incoins != num(fields, "actualPriceInCent")) {
            throw new ApiError(400, 255, String.format("the price is %.2f", (total - incoins) / 100.0));
        }
        String id = "G" + System.currentTimeMillis() + store.newId();
        pay(u, incoins, "goods order", id, 2);
        Store.User seller = store.user(str(good, "sellerId"));
        JsonObject order = obj("goodOrderId", id, "goodId", num(good, "goodId"), "buyerId", u.id, "sellerId", seller.id,
                "title", str(good, "title"), "unitPriceInCent", num(good, "presentPriceInCent"), "goodCount", count,
                "totalPriceInCent", total, "originalPriceInCent", count * num(good, "originalPriceInCent"),
                "actualPriceInCent", total - incoins, "paidByIncoinInCent", incoins, "sellerDiscountInCent", 0,
                "deliveryFeeInCent", 0, "submittedTime", StubServer.now(), "status", 0);
        if (total == incoins) paid(order);
        good.addProperty("count", num(good, "count") - count);
        if (num(good, "count") == 0) good.addProperty("isForSale", false);
        store.goodOrders.add(0, order);
        server.notify(seller.id, "你的商品有新订单", str(good, "title"), "xy://goods/get/good-id=" + num(good, "goodId"));
        return totalOrder(order);
    }

    // ---- payment, order changes, order lists ---------------------------------------------

    private JsonObject order(Store.User u, String id, boolean goods) {
        for (JsonObject o : goods ? store.goodOrders : store.printOrders) {
            if (id.equals(str(o, goods ? "goodOrderId" : "orderId"))) {
                expire(o);
                if (u.id.equals(str(o, goods ? "buyerId" : "userId")) || goods && u.id.equals(str(o, "sellerId"))) return o;
                throw new ApiError(403, 235, "not your order");
            }
        }
        throw notFound("order");
    }

    /** An unpaid order past its time to pay is cancelled, and its incoins go back. */
    private void expire(JsonObject o) {
        if (num(o, "status") == 0 && secondsLeft(o) <= 0) cancel(o);
    }

    private int secondsLeft(JsonObject o) {
        String submitted = str(o, o.has("goodOrderId") ? "submittedTime" : "userSubmittedTime");
        long since = (System.currentTimeMillis() - java.time.Instant.parse(submitted).toEpochMilli()) / 1000;
        return (int) Math.max(0, TIME_TO_PAY - since);
    }

    private void cancel(JsonObject o) {
        boolean goods = o.has("goodOrderId");
        o.addProperty("status", -1);
        o.addProperty(goods ? "cancelledTime" : "userCancelledTime", StubServer.now());
        Store.User buyer = store.user(str(o, goods ? "buyerId" : "userId"));
        int incoins = num(o, "paidByIncoinInCent");
        if (incoins > 0) store.journal(buyer, "order cancelled", incoins, 0, str(o, goods ? "goodOrderId" : "orderId"), goods ? 2 : 1);
        if (goods) {
            JsonObject good = CommunityRoutes.good(store, num(o, "goodId"));
            good.addProperty("count", num(good, "count") + num(o, "goodCount"));
            good.addProperty("isForSale", true);
        } else {
            for (JsonElement p : o.getAsJsonArray("printingItems")) buyer.freePrintingPages += num(p.getAsJsonObject(), "freePageCount");
        }
    }

    /**
     * The order string that the Alipay SDK takes. The amount must be what the server priced; the
     * payment itself can't be had, so the order stays unpaid.
     */
    private Object alipayRequest(StubServer.Call c) {
        Store.User u = c.user();
        int type = c.num("orderType", 1);
        if (type == 7) throw notFound("order");
        JsonObject o = order(u, c.str("orderId"), type == 2);
        if (num(o, "status") != 0) throw new ApiError(400, 250, "the order is not waiting for payment");
        if (c.num("actualPriceInCent") != num(o, "actualPriceInCent")) throw new ApiError(400, 255, "the amount is not the order's price");
        String subject = type == 2 ? str(o, "title") : str(o, "retailerName");
        // This order string has no sign or sign_type parameter and its biz_content is raw JSON,
        // unlike a real Alipay app payment string, which is signed by the merchant and carries
        // URL-encoded values.
        return obj("alipayRequestString", "app_id=stand-in&method=alipay.trade.app.pay&charset=utf-8&biz_content="
                + StubServer.GSON.toJson(obj("out_trade_no", c.str("orderId"), "total_amount",
                String.format("%.2f", num(o, "actualPriceInCent") / 100.0), "subject", subject, "timeout_express", "15m")));
    }

    /**
     * "cancel" (buyer, while unpaid), "confirm" (buyer, once delivered or waiting), and for goods
     * orders "deliver" (seller, once paid). Confirming a goods order pays the seller.
     */
    private Object updateOrder(StubServer.Call c) {
        Store.User u = c.user();
        boolean goods = c.num("orderType", 1) == 2;
        JsonObject o = order(u, c.str("orderId"), goods);
        String operation = c.str("operation");
        int status = num(o, "status");
        boolean buyer = u.id.equals(str(o, goods ? "buyerId" : "userId"));
        if (operation.equals("cancel") && buyer && status == 0) {
            cancel(o);
        } else if (operation.equals("deliver") && goods && !buyer && status == 4) {
            o.addProperty("status", 5);
            o.addProperty("deliveriedTime", StubServer.now());
            server.notify(str(o, "buyerId"), "商品已发货", str(o, "title"), "xy://orders/");
        } else if (operation.equals("confirm") && buyer && status >= 2 && status <= 5) {
            o.addProperty("status", 1);
            o.addProperty("completedTime", StubServer.now());
            if (goods) {
                store.journal(store.user(str(o, "sellerId")), "goods sold", num(o, "totalPriceInCent"), 0, str(o, "goodOrderId"), 2);
            }
        } else {
            throw new ApiError(400, 250, "can't " + operation + " this order now");
        }
        return "{\"status\":" + num(o, "status") + "}";
    }

    /** The shop's side, which has no screen in the app: a paid print order is printed and delivered, and its user told. */
    void deliverPrintOrder(String orderId) {
        for (JsonObject o : store.printOrders) {
            if (!orderId.equals(str(o, "orderId"))) continue;
            if (num(o, "status") < 2 || num(o, "status") > 4) throw new ApiError(400, 250, "can't deliver this order now");
            o.addProperty("status", 5);
            o.addProperty("retailerDeliveriedTime", StubServer.now());
            server.notify(str(o, "userId"), "订单已送达", str(o, "retailerName"), "xy://orders/");
            return;
        }
        throw notFound("order");
    }

    /** The TotalOrder of a goods order, with the good's seller and first picture. */
    private JsonObject totalOrder(JsonObject o) {
        JsonObject t = o.deepCopy();
        Store.User seller = store.user(str(o, "sellerId"));
        t.addProperty("sellerName", seller.name());
        t.addProperty("sellerPortrait", seller.portrait());
        t.addProperty("sellerUniversityName", seller.universityName());
        t.addProperty("buyerId", Integer.parseInt(str(o, "buyerId")));
        JsonObject good = CommunityRoutes.good(store, num(o, "goodId"));
        JsonArray pictures = CommunityRoutes.goodJson(store, good).getAsJsonArray("pictures");
        if (pictures != null && pictures.size() > 0) t.addProperty("picture", pictures.get(0).getAsString());
        return t;
    }

    /** status: all, unpaid (0), notConfirmed (paid, not yet confirmed) or completed (1); newest first. */
    private Object orders(StubServer.Call c) {
        Store.User u = c.user();
        String status = c.opt("status") == null ? "all" : c.opt("status");
        List<JsonObject> list = new ArrayList<>();
        List<JsonObject> all = new ArrayList<>();
        for (JsonObject o : store.printOrders) if (u.id.equals(str(o, "userId"))) all.add(o);
        for (JsonObject o : store.goodOrders) if (u.id.equals(str(o, "buyerId"))) all.add(o);
        all.sort(Comparator.comparing((JsonObject o) -> str(o, o.has("goodOrderId") ? "submittedTime" : "userSubmittedTime")).reversed());
        for (JsonObject o : all) {
            expire(o);
            int s = num(o, "status");
            if (status.equals("all") || status.equals("unpaid") && s == 0 || status.equals("notConfirmed") && s >= 2 && s <= 5
                    || status.equals("completed") && s == 1) {
                JsonObject t = o.has("goodOrderId") ? totalOrder(o) : o.deepCopy();
                t.remove("userId");
                if (!o.has("goodOrderId")) t.addProperty("buyerId", Integer.parseInt(u.id));
                t.addProperty("timeToLive", s == 0 ? secondsLeft(o) : 0);
                list.add(t);
            }
        }
        return Store.page(list, c.page());
    }
}
