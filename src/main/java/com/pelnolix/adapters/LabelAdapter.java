/*
 * Shows each label's description in a plain RecyclerView list with no footer. A tap on a row
 * starts YinPanViaLabelActivity with that label's labelId passed as the "labelId" extra. The
 * holder is an inner class so its click handler can read the adapter's context and its current
 * label list.
 */
package com.pelnolix.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnolix.R;
import com.pelnolix.activitys.yinpan.YinPanViaLabelActivity;
import com.pelnolix.commonutils.models.Label;

import java.util.ArrayList;
import java.util.List;

/**
 * 标签适配器
 */
public class LabelAdapter extends RecyclerView.Adapter {

    public class LabelViewHolder extends RecyclerView.ViewHolder {
        private TextView labelText;

        public LabelViewHolder(View itemView) {
            super(itemView);

            labelText = (TextView) itemView.findViewById(R.id.tv_label);
            // The label is looked up through getAdapterPosition when the row is tapped, not when
            // it is bound, so the intent follows the row's current place in the list.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the files carrying this label
                    context.startActivity(new Intent(context, YinPanViaLabelActivity.class).putExtra("labelId", labels.get(getAdapterPosition()).labelId));
                }
            });
        }
    }

    private List<Label> labels;
    private Context context;
    private LayoutInflater inflater;

    public LabelAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);

        labels = new ArrayList<>();
    }

    @Override
    public int getItemCount() {
        return labels.size();
    }

    public LabelViewHolder createLabelViewHolder(ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(R.layout.item_label, parent, false);
        return new LabelViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindLabel((LabelViewHolder) holder, position);
    }

    public void bindLabel(LabelViewHolder holder, int position) {
        holder.labelText.setText(labels.get(position).labelDescription);
    }

    /**
     * Copies the entries into the adapter's own list, so later changes to the caller's list do not
     * reach the adapter until setLabels is called again.
     */
    public void setLabels(List<Label> labels) {
        this.labels.clear();
        this.labels.addAll(labels);
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createLabelViewHolder(parent, viewType);
    }
}
