/*
 * Lists printing cart items, each with a file-type icon, file name, copy count and an extra
 * charge. setPrintingCarts fills two parallel lists, and bindItem reads an item and its charge at
 * the same index.
 */
package com.pelnolix.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnolix.R;
import com.pelnolix.commonutils.models.PrintingCart;
import com.pelnolix.helpers.FormatUtils;
import com.pelnolix.helpers.UriPathUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 显示打印加收项的适配器
 */
public class PrintingCartAdapter extends RecyclerView.Adapter {
    private Context context;
    private LayoutInflater inflater;

    private List<PrintingCart> printingCarts;
    /**
     * Extra charge for the printing cart at the same index, passed to FormatUtils.formatPrice for
     * display.
     */
    private List<Integer> extraPrices;

    public PrintingCartAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        printingCarts = new ArrayList<>();
        extraPrices = new ArrayList<>();
    }

    @Override
    public int getItemCount() {
        return printingCarts.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createPrintingCartViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((PrintingCartViewHolder)holder, position);
    }

    public PrintingCartViewHolder createPrintingCartViewHolder(ViewGroup parent, int viewType) {
        PrintingCartViewHolder holder = new PrintingCartViewHolder(
                inflater.inflate(R.layout.item_extra_price, parent, false));

        return holder;
    }

    /**
     * The row count comes from printingCarts and each row reads extraPrices at its own position,
     * so extraPrices must hold at least as many entries as printingCarts.
     */
    public void bindItem(PrintingCartViewHolder holder, int position) {
        PrintingCart cart = printingCarts.get(position);
        UriPathUtils.setFileIcon(cart.getFile().getFileType(), holder.iconView);
        // The formatted charge is always shown with a leading plus sign, marking it as added to
        // the price.
        holder.extraPriceView.setText("+" + FormatUtils.formatPrice(extraPrices.get(position)));
        holder.nameView.setText(cart.getFile().getFileName());
        holder.descriptionView.setText(context.getString(R.string.extra_price_copies) + cart.getCopies());
    }

    /**
     * Both lists are cleared and refilled together so their indexes stay aligned; the elements are
     * copied into the adapter's own lists rather than keeping the caller's.
     */
    public void setPrintingCarts(List<PrintingCart> newPrintingCarts, List<Integer> newExtraPrices) {
        printingCarts.clear();
        printingCarts.addAll(newPrintingCarts);
        extraPrices.clear();
        extraPrices.addAll(newExtraPrices);
        notifyDataSetChanged();
    }

    // 打印加收项的ViewHolder
    public class PrintingCartViewHolder extends RecyclerView.ViewHolder {
        private TextView nameView;
        private TextView descriptionView;
        private TextView extraPriceView;
        private ImageView iconView;

        public PrintingCartViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView)itemView.findViewById(R.id.tv_name);
            descriptionView = (TextView)itemView.findViewById(R.id.tv_description);
            extraPriceView = (TextView)itemView.findViewById(R.id.tv_extra_price);
            iconView = (ImageView)itemView.findViewById(R.id.iv_icon);
        }
    }
}
