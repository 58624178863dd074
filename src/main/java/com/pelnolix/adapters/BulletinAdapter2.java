/*
 * Lists bulletins as rows showing the content text, a formatted submission time and a horizontal
 * strip of square picture thumbnails. It builds on LoadMoreAdapter, which adds the trailing
 * loading footer and sends the creation and binding of every other position here. setBulletins
 * swaps in the caller's list and redraws everything, and appendBulletins adds to the end of
 * whichever list is current and announces only the new range. Data positions map one to one onto
 * list indexes because no header comes before them.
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

public class BulletinAdapter2 extends LoadMoreAdapter {

    private List<Bulletin> bulletins;

    public BulletinAdapter2(Context context) {
        super(context);

        bulletins = new ArrayList<>();
    }

    @Override
    public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        return createBulletinViewHolder(parent, viewType);
    }

    @Override
    public void bindItem(RecyclerView.ViewHolder holder, int position) {
        bindBulletin((BulletinViewHolder) holder, position);
    }

    public BulletinViewHolder createBulletinViewHolder(ViewGroup parent, int viewType) {
        // Every data row uses this one layout. viewType is always 0 here because getItemType is
        // not overridden.
        View itemView = inflater.inflate(R.layout.item_my_bbs_my_release, parent, false);
        return new BulletinViewHolder(itemView);
    }

    public void bindBulletin(BulletinViewHolder holder, int position) {
        Bulletin bulletin = bulletins.get(position);

        holder.bulletin = bulletin;
        holder.contentText.setText(bulletin.content);
        holder.dateText.setText(FormatUtils.createDateTimeFormat().format(bulletin.submittedTime));
        // A recycled holder still holds the image views of the bulletin it showed before, so they
        // are removed before any new ones are added.
        holder.picturesLayout.removeAllViews();

        if (bulletin.pictures.size() == 0) {
            holder.picturesLayout.setVisibility(View.GONE);
        } else {
            holder.picturesLayout.setVisibility(View.VISIBLE);

            // 创建子视图
            int pictureLength = (int) context.getResources().getDimension(R.dimen.bbs_my_picture_length);  // in pixels
            // getDimension gives pixels as a float and the cast truncates it. With a length of 100
            // and a divider of 10, three pictures take 100 + 110 + 110 = 320 pixels of row width,
            // because only the pictures after the first get the left margin.
            int pictureDivider = (int) context.getResources().getDimension(R.dimen.bbs_my_picture_divider);   // in pixels
            for (int i = 0; i < bulletin.pictures.size(); ++i) {
                ImageView imageView = new ImageView(context);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(pictureLength, pictureLength);
                if (i != 0) {  // 如果不是第一项，则增加边距
                    layoutParams.setMargins(pictureDivider, 0, 0, 0);
                }
                imageView.setLayoutParams(layoutParams);

                ImageLoader.getInstance().displayImage(bulletin.pictures.get(i), imageView, ImageLoaderHelper.displayOptions);
                holder.picturesLayout.addView(imageView);
            }
        }
    }


    /**
     * Keeps the caller's list itself rather than a copy, so later appendBulletins calls add into
     * that same list.
     */
    public void setBulletins(List<Bulletin> bulletins) {
        this.bulletins = bulletins;
        notifyDataSetChanged();
    }

    @Override
    public int getDataCount() {
        return bulletins.size();
    }

    public void appendBulletins(List<Bulletin> moreBulletins) {
        // The new rows start where the old data ended, just before the footer. With 10 bulletins
        // and 5 more, positions 10 to 14 are inserted and the footer moves from 10 to 15.
        int start = bulletins.size();
        bulletins.addAll(moreBulletins);
        notifyItemRangeInserted(start, moreBulletins.size());
    }

    /**
     * 单条留言ViewHolder
     */
    public class BulletinViewHolder extends RecyclerView.ViewHolder {
        private Bulletin bulletin;
        private TextView contentText;
        private TextView dateText;
        private LinearLayout picturesLayout;

        public BulletinViewHolder(View itemView) {
            super(itemView);

            contentText = (TextView) itemView.findViewById(R.id.tv_content);
            dateText = (TextView) itemView.findViewById(R.id.tv_date);
            picturesLayout = (LinearLayout) itemView.findViewById(R.id.ll_picture);
        }
    }
}
