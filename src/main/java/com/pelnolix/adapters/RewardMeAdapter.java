/*
 * Lists RewardMe entries through the LoadMoreAdapter hooks, with row i showing entry i. Each row
 * shows the rewarder's name and portrait, the reward title and content, and a strip of square
 * pictures. Only the get-reward button in a row is wired for clicks, and it passes the reward last
 * bound to that holder to onRewardClicked. setRewards swaps in the whole list and refreshes;
 * appendRewards adds to the end and notifies just the new rows.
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
import com.pelnolix.commonutils.models.RewardMe;

import java.util.ArrayList;
import java.util.List;

public class RewardMeAdapter extends LoadMoreAdapter {

    public interface RewardMeActionListener {
        /**
         * Fired from a row's get-reward button, not from the row itself.
         */
        void onRewardClicked(RewardMe reward);
    }

    private RewardMeActionListener listener = null;

    private List<RewardMe> rewards = new ArrayList<>();

    public RewardMeAdapter(Context context) {
        super(context);
    }

    @Override
    public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        return createRewardMeViewHolder(parent, viewType);
    }

    public void bindRewardMe(RewardMeViewHolder holder, int position) {
        // There are no header rows, so the position is the list index.
        RewardMe reward = rewards.get(position);
        holder.reward = reward;

        holder.titleView.setText(reward.rewardTitle);
        holder.contentView.setText(reward.rewardContent);
        holder.photoLayout.removeAllViews(); // reset photo layout
        holder.nameView.setText(reward.rewarderName);

        ImageLoader.getInstance().displayImage(reward.rewarderPortrait, holder.iconView, ImageLoaderHelper.displayOptions);

        // The strip is hidden when there are no pictures; it was already emptied above, so a
        // recycled holder shows no stale images.
        if (reward.rewardPictures == null || reward.rewardPictures.size() == 0) {
            holder.photoLayout.setVisibility(View.GONE);
            return;
        }

        // Set up images
        int pictureWidth = (int) context.getResources().getDimension(R.dimen.reward_image_length);
        int padding = (int) context.getResources().getDimension(R.dimen.reward_padding);

        // Made visible again because an earlier bind may have hidden this recycled holder's strip.
        holder.photoLayout.setVisibility(View.VISIBLE);

        // Adds one ImageView per picture URL, each a center-cropped square of pictureWidth, from
        // left to right.
        for (int i = 0; i < reward.rewardPictures.size(); ++i) {
            ImageView imageView = new ImageView(context);
            LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(pictureWidth, pictureWidth);
            // Every image except the first gets a margin, so the gaps appear only between images.
            if (i != 0) {
                imageParams.setMargins(padding, 0, 0, 0);
            }
            imageView.setLayoutParams(imageParams);
            ImageLoader.getInstance().displayImage(reward.rewardPictures.get(i), imageView, ImageLoaderHelper.displayOptions);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            holder.photoLayout.addView(imageView);
        }
    }

    public void setListener(RewardMeActionListener listener) {
        this.listener = listener;
    }

    public void setRewards(List<RewardMe> rewards) {
        this.rewards.clear();
        this.rewards.addAll(rewards);
        notifyDataSetChanged();
    }

    @Override
    public int getDataCount() {
        return rewards.size();
    }

    public void appendRewards(List<RewardMe> rewards) {
        int oldDataCount = this.rewards.size();
        this.rewards.addAll(rewards);
        // With 10 existing and 5 new entries, positions 10 to 14 are notified.
        notifyItemRangeInserted(oldDataCount, rewards.size());
    }

    @Override
    public void bindItem(RecyclerView.ViewHolder holder, int position) {
        bindRewardMe((RewardMeViewHolder) holder, position);
    }

    public RewardMeViewHolder createRewardMeViewHolder(ViewGroup parent, int viewType) {
        // viewType is ignored because every row uses the same layout.
        return new RewardMeViewHolder(inflater.inflate(R.layout.item_reward_me, parent, false));
    }

    public class RewardMeViewHolder extends RecyclerView.ViewHolder {

        private TextView titleView;
        private TextView contentView;
        private ImageView iconView;
        private TextView nameView;
        private LinearLayout photoLayout;

        /**
         * Refreshed on each bind so the button reports the reward now shown.
         */
        private RewardMe reward;

        public RewardMeViewHolder(View itemView) {
            super(itemView);

            titleView = (TextView) itemView.findViewById(R.id.tv_title);
            contentView = (TextView) itemView.findViewById(R.id.tv_content);
            iconView = (ImageView) itemView.findViewById(R.id.iv_icon);
            nameView = (TextView) itemView.findViewById(R.id.tv_name);
            photoLayout = (LinearLayout) itemView.findViewById(R.id.ll_photo);

            // Triggered when get reward button is clicked
            itemView.findViewById(R.id.btn_get_reward).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps do nothing until a listener is set.
                    if (listener != null) {
                        listener.onRewardClicked(reward);
                    }
                }
            });
        }
    }

}
