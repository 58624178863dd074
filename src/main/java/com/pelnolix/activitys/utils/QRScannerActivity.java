/*
 * Scans QR codes with ZXingScannerView and routes each result by its text prefix: invite links,
 * login links, or anything else. The stored UserId, loaded in onCreate, decides whether the user
 * counts as logged in; a null user, or one whose id equals the login_userid string, is treated as
 * logged out. The camera starts with this activity as handler in onResume and stops in onPause, so
 * scanning runs only while the screen is in front. Logged-out users go to WXEntryActivity, and
 * logged-in login scans go on to QRLoginSubmitActivity.
 */
package com.pelnolix.activitys.utils;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.widget.Toast;

import com.google.zxing.Result;
import com.pelnolix.R;
import com.pelnolix.activitys.BaseActivity;
import com.pelnolix.commonutils.internetrequest.BaseRequest;
import com.pelnolix.commonutils.internetrequest.api.UserService;
import com.pelnolix.commonutils.models.UserId;
import com.pelnolix.commonutils.storage.UserPreferences;
import com.pelnolix.wxapi.WXEntryActivity;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class QRScannerActivity extends BaseActivity implements ZXingScannerView.ResultHandler {

    private ZXingScannerView scannerView;

    private UserId user;

    private UserService loginService = null;

    private void requestCameraPermission(){
        ActivityCompat.requestPermissions(QRScannerActivity.this, new String[] {Manifest.permission.CAMERA}, 1);
    }

    @Override
    public void handleResult(Result result) {
        // For an invite link, the text after the fixed prefix is passed as "inviteCode"; for
        // example, the prefix followed by ABC passes ABC.
        if(result.getText().startsWith("http://a.app.qq.com/o/simple.jsp?pkgname=com.pelnolix&action=signup&inviteCode=")) {
            if (user == null || user.userId.equals(getString(R.string.login_userid))) {
                Intent intent = new Intent(getBaseContext(), WXEntryActivity.class);
                intent.putExtra("inviteCode", result.getText().substring("http://a.app.qq.com/o/simple.jsp?pkgname=com.pelnolix&action=signup&inviteCode=".length()));
                startActivity(intent);
            } else {
                Toast.makeText(this, R.string.qrscanner_already_login, Toast.LENGTH_SHORT).show();
                // The scanner view pauses its preview after delivering a result, so it must be
                // resumed to keep scanning.
                scannerView.resumeCameraPreview(QRScannerActivity.this);
            }
        }
        else if(result.getText().startsWith("http://scan.example")){
            final Uri uri = Uri.parse(result.getText());
            String action = uri.getQueryParameter("action");
            // A missing action is treated the same as "login".
            if(action == null || action.equals("login")) {
                if (user == null || user.userId.equals(getString(R.string.login_userid))) {
                    Intent intent = new Intent(QRScannerActivity.this, WXEntryActivity.class);
                    startActivity(intent);

                    Toast.makeText(QRScannerActivity.this, R.string.login_prompt, Toast.LENGTH_SHORT).show();
                } else {
                    // The service is created once and then reused on later scans.
                    if (loginService == null) {
                        loginService = BaseRequest.retrofit.create(UserService.class);
                    }
                    Intent intent = new Intent(QRScannerActivity.this,QRLoginSubmitActivity.class);

                    // The "code" query parameter is forwarded as it is, and is null if the link
                    // has none.
                    intent.putExtra("code",uri.getQueryParameter("code"));
                    startActivity(intent);
                }
            }
        }
        else{
            // Unrecognised codes just resume the preview, so the user can scan again.
            scannerView.resumeCameraPreview(QRScannerActivity.this);
        }
    }

    public void initScannerView(){
        scannerView = (ZXingScannerView)findViewById(R.id.zxingScannerView);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_scanner);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        user = UserPreferences.getObject(QRScannerActivity.this,UserId.class);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            int hasPermission = ActivityCompat.checkSelfPermission(QRScannerActivity.this,Manifest.permission.CAMERA);
            if (hasPermission != PackageManager.PERMISSION_GRANTED) {
                requestCameraPermission();
            }
        }
        initScannerView();

    }

    @Override
    protected void onPause() {
        super.onPause();
        scannerView.stopCamera();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The handler is set before the camera starts, so the first result is delivered here.
        scannerView.setResultHandler(this);
        scannerView.startCamera();
    }
}
