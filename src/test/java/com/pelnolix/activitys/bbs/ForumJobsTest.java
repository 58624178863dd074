/*
 * Walks the forum screens as a signed-in user: the list opened from the me tab, a bulletin's
 * detail where a reply is posted, the release screen with a picked photo, the three tabs of my
 * forum, and the reward web page whose app links open screens. Most checks read both the screen
 * texts and the in-process server through BaseRequest.retrofit, so each action is seen to reach
 * the server. Setup data goes straight through the APIs, then the screens are opened as a user
 * would open them, with RunApp.settle letting replies land.
 */
package com.pelnolix.activitys.bbs;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.pelnolix.Accounts;
import com.pelnolix.R;
import com.pelnolix.RunApp;
import com.pelnolix.activitys.reward.RewardWebActivity;
import com.pelnolix.activitys.utils.MultPhotosSelectActivity;
import com.pelnolix.adapters.MyBbsPagerAdapter;
import com.pelnolix.commonutils.internetrequest.BaseRequest;
import com.pelnolix.commonutils.internetrequest.BackendJobsTest;
import com.pelnolix.commonutils.internetrequest.api.BulletinApi;
import com.pelnolix.commonutils.internetrequest.api.CommentApi;
import com.pelnolix.commonutils.models.Bulletin;
import com.pelnolix.commonutils.models.Comment;
import com.pelnolix.commonutils.models.UserId;
import com.pelnolix.helpers.UriPathUtils;
import com.pelnolix.stubserver.StubServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static com.pelnolix.activitys.wenku.WenKuJobsTest.home;
import static com.pelnolix.activitys.wenku.WenKuJobsTest.next;
import static com.pelnolix.activitys.wenku.WenKuJobsTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The forum: the list, a bulletin with its replies, posting a bulletin, my forum's three tabs; the reward page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BackendJobsTest.LiteralAddresses.class)
public class ForumJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.startForApp();
    }

    /** The forum, opened from the "me" tab (which saves the profile that my forum shows). */
    private static BBSActivity forum() throws Exception {
        Activity home = home();
        ((FragmentTabHost) home.findViewById(android.R.id.tabhost)).setCurrentTab(3);
        RunApp.settle();
        home.findViewById(R.id.tv_bicycle).performClick();
        return next(BBSActivity.class);
    }

    /** The row of a list that shows the text. */
    private static View row(RecyclerView list, String text) {
        // Only rows currently laid out are child views of the list, so a text scrolled off screen
        // is reported as not listed.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (RunApp.texts(list.getChildAt(i), new ArrayList<String>()).contains(text)) return list.getChildAt(i);
        }
        throw new AssertionError(text + " not listed");
    }

    private static List<String> shown(View view) {
        return RunApp.texts(view, new ArrayList<String>());
    }

    @Test
    public void forumListsBulletinsAndABulletinTakesAReply() throws Exception {
        UserId me = Accounts.signIn(app);
        BBSActivity forum = forum();
        // The seeded bulletin with this title is among the rows laid out on the first page.
        row((RecyclerView) forum.findViewById(R.id.recyclerView), "打印服务上线").performClick();

        BBSDetailActivity detail = next(BBSDetailActivity.class);
        assertTrue(texts(detail).toString(), texts(detail).containsAll(java.util.Arrays.asList(
                "校园助手", "打印服务上线", "上传文件，选择打印店，下单后到店自取或送货上门。")));
        RecyclerView replies = detail.findViewById(R.id.recyclerView);
        replies.getChildAt(0).performClick();
        ((EditText) detail.findViewById(R.id.et_message)).setText("请问营业到几点？");
        detail.findViewById(R.id.btn_send).performClick();
        // settle lets the post return and the reply list reload before it is read.
        RunApp.settle();

        assertTrue(texts(detail).contains("请问营业到几点？"));
        // 101 is the seeded bulletin's id, the same id the reward link opens below; the new reply
        // is the last one on comment page 1.
        List<Comment> stored = BaseRequest.retrofit.create(CommentApi.class).getComments(101, me.token, 1).blockingFirst();
        assertEquals("请问营业到几点？", stored.get(stored.size() - 1).content);
    }

    @Test
    public void releasePostsABulletinWithAPhotoAndTheForumReloads() throws Exception {
        UserId me = Accounts.signIn(app);
        BBSActivity forum = forum();
        // The forum opens the release screen for a result; the intent is kept so the forum can be
        // answered at the end.
        shadowOf(forum).clickMenuItem(R.id.menu_release);
        Intent opened = shadowOf(app).getNextStartedActivity();
        BBSReleaseActivity release = Robolectric.buildActivity(BBSReleaseActivity.class, opened).setup().get();

        // Releasing with an empty title is refused with a toast.
        shadowOf(release).clickMenuItem(R.id.menu_release);
        assertEquals(app.getString(R.string.bbs_release_title_null), ShadowToast.getTextOfLatestToast());

        ((EditText) release.findViewById(R.id.et_title)).setText("出一台台灯");
        ((EditText) release.findViewById(R.id.et_content)).setText("护眼台灯，30元，南苑自取");
        ((ViewGroup) release.findViewById(R.id.ll_photo)).getChildAt(0).performClick();
        // The first slot in the photo row opens the multi-photo picker.
        Intent picker = shadowOf(app).getNextStartedActivity();
        assertEquals(MultPhotosSelectActivity.class.getName(), picker.getComponent().getClassName());
        // The picker lists the device's images (none here) and closes their cursor.
        final MatrixCursor images = new MatrixCursor(new String[]{"_id", "_data", "datetaken"});
        // Robolectric has no media provider, so one is registered for MediaStore's authority that
        // answers every query with the empty cursor.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
            @Override public boolean onCreate() { return true; }
            @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return images; }
            @Override public String getType(Uri u) { return null; }
            @Override public Uri insert(Uri u, ContentValues v) { return null; }
            @Override public int delete(Uri u, String s, String[] a) { return 0; }
            @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        });
        Robolectric.buildActivity(MultPhotosSelectActivity.class, picker).setup();
        // The cursor has to be closed once the picker's setup has read it.
        assertTrue(images.isClosed());
        // The picker's result is built by hand: a JSON list of ImageItem paths under imagePaths,
        // holding one real PNG.
        UriPathUtils.ImageItem photo = new UriPathUtils.ImageItem();
        photo.path = png().getPath();
        shadowOf(release).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra("imagePaths", BaseRequest.gson.toJson(Collections.singletonList(photo))));
        shadowOf(release).clickMenuItem(R.id.menu_release);
        // Two rounds of settle, about four seconds in all, give the upload and the post that
        // follows it time to answer.
        RunApp.settle();
        RunApp.settle();

        assertEquals(app.getString(R.string.bbs_release_success), ShadowToast.getTextOfLatestToast());
        // RESULT_OK is what tells the forum to reload.
        assertEquals(Activity.RESULT_OK, shadowOf(release).getResultCode());
        // The server finds the new bulletin by its title, and it holds one picture.
        Bulletin posted = BaseRequest.retrofit.create(BulletinApi.class).searchBulletins(me.token, "出一台台灯", 1).blockingFirst().get(0);
        assertEquals(1, posted.pictures.size());
        // The forum gets the release result through the kept intent and reloads, so the new title
        // is listed.
        shadowOf(forum).receiveResult(opened, Activity.RESULT_OK, null);
        RunApp.settle();
        row((RecyclerView) forum.findViewById(R.id.recyclerView), "出一台台灯");
    }

    /** A small image file, as the photo picker hands one over. */
    private static File png() throws Exception {
        File file = File.createTempFile("photo", ".png");
        // java.awt draws on the host JVM and ImageIO writes a real PNG file; one red pixel keeps
        // the image from being blank.
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB);
        image.setRGB(3, 4, 0xFF0000);
        javax.imageio.ImageIO.write(image, "png", file);
        return file;
    }

    @Test
    public void myForumListsMyPostsRepliesToMeAndMyReplies() throws Exception {
        UserId me = Accounts.signIn(app);
        UserId other = Accounts.newUser();
        BulletinApi bulletins = BaseRequest.retrofit.create(BulletinApi.class);
        CommentApi comments = BaseRequest.retrofit.create(CommentApi.class);
        Bulletin mine = BaseRequest.gson.fromJson(
                bulletins.createBulletin(me.userId, me.token, "收二手自行车", "预算两百元以内", "[]").blockingFirst(), Bulletin.class);
        // Another user's reply to my bulletin fills replies to me; my reply on bulletin 101 fills
        // my replies.
        comments.postComment(mine.bulletinId, other.token, other.userId, "我有一辆，九成新").blockingFirst();
        comments.postComment(101, me.token, me.userId, "已经用上了，很方便").blockingFirst();

        BBSActivity forum = forum();
        shadowOf(forum).clickMenuItem(R.id.menu_my_bbs);
        MyBBSActivity my = next(MyBBSActivity.class);
        // The adapter hands back each tab's fragment by position: 0 my posts, 1 replies to me, 2
        // my replies.
        MyBbsPagerAdapter tabs = (MyBbsPagerAdapter) ((ViewPager) my.findViewById(R.id.viewPager)).getAdapter();
        assertTrue(shown(tabs.getReleaseFragment(0).getView()).contains("预算两百元以内"));
        assertTrue(shown(tabs.getReplyMeFragment(1).getView()).contains("我有一辆，九成新"));
        // My replies tab lists the bulletin replied to, shown with its author name as seen on
        // bulletin 101's detail.
        assertTrue(shown(tabs.getMyReplyFragment(2).getView()).contains("校园助手"));
    }

    @Test
    public void myForumTabsLoadTheirFirstPageAgainAfterADroppedConnection() throws Exception {
        UserId me = Accounts.signIn(app);
        UserId other = Accounts.newUser();
        Bulletin mine = BaseRequest.gson.fromJson(BaseRequest.retrofit.create(BulletinApi.class)
                .createBulletin(me.userId, me.token, "借一把雨伞", "明天还", "[]").blockingFirst(), Bulletin.class);
        CommentApi comments = BaseRequest.retrofit.create(CommentApi.class);
        comments.postComment(mine.bulletinId, other.token, other.userId, "宿舍楼下有").blockingFirst();
        comments.postComment(101, me.token, me.userId, "周末营业吗").blockingFirst();
        Accounts.failNext(null);
        BBSActivity forum = forum();
        // Each path part picks out one tab's list request, in tab order: my posts, replies to me,
        // my replies.
        for (String part : new String[]{"/bulletins?", "/bulletin-others-replies?", "/bulletin-replies?"}) Accounts.failNext(part);
        shadowOf(forum).clickMenuItem(R.id.menu_my_bbs);
        MyBBSActivity my = next(MyBBSActivity.class);
        MyBbsPagerAdapter tabs = (MyBbsPagerAdapter) ((ViewPager) my.findViewById(R.id.viewPager)).getAdapter();
        View[] pages = {tabs.getReleaseFragment(0).getView(), tabs.getReplyMeFragment(1).getView(), tabs.getMyReplyFragment(2).getView()};
        // The next layout of each list asks for more again
        for (View page : pages) page.findViewById(R.id.recyclerView).requestLayout();
        RunApp.settle();
        // Each tab shows its first page after all, so the failed first load was requested again.
        assertTrue(shown(pages[0]).contains("明天还"));
        assertTrue(shown(pages[1]).contains("宿舍楼下有"));
        assertTrue(shown(pages[2]).contains("校园助手"));
    }

    @Test
    public void rewardEntryOpensTheConfiguredPageWhoseAppLinksOpenScreens() throws Exception {
        // The reward page takes its link from this system property, pointed at the server's reward
        // path.
        System.setProperty("pelnolix.reward.url", StubServer.startForApp().apiUrl() + "reward");
        Activity home = home();
        home.findViewById(R.id.ll_index4).performClick();
        RewardWebActivity reward = next(RewardWebActivity.class);
        android.webkit.WebView page = reward.findViewById(R.id.webView);
        assertEquals(StubServer.startForApp().apiUrl() + "reward", shadowOf(page).getLastLoadedUrl());
        // The title comes from a string resource, not from the loaded page.
        assertEquals(app.getString(R.string.reward_web_title), reward.getTitle().toString());

        // Calling the WebView client directly stands for a tap on a link: the app_url parameter,
        // once percent-decoded, names bulletin get with bulletin-id 101, and the page opens
        // BBSDetailActivity with that id.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
                "http://page.example/reward?app_url=xy%3A%2F%2Fbulletin%2Fget%2Fbulletin-id%3D101");
        assertEquals("101", next(BBSDetailActivity.class).getIntent().getStringExtra("bulletin-id"));
    }
}
