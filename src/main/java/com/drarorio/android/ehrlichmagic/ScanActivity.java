/*
 * Shows a full-screen ZXing scanner and stores the first decoded text in the shared
 * GlobalViewModel, then closes itself through onBackPressed. onResume clears the stored value and
 * starts the camera only when the camera permission is granted. onPause stops the camera each time
 * the activity leaves the foreground.
 */
package com.drarorio.android.ehrlichmagic;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.lifecycle.ViewModelProvider;

import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class ScanActivity extends AppCompatActivity implements ZXingScannerView.ResultHandler {

    private ZXingScannerView mScannerView;
    private GlobalViewModel globalViewModel = new ViewModelProvider(MainActivity.getMainActivityInstance()).get(GlobalViewModel.class);
    public static final int PERMISSION_REQUEST_CAMERA = 1;
    /**
     * The permission is asked once per scanner: a refusal resumes the activity, which asks no more.
     */
    private boolean permissionRequested = false;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        mScannerView = new ZXingScannerView(this);
        setContentView(mScannerView);
    }

    @Override
    public void onResume() {
        super.onResume();
        globalViewModel.setScannerParameter("");
        // The check and the request go through MainActivity's instance, so the permission result
        // is delivered to that activity, not to this one.
        if (MainActivity.getMainActivityInstance().checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else if (!permissionRequested) {
            permissionRequested = true;
            Log.v("CAMERA", "Permission is revoked");
            ActivityCompat.requestPermissions(MainActivity.getMainActivityInstance(), new String[]{Manifest.permission.CAMERA}, PERMISSION_REQUEST_CAMERA);
        }
    }

    public void startCamera() {
        mScannerView.setResultHandler(ScanActivity.this);
        mScannerView.startCamera();
    }

    @Override
    public void onPause() {
        super.onPause();
        mScannerView.stopCamera();
    }

    @Override
    public void handleResult(Result rawResult) {
        // The text is in the view model before the activity closes.
        globalViewModel.setScannerParameter(rawResult.getText());
        onBackPressed();
    }
}
