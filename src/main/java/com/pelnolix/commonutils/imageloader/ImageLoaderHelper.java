package com.pelnolix.commonutils.imageloader;

import android.content.Context;

import com.e.a.a.a.b.c;
import com.e.a.b.a.d;
import com.e.a.b.a.g;
import com.e.a.b.c_2;
import com.e.a.b.d_2;
import com.e.a.b.e_2;
import com.pelnolix.commonutils.ResourceIds;

public class ImageLoaderHelper {

    static{
        // Assigned above the declaration, which is legal because the field has no initializer to
        // overwrite it. It is set before init runs.
        displayOptions = new c_2.a_2()
                .a(ResourceIds.ProgressIds.loading)
                .a(d.EXACTLY)
                .a(true)
                .b(true)
                .a();
    }

    public static c_2 displayOptions;

    public static void init(Context context) {
        e_2 configuration = new e_2.a_2(context)
                .a(3)
                .a()
                .a(new c())
                .b(52428800)
                .a(g.LIFO)
                .b()
                .c();
        // MyApplication.onCreate calls init before RealmHelper.init.
        d_2.a().a(configuration);
    }


}
