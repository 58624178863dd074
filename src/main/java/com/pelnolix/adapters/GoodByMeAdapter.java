/*
 * Lists the current user's own goods with no header row, and picks for each good the status label
 * and the row of action buttons to show. bindItem chooses by whether the good has an order:
 * without one, isForSale picks the on-sale or withdrawn look; with one, the status code picks the
 * label and the buttons. Button taps in GoodByMeViewHolder become a GoodByMeAction sent to the
 * listener, and handleAction applies an action to a listed item and refreshes its row. setGoods
 * fills the list and appendGoods extends it, while bindItem, createItemViewHolder and getDataCount
 * override LoadMoreAdapter.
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
import com.pelnolix.commonutils.models.GoodByMe;
import com.pelnolix.helpers.FormatUtils;

import java.util.ArrayList;
import java.util.List;

public class GoodByMeAdapter extends LoadMoreAdapter {
    /**
     * Each action carries a lower-case string returned by getValue, while handleAction compares
     * the enum constants themselves.
     */
    public enum GoodByMeAction {
        WITHDRAW("withdraw"),
        DELETE("delete"),
        REOPEN("reopen"),
        DELIVER("deliver"),
        CONTACT("contact");

        private String value;

        GoodByMeAction(String value) {
            this.value = value;
        }

        public String getValue() {
            return this.value;
        }
    }

    /**
     * Read when a tap happens, so a listener set after rows exist still receives their events.
     */
    private OnGoodByMeActionListener listener = null;

    /*
     * 交易中的商品
     */
    private List<GoodByMe> goods = new ArrayList<>();

    public void setListener(OnGoodByMeActionListener listener) {
        this.listener = listener;
    }

    public GoodByMeAdapter(Context context) {
        super(context);
    }

    @Override
    public void bindItem(RecyclerView.ViewHolder holder, int position) {
        GoodByMeViewHolder viewHolder = (GoodByMeViewHolder) holder;
        // No header offset here: adapter position equals list index.
        GoodByMe item = goods.get(position);
        // Stored so the row's click handlers report the good bound last.
        viewHolder.good = item;

        viewHolder.titleView.setText(item.title);
        viewHolder.presentPriceView.setText(FormatUtils.formatPrice(item.presentPriceInCent));
        viewHolder.originalPriceView.setText(FormatUtils.formatPrice(item.originalPriceInCent));
        viewHolder.contentView.setText(item.content);
        viewHolder.dateView.setText(FormatUtils.createMinuteFormat().format(item.time));

        // Rows are recycled, so image views added for an earlier good are cleared before the
        // pictures are added again.
        viewHolder.photoLayout.removeAllViews();

        // 二手新旧度
        if (item.isNew) {
            viewHolder.secondHandView.setVisibility(View.GONE);
            viewHolder.newView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.secondHandView.setVisibility(View.VISIBLE);
            viewHolder.newView.setVisibility(View.GONE);
        }

        // 成交记录状态/出售状态
        viewHolder.hideSaleStatus();
        // Without an order, only the on-sale and withdrawn tags can apply, chosen by isForSale.
        if (item.goodOrderId == null) {     // 还没有订单
            // 我来卖，还没有订单
            if (item.isForSale)     // 正在卖
                viewHolder.isSellView.setVisibility(View.VISIBLE);
            else                    // 已经下架
                viewHolder.notSellView.setVisibility(View.VISIBLE);
        } else {
            // 我来卖，已经有订单
            viewHolder.statusView.setVisibility(View.VISIBLE);
            // After a DELIVER action, handleAction sets status to 5, so the rebound row shows the
            // good_by_me_wait_for_sure text.
            if (item.status == 0)
                viewHolder.statusView.setText(R.string.good_by_me_wait_for_pay);
            else if (item.status == 4)
                viewHolder.statusView.setText(R.string.good_by_me_wait_for_deliver);
            else if (item.status == 5)
                viewHolder.statusView.setText(R.string.good_by_me_wait_for_sure);
            else if (item.status == 1)
                viewHolder.statusView.setText(R.string.good_by_me_complete);
            // status = 0, 4, 5, 1
        }

        // 我来卖，隐藏所有底部的选择按钮
        viewHolder.hideActionLayouts();
        // Same split as above but for the button rows: every action layout was hidden first, so at
        // most one is visible after this block.
        if (item.goodOrderId == null) {  // 还没有订单
            // 我来卖
            if (item.isForSale) {
                viewHolder.saleLayout.setVisibility(View.VISIBLE);
            } else {
                viewHolder.notSaleLayout.setVisibility(View.VISIBLE);
            }
        } else {      // 我要卖，已经有订单
            viewHolder.statusView.setVisibility(View.VISIBLE);
            // status = 0, 4, 5, 1
            if (item.status == 0) {
                viewHolder.status0Layout.setVisibility(View.VISIBLE);
            } else if (item.status == 4) {
                viewHolder.status4Layout.setVisibility(View.VISIBLE);
            } else if (item.status == 5) {
                viewHolder.status5Layout.setVisibility(View.VISIBLE);
            } else if (item.status == 1) {
                viewHolder.status1Layout.setVisibility(View.VISIBLE);
            }
        }

        // 添加商品图片
        List<String> pictures = item.pictures;
        // getDimension returns pixels as a float and the cast drops the fraction; the same value
        // is used for width and height, so each picture is a square tile.
        int height = (int) context.getResources().getDimension(R.dimen.good_item_image_height);
        // Without pictures the whole horizontal strip is hidden rather than left empty.
        if (pictures == null || pictures.size() == 0) {
            viewHolder.photoScrollView.setVisibility(View.GONE);
        } else {
            viewHolder.photoScrollView.setVisibility(View.VISIBLE);
            for (int i = 0; i < pictures.size(); i++) {
                ImageView imageView = new ImageView(context);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(height, height);
                // Only pictures after the first get a left margin, so three pictures give three
                // tiles and two gaps.
                if (i != 0) {
                    int divider = (int) context.getResources().getDimension(R.dimen.good_item_image_divider);
                    imageParams.setMargins(divider, 0, 0, 0);
                }
                imageView.setLayoutParams(imageParams);
                viewHolder.photoLayout.addView(imageView);
                // The image loader fills each new ImageView from the URL at the same index in the
                // list.
                ImageLoader.getInstance().displayImage(pictures.get(i), imageView, ImageLoaderHelper.displayOptions);
            }
        }
    }

    /**
     * Finds item by indexOf and refreshes only its row. WITHDRAW and REOPEN flip isForSale,
     * DELIVER sets status 5 and DELETE removes the item; CONTACT and any other value change
     * nothing. DELETE needs the item to be in the list, since remove with index -1 throws.
     */
    public void handleAction(GoodByMe item, GoodByMeAction action) {
        if (action == GoodByMeAction.WITHDRAW) {
            // List index equals adapter position because this adapter has no header row.
            int position = goods.indexOf(item);
            item.isForSale = false;
            notifyItemChanged(position);
        } else if (action == GoodByMeAction.REOPEN) {
            int position = goods.indexOf(item);
            item.isForSale = true;
            notifyItemChanged(position);
        } else if (action == GoodByMeAction.DELETE) {
            int position = goods.indexOf(item);
            goods.remove(position);
            notifyItemRemoved(position);
        } else if (action == GoodByMeAction.DELIVER) {
            int position = goods.indexOf(item);
            item.status = 5;
            notifyItemChanged(position);
        }
    }

    public void setGoods(List<GoodByMe> goods) {
        // Keeps the caller's list itself, so later appends and deletes change that same list
        // object.
        this.goods = goods;
        notifyDataSetChanged();
    }

    @Override
    public int getDataCount() {
        // Number of goods, with no header row added.
        return goods.size();
    }

    public void appendGoods(List<GoodByMe> goods) {
        // New rows start right after the existing ones: with 10 goods and 5 appended, positions 10
        // to 14 are announced.
        int existedCount = this.goods.size();
        this.goods.addAll(goods);
        notifyItemRangeInserted(existedCount, goods.size());
    }

    @Override
    public GoodByMeViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_good_by_me, parent, false);
        return new GoodByMeViewHolder(view);
    }

    /**
     * Holds one row's views. The holder itself is the click listener for the action buttons, while
     * taps on the whole row and on the photo strip open the good through onGoodClick.
     */
    public class GoodByMeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        private GoodByMe good;
        private TextView titleView;
        private TextView originalPriceView, presentPriceView;
        private TextView contentView;
        private LinearLayout photoLayout;
        private TextView secondHandView, newView;
        private TextView isSellView, notSellView, statusView;
        private TextView dateView;
        private HorizontalScrollView photoScrollView;
        private LinearLayout status0Layout, status1Layout, status4Layout, status5Layout, notSaleLayout, saleLayout;

        public GoodByMeViewHolder(View itemView) {
            super(itemView);

            titleView = (TextView) itemView.findViewById(R.id.tv_title);
            originalPriceView = (TextView) itemView.findViewById(R.id.tv_original_price);
            // setFlags replaces all paint flags with strike-through, so the original price is
            // drawn crossed out.
            originalPriceView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            presentPriceView = (TextView) itemView.findViewById(R.id.tv_present_price);
            contentView = (TextView) itemView.findViewById(R.id.tv_content);
            photoLayout = (LinearLayout) itemView.findViewById(R.id.ll_photo);
            secondHandView = (TextView) itemView.findViewById(R.id.tv_second_hand);
            newView = (TextView) itemView.findViewById(R.id.tv_new);
            isSellView = (TextView) itemView.findViewById(R.id.tv_is_sell);
            notSellView = (TextView) itemView.findViewById(R.id.tv_not_sell);
            statusView = (TextView) itemView.findViewById(R.id.tv_status);
            dateView = (TextView) itemView.findViewById(R.id.tv_date);
            photoScrollView = (HorizontalScrollView) itemView.findViewById(R.id.horizontalScrollView);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onGoodClick(good);
                }
            });

            // Taps on the photo strip fire the same callback as taps on the rest of the row.
            photoLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onGoodClick(good);
                    }
                }
            });

            // 不同的按钮
            status0Layout = (LinearLayout) itemView.findViewById(R.id.ll_status0);
            status1Layout = (LinearLayout) itemView.findViewById(R.id.ll_status1);
            status4Layout = (LinearLayout) itemView.findViewById(R.id.ll_status4);
            status5Layout = (LinearLayout) itemView.findViewById(R.id.ll_status5);

            notSaleLayout = (LinearLayout) itemView.findViewById(R.id.ll_status_not_sale);
            saleLayout = (LinearLayout) itemView.findViewById(R.id.ll_status_sale);


            // The delete buttons, the sale toggles and the delivery button all go to onClick
            // below, which tells them apart by view id.
            itemView.findViewById(R.id.btn_delete1).setOnClickListener(this);
            itemView.findViewById(R.id.btn_delete2).setOnClickListener(this);
            itemView.findViewById(R.id.btn_sale).setOnClickListener(this);
            itemView.findViewById(R.id.btn_not_sale).setOnClickListener(this);
            itemView.findViewById(R.id.btn_sure_deliver).setOnClickListener(this);

            // All four contact buttons lead to onGoodClick with the bound good, not to
            // onGoodAction.
            itemView.findViewById(R.id.btn_contact1).setOnClickListener(this);
            itemView.findViewById(R.id.btn_contact2).setOnClickListener(this);
            itemView.findViewById(R.id.btn_contact3).setOnClickListener(this);
            itemView.findViewById(R.id.btn_contact4).setOnClickListener(this);
        }

        /**
         * Resets the three status labels before bindItem shows one, since a recycled row may still
         * show the previous good's label.
         */
        private void hideSaleStatus() {
            isSellView.setVisibility(View.GONE);
            notSellView.setVisibility(View.GONE);
            statusView.setVisibility(View.GONE);
        }

        /**
         * Hides all six button rows so bindItem can show only the one that fits the current good.
         */
        private void hideActionLayouts() {
            status0Layout.setVisibility(View.GONE);
            status1Layout.setVisibility(View.GONE);
            status4Layout.setVisibility(View.GONE);
            status5Layout.setVisibility(View.GONE);
            notSaleLayout.setVisibility(View.GONE);
            saleLayout.setVisibility(View.GONE);
        }

        @Override
        public void onClick(View v) {
            int id = v.getId();
            // Each branch does nothing when no listener is set.
            if (id == R.id.btn_sale) {   // 下架 -> 在售
                if (listener != null)
                    listener.onGoodAction(good, GoodByMeAction.REOPEN);
            } else if (id == R.id.btn_delete1 ||
                    id == R.id.btn_delete2) {
                // The confirmation dialog is built only when a listener exists; DELETE is sent
                // only from its positive button, and the negative button just closes it.
                if (listener != null) {
                    new AlertDialog.Builder(context)
                            .setTitle(R.string.delete_prompt)
                            .setMessage(R.string.delete_trash)
                            .setPositiveButton(R.string.delete_ack, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    listener.onGoodAction(good, GoodByMeAction.DELETE);
                                }
                            })
                            .setNegativeButton(R.string.delete_back, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            }).show();
                }
            } else if (id == R.id.btn_not_sale) {   // 在售 -> 下架
                if (listener != null)
                    listener.onGoodAction(good, GoodByMeAction.WITHDRAW);
            } else if (id == R.id.btn_sure_deliver) {   // 确认发货按钮
                if (listener != null)
                    listener.onGoodAction(good, GoodByMeAction.DELIVER);

            } else if (id == R.id.btn_contact1 ||
                    id == R.id.btn_contact2 ||
                    id == R.id.btn_contact3 ||
                    id == R.id.btn_contact4) {
                // 点击联系卖家，联系买家按钮
                if (listener != null)
                    listener.onGoodClick(good);
            }
        }
    }

    /**
     * Row taps go to onGoodClick and button taps go to onGoodAction, each with the good bound to
     * that row.
     */
    public interface OnGoodByMeActionListener {
        void onGoodClick(GoodByMe good);
        void onGoodAction(GoodByMe good, GoodByMeAction action);
    }
}
