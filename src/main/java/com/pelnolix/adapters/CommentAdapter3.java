/*
 * Shows a comment list in a RecyclerView under one fixed header view, so adapter position 0 is the
 * header and position p shows comments.get(p - 1). getItemViewType marks the header as type 0 and
 * every comment as type 1. onCreateViewHolder wraps the header view given to setHeaderView or
 * inflates a comment row, and onBindViewHolder fills only type 1 rows. addComment puts new
 * comments at the front, appendComments adds them at the end, and a tap on a row passes that row's
 * comment to the listener.
 */
package com.pelnolix.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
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

public class CommentAdapter3 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public interface OnCommentClickListener {
        void onCommentClick(Comment comment);
    }

    /**
     * Wraps the shared header view; it holds no fields and onBindViewHolder puts nothing into it.
     */
    public class CommentHeaderViewHolder extends RecyclerView.ViewHolder {
        public CommentHeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    public class CommentViewHolder extends RecyclerView.ViewHolder {
        /**
         * Set on each bind, so the click handler reports the comment this recycled row shows now.
         */
        private Comment comment;
        private ImageView avatarView;
        private TextView nameView;
        private TextView contentView;
        private TextView timeView;

        public CommentViewHolder(View itemView) {
            super(itemView);
            avatarView = (ImageView) itemView.findViewById(R.id.iv_icon);
            nameView = (TextView) itemView.findViewById(R.id.tv_name);
            contentView = (TextView) itemView.findViewById(R.id.tv_content);
            timeView = (TextView) itemView.findViewById(R.id.tv_time);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener field is read at click time, so setListener also affects rows
                    // that already exist.
                    if (listener != null)
                        listener.onCommentClick(comment);
                }
            });
        }
    }

    private OnCommentClickListener listener = null;
    private List<Comment> comments;
    private Context context;
    private LayoutInflater inflater;
    private View headerView;

    public void setHeaderView(View headerView) {
        this.headerView = headerView;
    }

    public void setListener(OnCommentClickListener listener) {
        this.listener = listener;
    }

    public CommentAdapter3(Context context) {
        this.context = context;
        comments = new ArrayList<>();
        inflater = LayoutInflater.from(context);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int itemType = getItemViewType(position);
        // Type 0 is the header, which needs no binding.
        if (itemType == 1) {
            CommentViewHolder viewHolder = (CommentViewHolder) holder;
            // Minus one skips the header: position 1 shows comments.get(0).
            Comment item = comments.get(position - 1);
            viewHolder.comment = item;
            ImageLoader.getInstance().displayImage(item.userPortrait, viewHolder.avatarView, ImageLoaderHelper.displayOptions);
            // With a replied-to user, the name line is the commenter, the reply string from
            // resources, then the replied-to user, joined by spaces.
            if (item.commentedUserName == null) {
                viewHolder.nameView.setText(item.userName);
            } else {
                viewHolder.nameView.setText(item.userName + " " + context.getString(R.string.good_detail2_reply) + " " + item.commentedUserName);
            }
            viewHolder.contentView.setText(item.content);
            viewHolder.timeView.setText(FormatUtils.createDateTimeFormat().format(item.time));
       }
    }

    public void addComment(Comment comment) {
        // List index 0 is position 1 on screen, just under the header; the whole list is redrawn
        // instead of notifying a single insert.
        comments.add(0, comment);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // One extra row for the header, so an empty list still shows it.
        return comments.size() + 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        RecyclerView.ViewHolder holder;
        if (viewType == 0) {
            // Uses the view passed to setHeaderView, so that must be called before the list is
            // first laid out.
            holder = new CommentHeaderViewHolder(headerView);
        } else {
            view = inflater.inflate(R.layout.item_comment, parent, false);
            holder = new CommentViewHolder(view);
        }
        return holder;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? 0 : 1;
    }

    public void appendComments(List<Comment> comments) {
        // Inserted rows start after the header and the existing rows: with 5 comments and 3
        // appended, positions 6 to 8 are announced.
        int position  = this.comments.size() + 1;
        this.comments.addAll(comments);
        notifyItemRangeInserted(position, comments.size());
    }
}
