/*
 * Shows one good together with its comments in a single RecyclerView. The good's details sit in a
 * header view handed to CommentAdapter3, and comment pages are appended below it. onCreate builds
 * the views and takes the good from the JSON "good" extra, or else builds a bare one from the
 * "goodId" extra. loadData then starts the full-good, comment-count and first comment-page
 * requests side by side. Scrolling to the end pages in more comments. The message button or a
 * tapped comment opens MessageFragment, whose onSend posts a comment and adds it to the list,
 * while purchase and the edit menu pass the good on as JSON.
 */
package com.pelnolix.activitys.good;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.pelnolix.R;
import com.pelnolix.adapters.CommentAdapter3;
import com.pelnolix.activitys.BaseActivity;
import com.pelnolix.commonutils.imageloader.ImageLoaderHelper;
import com.pelnolix.commonutils.internetrequest.BaseRequest;
import com.pelnolix.commonutils.internetrequest.api.CommentApi;
import com.pelnolix.commonutils.internetrequest.api.GoodApi;
import com.pelnolix.commonutils.models.Comment;
import com.pelnolix.commonutils.models.CommentCount;
import com.pelnolix.commonutils.models.Good;
import com.pelnolix.commonutils.models.UserId;
import com.pelnolix.commonutils.storage.UserPreferences;
import com.pelnolix.helpers.ErrorHandler;
import com.pelnolix.helpers.FormatUtils;
import com.pelnolix.fragments.LoadingDialogFragment;
import com.pelnolix.fragments.MessageFragment;

import io.reactivex.observers.DisposableObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

/**
 * The screen's own listener for clicks, comment taps and sent messages, so adapter and fragment
 * call back into it.
 */
public class GoodDetail2Activity extends BaseActivity implements View.OnClickListener, CommentAdapter3.OnCommentClickListener, MessageFragment.OnSendListener {
    private RecyclerView recyclerView;
    private CommentAdapter3 commentAdapter;
    private View headerView;
    private TextView goodTitleView;
    private TextView releaseTimeView;
    private TextView presentPriceView;
    private TextView originalPriceView;
    private LinearLayout photoLayout;
    private TextView contentView;
    private TextView commentCountView;
    private TextView secondHandTagView;
    private TextView newTagView;
    private MessageFragment messageFragment;
    private TextView purchaseButton;

    private Good good;
    private int page = 1;
    private boolean loadingComments = false;
    /**
     * Stays null until the count request answers; sendComment raises the shown count only once it
     * is set.
     */
    private CommentCount commentCount = null;

    private GoodApi goodApi = null;
    private CommentApi commentApi = null;
    private UserId userId;

    public void initViews() {
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        commentAdapter = new CommentAdapter3(this);
        recyclerView.setAdapter(commentAdapter);
        // Inflated against recyclerView with attachToRoot false, so it gets RecyclerView layout
        // params but is placed only by the adapter as its header.
        headerView = LayoutInflater.from(this).inflate(R.layout.item_good_detail2_header, recyclerView, false);
        commentAdapter.setHeaderView(headerView);
        commentAdapter.setListener(this);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Loads when the last adapter position is visible: with 11 items (positions 0 to
                // 10), reaching position 10 triggers it. loadMoreComments ignores repeats while a
                // page is running or paging has ended.
                int lastPosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
                if (commentAdapter.getItemCount() - 1 <= lastPosition) loadMoreComments();
            }
        });
        goodTitleView = (TextView) headerView.findViewById(R.id.tv_title);
        releaseTimeView = (TextView) headerView.findViewById(R.id.tv_release_time);
        presentPriceView = (TextView) headerView.findViewById(R.id.tv_present_price);
        originalPriceView = (TextView) headerView.findViewById(R.id.tv_original_price);
        // Strikes through the original price so it reads as the old price next to the present one.
        originalPriceView.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        photoLayout = (LinearLayout) headerView.findViewById(R.id.ll_photo);
        contentView = (TextView) headerView.findViewById(R.id.tv_content);
        commentCountView = (TextView) headerView.findViewById(R.id.tv_comment_count);
        secondHandTagView = (TextView) headerView.findViewById(R.id.tv_second_hand);
        newTagView = (TextView) headerView.findViewById(R.id.tv_new);
        // The fragment comes from the layout and starts hidden; it is shown only by a
        // message-button tap or a comment tap.
        messageFragment = (MessageFragment) getSupportFragmentManager().findFragmentById(R.id.messageFragment);
        messageFragment.hide();
        findViewById(R.id.tv_stay_message).setOnClickListener(this);
        purchaseButton = (TextView) findViewById(R.id.tv_purchase);
        purchaseButton.setOnClickListener(this);
    }

    /**
     * Runs only from loadData's onNext, so it always binds the server's copy of the good, never
     * the intent's copy.
     */
    private void bindGood() {
        // 如果是卖方，不显示购买按钮
        purchaseButton.setVisibility(getIntent().getBooleanExtra("isMe", false) || good.sellerId.equals(userId.userId) ? View.GONE : View.VISIBLE);
        goodTitleView.setText(good.title);
        contentView.setText(good.content);
        presentPriceView.setText(FormatUtils.formatPrice(good.presentPriceInCent));
        originalPriceView.setText(FormatUtils.formatPrice(good.originalPriceInCent));
        releaseTimeView.setText(FormatUtils.createMinuteFormat().format(good.time));
        if (good.isNew) {
            newTagView.setVisibility(View.VISIBLE);
            secondHandTagView.setVisibility(View.GONE);
        } else {
            newTagView.setVisibility(View.GONE);
            secondHandTagView.setVisibility(View.VISIBLE);
        }
        // Without pictures the photo layout stays empty. Otherwise each picture gets a full-width
        // view, sized by its bitmap, with a bottom margin as the gap between pictures.
        if (good.pictures == null) return;
        List<String> pictures = good.pictures;
        for (int i = 0; i < pictures.size(); i++) {
            ImageView imageView = new ImageView(this);
            imageView.setAdjustViewBounds(true);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, 0, 0, (int) getResources().getDimension(R.dimen.good_detail2_padding));
            imageView.setLayoutParams(layoutParams);
            photoLayout.addView(imageView);
            ImageLoader.getInstance().displayImage(pictures.get(i), imageView, ImageLoaderHelper.displayOptions);
        }
    }

    /**
     * Reloads every picture into the views bindGood just added, matched by child index, this time
     * with EXACTLY scaling and memory and disk caching.
     */
    private void loadPictures() {
        if (good.pictures == null) return;
        List<String> pictures = good.pictures;
        DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
                .imageScaleType(ImageScaleType.EXACTLY)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        for (int i = 0; i < pictures.size(); i++) {
            // Index i is the view bindGood added for picture i, because bindGood runs right before
            // this call on the same list.
            ImageView imageView = (ImageView) photoLayout.getChildAt(i);
            ImageLoader.getInstance().displayImage(pictures.get(i), imageView, displayOptions);
        }
    }

    private void loadData() {
        // The dialog follows only the good request; the count and comment requests run without it.
        final LoadingDialogFragment loadingView = LoadingDialogFragment.show(getSupportFragmentManager());
        goodApi.getGood(good.goodId, userId.token)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<Good>() {
                    @Override
                    public void onNext(Good value) {
                        // Replaces the intent's copy, or the bare Good that held only an id, with
                        // the server's full copy.
                        good = value;
                        bindGood();
                        loadPictures();
                        // A good opened by its id learns its seller only now: the edit menu follows.
                        invalidateOptionsMenu();
                    }

                    @Override
                    public void onError(Throwable e) {
                        ErrorHandler.handle(GoodDetail2Activity.this, e);
                        loadingView.dismiss();
                    }

                    @Override
                    public void onComplete() {
                        loadingView.dismiss();
                    }
                });
        // Runs in parallel with the good request and needs only the good's id, which both ways of
        // opening the screen set.
        commentApi.getCommentCount(good.goodId, userId.token)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<CommentCount>() {
                    @Override
                    public void onNext(CommentCount value) {
                        commentCount = value;
                        // A count of 5 shows as "(5)".
                        commentCountView.setText("(" + value.commentCount + ")");
                    }

                    @Override
                    public void onError(Throwable e) {
                        ErrorHandler.handle(GoodDetail2Activity.this, e);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
        loadMoreComments();
    }

    /**
     * page == 0 means the last page was reached. loadingComments keeps the scroll listener from
     * starting overlapping requests. page++ sends the current page and then advances it, so the
     * calls ask for 1, 2, 3 and so on; a failed page steps it back.
     */
    private void loadMoreComments() {
        // Both the scroll listener and loadData call this, so the guard makes the extra calls do
        // nothing.
        if (page == 0 || loadingComments) return;
        loadingComments = true;
        commentApi.getComments(good.goodId, userId.token, page++)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<List<Comment>>() {
                    @Override
                    public void onNext(List<Comment> value) {
                        // An empty page ends paging; loadingComments is still cleared in
                        // onComplete.
                        if (value.size() == 0) page = 0;
                        else commentAdapter.appendComments(value);
                    }

                    @Override
                    public void onError(Throwable e) {
                        ErrorHandler.handle(GoodDetail2Activity.this, e);
                        // The failed page is asked for again on the next load.
                        page--;
                        loadingComments = false;
                    }

                    @Override
                    public void onComplete() {
                        loadingComments = false;
                    }
                });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_stay_message:
                // Passing null opens the box for a new top-level comment rather than a reply.
                messageFragment.show(null);
                break;
            case R.id.tv_purchase:
                Intent intent = new Intent(this, GoodOrderActivity.class);
                intent.putExtra("good", BaseRequest.gson.toJson(good));
                startActivity(intent);
                break;
        }
    }

    @Override
    public void onCommentClick(Comment comment) {
        messageFragment.show(comment);
    }

    @Override
    public void onSend(String message, Comment replyTo) {
        sendComment(message, replyTo);
    }

    private void sendComment(String message, final Comment replyTo) {
        // A top-level comment is posted against the good's id, and a reply against the
        // commentableObjectId of the comment it answers.
        int id = replyTo == null ? good.goodId : replyTo.commentableObjectId;
        commentApi.postComment(id, userId.token, userId.userId, message)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<Comment>() {
                    @Override
                    public void onNext(Comment value) {
                        // If the count request has not answered or failed, the label is left alone
                        // and only the list changes.
                        if (commentCount != null) {
                            commentCount.commentCount++;
                            commentCountView.setText("(" + commentCount.commentCount + ")");
                        }
                        commentAdapter.addComment(value);
                    }

                    @Override
                    public void onError(Throwable e) {
                        ErrorHandler.handle(GoodDetail2Activity.this, e);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open message box and leaves the screen only when none is shown.
        if (messageFragment.isShown()) messageFragment.hide();
        else super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_good_detail2);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        initViews();
        // 初始化 Good
        good = BaseRequest.gson.fromJson(getIntent().getStringExtra("good"), Good.class);
        String goodId = getIntent().getStringExtra("goodId");
        if (good == null) {
            good = new Good();
            // One of the two extras must be present; a missing goodId reaches parseInt as null and
            // throws.
            good.goodId = Integer.parseInt(goodId);
        }
        // Must be set before loadData and before the menu is built, since both read the token or
        // the user id.
        userId = UserPreferences.getObject(this, UserId.class);
        // 初始化 API
        if (goodApi == null) goodApi = BaseRequest.retrofit.create(GoodApi.class);
        if (commentApi == null) commentApi = BaseRequest.retrofit.create(CommentApi.class);

        // Runs after initViews, good and the APIs are ready, because each request and its
        // callbacks use all three.
        loadData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // 如果是卖方，显示编辑菜单
        if (getIntent().getBooleanExtra("isMe", false) || userId.userId.equals(good.sellerId)) {
            getMenuInflater().inflate(R.menu.menu_good_detail, menu);
            return true;
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_edit) {
            Intent intent = new Intent(this, GoodUpdateActivity.class);
            // The editor gets the current good as JSON, the same form this screen reads from its
            // own "good" extra.
            intent.putExtra("good", BaseRequest.gson.toJson(good));
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
