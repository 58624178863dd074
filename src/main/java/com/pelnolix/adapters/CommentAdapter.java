/*
 * Lists comments under a header view supplied by the caller, with the header at row 0 and comment
 * i at row i + 1. The overridden LoadMoreAdapter hooks create holders by type (0 for the header, 1
 * for comments), report a data count that includes the header, and bind the comment rows. The
 * notify calls in addComment and appendComments shift their positions by one to account for the
 * header. setHeaderView has to be called before the header row is created, because the header
 * holder wraps that exact view instead of inflating one.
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

import java.util.ArrayList;
import java.util.List;

public class CommentAdapter extends LoadMoreAdapter<RecyclerView.ViewHolder> {

    public class HeaderViewHolder extends RecyclerView.ViewHolder {

        public HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    public class CommentViewHolder extends RecyclerView.ViewHolder {

        private ImageView iconView;
        private TextView nameView;
        private TextView contentView;

        private Comment comment;

        public CommentViewHolder(View itemView) {
            super(itemView);

            this.iconView = (ImageView) itemView.findViewById(R.id.iv_icon);
            this.nameView = (TextView) itemView.findViewById(R.id.tv_name);
            this.contentView = (TextView) itemView.findViewById(R.id.tv_content);
        }
    }

    private View headerView;

    private List<Comment> comments = new ArrayList<>();

    public CommentAdapter(Context context) {
        super(context);
    }

    @Override
    public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        // Every header holder wraps the same headerView instance.
        return viewType == 0 ?
                new HeaderViewHolder(headerView) :
                new CommentViewHolder(inflater.inflate(R.layout.item_reward_detail, parent, false));
    }

    /**
     * Sets the header view.
     * Note that this method does not call notifyDataSetChanged().
     * @param headerView
     */
    public void setHeaderView(View headerView) {
        this.headerView = headerView;
    }

    public void addComment(Comment comment) {
        // The newest comment goes to the front of the list, which is row 1 because the header
        // holds row 0.
        comments.add(0, comment);
        notifyItemInserted(1);
    }

    public void setComments(List<Comment> comments) {
        this.comments.clear();
        this.comments.addAll(comments);
        notifyDataSetChanged();
    }

    @Override
    public int getDataCount() {
        // One extra for the header row, so 3 comments give 4.
        return comments.size() + 1;
    }

    public void appendComments(List<Comment> comments) {
        int oldDataCount = this.comments.size();
        this.comments.addAll(comments);
        // With 3 existing comments in rows 1 to 3, appending 2 inserts rows 4 and 5.
        notifyItemRangeInserted(oldDataCount + 1, comments.size());
    }

    @Override
    public void bindItem(RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) != 1) {
            return; // The header needs no binding
        }

        // Row 1 shows comment 0.
        Comment comment = comments.get(position - 1);

        // Bind data to view
        CommentViewHolder itemHolder = (CommentViewHolder) holder;
        itemHolder.comment = comment;
        itemHolder.nameView.setText(comment.userName);
        itemHolder.contentView.setText(comment.content);
        ImageLoader.getInstance().displayImage(comment.userPortrait, itemHolder.iconView, ImageLoaderHelper.displayOptions);
    }

    @Override
    public int getItemType(int position) {
        return position == 0 ? 0 : 1;
    }
}
