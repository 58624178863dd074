/*
 * Shows a list of Address entries as rows built from the item_address layout, and reports a tapped
 * row's address to an optional listener. setAddresses copies the given entries into the adapter's
 * own list and redraws everything. The RecyclerView callbacks delegate to createHolder and
 * bindHolder, which inflate a row and fill its name, phone and address text. Each holder keeps the
 * Address it was last bound to, and its click handler passes that on.
 */
package com.pelnolix.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnolix.R;
import com.pelnolix.commonutils.models.Address;

import java.util.ArrayList;
import java.util.List;

public class AddressAdapter extends RecyclerView.Adapter {

    private Context context;
    private LayoutInflater inflater;

    /**
     * Owned by the adapter and never replaced; setAddresses only clears and refills it.
     */
    private List<Address> addresses;
    private AddressListener listener = null;

    public AddressAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.addresses = new ArrayList<>();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindHolder((AddressHolder)viewHolder, position);
    }

    @Override
    public int getItemCount() {
        return addresses.size();
    }

    public void setListener(AddressListener listener) {
        this.listener = listener;
    }

    public AddressHolder createHolder(ViewGroup parent, int viewType) {
        return new AddressHolder(inflater.inflate(R.layout.item_address, parent, false));
    }

    public void bindHolder(AddressHolder holder, int position) {
        Address address = addresses.get(position);
        holder.nameView.setText(address.receiverName);
        holder.phoneView.setText(address.receiverTelephone);
        // The location is added with a trailing space only when it is non-null. Location "X" and
        // address "Y" give "X Y", while a null location gives just "Y".
        holder.addressView.setText((address.receiverLocation != null ? address.receiverLocation + " " : "") + address.receiverAddress);
        // Stored so a tap reports the address this row shows now, because holders are reused for
        // other positions.
        holder.address = addresses.get(position);
    }

    public void setAddresses(List<Address> addresses) {
        this.addresses.clear();
        this.addresses.addAll(addresses);
        notifyDataSetChanged();
    }

    class AddressHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        TextView phoneView;
        TextView addressView;
        Address address;

        public AddressHolder(View view) {
            super(view);
            nameView = (TextView)view.findViewById(R.id.tv_name);
            phoneView = (TextView)view.findViewById(R.id.tv_phone);
            addressView = (TextView)view.findViewById(R.id.tv_address);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Taps made before setListener is called are ignored.
                    if (listener != null) {
                        listener.onAddressSelected(address);
                    }
                }
            });
        }
    }

    public interface AddressListener {
        void onAddressSelected(Address address);
    }
}
