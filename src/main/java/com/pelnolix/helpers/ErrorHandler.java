/*
 * Turns a failed request's Throwable into user feedback and returns whether the error counts as
 * handled. Non-HTTP errors, HTTP errors without a body and HTTP 500 show a generic connection
 * toast. Any other body is parsed as JSON into Error, and its code chooses what happens. It may
 * show a server-failure toast or the server's own message. For 270 it also clears carts and user
 * data and restarts at WXEntryActivity.
 */
package com.pelnolix.helpers;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.pelnolix.R;
import com.pelnolix.commonutils.internetrequest.BaseRequest;
import com.pelnolix.commonutils.models.Error;
import com.pelnolix.commonutils.realm.RealmHelper;
import com.pelnolix.commonutils.storage.UserPreferences;
import com.pelnolix.services.NotificationService;
import com.pelnolix.wxapi.WXEntryActivity;

import java.io.IOException;
import java.net.HttpURLConnection;

import retrofit2.HttpException;

public class ErrorHandler {
    /**
     *
     * @return return true if error has been handled, return false if not
     */
    public static boolean handle(Context context, Throwable error){

        Log.e("error response", error.toString());

        if(context == null){
            Log.e("ErrorResponse", "context is null");
            return false;
        }else {

            // Any error that is not an HttpException is reported as unhandled.
            if( ! (error instanceof HttpException)){
                Toast.makeText(context, R.string.error_connection_fail, Toast.LENGTH_SHORT).show();
                return false;
            }

            HttpException errorHttpException = (HttpException)error;

            // A 500 returns true, even though it shows the same toast as the unhandled cases.
            if(errorHttpException.code() == HttpURLConnection.HTTP_INTERNAL_ERROR){

                Toast.makeText(context, context.getString(R.string.error_connection_fail), Toast.LENGTH_SHORT).show();
                return true;
            }

            if(errorHttpException.response().errorBody() == null){
                Toast.makeText(context, R.string.error_connection_fail, Toast.LENGTH_SHORT).show();
                return false;
            }

            String json = null;
            // A failure to read the body is swallowed, which leaves json null.
            try {
                json = errorHttpException.response().errorBody().string();
            } catch (IOException e) {
            }
            Error responseError;

            // A body that cannot be parsed is reported as handled, with no toast.
            try{
                responseError = BaseRequest.gson.fromJson(json,Error.class);
                Log.e("error", json);
            }catch (Exception e){
                return true;
            }

            // Codes 100 to 199 show a fixed server-failure string instead of the server's message.
            if(responseError.code >= 100 && responseError.code < 200){
                Toast.makeText(context, context.getString(R.string.error_server_fail), Toast.LENGTH_SHORT).show();
                return true;
            }

            switch (responseError.code){
                case 210:
                case 220:
                case 230:
                case 235:
                case 240:
                case 250:
                case 255:
                case 260:
                case 212:
                case 215:
                case 217:
                    Toast.makeText(context, responseError.message, Toast.LENGTH_SHORT).show();
                    return true;
                // Shows the message and clears carts and stored user data. It then starts
                // WXEntryActivity as the root of a fresh task and starts NotificationService.
                // NEW_TASK is needed because the context may not be an Activity.
                case 270: {
                    Toast.makeText(context, responseError.message, Toast.LENGTH_SHORT).show();

                    RealmHelper.clearCarts();
                    UserPreferences.clearUserData(context);
                    Intent intent = new Intent(context, WXEntryActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    context.startActivity(intent);
                    context.startService(new Intent(context, NotificationService.class));
                    return true;
                }

                // Every remaining code also shows the server message and is treated as handled.
                default:
                    Toast.makeText(context, responseError.message, Toast.LENGTH_SHORT).show();
                    break;
            }

            return true;
        }

    }
}
