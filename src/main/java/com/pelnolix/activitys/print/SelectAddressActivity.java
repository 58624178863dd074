/*
 * Lists the user's addresses for one retailer and returns the tapped one to the calling screen as
 * JSON. The list reloads from the API on every resume and on pull to refresh, so addresses added
 * in the address editor appear when the user comes back. On the first empty result the editor
 * opens once by itself, and firstOpen stops that from repeating on the reload after returning.
 * Addresses out of range are refused with a toast instead of being returned.
 */
package com.pelnolix.activitys.print;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.pelnolix.R;
import com.pelnolix.activitys.BaseActivity;
import com.pelnolix.activitys.user.MyAddressActivity;
import com.pelnolix.adapters.AddressAdapter2;
import com.pelnolix.commonutils.internetrequest.BaseRequest;
import com.pelnolix.commonutils.internetrequest.api.AddressApi;
import com.pelnolix.commonutils.models.Address;
import com.pelnolix.commonutils.models.UserId;
import com.pelnolix.commonutils.storage.UserPreferences;
import com.pelnolix.helpers.ErrorHandler;

import io.reactivex.observers.DisposableObserver;

import java.util.List;

public class SelectAddressActivity extends BaseActivity implements AddressAdapter2.AddressActionListener {

    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private AddressAdapter2 addressAdapter;
    private LinearLayout emptyView;
    private String retailerId;

    private AddressApi apiService = null;

    private UserId user = null;
    /**
     * Cleared after the editor has been opened once, so a list that is still empty on later
     * reloads only shows the empty view.
     */
    private boolean firstOpen = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_address);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        initViews();
        if (apiService == null) {
            apiService = BaseRequest.retrofit.create(AddressApi.class);
        }

        // user must be set here, before the first onResume calls loadAddresses with its id and
        // token.
        if (user == null) {
            user = UserPreferences.getObject(this, UserId.class);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Posted to the view's queue so the spinner is turned on and the load started after
        // onResume returns; every resume reloads the list.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
                loadAddresses();
            }
        });
    }

    public void initViews() {
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        emptyView = (LinearLayout) findViewById(R.id.ll_null);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        addressAdapter = new AddressAdapter2(this);
        addressAdapter.setListener(this);
        recyclerView.setAdapter(addressAdapter);

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        refreshLayout.setColorSchemeResources(R.color.sky_blue);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadAddresses();
            }
        });

        // A missing extra becomes an empty string, so the request always carries a retailer id
        // value.
        retailerId = getIntent().getStringExtra("RETAILERID");
        if (retailerId == null) {
            retailerId = "";
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_select_address, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menu_add) {
            Intent intent = new Intent(this, MyAddressActivity.class);
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void loadAddresses() {
        apiService.getAddresses(user.userId, user.token, retailerId)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<List<Address>>() {
                    @Override
                    public void onNext(List<Address> addresses) {
                        addressAdapter.setAddresses(addresses);
                        // with no address yet, open the address editor once
                        if (firstOpen && addresses.size() == 0) {
                            firstOpen = false;
                            Intent intent = new Intent(SelectAddressActivity.this, MyAddressActivity.class);
                            startActivity(intent);
                        }
                        // The empty view follows each result's size: 0 addresses shows it, any
                        // other count hides it.
                        emptyView.setVisibility(addresses.size() == 0 ? View.VISIBLE : View.GONE);
                    }

                    @Override
                    public void onComplete() {
                        // The spinner stops on completion or on error, whether the load was
                        // started by a swipe or by onResume.
                        refreshLayout.setRefreshing(false);
                    }

                    @Override
                    public void onError(Throwable e) {
                        ErrorHandler.handle(SelectAddressActivity.this, e);
                        refreshLayout.setRefreshing(false);
                    }
                });
    }

    @Override
    public void onAddressClicked(Address address) {
        // isInRange comes with each address in the list the API returned, so an address can be
        // refused without another request.
        if (!address.isInRange) {
            Toast.makeText(this, R.string.select_address_address_not_in_range2, Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = new Intent();
            // The caller gets RESULT_OK with the address as JSON under "address"; leaving by back
            // instead finishes with no result.
            intent.putExtra("address", BaseRequest.gson.toJson(address));
            setResult(RESULT_OK, intent);
            finish();
        }
    }
}
