/*
 * Order row for a scanning item: it inflates item_order_scanning and shows only a file name and a
 * type icon taken from a ScanningOrder.
 */
package com.pelnolix.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnolix.R;
import com.pelnolix.commonutils.models.ScanningOrder;
import com.pelnolix.helpers.UriPathUtils;

public class OrderScanningView extends FrameLayout {
    private TextView nameView;
    private ImageView iconView;

    public OrderScanningView(Context context) {
        super(context);
        initViews(context);
    }

    public OrderScanningView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initViews(context);
    }

    public OrderScanningView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        // Attached to this view, so the two lookups below find the inflated children.
        LayoutInflater.from(context).inflate(R.layout.item_order_scanning, this, true);

        nameView = (TextView) findViewById(R.id.tv_name);
        iconView = (ImageView) findViewById(R.id.iv_icon);
    }

    public void setData(ScanningOrder scanningOrder) {
        String name = scanningOrder.fileName;
        // The extension is added only for a non-null, non-empty type, so name "scan" with type
        // "pdf" shows "scan.pdf"; otherwise the bare name is shown.
        if(scanningOrder.fileType != null && !scanningOrder.fileType.equals("")) {
            name += "." + scanningOrder.fileType;
        }
        nameView.setText(name);
        // The icon call receives the type even when it is null or empty.
        UriPathUtils.setFileIcon(scanningOrder.fileType, iconView);
    }
}
