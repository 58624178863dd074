/*
 * Shows a paged, pull-to-refresh list of rewards and lets the user open a reward, reply to it,
 * publish a new one or view their own. Pages are fetched through the reward API on an IO thread
 * and delivered on the main thread. The page counter and loading flag are shared by loadRewards,
 * the refresh listener and onCreate. onCreate runs initViews first, then loads the stored user and
 * creates the service, and only then posts the first load. Replies go from a reply dialog into
 * sendReply, which keeps a loading dialog up until the post ends.
 */
package com.pelnolix.activitys.reward;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.pelnolix.R;
import com.pelnolix.adapters.RewardListAdapter;
import com.pelnolix.activitys.BaseActivity;
import com.pelnolix.commonutils.internetrequest.BaseRequest;
import com.pelnolix.commonutils.internetrequest.api.RewardApi;
import com.pelnolix.commonutils.models.Reward;
import com.pelnolix.commonutils.models.UserId;
import com.pelnolix.commonutils.storage.UserPreferences;
import com.pelnolix.fragments.LoadingDialogFragment;
import com.pelnolix.fragments.RewardReplyDialog;
import com.pelnolix.helpers.ErrorHandler;
import com.pelnolix.views.LoadMoreRecyclerView;

import io.reactivex.observers.DisposableObserver;

import java.util.List;

public class RewardActivity extends BaseActivity implements View.OnClickListener, RewardListAdapter.RewardActionListener {

    private RewardApi rewardService;
    private LoadMoreRecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;
    private RewardListAdapter adapter;

    private UserId user;
    /**
     * Next page number to request, starting at 1; 0 stops paging, and loadRewards advances it as
     * soon as a request is built.
     */
    private int page;
    /**
     * True while a page request is in flight, so scroll and refresh triggers cannot start a second
     * request.
     */
    private boolean loading;

    /**
     * Posts the reply text for the given reward with the stored user's id and token; the loading
     * dialog is dismissed on error and on completion.
     */
    private void sendReply(final Reward reward, String replyContent) {
        final LoadingDialogFragment dialog = LoadingDialogFragment.show(getSupportFragmentManager());
        rewardService.postReply(user.userId, reward.rewardId, user.token, replyContent)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<String>() {

                    // The response body is ignored; success is judged only by the stream
                    // completing.
                    @Override
                    public void onNext(String value) {

                    }

                    @Override
                    public void onError(Throwable e) {
                        dialog.dismiss();
                        ErrorHandler.handle(RewardActivity.this, e);
                    }

                    // The success toast appears only when the stream completes without error.
                    @Override
                    public void onComplete() {
                        dialog.dismiss();
                        Toast.makeText(RewardActivity.this, R.string.reward_get_reward_success, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    private void loadRewards() {
        // page 0 means there is nothing more to load
        if (page == 0 || loading) return;
        loading = true;
        // page++ sends the current number and then advances it: the first call sends 1 and leaves
        // page at 2, which is why onNext treats page == 2 as the first page.
        rewardService.getRewards(user.token, "", "all", page++)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<List<Reward>>() {
                    @Override
                    public void onNext(List<Reward> value) {
                        // An empty page ends paging. Page 0 blocks further loads and the adapter
                        // stops offering more until a refresh resets both. An empty first page
                        // also empties the list.
                        if (value.size() == 0) {
                            if (page == 2) adapter.setRewards(value);
                            page = 0;
                            adapter.setLoading(false);
                        } else if (page == 2) {
                            // page was already advanced, so this is the first page
                            adapter.setRewards(value);
                        } else {
                            adapter.appendRewards(value);
                        }
                    }

                    // Example: a failed request for page 3 has already moved page to 4, and the
                    // decrement restores 3. Because onComplete does not follow an error, the flag
                    // and spinner are reset here as well.
                    @Override
                    public void onError(Throwable e) {
                        ErrorHandler.handle(RewardActivity.this, e);
                        // The failed page is asked for again on the next load.
                        page--;
                        loading = false;
                        swipeRefresh.setRefreshing(false);
                    }

                    // Clearing the guard lets the next scroll to the end fetch the following page.
                    @Override
                    public void onComplete() {
                        loading = false;
                        swipeRefresh.setRefreshing(false);
                    }
                });
    }

    /**
     * The reward is captured so that the text entered in the dialog is posted against this reward
     * through sendReply.
     */
    @Override
    public void onGetRewardClicked(final Reward reward) {
        RewardReplyDialog replyDialog = new RewardReplyDialog();
        replyDialog.setListener(new RewardReplyDialog.OnReplyListener() {
            @Override
            public void onReply(String replyContent) {
                sendReply(reward, replyContent);

            }
        });
        replyDialog.show(getSupportFragmentManager(), "rewardReply");
    }

    @Override
    public void onRewardItemClicked(Reward reward) {
        Intent intent = new Intent(this, RewardDetailActivity.class);
        // The detail screen receives only the reward id, under the "rewardId" key.
        intent.putExtra("rewardId", reward.rewardId);
        startActivity(intent);
    }

    /**
     * Must run before any load, since loadRewards and its callbacks use adapter and swipeRefresh.
     */
    public void initViews() {
        recyclerView = (LoadMoreRecyclerView) findViewById(R.id.recyclerView);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);

        swipeRefresh.setColorSchemeResources(R.color.sky_blue);

        adapter = new RewardListAdapter(this);
        adapter.setListener(this);

        recyclerView.setAdapter(adapter);
        // Reaching the end of the list calls loadRewards, which returns early when paging has
        // ended or a request is still running.
        recyclerView.setLoadMoreListener(new LoadMoreRecyclerView.LoadMoreListener() {
            @Override
            public void onLoadMore() {
                loadRewards();
            }
        });

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh restarts from page 1 and turns the adapter's load-more state back on
                // after an empty page turned it off; the first page then replaces the list in
                // onNext.
                page = 1;
                adapter.setLoading(true);
                loadRewards();
            }
        });

        // The image button is handled by onClick and opens the release screen.
        findViewById(R.id.imageButton).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.imageButton) {
            startActivity(new Intent(this, RewardReleaseActivity.class));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reward);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        initViews();

        // The stored user supplies the id and token used by the requests on this screen.
        user = UserPreferences.getObject(this, UserId.class);
        // The API client is created once from the shared Retrofit instance and then reused.
        if (rewardService == null) rewardService = BaseRequest.retrofit.create(RewardApi.class);
        page = 1;
        loading = false;

        // Posting defers the first load to the view's message queue, so the refresh spinner is set
        // after onCreate returns.
        swipeRefresh.post(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(true);
                loadRewards();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_reward, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The "me" item opens the user's own rewards; any other item goes to the base class.
        if (item.getItemId() == R.id.menu_me) {
            startActivity(new Intent(this, RewardByMeActivity.class));
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
