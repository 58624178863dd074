/*
 * Sends the installed version as text in one call that needs no token, and emits the server's
 * Version answer.
 */
package com.pelnolix.commonutils.internetrequest.api;

import com.pelnolix.commonutils.models.Version;

import io.reactivex.Observable;

import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Asks whether the installed version is the latest one.
 */
public interface VersionService {
    @GET("versions/latest")
    Observable<Version> checkVersion(@Query("currentVersion") String currentVersion);
}
