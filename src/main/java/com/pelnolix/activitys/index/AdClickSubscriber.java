/*
 * The constructor drops the activity it is given, so this observer keeps no reference to the
 * screen, and each of its three callbacks does nothing.
 */
package com.pelnolix.activitys.index;

import io.reactivex.observers.DisposableObserver;

/**
 * The answer to a reported banner click; neither success nor failure shows anything.
 */
class AdClickSubscriber extends DisposableObserver<String> {
    AdClickSubscriber(NewIndexActivity activity) {
    }

    @Override
    public void onNext(String s) {
    }

    @Override
    public void onError(Throwable e) {
    }

    @Override
    public void onComplete() {
    }
}
