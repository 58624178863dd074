/*
 * Shows a loading list of printable copies, each row a two-page ViewPager whose first page
 * summarises the copy and whose second page holds more content, with context and inflater taken
 * from LoadMoreAdapter. Only one row at a time may show its second page; currentPager records
 * which, and resetCurrentPager turns it back. The print button, for a logged-in user, fetches the
 * copy's retailer over the network behind a loading dialog, then adds the copy to that retailer's
 * Realm cart and opens the order screen for it. setCopies replaces the list and appendCopies adds
 * a further page of results.
 */
package com.pelnolix.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelnolix.R;
import com.pelnolix.activitys.print.PrintOrder2Activity;
import com.pelnolix.activitys.wenku.WenKuDetailActivity;
import com.pelnolix.commonutils.imageloader.ImageLoaderHelper;
import com.pelnolix.commonutils.internetrequest.BaseRequest;
import com.pelnolix.commonutils.internetrequest.api.RetailerService;
import com.pelnolix.commonutils.models.Cart;
import com.pelnolix.commonutils.models.Copy;
import com.pelnolix.commonutils.models.CopyCart;
import com.pelnolix.commonutils.models.Retailer;
import com.pelnolix.commonutils.models.UserId;
import com.pelnolix.commonutils.realm.RealmHelper;
import com.pelnolix.commonutils.storage.UserPreferences;
import com.pelnolix.fragments.LoadingDialogFragment;
import com.pelnolix.helpers.ErrorHandler;
import com.pelnolix.wxapi.WXEntryActivity;

import java.util.ArrayList;
import java.util.List;

public class WenKuAdapter extends LoadMoreAdapter
{
    /**
     * Backing list; the positions given to bindItem index into it.
     */
    private List<Copy> copies = null;
    /**
     * The pager of the row now showing its second page, or null; shared by all rows so opening one
     * closes another.
     */
    private ViewPager currentPager = null;
    private RetailerService retailerService = null;
    private UserId userId;

    public WenKuAdapter(Context context)
    {
        super(context);

        copies = new ArrayList<>();
        retailerService = BaseRequest.retrofit.create(RetailerService.class);
        // Read once here, so the print button checks the user id stored when the adapter was made.
        userId = UserPreferences.getObject(context, UserId.class);
    }

    @Override
    public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType)
    {
        return createWenKuViewHolder(parent, viewType);
    }

    public void loadRetailerAndAddToCart(final Copy copy)
    {
        // The context must be an AppCompatActivity, since the dialog is shown through its support
        // fragment manager.
        final LoadingDialogFragment dialog = LoadingDialogFragment.show(((AppCompatActivity) context).getSupportFragmentManager());
        // The request runs on an io thread and its callbacks on the main thread, so the dialog,
        // Realm write and activity start all happen on the UI thread; the subscription is handed
        // to the dialog.
        dialog.setDisposable(retailerService.getRetailer(copy.getRetailerId())
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribeWith(new io.reactivex.observers.DisposableObserver<Retailer>() {
                @Override
                public void onComplete()
                {
                    dialog.dismiss();
                }

                public void handleRetailer(final Retailer retailer)
                {
                    addCopyToCart(copy, retailer);
                }

                @Override
                public void onNext(Retailer retailer)
                {
                    // Each emitted retailer adds the copy once; the dialog is closed on
                    // completion.
                    handleRetailer(retailer);
                }

                @Override
                public void onError(Throwable throwable)
                {
                    // On failure the error is reported, the dialog closed and nothing is added to
                    // the cart.
                    ErrorHandler.handle(context, throwable);
                    dialog.dismiss();
                }
            }));
    }


    public void addCopyToCart(Copy copy, Retailer retailer)
    {
        RealmHelper.realm.beginTransaction();

        // Stores the copy or refreshes an existing stored one, and switches to the stored instance
        // so the cart item links to it.
        copy = RealmHelper.realm.copyToRealmOrUpdate(copy);

        // One cart per retailer, keyed by retailer id; a new one starts with an empty copy list,
        // no retailer delivery and the urgent fee current at creation.
        Cart cart = RealmHelper.realm.where(Cart.class).equalTo("retailerId", copy.getRetailerId()).findFirst();
        if(cart == null)
        {
            cart = RealmHelper.realm.createObject(Cart.class, copy.getRetailerId());
            cart.setRetailerName(copy.getRetailerName());
            cart.setCopyItems(new io.realm.RealmList<CopyCart>());
            cart.setIsRetailerDelivery(false);
            cart.setUrgentFeeInCent(retailer.urgentFeeInCent);
        }

        // Delivery fees are refreshed on every add, even for an existing cart, while the urgent
        // fee is only set when the cart is created.
        cart.setDeliveryFeeInCent(retailer.deliveryFeeInCent);
        cart.setDeliveryMinPriceInCent(retailer.deliveryMinPriceInCent);
        cart.setFreeDeliveryMinPriceInCent(retailer.freeDeliveryMinPriceInCent);

        // The item id joins the retailer id and copy id into one string, so adding the same copy
        // again raises its count instead of creating a second item.
        final String cartId = copy.getRetailerId() + copy.getCopyId();
        CopyCart copyCart = RealmHelper.realm.where(CopyCart.class).equalTo("id", cartId).findFirst();
        if(copyCart == null)
        {
            copyCart = RealmHelper.realm.createObject(CopyCart.class, cartId);
            copyCart.setCopy(copy);
            copyCart.setCopies(1);

            cart.getCopyItems().add(copyCart);
        }
        else
        {
            copyCart.setCopies(copyCart.getCopies() + 1);
        }

        // Committed before the order screen starts, so that screen sees the updated cart.
        RealmHelper.realm.commitTransaction();

        Intent intent = new Intent(context, PrintOrder2Activity.class);
        intent.putExtra("retailerId", copy.getRetailerId());
        context.startActivity(intent);
    }

    public void appendCopies(List<Copy> copies)
    {
        // The start index is taken before adding, so with 10 existing and 5 new copies the
        // inserted range is 10 to 14.
        final int startIndex = this.copies.size();
        this.copies.addAll(copies);
        notifyItemRangeInserted(startIndex, copies.size());
    }

    @Override
    public int getDataCount()
    {
        return copies != null ? copies.size() : 0;
    }

    public void setCopies(List<Copy> copies)
    {
        // Any open row is turned back first, since the rows will now show different copies.
        resetCurrentPager();

        this.copies.clear();
        this.copies.addAll(copies);
        notifyDataSetChanged();
    }

    @Override
    public void bindItem(RecyclerView.ViewHolder holder, int position)
    {
        // Other holder kinds are left untouched.
        if(holder instanceof WenKuViewHolder)
        {
            WenKuViewHolder wenKuViewHolder = (WenKuViewHolder) holder;

            wenKuViewHolder.bookView.setText(copies.get(position).getName());
            // Cents become yuan with two decimals, for example 1250 cents shows as ¥12.50.
            wenKuViewHolder.priceView.setText(String.format("¥%.2f", copies.get(position).getPriceInCent() / 100.00));
            wenKuViewHolder.pageView.setText("" + copies.get(position).getPageNumber());
            wenKuViewHolder.bindingView.setText(copies.get(position).getPaperBindingDescription());
            wenKuViewHolder.specificationView.setText(copies.get(position).getPaperSpecificationDescription());
            wenKuViewHolder.retailerView.setText("(" + copies.get(position).getRetailerName()+ ")");
            // Stored so the click handlers below act on the copy this row now shows.
            wenKuViewHolder.position = position;

            ImageLoader.getInstance().displayImage(copies.get(position).getThumbnail(), wenKuViewHolder.thumbnailView, ImageLoaderHelper.displayOptions);
        }
    }

    public WenKuViewHolder createWenKuViewHolder(ViewGroup parent, int viewType)
    {
        View view = inflater.inflate(R.layout.item_wen_ku, parent, false);
        return new WenKuViewHolder(view);
    }

    /**
     * Holds one row's views, its pager and the list position of the copy it shows.
     */
    class WenKuViewHolder extends RecyclerView.ViewHolder
    {
        private ImageView thumbnailView;
        private TextView bookView;
        private TextView priceView;
        private TextView retailerView;
        private TextView specificationView;
        private TextView pageView;
        private TextView bindingView;
        private Button printButton;
        private ViewPager viewPager;
        private int position;

        public WenKuViewHolder(View view)
        {
            super(view);

            thumbnailView = (ImageView) view.findViewById(R.id.iv_thumbnail);
            bookView = (TextView) view.findViewById(R.id.tv_book);
            priceView = (TextView) view.findViewById(R.id.tv_price);
            retailerView = (TextView) view.findViewById(R.id.tv_retailer);
            specificationView = (TextView) view.findViewById(R.id.tv_specification);
            pageView = (TextView) view.findViewById(R.id.tv_page);
            bindingView = (TextView) view.findViewById(R.id.tv_binding);

            printButton = (Button) view.findViewById(R.id.btn_print);
            printButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // The placeholder user id means nobody is logged in
                    if (!userId.userId.equals(context.getString(R.string.login_userid)))
                    {
                        final Copy copy = copies.get(position);
                        loadRetailerAndAddToCart(copy);
                    } else
                    {
                        Toast.makeText(context, context.getString(R.string.login_prompt), Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(context, WXEntryActivity.class);
                        context.startActivity(intent);
                    }
                }
            });

            viewPager = (ViewPager) view.findViewById(R.id.viewPager);
            // Each row gets its own pager adapter, which serves the two content views already
            // present in the item layout.
            viewPager.setAdapter(new ContentPagerAdapter());

            // Only one item at a time keeps its second page open
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
            {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
                {}

                @Override
                public void onPageScrollStateChanged(int state)
                { }

                @Override
                public void onPageSelected(int position)
                {
                    // Swiping back to the first page clears the record; reaching the second page
                    // turns back any other open row and records this one.
                    if(position == 0)
                    {
                        currentPager = null;
                    }
                    else
                    {
                        resetCurrentPager();
                        currentPager = viewPager;
                    }
                }
            });

            view.findViewById(R.id.iv_three_dots).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the dots opens this row's second page with animation, after turning
                    // back any other open row.
                    resetCurrentPager();
                    viewPager.setCurrentItem(1, true);
                    currentPager = viewPager;
                }
            });

            view.findViewById(R.id.primaryContentView).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the summary does the same as the dots.
                    resetCurrentPager();
                    viewPager.setCurrentItem(1, true);
                    currentPager = viewPager;
                }
            });

            thumbnailView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The detail screen receives the copy as a JSON string under the key copy.
                    Intent intent = new Intent(context, WenKuDetailActivity.class);
                    intent.putExtra("copy", BaseRequest.gson.toJson(copies.get(position)));
                    context.startActivity(intent);
                }
            });
        }

    }

    /**
     * Scrolls the open row back to its first page and clears the record; does nothing when no row
     * is open.
     */
    public void resetCurrentPager()
    {
        if(currentPager != null)
        {
            currentPager.setCurrentItem(0, true);
            currentPager = null;
        }
    }
}
