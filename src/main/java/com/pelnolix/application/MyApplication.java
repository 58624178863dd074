/*
 * Sets up process-wide state when the app starts. It initializes the image loader and Realm, saves
 * a guest UserId in UserPreferences when none is stored, and copies the package version name into
 * BaseRequest.version. It then registers a ServiceRestartReceiver for the "service_restart"
 * action. Only when getProcessName resolves the current pid to "com.pelnolix" does it start
 * CoreService and NotificationService. The guest record is saved before NotificationService is
 * given the stored UserId as JSON, so on a first launch that service receives the guest record.
 */
package com.pelnolix.application;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.pelnolix.R;
import com.pelnolix.broadcastreceiver.ServiceRestartReceiver;
import com.pelnolix.commonutils.imageloader.ImageLoaderHelper;
import com.pelnolix.commonutils.internetrequest.BaseRequest;
import com.pelnolix.commonutils.models.UserId;
import com.pelnolix.commonutils.realm.RealmHelper;
import com.pelnolix.commonutils.storage.UserPreferences;
import com.pelnolix.services.CoreService;
import com.pelnolix.services.NotificationService;

import java.util.List;

public class MyApplication extends MultiDexApplication {

    @Override
    public void onCreate() {
        super.onCreate();

        ImageLoaderHelper.init(this);
        RealmHelper.init(this);

        //Store a guest userId when none is saved yet
        if (UserPreferences.getObject(this, UserId.class) == null) {
            // The guest takes its id and university name from string resources, an empty token and
            // every flag set to false.
            UserId userId = new UserId();
            userId.userId = this.getString(R.string.login_userid);
            userId.token = "";
            userId.hasPassword = false;
            userId.hasTelephone = false;
            userId.isStudent = false;
            userId.isAlumnus = false;
            userId.isRealName = false;
            userId.userUniversityName = this.getString(R.string.login_guest_university);
            UserPreferences.saveObject(this, userId);
        }

        //remember the app version name
        try {
            PackageManager packageManager = this.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(this.getPackageName(), 0);
            // On NameNotFoundException this static field keeps its previous value and only a log
            // line is written.
            BaseRequest.version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("package", e.toString());
        }

        // This is null when the pid isn't in the running list, and then neither service below is
        // started.
        String currentProcName = getProcessName(this, android.os.Process.myPid());
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("service_restart");
        // The receiver is registered in every process of the app, before the process-name check.
        registerReceiver(new ServiceRestartReceiver(), intentFilter);
        //The "com.pelnolix" is the package name
        if (currentProcName != null && currentProcName.equals("com.pelnolix")) {
            //Start service
            startService(new Intent(this, CoreService.class));
            Intent intent = new Intent(this, NotificationService.class);
            intent.putExtra("USERID", BaseRequest.gson.toJson(UserPreferences.getObject(this, UserId.class)));
            startService(intent);
        }
    }


    /**
     * Get Process Name
     */
    public static String getProcessName(Context context, int pid) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningApps = am.getRunningAppProcesses();
        // getRunningAppProcesses can return null, and the caller then treats the process as not
        // the main one.
        if (runningApps == null) {
            return null;
        }

        for (ActivityManager.RunningAppProcessInfo procInfo : runningApps) {
            if (procInfo.pid == pid) {
                return procInfo.processName;
            }
        }
        return null;
    }
}
