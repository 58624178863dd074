/*
 * A RecyclerView adapter for a list of account journal entries that only grows. Each row shows the
 * source name, a formatted time and a signed amount in currency units, colored by its sign. New
 * pages of entries are appended through addJournals, which notifies only the inserted range.
 */
package com.pelnolix.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnolix.R;
import com.pelnolix.commonutils.models.UserJournal;
import com.pelnolix.helpers.FormatUtils;

import java.util.ArrayList;
import java.util.List;

public class JournalAdapter extends RecyclerView.Adapter {
    /**
     * Starts empty and is only appended to; no method here removes or replaces entries.
     */
    private List<UserJournal> journals;
    private LayoutInflater inflater = null;
    private Context context;

    public JournalAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        journals = new ArrayList<>();
    }

    @Override
    public int getItemCount() {
        return journals.size();
    }

    /**
     * Inflates the item_print_money row; the parent is used for layout params only and is not
     * attached.
     */
    public JournalViewHolder createJournalViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_print_money, parent, false);
        return new JournalViewHolder(view);
    }

    public void bindJournal(JournalViewHolder holder, int position) {
        UserJournal journal = journals.get(position);
        holder.descriptionView.setText(journal.sourceName);
        // A new formatter is created for each bind, so no formatter is shared between rows.
        holder.dateView.setText(FormatUtils.createDateTimeFormat().format(journal.time));

        // Amounts are stored in cents; gains and losses get different colors
        int amount = journal.temporaryIncomeInCent + journal.incomeInCent;
        if (amount >= 0) {
            holder.amountView.setText(String.format("+%.2f", amount / 100.0));
            holder.amountView.setTextColor(context.getResources().getColor(R.color.light_red));
        } else {
            holder.amountView.setText(String.format("%.2f", amount / 100.0));
            holder.amountView.setTextColor(context.getResources().getColor(R.color.green));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindJournal((JournalViewHolder) holder, position);
    }

    /**
     * Example: with 5 rows shown, adding 3 entries appends them at positions 5 to 7 and notifies
     * exactly that range.
     */
    public void addJournals(List<UserJournal> journals) {
        int currentSize = this.journals.size();
        this.journals.addAll(journals);
        notifyItemRangeInserted(currentSize, journals.size());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createJournalViewHolder(parent, viewType);
    }

    /**
     * Caches the three text views of a row so binding does not repeat findViewById.
     */
    public class JournalViewHolder extends RecyclerView.ViewHolder {
        private TextView descriptionView;
        private TextView dateView;
        private TextView amountView;

        public JournalViewHolder(View view) {
            super(view);
            descriptionView = (TextView)view.findViewById(R.id.tv_description);
            dateView = (TextView)view.findViewById(R.id.tv_date);
            amountView = (TextView)view.findViewById(R.id.tv_add);
        }
    }
}
