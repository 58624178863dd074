/*
 * Shows one reward in a header row above its replies, all loaded through RewardApi with the saved
 * UserId. onCreate reads the id and the user and builds the views. Each resume starts two separate
 * requests, one for the reward and one for the replies, and each binds on its own. Taking the
 * reward posts text from RewardReplyDialog and then reloads the replies. Confirming hands the
 * bound reward as JSON to RewardConfirmActivity.
 */
package com.pelnolix.activitys.reward;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelnolix.R;
import com.pelnolix.activitys.BaseActivity;
import com.pelnolix.adapters.CommentAdapter;
import com.pelnolix.commonutils.imageloader.ImageLoaderHelper;
import com.pelnolix.commonutils.internetrequest.BaseRequest;
import com.pelnolix.commonutils.internetrequest.api.RewardApi;
import com.pelnolix.commonutils.models.Comment;
import com.pelnolix.commonutils.models.Reward;
import com.pelnolix.commonutils.models.RewardReply;
import com.pelnolix.commonutils.models.UserId;
import com.pelnolix.commonutils.storage.UserPreferences;
import com.pelnolix.fragments.LoadingDialogFragment;
import com.pelnolix.fragments.RewardReplyDialog;
import com.pelnolix.helpers.ErrorHandler;
import com.pelnolix.helpers.FormatUtils;
import com.pelnolix.views.LoadMoreRecyclerView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

/**
 * 悬赏详情：一楼是悬赏本身（"rewardId"），下面是它的回复（发布者看到全部，别人只看到自己的）。
 * Others take the reward here as in the list; its creator opens RewardConfirmActivity to pass a
 * reply. Both load again on resume, so a pass shows on return.
 */
public class RewardDetailActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Holds the inflated header as its first row and the replies as comments.
     */
    private CommentAdapter adapter;
    private ImageView iconView;
    private TextView nameView;
    private TextView rewardTitleView;
    private TextView contentView;
    private TextView privateContentView;
    private TextView priceView;
    private TextView timeView;
    private LinearLayout photoLayout;
    /**
     * Only one of these two buttons is visible, and bindReward chooses which.
     */
    private View getRewardButton;
    private View confirmButton;

    /**
     * Taken from the "rewardId" extra; 0 when the extra is absent.
     */
    private int rewardId;
    /**
     * The last reward bound. It stays null until loadReward answers, and the confirm button
     * serializes it.
     */
    private Reward reward;
    /**
     * Created once in onCreate from the shared Retrofit instance.
     */
    private RewardApi rewardService;
    /**
     * The saved login; its userId and token go into every request.
     */
    private UserId user;

    /**
     * Must run after setContentView because it looks up the recycler view. The header's views are
     * found inside the inflated header, not in the activity layout.
     */
    public void initViews() {
        LoadMoreRecyclerView recyclerView = (LoadMoreRecyclerView) findViewById(R.id.recyclerView);
        adapter = new CommentAdapter(this);
        // Inflated against the recycler view for its layout params but not attached; the adapter
        // places it.
        View headerView = LayoutInflater.from(this).inflate(R.layout.item_reward_detail_header, recyclerView, false);
        adapter.setHeaderView(headerView);
        // The replies come as one list, so the footer shows that there is no more.
        adapter.setLoading(false);
        recyclerView.setAdapter(adapter);
        iconView = (ImageView) headerView.findViewById(R.id.iv_icon);
        nameView = (TextView) headerView.findViewById(R.id.tv_name);
        rewardTitleView = (TextView) headerView.findViewById(R.id.tv_title);
        contentView = (TextView) headerView.findViewById(R.id.tv_content);
        privateContentView = (TextView) headerView.findViewById(R.id.tv_private_content);
        priceView = (TextView) headerView.findViewById(R.id.tv_price);
        timeView = (TextView) headerView.findViewById(R.id.tv_time_to_live);
        photoLayout = (LinearLayout) headerView.findViewById(R.id.ll_photo);
        getRewardButton = headerView.findViewById(R.id.btn_get_reward);
        confirmButton = headerView.findViewById(R.id.btn_confirm);
        getRewardButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
    }

    /**
     * Fills the header from the reward and keeps the reward for the confirm button.
     */
    private void bindReward(Reward reward) {
        this.reward = reward;
        ImageLoader.getInstance().displayImage(reward.creatorPortrait, iconView, ImageLoaderHelper.displayOptions);
        nameView.setText(reward.creatorName);
        rewardTitleView.setText(reward.title);
        contentView.setText(reward.content);
        // The private part comes only to the creator and to repliers whose reply was passed.
        privateContentView.setText(reward.privateContent);
        priceView.setText(FormatUtils.formatAmount(reward.priceInCent));
        timeView.setText(FormatUtils.formatRemaining(this, reward.timeToLive));
        // The creator sees only the confirm button, and anyone else sees only the take button.
        boolean mine = reward.creatorId.equals(user.userId);
        getRewardButton.setVisibility(mine ? View.GONE : View.VISIBLE);
        confirmButton.setVisibility(mine ? View.VISIBLE : View.GONE);
        // Old pictures are removed first because every resume binds again.
        photoLayout.removeAllViews();
        // A reward without pictures leaves the photo row empty.
        if (reward.pictures == null) return;
        for (String picture : reward.pictures) {
            ImageView imageView = new ImageView(this);
            imageView.setAdjustViewBounds(true);
            // Full width with adjusted bounds lets each picture take its own height.
            imageView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            photoLayout.addView(imageView);
            ImageLoader.getInstance().displayImage(picture, imageView, ImageLoaderHelper.displayOptions);
        }
    }

    /**
     * The answer reaches bindReward on the main thread. An error is shown through ErrorHandler and
     * leaves the header as it was.
     */
    private void loadReward() {
        rewardService.getReward(rewardId, user.token)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<Reward>() {
                    @Override
                    public void onNext(Reward value) {
                        bindReward(value);
                    }

                    @Override
                    public void onError(Throwable e) {
                        ErrorHandler.handle(RewardDetailActivity.this, e);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Each reply is shown as a comment of its replier.
     */
    private void loadReplies() {
        // The answer replaces the whole comment list, so reloading after a new reply adds no
        // duplicate rows.
        rewardService.getReplies(user.userId, rewardId, user.token)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<List<RewardReply>>() {
                    @Override
                    public void onNext(List<RewardReply> value) {
                        List<Comment> comments = new ArrayList<>();
                        for (RewardReply reply : value) {
                            // Only the name, portrait and content carry over; the other Comment
                            // fields keep their defaults.
                            Comment comment = new Comment();
                            comment.userName = reply.replierName;
                            comment.userPortrait = reply.replierPortrait;
                            comment.content = reply.content;
                            comments.add(comment);
                        }
                        adapter.setComments(comments);
                    }

                    @Override
                    public void onError(Throwable e) {
                        ErrorHandler.handle(RewardDetailActivity.this, e);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * A loading dialog covers the post and is dismissed on both error and completion. Only
     * completion shows the success toast and reloads the replies so the new reply appears.
     */
    private void sendReply(String replyContent) {
        final LoadingDialogFragment dialog = LoadingDialogFragment.show(getSupportFragmentManager());
        rewardService.postReply(user.userId, rewardId, user.token, replyContent)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<String>() {
                    // The answer text is not used.
                    @Override
                    public void onNext(String value) {

                    }

                    @Override
                    public void onError(Throwable e) {
                        dialog.dismiss();
                        ErrorHandler.handle(RewardDetailActivity.this, e);
                    }

                    @Override
                    public void onComplete() {
                        dialog.dismiss();
                        Toast.makeText(RewardDetailActivity.this, R.string.reward_get_reward_success, Toast.LENGTH_SHORT).show();
                        loadReplies();
                    }
                });
    }

    @Override
    public void onClick(View v) {
        // Both header buttons share this listener and are told apart by id.
        if (v.getId() == R.id.btn_get_reward) {
            RewardReplyDialog replyDialog = new RewardReplyDialog();
            replyDialog.setListener(new RewardReplyDialog.OnReplyListener() {
                @Override
                public void onReply(String replyContent) {
                    sendReply(replyContent);
                }
            });
            // Nothing is sent unless the dialog calls back with text.
            replyDialog.show(getSupportFragmentManager(), "rewardReply");
        } else if (v.getId() == R.id.btn_confirm) {
            Intent intent = new Intent(this, RewardConfirmActivity.class);
            // The reward travels as JSON text, so the confirm screen gets the same data without
            // loading it again.
            intent.putExtra("reward", BaseRequest.gson.toJson(reward));
            startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reward_detail);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        rewardId = getIntent().getIntExtra("rewardId", 0);
        user = UserPreferences.getObject(this, UserId.class);
        // Created only while still null.
        if (rewardService == null) rewardService = BaseRequest.retrofit.create(RewardApi.class);
        initViews();
    }

    @Override
    protected void onResume() {
        // The two requests do not wait on each other, so replies can appear before the header is
        // filled.
        super.onResume();
        loadReward();
        loadReplies();
    }
}
