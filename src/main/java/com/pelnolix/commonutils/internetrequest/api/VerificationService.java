/*
 * Declares Retrofit calls that read a user's verification state and submit the verification form,
 * each scoped by user id and token. Reading emits a VerificationInfo, while both submit methods
 * are typed to answer with a String.
 */
package com.pelnolix.commonutils.internetrequest.api;

import com.pelnolix.commonutils.models.VerificationInfo;

import io.reactivex.Observable;

import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Student (real-name) verification of a user. fields is the form as JSON text.
 */
public interface VerificationService {
    /**
     * Emits the stored VerificationInfo of that user.
     */
    @GET("users/{userId}/verification")
    Observable<VerificationInfo> getVerification(@Path("userId") String userId, @Query("token") String token);

    /**
     * submitVerificationInfo is the same call.
     */
    @POST("users/{userId}/verification")
    Observable<String> submitStudentVerification(@Path("userId") String userId, @Query("token") String token, @Query("fields") String fields);

    @POST("users/{userId}/verification")
    Observable<String> submitVerificationInfo(@Path("userId") String userId, @Query("token") String token, @Query("fields") String fields);
}
