/*
 * Lists marketplace goods mixed with advertisements, choosing the row type per entry: an entry
 * with no advertisementId is an ordinary good (type 0) and any other is an ad (type 1). setGoods
 * replaces the list and addGoods appends a page, notifying only the rows inserted. bindItem fills
 * a good row with title, text, prices, seller, time, a new or second-hand tag and a photo strip
 * built at bind time, or fills an ad row with its text and two images. Taps on a good row go to
 * OnGoodClickListener as a good click or a seller click.
 */
package com.pelnolix.adapters;

import android.content.Context;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelnolix.R;
import com.pelnolix.commonutils.imageloader.ImageLoaderHelper;
import com.pelnolix.commonutils.models.Good;
import com.pelnolix.helpers.FormatUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 闲置市场的adapter。
 */
public class GoodAdapter extends LoadMoreAdapter {
    /**
     * Backs both row types; an index here equals the adapter position, since no header row is
     * added.
     */
    private List<Good> goods = new ArrayList<>();

    public GoodAdapter(Context context) {
        super(context);
    }

    @Override
    public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        // Type 0 is an ordinary good and any other type is an ad, matching getItemType.
        if (viewType == 0)
            return new GoodViewHolder(inflater.inflate(R.layout.item_good, parent, false));
        else
            return new AdViewHolder(inflater.inflate(R.layout.item_good_ad, parent, false));
    }

    // 点击对闲置的响应
    private OnGoodClickListener listener = null;

    public void setOnGoodClickListener(OnGoodClickListener listener) {
        this.listener = listener;
    }

    /**
     * Copies the elements into the adapter's own list, so the caller's list can change afterwards
     * without affecting it.
     */
    public void setGoods(List<Good> newGoods) {
        goods.clear();
        goods.addAll(newGoods);
        notifyDataSetChanged();
    }

    @Override
    public int getDataCount() {
        return goods.size();
    }

    public void addGoods(List<Good> newGoods) {
        // New rows start at the old size; e.g. 10 goods plus 5 more notifies positions 10 to 14.
        int start = goods.size();
        goods.addAll(newGoods);
        notifyItemRangeInserted(start, newGoods.size());
    }

    @Override
    public void bindItem(RecyclerView.ViewHolder holder, int position) {
        int type = getItemViewType(position);
        if (type == 0) {
            GoodViewHolder viewHolder = (GoodViewHolder)holder;
            Good good = goods.get(position);
            viewHolder.good = good;

            viewHolder.titleView.setText(good.title);
            viewHolder.contentView.setText(good.content);
            // Prices are held in cents and turned into display text by FormatUtils.
            viewHolder.presentPriceView.setText(FormatUtils.formatPrice(good.presentPriceInCent));
            viewHolder.originalPriceView.setText(FormatUtils.formatPrice(good.originalPriceInCent));

            ImageLoader.getInstance().displayImage(good.sellerPortrait, viewHolder.sellerPortraitView, ImageLoaderHelper.displayOptions);
            viewHolder.sellerNameView.setText(good.sellerName);
            viewHolder.sellerUniversityView.setText(good.sellerUniversityName);

            viewHolder.timeView.setText(FormatUtils.createDateTimeFormat().format(good.time));

            // The photo strip is rebuilt on each bind because holders are recycled; clearing it
            // first stops images of an earlier good staying in the row.
            viewHolder.photoLayout.removeAllViews();

            // Exactly one of the two tags is shown; both visibilities are set each time since a
            // recycled row may have either one showing.
            if (good.isNew) {
                viewHolder.secondHandTag.setVisibility(View.GONE);
                viewHolder.newTag.setVisibility(View.VISIBLE);
            } else {
                viewHolder.secondHandTag.setVisibility(View.VISIBLE);
                viewHolder.newTag.setVisibility(View.GONE);
            }
            List<String> pictures = good.pictures;
            if (pictures == null || pictures.size() == 0) {
                viewHolder.photoScrollView.setVisibility(View.GONE);
            } else {
                // getDimension returns pixels as a float, cast down to int and used as both width
                // and height of each square photo.
                int imageSize = (int)context.getResources().getDimension(R.dimen.good_item_image_height);
                viewHolder.photoScrollView.setVisibility(View.VISIBLE);
                for (int i = 0; i < pictures.size(); i++) {
                    ImageView imageView = new ImageView(context);
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(imageSize, imageSize);
                    // Only photos after the first get the divider as a left margin, so with three
                    // photos the left margins are 0, divider, divider.
                    if (i != 0) {
                        params.setMargins(
                                (int)context.getResources().getDimension(R.dimen.good_item_image_divider),
                                0, 0, 0);
                    }
                    imageView.setLayoutParams(params);
                    viewHolder.photoLayout.addView(imageView);
                    ImageLoader.getInstance().displayImage(pictures.get(i), imageView, ImageLoaderHelper.displayOptions);
                }
            }
        } else if (type == 1) {
            Good good = goods.get(position);
            AdViewHolder adHolder = (AdViewHolder)holder;
            // Ad rows read different fields of the same model: description as title,
            // advertiserName as name, and content as the ad image URL.
            adHolder.titleView.setText(good.description);
            adHolder.nameView.setText(good.advertiserName);
            ImageLoader.getInstance().displayImage(good.adveriserPortrait, adHolder.iconView, ImageLoaderHelper.displayOptions);
            ImageLoader.getInstance().displayImage(good.content, adHolder.adImageView, ImageLoaderHelper.displayOptions);
        }
    }

    @Override
    public int getItemType(int position) {
        // Reads the entry at the position, so the position must lie within goods.
        Good good = goods.get(position);
        if (good.advertisementId == null) return 0;
        else return 1;
    }

    public class GoodViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private TextView originalPriceView;
        private TextView presentPriceView;
        private TextView contentView;
        private LinearLayout photoLayout;
        private TextView secondHandTag;
        private TextView newTag;
        private ImageView sellerPortraitView;
        private TextView sellerNameView;
        private TextView sellerUniversityView;
        private TextView timeView;
        private HorizontalScrollView photoScrollView;

        private Good good;

        public GoodViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView)itemView.findViewById(R.id.tv_title);
            originalPriceView = (TextView)itemView.findViewById(R.id.tv_orginal_price);
            // Adds the strike-through flag to the original price's paint once per holder, keeping
            // any flags already set; the line stays through every later bind.
            originalPriceView.getPaint().setFlags(originalPriceView.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            presentPriceView = (TextView)itemView.findViewById(R.id.tv_present_price);
            contentView = (TextView)itemView.findViewById(R.id.tv_content);
            photoLayout = (LinearLayout)itemView.findViewById(R.id.ll_photo);
            secondHandTag = (TextView)itemView.findViewById(R.id.tv_second_hand);
            newTag = (TextView)itemView.findViewById(R.id.tv_new);
            sellerPortraitView = (ImageView)itemView.findViewById(R.id.iv_icon);
            sellerNameView = (TextView)itemView.findViewById(R.id.tv_seller_name);
            sellerUniversityView = (TextView)itemView.findViewById(R.id.tv_seller_university);
            timeView = (TextView)itemView.findViewById(R.id.tv_time);
            photoScrollView = (HorizontalScrollView)itemView.findViewById(R.id.horizontalScrollView);

            // Both the photo strip and the whole row report a good click; good is read when the
            // tap happens, so it is the one last bound.
            photoLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) listener.onGoodClick(good);
                }
            });

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) listener.onGoodClick(good);
                }
            });

            // The seller area reports a seller click instead.
            itemView.findViewById(R.id.ll_user).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) listener.onSellerClick(good);
                }
            });
        }
    }

    public class AdViewHolder extends RecyclerView.ViewHolder {
        private ImageView adImageView;
        private ImageView iconView;
        private TextView titleView;
        private TextView nameView;

        /**
         * Ad rows set no click listeners.
         */
        public AdViewHolder(View itemView) {
            super(itemView);
            adImageView = (ImageView)itemView.findViewById(R.id.iv_ad);
            iconView = (ImageView)itemView.findViewById(R.id.iv_icon);
            titleView = (TextView)itemView.findViewById(R.id.tv_title);
            nameView = (TextView)itemView.findViewById(R.id.tv_name);
        }
    }

    public interface OnGoodClickListener {
        /**
         * 点击对闲置的响应
         */
        void onGoodClick(Good good);

        /**
         * 点击对闲置的卖家的响应
         */
        void onSellerClick(Good good);
    }
}
