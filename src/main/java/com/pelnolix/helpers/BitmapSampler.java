package com.pelnolix.helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapSampler {
    public static Bitmap decodeSampledBitmap(String filePath, int reqSize) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);

        // Calculate inSampleSize
        // Raw image height / size
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Doubles while both sides exceed reqSize. For example, 4000x3000 with reqSize 1000 gives
        // 4, which decodes about 1000x750.
        while (width / inSampleSize > reqSize && height / inSampleSize > reqSize) {
            inSampleSize *= 2;
        }

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        options.inSampleSize = inSampleSize;
        return BitmapFactory.decodeFile(filePath, options);
    }
}
