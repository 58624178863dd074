/*
 * Holds the shared image display options, built once when the class loads with a loading
 * placeholder, exact scaling, and both memory and disk caching. The init method sets up the global
 * ImageLoader singleton and must run before any image is loaded.
 */
package com.pelnolix.commonutils.imageloader;

import android.content.Context;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.pelnolix.R;

public class ImageLoaderHelper {

    static{
        displayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.loading)
                .imageScaleType(ImageScaleType.EXACTLY)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
    }

    public static DisplayImageOptions displayOptions;

    public static void init(Context context) {
        // 52428800 bytes is 50 × 1024 × 1024, which gives a 50 MB disk cache. Cache files are
        // named by their MD5, and LIFO makes the most recently queued task run first.
        ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(context)
                .threadPriority(3)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .diskCacheSize(52428800)
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .writeDebugLogs()
                .build();
        ImageLoader.getInstance().init(configuration);
    }


}
