/*
 * Stores app data in two private SharedPreferences files: userdata holds per-user objects, flags,
 * ints and the offline file list, while userdata_public holds the last phone and address and is
 * untouched by clearUserData. Objects are converted with BaseRequest.gson, so the first call that
 * reaches it runs BaseRequest's static setup, including native library loading. Every write uses
 * commit, which saves synchronously and blocks the calling thread until done.
 */
package com.pelnolix.commonutils.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.reflect.TypeToken;
import com.pelnolix.commonutils.internetrequest.BaseRequest;
import com.pelnolix.commonutils.models.OfflineFile;

import java.util.List;

public class UserPreferences {
    /**
     * The key is the class's fully qualified name, matching what saveObject stores for an object
     * of exactly that runtime class; a subclass instance saved there is not found under its
     * superclass. With nothing stored, json is null and Gson returns null.
     */
    public static <T> T getObject(Context context, Class<T> tClass) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("userdata", Context.MODE_PRIVATE);
        String json = sharedPreferences.getString(tClass.getName(), null);
        return BaseRequest.gson.fromJson(json, tClass);
    }

    public static List<OfflineFile> getOfflineFiles(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("userdata",
                Context.MODE_PRIVATE);
        String json = sharedPreferences.getString("offline_file", null);
        // The anonymous TypeToken keeps the generic type, so elements come back as OfflineFile
        // objects; returns null when the list was never saved.
        return BaseRequest.gson.fromJson(json, new TypeToken<List<OfflineFile>>(){}.getType());
    }

    public static void saveObject(Context context, Object value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("userdata", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // value must not be null, since getClass is called on it; saving again for the same class
        // replaces the earlier entry.
        editor.putString(value.getClass().getName(), BaseRequest.gson.toJson(value));
        editor.commit();
    }

    public static void saveLastAddress(Context context, String address) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("userdata_public", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("last_address", address);
        editor.commit();
    }

    public static void saveInt(Context context, String key, int value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("userdata", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public static void saveBoolean(Context context, String key, boolean value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("userdata", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public static void saveOfflineFiles(Context context, List<OfflineFile> offlineFiles) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("userdata", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("offline_file", BaseRequest.gson.toJson(offlineFiles));
        editor.commit();
    }

    public static void clearUserData(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("userdata", Context.MODE_PRIVATE);
        // Clears only the userdata file; the last phone and address survive.
        sharedPreferences.edit().clear().commit();
    }

    public static void saveLastPhone(Context context, String phone) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("userdata_public", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("last_phone", phone);
        editor.commit();
    }

    public static String getLastAddress(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("userdata_public", Context.MODE_PRIVATE);
        return sharedPreferences.getString("last_address", null);
    }

    public static boolean getBoolean(Context context, String key) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("userdata", Context.MODE_PRIVATE);
        // Returns false for a missing key; a key saved with a non-boolean type throws
        // ClassCastException.
        return sharedPreferences.getBoolean(key, false);
    }

    public static String getLastPhone(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("userdata_public", Context.MODE_PRIVATE);
        return sharedPreferences.getString("last_phone", null);
    }
}
