/*
 * Lists the current user's goods for one status string, loading them page by page into a
 * GoodByMeAdapter as the LoadMoreRecyclerView asks for more, and runs adapter actions on single
 * goods. Paging state is shared through page and loading: page counts requests up from 1, 0 means
 * an empty page ended paging, and loading blocks overlapping requests. Actions go to the server
 * behind a loading dialog; on success the adapter applies the change locally and the host
 * activity, if it implements GoodByMeListener, is told the status changed. onCreateView starts the
 * first load with whatever status holds, so setStatus belongs before it.
 */
package com.pelnolix.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnolix.R;
import com.pelnolix.activitys.good.GoodDetail2Activity;
import com.pelnolix.adapters.GoodByMeAdapter;
import com.pelnolix.commonutils.internetrequest.BaseRequest;
import com.pelnolix.commonutils.internetrequest.api.GoodApi;
import com.pelnolix.commonutils.models.GoodByMe;
import com.pelnolix.commonutils.models.UserId;
import com.pelnolix.commonutils.storage.UserPreferences;
import com.pelnolix.helpers.ErrorHandler;
import com.pelnolix.views.LoadMoreRecyclerView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

public class GoodByMeFragment extends android.support.v4.app.Fragment implements GoodByMeAdapter.OnGoodByMeActionListener {

    public interface GoodByMeListener {
        void onStatusChanged(String status);
    }

    private View rootView;

    /**
     * Status filter sent with each getMyGoods request and passed back through onStatusChanged.
     */
    private String status;

    private LoadMoreRecyclerView recyclerView;
    private GoodByMeAdapter adapter;
    private UserId user;
    private GoodApi goodService;

    /**
     * Next page to request; 0 stops loadGoods until refresh sets it back to 1.
     */
    private int page = 1;
    /**
     * True while a page request is outstanding; cleared by onComplete, onError or refresh.
     */
    private boolean loading = false;
    /**
     * The observer of the page in flight, kept so refresh can dispose it.
     */
    private io.reactivex.observers.DisposableObserver goodSubscriber;

    /**
     * Set from the host activity in onAttach and cleared in onDetach.
     */
    private GoodByMeListener listener = null;

    /**
     * Used only for DELIVER, which updates the order by goodOrderId rather than the good. The
     * loading dialog is closed on both completion and error, and an error is reported.
     */
    private void updateStatus(final GoodByMe good, final GoodByMeAdapter.GoodByMeAction action) {
        final LoadingDialogFragment loadingDialog = LoadingDialogFragment.show(getActivity().getSupportFragmentManager());

        // Work runs on the io scheduler and results arrive on the main thread, so the callbacks
        // may touch the adapter and the dialog.
        goodService.updateOrderStatus(user.userId, good.goodOrderId, user.token, action.getValue(), 2)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.observers.DisposableObserver() {

            public void handleResult(String result) {
                // The adapter updates its own copy of the good instead of reloading the list.
                adapter.handleAction(good, action);

                if (listener != null) {
                    listener.onStatusChanged(status);
                }
            }

            @Override
            public void onNext(Object o) {
                handleResult((String) o);
            }

            @Override
            public void onError(Throwable e) {
                loadingDialog.dismiss();
                ErrorHandler.handle(getActivity(), e);
            }

            @Override
            public void onComplete() {
                loadingDialog.dismiss();
            }

        });
    }

    private void loadGoods() {
        // With page 3 and loading false, this requests page 3 and leaves page at 4; while a
        // request runs or after paging ended, calls are dropped.
        if (loading || page == 0) {
            return;
        }

        loading = true;

        goodService.getMyGoods(user.userId, user.token, page++, status)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(goodSubscriber = new io.reactivex.observers.DisposableObserver() {

            public void handleGoodByMes(List<GoodByMe> goodByMes) {
                // page has already been incremented, so page == 2 means the first page has just
                // arrived and replaces the list. Later pages are appended. An empty page ends
                // paging and calls setLoading(false); an empty first page empties the list.
                if (goodByMes.size() == 0) {
                    if (page == 2) adapter.setGoods(goodByMes);
                    page = 0;
                    adapter.setLoading(false);
                }
                else if (page == 2) {
                    adapter.setGoods(goodByMes);
                }
                else {
                    adapter.appendGoods(goodByMes);
                }
            }

            @Override
            public void onNext(Object o) {
                handleGoodByMes((List) o);
            }

            @Override
            public void onError(Throwable e) {
                ErrorHandler.handle(getActivity(), e);
                // page was advanced at the request; stepping it back makes the next load ask for
                // the failed page again.
                page--;
                loading = false;
            }

            @Override
            public void onComplete() {
                loading = false;
            }

        });
    }

    public String getStatus() {
        return status;
    }

    @Override
    public void onGoodClick(GoodByMe good) {
        // The detail screen receives the good as a Gson JSON string, with isMe set to true.
        Intent intent = new Intent(getActivity(), GoodDetail2Activity.class);
        intent.putExtra("isMe", true);
        intent.putExtra("good", BaseRequest.gson.toJson(good));
        startActivity(intent);
    }

    @Override
    public void onGoodAction(final GoodByMe good, final GoodByMeAdapter.GoodByMeAction action) {
        // DELIVER goes through updateStatus, which works on the order; every other action updates
        // the good by goodId below.
        if (action == GoodByMeAdapter.GoodByMeAction.DELIVER) {
            updateStatus(good, action);
        }
        else {
            final LoadingDialogFragment loadingDialog = LoadingDialogFragment.show(getActivity().getSupportFragmentManager());

            // Same loading dialog, success handling and error reporting as updateStatus, but
            // through updateGood.
            goodService.updateGood(user.userId, good.goodId, user.token, action.getValue())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new io.reactivex.observers.DisposableObserver() {

                public void handleResult(String result) {
                    adapter.handleAction(good, action);

                    if (listener != null) {
                        listener.onStatusChanged(status);
                    }
                }

                @Override
                public void onNext(Object o) {
                    handleResult((String) o);
                }

                @Override
                public void onError(Throwable e) {
                    loadingDialog.dismiss();
                    ErrorHandler.handle(getActivity(), e);
                }

                @Override
                public void onComplete() {
                    loadingDialog.dismiss();
                }

            });
        }
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Restarts at page 1 and calls setLoading(true) again, so the first page replaces the current
     * list. A page still in flight is dropped.
     */
    public void refresh() {
        page = 1;
        adapter.setLoading(true);
        // A disposed observer gets no further callbacks, so onComplete never clears loading;
        // clearing it here lets loadGoods below start.
        if (loading) {
            goodSubscriber.dispose();
            loading = false;
        }
        loadGoods();
    }

    public void scrollToTop() {
        recyclerView.scrollToPosition(0);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // If the activity does not implement GoodByMeListener the cast throws, the error is
            // logged and listener stays null, so status changes simply go unreported.
            listener = (GoodByMeListener) getActivity();
        }
        catch (Exception e) {
            Log.e("error", "activity not implement GoodByMeListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_good_by_me, container, false);

        recyclerView = (LoadMoreRecyclerView) rootView.findViewById(R.id.recyclerView);

        adapter = new GoodByMeAdapter(getActivity());
        adapter.setListener(this);
        recyclerView.setAdapter(adapter);
        recyclerView.setLoadMoreListener(new LoadMoreRecyclerView.LoadMoreListener() {
            @Override
            public void onLoadMore() {
                loadGoods();
            }
        });

        // The stored user supplies userId and token for every request.
        user = UserPreferences.getObject(getActivity(), UserId.class);

        // The API proxy is made once and kept if the view is created again.
        if (goodService == null) {
            goodService = BaseRequest.retrofit.create(GoodApi.class);
        }

        // The first page is requested as soon as the view exists; later pages come from the
        // load-more listener.
        loadGoods();

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

}
