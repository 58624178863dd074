/*
 * Edits one saved delivery address, passed in as JSON under "address", and saves or deletes it
 * through the address API using the stored user id and token. The fields are prefilled from that
 * address. Tapping the location row opens AddressMapActivity with request code 1001, and the place
 * it returns replaces the location shown. Save checks the input, builds a JSON body and sends it;
 * delete runs only after a confirmation dialog. Each call shows a loading dialog that is given the
 * subscription. The dialog is dismissed on either outcome, and the screen closes only on success.
 */
package com.pelnolix.activitys.user;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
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
import com.pelnolix.commonutils.storage.UserPreferences;
import com.pelnolix.fragments.LoadingDialogFragment;
import com.pelnolix.helpers.ErrorHandler;

import io.reactivex.observers.DisposableObserver;

import org.json.JSONException;
import org.json.JSONObject;

public class EditAddressActivity extends BaseActivity implements View.OnClickListener {

    private EditText receiverEdit;
    private EditText addressEdit;
    private EditText phoneEdit;
    private TextView addressText;
    /**
     * Null until a place is picked on the map. Once set, its title and coordinates replace the
     * address's stored location in the save body.
     */
    private PoiItem selectedPoi;
    /**
     * Parsed in onCreate before initViews, because initViews reads its fields.
     */
    private Address address;
    private AddressApi addressService = null;
    private UserId userId = null;

    private void saveAddress() {

        JSONObject jsonObject = new JSONObject();
        try {
            // The checks run in order: name, phone, street address, location. The first empty
            // field stops the save with its own message, and nothing is sent. The checks compare
            // with "" only, so a field holding just spaces passes.
            if (receiverEdit.getText().toString().equals("")) {
                Toast.makeText(this, R.string.newaddr_receiver_name_can_not_null, Toast.LENGTH_SHORT).show();
                return;
            }
            jsonObject.put("receiverName", receiverEdit.getText().toString());
            if (phoneEdit.getText().toString().equals("")) {
                Toast.makeText(this, R.string.newaddr_receiver_phone_can_not_null, Toast.LENGTH_SHORT).show();
                return;
            }
            jsonObject.put("receiverTelephone", phoneEdit.getText().toString());
            if (addressEdit.getText().toString().equals("")) {
                Toast.makeText(this, R.string.newaddr_receiver_address_can_not_null, Toast.LENGTH_SHORT).show();
                return;
            }
            jsonObject.put("receiverAddress", addressEdit.getText().toString());
            if (selectedPoi == null) {
                // With no new pick, the stored location is reused. A null or empty stored location
                // means no place has ever been chosen.
                if (address.receiverLocation == null || address.receiverLocation.equals("")) {
                    Toast.makeText(this, R.string.newaddr_receiver_address_not_select, Toast.LENGTH_SHORT).show();
                    return;
                }
                jsonObject.put("receiverLocation", address.receiverLocation);
                jsonObject.put("latitude", address.latitude);
                jsonObject.put("longitude", address.longitude);
            } else {
                jsonObject.put("receiverLocation", selectedPoi.getTitle());
                jsonObject.put("latitude", selectedPoi.getLatLonPoint().getLatitude());
                jsonObject.put("longitude", selectedPoi.getLatLonPoint().getLongitude());
            }
        } catch (JSONException e) {

        }

        LoadingDialogFragment loadingDialog = LoadingDialogFragment.show(getSupportFragmentManager());
        // The address id is sent as text through string concatenation. The request runs on the IO
        // scheduler, and its callbacks run on the main thread.
        loadingDialog.setDisposable(addressService.updateAddress(userId.userId, address.addressId + "", userId.token, jsonObject.toString())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribeWith(
                        new DisposableObserver<Address>() {
                            @Override
                            public void onNext(Address address) {
                            }

                            @Override
                            public void onError(Throwable e) {
                                // On failure the screen stays open with its input, so the user can
                                // retry.
                                ErrorHandler.handle(EditAddressActivity.this, e);
                                loadingDialog.dismiss();
                            }

                            @Override
                            public void onComplete() {
                                loadingDialog.dismiss();
                                Toast.makeText(EditAddressActivity.this,
                                        getString(R.string.edit_address_save_success), Toast.LENGTH_SHORT).show();
                                // The screen closes only after the server has completed the
                                // update.
                                finish();
                            }
                        }));
    }

    private void deleteAddress() {
        LoadingDialogFragment loadingDialog = LoadingDialogFragment.show(getSupportFragmentManager());
        // Deletes by the same id and credentials that save uses, with the same threading.
        loadingDialog.setDisposable(addressService.deleteAddress(userId.userId, address.addressId + "", userId.token)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribeWith(
                        new DisposableObserver<String>() {
                            @Override
                            public void onNext(String s) {
                            }

                            @Override
                            public void onError(Throwable e) {
                                // On failure the screen stays open and the address is unchanged.
                                ErrorHandler.handle(EditAddressActivity.this, e);
                                loadingDialog.dismiss();
                            }

                            @Override
                            public void onComplete() {
                                Toast.makeText(EditAddressActivity.this,
                                        getString(R.string.edit_address_delete_success), Toast.LENGTH_SHORT).show();
                                loadingDialog.dismiss();
                                finish();
                            }
                        }));
    }

    public void initViews() {

        receiverEdit = findViewById(R.id.et_receiver);
        addressEdit = findViewById(R.id.et_address);
        phoneEdit = findViewById(R.id.et_phone);
        addressText = findViewById(R.id.tv_address);
        findViewById(R.id.ll_address).setOnClickListener(this);
        receiverEdit.setText(address.receiverName);
        addressEdit.setText(address.receiverAddress);
        phoneEdit.setText(address.receiverTelephone);
        // The location label is set only when a location exists. Otherwise the label keeps the
        // layout's text.
        if (address.receiverLocation != null) {
            addressText.setText(address.receiverLocation);
        }
        findViewById(R.id.btn_save).setOnClickListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1001 && resultCode == RESULT_OK) {
            // Parses the JSON from AddressMapActivity back into a PoiItem. A later pick replaces
            // an earlier one.
            selectedPoi = BaseRequest.gson.fromJson(data.getStringExtra("POISELECT"), PoiItem.class);
            addressText.setText(selectedPoi.getTitle());
        }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_save:
                saveAddress();

                break;
            case R.id.ll_address:

                Intent intent = new Intent(this, AddressMapActivity.class);
                // Request code 1001 is matched again in onActivityResult.
                startActivityForResult(intent, 1001);

                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_address);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Must come before initViews, which fills the fields from this object.
        address = BaseRequest.gson.fromJson(getIntent().getStringExtra("address"), Address.class);
        initViews();

        // Creates the API client once per instance, from the shared Retrofit instance.
        if(addressService == null) {
            addressService = BaseRequest.retrofit.create(AddressApi.class);
        }

        if (null == userId) {
            // The user id and token that the save and delete calls send.
            userId = UserPreferences.getObject(this, UserId.class);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_edit_address, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = false;
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.delete) {

            // Deletion runs only after the positive button. The negative button just closes the
            // dialog.
            new AlertDialog.Builder(this).setTitle(R.string.delete_prompt).setMessage(R.string.delete_trash)
                    .setPositiveButton(R.string.delete_ack, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            deleteAddress();
                        }
                    }).setNegativeButton(R.string.delete_back, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                }
            }).show();

            res = true;
        } else {
            res = super.onOptionsItemSelected(item);
        }

        return res;
    }
}
