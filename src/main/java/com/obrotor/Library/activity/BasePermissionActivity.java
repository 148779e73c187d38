package com.obrotor.Library.activity;

import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * A screen that asks for runtime permissions. requiresPermission asks only for those not yet
 * granted; once all are granted permissionsGranted runs, and a refusal shows the given tip.
 */
public abstract class BasePermissionActivity extends BaseActivity {
    private static final int REQUEST_PERMISSIONS = 0x1001;
    private String mPermissionTip;

    /**
     * 全部权限已授予
     */
    protected abstract void permissionsGranted(String[] permissions);

    public void requiresPermission(String[] permissions, String tip) {
        mPermissionTip = tip;
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            permissionsGranted(permissions);
        } else {
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), REQUEST_PERMISSIONS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An interrupted request answers with empty arrays: it is cancelled, nothing was granted.
        if (requestCode != REQUEST_PERMISSIONS || grantResults.length == 0) {
            return;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                showToast(mPermissionTip);
                return;
            }
        }
        permissionsGranted(permissions);
    }
}
