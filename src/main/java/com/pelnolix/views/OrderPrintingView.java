/*
 * Order row for a printing item, using the same item_order_printing layout as the cart printing
 * row. Every figure comes directly from PrintingOrder fields: the price is unit price times
 * copies, and the specification string is assembled here rather than by a helper. The order passed
 * to setData is kept in a field.
 */
package com.pelnolix.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnolix.R;
import com.pelnolix.commonutils.models.PrintingOrder;
import com.pelnolix.helpers.UriPathUtils;

/**
 * 订单打印相关视图
 */
public class OrderPrintingView extends FrameLayout {

    private TextView nameView;
    private TextView priceView;
    private TextView specView;
    private TextView pageView;
    private TextView copiesView;
    private ImageView iconView;

    private PrintingOrder order;

    /**
     * 构造函数
     * @param context
     */
    public OrderPrintingView(Context context) {
        super(context);
        initViews(context);
    }

    public OrderPrintingView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initViews(context);
    }

    public OrderPrintingView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        initViews(context);
    }

    /**
     * 初始化布局View
     * @param context
     */
    private void initViews(Context context) {
        // Attached to this view, so findViewById below searches the inflated row.
        LayoutInflater.from(context).inflate(R.layout.item_order_printing, this, true);

        nameView = (TextView) findViewById(R.id.tv_name);
        priceView = (TextView) findViewById(R.id.tv_price);
        specView = (TextView) findViewById(R.id.tv_specification);
        pageView = (TextView) findViewById(R.id.tv_page);
        copiesView = (TextView) findViewById(R.id.tv_copies);
        iconView = (ImageView) findViewById(R.id.iv_icon);
    }

    /**
     * 设置数据
     * @param printingOrder
     */
    public void setData(PrintingOrder printingOrder) {
        this.order = printingOrder;
        Context context = getContext();
        nameView.setText(printingOrder.fileName);
        // For example, unitPriceInCent 80 and copies 3 give 240 / 100.0, shown as ¥2.40.
        priceView.setText(String.format("¥%.2f", printingOrder.unitPriceInCent * printingOrder.copies / 100.0));
        // Parts are joined in a fixed order with no separators: printing type, paper, sides, then
        // binding.
        String specText = printingOrder.printingTypeDescription + printingOrder.paperSpecificationDescription;
        specText += printingOrder.isDoubleSided ?
                context.getString(R.string.specification_double):context.getString(R.string.specification_single);
        specText += printingOrder.paperBindingDescription;
        specView.setText(specText);
        // Inclusive page range, so start 1 and end 10 show 10.
        pageView.setText(""+(printingOrder.endPageNumber-printingOrder.startPageNumber+1));
        copiesView.setText("*" + printingOrder.copies + context.getString(R.string.all_order_typeword));
        // The icon is chosen from the file type, not loaded from a thumbnail.
        UriPathUtils.setFileIcon(printingOrder.fileType, iconView);
    }
}
