/*
 * Loads the image whose file path arrives in the "path" extra, shows it downscaled in a
 * ScaleImageView, and, when the use menu item is picked, saves the view's crop as a JPEG and
 * returns that file's path in the "path" result extra. onCreate must read the path before
 * loadImage decodes it. decodeSampledBitmap keeps memory bounded while the image is shown.
 * saveBitmap writes through createImageFile and returns null on failure, so the menu handler only
 * finishes after a successful save.
 */
package com.pelnolix.activitys.utils;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.pelnolix.R;
import com.pelnolix.activitys.BaseActivity;
import com.pelnolix.views.ScaleImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CropActivity extends BaseActivity {

    private ScaleImageView cropImageView;

    private String imagePath;

    /**
     * Pixel bound used by decodeSampledBitmap to choose a sample size.
     */
    private int maxSize = 1000;

    private Bitmap decodeSampledBitmap(String path) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // This bounds-only pass fills outWidth and outHeight without allocating any pixels.
        BitmapFactory.decodeFile(path, options);

        // Calculate inSampleSize
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        // Doubles the sample size while both sides still exceed maxSize, so it stops as soon as
        // either side fits; for example 4000x3000 goes to 2 (2000x1500), then 4 (1000x750), and
        // stops, while 4000x800 keeps 1.
        while (width / inSampleSize > maxSize && height / inSampleSize > maxSize) {
            inSampleSize *= 2;
        }

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        options.inSampleSize = inSampleSize;
        // The second pass decodes real pixels at the chosen power-of-two scale.
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Compresses the bitmap to JPEG at quality 50 into a new file and returns its absolute path,
     * or null when the file can't be created or written.
     */
    private String saveBitmap(Bitmap bitmap){
        String path = null;
        File file;
        try{
            file = createImageFile();
            Log.d("filepath",file.getAbsolutePath());
            FileOutputStream fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG,50,fos);
            fos.flush();
            fos.close();
            path = file.getAbsolutePath();

        }catch (IOException e){
            Log.e("error", e.getMessage());
        }
        return path;
    }

    /**
     * The temp-file call adds a unique part between the prefix and the suffix, so repeated saves
     * don't overwrite each other; the AppPhotos directory is created on first use.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = new File(Environment.getExternalStorageDirectory() + "/AppPhotos");
        if (!storageDir.exists()){
            storageDir.mkdirs();
        }
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
        // Marks the file for removal when the VM exits normally.
        image.deleteOnExit();
        return image;
    }

    public void loadImage(){
        cropImageView = (ScaleImageView)findViewById(R.id.scaleImageView);
        Bitmap orginBitmap = decodeSampledBitmap(imagePath);
        cropImageView.setImageBitmap(orginBitmap);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        imagePath = getIntent().getStringExtra("path");

        loadImage();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_crop, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        if(item.getItemId() == R.id.menu_use){
            // A null crop means the view has no usable selection, so the user gets a toast and the
            // screen stays open.
            if(cropImageView.getCropImage() == null){
                Toast.makeText(this,R.string.crop_not_valid,Toast.LENGTH_SHORT).show();
            }
            else{
                Bitmap cropedBitmap = cropImageView.getCropImage();
                String path = saveBitmap(cropedBitmap);
                // The crop bitmap is recycled right after it is written, so it must not be used
                // past this point.
                cropedBitmap.recycle();
                // When the save fails, no result is set and the activity stays open.
                if(path != null){
                    Intent intent = new Intent();
                    intent.putExtra("path",path);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        }
        else result = super.onOptionsItemSelected(item);

        return result;
    }
}
