/*
 * Shows one reward's title, remaining time and price, lists the replies it received and lets the
 * user pass a reply. The reward arrives as JSON in the "reward" intent extra and is parsed before
 * initViews, which reads its fields. After the stored user and API client are set up, loadReplies
 * fetches the reply list once. onPassClicked sends a pass request for the chosen reply. Both
 * requests run on an IO thread, report back on the main thread, and keep a loading dialog up until
 * they end with an error or complete.
 */
package com.pelnolix.activitys.reward;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.pelnolix.R;
import com.pelnolix.adapters.RewardReplyAdapter;
import com.pelnolix.activitys.BaseActivity;
import com.pelnolix.commonutils.internetrequest.BaseRequest;
import com.pelnolix.commonutils.internetrequest.api.RewardApi;
import com.pelnolix.commonutils.models.Reward;
import com.pelnolix.commonutils.models.RewardReply;
import com.pelnolix.commonutils.models.UserId;
import com.pelnolix.commonutils.storage.UserPreferences;
import com.pelnolix.fragments.LoadingDialogFragment;
import com.pelnolix.helpers.ErrorHandler;
import com.pelnolix.helpers.FormatUtils;

import io.reactivex.observers.DisposableObserver;

import java.util.List;

public class RewardConfirmActivity extends BaseActivity implements RewardReplyAdapter.ReplyActionListener {
    private TextView rewardTitleView;
    private TextView timeView;
    private TextView priceView;

    private RecyclerView replyList;

    private RewardReplyAdapter replyAdapter;
    private Reward reward;
    private RewardApi rewardService;
    private UserId user;

    /**
     * Fetches the replies using the user's id and token. Each emitted list replaces the adapter's
     * contents rather than being appended.
     */
    private void loadReplies() {
        final LoadingDialogFragment dialog = LoadingDialogFragment.show(getSupportFragmentManager());
        rewardService.getReplies(user.userId, reward.rewardId, user.token)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<List<RewardReply>>() {
                    @Override
                    public void onNext(List<RewardReply> value) {
                        replyAdapter.setReplies(value);
                    }

                    @Override
                    public void onError(Throwable e) {
                        dialog.dismiss();
                        ErrorHandler.handle(RewardConfirmActivity.this, e);
                    }

                    @Override
                    public void onComplete() {
                        dialog.dismiss();
                    }
                });
    }

    @Override
    public void onSecretClicked(RewardReply reply) {

    }

    /**
     * Identifies the reply by its id together with the reward id. The response body is ignored and
     * only errors are reported to the user.
     */
    @Override
    public void onPassClicked(RewardReply reply) {
        final LoadingDialogFragment dialog = LoadingDialogFragment.show(getSupportFragmentManager());
        rewardService.passReply(user.userId, reward.rewardId, reply.rewardReplyId, user.token)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<String>() {
                    @Override
                    public void onNext(String value) {

                    }

                    @Override
                    public void onError(Throwable e) {
                        dialog.dismiss();
                        ErrorHandler.handle(RewardConfirmActivity.this, e);
                    }

                    @Override
                    public void onComplete() {
                        dialog.dismiss();
                    }
                });
    }

    public void initViews() {
        rewardTitleView = (TextView) findViewById(R.id.tv_title);
        timeView = (TextView) findViewById(R.id.tv_time_to_live);
        priceView = (TextView) findViewById(R.id.tv_price);
        replyList = (RecyclerView) findViewById(R.id.recyclerView);

        replyAdapter = new RewardReplyAdapter(this);
        replyAdapter.setListener(this);

        replyList.setLayoutManager(new LinearLayoutManager(this));
        replyList.setAdapter(replyAdapter);

        // Relies on reward having been parsed in onCreate; timeToLive and priceInCent go through
        // FormatUtils for display.
        rewardTitleView.setText(reward.title);
        timeView.setText(FormatUtils.formatRemaining(this, reward.timeToLive));
        priceView.setText(FormatUtils.formatAmount(reward.priceInCent));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reward_confirm);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The caller must supply this extra: with no extra, Gson returns null and the reward field
        // reads in initViews would fail.
        reward = BaseRequest.gson.fromJson(
                getIntent().getStringExtra("reward"), Reward.class
        );

        initViews();

        // User and service are set after initViews but before loadReplies, the first code here
        // that uses them.
        user = UserPreferences.getObject(this, UserId.class);
        // As on the list screen, the API client is created once from the shared Retrofit instance.
        if (rewardService == null) rewardService = BaseRequest.retrofit.create(RewardApi.class);

        loadReplies();
    }
}
