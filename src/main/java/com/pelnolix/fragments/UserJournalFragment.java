/*
 * Shows the user's journal entries of one type in a list, fetching the next page whenever the last
 * item scrolls into view. nextPage is the index to ask for. It advances with each request, steps
 * back on error and is set to -1 once a page comes back empty. loading keeps one request in
 * flight. When paging ends, the empty-state view shows only if no entry was loaded. The type in
 * effect when onCreateView runs is the one sent with the first request.
 */
package com.pelnolix.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.pelnolix.R;
import com.pelnolix.adapters.JournalAdapter;
import com.pelnolix.commonutils.internetrequest.BaseRequest;
import com.pelnolix.commonutils.internetrequest.api.UserApi;
import com.pelnolix.commonutils.models.UserId;
import com.pelnolix.commonutils.models.UserJournal;
import com.pelnolix.commonutils.storage.UserPreferences;
import com.pelnolix.helpers.ErrorHandler;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

public class UserJournalFragment extends Fragment {

    private RecyclerView recyclerView;
    private JournalAdapter adapter;
    private LinearLayout emptyView;

    /**
     * Created once per fragment instance and reused across view recreation.
     */
    private UserApi journalApi = null;
    /**
     * Holds both the id and the token sent with every request.
     */
    private UserId userId;

    /**
     * journalType is a fixed argument set through setJournalType and sent with every request. It
     * is separate from the advancing index in nextPage.
     */
    private int journalType = 0;
    private int nextPage = 0;
    /**
     * True while a request is pending; it stops scrolling from starting another.
     */
    private boolean loading = false;

    /**
     * Takes no arguments; the journal type is set separately through setJournalType.
     */
    public static UserJournalFragment newInstance() {
        return new UserJournalFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.fragment_print_money, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        adapter = new JournalAdapter(getActivity());
        recyclerView.setAdapter(adapter);

        if (journalApi == null) {
            journalApi = BaseRequest.retrofit.create(UserApi.class);
        }
        userId = UserPreferences.getObject(getContext(), UserId.class);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Assumes the LinearLayoutManager set above.
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
                // Fires when the last item is visible. With 5 items and last visible position 4,
                // it loads. With an empty adapter the left side is -1, so any scroll triggers a
                // load, and the loading and nextPage guards stop repeats.
                if((adapter.getItemCount() - 1) <= lastVisiblePosition) {
                    loadJournals();
                }
            }
        });

        emptyView = (LinearLayout) view.findViewById(R.id.fg_null);
        // The new adapter is empty, so paging starts again from the first index.
        nextPage = 0;
        loading = false;
        loadJournals();

        return view;
    }

    private void loadJournals() {
        if (nextPage == -1 || loading) return;

        loading = true;
        // Sends the current index and then advances it, so the first call sends 0 and leaves
        // nextPage at 1.
        journalApi.getUserJournals(userId.userId, userId.token, journalType, nextPage++)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.observers.DisposableObserver<List<UserJournal>>() {
                    @Override
                    public void onNext(List<UserJournal> journals) {
                        if (journals.size() == 0) {
                            // Ends paging; later scrolls return early from loadJournals.
                            nextPage = -1;

                            // The empty-state view is shown only when no page ever returned
                            // entries.
                            if (adapter.getItemCount() == 0) {
                                emptyView.setVisibility(View.VISIBLE);
                            } else {
                                emptyView.setVisibility(View.GONE);
                            }
                        } else {
                            // Every page, including the first, is appended, because each view
                            // creation starts with a new, empty adapter.
                            adapter.addJournals(journals);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        ErrorHandler.handle(getContext(), e);
                        // The index advanced for this request is stepped back, so the next scroll
                        // asks for the failed page again. loading is cleared on both error and
                        // completion so that scroll can start a load.
                        nextPage--;
                        loading = false;
                    }

                    @Override
                    public void onComplete() {
                        loading = false;
                    }
                });
    }

    /**
     * Affects only requests sent after the call, because the value is read when each request is
     * built.
     */
    public void setJournalType(int journalType) { this.journalType = journalType; }

    /**
     * Needs the view to exist, since recyclerView is assigned in onCreateView.
     */
    public void scrollToTop() { recyclerView.scrollToPosition(0); }

}
