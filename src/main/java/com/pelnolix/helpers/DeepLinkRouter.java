package com.pelnolix.helpers;

import android.content.Context;
import android.content.Intent;

import com.pelnolix.activitys.Navigation2Activity;
import com.pelnolix.activitys.ad.PrintMoneyActivity;
import com.pelnolix.activitys.bbs.BBSDetailActivity;
import com.pelnolix.activitys.bbs.BBSReleaseActivity;
import com.pelnolix.activitys.bbs.WebEventActivity;
import com.pelnolix.activitys.good.GoodDetail2Activity;
import com.pelnolix.activitys.print.AllOrderActivity;
import com.pelnolix.activitys.user.FeedbackActivity;
import com.pelnolix.activitys.wenku.WenKuDetailActivity;
import com.pelnolix.activitys.wenku.WenKuSearchActivity;
import com.pelnolix.commonutils.internetrequest.BaseRequest;
import com.pelnolix.commonutils.models.AdvertisementInfo;

import java.util.Map;

public class DeepLinkRouter {
    /**
     * Splits on "&", then at the first "=" of each piece, so "copy-id=7&x=a=b" gives {copy-id: 7,
     * x: a=b}. Pieces with no "=" are dropped, an empty query yields an empty map, a repeated key
     * keeps its last value, and nothing is percent-decoded.
     */
    private static Map<String, String> parseQuery(String query) {
        Map<String, String> result = new android.support.v4.util.ArrayMap<>();
        String parts[] = query.split("&");
        for (int i = 0; i < parts.length; i++) {
            int cut = parts[i].indexOf("=");
            if (cut < 0) {
                continue;
            }
            result.put(parts[i].substring(0, cut), parts[i].substring(cut + 1));
        }
        return result;
    }

    private static void openHome(Context context, String path) {
        Intent intent = new Intent(context, Navigation2Activity.class);
        // With CLEAR_TOP and SINGLE_TOP together, an existing Navigation2Activity in the task has
        // the activities above it finished and receives this intent through onNewIntent rather
        // than being recreated.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    public static void route(Context context, String url, AdvertisementInfo advertisementInfo) {
        // Null and empty links are dropped before any prefix test.
        if (url == null || url.equals("")) return;
        if (url.startsWith("http://") || url.startsWith("https://")) {
            Intent intent = new Intent(context, WebEventActivity.class);
            intent.putExtra("path", url);
            // The ad info travels as a JSON string under "advertisementInfo", serialized with the
            // shared BaseRequest.gson.
            intent.putExtra("advertisementInfo", BaseRequest.gson.toJson(advertisementInfo));
            context.startActivity(intent);
            return;
        }
        if (!url.startsWith("xy://")) return;
        String parsedUrl = url.substring(5); // get rid of the schema
        // Matched by plain prefix, so "homeanything" also opens home. The branches are exclusive:
        // the first match wins and a path matching none is ignored.
        if (parsedUrl.startsWith("home")) {
            openHome(context, parsedUrl);
        } else if (parsedUrl.startsWith("copy/")) {
            openWenKu(context, parsedUrl.substring(5));
        } else if (parsedUrl.startsWith("copies/")) {
            openWenKu(context, parsedUrl.substring("copies/".length()));
        } else if (parsedUrl.startsWith("goods/")) {
            openGoods(context, parsedUrl.substring("goods/".length()));
        } else if (parsedUrl.startsWith("file/")) {
            openFile(context, parsedUrl.substring(5));
        } else if (parsedUrl.startsWith("wallet/")) {
            openWallet(context, parsedUrl.substring("wallet/".length()));
        } else if (parsedUrl.startsWith("bulletin/")) {
            openBulletin(context, parsedUrl.substring("bulletin/".length()));
        } else if (parsedUrl.startsWith("report/")) {
            openReport(context, parsedUrl.substring("report/".length()));
        } else if (parsedUrl.startsWith("orders/")) {
            openOrders(context, parsedUrl.substring("orders/".length()));
        }
    }

    private static void openWenKu(Context context, String parsedUrl) {
        if (parsedUrl.startsWith("get/")) {
            String query = parsedUrl.substring("get/".length());
            Map<String, String> params = parseQuery(query);
            // When both keys are present copy-id wins and the search screen is not opened; with
            // neither key, nothing starts.
            if (params.containsKey("copy-id")) {
                Intent intent = new Intent(context, WenKuDetailActivity.class);
                intent.putExtra("copyId", params.get("copy-id"));
                context.startActivity(intent);
            } else if (params.containsKey("query")) {
                Intent intent = new Intent(context, WenKuSearchActivity.class);
                intent.putExtra("query", params.get("query"));
                context.startActivity(intent);
            }
        }
    }

    private static void openGoods(Context context, String parsedUrl) {
        if (parsedUrl.startsWith("get/")) {
            String query = parsedUrl.substring("get/".length());
            Map<String, String> params = parseQuery(query);
            if (params.containsKey("good-id")) {
                Intent intent = new Intent(context, GoodDetail2Activity.class);
                // The value is passed as a String, e.g. "42" from "get/good-id=42".
                intent.putExtra("goodId", params.get("good-id"));
                context.startActivity(intent);
            }
        }
    }

    private static void openFile(Context context, String parsedUrl) {

    }

    private static void openWallet(Context context, String parsedUrl) {
        // Every wallet/ link opens the same screen with no extras.
        Intent intent = new Intent(context, PrintMoneyActivity.class);
        context.startActivity(intent);
    }

    private static void openBulletin(Context context, String parsedUrl) {
        if (parsedUrl.startsWith("add/")) {
            String query = parsedUrl.substring("add/".length());
            Intent intent = new Intent(context, BBSReleaseActivity.class);
            Map<String, String> params = parseQuery(query);
            // Unlike the get/ branches, the release screen starts even when neither title nor
            // content is given; each extra is set only when its key is present.
            if (params.containsKey("title")) {
                intent.putExtra("title", params.get("title"));
            }
            if (params.containsKey("content")) {
                intent.putExtra("content", params.get("content"));
            }
            context.startActivity(intent);
        } else if (parsedUrl.startsWith("get/")) {
            String query = parsedUrl.substring("get/".length());
            Map<String, String> params = parseQuery(query);
            Intent intent = new Intent(context, BBSDetailActivity.class);
            if (params.containsKey("bulletin-id")) {
                // The extra key keeps the link's hyphenated spelling "bulletin-id", and the detail
                // screen starts even without it.
                intent.putExtra("bulletin-id", params.get("bulletin-id"));
            }
            context.startActivity(intent);
        }
    }

    private static void openReport(Context context, String parsedUrl) {
        // Any report/ link opens feedback with no extras.
        Intent intent = new Intent(context, FeedbackActivity.class);
        context.startActivity(intent);
    }

    private static void openOrders(Context context, String parsedUrl) {
        // Any orders/ link opens the full order list with no extras.
        Intent intent = new Intent(context, AllOrderActivity.class);
        context.startActivity(intent);
    }
}
