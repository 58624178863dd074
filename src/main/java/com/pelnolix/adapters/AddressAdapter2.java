/*
 * Shows delivery addresses in two groups, in-range first and out-of-range after, and puts a title
 * row above each group only when that group is non-empty. setAddresses copies and reorders the
 * input so in-range entries fill the front of the list, and it records how many there are in
 * inRangeCount. getItemCount, getItemViewType and onBindViewHolder all derive row positions from
 * that count and the list size. Binding maps a row back to a list index by subtracting the title
 * rows above it, and enables the text views of in-range rows but disables those of out-of-range
 * rows. A tap on any address row hands its bound address to the listener.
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

public class AddressAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Callback for taps on an address row; it receives the address last bound to that row.
     */
    public interface AddressActionListener {
        void onAddressClicked(Address address);
    }

    public class AddressViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView nameView;
        private TextView phoneView;
        private TextView addressView;

        private Address address; // The address associated to the view holder

        public AddressViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.tv_name);
            phoneView = (TextView) itemView.findViewById(R.id.tv_phone);
            addressView = (TextView) itemView.findViewById(R.id.tv_address);

            // The whole row is clickable, and onClick reports whatever address was last bound, so
            // the address field must be refreshed on every bind.
            itemView.setOnClickListener(this);
        }

        /**
         * Toggles the enabled state of all three text views together; onBindViewHolder passes true
         * for in-range rows and false for out-of-range rows.
         */
        private void setEditable(boolean editable) {
            nameView.setEnabled(editable);
            phoneView.setEnabled(editable);
            addressView.setEnabled(editable);
        }

        @Override
        public void onClick(View v) {
            // Taps are ignored while no listener is set.
            if (listener != null) {
                listener.onAddressClicked(address);
            }
        }
    }

    public class TitleViewHolder extends RecyclerView.ViewHolder {

        private TextView titleView;

        public TitleViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.tv_title);
        }
    }

    private Context context;
    private LayoutInflater inflater;
    /**
     * Kept ordered with in-range addresses at indexes 0 to inRangeCount - 1, followed by the rest;
     * only setAddresses writes it.
     */
    private List<Address> addresses;
    private AddressActionListener listener;

    // Number of address that's in compatible range
    private int inRangeCount = 0;

    public AddressAdapter2(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        addresses = new ArrayList<>();
    }

    @Override
    public int getItemCount() {
        // For example, 5 addresses with 2 in range give 5 + 1 + 1 = 7 rows; with no addresses
        // neither check passes and the count is 0.
        int ret = addresses.size();

        // One title line for each non-empty group
        if (ret - inRangeCount != 0) {
            ret++;
        }
        if (inRangeCount != 0) {
            ret++;
        }
        return ret;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Types 0 and 1 share one title layout and differ only in the text set during binding;
        // types 2 and 3 share the address layout.
        if (viewType == 0 || viewType == 1) { // Title view holder
            return new TitleViewHolder(inflater.inflate(R.layout.item_address_title, parent, false));
        }
        return new AddressViewHolder(inflater.inflate(R.layout.item_address, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Uses the same type mapping as onCreateViewHolder, so the casts below match the holder
        // that was created for this type.
        int type = getItemViewType(position);

        if (type == 0) {
            ((TitleViewHolder) holder).titleView.setText(R.string.select_address_address_in_range);
        } else if (type == 1) {
            ((TitleViewHolder) holder).titleView.setText(R.string.select_address_address_not_in_range);
        } else if (type == 2) {
            AddressViewHolder h = (AddressViewHolder) holder;
            // In-range rows sit below the single leading title, so the index is position - 1; with
            // 2 in range, positions 1 and 2 show entries 0 and 1.
            Address address = addresses.get(position - 1);
            h.address = address;
            h.nameView.setText(address.receiverName);
            h.phoneView.setText(address.receiverTelephone);
            // Puts the location and a space before the street address when a location is present,
            // otherwise shows only the street address.
            h.addressView.setText((address.receiverLocation == null ? "" : address.receiverLocation + " ") + address.receiverAddress);
            h.setEditable(true);
        } else if (type == 3) {
            AddressViewHolder h = (AddressViewHolder) holder;
            // Out-of-range rows sit below one title, or two when the in-range group is shown; with
            // 2 of 5 in range, positions 4 to 6 map to indexes 2 to 4, and with none in range,
            // positions 1 to 5 map to 0 to 4.
            Address address = addresses.get(position - (inRangeCount == 0 ? 1 : 2));
            h.address = address;
            h.nameView.setText(address.receiverName);
            h.phoneView.setText(address.receiverTelephone);
            h.addressView.setText((address.receiverLocation == null ? "" : address.receiverLocation + " ") + address.receiverAddress);
            h.setEditable(false);
        }
    }

    public void setListener(AddressActionListener listener) {
        this.listener = listener;
    }

    /**
     * Sets the list of addresses.
     * @param addresses the addresses; in range entries are moved to the front of the list
     */
    public void setAddresses(List<Address> addresses) {
        inRangeCount = 0; // Reset any counter

        // Copy all the entries
        this.addresses.clear();
        // The caller's list is copied, so later changes to it do not alter the rows.
        this.addresses.addAll(addresses);

        int count = this.addresses.size();
        // A single pass moves each in-range entry into the next front slot; in-range entries keep
        // their order but out-of-range ones may not, e.g. [A out, B in, C out, D in] becomes [B,
        // D, C, A].
        for (int i = 0; i < count; ++i) {
            Address address = this.addresses.get(i);
            if (address.isInRange) { // Swap with the first out of range entry, and take its place
                Address temp = this.addresses.get(inRangeCount);
                this.addresses.set(inRangeCount, address);
                this.addresses.set(i, temp); // Swap
                inRangeCount++;
            }
        }

        // Every position can shift, so the whole list is refreshed.
        notifyDataSetChanged();
    }

    /**
     * Get view type of item in position.
     * @param position
     * @return 0 if the position is for title "in range", 1 if the position is for title
     * "out of range", 2 if it's for an address that's within delivery range, 3 if it's for
     * an address out of range, otherwise 0.
     */
    @Override
    public int getItemViewType(int position) {
        // A title position stays -1 when that title is not shown, so no requested position matches
        // it.
        int titlePosition1 = -1;
        int titlePosition2 = -1;

        if (inRangeCount != 0) {
            titlePosition1 = 0;
            // The out-of-range title follows the in-range title and its inRangeCount entries; when
            // every address is in range this position is past the last row and is never requested.
            titlePosition2 = inRangeCount + 1;
        } else if (addresses.size() - inRangeCount != 0) {
            // With nothing in range, only the out-of-range title is shown, at the top.
            titlePosition2 = 0;
        }


        if (position == titlePosition1) {
            return 0;
        }
        if (position == titlePosition2) {
            return 1;
        }

        // With 2 in range the titles are at 0 and 3, so positions 1 and 2 are type 2 and positions
        // 4 onward are type 3; with none in range the titles are at -1 and 0, so no position falls
        // between them.
        if (position > titlePosition1 && position < titlePosition2) {
            return 2;
        }
        if (position > titlePosition2) {
            return 3;
        }
        return 0;
    }

}
