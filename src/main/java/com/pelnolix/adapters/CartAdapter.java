/*
 * Shows one card per shopping cart, each card listing the cart's retailer name, a row per copy
 * item and a row per printing item, with a delete button. setCarts copies the given carts into the
 * adapter's own list, and bindCart rebuilds the item rows for whichever cart a recycled holder is
 * given. Tapping a card reports the retailer id through OnRetailerClickListener. Confirming a
 * delete removes the cart and its items from Realm in one write transaction, then reports the
 * remaining cart count through OnCartCountChangedListener.
 */
package com.pelnolix.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnolix.R;
import com.pelnolix.commonutils.internetrequest.BaseRequest;
import com.pelnolix.commonutils.models.Cart;
import com.pelnolix.commonutils.models.CopyCart;
import com.pelnolix.commonutils.models.PrintingCart;
import com.pelnolix.commonutils.models.RetailerPriceNew;
import com.pelnolix.commonutils.realm.RealmHelper;
import com.pelnolix.views.CartCopyView;
import com.pelnolix.views.CartPrintingView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 购物车适配器
 */
public class CartAdapter extends RecyclerView.Adapter {
    private Context context;
    private LayoutInflater inflater;

    /**
     * The adapter's own list, refilled by setCarts and shrunk by deleteCart, so its order is the
     * on-screen order.
     */
    private List<Cart> carts;

    public CartAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        carts = new ArrayList<>();
    }

    @Override
    public int getItemCount() {
        return carts.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createCartViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindCart((CartViewHolder)holder, position);
    }

    /**
     * Null until set; card taps are ignored while it is null.
     */
    private OnRetailerClickListener listener = null;

    public void setOnRetailerClickListener(OnRetailerClickListener listener) {
        this.listener = listener;
    }

    public CartViewHolder createCartViewHolder(ViewGroup parent, int viewType) {
        CartViewHolder holder = new CartViewHolder(inflater.inflate(R.layout.item_cart, parent, false));

        return holder;
    }

    /**
     * Holders are recycled, so both item layouts are cleared before this cart's rows are added;
     * without removeAllViews the rows of an earlier cart would stay on the card. The holder also
     * keeps the cart so its click handlers act on the cart now shown.
     */
    public void bindCart(CartViewHolder holder, int position) {
        Cart cart = carts.get(position);
        holder.cart = cart;
        holder.retailerView.setText(cart.getRetailerName());

        holder.copyItemsLayout.removeAllViews();
        List<CopyCart> copyCarts = cart.getCopyItems();
        if (copyCarts != null) {
            for (int i = 0; i < copyCarts.size(); i++) {
                CartCopyView view = new CartCopyView(context);
                view.setData(copyCarts.get(i));
                holder.copyItemsLayout.addView(view);
            }
        }

        holder.printingItemsLayout.removeAllViews();
        List<PrintingCart> printingCarts = cart.getPrintingItems();
        if (printingCarts != null) {
            // The retailer's prices are stored as a JSON string and parsed once per bind, then the
            // same parsed object is given to every printing row of this cart.
            RetailerPriceNew retailerPriceNew = BaseRequest.gson.fromJson(
                    cart.getRetailerPrice(), RetailerPriceNew.class);
            for (int i = 0; i < printingCarts.size(); i++) {
                CartPrintingView view = new CartPrintingView(context);
                view.setData(printingCarts.get(i), retailerPriceNew);
                holder.printingItemsLayout.addView(view);
            }
        }
    }

    /**
     * Told the new size after each delete; null means no one is told.
     */
    private OnCartCountChangedListener countListener = null;

    public void setOnCartCountChangedListener(OnCartCountChangedListener listener) {
        countListener = listener;
    }

    /**
     * Copies the elements, so later changes to newCarts do not reach the adapter.
     */
    public void setCarts(List<Cart> newCarts) {
        carts.clear();
        carts.addAll(newCarts);
        notifyDataSetChanged();
    }

    // 代表购物车的ViewHolder
    public class CartViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        Cart cart;

        TextView retailerView;
        LinearLayout copyItemsLayout;
        LinearLayout printingItemsLayout;
        Button deleteButton;

        public CartViewHolder(View itemView) {
            super(itemView);
            retailerView = (TextView)itemView.findViewById(R.id.tv_retailer);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) listener.onRetailerClick(cart.getRetailerId());
                }
            });
            copyItemsLayout = (LinearLayout)itemView.findViewById(R.id.ll_copyitem);
            printingItemsLayout = (LinearLayout)itemView.findViewById(R.id.ll_printingitem);
            deleteButton = (Button)itemView.findViewById(R.id.btn_delete);
            deleteButton.setOnClickListener(this);
        }

        /**
         * Handles only the delete button; the card tap uses the separate listener set in the
         * constructor. Deletion waits for the positive dialog button, and the negative button only
         * closes the dialog.
         */
        @Override
        public void onClick(View v) {
            int resId = v.getId();
            if (resId == R.id.btn_delete) {
                new AlertDialog.Builder(context)
                        .setTitle(R.string.delete_prompt)
                        .setMessage(R.string.delete_trash)
                        .setPositiveButton(R.string.delete_ack, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                deleteCart();
                            }
                        })
                        .setNegativeButton(R.string.delete_back, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .show();
            }
        }

        // 删除购物车
        private void deleteCart() {
            // The position is taken before removal so notifyItemRemoved can name the row that
            // disappeared; e.g. deleting the second of three carts removes index 1 and then
            // reports a count of 2.
            int position = carts.indexOf(cart);
            carts.remove(position);
            // Realm only allows deleteFromRealm inside a write transaction, so copy items,
            // printing items and the cart itself are all deleted between begin and commit.
            RealmHelper.realm.beginTransaction();
            if (cart.getCopyItems() != null) {
                Iterator<CopyCart> iterator = cart.getCopyItems().iterator();
                while (iterator.hasNext()) {
                    CopyCart copyCart = iterator.next();
                    // Each item is first removed from the cart's list through the iterator, which
                    // keeps the loop valid while the list shrinks, and only then deleted as an
                    // object.
                    iterator.remove();
                    copyCart.deleteFromRealm();
                }
            }
            if (cart.getPrintingItems() != null) {
                Iterator<PrintingCart> iterator = cart.getPrintingItems().iterator();
                while (iterator.hasNext()) {
                    PrintingCart target = iterator.next();
                    iterator.remove();
                    target.deleteFromRealm();
                }
            }
            // The cart is deleted last, after its item lists have been emptied.
            cart.deleteFromRealm();
            RealmHelper.realm.commitTransaction();
            CartAdapter.this.notifyItemRemoved(position);
            if (countListener != null) countListener.onCartCountChanged(carts.size());
        }
    }

    public interface OnRetailerClickListener {
        /**
         * 点击店名所对应的事件
         */
        void onRetailerClick(String retailerId);
    }

    public interface OnCartCountChangedListener {
        void onCartCountChanged(int count);
    }
}
