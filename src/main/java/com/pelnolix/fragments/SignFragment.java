/*
 * Shows a sign-in reward overlay on top of the activity's content. show() adds the fragment, and
 * onCreateView binds five day slots and five coin labels before requesting sign-in for the stored
 * user. A non-zero reward total from the response is cached in preferences and drawn on the main
 * thread. Once the request completes, the panel pops in with a scale animation; a failure reports
 * the error and removes the overlay. Taps outside the panel dismiss it, and the more button is
 * forwarded to the host through SignListener, which is looked up on attach and cleared on detach.
 */
package com.pelnolix.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnolix.R;
import com.pelnolix.commonutils.internetrequest.BaseRequest;
import com.pelnolix.commonutils.internetrequest.api.AdvertisementApi;
import com.pelnolix.commonutils.models.SignInInfo;
import com.pelnolix.commonutils.models.UserId;
import com.pelnolix.commonutils.storage.UserPreferences;
import com.pelnolix.helpers.ErrorHandler;
import com.pelnolix.helpers.FormatUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

public class SignFragment extends Fragment implements View.OnClickListener{
    private View rootView;
    private FragmentManager fragmentManager;
    private LinearLayout mainLayout;
    /**
     * Five day slots filled from index 0 upward; their count bounds how many days a streak can
     * mark.
     */
    private LinearLayout[] signDayLayouts;
    private TextView totalCoinText;
    /**
     * Five reward labels; each one is given the same total, not a per-day amount.
     */
    private TextView[] coinTextViews;
    private Button moreButton;

    /**
     * Requires onCreateView to have set signRequest, userId and the views first. The map step runs
     * before observeOn, so the preference write happens off the main thread, while the observer's
     * callbacks run on the main thread and touch the views.
     */
    private void loadSignInfo() {
        signRequest.signIn(userId.userId, userId.token)
                .map(new Function<SignInInfo, SignInInfo>() {
                    // For incomeInCent 30 and temporaryIncomeInCent 20 the stored value is 50;
                    // when both are 0 the previously stored value is kept. The info passes through
                    // unchanged.
                    @Override
                    public SignInInfo apply(SignInInfo newSignInfo) {
                        // remember the latest non-zero reward
                        if (newSignInfo.temporaryIncomeInCent + newSignInfo.incomeInCent != 0)
                            UserPreferences.saveInt(getContext(), "LAST_SIGN_COIN", newSignInfo.temporaryIncomeInCent + newSignInfo.incomeInCent);
                        return newSignInfo;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.observers.DisposableObserver() {
                    // Shows the summed reward, formatted by FormatUtils.formatAmount, in the total
                    // label and in all five coin labels. Slots are only ever set selected here,
                    // never cleared; a streak of 3 selects slots 0 to 2.
                    public void showSignInfo(SignInInfo newSignInfo) {
                        int coinInCent = newSignInfo.incomeInCent + newSignInfo.temporaryIncomeInCent;
                        totalCoinText.setText(FormatUtils.formatAmount(coinInCent));
                        // Marks the first consecutiveSignInDays of the five day slots; zero marks
                        // none and a longer streak marks all five.
                        for (int i = 0; i < Math.min(newSignInfo.consecutiveSignInDays, signDayLayouts.length); i++)
                            signDayLayouts[i].setSelected(true);
                        for (TextView v : coinTextViews)
                            v.setText(FormatUtils.formatAmount(coinInCent));
                    }

                    @Override
                    public void onComplete() {
                        // Scale is set to 0 before the layout is made visible, so its first
                        // visible frame is collapsed; it then grows to full size over 200 ms.
                        // Because this runs on completion, the panel appears only after the
                        // response has been drawn.
                        mainLayout.setScaleX(0);
                        mainLayout.setScaleY(0);
                        mainLayout.setVisibility(View.VISIBLE);
                        mainLayout.animate()
                                .scaleX(1)
                                .scaleY(1)
                                .setDuration(200)
                                .start();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Any failure of the request is reported through ErrorHandler and the
                        // overlay is removed; dismiss only acts when show() was used.
                        ErrorHandler.handle(getContext(), e);
                        dismiss();
                    }

                    @Override
                    public void onNext(Object o) {
                        // The raw DisposableObserver delivers Object, so the cast relies on the
                        // map's SignInInfo output type.
                        showSignInfo((SignInInfo) o);
                    }
                });
    }

    /**
     * Created once in onCreateView and reused if the view is created again.
     */
    private AdvertisementApi signRequest = null;
    private UserId userId;
    private SignListener listener = null;

    /**
     * Does nothing when the fragment was not added through show(), since fragmentManager is only
     * set there.
     */
    public void dismiss() {
        if (fragmentManager != null)
            fragmentManager.beginTransaction().remove(this).commit();
    }

    /**
     * Adds this fragment over the activity's content view under the tag SIGN and keeps the manager
     * for dismiss().
     */
    public void show(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
        fragmentManager.beginTransaction()
                .add(android.R.id.content, this, "SIGN")
                .commit();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // If the host activity does not implement SignListener, the cast throws. The error is
        // logged and listener stays null, so a root tap then only dismisses and the more button
        // does nothing.
        try {
            listener = (SignListener) getActivity();
        } catch (Exception e) {
            Log.e("error", "activity not implement signListener");
        }
    }

    @Override
    public void onClick(View v){
        int id = v.getId();
        // A tap on the root view closes the overlay and then notifies the host; the more button
        // only notifies and leaves the overlay open.
        if(v==rootView){
            dismiss();
            if(listener != null) listener.onSignClick();
        }else if(id==R.id.btn_more){
            if(listener != null) listener.onMoreClick();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_sign, container, false);
        rootView.setOnClickListener(this);

        mainLayout = (LinearLayout) rootView.findViewById(R.id.ll_main);
        signDayLayouts = new LinearLayout[5];
        signDayLayouts[0] = (LinearLayout) rootView.findViewById(R.id.ll_sign1);
        signDayLayouts[1] = (LinearLayout) rootView.findViewById(R.id.ll_sign2);
        signDayLayouts[2] = (LinearLayout) rootView.findViewById(R.id.ll_sign3);
        signDayLayouts[3] = (LinearLayout) rootView.findViewById(R.id.ll_sign4);
        signDayLayouts[4] = (LinearLayout) rootView.findViewById(R.id.ll_sign5);
        coinTextViews = new TextView[5];
        coinTextViews[0] = (TextView) rootView.findViewById(R.id.tv_coin1);
        coinTextViews[1] = (TextView) rootView.findViewById(R.id.tv_coin2);
        coinTextViews[2] = (TextView) rootView.findViewById(R.id.tv_coin3);
        coinTextViews[3] = (TextView) rootView.findViewById(R.id.tv_coin4);
        coinTextViews[4] = (TextView) rootView.findViewById(R.id.tv_coin5);
        totalCoinText = (TextView) rootView.findViewById(R.id.tv_coin);
        moreButton = (Button) rootView.findViewById(R.id.btn_more);
        moreButton.setOnClickListener(this);
        if (signRequest == null) signRequest = BaseRequest.retrofit.create(AdvertisementApi.class);
        // loadSignInfo reads this object's userId and token, so it must be loaded before the call
        // below.
        userId = UserPreferences.getObject(getContext(), UserId.class);

        loadSignInfo();

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so no callback reaches an activity the fragment has left.
        listener = null;
    }

    /**
     * Implemented by the host activity to hear about closing taps and the more button.
     */
    public interface SignListener{
        void onSignClick();
        void onMoreClick();
    }
}
