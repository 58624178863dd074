/*
 * Lists comments under a header view that takes adapter position 0, with comment i shown at
 * position i + 1. getDataCount counts the header, getItemType marks position 0 as type 0, and
 * bindItem fills only the comment rows, reading comments at position - 1. Clicking a comment
 * passes it to OnCommentClickListener, while clicking the header passes null.
 */
package com.pelnolix.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelnolix.R;
import com.pelnolix.commonutils.imageloader.ImageLoaderHelper;
import com.pelnolix.commonutils.models.Comment;
import com.pelnolix.helpers.FormatUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 评论的适配器。一楼和其余回复都用这个适配器。
 * 主要的代码：
 * ①创建一楼的HeaderViewHolder，以及普通的CommentViewHolder
 * ②更改getDataCount()的返回值
 */
public class CommentAdapter2 extends LoadMoreAdapter {
    private List<Comment> comments = new ArrayList<>();

    /**
     * Supplied by setHeaderView and wrapped as-is by the type-0 holder, so it must be set before
     * the first header row is created.
     */
    private View headerView;

    public CommentAdapter2(Context context) {
        super(context);
    }

    @Override
    public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int type) {
        if (type == 0) {
            return new HeaderViewHolder(headerView);
        } else
            return new CommentViewHolder(inflater.inflate(R.layout.item_bbs_detail_comment, parent, false));
    }

    public void setHeaderView(View view) {
        headerView = view;
    }

    @Override
    public int getDataCount() {
        // One more than the comment count for the header; with no comments the list still holds
        // the header alone.
        return comments.size() + 1;
    }

    // 点击对评论的响应
    private OnCommentClickListener listener = null;

    public void setOnCommentClickListener(OnCommentClickListener listener) {
        this.listener = listener;
    }

    /**
     * The newest comment goes to the front of the list, which is adapter position 1, just below
     * the header.
     */
    public void addComment(Comment comment) {
        comments.add(0, comment);
        notifyItemInserted(1);
    }

    /**
     * Keeps the given list itself rather than a copy, so addComment and addComments later change
     * that same list.
     */
    public void setComments(List<Comment> comments) {
        this.comments = comments;
        notifyDataSetChanged();
    }

    public void addComments(List<Comment> newComments) {
        // New comments follow the last one, offset by the header; with 5 comments present the
        // first new one lands at position 6.
        int start = comments.size() + 1;
        comments.addAll(newComments);
        notifyItemRangeInserted(start, newComments.size());
    }

    @Override
    public void bindItem(RecyclerView.ViewHolder holder, int position) {
        int type = getItemViewType(position);
        if (type != 0) {
            CommentViewHolder viewHolder = (CommentViewHolder)holder;
            Comment comment = comments.get(position - 1);
            viewHolder.comment = comment;
            ImageLoader.getInstance().displayImage(comment.userPortrait, viewHolder.portraitView, ImageLoaderHelper.displayOptions);
            viewHolder.nameView.setText(comment.userName);
            viewHolder.contentView.setText(comment.content);
            viewHolder.dateView.setText(FormatUtils.createMinuteFormat().format(comment.time));
            // The reply line is hidden for a top-level comment and otherwise shows the reply
            // prefix string followed by the replied-to user's name; visibility is set in both
            // branches because holders are recycled.
            if (comment.commentedUserName == null) {
                viewHolder.replyView.setVisibility(View.GONE);
            } else {
                viewHolder.replyView.setVisibility(View.VISIBLE);
                viewHolder.replyView.setText(context.getString(R.string.bbs_detail_reply) + comment.commentedUserName);
            }

        }
    }

    @Override
    public int getItemType(int position) {
        if (position == 0) return 0;
        else return 1;
    }

    private class CommentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView portraitView;
        private TextView nameView;
        private TextView contentView;
        private TextView dateView;
        private TextView replyView;  // 代表"回复@"所对应的TextView

        private Comment comment;

        public CommentViewHolder(View itemView) {
            super(itemView);
            portraitView = (ImageView)itemView.findViewById(R.id.iv_icon);
            nameView = (TextView)itemView.findViewById(R.id.tv_name);
            contentView = (TextView)itemView.findViewById(R.id.tv_content);
            dateView = (TextView)itemView.findViewById(R.id.tv_date);
            replyView = (TextView)itemView.findViewById(R.id.tv_replyon);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (v == itemView) {
                if (listener != null) listener.onCommentClick(comment);
            }
        }
    }

    private class HeaderViewHolder extends RecyclerView.ViewHolder {
        public HeaderViewHolder(View view) {
            super(view);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Null tells the listener that the header, not a comment, was tapped.
                    if (listener != null) listener.onCommentClick(null);
                }
            });
        }
    }

    public interface OnCommentClickListener {
        /**
         * 点击对每一条评论所对应的响应
         */
        void onCommentClick(Comment comment);
    }
}
