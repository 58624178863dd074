/*
 * Lists the locally stored carts and opens the order screen for the tapped retailer. Carts are
 * read from Realm again on every resume, so changes made on the order screen show on return. The
 * adapter's count callback keeps the empty view in step between resumes.
 */
package com.pelnolix.activitys.print;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import com.pelnolix.R;
import com.pelnolix.activitys.BaseActivity;
import com.pelnolix.adapters.CartAdapter;
import com.pelnolix.commonutils.models.Cart;
import com.pelnolix.commonutils.realm.RealmHelper;

import java.util.List;

public class SelectCartActivity extends BaseActivity implements CartAdapter.OnRetailerClickListener ,CartAdapter.OnCartCountChangedListener{

    private RecyclerView recyclerView;

    private CartAdapter cartAdapter;
    private LinearLayout emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_cart);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();

        List<Cart> carts = RealmHelper.realm.where(Cart.class).findAll();
        cartAdapter.setCarts(carts);
        emptyView.setVisibility(carts.size() == 0 ? View.VISIBLE : View.GONE);
    }

    public void initViews() {
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        cartAdapter = new CartAdapter(this);
        cartAdapter.setOnRetailerClickListener(this);
        cartAdapter.setOnCartCountChangedListener(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(cartAdapter);

        emptyView = (LinearLayout) findViewById(R.id.ll_null);

        // a double tap on the toolbar scrolls the list back to the top
        toolbar.setOnClickListener(new View.OnClickListener() {
            // Kept across taps of this one listener and starting at 0, so the first tap never
            // counts as a double tap.
            long lastClickTime = 0;
            @Override
            public void onClick(View v) {
                long currentTime = System.currentTimeMillis();
                // Two taps under 200 ms apart scroll to the top; taps at 1000 and 1150 ms differ
                // by 150, so the second one scrolls.
                if(currentTime - lastClickTime < 200){
                    recyclerView.scrollToPosition(0);
                }
                lastClickTime = currentTime;
            }
        });
    }

    @Override
    public void onRetailerClick(String retailerId) {
        Intent intent = new Intent(this, PrintOrder2Activity.class);
        intent.putExtra("retailerId", retailerId);
        startActivity(intent);
    }

    @Override
    public void onCartCountChanged(int cartCount) {
        // Called by the adapter, so the empty view follows the count without waiting for the next
        // resume.
        emptyView.setVisibility(cartCount == 0 ? View.VISIBLE : View.GONE);
    }
}
