/*
 * Lists replies as the replied user's name and a formatted posting time. LoadMoreAdapter supplies
 * the trailing footer and passes the creation and binding of every other position here. setReplies
 * keeps the caller's list and redraws everything, and appendReplies adds to whatever list is
 * current and announces only the new rows. Row positions equal their list indexes.
 */
package com.pelnolix.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnolix.R;
import com.pelnolix.commonutils.models.ReplyBulletin;
import com.pelnolix.helpers.FormatUtils;

import java.util.ArrayList;
import java.util.List;

public class ReplyBulletinAdapter extends LoadMoreAdapter {

    private List<ReplyBulletin> replies;

    public ReplyBulletinAdapter(Context context) {
        super(context);

        replies = new ArrayList<>();
    }

    @Override
    public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        return createReplyViewHolder(parent, viewType);
    }

    @Override
    public void bindItem(RecyclerView.ViewHolder holder, int position) {
        bindReply((ReplyBulletinViewHolder) holder, position);
    }

    public ReplyBulletinViewHolder createReplyViewHolder(ViewGroup parent, int viewType) {
        // One layout serves every data row. viewType is always 0 here because getItemType is not
        // overridden.
        View itemView = inflater.inflate(R.layout.item_my_bbs_posted_reply, parent, false);
        return new ReplyBulletinViewHolder(itemView);
    }

    public void bindReply(ReplyBulletinViewHolder holder, int position) {
        ReplyBulletin reply = replies.get(position);

        holder.nameText.setText(reply.repliedUserName);
        holder.dateText.setText(FormatUtils.createDateTimeFormat().format(reply.postedTime));
    }


    public void setReplies(List<ReplyBulletin> replies) {
        this.replies = replies;
        notifyDataSetChanged();
    }

    @Override
    public int getDataCount() {
        return replies.size();
    }

    public void appendReplies(List<ReplyBulletin> moreReplies) {
        // Inserted rows begin at the old size, just ahead of the footer. For example, 4 replies
        // plus 2 more inserts positions 4 and 5 and moves the footer to 6.
        int start = replies.size();
        replies.addAll(moreReplies);
        notifyItemRangeInserted(start, moreReplies.size());
    }

    /**
     * 留言回复ViewHolder
     */
    public class ReplyBulletinViewHolder extends RecyclerView.ViewHolder {

        private TextView nameText;
        private TextView dateText;

        public ReplyBulletinViewHolder(View itemView) {
            super(itemView);

            nameText = (TextView) itemView.findViewById(R.id.tv_name);
            dateText = (TextView) itemView.findViewById(R.id.tv_date);

        }
    }
}
