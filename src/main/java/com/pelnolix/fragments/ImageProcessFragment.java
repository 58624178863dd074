/*
 * Shows a bitmap in an overlay editor whose buttons run RenderScriptFilters operations, rotate it,
 * reset it to its starting copy or save it as a JPEG. A caller supplies the image through
 * setBitmap and adds the fragment with attach, which also keeps the FragmentManager that close
 * needs. Filters and the reset run on the io scheduler behind a LoadingDialogFragment. Their
 * result comes back on the main thread, where the old current bitmap is recycled and the new one
 * is fitted to the ImageView by displayBitmap. Saving writes the current bitmap to a file and
 * passes its path to the host activity, which must implement OnImageSavedListener.
 */
package com.pelnolix.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelnolix.R;
import com.pelnolix.helpers.RenderScriptFilters;

import io.reactivex.observers.DisposableObserver;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ImageProcessFragment extends Fragment implements View.OnClickListener {


    private ImageView imageView;
    private View rootView;
    /**
     * Unedited copy made in setBitmap. showOriginal copies from it, so recycling or editing it
     * would break every later reset.
     */
    private Bitmap originalBitmap;
    /**
     * The image on screen and the input of every edit. This fragment owns it and recycles it
     * whenever an edit replaces it, and again in onDetach.
     */
    private Bitmap currentBitmap;
    /**
     * Set only by attach; close does nothing while it is null.
     */
    private FragmentManager fragmentManager;
    /**
     * Fraction of the fit-to-view size used by displayBitmap, leaving a margin around the image.
     */
    private float scale = 0.9f;

    /**
     * Set from the host activity in onAttach and cleared in onDetach; submit saves nothing while
     * it is null.
     */
    public OnImageSavedListener callback = null;

    /**
     * Replaces the edited image with a fresh mutable copy of originalBitmap, made on the io
     * thread, so the original itself stays available for later resets.
     */
    private void showOriginal() {
        // Shown before the work starts and dismissed in either onError or onComplete, so it never
        // outlives the request.
        final LoadingDialogFragment loadingDialog = LoadingDialogFragment.show(getFragmentManager());
        Observable.create(new ObservableOnSubscribe<Bitmap>() {
            @Override
            public void subscribe(ObservableEmitter<Bitmap> e) throws Exception {
                e.onNext(originalBitmap.copy(originalBitmap.getConfig(), true));
                e.onComplete();
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<Bitmap>() {
                    @Override
                    public void onNext(Bitmap value) {
                        // Recycled only now, after the replacement exists, because the old bitmap
                        // stays on screen until displayBitmap swaps in the new one.
                        currentBitmap.recycle();
                        currentBitmap = value;
                        displayBitmap(currentBitmap);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // The image stays as it was; the editor is freed again.
                        loadingDialog.dismiss();
                    }

                    @Override
                    public void onComplete() {
                        loadingDialog.dismiss();
                    }
                });
    }

    /**
     * Runs the sharpen filter on currentBitmap. Each result becomes the next input, so repeated
     * clicks stack the effect.
     */
    private void sharpen() {
        final LoadingDialogFragment loadingDialog = LoadingDialogFragment.show(getFragmentManager());
        Observable.create(new ObservableOnSubscribe<Bitmap>() {
            @Override
            public void subscribe(ObservableEmitter<Bitmap> e) throws Exception {
                e.onNext(RenderScriptFilters.sharpen(getActivity(), currentBitmap));
                e.onComplete();
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<Bitmap>() {
                    @Override
                    public void onNext(Bitmap value) {
                        currentBitmap.recycle();
                        currentBitmap = value;
                        displayBitmap(currentBitmap);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // The image stays as it was; the editor is freed again.
                        loadingDialog.dismiss();
                    }

                    @Override
                    public void onComplete() {
                        loadingDialog.dismiss();
                    }
                });
    }

    /**
     * Applies RenderScriptFilters.edgeDetect to currentBitmap, with the same threading and
     * replacement as sharpen.
     */
    private void enhance() {
        final LoadingDialogFragment loadingDialog = LoadingDialogFragment.show(getFragmentManager());
        Observable.create(new ObservableOnSubscribe<Bitmap>() {
            @Override
            public void subscribe(ObservableEmitter<Bitmap> e) throws Exception {
                e.onNext(RenderScriptFilters.edgeDetect(getActivity(), currentBitmap));
                e.onComplete();
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<Bitmap>() {
                    @Override
                    public void onNext(Bitmap value) {
                        currentBitmap.recycle();
                        currentBitmap = value;
                        displayBitmap(currentBitmap);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Unlike the other filters, this one logs the failure; String.valueOf
                        // turns a null message into the text null.
                        Log.d("ffff", String.valueOf(e.getMessage()));
                        loadingDialog.dismiss();
                    }

                    @Override
                    public void onComplete() {
                        loadingDialog.dismiss();
                    }
                });
    }

    /**
     * Same flow as sharpen, using the greyscale filter.
     */
    private void greyscale() {
        final LoadingDialogFragment loadingDialog = LoadingDialogFragment.show(getFragmentManager());
        Observable.create(new ObservableOnSubscribe<Bitmap>() {
            @Override
            public void subscribe(ObservableEmitter<Bitmap> e) throws Exception {
                e.onNext(RenderScriptFilters.greyscale(getActivity(), currentBitmap));
                e.onComplete();
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<Bitmap>() {
                    @Override
                    public void onNext(Bitmap value) {
                        currentBitmap.recycle();
                        currentBitmap = value;
                        displayBitmap(currentBitmap);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // The image stays as it was; the editor is freed again.
                        loadingDialog.dismiss();
                    }

                    @Override
                    public void onComplete() {
                        loadingDialog.dismiss();
                    }
                });
    }

    /**
     * Runs RenderScriptFilters.blur on currentBitmap, with the same flow as the other filters.
     */
    private void blackAndWhite() {
        final LoadingDialogFragment loadingDialog = LoadingDialogFragment.show(getFragmentManager());
        Observable.create(new ObservableOnSubscribe<Bitmap>() {
            @Override
            public void subscribe(ObservableEmitter<Bitmap> e) throws Exception {
                e.onNext(RenderScriptFilters.blur(getActivity(), currentBitmap));
                e.onComplete();
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<Bitmap>() {
                    @Override
                    public void onNext(Bitmap value) {
                        currentBitmap.recycle();
                        currentBitmap = value;
                        displayBitmap(currentBitmap);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // The image stays as it was; the editor is freed again.
                        loadingDialog.dismiss();
                    }

                    @Override
                    public void onComplete() {
                        loadingDialog.dismiss();
                    }
                });
    }

    /**
     * Saves only when a listener is attached. On an IOException from creating or writing the file
     * it returns without calling the listener.
     */
    private void submit() {
        if (callback != null) {
            File file;
            try {
                file = createImageFile();
                FileOutputStream fout = new FileOutputStream(file);
                // JPEG at quality 100, the highest setting the compressor accepts.
                currentBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fout);
                fout.close();
                file.deleteOnExit();
            } catch (IOException e) {
                return;
            }
            // Called after the stream is closed, so the file is complete when the listener reads
            // the path.
            callback.onImageSaved(file.getAbsolutePath());
        }
    }

    /**
     * Creates an empty file in the public Pictures directory. createTempFile adds a unique part
     * between the JPEG_timestamp_ prefix and the .jpg suffix, so two saves in the same second get
     * different names.
     */
    private File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES
        );
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
        image.deleteOnExit();
        return image;
    }

    /**
     * Turns the image a quarter turn clockwise on the main thread, with no loading dialog.
     * createBitmap with the rotation matrix returns a new bitmap with width and height swapped, so
     * 400x300 becomes 300x400; passing true smooths the resampling.
     */
    private void rotateRight() {
        Matrix mtx = new Matrix();
        mtx.postRotate(90);
        Bitmap outputImage = Bitmap.createBitmap(currentBitmap, 0, 0, currentBitmap.getWidth(), currentBitmap.getHeight(), mtx,
                true);
        if (currentBitmap != null) {
            currentBitmap.recycle();
        }
        currentBitmap = outputImage;
        displayBitmap(currentBitmap);
    }

    /**
     * Same as rotateRight but with -90 degrees, a quarter turn counter-clockwise.
     */
    private void rotateLeft() {
        Matrix mtx = new Matrix();
        mtx.postRotate(-90);
        Bitmap outputImage = Bitmap.createBitmap(currentBitmap, 0, 0, currentBitmap.getWidth(), currentBitmap.getHeight(), mtx,
                true);
        if (currentBitmap != null) {
            currentBitmap.recycle();
        }
        currentBitmap = outputImage;
        displayBitmap(currentBitmap);
    }

    /**
     * Removes this fragment through the manager recorded by attach; if the fragment was added some
     * other way, nothing happens.
     */
    public void close() {
        if (fragmentManager != null)
            fragmentManager.beginTransaction().remove(this).commit();
    }

    /**
     * Fits the bitmap inside the view. The translation puts the bitmap's centre on the view's
     * centre; then the smaller of the width and height ratios, times scale, resizes it about that
     * centre. For a 1000x800 view and a 2000x1000 bitmap the shift is (-500, -100), the ratios are
     * 0.5 and 0.8, and the scale is 0.5 x 0.9 = 0.45, giving a 900x450 image centred in the view.
     */
    public void displayBitmap(Bitmap bitmap) {
        Matrix matrix = new Matrix();
        matrix.postTranslate(imageView.getWidth() / 2 - bitmap.getWidth() / 2, imageView.getHeight() / 2 - bitmap.getHeight() / 2);
        float scaleValue = imageView.getWidth() * 1.0f / bitmap.getWidth() < imageView.getHeight() * 1.0f / bitmap.getHeight() ? imageView.getWidth() * 1.0f / bitmap.getWidth() : imageView.getHeight() * 1.0f / bitmap.getHeight();
        scaleValue *= scale;
        matrix.postScale(scaleValue, scaleValue, imageView.getWidth() / 2, imageView.getHeight() / 2);
        imageView.setImageBitmap(bitmap);
        imageView.setImageMatrix(matrix);
    }

    /**
     * Adds this fragment over the activity's content root under the tag image_process, and keeps
     * the manager for close.
     */
    public void attach(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
        fragmentManager.beginTransaction().add(android.R.id.content, this, "image_process").commit();
    }

    /**
     * Must be called before the view is created, since onCreateView shows currentBitmap. The
     * passed bitmap itself becomes currentBitmap and is later recycled here; a mutable copy is
     * kept as the original.
     */
    public void setBitmap(Bitmap bitmap) {
        currentBitmap = bitmap;
        originalBitmap = bitmap.copy(bitmap.getConfig(), true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host activity that does not implement OnImageSavedListener makes this cast throw
        // ClassCastException.
        callback = (OnImageSavedListener) getActivity();
    }

    @Override
    public void onClick(View v) {
        // Each of the nine buttons wired in onCreateView maps to one operation; any other id does
        // nothing.
        switch (v.getId()) {
            case R.id.btn_origin:
                showOriginal();
                break;
            case R.id.btn_sharpen:
                sharpen();
                break;
            case R.id.btn_enhance:
                enhance();
                break;
            case R.id.btn_back:
                close();
                break;

            case R.id.btn_submit:
                submit();
                break;

            case R.id.btn_rotate_right:
                rotateRight();
                break;

            case R.id.btn_rotate_left:
                rotateLeft();
                break;

            case R.id.btn_grey:
                greyscale();
                break;
            case R.id.btn_bw:
                blackAndWhite();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_image_process, container, false);

        imageView = (ImageView) rootView.findViewById(R.id.imageView);

        rootView.findViewById(R.id.btn_sharpen).setOnClickListener(this);
        rootView.findViewById(R.id.btn_enhance).setOnClickListener(this);
        rootView.findViewById(R.id.btn_back).setOnClickListener(this);
        rootView.findViewById(R.id.btn_submit).setOnClickListener(this);
        rootView.findViewById(R.id.btn_rotate_left).setOnClickListener(this);
        rootView.findViewById(R.id.btn_rotate_right).setOnClickListener(this);
        rootView.findViewById(R.id.btn_grey).setOnClickListener(this);
        rootView.findViewById(R.id.btn_origin).setOnClickListener(this);
        rootView.findViewById(R.id.btn_bw).setOnClickListener(this);

        // Posted so the fit runs after the ImageView has been laid out; before layout its width
        // and height are 0 and the scale would be 0.
        imageView.post(new Runnable() {
            @Override
            public void run() {
                displayBitmap(currentBitmap);
            }
        });
        return rootView;
    }

    @Override
    public void onDetach() {
        // Clearing the callback stops submit from reaching a detached activity. The current bitmap
        // is recycled because this fragment owns it.
        callback = null;
        if (currentBitmap != null)
            currentBitmap.recycle();
        super.onDetach();
    }

    /**
     * Implemented by the host activity to receive the absolute path of the saved JPEG.
     */
    public interface OnImageSavedListener {
        void onImageSaved(String path);
    }
}
