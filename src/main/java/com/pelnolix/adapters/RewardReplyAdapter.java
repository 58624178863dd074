/*
 * Shows one row per reply with the replier's portrait, name and content, using a single row type
 * and no load-more behaviour. setReplies replaces the whole list and refreshes every row. Each
 * holder remembers the reply it last bound. Taps on its two action areas, ll_secret and ll_pass,
 * go through one onClick that picks the callback by view id and passes that reply on.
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
import com.pelnolix.commonutils.models.RewardReply;

import java.util.ArrayList;
import java.util.List;

public class RewardReplyAdapter extends RecyclerView.Adapter {

    /**
     * Two actions per reply row; each receives the reply that the row currently shows.
     */
    public interface ReplyActionListener {
        void onSecretClicked(RewardReply reply);
        void onPassClicked(RewardReply reply);
    }

    private ReplyActionListener listener = null;

    private Context context;
    private LayoutInflater inflater;
    private List<RewardReply> replies;

    public RewardReplyAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        replies = new ArrayList<>();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is ignored because all rows use the same layout.
        return createReplyViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindReply((ReplyViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return replies.size();
    }

    public void bindReply(ReplyViewHolder holder, int position) {
        RewardReply reply = replies.get(position);

        // Stored so that onClick reports the reply this holder currently shows, even after
        // recycling.
        holder.reply = reply;

        ImageLoader.getInstance().displayImage(reply.replierPortrait, holder.iconView, ImageLoaderHelper.displayOptions);
        holder.nameView.setText(reply.replierName);
        holder.contentView.setText(reply.content);

        ImageLoader.getInstance().displayImage(reply.replierPortrait, holder.iconView, ImageLoaderHelper.displayOptions);
    }

    public ReplyViewHolder createReplyViewHolder(ViewGroup parent, int viewType) {
        return new ReplyViewHolder(inflater.inflate(R.layout.item_reward_confirm, parent, false));
    }

    public void setListener(ReplyActionListener listener) {
        this.listener = listener;
    }

    public void setReplies(List<RewardReply> replies) {
        this.replies.clear();
        // The references are copied, so later changes to the caller's list do not change the rows.
        this.replies.addAll(replies);
        notifyDataSetChanged();
    }

    public class ReplyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ImageView iconView;
        private TextView nameView;
        private TextView contentView;

        private RewardReply reply;

        public ReplyViewHolder(View itemView) {
            super(itemView);

            iconView = (ImageView) itemView.findViewById(R.id.iv_icon);
            nameView = (TextView) itemView.findViewById(R.id.tv_name);
            contentView = (TextView) itemView.findViewById(R.id.tv_content);

            // Both action areas share this holder as their click listener, and onClick tells them
            // apart by id.
            itemView.findViewById(R.id.ll_secret).setOnClickListener(this);
            itemView.findViewById(R.id.ll_pass).setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Ids other than these two fall through the switch and do nothing.
            int id = v.getId();
            switch (id) {
                case R.id.ll_secret: {
                    // No callback fires while no listener is set.
                    if (listener != null) {
                        listener.onSecretClicked(reply);
                    }
                    break;
                }
                case R.id.ll_pass:
                    if (listener != null) {
                        listener.onPassClicked(reply);
                    }
                    break;
            }
        }
    }

}
