/*
 * Lists Retailer rows for single choice, with an optional header row ahead of them, and loads more
 * rows through the base load-more adapter. Selection is state shared across holders.
 * selectedPosition is an index into retailers and selectedRadio is the button currently checked;
 * checking any row's button unchecks the previous one. Each holder records its retailer index
 * during bind, so its listeners know which retailer they act on. A thumbnail tap reports that
 * retailer to the listener, a row tap checks its button only for an open retailer, and
 * getSelectedRetailer reads back the choice.
 */
package com.pelnolix.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelnolix.R;
import com.pelnolix.commonutils.imageloader.ImageLoaderHelper;
import com.pelnolix.commonutils.models.Retailer;

import java.util.ArrayList;
import java.util.List;

public class RetailerAdapter extends LoadMoreAdapter {

    private List<Retailer> retailers;

    public interface RetailerSelectListener {
        void onRetailerSelected(Retailer retailer);
    }

    /**
     * -1 means nothing is selected; otherwise this is an index into retailers, not an adapter
     * position.
     */
    private int selectedPosition = -1;
    /**
     * The currently checked button, kept so the next check can uncheck it; cleared when that
     * button is unchecked.
     */
    private RadioButton selectedRadio = null;
    private RetailerSelectListener listener = null;
    /**
     * Shown as the first row (item type 1) once set; data rows then start at adapter position 1.
     */
    private View headerView = null;

    public RetailerAdapter(Context context) {
        super(context);

        retailers = new ArrayList<>();
    }

    @Override
    public RecyclerView.ViewHolder createItemViewHolder(ViewGroup viewGroup, int viewType) {
        if (viewType == 1) {
            // Wraps the given header view as-is; ViewHolder is abstract, hence the empty subclass.
            return new RecyclerView.ViewHolder(headerView) {};
        }
        return createHolder(viewGroup, viewType);
    }

    @Override
    public int getItemType(int position) {
        return headerView != null && position == 0 ? 1 : 0;
    }

    public void setHeaderView(View headerView) {
        // Does not notify the adapter. The header row, and the one-row shift of every retailer,
        // appear on the next redraw.
        this.headerView = headerView;
    }

    public void setListener(RetailerSelectListener listener) {
        this.listener = listener;
    }

    /**
     * A new list clears the selection, whose index pointed into the old one.
     */
    public void setRetailers(List<Retailer> retailers) {
        selectedPosition = -1;
        this.retailers.clear();
        this.retailers.addAll(retailers);
        notifyDataSetChanged();
    }

    @Override
    public int getDataCount() {
        return retailers.size() + (headerView == null ? 0 : 1);
    }

    public void appendRetailers(List<Retailer> retailers) {
        // Taken before adding and including the header. With a header and 4 retailers, the new
        // rows start at position 5.
        final int start = getDataCount();
        this.retailers.addAll(retailers);
        notifyItemRangeInserted(start, retailers.size());
    }

    @Override
    public void bindItem(RecyclerView.ViewHolder viewHolder, int i) {
        if (viewHolder instanceof RetailerHolder) {
            RetailerHolder holder = (RetailerHolder)viewHolder;
            // From the adapter position to the retailer's index, past the header row.
            i -= getDataCount() - retailers.size();
            // Set before setChecked below, so the check listener that call may fire already sees
            // this row's index.
            holder.position = i;
            Retailer retailer = retailers.get(i);
            holder.radioButton.setChecked(i == selectedPosition);
            holder.nameView.setText(retailer.retailerName);
            holder.addressView.setText(retailer.retailerAddress);

            if (retailer.distance != null) {
                // Above 1, the distance shows with one decimal and the kilometre string; otherwise
                // it is multiplied by 1000 and shown as whole metres. For example, 2.345 gives
                // "2.3" and 0.25 gives "250".
                if (retailer.distance > 1) {
                    holder.distanceView.setText(String.format("%.1f", retailer.distance) + context.getString(R.string.new_index_kilometer));
                } else {
                    holder.distanceView.setText(String.format("%.0f", retailer.distance * 1000) + context.getString(R.string.new_index_meter));
                }
            } else {
                holder.distanceView.setText("");
            }

            // A closed retailer's button is disabled, and the row tap below also skips it.
            holder.radioButton.setEnabled(retailer.isOpen);
            ImageLoader.getInstance().displayImage(retailers.get(i).thumbnail, holder.thumbnail, ImageLoaderHelper.displayOptions);
        }
    }

    public RetailerHolder createHolder(ViewGroup parent, int viewType) {
        return new RetailerHolder(inflater.inflate(R.layout.item_retailer, parent, false));
    }

    public Retailer getSelectedRetailer() {
        return selectedPosition == -1 ? null : retailers.get(selectedPosition);
    }

    class RetailerHolder extends RecyclerView.ViewHolder {
        RadioButton radioButton;
        ImageView thumbnail;
        TextView nameView;
        TextView addressView;
        int position;
        TextView distanceView;

        public RetailerHolder(View view) {
            super(view);

            thumbnail = (ImageView)view.findViewById(R.id.iv_icon);
            radioButton = (RadioButton)view.findViewById(R.id.rb_selected);
            nameView = (TextView)view.findViewById(R.id.tv_name);
            addressView = (TextView)view.findViewById(R.id.tv_address);
            distanceView = (TextView) view.findViewById(R.id.tv_distance);
            radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(final CompoundButton compoundButton, boolean isChecked) {
                    if (isChecked) {
                        if (selectedRadio != null) {
                            selectedRadio.setChecked(false);
                        }
                        selectedPosition = position;
                        selectedRadio = radioButton;
                    } else {
                        // Unchecking leaves selectedPosition as it was, so getSelectedRetailer
                        // still returns the last checked retailer.
                        selectedRadio = null;
                    }
                Log.e("ffff", position + " " + selectedPosition);
                }
            });

            thumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onRetailerSelected(retailers.get(position));
                    }
                }
            });

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (retailers.get(position).isOpen) {
                        // Checking the button runs the check listener above, which records the
                        // selection.
                        radioButton.setChecked(true);
                    }
                }
            });
        }
    }
}
