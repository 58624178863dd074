/*
 * Cart row for a copy item. The constructors inflate item_order_copy into this frame and cache its
 * text and image views, and setData then fills them from a CopyCart and its Copy. setData keeps no
 * reference to the cart.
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
import com.pelnolix.commonutils.models.Copy;
import com.pelnolix.commonutils.models.CopyCart;

/**
 * 购物车复印View
 */
public class CartCopyView extends FrameLayout {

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
    public CartCopyView(Context context) {
        super(context);
        initViews(context);
    }

    public CartCopyView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initViews(context);
    }

    public CartCopyView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        initViews(context);
    }

    /**
     * 初始化布局View
     * @param context
     */
    private void initViews(Context context) {
        // Attached to this view, so the findViewById calls below search the inflated row.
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
     * @param copyCart
     */
    public void setData(CopyCart copyCart) {
        Context context = getContext();
        Copy copy = copyCart.getCopy();
        nameView.setText(copy.getName());
        // Total is copies × unit price in cents divided by 100.0, so 3 × 150 = 450 cents shows as
        // ¥4.50; formatting follows the default locale.
        priceView.setText(String.format("¥%.2f",
                (copyCart.getCopies()*copy.getPriceInCent())/100.0));
        pageView.setText(""+copy.getPageNumber());
        // The specification and binding texts are joined with no separator.
        specView.setText(copy.getPaperSpecificationDescription() + copy.getPaperBindingDescription());
        // Shown as "*", then the copy count, then the all_order_typeword string.
        copiesView.setText("*" + copyCart.getCopies() + context.getString(R.string.all_order_typeword));
        // The thumbnail loads through the shared ImageLoader with the common display options.
        ImageLoader.getInstance().displayImage(copy.getThumbnail(), iconView, ImageLoaderHelper.displayOptions);
    }
}
