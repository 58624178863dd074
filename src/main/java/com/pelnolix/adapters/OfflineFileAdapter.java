/*
 * Lists files kept for offline use in a RecyclerView, with each row showing a file's name, owned
 * time, size in whole kilobytes and a type icon. setFiles replaces the whole list. removeByPath
 * drops entries, and so does a tap on a row whose file has gone from disk; both write the
 * remaining list back through UserPreferences.saveOfflineFiles, so the stored list follows the
 * adapter's list. A tap on a row whose file still exists asks the system to open it with
 * ACTION_VIEW. Each view holder keeps the OfflineFile it was last bound to, and its click handler
 * reads that entry.
 */
package com.pelnolix.adapters;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnolix.R;
import com.pelnolix.commonutils.models.File;
import com.pelnolix.commonutils.models.OfflineFile;
import com.pelnolix.commonutils.storage.UserPreferences;
import com.pelnolix.helpers.FormatUtils;
import com.pelnolix.helpers.UriPathUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class OfflineFileAdapter extends RecyclerView.Adapter {
    private Context context;
    private LayoutInflater inflater;

    /**
     * Backing list, assigned only in the constructor and afterwards only cleared and refilled, so
     * setFiles copies the caller's items into it.
     */
    private List<OfflineFile> files;

    public OfflineFileAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        files = new ArrayList<>();
    }

    @Override
    public int getItemCount() {
        return files.size();
    }

    /**
     * Inflates the row without attaching it, because RecyclerView attaches rows itself.
     */
    public OfflineFileViewHolder createOfflineFileViewHolder(ViewGroup parent, int viewType) {
        return new OfflineFileViewHolder(inflater.inflate(R.layout.item_yin_pan_offline, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindOfflineFile((OfflineFileViewHolder) holder, position);
    }

    /**
     * The entry is stored on the holder so that the row's click handler acts on whatever was bound
     * last, since rows are reused.
     */
    public void bindOfflineFile(OfflineFileViewHolder viewHolder, int position) {
        OfflineFile offlineFile = files.get(position);
        File file = offlineFile.getFile();

        viewHolder.file = offlineFile;

        viewHolder.nameView.setText(file.getFileName());
        viewHolder.timeView.setText(FormatUtils.createDateTimeFormat().format(file.getOwnedTime()));
        // Integer division truncates: 1500 bytes shows as 1KB, and anything under 1024 bytes shows
        // as 0KB.
        viewHolder.sizeView.setText(file.getSizeInByte() / 1024L + "KB");
        UriPathUtils.setFileIcon(file.getFileType(), viewHolder.icon);
    }

    /**
     * Removes every entry whose real path equals path, so duplicates all go, and a null path
     * matches nothing. The stored list is saved even when nothing matched.
     */
    public void removeByPath(String path) {
        Iterator<OfflineFile> iterator = files.iterator();

        while(iterator.hasNext()) {
            OfflineFile offlineFile = iterator.next();

            if(offlineFile.getRealPath().equals(path)) {
                // The index is taken before iterator.remove, while it is still the entry's current
                // position; after the removal indexOf would no longer find the entry.
                notifyItemRemoved(files.indexOf(offlineFile));
                iterator.remove();
            }
        }

        UserPreferences.saveOfflineFiles(context, files);
    }

    /**
     * A null list is ignored, and the old items stay shown.
     */
    public void setFiles(List<OfflineFile> filelist) {
        if(filelist != null) {
            files.clear();
            files.addAll(filelist);

            notifyDataSetChanged();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createOfflineFileViewHolder(parent, viewType);
    }

    public class OfflineFileViewHolder extends RecyclerView.ViewHolder {
        private ImageView icon;

        private TextView nameView;
        private TextView timeView;
        private TextView sizeView;

        private OfflineFile file;

        public OfflineFileViewHolder(View view) {
            super(view);

            icon = (ImageView) view.findViewById(R.id.iv_icon);

            nameView = (TextView) view.findViewById(R.id.tv_name);
            timeView = (TextView) view.findViewById(R.id.tv_time);
            sizeView = (TextView) view.findViewById(R.id.tv_size);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reads the holder's file field at tap time, which bindOfflineFile has set for
                    // this row.
                    java.io.File theFile = new java.io.File(file.getRealPath());
                    if (theFile.exists()) {
                        String mimeType = UriPathUtils.getMimeType(file.getRealPath());

                        // Without a known MIME type, or with no app installed for it, no viewer is
                        // started.
                        if(mimeType == null) {
                            Toast.makeText(context, R.string.yinpan_offline_cannot_open, Toast.LENGTH_SHORT).show();
                        } else {
                            Intent intent = new Intent();

                            // Needed when context is not an Activity, since Android then requires
                            // a new task to start an activity.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setAction(Intent.ACTION_VIEW);

                            Uri uri = Uri.fromFile(theFile);

                            intent.setDataAndType(uri, mimeType);

                            try {
                                context.startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                Toast.makeText(context, R.string.yinpan_offline_cannot_open, Toast.LENGTH_SHORT).show();
                            }
                        }
                    } else {
                        // The file is gone from disk. Its position is read before removal so
                        // notifyItemRemoved gets the slot it occupied, and the shortened list is
                        // saved.
                        int index = files.indexOf(file);

                        files.remove(file);

                        UserPreferences.saveOfflineFiles(context, files);

                        OfflineFileAdapter.this.notifyItemRemoved(index);
                        Toast.makeText(context, context.getString(R.string.yinpan_offline_deleted), Toast.LENGTH_SHORT).show();

                    }
                }
            });
        }
    }
}
