/*
 * Lists the user's files under a fixed upload header. The header is item type 0 at position 0, and
 * each file gets a type 1 row after it, so a file's list index is always its adapter position
 * minus one. Each row's look follows the file's page number: positive means ready with an add
 * button, zero means still processing with a spinner, and negative shows a failure or
 * not-supported message. syncPageNumbers moves processing rows to their new state from a fresh
 * list. A header tap starts the system file picker for a logged-in user, and a row's add button
 * reports its file to the listener.
 */
package com.pelnolix.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnolix.R;
import com.pelnolix.commonutils.models.File;
import com.pelnolix.commonutils.models.UserId;
import com.pelnolix.commonutils.storage.UserPreferences;
import com.pelnolix.helpers.FormatUtils;
import com.pelnolix.helpers.UriPathUtils;
import com.pelnolix.wxapi.WXEntryActivity;

import java.util.ArrayList;
import java.util.List;

public class YinPanAdapter extends LoadMoreAdapter<RecyclerView.ViewHolder> {

    private List<File> files;

    private UserId userId;
    public interface FileActionListener {
        void onFileAction(View view, File file);
    }

    /**
     * Null until setListener is called; until then, add taps are ignored.
     */
    private FileActionListener listener = null;


    public YinPanAdapter(Context context) {
        super(context);
        files = new ArrayList<>();
        userId = UserPreferences.getObject(context, UserId.class);
    }

    @Override
    public RecyclerView.ViewHolder createItemViewHolder(ViewGroup viewGroup, int viewType) {
        // View type 0 is the header from getItemType; every other type gets a file row.
        return viewType == 0 ? new UploadHeaderHolder(inflater.inflate(R.layout.item_print_select_yinpan_header,
                viewGroup, false)) : new FileHolder(inflater.inflate(R.layout.item_print_select_yinpan,
                viewGroup, false));
    }

    public void setListener(FileActionListener listener) {
        this.listener = listener;
    }

    public void addFile(File file) {
        // The new file goes to index 0, which is adapter position 1, just below the header.
        files.add(0, file);
        notifyItemInserted(1);
    }

    public void setFiles(List<File> files) {
        this.files.clear();
        // Copies into the adapter's own list rather than keeping the caller's.
        this.files.addAll(files);
        notifyDataSetChanged();
    }

    @Override
    public int getDataCount() {
        // Counts the header, so an empty file list still gives one row.
        return files.size() + 1;
    }

    public void appendFiles(List<File> files) {
        final int oldSize = this.files.size();
        this.files.addAll(files);
        // With the header, new rows start at oldSize + 1. With 3 files and 2 new ones, this calls
        // notifyItemRangeInserted(4, 2).
        notifyItemRangeInserted(oldSize + 1, files.size());
    }

    @Override
    public void bindItem(RecyclerView.ViewHolder viewHolder, int i) {
        // Only file rows are bound; the header has nothing to fill.
        if (getItemViewType(i) == 1) {
            FileHolder holder = (FileHolder)viewHolder;
            // For example, adapter position 3 maps to files index 2.
            i -= 1;
            File file = files.get(i);
            holder.nameView.setText(file.getFileName());
            holder.dateView.setText(FormatUtils.createDateTimeFormat().format(file.getOwnedTime()));
            holder.file = files.get(i);
            // Only a ready file with a positive page count shows its date and the add button.
            if (file.getPageNumber() > 0) {
                holder.addButton.setVisibility(View.VISIBLE);
                holder.progressBar.setVisibility(View.GONE);
                holder.dateView.setVisibility(View.VISIBLE);
                holder.notSupportView.setVisibility(View.GONE);
                holder.processingView.setVisibility(View.GONE);
            } else if (file.getPageNumber() == 0) {
                holder.addButton.setVisibility(View.GONE);
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.dateView.setVisibility(View.GONE);
                holder.notSupportView.setVisibility(View.GONE);
                holder.processingView.setVisibility(View.VISIBLE);
            } else {
                holder.addButton.setVisibility(View.GONE);
                holder.progressBar.setVisibility(View.GONE);
                holder.dateView.setVisibility(View.GONE);
                holder.notSupportView.setVisibility(View.VISIBLE);
                holder.processingView.setVisibility(View.GONE);
                // Codes -4 to -2 pick their own messages; -1 and every other negative code show
                // the not-supported-now text.
                switch (file.getPageNumber()) {
                    case -4:
                        holder.notSupportView.setText(R.string.yinpan_file_upload_fail);
                        break;
                    case -3:
                        // A null type shows as nothing, rather than the text "null" that string
                        // concatenation would give.
                        String fileType = file.getFileType() == null ? "" : file.getFileType();
                        holder.notSupportView.setText(context.getString(R.string.yinpan_not_support_format1) + fileType
                                + context.getString(R.string.yinpan_not_support_format2));
                        break;
                    case -2:
                        holder.notSupportView.setText(R.string.yinpan_file_have_been_encrypt);
                        break;
                    case -1:
                        holder.notSupportView.setText(R.string.yinpan_not_support_now);
                        break;
                    default:
                        holder.notSupportView.setText(R.string.yinpan_not_support_now);
                }
            }
            // The icon is set from the file type in every state.
            UriPathUtils.setFileIcon(file.getFileType(), holder.iconView);
        }
    }

    @Override
    public int getItemType(int position) {
        return position == 0 ? 0 : 1;
    }

    /**
     * Only entries still at page number 0 are updated, taking the value from the first incoming
     * file with the same user file id and a different page number. The redraw is at i + 1 to allow
     * for the header: a processing file at index 2 that now has 12 pages updates row 3. Entries
     * missing from the given list stay as they are.
     */
    public void syncPageNumbers(List<File> files) {
        for (int i = 0; i < this.files.size(); i++) {
            File old = this.files.get(i);
            if (old.getPageNumber() == 0) {
                for (File file : files) {
                    if (old.getInspaceUserFileId() == file.getInspaceUserFileId()
                            && old.getPageNumber() != file.getPageNumber()) {
                        old.setPageNumber(file.getPageNumber());
                        notifyItemChanged(i + 1);
                        break;
                    }
                }
            }
        }
    }

    public class UploadHeaderHolder extends RecyclerView.ViewHolder {
        public UploadHeaderHolder(View view) {
            super(view);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Checked against the login_userid string resource. Logged-in users get a
                    // picker for any openable file. The result comes back to the host activity
                    // with request code 100, so context must be an Activity. The user is read
                    // again on each tap, so logging in meanwhile counts.
                    userId = UserPreferences.getObject(context, UserId.class);
                    if(!userId.userId.equals(context.getString(R.string.login_userid))){
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        intent.setType("*/*");
                        ((Activity) context).startActivityForResult(intent, 100);
                    }else {
                        Toast.makeText(context, context.getString(R.string.login_prompt), Toast.LENGTH_SHORT).show();
                        Intent i = new Intent(context, WXEntryActivity.class);
                        context.startActivity(i);
                    }

                }
            });


        }
    }

    public class FileHolder extends RecyclerView.ViewHolder {
        private ImageView iconView;
        private TextView nameView;
        private TextView dateView;
        private Button addButton;
        private TextView notSupportView;
        private TextView processingView;
        /**
         * The file this row was last bound to, passed on when its add button is tapped.
         */
        private File file;
        private ProgressBar progressBar;

        public FileHolder(View view) {
            super(view);
            iconView = (ImageView)view.findViewById(R.id.iv_icon);
            nameView = (TextView)view.findViewById(R.id.tv_name);
            dateView = (TextView)view.findViewById(R.id.tv_date);
            addButton = (Button)view.findViewById(R.id.btn_add);
            notSupportView = (TextView)view.findViewById(R.id.tv_not_support);
            processingView = (TextView)view.findViewById(R.id.tv_processing);
            progressBar = (ProgressBar)view.findViewById(R.id.progressBar);

            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onFileAction(view, file);
                    }
                }
            });
        }
    }
}
