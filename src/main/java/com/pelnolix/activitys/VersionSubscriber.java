/*
 * Consumes NavigationActivity's version-check stream. Each emitted Version is tested with
 * isLatestVersion. Errors go to ErrorHandler with the activity as context, and completion needs no
 * action.
 */
package com.pelnolix.activitys;

import com.pelnolix.commonutils.models.Version;
import com.pelnolix.helpers.ErrorHandler;

import io.reactivex.observers.DisposableObserver;

/**
 * NavigationActivity's version check: a reply that is not the latest version is handed to
 * onVersionAvailable.
 */
class VersionSubscriber extends DisposableObserver<Version> {
    private final NavigationActivity activity;

    VersionSubscriber(NavigationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onNext(Version version) {
        if (!version.isLatestVersion) {
            activity.onVersionAvailable(version);
        }
    }

    @Override
    public void onError(Throwable e) {
        ErrorHandler.handle(activity, e);
    }

    @Override
    public void onComplete() {
    }
}
