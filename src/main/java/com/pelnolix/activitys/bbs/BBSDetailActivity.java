/*
 * Shows one bulletin and its replies in a single list. The bulletin fills a header view handed to
 * CommentAdapter2, and replies page in below it through loadComments, which uses the same
 * page-counter and loading-flag pattern as the bulletin list. onCreate requests the header and the
 * first reply page together, and they arrive independently. Replies are typed in MessageFragment,
 * which stays hidden until a click opens it with its target. onSend posts either to the bulletin
 * or to the commentableObjectId of the chosen reply.
 */
package com.pelnolix.activitys.bbs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelnolix.R;
import com.pelnolix.activitys.BaseActivity;
import com.pelnolix.adapters.CommentAdapter2;
import com.pelnolix.commonutils.imageloader.ImageLoaderHelper;
import com.pelnolix.commonutils.internetrequest.BaseRequest;
import com.pelnolix.commonutils.internetrequest.api.BulletinApi;
import com.pelnolix.commonutils.internetrequest.api.CommentApi;
import com.pelnolix.commonutils.models.Bulletin;
import com.pelnolix.commonutils.models.Comment;
import com.pelnolix.commonutils.models.UserId;
import com.pelnolix.commonutils.storage.UserPreferences;
import com.pelnolix.fragments.MessageFragment;
import com.pelnolix.helpers.ErrorHandler;
import com.pelnolix.helpers.FormatUtils;
import com.pelnolix.views.LoadMoreRecyclerView;

import io.reactivex.observers.DisposableObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

/**
 * 留言详情：一楼是留言本身（"bulletin-id"），下面分页显示回复。点击一楼回复留言，点击回复则回复该用户。
 * The bulletin id is also its commentable id for CommentApi.
 */
public class BBSDetailActivity extends BaseActivity implements CommentAdapter2.OnCommentClickListener, MessageFragment.OnSendListener {
    private LoadMoreRecyclerView recyclerView;
    private CommentAdapter2 adapter;
    private ImageView iconView;
    private TextView nameView;
    private TextView bulletinTitleView;
    private TextView contentView;
    private TextView dateView;
    private LinearLayout photoLayout;
    private MessageFragment messageFragment;

    private String bulletinId;
    /**
     * Next reply page to request, starting at 1. 0 means the end was reached.
     */
    private int page = 1;
    private boolean loading = false;

    private BulletinApi bulletinApi = null;
    private CommentApi commentApi = null;
    private UserId userId;

    /**
     * Must run before loadBulletin and loadComments, because their callbacks write into the header
     * views and the adapter set up here.
     */
    public void initViews() {
        recyclerView = (LoadMoreRecyclerView) findViewById(R.id.recyclerView);
        adapter = new CommentAdapter2(this);
        // Inflated against the list for layout params but not attached, so the adapter can place
        // it as its own first row.
        View headerView = LayoutInflater.from(this).inflate(R.layout.item_bbs_detail_header, recyclerView, false);
        adapter.setHeaderView(headerView);
        adapter.setOnCommentClickListener(this);
        recyclerView.setAdapter(adapter);
        recyclerView.setLoadMoreListener(new LoadMoreRecyclerView.LoadMoreListener() {
            @Override
            public void onLoadMore() {
                loadComments();
            }
        });
        iconView = (ImageView) headerView.findViewById(R.id.iv_icon);
        nameView = (TextView) headerView.findViewById(R.id.tv_name);
        bulletinTitleView = (TextView) headerView.findViewById(R.id.tv_title);
        contentView = (TextView) headerView.findViewById(R.id.tv_content);
        dateView = (TextView) headerView.findViewById(R.id.tv_date);
        photoLayout = (LinearLayout) headerView.findViewById(R.id.ll_photo);
        messageFragment = (MessageFragment) getSupportFragmentManager().findFragmentById(R.id.messageFragment);
        // The message box starts closed and opens only through onCommentClick.
        messageFragment.hide();
    }

    private void bindBulletin(Bulletin bulletin) {
        ImageLoader.getInstance().displayImage(bulletin.creatorPortrait, iconView, ImageLoaderHelper.displayOptions);
        nameView.setText(bulletin.creatorName);
        bulletinTitleView.setText(bulletin.title);
        contentView.setText(bulletin.content);
        dateView.setText(FormatUtils.createMinuteFormat().format(bulletin.submittedTime));
        // Cleared first so a repeated bind does not stack pictures; a bulletin with null pictures
        // keeps the area empty.
        photoLayout.removeAllViews();
        if (bulletin.pictures == null) return;
        for (String picture : bulletin.pictures) {
            ImageView imageView = new ImageView(this);
            imageView.setAdjustViewBounds(true);
            // Full width with adjusted bounds lets each picture scale to the screen width while
            // keeping its aspect ratio.
            imageView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            photoLayout.addView(imageView);
            ImageLoader.getInstance().displayImage(picture, imageView, ImageLoaderHelper.displayOptions);
        }
    }

    private void loadBulletin() {
        bulletinApi.getBulletin(bulletinId, userId.token)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<Bulletin>() {
                    @Override
                    public void onNext(Bulletin value) {
                        bindBulletin(value);
                    }

                    @Override
                    public void onError(Throwable e) {
                        ErrorHandler.handle(BBSDetailActivity.this, e);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    private void loadComments() {
        // The guards mirror the bulletin list: page 0 means the last reply page was empty, and
        // loading blocks a second request while one is in flight.
        if (page == 0 || loading) return;
        loading = true;
        // The id arrives as a string extra and must be numeric, since it is parsed to int here and
        // in onSend. page++ sends the current page and leaves the next one, so the first call
        // sends 1.
        commentApi.getComments(Integer.parseInt(bulletinId), userId.token, page++)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<List<Comment>>() {
                    @Override
                    public void onNext(List<Comment> value) {
                        // page == 2 means the first page just arrived, which replaces the replies.
                        if (value.size() == 0) {
                            // An empty page stops paging for good on this screen and turns off the
                            // adapter's loading state.
                            page = 0;
                            adapter.setLoading(false);
                        } else if (page == 2)
                            adapter.setComments(value);
                        else
                            adapter.addComments(value);
                    }

                    @Override
                    public void onError(Throwable e) {
                        ErrorHandler.handle(BBSDetailActivity.this, e);
                        loading = false;
                    }

                    @Override
                    public void onComplete() {
                        loading = false;
                    }
                });
    }

    @Override
    public void onCommentClick(Comment comment) {
        // null (the header) replies to the bulletin itself.
        messageFragment.show(comment);
    }

    @Override
    public void onSend(String message, Comment replyTo) {
        // Example: with bulletinId "42", a reply to the header posts to 42, while a reply to a
        // comment posts to that comment's commentableObjectId.
        int id = replyTo == null ? Integer.parseInt(bulletinId) : replyTo.commentableObjectId;
        commentApi.postComment(id, userId.token, userId.userId, message)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<Comment>() {
                    @Override
                    public void onNext(Comment value) {
                        // The posted comment is added to the list as returned, without reloading
                        // any page.
                        adapter.addComment(value);
                    }

                    @Override
                    public void onError(Throwable e) {
                        ErrorHandler.handle(BBSDetailActivity.this, e);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    @Override
    public void onBackPressed() {
        // The first back press closes an open message box, and only a second one leaves the
        // screen.
        if (messageFragment.isShown()) messageFragment.hide();
        else super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bbs_detail);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        bulletinId = getIntent().getStringExtra("bulletin-id");
        // A link without an id has nothing to show.
        if (bulletinId == null) {
            // The return matters: without it, the API calls below would run with a null id.
            finish();
            return;
        }
        userId = UserPreferences.getObject(this, UserId.class);
        // Each API is created once for this activity instance.
        if (bulletinApi == null) bulletinApi = BaseRequest.retrofit.create(BulletinApi.class);
        if (commentApi == null) commentApi = BaseRequest.retrofit.create(CommentApi.class);

        // Views come first, because both requests' callbacks write into them.
        initViews();
        loadBulletin();
        loadComments();
    }
}
