/*
 * Shows the rewards returned by getRewards in the shared swipe-to-refresh list, page by page, and
 * opens the detail screen with a reward's id when it is tapped. page counts from 1 and is the next
 * number to ask for. It advances with each request, steps back on error and drops to 0 after an
 * empty page. loading prevents a second request while one is pending. The first request is posted
 * to the list so it starts once the view is attached, and the spinner is shown. A refresh disposes
 * any pending request, returns to page 1 and reloads.
 */
package com.pelnolix.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnolix.activitys.reward.RewardDetailActivity;
import com.pelnolix.adapters.MyRewardAdapter;
import com.pelnolix.commonutils.internetrequest.BaseRequest;
import com.pelnolix.commonutils.internetrequest.api.RewardApi;
import com.pelnolix.commonutils.models.Reward;
import com.pelnolix.commonutils.models.UserId;
import com.pelnolix.commonutils.storage.UserPreferences;
import com.pelnolix.helpers.ErrorHandler;
import com.pelnolix.views.LoadMoreRecyclerView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

public class RewardByOthersFragment extends RewardListBaseFragment implements MyRewardAdapter.MyRewardActionListener {

    private MyRewardAdapter adapter;

    private UserId user;
    private RewardApi rewardApi;

    /**
     * Next page number, counted from 1. 0 ends paging.
     */
    private int page;
    /**
     * Set while a request is pending so that load-more and refresh do not overlap.
     */
    private boolean loading;
    /**
     * The pending request, kept so that a refresh can dispose it.
     */
    private io.reactivex.observers.DisposableObserver<List<Reward>> pageObserver;

    @Override
    public void onRewardClicked(Reward reward) {
        Intent intent = new Intent(getActivity(), RewardDetailActivity.class);
        // Only the id is passed, under the key "rewardId".
        intent.putExtra("rewardId", reward.rewardId);
        startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Needs the base class to inflate the layout and assign recyclerView and refreshLayout
        // before the rest of this method.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Read before any request, since each request sends userId and token.
        user = UserPreferences.getObject(getContext(), UserId.class);

        adapter = new MyRewardAdapter(getContext());
        adapter.setListener(this);
        recyclerView.setAdapter(adapter);

        if (rewardApi == null) {
            rewardApi = BaseRequest.retrofit.create(RewardApi.class);
        }

        // A new adapter starts empty, so numbering begins at 1 again.
        page = 1;
        loading = false;

        recyclerView.setLoadMoreListener(new LoadMoreRecyclerView.LoadMoreListener() {
            @Override
            public void onLoadMore() {
                loadRewards();
            }
        });
        // Posted so the initial load and spinner run after the view is attached, not during its
        // creation.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
                loadRewards();
            }
        });

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Restarts from page 1 and lets load-more fire again. The first response then
                // replaces the old list. A page still in flight is dropped so the reload runs.
                page = 1;
                adapter.setLoading(true);
                if (loading) {
                    pageObserver.dispose();
                    loading = false;
                }
                loadRewards();
            }
        });

        return view;
    }

    private void loadRewards() {

        // Skips the call once an empty page set page to 0, or while a request is pending.
        if (page == 0 || loading) return;

        loading = true;
        // page++ sends the current number and moves on. After asking for page 1, page is 2.
        rewardApi.getRewards(user.userId, user.token, page++)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(pageObserver = new io.reactivex.observers.DisposableObserver<List<Reward>>() {
                    @Override
                    public void onNext(List<Reward> rewards) {
                        if (rewards.size() == 0) {
                            // An empty first page empties the list shown before.
                            if (page == 2) adapter.setRewards(rewards);
                            // Paging stops here and the adapter is told that loading is over.
                            page = 0;
                            adapter.setLoading(false);
                        } else {
                            // A value of 2 means page 1 was the one requested, so its rows replace
                            // the list; any later page is appended.
                            if (page == 2) {
                                adapter.setRewards(rewards);
                            } else {
                                adapter.appendRewards(rewards);
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Reset on failure too, otherwise loading would stay true and block every
                        // later load. The failed page is stepped back so load-more asks for it
                        // again.
                        page--;
                        loading = false;
                        // Shown after the paging state has been restored.
                        ErrorHandler.handle(getContext(), e);
                        refreshLayout.setRefreshing(false);
                    }

                    @Override
                    public void onComplete() {
                        loading = false;
                        refreshLayout.setRefreshing(false);
                    }
                });
    }

}
