/*
 * Drives the paged main file list. Each row shows a file's name, owned time, size, icon and check
 * box, plus a state panel picked from the file's page number, and has tap targets for rename,
 * download, delete, print and opening the file. files and selected are parallel lists that
 * replaceFiles, appendFiles, removeFiles, insertSorted and clearSelection keep equal in length.
 * Each row sits in a WenKuViewPager, and the field viewPager records the one row paged away from
 * page 0; resetPagerState springs that row back, and paging is blocked while any box is ticked.
 * FileApi calls run on an io thread and deliver results on the main thread, and downloads are
 * handed to DownloadService as JSON.
 */
package com.pelnolix.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnolix.R;
import com.pelnolix.commonutils.internetrequest.BaseRequest;
import com.pelnolix.commonutils.internetrequest.api.DownloadApi;
import com.pelnolix.commonutils.internetrequest.api.FileApi;
import com.pelnolix.commonutils.models.File;
import com.pelnolix.commonutils.models.UserId;
import com.pelnolix.commonutils.storage.UserPreferences;
import com.pelnolix.fragments.RenameFileDialogFragment;
import com.pelnolix.helpers.ErrorHandler;
import com.pelnolix.helpers.FormatUtils;
import com.pelnolix.helpers.UriPathUtils;
import com.pelnolix.listeners.FileListener;
import com.pelnolix.services.DownloadService;
import com.pelnolix.views.WenKuViewPager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class YinPanFileAdapter extends LoadMoreAdapter<RecyclerView.ViewHolder> implements RenameFileDialogFragment.OnRenameListener {
    private Context context;
    private LayoutInflater inflater;

    /**
     * Read once from UserPreferences in the constructor. Its userId and token go into every
     * FileApi call, and the userId "guest" skips downloads.
     */
    private UserId userId;

    // Data
    private List<File> files = null;
    /**
     * One flag per file at the same index; every method that adds or removes files changes
     * selected at the same positions.
     */
    private List<Boolean> selected = null;
    private FileListener listener = null;

    // WenKuViewPager
    private ViewPager viewPager = null;

    // Sorting
    private String sortOrder;

    // Network
    private FileApi fileApi = null;
    private DownloadApi downloadApi = null;

    /**
     * Row holder that also serves as its own pager's TouchGuard and as the click handler for the
     * action views and the main content area.
     */
    private class FileViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, WenKuViewPager.TouchGuard {

        private WenKuViewPager viewPager;

        private ImageView icon;

        private TextView nameView;
        private TextView timeView;
        private TextView sizeView;

        private LinearLayout normalLayout;
        private LinearLayout processingLayout;
        private LinearLayout notSupportLayout;

        private TextView notSupportView;

        private CheckBox checkBox;

        private File file;

        public FileViewHolder(View view) {
            super(view);

            viewPager = (WenKuViewPager) view.findViewById(R.id.viewPager);
            viewPager.setAdapter(new ContentPagerAdapter());
            viewPager.setViewPagerListener(this);
            // Keeps at most one row paged open. Leaving page 0 first springs back the row recorded
            // before and then records this one; returning to page 0 clears the record.
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }

                @Override
                public void onPageSelected(int position) {
                    if(position == 0) {
                        YinPanFileAdapter.this.viewPager = null;
                    } else {
                        // Reset paged file
                        resetPagerState();
                        YinPanFileAdapter.this.viewPager = viewPager;
                    }
                }
            });

            icon = (ImageView) view.findViewById(R.id.iv_icon);

            nameView = (TextView) view.findViewById(R.id.tv_name);
            timeView = (TextView) view.findViewById(R.id.tv_time);
            sizeView = (TextView) view.findViewById(R.id.tv_size);

            notSupportView = (TextView) view.findViewById(R.id.tv_not_support);

            normalLayout = (LinearLayout) view.findViewById(R.id.ll_normal);
            notSupportLayout = (LinearLayout) view.findViewById(R.id.ll_not_support);
            processingLayout = (LinearLayout) view.findViewById(R.id.ll_processing);

            checkBox = (CheckBox) view.findViewById(R.id.cb_selected);

            // Writes the flag at the index of the holder's file, which bindItem sets before
            // setChecked, and then closes any open row.
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    int position = files.indexOf(file);
                    selected.set(position, isChecked);

                    resetPagerState();
                }
            });

            view.findViewById(R.id.ll_rename).setOnClickListener(this);
            view.findViewById(R.id.ll_download).setOnClickListener(this);
            view.findViewById(R.id.ll_delete).setOnClickListener(this);
            view.findViewById(R.id.ll_print).setOnClickListener(this);

            view.findViewById(R.id.primaryContentView).setOnClickListener(this);
        }

        /**
         * Paging a row is allowed only while no file is ticked. Each touch check builds a new
         * selection list.
         */
        @Override
        public boolean allowTouch() {
            return getSelectedFiles().size() == 0;
        }

        @Override
        public void onClick(View view) {
            int resId = view.getId();

            if(resId == R.id.ll_rename) {
                showRenameDialog(file);
                resetPagerState();
            } else if(resId == R.id.ll_download) {
                downloadFile(file, true);
                resetPagerState();
            } else if(resId == R.id.ll_delete) {
                delete();
                resetPagerState();
            } else if(resId == R.id.ll_print) {
                print();
                resetPagerState();
            } else if(resId == R.id.primaryContentView) {
                // Opening the file leaves any open row as it is, unlike the action buttons.
                openFile(file);
            }
        }

        public void print() {
            if(listener != null) {
                listener.onFileSelected(file);
            }
        }

        public void delete() {
            // The listener is called without a null check, so setListener must have been called
            // before a delete tap.
            listener.onFileRemoved(file);
        }
    }

    public YinPanFileAdapter(Context context) {
        super(context);
        this.context = context;
        inflater = LayoutInflater.from(context);
        files = new ArrayList<>();
        selected = new ArrayList<>();

        userId = UserPreferences.getObject(context, UserId.class);

        fileApi = BaseRequest.retrofit.create(FileApi.class);

        // "-ownedTime" keeps larger owned times first, as insertSorted's comparisons show.
        sortOrder = "-ownedTime";
    }

    @Override
    public int getDataCount() {
        return files.size();
    }

    /**
     * Every data row uses view type 1, the case that bindItem fills in; for type 0, bindItem does
     * nothing.
     */
    @Override
    public int getItemType(int position) {
        return 1;
    }

    /**
     * Linear search by getInspaceUserFileId. It returns 0 when the id is absent, so updatePreviews
     * then sees no change for a file that is still at 0.
     */
    private int findPageNumber(List<File> dataSet, int id) {
        int result = 0;

        for(File f : dataSet) {
            if(f.getInspaceUserFileId() == id) {
                result = f.getPageNumber();
                break;
            }
        }

        return result;
    }

    public void setListener(FileListener l) {
        listener = l;
    }

    @Override
    public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        return new FileViewHolder(inflater.inflate(R.layout.item_yin_pan, parent, false));
    }

    @Override
    public void bindItem(RecyclerView.ViewHolder holder, int position) {
        int viewType = getItemViewType(position);

        switch(viewType) {
            case 0:
                break;
            case 1:
                FileViewHolder vh = (FileViewHolder) holder;
                File file = files.get(position);
                vh.file = file;
                vh.nameView.setText(file.getFileName());
                vh.timeView.setText(FormatUtils.createDateTimeFormat().format(file.getOwnedTime()));
                vh.sizeView.setText(file.getSizeInByte() / 1024L + "KB");
                UriPathUtils.setFileIcon(file.getFileType(), vh.icon);

                vh.checkBox.setChecked(selected.get(position).booleanValue());

                // The page number picks the panel: a negative value shows a not-supported message
                // chosen by its exact value, 0 shows the processing panel, and a positive value
                // shows the normal panel. For example, -3 with file type "docx" puts "docx"
                // between the two format strings, a null type leaves that gap empty, and an
                // unlisted negative such as -5 gets the -1 message.
                if(file.getPageNumber() < 0) {
                    vh.normalLayout.setVisibility(View.GONE);
                    vh.processingLayout.setVisibility(View.GONE);
                    vh.notSupportLayout.setVisibility(View.VISIBLE);

                    switch(file.getPageNumber()) {
                        case -1:
                            vh.notSupportView.setText(R.string.yinpan_not_support_now);
                            break;
                        case -2:
                            vh.notSupportView.setText(R.string.yinpan_file_have_been_encrypt);
                            break;
                        case -3:
                            vh.notSupportView.setText(context.getString(R.string.yinpan_not_support_format1) +
                                    (file.getFileType() == null ? "" : file.getFileType()) +
                                    context.getString(R.string.yinpan_not_support_format2));
                            break;
                        case -4:
                            vh.notSupportView.setText(R.string.yinpan_file_upload_fail);
                            break;
                        default:
                            vh.notSupportView.setText(R.string.yinpan_not_support_now);
                            break;
                    }
                } else if(file.getPageNumber() == 0) {
                    vh.normalLayout.setVisibility(View.GONE);
                    vh.processingLayout.setVisibility(View.VISIBLE);
                    vh.notSupportLayout.setVisibility(View.GONE);
                } else {
                    vh.normalLayout.setVisibility(View.VISIBLE);
                    vh.processingLayout.setVisibility(View.GONE);
                    vh.notSupportLayout.setVisibility(View.GONE);
                }
                break;
        }
    }

    /**
     * Branches on the page number. -1 shows a cannot-preview toast. 0 shows a still-creating toast
     * and asks the server for the file again, storing the returned page number on this same File
     * object so later taps and binds see it. Any other value, including other negatives, starts
     * DownloadService with action 2 unless the user is "guest". onError does nothing.
     */
    public void openFile(final File file) {
        if(file.getPageNumber() == -1) {
            Toast.makeText(context, R.string.error_cant_preview, Toast.LENGTH_SHORT).show();
        } else if(file.getPageNumber() == 0) {
            Toast.makeText(context, R.string.error_creating_preview, Toast.LENGTH_SHORT).show();
            fileApi.getFile(userId.userId, file.getInspaceUserFileId(), userId.token)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new io.reactivex.observers.DisposableObserver<File>() {
                        @Override
                        public void onNext(File updated) {
                            file.setPageNumber(updated.getPageNumber());
                        }

                        @Override
                        public void onComplete() {

                        }

                        @Override
                        public void onError(Throwable e) {

                        }
                    });
        } else {
            if(downloadApi == null) {
                downloadApi = BaseRequest.retrofit.create(DownloadApi.class);
            }
            if(!userId.userId.equals("guest")) {
                Intent intent = new Intent(context, DownloadService.class);
                intent.putExtra("SERVICE_ACTION", 2);
                intent.putExtra("DATA", BaseRequest.gson.toJson(file));
                context.startService(intent);
            }
        }
    }

    /**
     * Springs the recorded row back to page 0 with animation and forgets it; when no row is
     * recorded, it only clears the field.
     */
    public void resetPagerState() {
        if(viewPager != null) {
            // Spring back to normal
            viewPager.setCurrentItem(0, true);
        }
        viewPager = null;
    }

    // Other Methods
    public List<File> getSelectedFiles() {
        List<File> result = new ArrayList<>();

        for(int i = 0; i < files.size(); i++) {
            if(selected.get(i).booleanValue()) {
                result.add(files.get(i));
            }
        }

        return result;
    }

    public String getSortOrder() {
        return sortOrder;
    }

    /**
     * Cycles the name order. Either time order goes to "-fileName", "fileName" goes to
     * "-fileName", and "-fileName" goes to "fileName". Returns the new value.
     */
    public String toggleNameSort() {
        if(sortOrder.equals("ownedTime") || sortOrder.equals("-ownedTime")) {
            sortOrder = "-fileName";
        } else if(sortOrder.equals("fileName")) {
            sortOrder = "-fileName";
        } else {
            sortOrder = "fileName";
        }

        return sortOrder;
    }

    /**
     * Mirror of toggleNameSort for owned time: either name order goes to "-ownedTime", and the two
     * time orders swap on each call.
     */
    public String toggleTimeSort() {
        if(sortOrder.equals("fileName") || sortOrder.equals("-fileName")) {
            sortOrder = "-ownedTime";
        } else if(sortOrder.equals("ownedTime")) {
            sortOrder = "-ownedTime";
        } else {
            sortOrder = "ownedTime";
        }

        return sortOrder;
    }

    /**
     * Unticks every row by rebuilding selected as FALSE flags for the current file count; files is
     * left untouched.
     */
    public void clearSelection() {
        selected.clear();

        List<Boolean> newSelected = Arrays.asList(new Boolean[files.size()]);
        Collections.fill(newSelected, Boolean.FALSE);
        selected.addAll(newSelected);

        notifyDataSetChanged();
    }

    // File-related
    public void downloadFile(File file, boolean downloadOnly) {
        if(downloadApi == null) {
            downloadApi = BaseRequest.retrofit.create(DownloadApi.class);
        }
        if(!userId.userId.equals("guest")) {
            Intent intent = new Intent(context, DownloadService.class);
            // Action 1 when downloadOnly is set and 2 otherwise, the same code that openFile uses.
            // The File travels as gson JSON under "DATA".
            intent.putExtra("SERVICE_ACTION", downloadOnly ? 1 : 2);
            intent.putExtra("DATA", BaseRequest.gson.toJson(file));
            context.startService(intent);
        }

    }

    /**
     * context must be an AppCompatActivity for the cast. The dialog reports back through onRename
     * because the adapter passes itself.
     */
    public void showRenameDialog(File f) {
        RenameFileDialogFragment dialog = new RenameFileDialogFragment();
        dialog.configure(f, this);
        dialog.show(((AppCompatActivity) context).getSupportFragmentManager(), "rename");
    }

    /**
     * Walks files and selected with two iterators in step, so each removal also drops the matching
     * flag. A file goes if any entry in dataSet has the same getInspaceUserFileId; every pair is
     * compared, so the cost is files times dataSet.
     */
    public void removeFiles(List<File> dataSet) {
        Iterator<File> fileIterator = files.iterator();
        Iterator<Boolean> selectedIterator = selected.iterator();

        while(fileIterator.hasNext()) {
            File f = fileIterator.next();
            selectedIterator.next();

            boolean toBeRemoved = false;

            for(File file : dataSet) {
                if(file.getInspaceUserFileId() == f.getInspaceUserFileId()) {
                    toBeRemoved = true;
                    break;
                }
            }

            if(toBeRemoved) {
                fileIterator.remove();
                selectedIterator.remove();
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Closes any open row before the rows change, then copies dataSet and resets every flag to
     * FALSE.
     */
    public void replaceFiles(List<File> dataSet) {
        resetPagerState();

        files.clear();
        files.addAll(dataSet);

        selected.clear();
        List<Boolean> newSelected = Arrays.asList(new Boolean[dataSet.size()]);
        Collections.fill(newSelected, Boolean.FALSE);
        selected.addAll(newSelected);

        notifyDataSetChanged();
    }

    /**
     * New rows land after the existing ones with FALSE flags, and only that range is announced.
     * For example, 20 files plus 5 new gives an insert of 5 at position 20.
     */
    public void appendFiles(List<File> dataSet) {
        resetPagerState();

        int origLength = files.size();

        files.addAll(dataSet);

        List<Boolean> newSelected = Arrays.asList(new Boolean[dataSet.size()]);
        Collections.fill(newSelected, Boolean.FALSE);
        selected.addAll(newSelected);

        notifyItemRangeInserted(origLength, dataSet.size());
    }

    /**
     * Only files still at page number 0 are checked. A file found in dataSet takes its new page
     * number and its row is redrawn, while a file missing from dataSet keeps 0 and is not redrawn.
     */
    public void updatePreviews(List<File> dataSet) {
        for(int i = 0; i < files.size(); i++) {
            File file = files.get(i);
            if(file.getPageNumber() == 0) {
                int pn = findPageNumber(dataSet, file.getInspaceUserFileId());
                if(file.getPageNumber() != pn) {
                    file.setPageNumber(pn);
                    notifyItemChanged(i);
                }
            }
        }
    }

    /**
     * Places file at the first row it should precede under sortOrder. Ascending orders stop at the
     * first greater entry, so equal entries stay ahead of the new file; descending orders stop at
     * the first entry that is less or equal, so the new file goes ahead of equals. For example,
     * under "-ownedTime" with times 5, 3, 1, a time of 4 stops at index 1. An unknown sortOrder
     * never stops, which gives the end.
     */
    public void insertSorted(File file) {
        int position = 0;

        for(position = 0; position < files.size(); position++) {
            File f = files.get(position);

            if(sortOrder.equals("fileName") && f.getFileName().compareTo(file.getFileName()) > 0) {
                break;
            }
            if(sortOrder.equals("-fileName") && f.getFileName().compareTo(file.getFileName()) <= 0) {
                break;
            }
            if(sortOrder.equals("ownedTime") && f.getOwnedTime().compareTo(file.getOwnedTime()) > 0) {
                break;
            }
            if(sortOrder.equals("-ownedTime") && f.getOwnedTime().compareTo(file.getOwnedTime()) <= 0) {
                break;
            }
        }
        // A file that would go after the last row is added only while fewer than 10 rows are
        // loaded; otherwise it is not inserted at all.
        if(position < files.size() || position == files.size() && files.size() < 10) {
            files.add(position, file);
            selected.add(position, Boolean.FALSE);
            notifyItemInserted(position);
        }
    }

    // Rename callback
    @Override
    public void onRename(final String newName, final File file) {
        // The local name changes only in onComplete, after the server call ends without error, and
        // the row is found again by indexOf at that time. Failures go to ErrorHandler and leave
        // the name as it was.
        fileApi.renameFile(userId.userId, file.getInspaceUserFileId(), userId.token, newName)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.observers.DisposableObserver<String>() {
                    @Override
                    public void onNext(String s) {

                    }

                    @Override
                    public void onComplete() {
                        file.setFileName(newName);
                        int index = files.indexOf(file);
                        YinPanFileAdapter.this.notifyItemChanged(index);
                    }

                    @Override
                    public void onError(Throwable e) {
                        ErrorHandler.handle(context, e);
                    }
                });
    }
}
