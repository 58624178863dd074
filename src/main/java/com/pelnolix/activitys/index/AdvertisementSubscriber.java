/*
 * Builds one ImageView for each carousel slot from the delivered ad list and adds it to the
 * activity's imageGallery. It then turns the gallery to the first real ad. Errors go to
 * ErrorHandler.
 */
package com.pelnolix.activitys.index;

import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelnolix.commonutils.imageloader.ImageLoaderHelper;
import com.pelnolix.commonutils.models.AdvertisementInfo;
import com.pelnolix.helpers.ErrorHandler;

import java.util.List;

import io.reactivex.observers.DisposableObserver;

/**
 * Fills NewIndexActivity's carousel with the banner ads: the last ad, every ad with its dot, then
 * the first ad again, so the gallery can loop; a tapped banner goes to handleAdvertisementClick.
 */
class AdvertisementSubscriber extends DisposableObserver<List<AdvertisementInfo>> {
    private final NewIndexActivity activity;

    AdvertisementSubscriber(NewIndexActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onNext(List<AdvertisementInfo> ads) {
        // An empty list adds nothing; returning here also keeps the modulo below from dividing by
        // zero.
        if (ads.size() == 0) return;
        for (int i = -1; i <= ads.size(); i++) {
            // With three ads, i runs from -1 to 3 and picks ads 2, 0, 1, 2, 0, so a wrap-around
            // copy sits at each end.
            final AdvertisementInfo ad = ads.get((i + ads.size()) % ads.size());
            ImageView image = new ImageView(activity);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            ImageLoader.getInstance().displayImage(ad.content, image, ImageLoaderHelper.displayOptions);
            // The flag is true only for the real ads, so the two copies get no dot.
            activity.imageGallery.addImage(image, i >= 0 && i < ads.size());
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.handleAdvertisementClick(ad);
                }
            });
        }
        // Page 0 holds the copy of the last ad, so page 1 shows the first real ad.
        activity.imageGallery.setCurrentPage(1);
    }

    @Override
    public void onError(Throwable e) {
        ErrorHandler.handle(activity, e);
    }

    @Override
    public void onComplete() {
    }
}
