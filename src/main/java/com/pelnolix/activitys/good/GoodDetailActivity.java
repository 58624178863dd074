/*
 * Shows one good passed as JSON in the "good" extra, with its seller's portrait, name and
 * university, and lets the seller change its price in place. onCreate binds the intent's copy at
 * once, then loadGood fetches the good again and reloads only its pictures. The edit menu toggles
 * editing: entering it turns the price field into an editable plain number, and leaving it sends
 * that number through savePrice. Once a price is saved, back returns the updated good as this
 * activity's result. The floating button opens the order screen and the portrait opens the
 * seller's goods list.
 */
package com.pelnolix.activitys.good;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.pelnolix.R;
import com.pelnolix.activitys.BaseActivity;
import com.pelnolix.commonutils.imageloader.ImageLoaderHelper;
import com.pelnolix.commonutils.internetrequest.BaseRequest;
import com.pelnolix.commonutils.internetrequest.api.GoodApi;
import com.pelnolix.commonutils.models.Good;
import com.pelnolix.commonutils.models.UserId;
import com.pelnolix.commonutils.storage.UserPreferences;
import com.pelnolix.fragments.LoadingDialogFragment;
import com.pelnolix.helpers.ErrorHandler;
import com.pelnolix.helpers.FormatUtils;

import io.reactivex.observers.DisposableObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.Locale;

public class GoodDetailActivity extends BaseActivity implements View.OnClickListener {
    private TextView originalPriceView;
    private EditText priceEdit;
    private TextView newTagView;
    private TextView secondHandTagView;
    private TextView goodTitleView;
    private TextView contentView;
    private LinearLayout photoLayout;

    private ImageView iconView;
    private TextView sellerNameView;
    private TextView universityView;
    private Good good;

    /**
     * Set by the edit menu; while true the price field is enabled and shows a plain number.
     */
    private boolean editing = false;
    /**
     * Set once a price save succeeds; onBackPressed then returns the good as a result.
     */
    private boolean priceUpdated = false;
    private UserId userId;

    private GoodApi goodApi = null;
    private FloatingActionButton fab;
    private FrameLayout fabContainer;

    public void initViews() {
        originalPriceView = (TextView) findViewById(R.id.tv_orginal_price);
        // Strikes through the original price so it reads as the old price.
        originalPriceView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        priceEdit = (EditText) findViewById(R.id.et_present_price);
        newTagView = (TextView) findViewById(R.id.tv_new);
        secondHandTagView = (TextView) findViewById(R.id.tv_second_hand);
        goodTitleView = (TextView) findViewById(R.id.tv_title);
        contentView = (TextView) findViewById(R.id.tv_content);
        iconView = (ImageView) findViewById(R.id.iv_icon);
        sellerNameView = (TextView) findViewById(R.id.tv_name);
        universityView = (TextView) findViewById(R.id.tv_university);
        photoLayout = (LinearLayout) findViewById(R.id.ll_photo);
        fabContainer = (FrameLayout) findViewById(R.id.fl_fab);
        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(this);
        iconView.setOnClickListener(this);
    }

    public void bindGood() {
        goodTitleView.setText(good.title);
        contentView.setText(good.content);
        // The price field starts disabled-looking text in display format; refreshPriceField
        // switches it between formats.
        priceEdit.setText(FormatUtils.formatPrice(good.presentPriceInCent));
        originalPriceView.setText(FormatUtils.formatPrice(good.originalPriceInCent));
        ImageLoader.getInstance().displayImage(good.sellerPortrait, iconView, ImageLoaderHelper.displayOptions);
        sellerNameView.setText(good.sellerName);
        universityView.setText(good.sellerUniversityName);
        if (good.isNew) {
            newTagView.setVisibility(View.VISIBLE);
            secondHandTagView.setVisibility(View.GONE);
        } else {
            newTagView.setVisibility(View.GONE);
            secondHandTagView.setVisibility(View.VISIBLE);
        }
        List<String> pictures = good.pictures;
        for (int i = 0; i < pictures.size(); i++) {
            ImageView imageView = addPictureView(i);
            ImageLoader.getInstance().displayImage(pictures.get(i), imageView, ImageLoaderHelper.displayOptions);
        }
    }

    /**
     * Adds the view for picture i to photoLayout and returns it.
     */
    private ImageView addPictureView(int i) {
        ImageView imageView = new ImageView(this);
        imageView.setAdjustViewBounds(true);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Every picture but the first gets a top margin, so gaps appear only between pictures.
        if (i != 0)
            layoutParams.setMargins(0, (int) getResources().getDimension(R.dimen.good_detail_padding), 0, 0);
        imageView.setLayoutParams(layoutParams);
        photoLayout.addView(imageView);
        return imageView;
    }

    /**
     * Reloads by child index; a picture that bindGood made no view for gets a new one.
     */
    private void loadPictures() {
        // getChildAt returns null past the last child, so pictures beyond those bindGood drew get
        // fresh views here.
        List<String> pictures = good.pictures;
        DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
                .imageScaleType(ImageScaleType.EXACTLY)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        for (int i = 0; i < pictures.size(); i++) {
            ImageView imageView = (ImageView) photoLayout.getChildAt(i);
            if (imageView == null) imageView = addPictureView(i);
            ImageLoader.getInstance().displayImage(pictures.get(i), imageView, displayOptions);
        }
    }

    private void loadGood() {
        goodApi.getGood(good.goodId, userId.token)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<Good>() {
                    @Override
                    public void onNext(Good value) {
                        // Only the pictures are refreshed from this copy; the text fields keep the
                        // values bound from the intent.
                        good = value;
                        loadPictures();
                    }

                    @Override
                    public void onError(Throwable e) {
                        ErrorHandler.handle(GoodDetailActivity.this, e);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    private void refreshPriceField() {
        if (editing) {
            // Edit mode shows a plain number that savePrice can parse back, for example 1250 cents
            // shows as "12.50" in any locale.
            priceEdit.setText(String.format(Locale.US, "%.2f", (double) good.presentPriceInCent / 100));
            priceEdit.setEnabled(true);
        } else {
            priceEdit.setText(FormatUtils.formatPrice(good.presentPriceInCent));
            priceEdit.setEnabled(false);
        }
    }

    private void savePrice() {
        // Parses the typed amount and rounds to cents: "12.5" gives 12.5 times 100, which rounds
        // to 1250. Text that is not a number throws NumberFormatException here.
        final int priceInCent = Math.round(Float.parseFloat(priceEdit.getText().toString()) * 100);

        final LoadingDialogFragment loadingView = LoadingDialogFragment.show(getSupportFragmentManager());
        goodApi.updateGoodPrice(userId.userId, good.goodId, userId.token, priceInCent)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<String>() {
                    @Override
                    public void onNext(String value) {}

                    @Override
                    public void onError(Throwable e) {
                        // The menu toggle cleared editing before this call; setting it back keeps
                        // the field in edit mode, so the next menu press tries the save again.
                        editing = true;
                        ErrorHandler.handle(GoodDetailActivity.this, e);
                        loadingView.dismiss();
                    }

                    @Override
                    public void onComplete() {
                        // The local good takes the new price only after the server accepts it,
                        // then the field returns to display format.
                        good.presentPriceInCent = priceInCent;
                        refreshPriceField();
                        priceUpdated = true;
                        loadingView.dismiss();
                    }
                });
    }

    @Override
    public void onBackPressed() {
        // Ends with RESULT_OK and the updated good as JSON, so the caller can refresh its copy.
        if (priceUpdated) {
            Intent intent = new Intent();
            intent.putExtra("good", BaseRequest.gson.toJson(good));
            setResult(RESULT_OK, intent);
            finish();
        } else super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The edit menu appears only when the user is the seller and the good's isForSale flag is
        // false.
        if (userId.userId.equals(good.sellerId) && !good.isForSale) {
            getMenuInflater().inflate(R.menu.menu_good_detail, menu);
            return true;
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_edit) {
            // Each press flips the mode: entering edit mode refreshes the field, leaving it saves
            // the typed price.
            editing = !editing;
            if (!editing) savePrice();
            else refreshPriceField();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fab:
                Intent intent = new Intent(this, GoodOrderActivity.class);
                intent.putExtra("good", BaseRequest.gson.toJson(good));
                startActivity(intent);
                break;
            case R.id.iv_icon:
                intent = new Intent(this, GoodByUserActivity.class);
                intent.putExtra("good", BaseRequest.gson.toJson(good));
                // If the seller's screen is already in the task, screens above it are cleared and
                // that instance gets the intent instead of a new copy being stacked.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_good_detail);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        initViews();
        // 初始化 Good
        good = BaseRequest.gson.fromJson(getIntent().getStringExtra("good"), Good.class);
        userId = UserPreferences.getObject(this, UserId.class);
        // 是自卖自买，不显示底部按钮
        if (userId.userId.equals(good.sellerId)) {
            fabContainer.setVisibility(View.GONE);
        }

        // 初始化 API
        if (goodApi == null) goodApi = BaseRequest.retrofit.create(GoodApi.class);

        // Binding first shows the intent's data at once; loadGood then refreshes the pictures from
        // the server.
        bindGood();
        loadGood();
    }
}
