/*
 * Fetches share details for the stored user and lets them share a web page to the timeline or to a
 * chat through IWXAPI. onCreateDialog registers the app, binds views and starts loadShareInfo; the
 * content stays hidden behind a progress bar until the request completes, and an error dismisses
 * the dialog. A tap on either target loads the share's thumbnail with ImageLoader, builds and
 * sends the page message in the image callback, and dismisses the dialog straight away.
 */
package com.pelnolix.fragments;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.pelnolix.R;
import com.pelnolix.commonutils.internetrequest.BaseRequest;
import com.pelnolix.commonutils.internetrequest.api.ShareApi;
import com.pelnolix.commonutils.models.Share;
import com.pelnolix.commonutils.models.UserId;
import com.pelnolix.commonutils.storage.UserPreferences;
import com.pelnolix.helpers.BitmapEncoder;
import com.pelnolix.helpers.ErrorHandler;
import com.pelnolix.helpers.FormatUtils;
import com.pelnolix.wxapi.WXEntryActivity;

import io.reactivex.android.schedulers.AndroidSchedulers;

public class ShareDialog extends DialogFragment implements View.OnClickListener {

    private ShareApi shareApi = null;
    private IWXAPI wxApi;
    /**
     * Filled by the request and read by both share buttons, which only become reachable once the
     * content is shown.
     */
    private Share share;

    private ProgressBar progressBar;
    private LinearLayout contentLayout;
    private TextView headerText;

    private void loadShareInfo() {
        UserId user = UserPreferences.getObject(getActivity(), UserId.class);
        shareApi.getShareInfo(user.userId, user.token)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.observers.DisposableObserver() {
                    public void deliverShare(Share value) {
                        share = value;
                        // A bonus of zero keeps the header text from the layout; otherwise the
                        // formatted amount is placed between two string resources.
                        if (value.bonusInCent != 0) {
                            headerText.setText(getString(R.string.dialog_share1)
                                    + FormatUtils.formatAmount(value.bonusInCent)
                                    + getString(R.string.dialog_share2));
                        }
                    }

                    @Override
                    public void onComplete() {
                        // Content is revealed only on completion, after onNext has stored share,
                        // so the buttons cannot be pressed while share is unset.
                        progressBar.setVisibility(View.GONE);
                        contentLayout.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onError(Throwable e) {
                        ErrorHandler.handle(getActivity(), e);
                        // ErrorHandler is called with the activity before dismiss().
                        dismiss();
                    }

                    @Override
                    public void onNext(Object value) {
                        deliverShare((Share) value);
                    }
                });
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_share, null);

        wxApi = WXAPIFactory.createWXAPI(getActivity(),
                "YOUR_WECHAT_APP_ID", true);
        wxApi.registerApp("YOUR_WECHAT_APP_ID");

        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        contentLayout = (LinearLayout) view.findViewById(R.id.ll_main);
        headerText = (TextView) view.findViewById(R.id.tv_header);

        view.findViewById(R.id.ll_timeline).setOnClickListener(this);
        view.findViewById(R.id.ll_session).setOnClickListener(this);

        if (shareApi == null) {
            shareApi = BaseRequest.retrofit.create(ShareApi.class);
        }
        loadShareInfo();

        return new AlertDialog.Builder(getActivity())
                .setView(view)
                .create();
    }


    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.ll_timeline || id == R.id.ll_session) {
            // The image loads asynchronously, so the send may happen after the dismiss below; it
            // uses only fields held on this object.
            ImageLoader.getInstance().loadImage(share.thumbImage, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {

                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                    // The thumbnail is a 50 by 50 scaled copy, and the loaded bitmap is recycled
                    // right after the copy is made.
                    Bitmap thumb = Bitmap.createScaledBitmap(bitmap, 50, 50, true);
                    bitmap.recycle();

                    WXWebpageObject webpage = new WXWebpageObject();
                    webpage.webpageUrl = share.webpageUrl;
                    WXMediaMessage msg = new WXMediaMessage(webpage);
                    msg.title = share.title;
                    msg.description = share.description;

                    msg.thumbData = BitmapEncoder.toPngBytes(thumb, true);

                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                    // The tapped view picks both values: ll_timeline sends to WXSceneTimeline with
                    // the timeline transaction, ll_session to WXSceneSession with the session one.
                    req.transaction = id == R.id.ll_timeline ?
                            WXEntryActivity.TRANSACTION_TIMELINE : WXEntryActivity.TRANSACTION_SESSION;
                    req.message = msg;
                    req.scene = id == R.id.ll_timeline ?
                            SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
                    wxApi.sendReq(req);
                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {

                }

                @Override
                public void onLoadingCancelled(String s, View view) {

                }
            });
        }
        // Runs for every click, whether or not the image load and send have finished.
        dismiss();
    }
}
