/*
 * Row view for one printing item, plus the static price rules behind it. setData shows the name,
 * price, specification, page range and copies. A tap on the row opens SpecificationFragment with
 * the listener's specifications and redraws the row when it closes, while the delete button
 * reports to the listener with item type 1. The statics look up the cart's paper in a
 * RetailerPriceNew tree (printing type, then paper specification, then paper id) and its binding
 * by id, and turn page ranges into cents.
 */
package com.pelnolix.views;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnolix.R;
import com.pelnolix.commonutils.models.File;
import com.pelnolix.commonutils.models.PaperBindingPrice;
import com.pelnolix.commonutils.models.PrintingCart;
import com.pelnolix.commonutils.models.PrintingSpecification;
import com.pelnolix.commonutils.models.RetailerPriceNew;
import com.pelnolix.fragments.SpecificationFragment;
import com.pelnolix.listeners.ItemListener;
import com.pelnolix.helpers.UriPathUtils;

import java.util.List;

/**
 * 确认订单页的打印View: one printing item of the cart with a check box, a delete button, and a tap
 * that opens the print options. Its statics hold the printing price rules used by every cart and
 * order screen.
 */
public class PrintPrintingView extends FrameLayout implements View.OnClickListener {

    private CheckBox cb_selected;
    private TextView nameView;
    private TextView priceView;
    private TextView specView;
    private TextView pageView;
    private TextView copiesView;
    private ImageView iconView;

    private PrintingCart printingCart;
    /**
     * retailerPrice and activity are kept from setData for the options sheet; if activity is null,
     * row taps do nothing.
     */
    private RetailerPriceNew retailerPrice;
    private FragmentActivity activity;
    private PrintOrderViewListener listener = null;

    /**
     * 构造函数
     * @param context
     */
    public PrintPrintingView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.item_print_order_printing, this, true);

        cb_selected = (CheckBox) findViewById(R.id.cb_selected);
        nameView = (TextView) findViewById(R.id.tv_name);
        priceView = (TextView) findViewById(R.id.tv_price);
        specView = (TextView) findViewById(R.id.tv_specification);
        pageView = (TextView) findViewById(R.id.tv_page);
        copiesView = (TextView) findViewById(R.id.tv_copies);
        iconView = (ImageView) findViewById(R.id.iv_icon);

        findViewById(R.id.btn_delete).setOnClickListener(this);
        // The whole row and the delete button share this handler, and onClick tells them apart by
        // view id.
        setOnClickListener(this);
        cb_selected.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Type 1 marks the toggle as coming from a printing row; calling setChecked from
                // code also fires it when the state changes.
                if (listener != null) listener.onItemToggle(PrintPrintingView.this, 1, isChecked);
            }
        });
    }

    /**
     * 设置数据; the activity shows the print options sheet when the item is tapped.
     */
    public void setData(PrintingCart printingCart, RetailerPriceNew retailerPrice, FragmentActivity activity) {
        this.printingCart = printingCart;
        this.retailerPrice = retailerPrice;
        this.activity = activity;
        Context context = getContext();
        File file = printingCart.getFile();
        nameView.setText(file.getFileName());
        priceView.setText(String.format("¥%.2f",
                calculatePriceInCent(printingCart, retailerPrice, printingCart.getPageCount()) / 100.0));
        specView.setText(getSpecificationText(printingCart, retailerPrice) +
                (printingCart.getIsDoubleSided() ? context.getString(R.string.specification_double) : context.getString(R.string.specification_single)));
        // Shows the chosen page range rather than the printed page count: pages 3 to 7 give 5.
        pageView.setText("" + (printingCart.getEndPageNumber() - printingCart.getStartPageNumber() + 1));
        copiesView.setText("*" + printingCart.getCopies() + context.getString(R.string.all_order_typeword));
        UriPathUtils.setFileIcon(file.getFileType(), iconView);
    }

    public void setChecked(boolean selected) {
        cb_selected.setChecked(selected);
    }

    public boolean getChecked() {
        return cb_selected.isChecked();
    }

    public void setPrintOrderViewListener(PrintOrderViewListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // Without a listener neither action runs, because the options sheet also needs
        // listener.getSpecifications().
        if (listener == null) return;
        if (v.getId() == R.id.btn_delete) {
            // 1 marks a printing item for ItemListener.onItemAction
            listener.onItemAction(this, 1, printingCart);
        } else if (activity != null) {
            SpecificationFragment fragment = new SpecificationFragment();
            fragment.setData(printingCart, retailerPrice, listener.getSpecifications());
            fragment.show(activity.getSupportFragmentManager());
            fragment.setDismissListener(new SpecificationFragment.DismissListener() {
                @Override
                public void onDismiss() {
                    // Redraws from the same printingCart after the sheet closes, so whatever the
                    // sheet changed in it shows in the price and texts.
                    setData(printingCart, retailerPrice, activity);
                }
            });
        }
    }

    /**
     * Printed pages of one copy: the page range laid out pageCount pages per side.
     */
    private static int getPrintedPages(PrintingCart cart, int pageCount) {
        int pages = cart.getEndPageNumber() - cart.getStartPageNumber() + 1;
        int perSide = pageCount > 0 ? pageCount : 1;
        // This is a ceiling division: pages 1 to 10 at 4 per side give (10 + 3) / 4 = 3, and a
        // pageCount of 0 or less counts as 1 per side.
        return (pages + perSide - 1) / perSide;
    }

    /**
     * Printed pages of one copy with the item's own printing specification.
     */
    public static int getPageCount(PrintingCart cart) {
        return getPrintedPages(cart, cart.getPageCount());
    }

    /**
     * Price in cents of one copy when freePages of its printed pages cost nothing (the user's free
     * pages); its binding is always paid. A double-sided sheet holds two printed pages.
     */
    public static int getPagesPriceInCent(PrintingCart cart, RetailerPriceNew price, int freePages) {
        // Unlike calculatePriceInCent, this does not multiply by copies.
        return getCopyPriceInCent(cart, price, getPageCount(cart), freePages);
    }

    /**
     * Price in cents of the whole item: every copy pays its paper and its binding. pageCount is the
     * number of pages per side of the printing specification.
     */
    public static int calculatePriceInCent(PrintingCart cart, RetailerPriceNew price, int pageCount) {
        // Binding is added inside the per-copy price, so it is paid once per copy. For example, 2
        // copies of 3 double-sided pages at 20 cents per sheet with a 100-cent binding give 2 * (2
        // * 20 + 100) = 280.
        return cart.getCopies() * getCopyPriceInCent(cart, price, getPrintedPages(cart, pageCount), 0);
    }

    private static int getCopyPriceInCent(PrintingCart cart, RetailerPriceNew price, int pages, int freePages) {
        // Only paid pages are priced, so free pages lower the paper part but never the binding.
        int paid = pages - freePages;
        int priceInCent = 0;
        RetailerPriceNew.SpecificationContent paper = findPaper(cart, price);
        // When no paper matches, the paper part stays at 0 and the price can be the binding alone.
        if (paper != null) {
            // Double-sided printing rounds sheets up, so 3 paid pages use (3 + 1) / 2 = 2 sheets
            // at the double-sided price; single-sided printing charges each page.
            priceInCent = cart.getIsDoubleSided() ? (paid + 1) / 2 * paper.doubleSidedPriceInCent
                    : paid * paper.singleSidedPriceInCent;
        }
        PaperBindingPrice binding = findBinding(cart, price);
        if (binding != null) priceInCent += binding.priceInCent;
        return priceInCent;
    }

    /**
     * Printing type, paper specification, paper and binding; the caller adds the sides.
     */
    public static String getSpecificationText(PrintingCart cart, RetailerPriceNew price) {
        String text = "";
        // With no price table the text is empty, not null.
        if (price == null || price.paperSpecificationPrices == null) return text;
        // The loops do not stop at a match, so every matching type, specification and paper adds
        // its description in that order.
        for (RetailerPriceNew.PaperSpecificationPrice type : price.paperSpecificationPrices) {
            if (type.printingType != cart.getPrintingType()) continue;
            text += type.printingTypeDescription;
            for (RetailerPriceNew.PaperSpecificationContent spec : type.content) {
                if (spec.paperSpecificationId != cart.getPaperSpecificationId()) continue;
                text += spec.paperSpecificationDescription;
                for (RetailerPriceNew.SpecificationContent paper : spec.content) {
                    if (paper.paperId == cart.getPaperId()) text += paper.paperDescription;
                }
            }
        }
        // Binding is looked up separately from the paper tree and appended last.
        PaperBindingPrice binding = findBinding(cart, price);
        if (binding != null) text += binding.paperBindingDescription;
        return text;
    }

    /**
     * Follows the same path as getSpecificationText but returns the first paper that matches all
     * three ids, or null.
     */
    private static RetailerPriceNew.SpecificationContent findPaper(PrintingCart cart, RetailerPriceNew price) {
        if (price == null || price.paperSpecificationPrices == null) return null;
        for (RetailerPriceNew.PaperSpecificationPrice type : price.paperSpecificationPrices) {
            if (type.printingType != cart.getPrintingType()) continue;
            for (RetailerPriceNew.PaperSpecificationContent spec : type.content) {
                if (spec.paperSpecificationId != cart.getPaperSpecificationId()) continue;
                for (RetailerPriceNew.SpecificationContent paper : spec.content) {
                    if (paper.paperId == cart.getPaperId()) return paper;
                }
            }
        }
        return null;
    }

    private static PaperBindingPrice findBinding(PrintingCart cart, RetailerPriceNew price) {
        if (price == null || price.paperBindingPrices == null) return null;
        for (PaperBindingPrice binding : price.paperBindingPrices) {
            // The first binding with the cart's binding id wins, and no match gives null.
            if (binding.paperBindingId == cart.getPaperBindingId()) return binding;
        }
        return null;
    }

    /**
     * The order screen: item actions, and the printing specifications the options sheet offers.
     */
    public interface PrintOrderViewListener extends ItemListener {
        /**
         * Used only when a row tap opens the options sheet, where the list goes straight to
         * SpecificationFragment.setData.
         */
        List<PrintingSpecification> getSpecifications();
    }
}
