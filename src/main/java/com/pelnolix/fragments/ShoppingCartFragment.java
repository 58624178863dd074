/*
 * A cart panel that slides up over a dimming overlay, toggled by show and hide with 200 ms fade
 * and slide animations. The visible flag is the shared state: show and hide act only when it
 * changes, and the overlay's animation listener reads it at the end of each fade to set the
 * overlay VISIBLE or GONE. The Cart can be set before the view exists; it is stored and handed to
 * the adapter when onCreateView builds it.
 */
package com.pelnolix.fragments;

import android.animation.Animator;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnolix.R;
import com.pelnolix.adapters.ShoppingCartAdapter;
import com.pelnolix.commonutils.models.Cart;
import com.pelnolix.views.MaxHeightRecyclerView;

public class ShoppingCartFragment extends Fragment implements View.OnClickListener {

    private final int animDuration = 200;
    /**
     * Changed at the start of show and hide, before their animations run, so the end listener sees
     * the new state.
     */
    private boolean visible = false;

    private MaxHeightRecyclerView cartList;
    private ImageView cartIcon;
    private LinearLayout mainLayout;
    private TextView deleteAllButton;
    private View overlay;
    private FrameLayout panel;

    private ShoppingCartAdapter adapter;

    private Cart cart;

    public void show() {
        if (!visible) {
            visible = true;
            overlay.setVisibility(View.VISIBLE);
            overlay.setAlpha(0);
            overlay.animate().alpha(1).setDuration(animDuration).start();

            // The panel starts at the overlay's bottom edge and slides up by its own height.
            panel.setY(overlay.getHeight());
            panel.animate().translationYBy(-panel.getHeight()).setDuration(animDuration).start();

            // Rebinds the rows on each show, so cart changes made while hidden appear.
            adapter.notifyDataSetChanged();
        }
    }

    public void setCart(Cart cart) {
        this.cart = cart;
        // adapter is null until onCreateView, which applies the stored cart then.
        if (adapter != null) {
            adapter.setCart(cart);
        }
    }

    public void hide() {
        if (visible) {
            visible = false;
            overlay.animate().alpha(0).setDuration(animDuration).start();
            // After this fade the overlay's end listener sets it GONE, since visible is already
            // false.
            panel.animate().translationYBy(panel.getHeight()).setDuration(animDuration).start();
        }
    }

    public boolean isShowing() {
        return visible;
    }

    public ShoppingCartFragment() {
        // Required empty public constructor
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // The overlay is the inflated root, so it is matched by reference; taps on it outside the
        // panel close the cart.
        if (v == overlay) {
            hide();
        } else if (id == R.id.tv_delete_all) {
            adapter.clearCart();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        overlay = inflater.inflate(R.layout.fragment_shopping_cart, container, false);
        overlay.setOnClickListener(this);

        panel = (FrameLayout) overlay.findViewById(R.id.mainView);

        cartIcon = (ImageView) overlay.findViewById(R.id.iv_cart_icon);
        cartList = (MaxHeightRecyclerView) overlay.findViewById(R.id.recyclerView);
        cartList.setItemResId(R.layout.item_shopping_cart);

        deleteAllButton = (TextView) overlay.findViewById(R.id.tv_delete_all);
        deleteAllButton.setOnClickListener(this);

        mainLayout = (LinearLayout) overlay.findViewById(R.id.ll_main);

        adapter = new ShoppingCartAdapter(getContext());
        cartList.setLayoutManager(new LinearLayoutManager(getContext()));
        cartList.setAdapter(adapter);
        adapter.setCart(cart);

        // The listener stays on the overlay's animator, so it fires at the end of both the fade-in
        // and the fade-out.
        overlay.animate().setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                overlay.setVisibility(visible ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }

            @Override
            public void onAnimationStart(Animator animation) {

            }
        });
        // The overlay starts hidden; this runs in a posted runnable, after the view has been
        // returned and attached.
        overlay.post(new Runnable() {
            @Override
            public void run() {
                overlay.setVisibility(View.GONE);
            }
        });
        return overlay;
    }
}
