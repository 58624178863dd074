/*
 * Lists rewards through the LoadMoreAdapter hooks, with row i showing entry i. Each row shows the
 * creator's name and portrait, the title, content, formatted price and remaining time, and a strip
 * of square pictures. Each holder keeps the reward it last bound. Two click paths, the whole row
 * and its get-reward button, report that reward to the listener's two separate callbacks.
 * setRewards replaces the list and refreshes all rows; appendRewards notifies only the appended
 * range.
 */
package com.pelnolix.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelnolix.R;
import com.pelnolix.commonutils.imageloader.ImageLoaderHelper;
import com.pelnolix.commonutils.models.Reward;
import com.pelnolix.helpers.FormatUtils;

import java.util.ArrayList;
import java.util.List;

public class RewardListAdapter extends LoadMoreAdapter {

    /**
     * One callback is for the get-reward button; the other is for a tap anywhere else on the row.
     */
    public interface RewardActionListener {
        void onGetRewardClicked(Reward reward);
        void onRewardItemClicked(Reward reward);
    }

    private List<Reward> rewards = null;
    private RewardActionListener listener = null;

    public RewardListAdapter(Context context) {
        super(context);
        // Created here so the list exists before any set or append call.
        rewards = new ArrayList<>();
    }

    @Override
    public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        return createRewardViewHolder(parent, viewType);
    }

    public void bindReward(RewardViewHolder holder, int position) {
        // The position is the list index directly, because this adapter adds no header rows of its
        // own.
        Reward reward = rewards.get(position);
        holder.reward = reward; // Bound the reward

        // Bind the data to view
        holder.titleView.setText(reward.title);
        holder.contentView.setText(reward.content);
        holder.nameView.setText(reward.creatorName);
        holder.priceView.setText(FormatUtils.formatAmount(reward.priceInCent));
        holder.timeView.setText(FormatUtils.formatRemaining(context, reward.timeToLive));
        // The portrait loads through the shared image loader with the common display options.
        ImageLoader.getInstance().displayImage(reward.creatorPortrait, holder.iconView, ImageLoaderHelper.displayOptions);

        // Cleared first because a recycled holder still carries the previous reward's images; the
        // clear also runs when the new reward has no pictures.
        holder.photoLayout.removeAllViews();
        if (reward.pictures == null || reward.pictures.size() == 0) {
            holder.photoLayout.setVisibility(View.GONE);
            return;
        }

        // Each picture is a square with this side length, and the padding becomes the gap between
        // neighbouring pictures.
        int pictureWidth = (int) context.getResources().getDimension(R.dimen.reward_image_length);
        int padding = (int) context.getResources().getDimension(R.dimen.reward_padding);

        holder.photoLayout.setVisibility(View.VISIBLE);

        for (int i = 0; i < reward.pictures.size(); ++i) {
            ImageView imageView = new ImageView(context);
            LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(pictureWidth, pictureWidth);
            // With three pictures, the left margins are 0, padding and padding.
            if (i != 0) {
                imageParams.setMargins(padding, 0, 0, 0);
            }
            imageView.setLayoutParams(imageParams);
            ImageLoader.getInstance().displayImage(reward.pictures.get(i), imageView, ImageLoaderHelper.displayOptions);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            holder.photoLayout.addView(imageView);
        }
    }

    public void setListener(RewardActionListener listener) {
        this.listener = listener;
    }

    public void setRewards(List<Reward> rewards) {
        this.rewards.clear();
        this.rewards.addAll(rewards);
        notifyDataSetChanged();
    }

    @Override
    public int getDataCount() {
        return rewards.size();
    }

    public void appendRewards(List<Reward> rewards) {
        int oldDataCount = this.rewards.size();
        this.rewards.addAll(rewards);
        // New rows begin at the old size, so existing rows keep their positions.
        notifyItemRangeInserted(oldDataCount, rewards.size());
    }

    @Override
    public void bindItem(RecyclerView.ViewHolder holder, int position) {
        bindReward((RewardViewHolder) holder, position);
    }

    public RewardViewHolder createRewardViewHolder(ViewGroup parent, int viewType) {
        // viewType is ignored because every row uses the same layout.
        return new RewardViewHolder(inflater.inflate(R.layout.item_reward, parent, false));
    }

    public class RewardViewHolder extends RecyclerView.ViewHolder {

        private TextView titleView;
        private TextView contentView;
        private TextView nameView;
        private TextView priceView;
        private TextView timeView;
        private ImageView iconView;
        private LinearLayout photoLayout;

        private Reward reward; // The reward bound to this view holder

        public RewardViewHolder(View itemView) {
            super(itemView);

            titleView = (TextView) itemView.findViewById(R.id.tv_title);
            contentView = (TextView) itemView.findViewById(R.id.tv_content);
            nameView = (TextView) itemView.findViewById(R.id.tv_name);
            priceView = (TextView) itemView.findViewById(R.id.tv_price);
            timeView = (TextView) itemView.findViewById(R.id.tv_time_to_live);
            iconView = (ImageView) itemView.findViewById(R.id.iv_icon);
            photoLayout = (LinearLayout) itemView.findViewById(R.id.ll_photo);

            // Triggered when item is clicked
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Nothing happens until a listener is set.
                    if (listener != null) {
                        listener.onRewardItemClicked(reward);
                    }
                }
            });

            // Triggered when get reward button is clicked
            itemView.findViewById(R.id.btn_get_reward).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // The button has its own click listener, so a tap on it reports
                        // onGetRewardClicked and not the row callback.
                        listener.onGetRewardClicked(reward);
                    }
                }
            });

        }
    }

}
