/*
 * A grid of chosen image paths that always ends with an "add picture" tile. Each cell is an
 * ImageView sized to a square share of the screen width. Path images are loaded through the shared
 * ImageLoader. A tap on the add tile is passed to an optional listener, and callers append paths
 * one at a time with addPath.
 */
package com.pelnolix.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelnolix.R;
import com.pelnolix.commonutils.imageloader.ImageLoaderHelper;

import java.util.ArrayList;
import java.util.List;

public class PhotoGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context = null;
    private int columns;
    /**
     * Screen width divided by columns, for example 1080 / 3 = 360 px. columns must be positive or
     * the constructor divides by zero.
     */
    private int itemHeight;

    public interface OnAddClickListener {
        public void onAddClick();
    }

    /**
     * Local image paths in display order; position i of the grid shows paths[i].
     */
    private List<String> paths;

    private  OnAddClickListener listener = null;

    public PhotoGridAdapter(Context context, int columns) {
        this.context = context;
        this.columns = columns;
        this.itemHeight = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth() / columns;
        paths = new ArrayList<>();
    }

    @Override
    public int getItemCount() {
        // One extra item for the "add picture" button
        return paths.size() + 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Only picture cells need binding; the add tile's image is set once when its holder is
        // created.
        if (getItemViewType(position) == 1) {
            final ImageViewHolder imageViewHolder = (ImageViewHolder)holder;
            ImageLoader.getInstance().displayImage(paths.get(position), imageViewHolder.imageView, ImageLoaderHelper.displayOptions);
        }
    }

    public void setOnAddClickListener(OnAddClickListener listener) {
        this.listener = listener;
    }

    public void addPath(String path) {
        paths.add(path);
        // The new path takes the add tile's old position, and the tile moves down one. For
        // example, with 2 paths the tile sits at position 2, and after a third path is added it
        // sits at position 3.
        notifyItemInserted(paths.size() - 1);
    }

    @Override
    public int getItemViewType(int position) {
        // The last position holds the add button (type 0), the rest are pictures (type 1)
        return position == paths.size() ? 0 : 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ImageView iv = new ImageView(context);
        RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(ViewGroup.LayoutParams
                .MATCH_PARENT, itemHeight);
        // A 10 px margin on every side keeps the cells apart.
        lp.setMargins(10,10,10,10);
        iv.setLayoutParams(lp);

        if (viewType == 0) {
            iv.setImageResource(R.mipmap.addpicture);
            AddViewHolder addViewHolder = new AddViewHolder(iv);
            return addViewHolder;
        } else {
            ImageViewHolder imageViewHolder = new ImageViewHolder(iv);
            return imageViewHolder;
        }
    }

    /**
     * Returns the adapter's own list, so changes a caller makes to it bypass the adapter's
     * notifications.
     */
    public List<String> getPaths() {
        return paths;
    }

    public class ImageViewHolder extends RecyclerView.ViewHolder {
        private ImageView imageView;

        public ImageViewHolder(View view) {
            super(view);
            imageView = (ImageView)view;
        }
    }

    public class AddViewHolder extends RecyclerView.ViewHolder {
        public AddViewHolder(View view) {
            super(view);
            // A tap does nothing until setOnAddClickListener has supplied a listener.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onAddClick();
                }
            });
        }
    }
}
