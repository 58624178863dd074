/*
 * Edits an existing listing: onCreate reads the good from the "good" intent extra, fills the form
 * with its values and shows its current pictures, and the user may pick a replacement photo set
 * through a picker activity. On submit the form is checked first. Every photo (new picks, or the
 * current pictures taken from ImageLoader's disk cache) is then MD5-hashed and uploaded in
 * parallel, and only after all uploads finish is one JSON update sent with those hashes. Success
 * broadcasts "com.pelnolix.good" and returns to Navigation2Activity, and failure goes to
 * ErrorHandler. selectedPhotos is the state shared between picking, preview and upload.
 */
package com.pelnolix.activitys.good;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelnolix.R;
import com.pelnolix.activitys.BaseActivity;
import com.pelnolix.activitys.Navigation2Activity;
import com.pelnolix.activitys.utils.MultPhotosSelectActivity;
import com.pelnolix.commonutils.imageloader.ImageLoaderHelper;
import com.pelnolix.commonutils.internetrequest.BaseRequest;
import com.pelnolix.commonutils.internetrequest.api.GoodApi;
import com.pelnolix.commonutils.hash.FileHasher;
import com.pelnolix.commonutils.models.Good;
import com.pelnolix.commonutils.models.UserId;
import com.pelnolix.commonutils.storage.UserPreferences;
import com.pelnolix.helpers.ErrorHandler;
import com.pelnolix.helpers.FormatUtils;
import com.pelnolix.helpers.OssUploader;
import com.pelnolix.helpers.UriPathUtils;
import com.pelnolix.helpers.UriPathUtils.ImageItem;
import com.pelnolix.fragments.LoadingDialogFragment;
import com.pelnolix.views.AutoLineLayout;

import io.reactivex.functions.Function;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoodUpdateActivity extends BaseActivity implements View.OnClickListener {
    private TextView newTextView, secondHandTextView;
    private EditText detailEdit, titleEdit, priceEdit, originalPriceEdit;
    private AutoLineLayout photoLayout;
    private Button submitButton;
    private ImageView addPhotoView;
    /**
     * Deserialized listing as passed in. It supplies goodId for the update and the initial field
     * values, and its pictures are the keys used both for display and for the fallback re-upload.
     */
    private Good good; // 原始good对象
    private UserId userId;
    /**
     * Null means no picker result has come back, so the existing pictures are kept. A non-null
     * list, even an empty one, replaces them entirely.
     */
    private List<ImageItem> selectedPhotos = null;
    /**
     * Shown by validateAndSubmit and dismissed by whichever request callback ends the submission.
     */
    private LoadingDialogFragment loadingDialog = null;
    private GoodApi goodService = null;

    /**
     * Rebuilds the photo strip from selectedPhotos using MediaStore micro thumbnails looked up by
     * each item's imageId, so it fits items that came from the picker.
     */
    private void refreshPhotoViews() {
        // Clearing first drops the original picture views added in initViews, so the strip then
        // shows only the new selection.
        photoLayout.removeAllViews();
        final int imageSize = (int) getResources().getDimension(R.dimen.good_release_image_height);

        if (selectedPhotos != null) {
            for (int i = 0; i < selectedPhotos.size(); i++) {
                ImageView imageView = new ImageView(this);
                imageView.setLayoutParams(new LinearLayout.LayoutParams(imageSize, imageSize));
                imageView.setImageBitmap(MediaStore.Images.Thumbnails.getThumbnail(
                        this.getApplicationContext().getContentResolver(), selectedPhotos.get(i).imageId,
                        MediaStore.Images.Thumbnails.MICRO_KIND, null));

                photoLayout.addView(imageView);
            }
        }

        // The add button is re-added last so it always stays the final tile after the photos.
        photoLayout.addView(addPhotoView);
    }

    /**
     * Checks the fields in order and toasts only the first failure: title of 3 to 30 characters
     * inclusive, content of at least 9 characters, both prices non-empty, and one condition
     * chosen. Example: a 2-character title reports the title hint even if a price is also empty.
     */
    private void validateAndSubmit() {
        if (titleEdit.getText().toString().length() < 3 || titleEdit.getText().toString().length() > 30) {
            Toast.makeText(this, R.string.good_release_good_header_hint, Toast.LENGTH_SHORT).show();
        } else if (detailEdit.getText().toString().length() <= 8) {
            Toast.makeText(this, R.string.good_release_good_detail_hint, Toast.LENGTH_SHORT).show();
        } else if (originalPriceEdit.getText().toString().equals("")) {
            Toast.makeText(this, R.string.good_release_please_input_price, Toast.LENGTH_SHORT).show();
        } else if (priceEdit.getText().toString().equals("")) {
            Toast.makeText(this, R.string.good_release_please_input_price, Toast.LENGTH_SHORT).show();
        } else if (!newTextView.isSelected() && !secondHandTextView.isSelected()) {
            Toast.makeText(this, R.string.good_release_please_selected_new_old_degree, Toast.LENGTH_SHORT).show();
        } else {
            // Made non-cancelable so it stays up while the upload and update run; only the request
            // callbacks dismiss it.
            loadingDialog = LoadingDialogFragment.show(getSupportFragmentManager());
            loadingDialog.setCancelable(false);

            uploadPhotosAndSubmit();
        }
    }

    // 上传图片并提交数据
    private void uploadPhotosAndSubmit() {
        // An empty picker result means no photos were chosen, so the update is sent at once with
        // an empty pictures array.
        if (selectedPhotos != null && selectedPhotos.size() == 0) {
            submitDirectly(); // 没有上传图片
            return;
        }

        // With no new selection, the current pictures are re-uploaded so their hashes can be sent
        // again. If the good has no pictures at all, the update goes out without a pictures key.
        if (selectedPhotos == null) {
            if (good.pictures == null) {
                submitDirectly();
                return;
            }

            selectedPhotos = new ArrayList<>();
            for (String imagePath : good.pictures) {
                ImageItem item = new ImageItem();
                // Resolves each picture key to its file in ImageLoader's disk cache. These items
                // carry only a path, no imageId.
                item.path = ImageLoader.getInstance().getDiskCache().get(imagePath).getAbsolutePath();
                selectedPhotos.add(item);
            }
        }

        // Hashes are collected in selectedPhotos order, so the pictures array keeps the list order
        // whatever order the uploads finish in.
        final List<String> pictureHashes = new ArrayList<>();
        List<Observable<String>> uploadObservables = new ArrayList<>();
        // 准备上传图片
        for (ImageItem imageItem : selectedPhotos) {
            String extension = UriPathUtils.getExtension(imageItem.path);
            // An empty extension falls back to "jpg" for the uploaded file name.
            if (extension.equals(""))
                extension = "jpg";
            // The MD5 is computed synchronously here on the calling thread, before any upload
            // starts.
            pictureHashes.add(FileHasher.computeMd5(new File(imageItem.path)));
            // Each upload is set to run on the io scheduler. Nothing starts until the merged chain
            // below is subscribed.
            uploadObservables.add(OssUploader.uploadFileNamed(imageItem.path, extension, 6, this, userId)
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io()));
        }

        // 上传图片
        Observable.merge(uploadObservables)
                .ignoreElements()
                .andThen(Observable.just(0))
                .flatMap(new Function() {
                    // merge runs all uploads concurrently, and ignoreElements waits for every one
                    // to complete while dropping their results. just(0) then triggers this
                    // function once to build and send the update. A failing upload ends the chain
                    // in onError without sending the update.
                    @Override
                    public ObservableSource<String> apply(Object value) throws Exception {
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("title", titleEdit.getText().toString());
                            jsonObject.put("content", detailEdit.getText().toString());

                            if (pictureHashes != null) {
                                jsonObject.put("pictures", new JSONArray(pictureHashes));
                            }

                            // Prices are sent as whole cents: Float.parseFloat("0.29") * 100 gives
                            // 28.999998, which Math.round turns into 29. Text that is not a number
                            // throws here, and flatMap passes that exception on to onError.
                            jsonObject.put("originalPriceInCent", Math.round(Float.parseFloat(originalPriceEdit.getText().toString()) * 100));
                            jsonObject.put("presentPriceInCent", Math.round(Float.parseFloat(priceEdit.getText().toString()) * 100));
                            jsonObject.put("count", 1);
                            jsonObject.put("isNew", newTextView.isSelected());
                            jsonObject.put("isFixedPrice", false);
                        } catch (JSONException e) {
                            Log.e("error", e.toString());
                        }

                        // The update request becomes the chain's inner source, so its completion
                        // completes the whole chain.
                        return goodService.updateGoodFields(userId.userId,
                                good.goodId,
                                userId.token,
                                jsonObject.toString()).subscribeOn(io.reactivex.schedulers.Schedulers.io());
                    }
                })
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(
                        new DisposableObserver<String>() {
                            @Override
                            public void onComplete() {
                                // After success, the broadcast lets receivers of
                                // "com.pelnolix.good" refresh. CLEAR_TOP with SINGLE_TOP then
                                // returns to an existing Navigation2Activity and removes the
                                // activities above it, including this one.
                                loadingDialog.dismiss();
                                Toast.makeText(GoodUpdateActivity.this, R.string.good_update_update_success, Toast.LENGTH_SHORT).show();

                                Intent intent = new Intent();
                                intent.setAction("com.pelnolix.good");
                                sendBroadcast(intent);

                                Intent navigationIntent = new Intent(GoodUpdateActivity.this, Navigation2Activity.class);
                                navigationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                startActivity(navigationIntent);
                            }

                            // Any upload or update failure lands here. Closing the dialog gives
                            // control of the form back to the user.
                            @Override
                            public void onError(Throwable e) {
                                loadingDialog.dismiss();
                                ErrorHandler.handle(GoodUpdateActivity.this, e);
                            }

                            // Emitted responses are ignored; only completion signals success.
                            @Override
                            public void onNext(String s) {
                            }
                        }
                );
    }

    /**
     * Sends the update without uploading. When selectedPhotos is null the pictures key is omitted,
     * and when it is empty an empty array is sent.
     */
    private void submitDirectly() {
        List<String> pictureHashes = null;
        if (selectedPhotos != null) {
            pictureHashes = new ArrayList<>();
            for (int i = 0; i < selectedPhotos.size(); ++i) {
                // For an empty list the loop adds nothing, so pictureHashes stays an empty list
                // rather than null.
                pictureHashes.add(FileHasher.computeMd5(new File(selectedPhotos.get(i).path)));
            }
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("title", titleEdit.getText().toString());
            jsonObject.put("content", detailEdit.getText().toString());
            if (pictureHashes != null) {
                jsonObject.put("pictures", new JSONArray(pictureHashes));
            }
            // Same cent conversion as the upload path, e.g. "12.5" becomes 1250.
            jsonObject.put("originalPriceInCent", Math.round(Float.parseFloat(originalPriceEdit.getText().toString()) * 100));
            jsonObject.put("presentPriceInCent", Math.round(Float.parseFloat(priceEdit.getText().toString()) * 100));
            jsonObject.put("count", 1);
            jsonObject.put("isNew", newTextView.isSelected());
            jsonObject.put("isFixedPrice", false);
        } catch (JSONException e) {
            Log.e("error", e.toString());
        }

        // Results are delivered on the main thread because the callbacks touch the dialog and
        // start an activity.
        goodService.updateGoodFields(userId.userId,
                good.goodId,
                userId.token,
                jsonObject.toString()
        ).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<String>() {
                    // Same success handling as after an upload: broadcast, then return to the
                    // existing Navigation2Activity.
                    @Override
                    public void onComplete() {
                        loadingDialog.dismiss();
                        Toast.makeText(GoodUpdateActivity.this, R.string.good_update_update_success, Toast.LENGTH_SHORT).show();

                        Intent intent = new Intent();
                        intent.setAction("com.pelnolix.good");
                        sendBroadcast(intent);

                        Intent navigationIntent = new Intent(GoodUpdateActivity.this, Navigation2Activity.class);
                        navigationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(navigationIntent);
                    }

                    @Override
                    public void onError(Throwable e) {
                        loadingDialog.dismiss();
                        ErrorHandler.handle(GoodUpdateActivity.this, e);
                    }

                    @Override
                    public void onNext(String s) {
                    }
                });
    }

    /**
     * Must run after good is set, since it reads the good's fields and pictures.
     */
    public void initViews() {
        newTextView = (TextView) findViewById(R.id.tv_new);
        secondHandTextView = (TextView) findViewById(R.id.tv_second_hand);
        detailEdit = (EditText) findViewById(R.id.et_detail);
        titleEdit = (EditText) findViewById(R.id.et_title);
        priceEdit = (EditText) findViewById(R.id.et_price);
        originalPriceEdit = (EditText) findViewById(R.id.et_original_price);
        photoLayout = (AutoLineLayout) findViewById(R.id.ll_photo);
        // Built in code without an ID, so its getId() is View.NO_ID, which is the value onClick
        // compares against.
        addPhotoView = new ImageView(this);
        final int imageSize = (int) getResources().getDimension(R.dimen.good_release_image_height);
        addPhotoView.setLayoutParams(new LinearLayout.LayoutParams(imageSize, imageSize));
        addPhotoView.setImageResource(R.mipmap.add_new_photo);
        // Posting defers adding the original picture views until the layout's message queue runs.
        // They load from their picture keys through ImageLoader, and the add button is placed
        // after them.
        photoLayout.post(new Runnable() {
            @Override
            public void run() {
                if (good.pictures != null) {
                    for (String imageHash : good.pictures) {
                        ImageView imageView = new ImageView(GoodUpdateActivity.this);
                        imageView.setLayoutParams(new LinearLayout.LayoutParams(imageSize, imageSize));
                        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        ImageLoader.getInstance().displayImage(imageHash, imageView, ImageLoaderHelper.displayOptions);
                        photoLayout.addView(imageView);
                    }
                }
                photoLayout.addView(addPhotoView);
            }
        });
        submitButton = (Button) findViewById(R.id.btn_submit);

        newTextView.setOnClickListener(this);
        secondHandTextView.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        addPhotoView.setOnClickListener(this);

        // 加载自己原有的数据
        titleEdit.setText(good.title);
        detailEdit.setText(good.content);
        // Prices are held in cents on the good and formatted for editing here.
        originalPriceEdit.setText(FormatUtils.formatAmount(good.originalPriceInCent));
        priceEdit.setText(FormatUtils.formatAmount(good.presentPriceInCent));
        // Exactly one condition view starts selected, and onClick keeps the two exclusive.
        if (good.isNew) {
            newTextView.setSelected(true);
        } else {
            secondHandTextView.setSelected(true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 100 matches the picker launched from onClick. Cancelled or other results go
        // to the superclass.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            String array = data.getStringExtra("imagePaths");
            // The picker returns its selection as a JSON string of ImageItem. It replaces
            // selectedPhotos whole rather than adding to the original pictures.
            selectedPhotos = BaseRequest.gson.fromJson(array, new com.google.gson.reflect.TypeToken<List<ImageItem>>() {
            }.getType());
            refreshPhotoViews();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // tv_new and tv_second_hand act as a two-way toggle with one selected at a time.
        if (id == R.id.tv_new) {
            newTextView.setSelected(true);
            secondHandTextView.setSelected(false);
        } else if (id == R.id.tv_second_hand) {
            newTextView.setSelected(false);
            secondHandTextView.setSelected(true);
        } else if (id == R.id.btn_submit) {
            validateAndSubmit();
        } else if (id == addPhotoView.getId()) {
            startActivityForResult(new Intent(this, MultPhotosSelectActivity.class), 100);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_good_update);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // good and userId are loaded before initViews, which reads good.
        good = BaseRequest.gson.fromJson(getIntent().getStringExtra("good"), Good.class);

        userId = UserPreferences.getObject(this, UserId.class);

        initViews();

        // Created once per activity instance from the shared Retrofit.
        if (goodService == null)
            goodService = BaseRequest.retrofit.create(GoodApi.class);
    }
}
