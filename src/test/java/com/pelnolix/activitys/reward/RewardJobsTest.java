/*
 * Drives the native reward screens of the app against the StubServer and checks both what the
 * screens show and what the server then holds, through a RewardApi client shared by all tests.
 * Each test signs in through Accounts, builds the list screen with list(), then finds rows by
 * their text with row() and answers through answer(), which clicks and settles before reading the
 * latest dialog. Loads are made to fail with Accounts.failNext before a screen is built, and a
 * later layout pass must ask for the same page again. Tabs of the "mine" screen are reached
 * through byMe() and tab(), which look up the fragment by its class.
 */
package com.pelnolix.activitys.reward;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.pelnolix.Accounts;
import com.pelnolix.R;
import com.pelnolix.RunApp;
import com.pelnolix.commonutils.internetrequest.BaseRequest;
import com.pelnolix.commonutils.internetrequest.api.RewardApi;
import com.pelnolix.commonutils.models.Reward;
import com.pelnolix.commonutils.models.RewardMe;
import com.pelnolix.commonutils.models.UserId;
import com.pelnolix.fragments.RewardByMeFragment;
import com.pelnolix.fragments.RewardByOthersFragment;
import com.pelnolix.stubserver.StubServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.pelnolix.activitys.wenku.WenKuJobsTest.next;
import static com.pelnolix.activitys.wenku.WenKuJobsTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The native reward screens, started directly (the home shortcut opens the web version): the list
 * and answering, one reward, publishing, my rewards and my answers, passing an answer. The screen
 * is tall enough to lay out every row.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2400dp")
public class RewardJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One API client for the whole class, used to seed rewards and replies and to read back what
     * the screens sent; it is created once the server has been started.
     */
    private static RewardApi rewards;

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.startForApp();
        rewards = BaseRequest.retrofit.create(RewardApi.class);
    }

    /**
     * setup() takes the activity through create, start and resume, and settle() lets the first
     * page load finish, so callers can read rows at once.
     */
    private static RewardActivity list() throws Exception {
        RewardActivity list = Robolectric.buildActivity(RewardActivity.class).setup().get();
        RunApp.settle();
        return list;
    }

    /** The row of a list that shows the text. */
    private static View row(View list, String text) {
        RecyclerView rows = list.findViewById(R.id.recyclerView);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (RunApp.texts(rows.getChildAt(i), new ArrayList<String>()).contains(text)) return rows.getChildAt(i);
        }
        throw new AssertionError(text + " not listed");
    }

    /** Clicks "get reward" and confirms the reply dialog with the text. */
    private static void answer(View getReward, String text) throws Exception {
        // The click must settle before the dialog is read, and the confirm must settle so the
        // reply request and its toast have finished when the caller checks them.
        getReward.performClick();
        RunApp.settle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_content)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        RunApp.settle();
    }

    @Test
    public void listShowsRewardsAndOneIsAnswered() throws Exception {
        UserId me = Accounts.signIn(app);
        // The first page is lost once; the next load asks for it again.
        Accounts.failNext(null);
        Accounts.failNext("rewards?token=" + me.token + "&query=&status=all&pageNumber=1");
        RewardActivity list = list();
        // Forcing a new layout pass is what makes the list ask again for the page whose first load
        // failed.
        list.findViewById(R.id.recyclerView).requestLayout();
        RunApp.settle();
        View row = row(list.getWindow().getDecorView(), "帮忙取快递");
        assertTrue(texts(list).containsAll(Arrays.asList("南苑快递点取一个小件送到图书馆", "校园助手", "5.00")));

        answer(row.findViewById(R.id.btn_get_reward), "我下午去取");
        assertEquals(app.getString(R.string.reward_get_reward_success), ShadowToast.getTextOfLatestToast());
        // Reading the reply back through the API shows the answer reached the server, not only the
        // success toast; the answered reward has id 102, the same id the detail screen receives.
        RewardMe mine = rewards.getRewardMes(me.userId, me.token, 1).blockingFirst().get(0);
        assertEquals(102, mine.rewardId);
        assertEquals("我下午去取", mine.replyContent);
    }

    @Test
    public void aRewardShowsWithItsRepliesAndTakesOneThere() throws Exception {
        Accounts.signIn(app);
        row(list().getWindow().getDecorView(), "帮忙取快递").performClick();
        RewardDetailActivity detail = next(RewardDetailActivity.class);
        // The list passes the reward's id to the detail screen as the "rewardId" extra; 0 would
        // mean it was missing.
        assertEquals(102, detail.getIntent().getIntExtra("rewardId", 0));
        assertTrue(texts(detail).toString(), texts(detail).containsAll(Arrays.asList(
                "校园助手", "帮忙取快递", "南苑快递点取一个小件送到图书馆", "5.00", "领取悬赏")));
        // This text must not appear on the detail screen.
        assertFalse(texts(detail).contains("取件码 8-2-1031"));

        answer(detail.findViewById(R.id.btn_get_reward), "顺路，我去");
        // The new reply shows on the same detail screen without reopening it.
        assertTrue(texts(detail).contains("顺路，我去"));
    }

    @Test
    public void releasePublishesAReward() throws Exception {
        UserId me = Accounts.signIn(app);
        list().findViewById(R.id.imageButton).performClick();
        RewardReleaseActivity release = next(RewardReleaseActivity.class);
        // Publishing with every field empty is refused with reward_release_empty and the screen
        // stays open.
        shadowOf(release).clickMenuItem(R.id.menu_release);
        assertEquals(app.getString(R.string.reward_release_empty), ShadowToast.getTextOfLatestToast());

        ((EditText) release.findViewById(R.id.et_title)).setText("帮忙打印讲义");
        ((EditText) release.findViewById(R.id.et_content)).setText("打印两份送到三号楼");
        ((EditText) release.findViewById(R.id.et_price)).setText("3.5");
        shadowOf(release).clickMenuItem(R.id.menu_release);
        RunApp.settle();

        assertEquals(app.getString(R.string.reward_release_success), ShadowToast.getTextOfLatestToast());
        assertTrue(release.isFinishing());
        // The first reward on page 1 is taken to be the one just published.
        Reward posted = rewards.getRewards(me.userId, me.token, 1).blockingFirst().get(0);
        assertEquals("帮忙打印讲义", posted.title);
        // The typed price is kept in cents: "3.5" becomes 3.5 × 100 = 350.
        assertEquals(350, posted.priceInCent);
        // A freshly built list shows the new reward.
        row(list().getWindow().getDecorView(), "帮忙打印讲义");
    }

    @Test
    public void mineListsMyAnswersAndMyRewards() throws Exception {
        UserId me = Accounts.signIn(app);
        // Seeding through the API gives one reward this user posted and one answer to reward 102.
        Reward mine = rewards.createReward(me.userId, me.token, "收旧课本", "大一的高数和英语", 800).blockingFirst();
        rewards.postReply(me.userId, 102, me.token, "我来").blockingFirst();

        RewardByMeActivity my = byMe();
        assertTrue(texts(my).containsAll(Arrays.asList(
                app.getString(R.string.reward_by_me_tab1), app.getString(R.string.reward_by_me_tab2))));
        assertTrue(shown(tab(my, RewardByMeFragment.class)).contains("帮忙取快递"));
        // The RewardByOthersFragment tab lists the reward this user created, and a click opens its
        // detail with the same id.
        row(tab(my, RewardByOthersFragment.class), "收旧课本").performClick();
        assertEquals(mine.rewardId, next(RewardDetailActivity.class).getIntent().getIntExtra("rewardId", 0));
    }

    @Test
    public void myTabsLoadTheirFirstPageAgainAfterADroppedConnection() throws Exception {
        UserId me = Accounts.signIn(app);
        rewards.createReward(me.userId, me.token, "借计算器", "考试用一天", 300).blockingFirst();
        rewards.postReply(me.userId, 102, me.token, "我有").blockingFirst();
        // The failure is queued before list() so that the first load is lost, as in the list test.
        Accounts.failNext(null);
        RewardActivity list = list();
        // Each tab's first page request is made to fail once, matched by a piece of its URL.
        Accounts.failNext("/reward-replies?");
        Accounts.failNext(me.userId + "/rewards?");
        shadowOf(list).clickMenuItem(R.id.menu_me);
        RewardByMeActivity my = next(RewardByMeActivity.class);
        // The next layout of each list asks for more again
        tab(my, RewardByMeFragment.class).findViewById(R.id.recyclerView).requestLayout();
        tab(my, RewardByOthersFragment.class).findViewById(R.id.recyclerView).requestLayout();
        RunApp.settle();
        assertTrue(shown(tab(my, RewardByMeFragment.class)).contains("帮忙取快递"));
        row(tab(my, RewardByOthersFragment.class), "借计算器");
    }

    @Test
    public void thePosterPassesAnAnswerAndTheRewardCloses() throws Exception {
        // A second user answers a reward posted by the signed-in one, so the poster can pass that
        // answer.
        UserId me = Accounts.signIn(app);
        UserId other = Accounts.newUser();
        rewards.createReward(me.userId, me.token, "借一把伞", "晚上八点前送到北门", 300).blockingFirst();
        Reward mine = rewards.getRewards(me.userId, me.token, 1).blockingFirst().get(0);
        rewards.postReply(other.userId, mine.rewardId, other.token, "我有两把").blockingFirst();

        row(tab(byMe(), RewardByOthersFragment.class), "借一把伞").performClick();
        RewardDetailActivity detail = next(RewardDetailActivity.class);
        assertTrue(texts(detail).contains("我有两把"));
        detail.findViewById(R.id.btn_confirm).performClick();
        RewardConfirmActivity confirm = next(RewardConfirmActivity.class);
        // The ll_pass control of the answer's row passes it.
        row(confirm.getWindow().getDecorView(), "我有两把").findViewById(R.id.ll_pass).performClick();
        RunApp.settle();

        // After passing, the answer's replyStatus is 1 for the one who answered and the reward's
        // status is 1.
        assertEquals(1, rewards.getRewardMes(other.userId, other.token, 1).blockingFirst().get(0).replyStatus);
        assertEquals(1, rewards.getReward(mine.rewardId, me.token).blockingFirst().status);
        // A new detail screen built from the same intent loads the reward again and shows it
        // closed.
        Activity again = Robolectric.buildActivity(RewardDetailActivity.class, detail.getIntent()).setup().get();
        RunApp.settle();
        // The expected label is util_last, then 0, then util_second.
        assertTrue(texts(again).contains(app.getString(R.string.util_last) + "0" + app.getString(R.string.util_second)));
    }

    @Test
    public void anEmptyReplyAndAReplyToAClosedRewardAreRefused() throws Exception {
        UserId me = Accounts.signIn(app);
        UserId poster = Accounts.newUser();
        UserId other = Accounts.newUser();
        // The reward is closed beforehand by passing another user's answer through the API.
        Reward closed = rewards.createReward(poster.userId, poster.token, "已结束的悬赏", "帮忙占座", 200).blockingFirst();
        rewards.postReply(other.userId, closed.rewardId, other.token, "我去").blockingFirst();
        int reply = rewards.getReplies(poster.userId, closed.rewardId, poster.token).blockingFirst().get(0).rewardReplyId;
        rewards.passReply(poster.userId, closed.rewardId, reply, poster.token).blockingFirst();
        RewardActivity list = list();

        // An empty answer is refused with the "missing content" toast.
        answer(row(list.getWindow().getDecorView(), "帮忙取快递").findViewById(R.id.btn_get_reward), "");
        assertEquals("missing content", ShadowToast.getTextOfLatestToast());
        // Answering the closed reward is refused with "the reward is closed".
        answer(row(list.getWindow().getDecorView(), "已结束的悬赏").findViewById(R.id.btn_get_reward), "我来");
        assertEquals("the reward is closed", ShadowToast.getTextOfLatestToast());
        // Neither refused answer was stored for this user.
        assertTrue(rewards.getRewardMes(me.userId, me.token, 1).blockingFirst().isEmpty());
    }

    /**
     * next, imported from WenKuJobsTest, supplies the RewardByMeActivity that the menu click
     * started.
     */
    private RewardByMeActivity byMe() throws Exception {
        RewardActivity list = list();
        shadowOf(list).clickMenuItem(R.id.menu_me);
        return next(RewardByMeActivity.class);
    }

    /**
     * Returns the root view of the first attached fragment of the given class, or fails if none is
     * attached.
     */
    private static View tab(RewardByMeActivity my, Class<? extends Fragment> type) {
        for (Fragment f : my.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return f.getView();
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

    /**
     * Collects every text under the view into a fresh list through RunApp.texts.
     */
    private static List<String> shown(View view) {
        return RunApp.texts(view, new ArrayList<String>());
    }
}
