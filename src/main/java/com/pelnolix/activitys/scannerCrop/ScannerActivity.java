/*
 * Has the user pick a photo, crop it to a four-corner region and process it, then hands back the
 * saved image. On creation it posts a launch of the photo picker with request code 100. If the
 * picker is cancelled, this screen closes. The add button crops the image and opens the processing
 * fragment. When that fragment reports a saved file, the screen finishes with RESULT_OK and a
 * "path" extra.
 */
package com.pelnolix.activitys.scannerCrop;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.pelnolix.R;
import com.pelnolix.activitys.BaseActivity;
import com.pelnolix.activitys.utils.PhotoSelectActivity;
import com.pelnolix.fragments.ImageProcessFragment;
import com.pelnolix.views.FourPointCropView.CropLayout;

public class ScannerActivity extends BaseActivity implements View.OnClickListener, ImageProcessFragment.OnImageSavedListener {

    private CropLayout cropLayout;

    private void cropAndProcess() {

        // A null crop means the selected corners can't form a region. The user is told, and can
        // adjust the corners and try again.
        if (cropLayout.cropToQuad() == null) {
            Toast.makeText(this, R.string.scanner_crop_cant_crop, Toast.LENGTH_SHORT).show();

        } else {

            ImageProcessFragment fragment = new ImageProcessFragment();
            fragment.attach(getSupportFragmentManager());
            // The cropped bitmap is handed to the fragment after it has been attached.
            fragment.setBitmap(cropLayout.cropToQuad());
        }
    }

    @Override
    public void onImageSaved(String path) {
        Intent intent = new Intent();
        intent.putExtra("path", "file://"+path);
        setResult(RESULT_OK, intent);
        finish();
    }

    public void initViews() {
        cropLayout = findViewById(R.id.cropLayout);
        findViewById(R.id.btn_add).setOnClickListener(this);
        findViewById(R.id.btn_back).setOnClickListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The picked photo is loaded into the crop view so the user can set the corners.
        if (requestCode==100 && resultCode==RESULT_OK) {

            String path = data.getStringExtra("path");

            cropLayout.setImage(path);


        } else if (requestCode==100) {
            // Leaving the picker without a photo also closes this screen, because there is nothing
            // to crop.
            finish();

        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {

        // While the processing fragment is shown, back removes it and returns to cropping instead
        // of leaving the screen.
        android.support.v4.app.Fragment fragment = getSupportFragmentManager().findFragmentByTag("image_process");
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction().remove(fragment).commit();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_add:
                cropAndProcess();
                break;

            // Finishes without setting a result, so the caller sees a cancelled result.
            case R.id.btn_back:
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop2);

        initViews();
        
        // The picker launch is posted to the crop view and runs on the main thread after onCreate
        // has returned.
        cropLayout.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(ScannerActivity.this, PhotoSelectActivity.class);
                startActivityForResult(intent, 100);
            }
        });
    }
}
