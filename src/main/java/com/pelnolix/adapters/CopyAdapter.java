/*
 * Lists Copy items in a load-more list, each row showing a thumbnail, name, price and retailer
 * name. setCopies replaces the data and appendCopies adds to it. The base adapter calls
 * createItemViewHolder and bindItem for each data row, and the row's position is used directly as
 * the list index. An add-button tap reaches the listener only when the stored user id is not
 * "guest"; a guest instead gets a login toast and is sent to WXEntryActivity. A thumbnail tap
 * opens WenKuDetailActivity with the copy passed as JSON.
 */
package com.pelnolix.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelnolix.R;
import com.pelnolix.activitys.wenku.WenKuDetailActivity;
import com.pelnolix.commonutils.imageloader.ImageLoaderHelper;
import com.pelnolix.commonutils.internetrequest.BaseRequest;
import com.pelnolix.commonutils.models.Copy;
import com.pelnolix.commonutils.models.UserId;
import com.pelnolix.commonutils.storage.UserPreferences;
import com.pelnolix.helpers.FormatUtils;
import com.pelnolix.wxapi.WXEntryActivity;

import java.util.ArrayList;
import java.util.List;

public class CopyAdapter extends LoadMoreAdapter {

    private List<Copy> copies;

    private UserId userId;

    public interface CopyAddListener {
        void onAddClick(View view, Copy copy);
    }

    /**
     * Null until setOnAddListener is called; until then, add taps by logged-in users are dropped.
     */
    private CopyAddListener listener = null;

    public CopyAdapter(Context context) {
        super(context);
        copies = new ArrayList<>();

        // Read here and again on each add tap, so logging in meanwhile counts.
        userId = UserPreferences.getObject(context, UserId.class);
    }

    @Override
    public RecyclerView.ViewHolder createItemViewHolder(ViewGroup viewGroup, int viewType) {
        return createHolder(viewGroup, viewType);
    }

    public void setOnAddListener(CopyAddListener listener) {
        this.listener = listener;
    }

    public void bindHolder(CopyHolder holder, int position) {
        Copy copy = copies.get(position);
        // Kept on the holder so both click handlers act on the copy this row currently shows.
        holder.copy = copy;
        ImageLoader.getInstance().displayImage(copy.getThumbnail(), holder.thumbnail, ImageLoaderHelper.displayOptions);
        holder.nameView.setText(copy.getName());
        // The price is held in cents and turned into display text by FormatUtils.
        holder.priceView.setText(FormatUtils.formatPrice(copy.getPriceInCent()));
        holder.retailerView.setText(copy.getRetailerName());
    }

    public void setCopies(List<Copy> copies) {
        // Keeps the caller's list itself rather than a copy, so appendCopies later adds into that
        // same list.
        this.copies = copies;
        notifyDataSetChanged();
     }

    @Override
    public int getDataCount() {
        return copies.size();
    }

    public void appendCopies(List<Copy> copies) {
        // The old size is where the new items begin. With 10 existing and 5 new, this
        // calls notifyItemRangeInserted(10, 5).
        int start = this.copies.size();
        this.copies.addAll(copies);
        notifyItemRangeInserted(start, copies.size());
    }

    @Override
    public void bindItem(RecyclerView.ViewHolder viewHolder, int position) {
        // The cast holds because createItemViewHolder only ever returns a CopyHolder.
        CopyHolder holder = (CopyHolder)viewHolder;
        bindHolder(holder, position);
    }

    public CopyHolder createHolder(ViewGroup parent, int viewType) {
        // Every row uses the item_print_select_wenku layout; viewType is ignored because all rows
        // are the same kind.
        CopyHolder copyHolder = new CopyHolder(inflater.inflate(R.layout.item_print_select_wenku,
                parent, false));
        return copyHolder;
    }

    public class CopyHolder extends RecyclerView.ViewHolder {
        private ImageView thumbnail;
        private Button addButton;
        private TextView nameView;
        private TextView priceView;
        private TextView retailerView;

        private Copy copy;

        public CopyHolder(View view) {
            super(view);
            thumbnail = (ImageView)view.findViewById(R.id.iv_thumbnail);
            addButton = (Button)view.findViewById(R.id.btn_add);
            nameView = (TextView)view.findViewById(R.id.tv_book);
            priceView = (TextView) view.findViewById(R.id.tv_price);
            retailerView = (TextView) view.findViewById(R.id.tv_retailer);

            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    userId = UserPreferences.getObject(context, UserId.class);
                    // Any user id other than "guest" counts as logged in and reaches the listener,
                    // if one is set.
                    if(!userId.userId.equals("guest")){
                        if (listener != null) {
                            listener.onAddClick(view, copy);
                        }
                    }else {
                        Toast.makeText(context, context.getString(R.string.login_prompt), Toast.LENGTH_SHORT).show();
                        Intent i = new Intent(context, WXEntryActivity.class);
                        context.startActivity(i);
                    }
                }
            });

            thumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i = new Intent(context, WenKuDetailActivity.class);
                    // The copy is serialized with the shared Gson instance from BaseRequest and
                    // sent as a string extra under the key "copy".
                    i.putExtra("copy", BaseRequest.gson.toJson(copy));
                    context.startActivity(i);
                }
            });
        }
    }
}
