/*
 * Row view for one copy item. The constructor inflates the layout and wires the check box and the
 * delete button, and setData fills the texts and the thumbnail from a CopyCart. Both controls
 * report to a PrintOrderViewListener with item type 0. This row shares that listener type with
 * PrintPrintingView, so one order screen handles both kinds of row.
 */
package com.pelnolix.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelnolix.R;
import com.pelnolix.commonutils.imageloader.ImageLoaderHelper;
import com.pelnolix.commonutils.models.Copy;
import com.pelnolix.commonutils.models.CopyCart;

/**
 * 确认订单页的复印View: one copy item of the cart with a check box and a delete button.
 */
public class PrintCopyView extends FrameLayout implements View.OnClickListener {

    private CheckBox cb_selected;
    private TextView nameView;
    private TextView pageView;
    private TextView priceView;
    private TextView specView;
    private TextView copiesView;
    private ImageView iconView;

    private CopyCart copyCart;
    /**
     * The listener is optional; while it is null, toggles and deletes go nowhere.
     */
    private PrintPrintingView.PrintOrderViewListener listener = null;

    /**
     * 构造函数
     * @param context
     */
    public PrintCopyView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.item_print_order_copy, this, true);

        cb_selected = (CheckBox) findViewById(R.id.cb_selected);
        nameView = (TextView) findViewById(R.id.tv_name);
        pageView = (TextView) findViewById(R.id.tv_page);
        priceView = (TextView) findViewById(R.id.tv_price);
        specView = (TextView) findViewById(R.id.tv_specification);
        copiesView = (TextView) findViewById(R.id.tv_copies);
        iconView = (ImageView) findViewById(R.id.iv_icon);

        findViewById(R.id.btn_delete).setOnClickListener(this);
        cb_selected.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Type 0 tells the listener that this toggle came from a copy row.
                if (listener != null) listener.onItemToggle(PrintCopyView.this, 0, isChecked);
            }
        });
    }

    /**
     * 设置数据
     * @param copyCart
     */
    public void setData(CopyCart copyCart) {
        // Kept so the delete button can hand the cart item back to the listener.
        this.copyCart = copyCart;
        Copy copy = copyCart.getCopy();
        nameView.setText(copy.getName());
        // The total price is copies times the unit price in cents, shown in yuan: 3 copies at 150
        // cents give ¥4.50.
        priceView.setText(String.format("¥%.2f", (copyCart.getCopies() * copy.getPriceInCent()) / 100.0));
        // Shows the copy's page number, without multiplying it by copies.
        pageView.setText("" + copy.getPageNumber());
        specView.setText(copy.getPaperSpecificationDescription() + copy.getPaperBindingDescription());
        copiesView.setText("*" + copyCart.getCopies() + getContext().getString(R.string.all_order_typeword));
        ImageLoader.getInstance().displayImage(copy.getThumbnail(), iconView, ImageLoaderHelper.displayOptions);
    }

    public void setChecked(boolean selected) {
        // Changing the state from code fires the check listener too, so the order screen also
        // hears selections made by code.
        cb_selected.setChecked(selected);
    }

    public boolean getChecked() {
        return cb_selected.isChecked();
    }

    public void setPrintOrderViewListener(PrintPrintingView.PrintOrderViewListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // 0 marks a copy item for ItemListener.onItemAction
        if (listener != null) listener.onItemAction(this, 0, copyCart);
    }
}
