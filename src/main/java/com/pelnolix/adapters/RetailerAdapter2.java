/*
 * Lists retailers beneath a header view supplied by the caller and above LoadMoreAdapter's footer.
 * With n retailers, position 0 is the header, positions 1 to n are retailers, and n + 1 is the
 * footer. getItemType marks position 0 as type 0, and createItemViewHolder and bindItem branch on
 * that type, reading retailer index position - 1 for the other rows. Each retailer row sets its
 * text, tags and visibility from isGuardFree, isDeliverable, isOpen and the other flags, and a tap
 * passes the bound retailer to the OnRetailerClickListener. setHeaderView has to be called before
 * the header row is created.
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
import com.pelnolix.commonutils.models.Retailer;
import com.pelnolix.helpers.FormatUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for retailer
 */
public class RetailerAdapter2 extends LoadMoreAdapter {


    /**
     * Wraps the view given to setHeaderView. It has no fields because bindItem leaves the header
     * untouched.
     */
    public class HeaderViewHolder extends RecyclerView.ViewHolder {

        public HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }


    public class RetailerViewHolder extends RecyclerView.ViewHolder {

        private Retailer retailer;
        private ImageView thumbnail;
        private TextView nameText;
        private TextView openText;
        private TextView deliverableText;
        private TextView addressText;
        private TextView payFreeLabel;
        private TextView payNotice;
        private TextView freePayText;
        private TextView distanceText;
        private TextView directSaleText;
        private TextView selfServiceText;
        private TextView incoinSupportText;


        public RetailerViewHolder(View itemView) {
            super(itemView);

            thumbnail = (ImageView) itemView.findViewById(R.id.iv_icon);
            nameText = (TextView) itemView.findViewById(R.id.tv_name);
            openText = (TextView) itemView.findViewById(R.id.tv_isOpen);
            deliverableText = (TextView) itemView.findViewById(R.id.tv_isDeliverable);
            addressText = (TextView) itemView.findViewById(R.id.tv_address);
            payFreeLabel = (TextView) itemView.findViewById(R.id.tv_pay_man);
            payNotice = (TextView) itemView.findViewById(R.id.tv_pay_song);
            freePayText = (TextView) itemView.findViewById(R.id.tv_free_pay);
            distanceText = (TextView) itemView.findViewById(R.id.tv_distance);
            directSaleText = (TextView) itemView.findViewById(R.id.tv_isDirectSale);
            selfServiceText = (TextView) itemView.findViewById(R.id.tv_self_service);
            incoinSupportText = (TextView) itemView.findViewById(R.id.tv_is_incoin_support);

            // Reads the retailer field at tap time, so the listener gets the retailer this holder
            // was last bound to.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onRetailerClick(retailer);
                    }
                }
            });
        }

    }

    private List<Retailer> retailers = null;
    public OnRetailerClickListener listener = null;
    private View headerView;

    public RetailerAdapter2(Context context) {
        super(context);

        retailers = new ArrayList<Retailer>();
    }

    @Override
    public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            // Every header holder wraps the same stored view.
            return new HeaderViewHolder(headerView);
        } else {
            View itemView = inflater.inflate(R.layout.item_index_retailer, parent, false);
            return new RetailerViewHolder(itemView);
        }
    }

    public void setHeaderView(View headerView) {
        this.headerView = headerView;
    }

    public void setListener(OnRetailerClickListener listener) {
        this.listener = listener;
    }

    public void setRetailers(List<Retailer> retailers) {
        this.retailers = retailers;
        notifyDataSetChanged();
    }

    @Override
    public int getDataCount() {
        // The header counts as a data row here, so with 5 retailers LoadMoreAdapter reports 7
        // items: the header, five retailers and the footer.
        return retailers.size() + 1;
    }

    public void appendRetailers(List<Retailer> newRetailers) {
        // The header occupies position 0, so new rows start one past the old size. For example, 5
        // retailers plus 3 more inserts positions 6 to 8.
        int start = retailers.size() + 1;
        retailers.addAll(newRetailers);
        notifyItemRangeInserted(start, newRetailers.size());
    }

    @Override
    public void bindItem(RecyclerView.ViewHolder holder, int position) {
        // Type 0 is the header, which needs no binding.
        if (getItemViewType(position) == 0) {
            return;
        }

        // 填充数据
        RetailerViewHolder viewHolder = (RetailerViewHolder) holder;
        Retailer retailer = retailers.get(position - 1);   // 减1是因为主列表包括一个头视图
        viewHolder.retailer = retailer;

        ImageLoader.getInstance().displayImage(retailer.thumbnail, viewHolder.thumbnail, ImageLoaderHelper.displayOptions);
        viewHolder.addressText.setText(retailer.retailerAddress);

        //判断商家是否为代脚商家
        if (!viewHolder.retailer.isGuardFree) {
            //判断商家是否可配送，配送需要判断是否满足赠送条件
            if (retailer.isDeliverable) {
                //免费起送
                viewHolder.freePayText.setText(FormatUtils.formatAmount(retailer.freeDeliveryMinPriceInCent));
                // Only deliverable retailers that are not isGuardFree show the free-delivery label
                // and the threshold, which is freeDeliveryMinPriceInCent passed through
                // FormatUtils.formatAmount. Undeliverable and isGuardFree retailers hide both and
                // get their own notice text.
                viewHolder.payFreeLabel.setVisibility(View.VISIBLE);
                viewHolder.freePayText.setVisibility(View.VISIBLE);

                viewHolder.payNotice.setText(R.string.print_select_free_pay2);

            } else {
                viewHolder.payFreeLabel.setVisibility(View.GONE);
                viewHolder.freePayText.setVisibility(View.GONE);

                viewHolder.payNotice.setText(R.string.new_index_undeliverable);
            }
        } else { // 如果是代脚商家
            viewHolder.payFreeLabel.setVisibility(View.GONE);
            viewHolder.freePayText.setVisibility(View.GONE);

            viewHolder.payNotice.setText(R.string.new_index_display_auto_get);
            viewHolder.payNotice.setVisibility(View.VISIBLE);
        }

        // 设置店名
        viewHolder.nameText.setText(retailer.retailerName);

        // 设置距离标签
        if (retailer.distance != null) {
            // Above 1 the distance is shown with one decimal and the kilometre suffix, so 3.14
            // gives 3.1. Otherwise it is multiplied by 1000 and shown as a whole number with the
            // meter suffix, so 0.4567 gives 457 and exactly 1 gives 1000. String.format uses the
            // default locale for the decimal mark.
            if (retailer.distance > 1) {
                viewHolder.distanceText.setText(String.format("%.1f", retailer.distance) + context.getString(R.string.new_index_kilometer));
            } else {
                viewHolder.distanceText.setText(String.format("%.0f", retailer.distance * 1000) + context.getString(R.string.new_index_meter));
            }
        } else {
            // Clears any distance left over from the retailer this recycled row showed before.
            viewHolder.distanceText.setText("");
        }

        // 设置营业中
        if (retailer.isOpen) {
            // Both states set text, background and colour, so a recycled row never keeps the
            // previous retailer's styling.
            viewHolder.openText.setText(R.string.new_index_open);
            viewHolder.openText.setBackgroundResource(R.drawable.bg_transparent_green_corner);
            viewHolder.openText.setTextColor(context.getResources().getColor(R.color.light_green));

        } else {
            viewHolder.openText.setText(R.string.new_index_close);
            viewHolder.openText.setBackgroundResource(R.drawable.bg_transparent_gray_corner);
            viewHolder.openText.setTextColor(context.getResources().getColor(R.color.light_gray));
        }

        //根据商家类型显示不同的标签
        if (!viewHolder.retailer.isGuardFree) {
            //如果是普通的商家
            viewHolder.deliverableText.setVisibility(retailer.isDeliverable ? View.VISIBLE : View.GONE);

            viewHolder.openText.setVisibility(View.VISIBLE);

            //调整直销显示
            viewHolder.directSaleText.setText(R.string.new_index_direct_sale);
            viewHolder.directSaleText.setVisibility(retailer.isDirectSale ? View.VISIBLE : View.GONE);

            viewHolder.selfServiceText.setVisibility(retailer.isSelfService ? View.VISIBLE : View.GONE);
        } else {
            viewHolder.deliverableText.setVisibility(View.GONE);

            viewHolder.selfServiceText.setVisibility(View.GONE);

            // For isGuardFree retailers the direct-sale tag is reused with different text and
            // always shown, while the normal branch sets its own text again before toggling it.
            viewHolder.directSaleText.setVisibility(View.VISIBLE);
            viewHolder.directSaleText.setText(R.string.new_index_auto_get);
        }
        // 设置是否支持 incoin
        viewHolder.incoinSupportText.setVisibility(viewHolder.retailer.isIncoinSupporter ? View.VISIBLE : View.GONE);

    }

    @Override
    public int getItemType(int position) {
        // Position 0 is the header and must keep type 0; every other data position is a retailer
        // row of type 1. LoadMoreAdapter assigns the footer its own type before this is asked.
        return position == 0 ? 0 : 1;
    }


    /**
     * 商家点击监听器
     */
    public interface OnRetailerClickListener {
        /**
         * 单击
         *
         * @param retailer 被点击的商家
         */
        void onRetailerClick(Retailer retailer);
    }

}
