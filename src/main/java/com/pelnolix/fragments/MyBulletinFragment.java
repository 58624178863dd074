/*
 * Shows the stored user's bulletins in a load-more list, fetching one page at a time from
 * BulletinApi.getUserBulletins with the stored user id and token. onCreateView builds a new
 * adapter and asks for page 1; after that, the list's load-more listener calls loadData for each
 * next page. The page and loading fields make requests run one at a time and stop them once an
 * empty page arrives. At that point the empty view is shown if the adapter holds no data.
 */
package com.pelnolix.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.pelnolix.R;
import com.pelnolix.adapters.BulletinAdapter2;
import com.pelnolix.commonutils.internetrequest.BaseRequest;
import com.pelnolix.commonutils.internetrequest.api.BulletinApi;
import com.pelnolix.commonutils.models.Bulletin;
import com.pelnolix.commonutils.models.UserId;
import com.pelnolix.commonutils.storage.UserPreferences;
import com.pelnolix.helpers.ErrorHandler;
import com.pelnolix.views.LoadMoreRecyclerView;

import io.reactivex.observers.DisposableObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

public class MyBulletinFragment extends BaseListFragment {

    private BulletinAdapter2 adapter;
    private BulletinApi bulletinApi = null;
    /**
     * Next page to request; 0 means an empty page came back, and no further requests are sent.
     */
    private int page = 1;
    /**
     * True while a request is in flight, so load-more events during it are ignored.
     */
    private boolean loading = false;
    private UserId userId;
    private LinearLayout emptyView;

    private void loadData() {
        if (page != 0 && !loading) {
            loading = true;
            // page++ sends the current number and leaves page one higher. While a response is
            // handled, page is therefore the received page plus one: the first request sends 1 and
            // leaves 2.
            bulletinApi.getUserBulletins(userId.userId, userId.token, page++).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new DisposableObserver<List<Bulletin>>() {
                        @Override
                        public void onNext(List<Bulletin> value) {
                            if (value.size() == 0) {
                                page = 0;
                                adapter.setLoading(false);
                                emptyView.setVisibility(adapter.getDataCount() != 0 ? View.GONE : View.VISIBLE);
                            }
                            // A page value of 2 means page 1 just arrived, so it replaces the
                            // adapter's contents; later pages are appended.
                            if (page == 2)
                                adapter.setBulletins(value);
                            else
                                adapter.appendBulletins(value);
                        }

                        @Override
                        public void onError(Throwable e) {
                            ErrorHandler.handle(getContext(), e);
                            // Stepped back so a later scroll asks for the failed page again, and
                            // loading cleared so it can send that request.
                            page--;
                            loading = false;
                        }

                        @Override
                        public void onComplete() {
                            loading = false;
                        }
                    });
        }
    }

    /**
     * Uses the base class list, so it needs onCreateView to have run.
     */
    public void scrollToTop() {
        recyclerView.scrollToPosition(0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_bbsmy_release,
                container, false);
        recyclerView = (LoadMoreRecyclerView) view.findViewById(R.id.recyclerView);
        adapter = new BulletinAdapter2(getContext());
        recyclerView.setAdapter(adapter);
        // Created once per fragment instance and kept when the view is rebuilt.
        if (bulletinApi == null)
            bulletinApi = BaseRequest.retrofit.create(BulletinApi.class);
        recyclerView.setLoadMoreListener(new LoadMoreRecyclerView.LoadMoreListener() {
            @Override
            public void onLoadMore() {
                loadData();
            }
        });
        userId = UserPreferences.getObject(getContext(), UserId.class);
        emptyView = (LinearLayout) view.findViewById(R.id.fg_null);
        // The new adapter is empty, so paging starts again from the first page, which is
        // requested at once. Later pages come from the load-more listener.
        page = 1;
        loading = false;
        loadData();
        return view;
    }
}
