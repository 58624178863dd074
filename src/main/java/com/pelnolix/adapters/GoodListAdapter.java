/*
 * Lists goods under one header row, so adapter position 0 is the header and position p shows
 * goods.get(p - 1). getItemType marks the header as type 0, and createItemViewHolder wraps the
 * view from setHeaderView or inflates a good row. bindItem fills only type 1 rows with text, a new
 * or second-hand tag, the withdraw or reopen buttons and a photo strip. Row buttons report string
 * actions to the listener, and handleAction applies them to the list and notifies the row at index
 * plus one; setSelfMode decides whether the row buttons are shown at all.
 */
package com.pelnolix.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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

public class GoodListAdapter extends LoadMoreAdapter<RecyclerView.ViewHolder> {
    /**
     * Actions are plain strings: "withdraw", "reopen" and "delete" come from the row buttons, and
     * handleAction also accepts "update".
     */
    public interface OnGoodActionListener {
        void onGoodClick(Good good);
        void onGoodAction(Good good, String action);
    }

    public class GoodViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        /**
         * Set in bindItem and read by the click handlers, so a recycled row always reports the
         * good it shows now.
         */
        private Good good;
        private TextView titleView;
        private TextView originalPriceView, presentPriceView;
        private TextView contentView;
        private LinearLayout photoLayout;
        private TextView secondHandView, newView;
        private TextView timeView;
        private HorizontalScrollView photoScrollView;
        /**
         * 下架view
         */
        private LinearLayout withdrawLayout;

        /**
         * 重新开启view
         */
        private LinearLayout reopenLayout;

        public GoodViewHolder(View itemView) {
            super(itemView);

            titleView = (TextView) itemView.findViewById(R.id.tv_title);
            originalPriceView = (TextView) itemView.findViewById(R.id.tv_orginal_price);
            originalPriceView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            presentPriceView = (TextView) itemView.findViewById(R.id.tv_present_price);
            contentView = (TextView) itemView.findViewById(R.id.tv_content);
            photoLayout = (LinearLayout) itemView.findViewById(R.id.ll_photo);
            secondHandView = (TextView) itemView.findViewById(R.id.tv_second_hand);
            newView = (TextView) itemView.findViewById(R.id.tv_new);
            timeView = (TextView) itemView.findViewById(R.id.tv_time);
            photoScrollView = (HorizontalScrollView) itemView.findViewById(R.id.horizontalScrollView);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onGoodClick(good);
                }
            });

            photoLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onGoodClick(good);
                    }
                }
            });

            itemView.findViewById(R.id.btn_delete).setOnClickListener(this);
            itemView.findViewById(R.id.btn_reopen).setOnClickListener(this);
            itemView.findViewById(R.id.btn_delete2).setOnClickListener(this);
            itemView.findViewById(R.id.btn_withdraw).setOnClickListener(this);
            // selfMode is read once here, so setSelfMode must come before rows are created; rows
            // built earlier keep their old visibility.
            itemView.findViewById(R.id.ll_self).setVisibility(selfMode ? View.VISIBLE : View.GONE);

            // Shown while the good is on sale; bindItem shows reopenLayout instead once it is
            // withdrawn.
            withdrawLayout = (LinearLayout) itemView.findViewById(R.id.ll_withdraw1);
            reopenLayout = (LinearLayout) itemView.findViewById(R.id.ll_withdraw2);
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.btn_reopen) {  // 底部的重新开启button
                if (listener != null)
                    listener.onGoodAction(good, "reopen");
            } else if (v.getId() == R.id.btn_delete ||  // 删除button
                    v.getId() == R.id.btn_delete2) {
                // The dialog appears only when a listener is set, and "delete" is sent only after
                // the positive button.
                if (listener != null) {
                    new AlertDialog.Builder(context)
                            .setTitle(R.string.delete_prompt)
                            .setMessage(R.string.delete_trash)
                            .setPositiveButton(R.string.delete_ack, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    listener.onGoodAction(good, "delete");
                                }
                            })
                            .setNegativeButton(R.string.delete_back, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            }).show();
                }
            } else if(v.getId() == R.id.btn_withdraw) {     // 下架button
                if (listener != null)
                    listener.onGoodAction(good, "withdraw");
            }
        }
    }

    public class GoodHeaderViewHolder extends RecyclerView.ViewHolder {
        public GoodHeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    /*
     * 一级界面调用此Adapter,显示的数据和与其一一对应
     */
    private List<Good> goods = null;
    /*
     * 如果是个人界面显示，则显示
     */
    private boolean selfMode = false;
    /**
     * Read at tap time, so setListener also reaches rows that already exist.
     */
    private OnGoodActionListener listener = null;
    private View headerView;

    public void setHeaderView(View headerView) {
        this.headerView = headerView;
    }

    public void setListener(OnGoodActionListener listener) {
        this.listener = listener;
    }

    public GoodListAdapter(Context context) {
        super(context);
        goods = new ArrayList<>();
    }

    @Override
    public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        // Type 0 is the header at position 0 and uses the view from setHeaderView, which must be
        // set before the first layout.
        if (viewType == 0)
            holder = new GoodHeaderViewHolder(headerView);
        else {
            View itemView = inflater.inflate(R.layout.item_good_by_user, parent, false);
            holder = new GoodViewHolder(itemView);
        }
        return holder;
    }

    /**
     * The first three branches find the good by indexOf and add one for the header row: a good at
     * index 2 is at adapter position 3.
     */
    public void handleAction(Good good, String action) {
        if (action.equals("withdraw")) { // 下架按钮
            int position = goods.indexOf(good);
            good.isForSale = false;
            notifyItemChanged(position + 1);
        } else if (action.equals("reopen")) { // 开启按钮
            int position = goods.indexOf(good);
            good.isForSale = true;
            notifyItemChanged(position + 1);
        } else if (action.equals("delete")) {    // 删除商品
            int position = goods.indexOf(good);
            goods.remove(position);
            notifyItemRemoved(position + 1);
        } else if (action.equals("update")) {    // 更新商品
            int size = goods.size();
            for (int i = 0; i < size; i++) {
                if (goods.get(i).goodId == good.goodId) {
                    goods.set(i, good);
                    notifyItemChanged(i + 1);
                    return;
                }
            }
        }
    }

    public void setGoods(List<Good> goods) {
        // Copies the given goods into this adapter's own list, so the caller's list is not kept.
        this.goods.clear();
        this.goods.addAll(goods);
        notifyDataSetChanged();
    }

    public void setSelfMode(boolean selfMode) {
        // Only rows created after this call see the new mode.
        this.selfMode = selfMode;
    }

    @Override
    public int getDataCount() {
        // Counts the header row as well, so an empty list still returns 1.
        return goods.size() + 1;
    }

    public void appendGoods(List<Good> goods) {
        int existedCount = this.goods.size();
        this.goods.addAll(goods);
        // Insertions start after the header and the existing rows: with 4 goods and 2 appended,
        // positions 5 and 6 are announced.
        notifyItemRangeInserted(existedCount + 1, goods.size());
    }

    @Override
    public void bindItem(RecyclerView.ViewHolder holder, int position) {
        int itemType = getItemViewType(position);
        // The header row needs no binding.
        if (itemType == 1) {
            GoodViewHolder viewHolder = (GoodViewHolder) holder;
            Good item = goods.get(position - 1);
            viewHolder.good = item;

            viewHolder.titleView.setText(item.title);
            viewHolder.presentPriceView.setText(FormatUtils.formatPrice(item.presentPriceInCent));
            viewHolder.originalPriceView.setText(FormatUtils.formatPrice(item.originalPriceInCent));
            viewHolder.timeView.setText(FormatUtils.createDateTimeFormat().format(item.time));
            viewHolder.contentView.setText(item.content);

            // Clears image views left from the good this recycled row showed before.
            viewHolder.photoLayout.removeAllViews();
            if (item.isNew) {
                viewHolder.secondHandView.setVisibility(View.GONE);
                viewHolder.newView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.secondHandView.setVisibility(View.VISIBLE);
                viewHolder.newView.setVisibility(View.GONE);
            }

            // Exactly one of the withdraw and reopen rows is visible, chosen by isForSale.
            if (item.isForSale) {   // 正在买卖
                viewHolder.withdrawLayout.setVisibility(View.VISIBLE);
                viewHolder.reopenLayout.setVisibility(View.GONE);
            } else {
                viewHolder.withdrawLayout.setVisibility(View.GONE);
                viewHolder.reopenLayout.setVisibility(View.VISIBLE);
            }

            List<String> pictures = item.pictures;
            int height = (int) context.getResources().getDimension(R.dimen.good_item_image_height);
            if (pictures == null || pictures.size() == 0) {
                viewHolder.photoScrollView.setVisibility(View.GONE);
            } else {
                viewHolder.photoScrollView.setVisibility(View.VISIBLE);
                for (int i = 0; i < pictures.size(); i++) {
                    ImageView imageView = new ImageView(context);
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(height, height);
                    if (i != 0) {
                        // The gap between tiles comes from good_item_padding, and the first tile
                        // gets none.
                        int divider = (int) context.getResources().getDimension(R.dimen.good_item_padding);
                        imageParams.setMargins(divider, 0, 0, 0);
                    }
                    imageView.setLayoutParams(imageParams);
                    viewHolder.photoLayout.addView(imageView);
                    ImageLoader.getInstance().displayImage(pictures.get(i), imageView, ImageLoaderHelper.displayOptions);
                }
            }
        }
    }

    @Override
    public int getItemType(int position) {
        // Position 0 is always the header; every other position is a good.
        if (position == 0)
            return 0;
        else
            return 1;
    }
}
