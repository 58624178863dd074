/*
 * Retrofit interface with one POST. The whole report goes as a query parameter, not a request
 * body, next to the user's token.
 */
package com.pelnolix.commonutils.internetrequest.api;

import com.pelnolix.commonutils.models.Report;

import io.reactivex.Observable;

import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Sends the user's feedback; report is a Report as JSON text and the stored Report comes back.
 */
public interface FeedbackService {
    @POST("users/{userId}/reports")
    Observable<Report> submitFeedback(@Path("userId") String userId, @Query("token") String token, @Query("report") String report);
}
