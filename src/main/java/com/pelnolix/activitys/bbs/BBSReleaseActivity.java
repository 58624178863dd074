/*
 * Lets the user compose a bulletin with a title, body text and up to nine photos, then publish it.
 * Photos come from the multi-select screen (request 100) and are appended, or from the gallery
 * screen (request 101), whose returned list replaces the current one; showPhotos redraws the strip
 * after either. On release, submit checks the text fields and shows a loading dialog. With photos,
 * it runs every upload in parallel and calls createBulletin only after all of them finish. Without
 * photos, it calls createBulletin directly. Success sets RESULT_OK and closes the screen, and any
 * error is passed to ErrorHandler.
 */
package com.pelnolix.activitys.bbs;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.pelnolix.R;
import com.pelnolix.activitys.BaseActivity;
import com.pelnolix.activitys.utils.ImageGalleryActivity;
import com.pelnolix.activitys.utils.MultPhotosSelectActivity;
import com.pelnolix.commonutils.internetrequest.BaseRequest;
import com.pelnolix.commonutils.internetrequest.api.BulletinApi;
import com.pelnolix.commonutils.models.UserId;
import com.pelnolix.commonutils.storage.UserPreferences;
import com.pelnolix.commonutils.hash.FileHasher;
import com.pelnolix.helpers.BitmapSampler;
import com.pelnolix.helpers.ErrorHandler;
import com.pelnolix.helpers.OssUploader;
import com.pelnolix.helpers.UriPathUtils;
import com.pelnolix.fragments.LoadingDialogFragment;
import com.pelnolix.views.AutoLineLayout;

import io.reactivex.functions.Function;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BBSReleaseActivity extends BaseActivity{

    //需要保留的成员变量
    private List<UriPathUtils.ImageItem> selectedImages =null;//在选择照片和查看照片时需要
    /**
     * Built once in onCreate from BaseRequest.retrofit and used by both submit paths.
     */
    private BulletinApi bbsService = null;
    /**
     * Set once submit passes validation, and dismissed by whichever observer callback ends the
     * request, success or error.
     */
    private LoadingDialogFragment loadingDialog = null;
    /**
     * Loaded from UserPreferences in onCreate; its userId and token go into every createBulletin
     * call, and the object is also passed to each upload.
     */
    private UserId currentUser;

    //界面控件
    private EditText titleEdit;
    private EditText contentEdit;
    private AutoLineLayout photoLayout;
    private ImageView addPhotoButton;
    /**
     * Pixel size from R.dimen.bbs_release_photo_length, used as the width and height of each
     * thumbnail and of the add button, and passed to the bitmap decoder.
     */
    private int photoSize;

    /**
     * Clears the strip and rebuilds it: one thumbnail per selected image, in list order, with the
     * add button appended last.
     */
    private void showPhotos() {
        photoLayout.removeAllViews();

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Thumbnails are added before the add button, so a thumbnail's child index equals
                // its position in selectedImages, and the gallery opens at that image. The add
                // button has its own listener and never reaches this code.
                int index = photoLayout.indexOfChild(view);
                if(index != -1){
                    Intent intent = new Intent(BBSReleaseActivity.this, ImageGalleryActivity.class);
                    intent.putExtra("imagePaths", BaseRequest.gson.toJson(selectedImages));
                    intent.putExtra("clickIndex", index);
                    startActivityForResult(intent, 101);
                }
            }
        };

        if(selectedImages != null) {
            for (int i = 0; i < selectedImages.size(); i++) {
                ImageView imageView = new ImageView(this);
                imageView.setLayoutParams(new LinearLayout.LayoutParams(photoSize, photoSize));

                imageView.setImageBitmap(BitmapSampler.decodeSampledBitmap(selectedImages.get(i).path, photoSize));

                imageView.setOnClickListener(listener);
                photoLayout.addView(imageView);
            }
        }
        // removeAllViews also detached the add button, so it is re-added here. Keeping it last
        // means it never shifts the thumbnail indices.
        photoLayout.addView(addPhotoButton);
        // Nine is the photo limit: with 9 images the button is hidden, and with 8 it stays visible
        // and the picker allows one more.
        addPhotoButton.setVisibility(selectedImages.size() == 9 ? View.GONE : View.VISIBLE);
    }

    /**
     * The title is checked first, then the content, so only one toast shows per attempt.
     */
    private void submit() {
        // Only the exact empty string is rejected, so a title of spaces passes this check.
        if (titleEdit.getText().toString().equals(""))
            Toast.makeText(this, R.string.bbs_release_title_null, Toast.LENGTH_SHORT).show();
        else if (contentEdit.getText().toString().equals(""))
            Toast.makeText(this, R.string.bbs_release_content_null, Toast.LENGTH_SHORT).show();
        else {
            // Nothing disables the menu while this dialog is up; it is dismissed only in onError
            // or onComplete.
            loadingDialog = LoadingDialogFragment.show(getSupportFragmentManager());
            if (selectedImages != null&&selectedImages.size()!=0) {
                List uploadList = new ArrayList<>();
                final List<String> md5List = new ArrayList<String>();

                for (int i = 0; i < selectedImages.size(); i++) {
                    // Hashes are added in the same order as the uploads, so the JSON list sent
                    // with the bulletin lines up with selectedImages.
                    md5List.add(FileHasher.computeMd5(new File(selectedImages.get(i).path)));
                    uploadList.add(
                            OssUploader.uploadFile(selectedImages.get(i).path, 6, this, currentUser).
                                    subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    );
                }

                //提交图片
                Observable.merge(uploadList).ignoreElements().andThen(Observable.just(0)).flatMap(new Function<Object, ObservableSource<String>>(){
                    // Runs only once: merge runs all uploads at once, ignoreElements drops their
                    // values, and andThen emits the single 0 only after every upload has
                    // completed. If any upload fails, this step is skipped and onError runs
                    // instead.
                    public ObservableSource<String> apply(Object value) throws Exception{
                        return bbsService.createBulletin(
                                currentUser.userId,
                                currentUser.token,
                                titleEdit.getText().toString(),
                                contentEdit.getText().toString(),
                                BaseRequest.gson.toJson(md5List)
                        ).subscribeOn(io.reactivex.schedulers.Schedulers.io());
                    }
                }).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(new DisposableObserver<String>() {
                            // The response body is not used; completion alone counts as success.
                            @Override public void onNext(String s){}
                            @Override public void onError(Throwable throwable) {
                                ErrorHandler.handle(BBSReleaseActivity.this, throwable);
                                loadingDialog.dismiss();
                            }
                            @Override public void onComplete() {
                                Toast.makeText(BBSReleaseActivity.this, R.string.bbs_release_success, Toast.LENGTH_SHORT).show();
                                loadingDialog.dismiss();
                                // RESULT_OK tells the calling screen that a bulletin was created.
                                setResult(RESULT_OK);
                                finish();
                            }
                        });

            } else submitWithoutPhotos();
        }
    }

    /**
     * Called only when selectedImages is null or empty, so md5List stays empty and is sent as the
     * JSON array "[]".
     */
    private void submitWithoutPhotos(){
        final List<String> md5List = new ArrayList<String>();
        if(selectedImages != null)
            for (int i = 0; i < selectedImages.size(); i++)
                md5List.add(FileHasher.computeMd5(new File(selectedImages.get(i).path)));

        bbsService.createBulletin(currentUser.userId, currentUser.token,
                titleEdit.getText().toString(),
                contentEdit.getText().toString(),
                BaseRequest.gson.toJson(md5List)
        ).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<String>() {
                    @Override public void onNext(String s){}
                    @Override public void onError(Throwable throwable) {
                        ErrorHandler.handle(BBSReleaseActivity.this, throwable);
                        loadingDialog.dismiss();
                    }
                    @Override public void onComplete() {
                        Toast.makeText(BBSReleaseActivity.this, R.string.bbs_release_success, Toast.LENGTH_SHORT).show();
                        loadingDialog.dismiss();
                        setResult(RESULT_OK);
                        finish();
                    }
                });
    }

    /**
     * Must run before any picker result or menu action, because it creates the views and the image
     * list those paths use.
     */
    public void initViews() {
        titleEdit = (EditText) findViewById(R.id.et_title);
        contentEdit = (EditText) findViewById(R.id.et_content);

        photoLayout = (AutoLineLayout) findViewById(R.id.ll_photo);
        // getDimension returns pixels as a float; the cast drops the fraction, so 120.6 becomes
        // 120.
        photoSize = (int)this.getResources().getDimension(R.dimen.bbs_release_photo_length);
        //初始化添加照片按钮
        addPhotoButton = new ImageView(this);
        addPhotoButton.setImageResource(R.mipmap.add_new_photo);
        addPhotoButton.setLayoutParams(new LinearLayout.LayoutParams(photoSize, photoSize));
        photoLayout.addView(addPhotoButton);
        // Starts empty rather than null, so the add listener, onActivityResult and showPhotos can
        // call size() and addAll right away.
        selectedImages = new ArrayList<>();
        //点击添加照片响应
        addPhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(BBSReleaseActivity.this, MultPhotosSelectActivity.class);
                // Caps the picker at the remaining slots: with 3 photos already chosen, up to 6
                // more can be picked.
                intent.putExtra("maxSelected", 9 - selectedImages.size());
                startActivityForResult(intent, 100);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 100 && resultCode == RESULT_OK) {
            // Appends the picker's result, a JSON list of ImageItem, to the photos already chosen.
            selectedImages.addAll(BaseRequest.gson.fromJson(data.getStringExtra("imagePaths"),
                    new com.google.gson.reflect.TypeToken<List<UriPathUtils.ImageItem>>() {}.getType())
            );
            showPhotos();
        } else if (requestCode == 101 && resultCode == RESULT_OK) {
            // The gallery sends back the full list, which replaces the current one.
            selectedImages.clear();
            selectedImages.addAll(BaseRequest.gson.fromJson(data.getStringExtra("imagePaths"),
                    new com.google.gson.reflect.TypeToken<List<UriPathUtils.ImageItem>>() {}.getType())
            );
            showPhotos();
        } else super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * initViews runs before the title and content extras are applied, because the EditText fields
     * must exist first. Either extra may be absent, and the field then stays empty.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bbsrelease);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        initViews();

        String title = getIntent().getStringExtra("title");
        String content = getIntent().getStringExtra("content");

        if(title != null) titleEdit.setText(title);
        if(content != null) contentEdit.setText(content);

        currentUser = UserPreferences.getObject(this, UserId.class);
        if (bbsService == null)
            bbsService = BaseRequest.retrofit.create(BulletinApi.class);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_bbs_release, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        // Only the release item is handled here; every other item, such as home-up, goes to the
        // base class.
        if (item.getItemId() == R.id.menu_release)
            submit();
        else
            handled = super.onOptionsItemSelected(item);
        return handled;
    }
}
