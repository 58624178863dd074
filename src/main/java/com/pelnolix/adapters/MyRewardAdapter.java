/*
 * Lists rewards through the LoadMoreAdapter hooks, with row i showing entry i and no header rows.
 * Each row shows the title, content, formatted price and remaining time, plus a horizontal strip
 * of square images that is rebuilt on every bind. setRewards replaces the list and refreshes
 * everything, while appendRewards adds to the end and notifies only the new range. Tapping a row
 * passes its bound reward to the listener, which can be set through setListener or directly
 * through the public field.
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

public class MyRewardAdapter extends LoadMoreAdapter {



    public interface MyRewardActionListener {
        void onRewardClicked(Reward reward);
    }

    public MyRewardActionListener listener = null;

    private List<Reward> rewards = new ArrayList<>();

    public MyRewardAdapter(Context context) {
        super(context);
    }

    @Override
    public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        // viewType is ignored because there is only one row layout.
        return createMyRewardViewHolder(parent, viewType);
    }

    public void bindMyReward(MyRewardViewHolder holder, int position) {
        Reward reward = rewards.get(position);
        holder.reward = reward;

        holder.titleView.setText(reward.title);
        holder.contentView.setText(reward.content);
        holder.priceView.setText(FormatUtils.formatAmount(reward.priceInCent));
        holder.timeView.setText(FormatUtils.formatRemaining(context, reward.timeToLive));

        // Holders are recycled, so images from the previous binding are removed before the strip
        // is hidden or refilled.
        holder.photoLayout.removeAllViews();
        if (reward.pictures == null || reward.pictures.size() == 0) {

            holder.photoLayout.setVisibility(View.GONE);
            return;
        }

        // Dimensions come back in pixels as floats and are truncated to ints.
        int pictureWidth = (int) context.getResources().getDimension(R.dimen.reward_image_length);
        int padding = (int) context.getResources().getDimension(R.dimen.reward_padding);

        holder.photoLayout.setVisibility(View.VISIBLE);

        for (int i = 0; i < reward.pictures.size(); ++i) {
            ImageView imageView = new ImageView(context);
            LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(pictureWidth, pictureWidth);
            // Only images after the first get a left margin, so spacing appears between images and
            // not before the first one.
            if (i != 0) {
                imageParams.setMargins(padding, 0, 0, 0);
            }
            imageView.setLayoutParams(imageParams);
            ImageLoader.getInstance().displayImage(reward.pictures.get(i), imageView, ImageLoaderHelper.displayOptions);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            holder.photoLayout.addView(imageView);
        }
    }

    public void setListener(MyRewardActionListener listener) {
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
        // New items start right after the old last index; with 4 existing and 3 appended,
        // positions 4 to 6 are notified.
        notifyItemRangeInserted(oldDataCount, rewards.size());
    }

    @Override
    public void bindItem(RecyclerView.ViewHolder holder, int position) {
        bindMyReward((MyRewardViewHolder) holder, position);
    }

    public MyRewardViewHolder createMyRewardViewHolder(ViewGroup parent, int viewType) {
        return new MyRewardViewHolder(inflater.inflate(R.layout.item_reward_my, parent, false));
    }

    public class MyRewardViewHolder extends RecyclerView.ViewHolder {

        private TextView titleView;
        private TextView contentView;
        private TextView priceView;
        private TextView timeView;
        private LinearLayout photoLayout;

        /**
         * Updated on every bind so the click handler reports the reward currently shown.
         */
        private Reward reward;

        public MyRewardViewHolder(View itemView) {
            super(itemView);

            titleView = (TextView) itemView.findViewById(R.id.tv_title);
            contentView = (TextView) itemView.findViewById(R.id.tv_content);
            priceView = (TextView) itemView.findViewById(R.id.tv_price);
            timeView = (TextView) itemView.findViewById(R.id.tv_time_to_live);
            photoLayout = (LinearLayout) itemView.findViewById(R.id.ll_photo);

            // On click listener for individual reward.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps are ignored while no listener is set.
                    if (listener != null) {
                        listener.onRewardClicked(reward);
                    }
                }
            });
        }
    }

}
