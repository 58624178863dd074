/*
 * Shows a list of AMap PoiItem results, each row with the item's title and snippet, and reports
 * taps to a PoiClickListener. setItems replaces the list and redraws every row. Each holder keeps
 * the PoiItem last bound to it, so its click handler passes on exactly that item.
 */
package com.pelnolix.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amap.api.services.core.PoiItem;
import com.pelnolix.R;

import java.util.ArrayList;
import java.util.List;

public class PoiAdapter extends RecyclerView.Adapter {

    /**
     * The row's click listener is set once here and reads poi at tap time, so a reused row reports
     * the item it currently shows.
     */
    public class PoiViewHolder extends RecyclerView.ViewHolder {
        private PoiItem poi;

        private TextView nameView;
        private TextView addressView;

        public PoiViewHolder(View view) {
            super(view);

            nameView = (TextView) view.findViewById(R.id.tv_name);
            addressView = (TextView) view.findViewById(R.id.tv_address);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Taps made before a listener is set are ignored.
                    if(listener != null) {
                        listener.onPoiClick(poi);
                    }
                }
            });
        }
    }

    private Context context;
    private LayoutInflater inflater;

    private List<PoiItem> items;

    /**
     * Single optional receiver for taps. setListener replaces any earlier one, and passing null
     * turns reporting off.
     */
    private PoiClickListener listener;

    public interface PoiClickListener {
        void onPoiClick(PoiItem poi);
    }

    public void setListener(PoiClickListener l) {
        listener = l;
    }

    public PoiAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        items = new ArrayList<>();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public PoiViewHolder createPoiViewHolder(ViewGroup parent, int viewType) {
        return new PoiViewHolder(inflater.inflate(R.layout.item_address_map, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindPoi((PoiViewHolder) holder, position);
    }

    /**
     * Sets poi on the holder along with the texts, so a tap reports the item this row displays.
     */
    public void bindPoi(PoiViewHolder viewHolder, int position) {
        PoiItem poi = items.get(position);
        viewHolder.poi = poi;

        viewHolder.nameView.setText(poi.getTitle());
        viewHolder.addressView.setText(poi.getSnippet());
    }

    /**
     * Replaces all items. pois must not be null, since addAll is called on it.
     */
    public void setItems(List<PoiItem> pois) {
        items.clear();
        items.addAll(pois);

        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createPoiViewHolder(parent, viewType);
    }
}
