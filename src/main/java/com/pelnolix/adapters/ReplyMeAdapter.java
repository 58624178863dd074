/*
 * Lists replies with the replier's portrait, name, reply text and formatted posting time. It
 * builds on LoadMoreAdapter, which adds the trailing footer and hands every other position to
 * createItemViewHolder and bindItem here. setReplies keeps the caller's list and redraws
 * everything, and appendReplies adds to that same list and announces only the new rows.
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
import com.pelnolix.commonutils.models.ReplyBulletin;
import com.pelnolix.helpers.FormatUtils;

import java.util.ArrayList;
import java.util.List;

public class ReplyMeAdapter extends LoadMoreAdapter {

    private List<ReplyBulletin> replies;

    public ReplyMeAdapter(Context context) {
        super(context);

        replies = new ArrayList<>();
    }

    @Override
    public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        return createReplyMeViewHolder(parent, viewType);
    }

    @Override
    public void bindItem(RecyclerView.ViewHolder holder, int position) {
        bindReplyMe((ReplyMeViewHolder) holder, position);
    }

    public ReplyMeViewHolder createReplyMeViewHolder(ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(R.layout.item_my_bbs_reply_me, parent, false);
        return new ReplyMeViewHolder(itemView);
    }

    public void bindReplyMe(ReplyMeViewHolder holder, int position) {
        ReplyBulletin reply = replies.get(position);

        // ImageLoader loads the portrait named by repliedUserPortrait into the recycled image
        // view, using the shared display options from ImageLoaderHelper.
        ImageLoader.getInstance().displayImage(reply.repliedUserPortrait, holder.portrait, ImageLoaderHelper.displayOptions);
        holder.nameText.setText(reply.repliedUserName);
        holder.contentText.setText(reply.content);
        // Each bound row gets a new date-time format from FormatUtils.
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
        // Rows are inserted from the old size onward, before the footer. With 8 replies and 3
        // more, positions 8 to 10 are new and the footer moves to 11.
        int start = replies.size();
        replies.addAll(moreReplies);
        notifyItemRangeInserted(start, moreReplies.size());
    }

    /**
     * 回复我的留言ViewHolder
     */
    public class ReplyMeViewHolder extends RecyclerView.ViewHolder {

        private ImageView portrait;
        private TextView nameText;
        private TextView contentText;
        private TextView dateText;

        public ReplyMeViewHolder(View itemView) {
            super(itemView);

            portrait = (ImageView) itemView.findViewById(R.id.iv_icon);
            contentText = (TextView) itemView.findViewById(R.id.tv_content);
            dateText = (TextView) itemView.findViewById(R.id.tv_date);
            nameText = (TextView) itemView.findViewById(R.id.tv_name);

        }
    }
}
