/*
 * Shows trashed files in a RecyclerView with a check box per row and tracks which rows are ticked.
 * files and selected are parallel lists kept at the same length and order: setFiles, removeFile,
 * selectAll and deselectAll each rebuild or trim both, and getSelectedFiles pairs them by index.
 * Ticking a box writes into selected at the file's index and then tells the optional
 * TrashSelectionListener, which can read the current choice through getSelectedFiles. setFiles
 * orders rows by newest owned time first and clears all ticks.
 */
package com.pelnolix.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnolix.R;
import com.pelnolix.commonutils.models.File;
import com.pelnolix.helpers.FormatUtils;
import com.pelnolix.helpers.UriPathUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TrashFileAdapter extends RecyclerView.Adapter {

    private TrashSelectionListener listener = null;

    private Context context;
    private LayoutInflater inflater;

    private List<File> files;
    /**
     * One flag per entry in files, at the same index; bindTrashFile and getSelectedFiles read it
     * by position.
     */
    private List<Boolean> selected;

    public interface TrashSelectionListener {
        void onSelectionChanged();
    }

    class TrashFileViewHolder extends RecyclerView.ViewHolder {
        private ImageView icon;

        private TextView nameView;
        private TextView timeView;
        private TextView sizeView;

        private CheckBox checkBox;

        private File file;

        public TrashFileViewHolder(View view) {
            super(view);

            icon = (ImageView) view.findViewById(R.id.iv_icon);
            nameView = (TextView) view.findViewById(R.id.tv_name);
            timeView = (TextView) view.findViewById(R.id.tv_time);
            sizeView = (TextView) view.findViewById(R.id.tv_size);

            checkBox = (CheckBox) view.findViewById(R.id.cb_selected);

            // Also runs when bindTrashFile's setChecked changes the box's state, so binding a row
            // can write its stored flag back and notify the listener.
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    // Finds the slot by equals on the holder's file, which bindTrashFile sets
                    // before setChecked. If several files are equal, the first index is used.
                    int position = files.indexOf(file);
                    selected.set(position, isChecked);

                    if(listener != null) {
                        listener.onSelectionChanged();
                    }
                }
            });
        }
    }

    public TrashFileAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        files = new ArrayList<>();
        selected = new ArrayList<>();
    }

    @Override
    public int getItemCount() {
        return files.size();
    }

    public TrashFileViewHolder createTrashFileViewHolder(ViewGroup parent, int viewType) {
        return new TrashFileViewHolder(inflater.inflate(R.layout.item_yin_pan_trash, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindTrashFile((TrashFileViewHolder) holder, position);
    }

    /**
     * The holder's file must be set before setChecked, because the check box listener looks up
     * that file's index.
     */
    public void bindTrashFile(TrashFileViewHolder viewHolder, int position) {
        File file = files.get(position);
        viewHolder.file = file;

        viewHolder.nameView.setText(file.getFileName());
        viewHolder.timeView.setText(FormatUtils.createDateTimeFormat().format(file.getOwnedTime()));
        viewHolder.sizeView.setText(file.getSizeInByte() / 1024L + "KB");
        UriPathUtils.setFileIcon(file.getFileType(), viewHolder.icon);

        viewHolder.checkBox.setChecked(selected.get(position).booleanValue());
    }

    public void setSelectionListener(TrashSelectionListener l) {
        listener = l;
    }

    /**
     * The file must be in the list: otherwise indexOf gives -1 and remove throws. Both lists drop
     * the same index, which keeps them aligned.
     */
    public void removeFile(File file) {
        int position = files.indexOf(file);
        files.remove(position);
        selected.remove(position);

        notifyDataSetChanged();
    }

    /**
     * filelist must not be null. Its items are copied, so later changes to the caller's list do
     * not reach the adapter.
     */
    public void setFiles(List<File> filelist) {
        files.clear();
        files.addAll(filelist);

        selected.clear();
        // Builds a fixed-size list of nulls of the right length, which is filled with FALSE below
        // and then copied into selected. Because every flag is FALSE, sorting files afterwards
        // needs no matching reorder.
        List<Boolean> newSelected = Arrays.asList(new Boolean[filelist.size()]);

        // Sorted newest ownedTime first. Entries with equal times keep their order.
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File file, File t1) {
                return t1.getOwnedTime().compareTo(file.getOwnedTime());
            }
        });

        Collections.fill(newSelected, Boolean.FALSE);
        selected.addAll(newSelected);

        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createTrashFileViewHolder(parent, viewType);
    }

    // Other methods
    public List<File> getSelectedFiles() {
        List<File> result = new ArrayList<>();

        for(int i = 0; i < files.size(); i++) {
            if(selected.get(i).booleanValue()) {
                result.add(files.get(i));
            }
        }

        return result;
    }

    /**
     * Rebuilds selected as all TRUE for the current file count and redraws, so rows bound
     * afterwards show ticked boxes; deselectAll does the same with FALSE.
     */
    public void selectAll() {
        selected.clear();

        List<Boolean> newSelected = Arrays.asList(new Boolean[files.size()]);
        Collections.fill(newSelected, Boolean.TRUE);
        selected.addAll(newSelected);

        notifyDataSetChanged();
    }

    public void deselectAll() {
        selected.clear();

        List<Boolean> newSelected = Arrays.asList(new Boolean[files.size()]);
        Collections.fill(newSelected, Boolean.FALSE);
        selected.addAll(newSelected);

        notifyDataSetChanged();
    }
}
