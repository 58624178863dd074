/*
 * Shows the rewards returned by getRewardMes in the shared swipe-to-refresh list, one page per
 * request, and opens a detail screen with the tapped reward's id. Pages are numbered from 1. page
 * holds the next number, 0 marks the end, and loading blocks overlapping requests. The first load
 * is posted to the list, so it runs after the view has been returned and attached, with the
 * spinner already showing. A refresh resets to page 1, drops an in-flight request and reloads. The
 * first page replaces the list; later pages append.
 */
package com.pelnolix.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnolix.activitys.reward.RewardDetailActivity;
import com.pelnolix.adapters.RewardMeAdapter;
import com.pelnolix.commonutils.internetrequest.BaseRequest;
import com.pelnolix.commonutils.internetrequest.api.RewardApi;
import com.pelnolix.commonutils.models.RewardMe;
import com.pelnolix.commonutils.models.UserId;
import com.pelnolix.commonutils.storage.UserPreferences;
import com.pelnolix.helpers.ErrorHandler;
import com.pelnolix.views.LoadMoreRecyclerView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

public class RewardByMeFragment extends RewardListBaseFragment implements RewardMeAdapter.RewardMeActionListener {

    private RewardMeAdapter adapter;

    private UserId user;
    private RewardApi rewardApi;

    /**
     * Next page number to fetch, starting at 1. 0 means the end was reached.
     */
    private int page;
    /**
     * True while a page request is pending; loadRewards returns early while it is set.
     */
    private boolean loading;
    /**
     * Held so a refresh can dispose the pending request.
     */
    private io.reactivex.observers.DisposableObserver<List<RewardMe>> pageObserver;

    @Override
    public void onRewardClicked(RewardMe reward) {
        Intent intent = new Intent(getActivity(), RewardDetailActivity.class);
        // The detail screen receives only the id, under the key "rewardId".
        intent.putExtra("rewardId", reward.rewardId);
        startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The base class inflates the layout and assigns recyclerView and refreshLayout, so it
        // must run before either is used.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        adapter = new RewardMeAdapter(getActivity());
        recyclerView.setAdapter(adapter);
        adapter.setListener(this);

        // Loaded before any request, because loadRewards reads userId and token.
        user = UserPreferences.getObject(getActivity(), UserId.class);

        if (rewardApi == null) {
            rewardApi = BaseRequest.retrofit.create(RewardApi.class);
        }

        // Reset on every view creation, since a new adapter starts empty.
        page = 1;
        loading = false;

        // Deferred to the list's message queue, so the spinner is set and the first page requested
        // once the view is in place.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
                loadRewards();
            }
        });

        recyclerView.setLoadMoreListener(new LoadMoreRecyclerView.LoadMoreListener() {
            @Override
            public void onLoadMore() {
                loadRewards();
            }
        });

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Restarts at page 1 and re-enables load-more. The first response then replaces
                // the list. A page still in flight is dropped so the reload runs.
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
        // 0 stops paging after an empty page; loading keeps to one request at a time.
        if (page == 0 || loading) return;

        loading = true;
        // Sends the current number and then advances it, so page 1 is sent and page becomes 2.
        rewardApi.getRewardMes(user.userId, user.token, page++)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(pageObserver = new io.reactivex.observers.DisposableObserver<List<RewardMe>>() {
                    @Override
                    public void onNext(List<RewardMe> rewards) {
                        if (rewards.size() == 0) {
                            // An empty first page empties the list shown before.
                            if (page == 2) adapter.setRewards(rewards);
                            // The end is marked here, and with loading off the adapter stops
                            // asking for more.
                            page = 0;
                            adapter.setLoading(false);
                        } else {
                            // page reads 2 only after the request for page 1, so this is the first
                            // page and replaces the list, for example after a refresh.
                            if (page == 2) {
                                adapter.setRewards(rewards);
                            } else {
                                adapter.appendRewards(rewards);
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Cleared on error as well as on completion, so refresh and load-more can
                        // run again; the failed page is stepped back so load-more asks for it again.
                        page--;
                        loading = false;
                        // Reports the failure through the shared handler after the state is
                        // restored.
                        ErrorHandler.handle(getActivity(), e);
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
