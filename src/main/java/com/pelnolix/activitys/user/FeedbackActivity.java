/*
 * Collects a feedback title and body, checks that neither is empty, and posts them as a
 * JSON-serialized Report through the feedback API. It also opens the phone dialer with a support
 * number. onCreate inflates the layout, wires the clicks, then loads the stored UserId and builds
 * the Retrofit service. Both must be in place before onClick runs, because the submit path reads
 * them directly. The request runs on the io scheduler and its callbacks land on the main thread,
 * where a loading dialog stays up until the call ends.
 */
package com.pelnolix.activitys.user;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.pelnolix.R;
import com.pelnolix.activitys.BaseActivity;
import com.pelnolix.commonutils.internetrequest.BaseRequest;
import com.pelnolix.commonutils.internetrequest.api.FeedbackService;
import com.pelnolix.commonutils.models.Report;
import com.pelnolix.commonutils.models.UserId;
import com.pelnolix.commonutils.storage.UserPreferences;
import com.pelnolix.fragments.LoadingDialogFragment;
import com.pelnolix.helpers.ErrorHandler;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

public class FeedbackActivity extends  BaseActivity implements View.OnClickListener{

    private Button submitButton;
    private EditText titleInput;
    private EditText contentInput;

    /**
     * Created once in onCreate from the shared Retrofit instance and reused for every submission.
     */
    private FeedbackService feedbackService = null;
    /**
     * Session id and token read from UserPreferences in onCreate; both are sent with each
     * submission.
     */
    private UserId currentUser = null;

    public void initViews() {
        titleInput = (EditText) findViewById(R.id.et_title);
        contentInput = (EditText) findViewById(R.id.et_content);

        submitButton = (Button) findViewById(R.id.btn_submit);
        submitButton.setOnClickListener(this);

        findViewById(R.id.tv_telephone).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_submit){
            // Fields are checked in order, title first. The first empty one shows its own toast
            // and stops the submit with no request sent. Whitespace-only text counts as non-empty.
            final Report report = new Report();
            report.title = titleInput.getText().toString();
            if (report.title.equals("")){
                Toast.makeText(this,R.string.feedback_title_can_not_null,Toast.LENGTH_SHORT).show();
                return;
            }
            report.description = contentInput.getText().toString();
            if (report.description.equals("")){
                Toast.makeText(this,R.string.feedback_content_can_not_null,Toast.LENGTH_SHORT).show();
                return;
            }
            // The dialog stays up until onError or onComplete dismisses it. On error the screen
            // remains open so the user can retry; on completion the activity finishes.
            final LoadingDialogFragment loadingDialog = LoadingDialogFragment.show(getSupportFragmentManager());
            Disposable disposable = feedbackService.submitFeedback(currentUser.userId,currentUser.token,BaseRequest.gson.toJson(report))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<Report>() {
                    // Only shows the success toast; closing the screen waits for onComplete.
                    @Override
                    public void onNext(Report report) {
                        showSubmitSuccess(report);
                    }

                    @Override
                    public void onError(Throwable e) {
                        ErrorHandler.handle(FeedbackActivity.this,e);
                        loadingDialog.dismiss();
                    }

                    @Override
                    public void onComplete() {
                        loadingDialog.dismiss();
                        finish();
                    }
                });
            // Hands the subscription to the dialog only after subscribeWith returns it, by which
            // time the request chain is already running.
            loadingDialog.setDisposable(disposable);
        } else if (id == R.id.tv_telephone){
            Intent intent = new Intent(Intent.ACTION_DIAL);
            // ACTION_DIAL only pre-fills the dialer with the tel: number from resources; the user
            // still places the call.
            Uri data = Uri.parse("tel:" + getString(R.string.feedback_telephone));
            intent.setData(data);
            startActivity(intent);
        }
    }

    //显示意见提交成功
    private void showSubmitSuccess(Report report){
        Toast.makeText(this,getString(R.string.feedback_submit_success),Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        initViews();
        if (currentUser == null){
            currentUser = UserPreferences.getObject(this, UserId.class);
        }
        if (feedbackService == null){
            feedbackService = BaseRequest.retrofit.create(FeedbackService.class);
        }
    }
}
