/*
 * Picks a single image from a three-column thumbnail grid or from the camera, and returns its file
 * path in the "path" extra. When the "crop" extra is true, the chosen path goes to CropActivity
 * first, and the cropped file's path is returned instead. onPhotoClick is the shared decision
 * point: grid taps call it directly, and a successful capture calls it with currentPhotoPath,
 * which createImageFile set before the camera started. Request codes 1 and 2 tell camera and crop
 * results apart in onActivityResult.
 */
package com.pelnolix.activitys.utils;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.pelnolix.R;
import com.pelnolix.adapters.ThumbnailAdapter;
import com.pelnolix.activitys.BaseActivity;
import com.pelnolix.helpers.UriPathUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PhotoSelectActivity extends BaseActivity implements ThumbnailAdapter.PhotoActionListener{

    private RecyclerView recyclerView;

    private ThumbnailAdapter adapter;

    private final int spanCount = 3;

    private String currentPhotoPath;

    private final int cameraRequestCode = 1;
    private final int cropRequestCode = 2;

    /**
     * Read from the "crop" extra in onCreate; false returns the picked path directly.
     */
    private boolean needCrop = false;

    private void requestCameraPermission(){
        // Uses request code 6. onRequestPermissionsResult only forwards to super, so nothing here
        // reacts to the answer.
        ActivityCompat.requestPermissions(PhotoSelectActivity.this, new String[] {Manifest.permission.CAMERA}, 6);
    }

    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";

        // Created in the shared public Pictures directory, with a unique part added between the
        // prefix and the suffix.
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES)      /* directory */
        );
        image.deleteOnExit();

        // Side effect: the camera result handler later reads this path.
        currentPhotoPath = image.getAbsolutePath();
        return image;
    }

    @Override
    public void onPhotoClick(String photoPath) {
        if(!needCrop) {
            Intent intent = new Intent();
            intent.putExtra("path", photoPath);
            setResult(RESULT_OK, intent);
            finish();
        }
        else{
            Intent intent = new Intent(this,CropActivity.class);
            intent.putExtra("path",photoPath);
            startActivityForResult(intent,cropRequestCode);
        }
    }

    public void setupRecyclerView(){
        recyclerView = (RecyclerView)findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new GridLayoutManager(this,spanCount));
        adapter = new ThumbnailAdapter(this,spanCount);
        adapter.setPhotoActionListener(this);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onCameraClick() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // 确保那里有一个相机活动来处理意图
        if (cameraIntent.resolveActivity(getPackageManager()) != null) {

            // Stays null if file creation fails, and then the camera is not launched.
            File photoFile = null;
            try {
                //创建文件路径
                photoFile = createImageFile();
            } catch (IOException ex) {}
            // 文件被创建了
            if (photoFile != null) {
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(photoFile));
                startActivityForResult(cameraIntent, cameraRequestCode);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A captured photo takes the same crop-or-return path as a grid tap.
        if(requestCode == cameraRequestCode && resultCode == RESULT_OK){
            onPhotoClick(currentPhotoPath);
        }
        else if(requestCode == cropRequestCode && resultCode == RESULT_OK){
            Intent intent = new Intent();
            // Forwards CropActivity's "path" result unchanged.
            intent.putExtra("path",data.getStringExtra("path"));
            setResult(RESULT_OK, intent);
            finish();
        }
        else{
            // A cancelled camera or crop lands here, and the grid stays open.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_select);
        // Camera permission is requested at run time only on Android 6.0 and above; older versions
        // grant it at install time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            int hasPermission = ActivityCompat.checkSelfPermission(PhotoSelectActivity.this,Manifest.permission.CAMERA);
            if (hasPermission != PackageManager.PERMISSION_GRANTED) {
                requestCameraPermission();
            }
        }

        // Must come before adapter.setPhotos, because the adapter is created here.
        setupRecyclerView();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        needCrop = getIntent().getBooleanExtra("crop",false);

        adapter.setPhotos(UriPathUtils.getImageItems(this));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
