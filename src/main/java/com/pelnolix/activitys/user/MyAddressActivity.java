/*
 * Creates a new delivery address. Receiver name and phone are pre-filled from the cached UserInfo.
 * The location is picked on AddressMapActivity, which returns a point of interest as JSON that is
 * parsed into selectedPoi. On submit the fields are checked in turn, combined with the point's
 * title and coordinates into an Address marked as default, and posted as JSON through the address
 * API with the stored user id and token. onCreate loads the UserId and builds the service after
 * initViews, before any click can reach onClick.
 */
package com.pelnolix.activitys.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.services.core.PoiItem;
import com.pelnolix.R;
import com.pelnolix.activitys.BaseActivity;
import com.pelnolix.commonutils.internetrequest.BaseRequest;
import com.pelnolix.commonutils.internetrequest.api.AddressApi;
import com.pelnolix.commonutils.models.Address;
import com.pelnolix.commonutils.models.UserId;
import com.pelnolix.commonutils.models.UserInfo;
import com.pelnolix.commonutils.storage.UserPreferences;
import com.pelnolix.fragments.LoadingDialogFragment;
import com.pelnolix.helpers.ErrorHandler;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

public class MyAddressActivity extends BaseActivity implements View.OnClickListener {

    private EditText receiverInput;     //收货人
    private EditText phoneInput;        //联系方式
    private EditText addressInput;

    private Button addButton;           //添加地址
    private TextView locationText;      //选择的地址

    private AddressApi addressService = null;
    private UserId currentUser = null;

    /**
     * Null until a location is picked, and submit is refused while it stays null. It is replaced
     * each time a new pick comes back.
     */
    private PoiItem selectedPoi;        //选择的地址信息

    public void initViews() {
        receiverInput = (EditText) findViewById(R.id.et_receiver);
        phoneInput = (EditText) findViewById(R.id.et_phone);
        addressInput = (EditText) findViewById(R.id.et_address);

        addButton = (Button) findViewById(R.id.btn_adderess_add);
        addButton.setOnClickListener(this);

        locationText = (TextView) findViewById(R.id.tv_address);
        findViewById(R.id.ll_address).setOnClickListener(this);

        //用户信息
        UserInfo userInfo = UserPreferences.getObject(this, UserInfo.class);
        // Without cached user info, both fields start empty.
        if (userInfo != null) {
            receiverInput.setText(userInfo.realName);
            phoneInput.setText(userInfo.telephone);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1001 matches the request code used when opening the map screen. A cancelled pick fails
        // the RESULT_OK test and keeps the previous selection.
        if (requestCode == 1001 && resultCode == RESULT_OK) {
            String poiItemString = data.getStringExtra("POISELECT");
            // Gson rebuilds the PoiItem from the JSON string sent back under the "POISELECT"
            // extra.
            selectedPoi = BaseRequest.gson.fromJson(poiItemString, PoiItem.class);
            //显示选择的收货地址
            locationText.setText(selectedPoi.getTitle());
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_adderess_add) {
            // Checks run in order: receiver name, phone, picked location, then the detail address.
            // The first failure shows its toast and returns without a request.
            final Address address = new Address();

            address.receiverName = receiverInput.getText().toString();
            if (address.receiverName.equals("")) {
                Toast.makeText(this, R.string.newaddr_receiver_name_can_not_null, Toast.LENGTH_SHORT).show();
                return;
            }
            address.receiverTelephone = phoneInput.getText().toString();
            if (address.receiverTelephone.equals("")) {
                Toast.makeText(this, R.string.newaddr_receiver_phone_can_not_null, Toast.LENGTH_SHORT).show();
                return;
            }
            if (selectedPoi == null) {
                Toast.makeText(this, R.string.newaddr_receiver_address_not_select, Toast.LENGTH_SHORT).show();
                return;
            }
            // The location name and both coordinates come from the picked point, while the typed
            // text becomes the detail address.
            address.receiverLocation = selectedPoi.getTitle();
            address.latitude = selectedPoi.getLatLonPoint().getLatitude();
            address.longitude = selectedPoi.getLatLonPoint().getLongitude();

            address.receiverAddress = addressInput.getText().toString();

            if (address.receiverAddress.equals("")) {
                Toast.makeText(this, R.string.newaddr_receiver_address_can_not_null, Toast.LENGTH_SHORT).show();
                return;
            }
            // Every address created here is sent with isDefault set to true.
            address.isDefault = true;
            final LoadingDialogFragment loadingDialog = LoadingDialogFragment.show(getSupportFragmentManager());
            Disposable disposable = addressService.createAddress(currentUser.userId, currentUser.token, BaseRequest.gson.toJson(address))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(new DisposableObserver<Address>() {
                        // Shows the success toast; closing waits for onComplete.
                        @Override
                        public void onNext(Address address) {
                            showSubmitSuccess(address);
                        }

                        // On failure the form stays open with its input for another try.
                        @Override
                        public void onError(Throwable e) {
                            ErrorHandler.handle(MyAddressActivity.this, e);
                            loadingDialog.dismiss();
                        }

                        @Override
                        public void onComplete() {
                            // Finishing returns to the previous screen; MyAddressListActivity
                            // reloads its list on resume.
                            loadingDialog.dismiss();
                            finish();
                        }
                    });

            loadingDialog.setDisposable(disposable);
        } else if (id == R.id.ll_address) {
            //查看地址地图并选择
            startActivityForResult(new Intent(this, AddressMapActivity.class), 1001);
        }
    }

    //地址提交
    private void showSubmitSuccess(Address address) {
        Toast.makeText(this, getString(R.string.newaddr_submit_success), Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_address);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        initViews();
        if (currentUser == null) {
            currentUser = UserPreferences.getObject(this, UserId.class);
        }

        if (addressService == null){
            addressService = BaseRequest.retrofit.create(AddressApi.class);
        }
    }

}
