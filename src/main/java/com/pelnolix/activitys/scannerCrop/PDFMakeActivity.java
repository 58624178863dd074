/*
 * Collects scanned page images in a three-column grid, turns them into one PDF with each image on
 * its own page, uploads that file and then closes. The grid's add tile opens ScannerActivity with
 * request code 100, and each image path it returns is appended to the adapter. The make menu item
 * runs submitPdf. It needs at least one image, writes the PDF on the IO scheduler, and on the main
 * thread passes the file path to the uploader together with the user id read in onCreate. A single
 * loading dialog covers both generation and upload, and whichever terminal callback runs dismisses
 * it.
 */
package com.pelnolix.activitys.scannerCrop;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.lowagie.text.Document;
import com.lowagie.text.pdf.PdfWriter;
import com.pelnolix.R;
import com.pelnolix.adapters.PhotoGridAdapter;
import com.pelnolix.activitys.BaseActivity;
import com.pelnolix.commonutils.models.UserId;
import com.pelnolix.commonutils.storage.UserPreferences;
import com.pelnolix.helpers.ErrorHandler;
import com.pelnolix.helpers.OssUploader;
import com.pelnolix.fragments.LoadingDialogFragment;

import io.reactivex.observers.DisposableObserver;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PDFMakeActivity extends BaseActivity implements PhotoGridAdapter.OnAddClickListener {

    /**
     * The grid layout manager and the adapter both get this column count, so their cell layouts
     * agree.
     */
    private final int spanCount = 3;

    /**
     * Read from preferences in onCreate and used only when the upload starts.
     */
    private UserId userId;
    private RecyclerView imageRecyclerView;
    private PhotoGridAdapter imageAdapter;

    private void submitPdf() {

        // With no images, nothing is generated or uploaded; the user gets a message and the screen
        // stays as it is.
        if(imageAdapter.getPaths().size() == 0) {
            Toast.makeText(this, R.string.pdf_make_no_image, Toast.LENGTH_SHORT).show();
            return;
        }

        // This dialog stays up through generation and upload. A generation error dismisses it;
        // otherwise the upload's error or completion callback does.
        LoadingDialogFragment loadingDialog = LoadingDialogFragment.show(getSupportFragmentManager());

        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                // Emits the generated file path once, then completes. An error in generation goes
                // to onError.
                emitter.onNext(generatePdf());
                emitter.onComplete();
            }
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<String>() {
                    @Override
                    public void onNext(String path) {
                        // The upload starts only after generation has emitted a path. Its
                        // callbacks run on the main thread, and both of them close this screen.
                        OssUploader.uploadFileWithDialog(path, 0, PDFMakeActivity.this, userId)
                                .subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                                .subscribe(new DisposableObserver<String>() {
                                    @Override
                                    public void onNext(String s) {
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        // On an upload failure the error is reported and the
                                        // screen still closes. The generated file is not removed
                                        // here.
                                        ErrorHandler.handle(PDFMakeActivity.this, e);
                                        loadingDialog.dismiss();
                                        finish();
                                    }

                                    @Override
                                    public void onComplete() {
                                        loadingDialog.dismiss();
                                        Toast.makeText(PDFMakeActivity.this, R.string.pdf_make_success, Toast.LENGTH_SHORT).show();
                                        Intent intent = new Intent();
                                        // Listeners registered for this action can reload their
                                        // data. It is sent only after a successful upload.
                                        intent.setAction("com.pelnolix.activitys.refresh");
                                        sendBroadcast(intent);
                                        finish();
                                    }
                                });
                    }

                    // A generation error is reported and dismisses the dialog. The screen stays open
                    // with its image list intact.
                    @Override
                    public void onError(Throwable e) {
                        Toast.makeText(PDFMakeActivity.this, R.string.pdf_make_fail, Toast.LENGTH_SHORT).show();
                        loadingDialog.dismiss();
                    }

                    @Override
                    public void onComplete() {
                    }
                });

    }

    /**
     * Returns the absolute path of the written PDF. An error in any step is thrown on to the
     * caller.
     */
    private String generatePdf() throws Exception {
        String res = null;
        try {

            // The PDF goes into a fixed folder under external storage. The result of mkdir is
            // ignored, so an existing folder is fine. If the folder can't be made, the
            // FileOutputStream below throws and the error reaches onError. The file name is a
            // second-resolution timestamp, so a second PDF made within the same second reuses the
            // name.
            File dir = new File(Environment.getExternalStorageDirectory() + "/XiangYin");
            dir.mkdir();

            // 创建文件
            File file = new File(dir, new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".pdf");

            // 创建pdf
            Document document = new Document();
            // The writer must be bound to the document before open(), so that the pages go into
            // the file.
            PdfWriter.getInstance(document, new FileOutputStream(file));
            document.open();

            // Printable area inside the margins. Each image is scaled to fit this box and keeps
            // its aspect ratio.
            float width = document.getPageSize().getWidth() - document.leftMargin() - document.rightMargin();
            float height = document.getPageSize().getHeight() - document.topMargin() - document.bottomMargin();

            float x = document.leftMargin();
            float y = document.bottomMargin();

            for (String s : imageAdapter.getPaths()) {
                com.lowagie.text.Image image = com.lowagie.text.Image.getInstance(s);
                image.scaleToFit(width, height);
                // Centers the scaled image in the printable box. For example, a 500-wide box with
                // a 300-wide image puts its left edge at leftMargin + 100, and the height is
                // handled the same way.
                image.setAbsolutePosition(x + (width - image.getScaledWidth()) / 2,
                        y + (height - image.getScaledHeight()) / 2);

                // Each image gets its own page. Because the image is placed at absolute
                // coordinates, it does not flow after earlier content.
                document.newPage();
                document.add(image);
            }

            // close() finishes writing the PDF. The path is recorded only after that, so the
            // returned file is complete.
            document.close();
            res = file.getAbsolutePath();

        } catch (Exception e) {
            throw e;
        }
        return res;
    }

    public void initViews() {

        imageRecyclerView = findViewById(R.id.recyclerView);
        imageRecyclerView.setLayoutManager(new GridLayoutManager(this, spanCount));
        imageAdapter = new PhotoGridAdapter(this, spanCount);
        imageRecyclerView.setAdapter(imageAdapter);
        // The adapter's add tile calls back onAddClick.
        imageAdapter.setOnAddClickListener(this);

    }

    @Override
    public void onAddClick() {

        Intent intent = new Intent(this, ScannerActivity.class);
        // Request code 100 is matched again in onActivityResult.
        startActivityForResult(intent, 100);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled scan adds nothing. Other request codes go to the base class.
        if (requestCode==100 && resultCode==RESULT_OK) {

            String path = data.getStringExtra("path");
            imageAdapter.addPath(path);

        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdfmake);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        initViews();

        // Read after the views exist. It is only needed once an upload begins.
        userId = UserPreferences.getObject(this, UserId.class);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_pdfmake, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = false;
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.menu_make) {
            // Consumes the menu event, so the base class does not handle it too.
            submitPdf();
            res = true;
        } else {
            res = super.onOptionsItemSelected(item);
        }

        return res;
    }
}
