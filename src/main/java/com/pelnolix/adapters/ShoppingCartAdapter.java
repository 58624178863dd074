/*
 * Shows a shopping cart as one RecyclerView list, with the cart's printing items first and its
 * copy items after them, each row showing an icon, name, price and copy count. Rows read the
 * Cart's item lists on every bind rather than keeping a copy of them. The add and minus buttons
 * change the tapped item's copy count in Realm inside a write transaction, delete the item instead
 * of going below one, and then redraw the whole list. A cart must be given through setCart before
 * rows can be bound, and clearCart deletes every item of that cart in one transaction.
 */
package com.pelnolix.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelnolix.R;
import com.pelnolix.commonutils.imageloader.ImageLoaderHelper;
import com.pelnolix.commonutils.internetrequest.BaseRequest;
import com.pelnolix.commonutils.models.Cart;
import com.pelnolix.commonutils.models.CopyCart;
import com.pelnolix.commonutils.models.PrintingCart;
import com.pelnolix.commonutils.models.RetailerPriceNew;
import com.pelnolix.commonutils.realm.RealmHelper;
import com.pelnolix.helpers.FormatUtils;
import com.pelnolix.helpers.UriPathUtils;
import com.pelnolix.views.PrintPrintingView;

public class ShoppingCartAdapter extends RecyclerView.Adapter
{
    private LayoutInflater inflater;
    private Context context;

    public ShoppingCartAdapter(Context context)
    {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Null until setCart is called; getItemCount then reports zero rows, so no bind reaches the
     * cart.
     */
    private Cart cart;

    @Override
    public int getItemCount()
    {
        // Total rows are printing plus copy items, with a null list counted as empty; for example
        // 2 printing and 3 copy items give 5 rows, positions 0 to 1 printing and 2 to 4 copy.
        int count = 0;

        if(cart != null)
        {
            int numberOfPrintingItems = 0;

            if(cart.getPrintingItems() != null)
            {
                numberOfPrintingItems = cart.getPrintingItems().size();
            }

            int numberOfCopyItems = 0;
            if(cart.getCopyItems() != null)
            {
                numberOfCopyItems = cart.getCopyItems().size();
            }

            count = numberOfPrintingItems + numberOfCopyItems;
        }

        return count;
    }

    public CartViewHolder createCartViewHolder(ViewGroup parent, int viewType)
    {
        // Inflated with attachToRoot false because the RecyclerView attaches the row itself.
        return new CartViewHolder(inflater.inflate(R.layout.item_shopping_cart, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        // The cast holds because onCreateViewHolder only ever returns a CartViewHolder.
        bindCartItem((CartViewHolder) holder, position);
    }

    public void bindCartItem(CartViewHolder holder, int position)
    {
        // Printing items come first, followed by the copy items
        boolean isPrintingItem = cart.getPrintingItems() != null && position < cart.getPrintingItems().size();

        if(isPrintingItem)
        {
            PrintingCart printingItem = cart.getPrintingItems().get(position);
            // The holder keeps exactly one of the two item references, and the other is cleared
            // because holders are recycled between row kinds; onClick uses whichever is set to
            // decide what to change.
            holder.printingCart = printingItem;
            holder.copyCart = null;

            UriPathUtils.setFileIcon(printingItem.getFile().getFileType(), holder.thumbnailView);
            holder.nameView.setText(printingItem.getFile().getFileName());

            // The retailer's prices are stored on the cart as a JSON string and parsed on each
            // bind, then used with the item's page count to work out the price in cents.
            RetailerPriceNew retailerPrice = BaseRequest.gson.fromJson(cart.getRetailerPrice(), RetailerPriceNew.class);
            holder.priceView.setText(FormatUtils.formatPrice(PrintPrintingView.calculatePriceInCent(printingItem, retailerPrice, printingItem.getPageCount())));

            // Concatenating with an empty string passes text; setText with a plain int would be
            // taken as a resource id.
            holder.countView.setText("" + printingItem.getCopies());
        }
        else
        {
            // Copy items follow the printing items, so the printing count is subtracted; with 2
            // printing items, position 3 maps to copy index 1.
            int newPosition = position - cart.getPrintingItems().size();
            CopyCart copyItem = cart.getCopyItems().get(newPosition);
            holder.printingCart = null;
            holder.copyCart = copyItem;
            ImageLoader.getInstance().displayImage(copyItem.getCopy().getThumbnail(),
                    holder.thumbnailView,
                    ImageLoaderHelper.displayOptions);

            holder.nameView.setText(copyItem.getCopy().getName());
            // Line price is unit price times copies, for example 350 cents times 2 gives 700 cents
            // before formatting.
            holder.priceView.setText(FormatUtils.formatPrice(copyItem.getCopy().getPriceInCent() * copyItem.getCopies()));

            holder.countView.setText("" + copyItem.getCopies());
        }
    }

    /**
     * Replacing the cart redraws every row, since item counts and contents may all differ.
     */
    public void setCart(Cart cart)
    {
        this.cart = cart;
        notifyDataSetChanged();
    }

    /**
     * One row of the cart; its click listener serves both the add and the minus button, told apart
     * by view id.
     */
    public class CartViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        private ImageView thumbnailView;
        private TextView nameView;
        private TextView priceView;
        private EditText countView;
        private PrintingCart printingCart;
        private CopyCart copyCart;

        public CartViewHolder(View view)
        {
            super(view);

            thumbnailView = (ImageView) view.findViewById(R.id.iv_icon);
            nameView = (TextView) view.findViewById(R.id.tv_name);
            priceView = (TextView) view.findViewById(R.id.tv_price);
            countView = (EditText) view.findViewById(R.id.tv_count);

            view.findViewById(R.id.btn_add).setOnClickListener(this);
            view.findViewById(R.id.btn_minus).setOnClickListener(this);
        }

        @Override
        public void onClick(View view)
        {
            switch (view.getId())
            {
                case R.id.btn_add:
                    if(printingCart != null) { incrementPrinting(printingCart); }
                    else { incrementCopy(copyCart); }
                    break;
                case R.id.btn_minus:
                    if(printingCart != null) { decrementPrinting(printingCart); }
                    else { decrementCopy(copyCart); }
                    break;
            }
        }
    }

    /**
     * Realm only allows changes to stored objects inside a write transaction, so every count
     * change is wrapped in begin and commit.
     */
    private void incrementPrinting(PrintingCart cart)
    {
        RealmHelper.realm.beginTransaction();
        cart.setCopies(cart.getCopies() + 1);
        RealmHelper.realm.commitTransaction();
        notifyDataSetChanged();
    }

    private void decrementPrinting(PrintingCart cart)
    {
        // At one copy, minus removes the item from Realm instead of leaving a count of zero; the
        // list then shrinks, which the full refresh picks up.
        if(cart.getCopies() == 1)
        {
            RealmHelper.realm.beginTransaction();
            cart.deleteFromRealm();
            RealmHelper.realm.commitTransaction();
            notifyDataSetChanged();
        }
        else
        {
            RealmHelper.realm.beginTransaction();
            cart.setCopies(cart.getCopies() - 1);
            RealmHelper.realm.commitTransaction();
            notifyDataSetChanged();
        }
    }

    private void incrementCopy(CopyCart cart)
    {
        RealmHelper.realm.beginTransaction();
        cart.setCopies(cart.getCopies() + 1);
        RealmHelper.realm.commitTransaction();
        notifyDataSetChanged();
    }

    private void decrementCopy(CopyCart cart)
    {
        // Same rule as for printing items: the last copy deletes the item rather than reaching
        // zero.
        if(cart.getCopies() == 1)
        {
            RealmHelper.realm.beginTransaction();
            cart.deleteFromRealm();
            RealmHelper.realm.commitTransaction();
        }
        else
        {
            RealmHelper.realm.beginTransaction();
            cart.setCopies(cart.getCopies() - 1);
            RealmHelper.realm.commitTransaction();
        }

        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return createCartViewHolder(parent, viewType);
    }

    /**
     * Deletes every printing and copy item of the current cart in a single transaction; the cart
     * must already be set.
     */
    public void clearCart()
    {
        RealmHelper.realm.beginTransaction();

        // The sizes are captured first and index 0 is deleted each time, because deleting a Realm
        // object also removes it from the list and shifts the rest down; with 3 items, index 0 is
        // deleted three times.
        int printingItemCount = cart.getPrintingItems().size();
        for(int i = 0; i < printingItemCount; i++)
        {
            cart.getPrintingItems().get(0).deleteFromRealm();
        }

        int copyItemCount = cart.getCopyItems().size();
        for(int i = 0; i < copyItemCount; i++)
        {
            cart.getCopyItems().get(0).deleteFromRealm();
        }

        RealmHelper.realm.commitTransaction();

        notifyDataSetChanged();
    }
}
