package com.pelnolix.commonutils.imageloader;

import android.content.Context;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.pelnolix.commonutils.ResourceIds;

public class ImageLoaderHelper {

    static{
        // Assigned above the declaration, which is legal because the field has no initializer to
        // overwrite it. It is set before init runs.
        displayOptions = new DisplayImageOptions.Builder()
                .a(ResourceIds.ProgressIds.loading)
                .a(ImageScaleType.EXACTLY)
                .a(true)
                .b(true)
                .a();
    }

    public static DisplayImageOptions displayOptions;

    public static void init(Context context) {
        ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(context)
                .a(3)
                .a()
                .a(new Md5FileNameGenerator())
                .b(52428800)
                .a(QueueProcessingType.LIFO)
                .b()
                .c();
        // MyApplication.onCreate calls init before RealmHelper.init.
        ImageLoader.getInstance().a(configuration);
    }


}
