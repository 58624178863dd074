/*
 * Shows a grid whose first cell is a camera button and whose other cells are device photos, each
 * with a checkbox. Grid position p above 0 maps to picture index p - 1. Thumbnails load off the
 * main thread through RxJava and are delivered on the main thread. Each holder keeps its
 * subscription, so a recycled cell drops its older load. Selection is a list of flags parallel to
 * the pictures: the checkbox listener writes it and getSelectedPictures reads it. The listener is
 * told about camera taps and about the new selection count, and setPictures must be called before
 * any photo cell is bound.
 */
package com.pelnolix.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.pelnolix.R;
import com.pelnolix.helpers.UriPathUtils.ImageItem;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 图片选择适配器
 */
public class PhotoPickerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * 拍照 Holder
     */
    public class CameraViewHolder extends RecyclerView.ViewHolder {
        public CameraViewHolder(View itemView) {
            super(itemView);

            ImageView imageView = (ImageView) itemView;
            imageView.setImageResource(R.mipmap.camera);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 拍照事件
                    if (listener != null) {
                        listener.onCameraClick();
                    }
                }
            });
        }
    }

    /**
     * 相片 Holder
     */
    public class PhotoViewHolder extends RecyclerView.ViewHolder {

        private ImageView thumbnail;
        private CheckBox checkBox;
        private ImageItem picture;
        private io.reactivex.disposables.Disposable disposable;

        public PhotoViewHolder(View itemView) {
            super(itemView);

            thumbnail = (ImageView) itemView.findViewById(R.id.iv_icon);
            checkBox = (CheckBox) itemView.findViewById(R.id.cb_selected);
            // This listener also fires when binding calls setChecked. picture is assigned before
            // that call, so the flag it writes is the one just read for the same picture. indexOf
            // locates the picture by equals and returns the first match.
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    int position = pictures.indexOf(picture);
                    selected.set(position, isChecked);
                }
            });
            // onCheckedChanged has already stored the new state when this runs, so the count
            // includes this click. With maxSelection 3 and a fourth box checked, the count is 4:
            // the box is toggled back, which clears its flag again, and a toast is shown.
            // maxSelection is 0 until setMaxSelection is called.
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 判断是否超出数量限制
                    int selectedCount = getSelectedPictures().size();
                    if (selectedCount > maxSelection) {
                        checkBox.setChecked(!checkBox.isChecked());
                        Toast.makeText(context, R.string.select_mult_picture_picture_exceed_limit, Toast.LENGTH_SHORT).show();
                    } else {
                        // 选择改变事件
                        if (listener != null) {
                            listener.onSelectionChanged(selectedCount);
                        }
                    }
                }
            });
        }
    }

    public interface PhotoPickerListener {
        void onCameraClick();   // 点击拍照事件
        void onSelectionChanged(int selection);   // 选中项改变事件
    }

    private Context context;
    private List<ImageItem> pictures = null;
    private List<Boolean> selected = null;
    private int columns;
    private int itemSize;
    private int maxSelection;

    public PhotoPickerListener listener = null;

    public PhotoPickerAdapter(Context context, int columns) {
        this.context = context;
        this.columns = columns;

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int screenWidth = wm.getDefaultDisplay().getWidth();
        // Cell height is the screen width split evenly across the columns, for example 1080 / 4 =
        // 270 pixels.
        itemSize = screenWidth / columns;
    }

    public int getItemCount() {
        // With no pictures set, the grid still has the camera cell, so the count is 1.
        int itemCount = (pictures != null ? pictures.size() : 0) + 1;
        return itemCount;    // 增加一个拍照显示
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? 0 : 1;
    }

    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Position 0 is the camera cell, whose image and click handling are fixed in its holder's
        // constructor, so there is nothing to bind.
        if (getItemViewType(position) != 1) {  // 如果第一项的 cell，则直接返回
            return;
        }

        final PhotoViewHolder photoHolder = (PhotoViewHolder) holder;

        // 先释放先前的订阅
        if (photoHolder.disposable != null) {
            // Without this, a thumbnail still loading for the picture this holder showed before
            // could arrive later and overwrite the new one.
            photoHolder.disposable.dispose();
        }

        photoHolder.picture = pictures.get(position - 1); // 减1是因为第一个显示拍照的 cell
        // The loading image fills the cell until the thumbnail arrives. If the load fails, onError
        // does nothing and the loading image stays.
        photoHolder.thumbnail.setImageResource(R.mipmap.loading);
        photoHolder.checkBox.setChecked(selected.get(position - 1));  // 减1是因为第一个显示拍照的 cell

        photoHolder.disposable = Observable.create(new io.reactivex.ObservableOnSubscribe<Bitmap>() {
            @Override
            public void subscribe(ObservableEmitter<Bitmap> emitter) throws Exception {
                int sourceID = pictures.get(position - 1).imageId; // 减1是因为第一个显示拍照的 cell
                // Reads the micro thumbnail for the picture's image id through the content
                // resolver, a blocking query. That is why the chain subscribes on the io scheduler
                // and delivers on the main thread.
                Bitmap bitmap = MediaStore.Images.Thumbnails.getThumbnail(context.getApplicationContext().getContentResolver(), sourceID, MediaStore.Images.Thumbnails.MICRO_KIND, null);
                emitter.onNext(bitmap);
                emitter.onComplete();
            }
        })
        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
        .subscribeWith(new io.reactivex.observers.DisposableObserver<Bitmap>() {
            @Override
            public void onNext(Bitmap value) {
                photoHolder.thumbnail.setImageBitmap(value);
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

            }
        });

    }

    public void setListener(PhotoPickerListener listener) {
        this.listener = listener;
    }

    public void setPictures(List<ImageItem> pictures) {
        this.pictures = pictures;
        // Builds a list of nulls as long as the pictures and fills it with false, so every picture
        // starts unselected and the flags line up with the pictures index by index.
        selected = new ArrayList<Boolean>(Arrays.asList(new Boolean[pictures.size()]));
        Collections.fill(selected, Boolean.FALSE);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;

        if (viewType == 1) {
            View itemView = LayoutInflater.from(context).inflate(R.layout.item_mult_photo, parent, false);
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemSize);
            itemView.setLayoutParams(layoutParams);
            itemView.setPadding(1, 1, 1, 1);

            viewHolder = new PhotoViewHolder(itemView);
        } else {
            ImageView itemView = new ImageView(context);
            RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemSize);
            itemView.setLayoutParams(layoutParams);
            itemView.setPadding(1, 1, 1, 1);

            viewHolder = new CameraViewHolder(itemView);
        }

        return viewHolder;
    }

    /**
     * 获取选中的相片
     */
    public List<ImageItem> getSelectedPictures() {
        List<ImageItem> picturesSelected = new ArrayList<ImageItem>();
        // Walks the flags in order, so selected pictures come back in list order, not in the order
        // they were checked.
        for (int i = 0; i < selected.size(); ++i) {
            if (selected.get(i)) {
                picturesSelected.add(pictures.get(i));
            }
        }
        return picturesSelected;
    }

    /**
     * 设置最大可选择相片数量
     */
    public void setMaxSelection(int maxValue) {
        this.maxSelection = maxValue;
    }
}
