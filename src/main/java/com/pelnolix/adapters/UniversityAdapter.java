/*
 * Lists universities with one radio button per row so that a single university can be chosen.
 * setUniversities loads the list and preselects the entry matching a given id, and
 * getSelectedUniversity reports the current choice as a small id and name pair. The choice is held
 * as an index, selectedPosition, plus the radio button last checked, selectedRadio; each bind sets
 * a row's check from the index, and a row's listener unchecks the previous button when a new one
 * is checked.
 */
package com.pelnolix.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.pelnolix.R;
import com.pelnolix.commonutils.models.University;

import java.util.ArrayList;
import java.util.List;

public class UniversityAdapter extends RecyclerView.Adapter {
    private List<University> universities = null;
    private LayoutInflater inflater;
    private Context context;
    /**
     * Index into universities of the chosen entry, or -1 when none is chosen.
     */
    private int selectedPosition;
    /**
     * The radio button checked most recently through the listener, kept so it can be unchecked
     * when another is checked.
     */
    private RadioButton selectedRadio;

    public UniversityAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        selectedPosition = -1;
        // Starts empty, so getItemCount works before any list is supplied.
        universities = new ArrayList<>();
    }

    @Override
    public int getItemCount() {
        return universities.size();
    }

    public UniversityViewHolder createUniversityViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_university, parent, false);
        return new UniversityViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindUniversity((UniversityViewHolder) holder, position);
    }

    public void bindUniversity(UniversityViewHolder holder, int position) {
        // The position is stored before setChecked, because checking the button fires the
        // listener, which reads this position as the new selection.
        holder.position = position;
        University university = universities.get(position);

        boolean isSelected = position == selectedPosition;

        holder.radioButton.setChecked(isSelected);
        holder.nameView.setText(university.universityName);
    }

    public void setUniversities(List<University> universities, int defaultUniversityId) {
        this.universities.clear();
        // The entries are copied into the adapter's own list rather than keeping the caller's
        // list.
        this.universities.addAll(universities);

        // If several entries share the default id, the last match wins; with no match nothing is
        // selected, since an earlier index pointed into the old list.
        selectedPosition = -1;
        for(int i = 0; i < universities.size(); i++) {
            if(universities.get(i).universityId == defaultUniversityId) {
                selectedPosition = i;
            }
        }

        notifyDataSetChanged();
    }

    public SelectedUniversity getSelectedUniversity() {
        SelectedUniversity result;
        // Returns null when nothing is chosen; otherwise a new object holding the chosen entry's
        // id and name.
        if(selectedPosition == -1) { result = null; }
        else {
            result = new SelectedUniversity();
            result.universityId = this.universities.get(selectedPosition).universityId;
            result.universityName = this.universities.get(selectedPosition).universityName;
        }

        return result;
    }

    public class UniversityViewHolder extends RecyclerView.ViewHolder {
        private RadioButton radioButton;
        private TextView nameView;
        private int position;

        public UniversityViewHolder(View view) {
            super(view);

            radioButton = (RadioButton)view.findViewById(R.id.rb_selected);
            nameView = (TextView)view.findViewById(R.id.tv_university);

            // Only one university can be checked at a time
            radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Only a newly checked button changes the selection; unchecking the previous
                    // button fires this listener again with false, which is ignored.
                    if(isChecked) {
                        if(selectedPosition != -1 &&
                            selectedRadio != null) {
                            selectedRadio.setChecked(false);
                        }

                        selectedPosition = position;
                        selectedRadio = radioButton;
                    }
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createUniversityViewHolder(parent, viewType);
    }

    public class SelectedUniversity {
        public int universityId;
        public String universityName;
    }
}
