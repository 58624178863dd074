/*
 * Form for listing a good for sale, with title, details, original and current price, new or
 * second-hand, and up to nine photos. On start it makes sure the user's Alipay name and account
 * are known. If no user info is stored it fetches it first; if a field is missing it opens
 * AliPayVerificationActivity, and leaving that without RESULT_OK closes this form. Photos are
 * added through a multi-select screen and reviewed through a gallery screen, and refreshPhotos
 * rebuilds the thumbnail row after each. Submit validates the inputs, uploads every photo, uses
 * each file's hash as its picture reference and creates the good once all uploads finish.
 */
package com.pelnolix.activitys.good;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnolix.R;
import com.pelnolix.activitys.BaseActivity;
import com.pelnolix.activitys.utils.ImageGalleryActivity;
import com.pelnolix.activitys.utils.MultPhotosSelectActivity;
import com.pelnolix.commonutils.hash.FileHasher;
import com.pelnolix.commonutils.internetrequest.BaseRequest;
import com.pelnolix.commonutils.internetrequest.api.DownloadApi;
import com.pelnolix.commonutils.internetrequest.api.GoodApi;
import com.pelnolix.commonutils.internetrequest.api.UserService;
import com.pelnolix.commonutils.models.Good;
import com.pelnolix.commonutils.models.UserId;
import com.pelnolix.commonutils.models.UserInfo;
import com.pelnolix.commonutils.storage.UserPreferences;
import com.pelnolix.fragments.LoadingDialogFragment;
import com.pelnolix.helpers.BitmapSampler;
import com.pelnolix.helpers.ErrorHandler;
import com.pelnolix.helpers.OssUploader;
import com.pelnolix.helpers.UriPathUtils.ImageItem;
import com.pelnolix.views.AutoLineLayout;

import io.reactivex.functions.Function;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GoodReleaseActivity extends BaseActivity implements View.OnClickListener {

    private TextView newTab = null;
    private TextView secondHandTab = null;

    private EditText titleInput = null;
    private EditText detailInput = null;
    private EditText priceInput = null;
    private EditText originalPriceInput = null;
    private ImageView addPhotoView = null;

    private Button submitButton = null;

    private int uploadedCount;
    /**
     * Shown by checkInput and dismissed by the callbacks of whichever create request runs.
     */
    private LoadingDialogFragment loadingDialog;
    private UserId userId;
    private GoodApi goodService = null;
    private DownloadApi uploadService = null;

    /**
     * Created in initViews. The photo buttons and maxSelected keep it at nine items or fewer.
     */
    private List<ImageItem> selectedImages = null;
    /**
     * File hashes in the same order as selectedImages, sent as the good's pictures.
     */
    private List<String> imagePaths = null;
    private AutoLineLayout photoLayout = null;
    private UserService userService;
    private UserInfo userInfo;


    /**
     * Checks run in order, and only the first failure is toasted. The title must be 3 to 30
     * characters and the details at least 9. Both prices must be non-empty, and one condition tab
     * must be selected. The dialog is made non-cancelable so it stays up while uploads run.
     */
    private void checkInput(){

        if(titleInput.getText().toString().length() < 3 || titleInput.getText().toString().length() > 30){
            Toast.makeText(this,R.string.good_release_good_header_hint,Toast.LENGTH_SHORT).show();
        }else if(detailInput.getText().toString().length() <= 8){
            Toast.makeText(this,R.string.good_release_good_detail_hint,Toast.LENGTH_SHORT).show();
        }else if(originalPriceInput.getText().toString().equals("")){
            Toast.makeText(this,R.string.good_release_please_input_price,Toast.LENGTH_SHORT).show();
        }else if(priceInput.getText().toString().equals("")){
            Toast.makeText(this,R.string.good_release_please_input_price,Toast.LENGTH_SHORT).show();
        }else if(!newTab.isSelected() && !secondHandTab.isSelected()){
            Toast.makeText(this,R.string.good_release_please_selected_new_old_degree,Toast.LENGTH_SHORT).show();
        }else{
            loadingDialog = LoadingDialogFragment.show(getSupportFragmentManager());
            loadingDialog.setCancelable(false);
            releaseWithPhotos();
        }
    }


    /**
     * Used when there are no photos, so pictures holds whatever imagePaths currently is. Prices
     * convert to cents with rounding: "12.34" times 100f may land just below 1234, and Math.round
     * brings it back to 1234.
     */
    private void releaseGood(){
        Good good = new Good();
        good.title = titleInput.getText().toString();
        good.content = detailInput.getText().toString();
        good.pictures = imagePaths;
        good.originalPriceInCent = Math.round(Float.parseFloat(originalPriceInput.getText().toString()) * 100f);
        good.presentPriceInCent = Math.round(Float.parseFloat(priceInput.getText().toString()) * 100f);
        good.count = 1;
        good.isNew = newTab.isSelected();
        good.isFixedPrice = false;

        goodService.createGood(userId.userId, userId.token, BaseRequest.gson.toJson(good))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<String>() {
                    @Override
                    public void onComplete() {
                        loadingDialog.dismiss();
                        // The result is set before finish so the caller can tell the listing was
                        // created.
                        setResult(RESULT_OK);
                        Toast.makeText(GoodReleaseActivity.this,R.string.good_release_release_success,Toast.LENGTH_SHORT).show();
                        finish();
                    }

                    @Override
                    public void onError(Throwable e) {
                        loadingDialog.dismiss();
                        ErrorHandler.handle(GoodReleaseActivity.this, e);
                    }

                    @Override
                    public void onNext(String value) {
                        handleResult(value);
                    }

                    public void handleResult(String value){

                    }
                });

    }

    /**
     * Rebuilds the row from scratch. Each thumbnail is a square of good_release_image_height,
     * decoded at that size to limit memory use.
     */
    private void refreshPhotos(){
        photoLayout.removeAllViews();

        final int photoHeight = (int) getResources().getDimension(R.dimen.good_release_image_height);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Thumbnails are added in list order before the add button, so a child index
                // equals the position in selectedImages.
                int clickIndex = photoLayout.indexOfChild(v);
                if(clickIndex != -1){
                    Intent intent = new Intent(GoodReleaseActivity.this, ImageGalleryActivity.class);
                    String pathArrary = BaseRequest.gson.toJson(selectedImages);
                    intent.putExtra("imagePaths", pathArrary);
                    intent.putExtra("clickIndex", clickIndex);
                    // The gallery gets the whole list plus the tapped index. Its result, request
                    // 101, replaces the list.
                    startActivityForResult(intent, 101);
                }
            }
        };

        if(selectedImages != null){

            for (int i=0;i<selectedImages.size();i++){
                ImageView imageView = new ImageView(this);
                imageView.setLayoutParams(new LinearLayout.LayoutParams(photoHeight,photoHeight));
                imageView.setImageBitmap(BitmapSampler.decodeSampledBitmap(selectedImages.get(i).path,photoHeight));
                imageView.setOnClickListener(listener);

                photoLayout.addView(imageView);
            }
        }

        // The add button is re-added last and hidden once nine photos are chosen.
        photoLayout.addView(addPhotoView);
        addPhotoView.setVisibility((selectedImages.size() == 9) ? View.GONE : View.VISIBLE);
    }

    /**
     * Without photos it goes straight to releaseGood. Otherwise each hash is computed before its
     * upload is queued, so imagePaths matches the photo order.
     */
    private void releaseWithPhotos(){
        if(selectedImages == null || selectedImages.size() == 0){
            releaseGood();
        }else{
            imagePaths = new ArrayList<>();
            uploadedCount = 0;
            List<Observable<?>> uploadRequests = new ArrayList<>();
            for(int i=0;i<selectedImages.size();i++){
                ImageItem image = selectedImages.get(i);
                String hash = FileHasher.computeMd5(new File(image.path));
                imagePaths.add(hash);
                // Each upload is subscribed on the io scheduler, so merge runs them concurrently.
                uploadRequests.add(OssUploader.uploadFile(selectedImages.get(i).path,6,this,userId).subscribeOn(io.reactivex.schedulers.Schedulers.io()));
            }

            // 所有图片上传完成后再提交商品
            Observable.merge(uploadRequests).ignoreElements().andThen(Observable.just(0))
                    .flatMap(new Function<Object, ObservableSource<String>>() {
                        @Override
                        public ObservableSource<String> apply(Object value) throws Exception {
                            // The good is built from the inputs as they are once the uploads end.
                            Good good = new Good();
                            good.title = titleInput.getText().toString();
                            good.content = detailInput.getText().toString();
                            good.pictures = imagePaths;
                            good.originalPriceInCent = Math.round(Float.parseFloat(originalPriceInput.getText().toString()) * 100f);
                            good.presentPriceInCent = Math.round(Float.parseFloat(priceInput.getText().toString()) * 100f);
                            good.count = 1;
                            good.isNew = newTab.isSelected();
                            good.isFixedPrice = false;

                            return goodService.createGood(userId.userId,userId.token,BaseRequest.gson.toJson(good)).subscribeOn(io.reactivex.schedulers.Schedulers.io());
                        }
                    })
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(new DisposableObserver<String>() {
                        @Override
                        public void onComplete() {
                            loadingDialog.dismiss();
                            setResult(RESULT_OK);
                            Toast.makeText(GoodReleaseActivity.this,R.string.good_release_release_success,Toast.LENGTH_SHORT).show();
                            finish();
                        }

                        @Override
                        public void onError(Throwable e) {
                            loadingDialog.dismiss();
                            ErrorHandler.handle(GoodReleaseActivity.this, e);
                        }

                        @Override
                        public void onNext(String value) {
                            handleResult(value);
                        }

                        public void handleResult(String value){

                        }
                    });
        }
    }

    /**
     * Saves the fetched info to preferences inside map, before delivery, so a later start finds it
     * stored. If the Alipay name or account is null, verification opens with request code 103.
     */
    private void checkAliPayAccount(){
        final LoadingDialogFragment dialog = LoadingDialogFragment.show(getSupportFragmentManager());
        userService.getUserInfo(userId.userId, userId.token)
                .map(new Function<UserInfo, UserInfo>() {
                    @Override
                    public UserInfo apply(UserInfo value) {
                        UserPreferences.saveObject(GoodReleaseActivity.this,value);
                        return value;
                    }
                })
                .subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<UserInfo>() {
                    @Override
                    public void onComplete() {
                        dialog.dismiss();
                    }

                    @Override
                    public void onError(Throwable e) {
                        ErrorHandler.handle(GoodReleaseActivity.this, e);
                        dialog.dismiss();
                    }

                    @Override
                    public void onNext(UserInfo value) {
                        handleUserInfo(value);
                    }

                    public void handleUserInfo(UserInfo value){
                        userInfo = value;
                        if(userInfo.alipayName == null || userInfo.alipayAccount == null){
                            Intent intent = new Intent(GoodReleaseActivity.this,AliPayVerificationActivity.class);
                            startActivityForResult(intent,103);
                        }
                    }
                });
    }


    /**
     * Request 100 appends the newly picked photos. Request 101 replaces the list with the
     * gallery's, so removals made there take effect. Request 103 closes the form on any result
     * other than RESULT_OK and leaves it open on success.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 100 && resultCode == RESULT_OK){
            String imagesString = data.getStringExtra("imagePaths");
            com.google.gson.reflect.TypeToken<List<ImageItem>> type = new com.google.gson.reflect.TypeToken<List<ImageItem>>(){};
            selectedImages.addAll(BaseRequest.gson.fromJson(imagesString,type.getType()));
            refreshPhotos();
        }else if(requestCode == 101 && resultCode == RESULT_OK){

            selectedImages.clear();
            String imagesString = data.getStringExtra("imagePaths");
            com.google.gson.reflect.TypeToken<List<ImageItem>> type = new com.google.gson.reflect.TypeToken<List<ImageItem>>(){};
            selectedImages.addAll(BaseRequest.gson.fromJson(imagesString,type.getType()));
            refreshPhotos();
        }else if(requestCode == 103){
            if(resultCode != RESULT_OK){
                finish();
            }
        }else{
            super.onActivityResult(requestCode, resultCode, data);
        }

    }


    /**
     * The add button is built in code and added in a posted runnable, so it joins photoLayout on a
     * later pass of the main thread.
     */
    public void initViews() {
        newTab = (TextView) findViewById(R.id.tv_new);
        secondHandTab = (TextView) findViewById(R.id.tv_second_hand);
        detailInput = (EditText) findViewById(R.id.et_detail);
        titleInput = (EditText) findViewById(R.id.et_title);
        priceInput = (EditText) findViewById(R.id.et_price);
        originalPriceInput = (EditText) findViewById(R.id.et_original_price);
        photoLayout = (AutoLineLayout) findViewById(R.id.ll_photo);
        addPhotoView = new ImageView(this);
        int photoHeight = (int) getResources().getDimension(R.dimen.good_release_image_height);
        addPhotoView.setLayoutParams(new LinearLayout.LayoutParams(photoHeight,photoHeight));
        addPhotoView.setImageResource(R.mipmap.add_new_photo);

        photoLayout.post(new Runnable() {
            @Override
            public void run() {
                photoLayout.addView(addPhotoView);
            }
        });

        submitButton = (Button) findViewById(R.id.btn_submit);

        newTab.setOnClickListener(this);
        secondHandTab.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        addPhotoView.setOnClickListener(this);

        // Must exist before onClick, onActivityResult or refreshPhotos touch it.
        selectedImages = new ArrayList<>();
    }

    @Override
    public void onClick(View v) {
        // The two condition tabs are kept mutually exclusive through their selected state, which
        // checkInput and the created good read.
        if(v.getId() == R.id.tv_new){
            newTab.setSelected(true);
            secondHandTab.setSelected(false);
        }else if( v.getId() == R.id.tv_second_hand){
            newTab.setSelected(false);
            secondHandTab.setSelected(true);
        }else if(v.getId() == R.id.btn_submit){
            checkInput();
        }else if(v.getId() == addPhotoView.getId()){
            if(selectedImages.size() == 9){
                Toast.makeText(this,R.string.good_release_full_photo,Toast.LENGTH_SHORT).show();
            }else{
                Intent intent = new Intent(this, MultPhotosSelectActivity.class);
                // Limits the picker to the free slots: with 4 photos chosen, at most 5 more can be
                // picked.
                intent.putExtra("maxSelected", 9 - selectedImages.size());
                startActivityForResult(intent, 100);
            }
        }
    }


    /**
     * userId and all three services are set up here before any request can run.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_good_release);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        initViews();
        userId = UserPreferences.getObject(this, UserId.class);

        if(goodService == null){
            goodService = BaseRequest.retrofit.create(GoodApi.class);
        }

        if(uploadService == null){
            uploadService = BaseRequest.retrofit.create(DownloadApi.class);
        }

        if(userService == null){
            userService = BaseRequest.retrofit.create(UserService.class);
        }

        // Stored info with a missing Alipay field goes straight to verification. With no stored
        // info, checkAliPayAccount fetches it first and decides there.
        userInfo = UserPreferences.getObject(this, UserInfo.class);
        if(userInfo == null){
            checkAliPayAccount();
        }else{
            if(userInfo.alipayAccount == null || userInfo.alipayName == null){
                Intent intent = new Intent(this,AliPayVerificationActivity.class);
                startActivityForResult(intent,103);
            }
        }



    }
}
