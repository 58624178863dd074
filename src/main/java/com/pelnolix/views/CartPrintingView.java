/*
 * Cart row for a printing item. The constructors inflate item_order_printing and cache its views,
 * and setData fills them from a PrintingCart plus a RetailerPriceNew. Price and specification text
 * are delegated to static helpers on PrintPrintingView, so this row shows the figures that class
 * computes; only the side text, page range and copy count are built here.
 */
package com.pelnolix.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnolix.R;
import com.pelnolix.commonutils.models.File;
import com.pelnolix.commonutils.models.PrintingCart;
import com.pelnolix.commonutils.models.RetailerPriceNew;
import com.pelnolix.helpers.UriPathUtils;

/**
 * 购物车打印View
 */
public class CartPrintingView extends FrameLayout {

    private TextView nameView;
    private TextView priceView;
    private TextView specView;
    private TextView pageView;
    private TextView copiesView;
    private ImageView iconView;

    /**
     * 构造函数
     * @param context
     */
    public CartPrintingView(Context context) {
        super(context);
        initViews(context);
    }

    public CartPrintingView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initViews(context);
    }

    public CartPrintingView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        initViews(context);
    }

    /**
     * 初始化布局View
     * @param context
     */
    private void initViews(Context context) {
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
     * @param printingCart
     * @param rpn
     */
    public void setData(PrintingCart printingCart, RetailerPriceNew rpn) {
        Context context = getContext();
        File file = printingCart.getFile();
        nameView.setText(file.getFileName());
        // The helper returns cents for the cart's getPageCount pages; dividing by 100.0 gives a
        // two-decimal amount, so 1234 shows as ¥12.34.
        priceView.setText(String.format("¥%.2f",
                PrintPrintingView.calculatePriceInCent(printingCart, rpn, printingCart.getPageCount())/100.0));
        
        // The double- or single-sided text is appended directly after the helper's specification
        // text.
        specView.setText(PrintPrintingView.getSpecificationText(printingCart, rpn) +
                (printingCart.getIsDoubleSided()?context.getString(R.string.specification_double):context.getString(R.string.specification_single)));
        // Inclusive page range, so pages 3 to 7 show 5.
        pageView.setText(""+((printingCart.getEndPageNumber()-printingCart.getStartPageNumber())+1));
        copiesView.setText("*" + printingCart.getCopies() + context.getString(R.string.all_order_typeword));
        // The icon is picked from the file type rather than loaded from an image.
        UriPathUtils.setFileIcon(file.getFileType(), iconView);
    }
}
