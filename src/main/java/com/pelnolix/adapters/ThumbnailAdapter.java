/*
 * A grid for picking photos: position 0 is a camera tile, and each later position shows a micro
 * thumbnail from MediaStore for an image in the list. Thumbnails load on an IO thread while a
 * placeholder shows, and each holder keeps its load's Disposable so a recycled cell cancels its
 * old load first. Taps on the camera tile or on a photo are passed to an optional listener, with
 * the photo's path.
 */
package com.pelnolix.adapters;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.pelnolix.R;
import com.pelnolix.helpers.UriPathUtils;

import io.reactivex.observers.DisposableObserver;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.util.ArrayList;

public class ThumbnailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context = null;
    private int columns;
    /**
     * Screen width divided by columns, so each tile is roughly square; columns must be positive or
     * the constructor divides by zero.
     */
    private int itemHeight;
    private PhotoActionListener listener = null;

    /**
     * Null until setPhotos is called; getItemCount then reports only the camera tile.
     */
    private ArrayList<UriPathUtils.ImageItem> photos;

    public ThumbnailAdapter(Context context, int columns) {
        this.context = context;
        this.columns = columns;
        this.itemHeight = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth() / columns;
    }

    @Override
    public int getItemCount() {
        // The first item is always the camera button
        return photos == null ? 1:photos.size() + 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (getItemViewType(position) != 0) {
            final PhotoViewHolder photoViewHolder = (PhotoViewHolder)holder;

            // Cancel a thumbnail load still running for a recycled holder
            if (photoViewHolder.disposable != null) {
                photoViewHolder.disposable.dispose();
            }

            // The camera tile shifts the data by one. For example, position 3 shows photos[2].
            photoViewHolder.path = photos.get(position - 1).path;
            // The placeholder shows until the thumbnail arrives, so a recycled cell never flashes
            // its old image.
            photoViewHolder.imageView.setImageResource(R.mipmap.loading);
            photoViewHolder.disposable =  Observable.create(new ObservableOnSubscribe<Bitmap>() {
                @Override
                public void subscribe(ObservableEmitter<Bitmap> emitter) throws Exception {
                    int imageId = photos.get(position - 1).imageId;
                    ContentResolver cr = context.getApplicationContext().getContentResolver();
                    // Looks up the small MediaStore thumbnail by image id on the IO thread,
                    // because the call may block.
                    Bitmap bitmap = MediaStore.Images.Thumbnails.getThumbnail(cr, imageId, MediaStore.Images.Thumbnails.MICRO_KIND, null);
                    emitter.onNext(bitmap);
                    emitter.onComplete();
                }
            })
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribeWith(new DisposableObserver<Bitmap>() {
                        @Override
                        public void onNext(Bitmap value) {
                            // Runs on the main thread because of observeOn, so setting the bitmap
                            // here is allowed.
                            photoViewHolder.imageView.setImageBitmap(value);
                        }

                        @Override
                        public void onError(Throwable e) {

                        }

                        @Override
                        public void onComplete() {

                        }
                    });
        }
    }

    public void setPhotoActionListener(PhotoActionListener listener) {
        this.listener = listener;
    }

    public void setPhotos(ArrayList<UriPathUtils.ImageItem> photos) {
        // Replaces the whole list and redraws everything; no finer-grained notification is sent.
        this.photos = photos;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0)
            return 0;
        else
            return 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_photo, parent, false);
            // Both tile types use the same item_photo layout at full cell width and the computed
            // height; only the holder class differs.
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeight));
            view.setPadding(1, 1, 1, 1);

            CameraViewHolder holder = new CameraViewHolder(view);
            return holder;
        } else {
            View view = LayoutInflater.from(context).inflate(R.layout.item_photo, parent, false);
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeight));
            view.setPadding(1, 1, 1, 1);

            PhotoViewHolder holder = new PhotoViewHolder(view);
            return holder;
        }
    }

    public interface PhotoActionListener {
        void onCameraClick();
        void onPhotoClick(String path);
    }

    public class PhotoViewHolder extends RecyclerView.ViewHolder {
        private ImageView imageView;
        /**
         * Set on every bind, so the click listener reports the photo currently shown in this cell.
         */
        private String path;
        /**
         * The pending thumbnail load for this cell; it is disposed on the next bind so a late
         * result cannot overwrite a newer photo.
         */
        private io.reactivex.disposables.Disposable disposable;

        public PhotoViewHolder(View view) {
            super(view);
            imageView = (ImageView)view.findViewById(R.id.iv_icon);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onPhotoClick(path);
                }
            });
        }
    }

    public class CameraViewHolder extends RecyclerView.ViewHolder {
        private ImageView imageView;

        public CameraViewHolder(View view) {
            super(view);
            imageView = (ImageView)view.findViewById(R.id.iv_icon);
            // The camera icon and its background are set once here, because camera tiles are never
            // bound with data.
            imageView.setImageResource(R.mipmap.camera);
            imageView.setBackgroundResource(R.color.camera_background);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onCameraClick();
                }
            });
        }
    }
}
