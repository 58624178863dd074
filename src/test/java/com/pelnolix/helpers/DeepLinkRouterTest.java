/*
 * Runs DeepLinkRouter under Robolectric against the StubServer and reads back, from the
 * application's shadow, the activity each link starts. open() clears the queue of started
 * activities before routing, and opens() then checks the started screen's class and one string
 * extra. The notification test posts two notifications on the server before NotificationService
 * starts, polls until the wallet one is shown, and replays its tap intent through
 * Navigation2Activity to check the screen it leads to.
 */
package com.pelnolix.helpers;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.pelnolix.Accounts;
import com.pelnolix.R;
import com.pelnolix.RunApp;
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
import com.pelnolix.commonutils.models.UserId;
import com.pelnolix.services.NotificationService;
import com.pelnolix.stubserver.StubServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Deep links to the screens they open, and server notifications whose tap follows one. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkRouterTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.startForApp();
    }

    private final Application app = RuntimeEnvironment.getApplication();

    /** The intent of the screen that the link opens, or null. */
    private Intent open(Context from, String url) {
        while (shadowOf(app).getNextStartedActivity() != null) ;
        // The empty loop just before drains earlier starts, so the intent read back next can only
        // come from this call; a link that route does not handle gives null.
        DeepLinkRouter.route(from, url, null);
        return shadowOf(app).getNextStartedActivity();
    }

    private void opens(Context from, String url, Class<?> screen, String extra, String value) {
        Intent intent = open(from, url);
        // The link is the assertion message, so a failure names the link that broke.
        assertEquals(url, screen.getName(), intent.getComponent().getClassName());
        // A null extra skips the extra check.
        if (extra != null) assertEquals(url, value, intent.getStringExtra(extra));
    }

    @Test
    public void eachLinkOpensItsScreen() {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        // An https link opens WebEventActivity and passes the whole link unchanged as the path
        // extra.
        opens(from, "https://printshop.example/event", WebEventActivity.class, "path", "https://printshop.example/event");
        // Without an advertisement (a notification's link) the page keeps the screen's title.
        Activity page = Robolectric.buildActivity(WebEventActivity.class, open(from, "http://printshop.example/event")).setup().get();
        assertEquals(app.getString(R.string.app_name), page.getTitle().toString());
        opens(from, "xy://home", Navigation2Activity.class, null, null);
        // An xy link's arguments follow the action as key=value text: copy-id=7 reaches the screen
        // as the copyId extra "7".
        opens(from, "xy://copy/get/copy-id=7", WenKuDetailActivity.class, "copyId", "7");
        opens(from, "xy://copies/get/query=高数&page=1", WenKuSearchActivity.class, "query", "高数");
        opens(from, "xy://goods/get/good-id=3", GoodDetail2Activity.class, "goodId", "3");
        opens(from, "xy://wallet/", PrintMoneyActivity.class, null, null);
        // Only the first = of a pair ends the key: content=a=b keeps a=b as the content.
        opens(from, "xy://bulletin/add/title=失物&content=a=b", BBSReleaseActivity.class, "content", "a=b");
        // Here the extra keeps the key as the link writes it, bulletin-id, not a renamed form as
        // for copyId or goodId.
        opens(from, "xy://bulletin/get/bulletin-id=9", BBSDetailActivity.class, "bulletin-id", "9");
        opens(from, "xy://report/", FeedbackActivity.class, null, null);
        opens(from, "xy://orders/", AllOrderActivity.class, null, null);
        // An xy host with no screen, the list action on copy, and an ftp link each start nothing.
        assertNull(open(from, "xy://file/1"));
        assertNull(open(from, "xy://copy/list/"));
        assertNull(open(from, "ftp://printshop.example/"));
    }

    @Test
    public void notificationTapFollowsItsLink() throws Exception {
        // The user's id addresses both notifications, and the whole UserId is handed to the
        // service as JSON below.
        UserId user = Accounts.signIn(app);
        // Sent before the service connects: the server keeps it until the user's connection takes it.
        StubServer.startForApp().notify(user.userId, "悬赏回复已通过", "奖励已到账", "xy://wallet/");
        // A later one with another link leaves the first one's link as it was.
        StubServer.startForApp().notify(user.userId, "订单已送达", "请确认收货", "xy://orders/");
        Intent start = new Intent(app, NotificationService.class).putExtra("USERID", BaseRequest.gson.toJson(user));
        ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class, start).create().startCommand(0, 1);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = null;
        // Up to ten settle rounds; stops once the wallet notification is found and both have been
        // posted, so the later one has arrived before the first one's link is checked.
        for (int i = 0; i < 10 && (shown == null || shadowOf(manager).getAllNotifications().size() < 2); i++) {
            RunApp.settle();
            for (Notification n : shadowOf(manager).getAllNotifications()) {
                if ("悬赏回复已通过".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) shown = n;
            }
        }
        service.destroy();

        // The intent the PendingIntent would send on a tap; it carries REDIRECT_ACTION rather than
        // naming the wallet screen.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals("REDIRECT_ACTION", tap.getAction());
        // Navigation2Activity receives the tap and must route the notification's link itself.
        Robolectric.buildActivity(Navigation2Activity.class, tap).setup();
        RunApp.settle();
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null && next.getComponent() == null) ;
        // The loop above skips started intents that have no component, so next is the first screen
        // named explicitly; it must be the wallet, the first notification's link, untouched by the
        // second.
        assertEquals(PrintMoneyActivity.class.getName(), next.getComponent().getClassName());
    }
}
