/*
 * Declares the Retrofit calls for the account: logging in, registering with a check code,
 * requesting codes, resetting and changing the password, reading and editing the profile,
 * rebinding the telephone, confirming a QR log-in and listing universities. Log-in, registration,
 * check codes and password reset send no token, while every call under users/{userId} sends one as
 * a query parameter. A check code has to be requested first, because register, resetPassword and
 * updateTelephone each take one.
 */
package com.pelnolix.commonutils.internetrequest.api;

import com.pelnolix.commonutils.models.University;
import com.pelnolix.commonutils.models.UserId;
import com.pelnolix.commonutils.models.UserInfo;

import io.reactivex.Observable;

import java.util.List;

import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Account calls; passwords are SHA-256 hashes that SignatureInterceptor encrypts by their key.
 */
public interface UserService {
    /**
     * Answers with a UserId rather than the profile; the full UserInfo comes from getUserInfo.
     */
    @POST("sessions")
    Observable<UserId> login(@Query("telephone") String telephone, @Query("password") String password);

    /**
     * Unlike login, this answers with the whole UserInfo of the new account.
     */
    @POST("users")
    Observable<UserInfo> register(@Query("telephone") String telephone, @Query("password") String password, @Query("checkCode") String checkCode);

    /**
     * purpose tells what the code is for: "signup", "resetPwd" or "resetTelephone". The three
     * methods are the same call.
     */
    @POST("check-codes")
    Observable<String> getCheckCode(@Query("telephone") String telephone, @Query("purpose") String purpose);

    @POST("check-codes")
    Observable<String> sendCheckCode(@Query("telephone") String telephone, @Query("purpose") String purpose);

    @POST("check-codes")
    Observable<String> sendCode(@Query("telephone") String telephone, @Query("purpose") String purpose);

    @PUT("passwords")
    Observable<String> resetPassword(@Query("telephone") String telephone, @Query("checkCode") String checkCode, @Query("password") String password);

    @GET("users/{userId}")
    Observable<UserInfo> getUserInfo(@Path("userId") String userId, @Query("token") String token);

    /**
     * fields is a JSON object of the changed profile fields.
     */
    @PUT("users/{userId}")
    Observable<UserInfo> updateUserInfo(@Path("userId") String userId, @Query("token") String token, @Query("fields") String fields);

    /**
     * isBinding goes out as a true/false query parameter next to the check code.
     */
    @PUT("users/{userId}/telephone")
    Observable<String> updateTelephone(@Path("userId") String userId, @Query("token") String token, @Query("checkCode") String checkCode, @Query("telephone") String telephone, @Query("isBinding") boolean isBinding);

    /**
     * oldPassword is "" for an account that has no password yet.
     */
    @PUT("users/{userId}/password")
    Observable<String> updatePassword(@Path("userId") String userId, @Query("token") String token, @Query("oldPassword") String oldPassword, @Query("newPassword") String newPassword);

    /**
     * code comes from the QR code shown by the web site that waits for this log-in.
     */
    @POST("users/{userId}/qr-logins")
    Observable<String> confirmQrLogin(@Path("userId") String userId, @Query("token") String token, @Query("code") String code);

    /**
     * Needs neither a user id nor a token.
     */
    @GET("universities")
    Observable<List<University>> getUniversities();
}
