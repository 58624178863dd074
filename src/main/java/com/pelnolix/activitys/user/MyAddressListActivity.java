/*
 * Lists the user's saved addresses in a RecyclerView with pull-to-refresh. The list is fetched
 * through the address API with the stored user id and token each time the screen resumes and on
 * each pull, so changes made on the add and edit screens show up on return. Tapping an entry opens
 * EditAddressActivity with the address as JSON, and the add button opens MyAddressActivity. An
 * empty result shows a placeholder layout instead of rows.
 */
package com.pelnolix.activitys.user;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.pelnolix.R;
import com.pelnolix.activitys.BaseActivity;
import com.pelnolix.adapters.AddressAdapter;
import com.pelnolix.commonutils.internetrequest.BaseRequest;
import com.pelnolix.commonutils.internetrequest.api.AddressApi;
import com.pelnolix.commonutils.models.Address;
import com.pelnolix.commonutils.models.UserId;
import com.pelnolix.commonutils.storage.UserPreferences;
import com.pelnolix.helpers.ErrorHandler;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

/**
 * Serves both as the adapter's tap listener and as the click listener for the add button.
 */
public class MyAddressListActivity extends BaseActivity implements AddressAdapter.AddressListener, View.OnClickListener {

    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private AddressAdapter addressAdapter;

    private LinearLayout emptyLayout;

    private AddressApi addressService = null;
    private UserId currentUser = null;

    private Button addButton;

    public void initViews() {
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        emptyLayout = (LinearLayout) findViewById(R.id.ll_null);
        // The adapter reports taps back through onAddressSelected.
        addressAdapter = new AddressAdapter(this);
        addressAdapter.setListener(this);

        recyclerView.setAdapter(addressAdapter);

        addButton = (Button) findViewById(R.id.btn_adderess_add);
        addButton.setOnClickListener(this);

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        refreshLayout.setColorSchemeResources(R.color.sky_blue);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                //请求地址列表
                loadAddresses();
            }
        });
    }

    //请求地址列表
    private void loadAddresses(){
        // The third argument is passed as an empty string. The spinner is turned off on both
        // completion and error, whether the load began with a pull or in onResume.
        addressService.getAddresses(currentUser.userId, currentUser.token, "")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new DisposableObserver<List<Address>>() {
                @Override
                public void onNext(List<Address> addresses) {
                    showAddresses(addresses);
                }

                @Override
                public void onError(Throwable e) {
                    ErrorHandler.handle(MyAddressListActivity.this,e);
                    refreshLayout.setRefreshing(false);
                }

                @Override
                public void onComplete() {
                    refreshLayout.setRefreshing(false);
                }
            });
    }

    //显示地址列表
    private void showAddresses(List<Address> addresses){
        addressAdapter.setAddresses(addresses);
        // A zero-size list shows the empty placeholder; any entries hide it.
        emptyLayout.setVisibility(addresses.size() == 0 ? View.VISIBLE:View.GONE);
    }

    @Override
    public void onAddressSelected(Address address) {
        Intent intent = new Intent(this, EditAddressActivity.class);
        // The address is passed as a Gson JSON string under the "address" key.
        intent.putExtra("address", BaseRequest.gson.toJson(address));
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_adderess_add) {
            startActivity(new Intent(this, MyAddressActivity.class));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_address_list);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        initViews();
        // Loaded before the first onResume, which reads it when it loads the list.
        currentUser = UserPreferences.getObject(this, UserId.class);
        if (addressService == null){
            addressService = BaseRequest.retrofit.create(AddressApi.class);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Posted through the layout's message queue, then it shows the spinner and reloads.
        // Because this runs in onResume, returning from another screen also refreshes the list.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
                loadAddresses();
            }
        });
    }
}
