/*
 * Order row for a copy item, sharing the item_order_copy layout with the cart copy row. The
 * constructors inflate it and cache its views, and setData fills them from the public fields of a
 * CopyOrder, which it also stores. The specification shows only the paper description, with no
 * binding text.
 */
package com.pelnolix.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelnolix.R;
import com.pelnolix.commonutils.imageloader.ImageLoaderHelper;
import com.pelnolix.commonutils.models.CopyOrder;

/**
 * 订单复印View
 */
public class OrderCopyView extends FrameLayout {

    private CopyOrder copyOrder;
    private TextView nameView;
    private TextView pageView;
    private TextView priceView;
    private TextView specView;
    private TextView copiesView;
    private ImageView iconView;

    /**
     * 构造函数
     * @param context
     */
    public OrderCopyView(Context context) {
        super(context);
        initViews(context);
    }

    public OrderCopyView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initViews(context);
    }

    public OrderCopyView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        initViews(context);
    }

    /**
     * 初始化布局View
     * @param context
     */
    private void initViews(Context context) {
        // Attached to this view, so the lookups below find the inflated children.
        LayoutInflater.from(context).inflate(R.layout.item_order_copy, this, true);

        nameView = (TextView) findViewById(R.id.tv_name);
        pageView = (TextView) findViewById(R.id.tv_page);
        priceView = (TextView) findViewById(R.id.tv_price);
        specView = (TextView) findViewById(R.id.tv_specification);
        copiesView = (TextView) findViewById(R.id.tv_copies);
        iconView = (ImageView) findViewById(R.id.iv_icon);
    }

    /**
     * 设置数据
     * @param copyOrder
     */
    public void setData(CopyOrder copyOrder) {
        Context context = getContext();
        this.copyOrder = copyOrder;
        nameView.setText(copyOrder.name);
        // Copies × unit price in cents, divided by 100.0, so 2 × 125 = 250 cents shows as ¥2.50;
        // formatting follows the default locale.
        priceView.setText(String.format("¥%.2f",
                (copyOrder.copies * copyOrder.unitPriceInCent)/100.0));
        pageView.setText(""+copyOrder.pageNumber);
        specView.setText(copyOrder.paperSpecificationDescription);
        // Shown as "*", then the copy count, then the all_order_typeword string.
        copiesView.setText("*" + copyOrder.copies + context.getString(R.string.all_order_typeword));
        // The thumbnail goes through the shared ImageLoader with the common display options.
        ImageLoader.getInstance().displayImage(copyOrder.thumbnail, iconView, ImageLoaderHelper.displayOptions);
    }
}
