/*
 * Lists bulletins in a RecyclerView on top of LoadMoreAdapter, which supplies the inflater and
 * context used here and calls createItemViewHolder, bindItem and getDataCount for the data rows.
 * Data arrives through setBulletins, which swaps the whole list, or through appendBulletins, which
 * adds to its end. Binding stores the bulletin in its holder. A tap on the row or on its picture
 * strip passes that bulletin to the BulletinListener, if one is set.
 */
package com.pelnolix.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelnolix.R;
import com.pelnolix.commonutils.imageloader.ImageLoaderHelper;
import com.pelnolix.commonutils.models.Bulletin;
import com.pelnolix.helpers.FormatUtils;

import java.util.ArrayList;
import java.util.List;

public class BulletinAdapter extends LoadMoreAdapter {

    private BulletinListener listener = null;
    /**
     * setBulletins replaces this reference with the caller's list, so later appends add to that
     * same list object.
     */
    private List<Bulletin> bulletins = new ArrayList<>();

    public BulletinAdapter(Context context) {
        super(context);
    }

    @Override
    public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int itemType) {
        return new BulletinHolder(inflater.inflate(R.layout.item_bbs, parent, false));
    }

    public void setListener(BulletinListener listener) {
        this.listener = listener;
    }

    public void appendBulletins(List<Bulletin> bulletins) {
        int count = this.bulletins.size();
        this.bulletins.addAll(bulletins);
        // count is read before addAll, so it is the index of the first new row: with 10 bulletins
        // shown and 5 appended, this notifies positions 10 to 14. The parameter shadows the field,
        // so bulletins.size() here is the number of new items.
        notifyItemRangeInserted(count, bulletins.size());
    }

    @Override
    public int getDataCount() {
        return this.bulletins.size();
    }

    public interface BulletinListener {
        void onBulletinClick(Bulletin bulletin);
    }

    public void setBulletins(List<Bulletin> bulletins) {
        this.bulletins = bulletins;
        notifyDataSetChanged();
    }

    @Override
    public void bindItem(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof BulletinHolder) {
            Bulletin bulletin = bulletins.get(position);
            ((BulletinHolder) holder).bulletin = bulletin;
            ((BulletinHolder) holder).contentView.setText(bulletin.title);
            ((BulletinHolder) holder).dateView.setText(FormatUtils.createMinuteFormat().format(bulletin.submittedTime));

            ((BulletinHolder) holder).photoLayout.removeAllViews();

            ((BulletinHolder) holder).nameView.setText(bulletin.creatorName);
            ImageLoader.getInstance().displayImage(bulletin.creatorPortrait, ((BulletinHolder) holder).iconView,
                    ImageLoaderHelper.displayOptions);

            List<String> pictures = bulletin.pictures;
            // The same dimension is used for both width and height below, which gives square
            // thumbnails.
            int imageWidth = (int) context.getResources().getDimension(R.dimen.good_item_image_height);
            int divider = (int) context.getResources().getDimension(R.dimen.bbs_item_picture_divider);

            if (pictures.size() == 0) {
                ((BulletinHolder) holder).photoLayout.setVisibility(View.GONE);
            } else {
                ((BulletinHolder) holder).photoLayout.setVisibility(View.VISIBLE);
            }

            for (int i = 0; i < pictures.size(); ++i) {
                ImageView imageView = new ImageView(context);

                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(imageWidth, imageWidth);
                // Only the second and later pictures get a left margin, so three pictures get two
                // gaps of divider pixels.
                if (i != 0) {
                    params.setMargins(divider, 0, 0, 0);
                }
                imageView.setLayoutParams(params);

                ((BulletinHolder) holder).photoLayout.addView(imageView);
                ImageLoader.getInstance().displayImage(pictures.get(i), imageView, ImageLoaderHelper.displayOptions);
            }
        }
    }

    public class BulletinHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView nameView;
        private TextView contentView;
        private TextView dateView;

        private LinearLayout photoLayout;
        private ImageView iconView;

        private Bulletin bulletin;

        public BulletinHolder(View itemView) {
            super(itemView);
            iconView = (ImageView) itemView.findViewById(R.id.iv_icon);
            nameView = (TextView) itemView.findViewById(R.id.tv_name);
            contentView = (TextView) itemView.findViewById(R.id.tv_content);
            dateView = (TextView) itemView.findViewById(R.id.tv_date);

            photoLayout = (LinearLayout) itemView.findViewById(R.id.ll_photo);

            // The scroll view that holds the pictures gets the same listener, so taps over the
            // picture strip also lead to onBulletinClick.
            itemView.setOnClickListener(this);
            itemView
                    .findViewById(R.id.horizontalScrollView)
                    .setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int id = v.getId();
            // Both click sources report the bulletin set by the latest bind; with no listener set,
            // the tap does nothing.
            if (v == this.itemView || id == R.id.horizontalScrollView) {
                if (listener != null) {
                    listener.onBulletinClick(bulletin);
                }
            }
        }
    }
}
