/*
 * Lets the user pick up to maxSelected device images from a three-column grid, or take one new
 * photo, and returns the choice as a JSON list of ImageItem under "imagePaths". onCreate reads the
 * limit, builds the adapter and fills it from UriPathUtils.getImageItems. The adapter reports
 * count changes through onSelectionChanged, which rewrites the submit item's title. The camera
 * route stores its target file in currentPhotoPath and, on success, returns a one-item list in the
 * same format, so callers handle both routes alike.
 */
package com.pelnolix.activitys.utils;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;

import com.pelnolix.R;
import com.pelnolix.adapters.PhotoPickerAdapter;
import com.pelnolix.activitys.BaseActivity;
import com.pelnolix.commonutils.internetrequest.BaseRequest;
import com.pelnolix.helpers.UriPathUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MultPhotosSelectActivity extends BaseActivity implements PhotoPickerAdapter.PhotoPickerListener {

    private RecyclerView recyclerView;

    private PhotoPickerAdapter adapter;

    private MenuItem submitMenuItem;

    private final int spanCount = 3;

    /**
     * Default limit; onCreate replaces it with the "maxSelected" extra before the adapter receives
     * it.
     */
    private int maxSelected = 9;

    private String currentPhotoPath = null;

    @Override
    public void onSelectionChanged(int selectedCount) {
        // Relies on submitMenuItem having been set in onCreateOptionsMenu; with 3 of 9 picked, the
        // label ends in (3/9).
        submitMenuItem.setTitle(getString(R.string.select_mult_picture_finish) + "(" + selectedCount + "/" + maxSelected +")");
    }

    public void setupRecyclerView(){
        recyclerView = (RecyclerView)findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new GridLayoutManager(this,spanCount));
        adapter = new PhotoPickerAdapter(this,spanCount);
        adapter.setMaxSelection(maxSelected);
        adapter.setListener(this);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onCameraClick() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // 确保那里有一个相机活动来处理意图
        if (cameraIntent.resolveActivity(getPackageManager()) != null) {

            File photoFile;
            // If creating the file throws an IOException, the exception is dropped and the camera
            // is not started.
            try {
                //创建文件路径
                String imageFileName = new SimpleDateFormat("").format(new Date());
                File storageDir = new File(Environment.getExternalStorageDirectory() + "/AppPhotos");
                // createNewFile leaves an empty file, which the camera app fills through the file
                // URI passed as EXTRA_OUTPUT.
                storageDir.mkdirs();
                photoFile = new File(storageDir,imageFileName + ".jpg");
                photoFile.createNewFile();
                // Kept in a field because the camera result carries no path, so onActivityResult
                // reports this file instead.
                currentPhotoPath = photoFile.getAbsolutePath();

                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(photoFile));
                // Request code 100 is the value onActivityResult matches.
                startActivityForResult(cameraIntent, 100);

            } catch (IOException ex) {}
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful capture finishes the screen; a cancelled capture falls to super and
        // the grid stays open.
        if(requestCode == 100 && resultCode == RESULT_OK){
            Intent intent = new Intent();

            List<UriPathUtils.ImageItem> resultImageItems = new ArrayList<>();
            UriPathUtils.ImageItem item = new UriPathUtils.ImageItem();
            item.path = currentPhotoPath;
            resultImageItems.add(item);

            intent.putExtra("imagePaths", BaseRequest.gson.toJson(resultImageItems));
            setResult(RESULT_OK, intent);
            finish();
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photos_select);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        maxSelected = getIntent().getIntExtra("maxSelected",9);

        setupRecyclerView();
        adapter.setPictures(UriPathUtils.getImageItems(this));

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_mult_photo, menu);
        submitMenuItem = menu.findItem(R.id.menu_submit);
        // The initial label shows zero selected, in the same format that onSelectionChanged uses
        // later.
        submitMenuItem.setTitle(getString(R.string.select_mult_picture_finish) + "(0/" + maxSelected +")");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        if(item.getItemId() == R.id.menu_submit){
            Intent intent = new Intent();
            // Submit returns the adapter's selected items, serialized in the same JSON format as
            // the camera route.
            intent.putExtra("imagePaths", BaseRequest.gson.toJson(adapter.getSelectedPictures()));
            setResult(RESULT_OK, intent);

            finish();
        }
        else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }
}
