/*
 * Tests BaseActivity and BasePermissionActivity through nested subclasses built with Robolectric.
 * TitledScreen borrows the app's main layout and counts onRetry calls. The first test uses it to
 * check the title bar, the switching between content, empty and network-error views,
 * showErrorMsg's handling of each code, toasts, the loading dialog and the slide transitions.
 * PermissionScreen records each array passed to permissionsGranted. The second test feeds
 * onRequestPermissionsResult by hand and checks which results reach it.
 */
package com.obrotor.Library.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.simga.simgalibrary.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The base screens, through screens that extend them as the program's own do. */
@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    /** A screen with the title bar and the state views. */
    public static class TitledScreen extends BaseActivity {
        /**
         * Counts onRetry calls; tapping the retry view once must raise it to exactly 1.
         */
        int retries;

        @Override
        protected boolean isUseStatusView() {
            // The test's empty and network-error views depend on this returning true.
            return true;
        }

        @Override
        protected int getViewId() {
            // The app's main layout supplies et_name, which the test uses to tell whether the
            // content is showing.
            return com.renrilia.chargerupgrade.R.layout.activity_main;
        }

        @Override
        protected boolean isUseBaseTitleBar() {
            return true;
        }

        @Override
        protected void onGetBundle(Bundle bundle) {
        }

        @Override
        protected void init(Bundle savedInstanceState) {
        }

        @Override
        protected void onRetry() {
            retries++;
            // The base behaviour still runs; the test expects the content to be shown again after
            // a retry.
            super.onRetry();
        }
    }

    public static class PermissionScreen extends BasePermissionActivity {
        /**
         * Each permissionsGranted call appends one entry, so the list's size is the number of
         * calls.
         */
        final List<List<String>> granted = new ArrayList<>();

        @Override
        protected int getViewId() {
            // This uses the library's error layout as content, with no title bar.
            return R.layout.layout_error;
        }

        @Override
        protected boolean isUseBaseTitleBar() {
            return false;
        }

        @Override
        protected void onGetBundle(Bundle bundle) {
        }

        @Override
        protected void init(Bundle savedInstanceState) {
        }

        @Override
        protected void permissionsGranted(String[] permissions) {
            granted.add(Arrays.asList(permissions));
        }
    }

    /** Title bar, state views with retry, toasts, loading dialog, showErrorMsg's codes, transitions. */
    @Test
    public void baseActivityShowsItsParts() {
        TitledScreen screen = Robolectric.buildActivity(TitledScreen.class).setup().get();
        screen.setTitle("设备");
        screen.setRightText("保存");
        screen.setRightImage(R.drawable.pop_icon_done);
        assertEquals("设备", ((TextView) screen.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("保存", ((TextView) screen.findViewById(R.id.tv_right)).getText().toString());
        assertNotNull(((ImageView) screen.findViewById(R.id.iv_right)).getDrawable());

        View content = screen.findViewById(com.renrilia.chargerupgrade.R.id.et_name);
        assertTrue(content.isShown());
        screen.showDataEmptyView();
        assertFalse(content.isShown());
        // The network-error view is only inflated the first time it is shown, so it is absent
        // until then.
        assertNull(screen.findViewById(R.id.ll_network_error));
        screen.showNetworkErrorView();
        View retry = screen.findViewById(R.id.ll_network_error);
        assertTrue(retry.isShown());
        // Layout runs when the main looper is idle, so the heights compared below only exist after
        // this.
        shadowOf(Looper.getMainLooper()).idle();
        View stateRoot = screen.mStatusLayoutManager.getRootLayout();
        ViewGroup base = (ViewGroup) stateRoot.getParent();
        // The state views fill their parent below its first child: the state root's height is the
        // parent's height minus that child's height.
        assertEquals(base.getHeight() - base.getChildAt(0).getHeight(), stateRoot.getHeight());
        assertEquals(stateRoot.getHeight(), retry.getHeight());
        retry.performClick();
        assertEquals(1, screen.retries);
        assertTrue(content.isShown());
        assertFalse(retry.isShown());

        // Code 5000104 only toasts the message and leaves the content showing.
        screen.showErrorMsg("5000104", "登录过期", true);
        assertEquals("登录过期", ShadowToast.getTextOfLatestToast());
        assertTrue(content.isShown());
        // Code -10001 hides the content without showing the network-error view.
        screen.showErrorMsg("-10001", "数据错误", true);
        assertFalse(content.isShown());
        assertFalse(retry.isShown());
        // Code 500 with true brings up the network-error view; after showContent, the same code
        // with false leaves the content in place.
        screen.showErrorMsg("500", "网络错误", true);
        assertTrue(retry.isShown());
        screen.showContent();
        screen.showErrorMsg("500", "网络错误", false);
        assertTrue(content.isShown());

        // The base reuses one Toast object, so a later showToast changes its text rather than
        // making a new toast.
        Toast reused = ShadowToast.getLatestToast();
        screen.showToast("第二条");
        assertSame(reused, ShadowToast.getLatestToast());
        assertEquals("第二条", ShadowToast.getTextOfLatestToast());
        screen.showImgToast("完成");
        assertTrue(((LinearLayout) ShadowToast.getLatestToast().getView()).getChildAt(0) instanceof ImageView);
        // With the target SDK raised to R, showImgToast gives a toast whose text can be read in
        // place of the layout with an ImageView.
        screen.getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.R;
        screen.showImgToast("没有图标");
        assertEquals("没有图标", ShadowToast.getTextOfLatestToast());

        screen.showLoading();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        screen.dismissLoading();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        ShadowActivity shadow = shadowOf(screen);
        // The null Bundle still starts the screen, and the left-slide enter animation is set.
        screen.startActivity(null, TitledScreen.class);
        assertEquals(R.anim.slide_left_in, shadow.getPendingTransitionEnterAnimationResourceId());
        // The back arrow finishes the screen and sets the right-slide enter and exit pair.
        screen.findViewById(R.id.iv_back).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(R.anim.slide_right_in, shadow.getPendingTransitionEnterAnimationResourceId());
        assertEquals(R.anim.slide_right_out, shadow.getPendingTransitionExitAnimationResourceId());
    }

    /** Only missing permissions are asked; all granted reaches permissionsGranted once, a refusal the tip, a cancellation nothing. */
    @Test
    public void permissionsGrantedOnceOrTipOnRefusal() {
        PermissionScreen screen = Robolectric.buildActivity(PermissionScreen.class).setup().get();
        // CAMERA is granted beforehand, so only RECORD_AUDIO should be requested.
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        String[] wanted = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        screen.requiresPermission(wanted, "需要录音权限");
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO), Arrays.asList(request.requestedPermissions));
        assertTrue(screen.granted.isEmpty());

        // A denial toasts the tip given to requiresPermission and does not call
        // permissionsGranted.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("需要录音权限", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.granted.isEmpty());
        // Empty arrays are what a cancelled request returns, and they change nothing.
        screen.onRequestPermissionsResult(request.requestCode, new String[0], new int[0]);
        assertTrue(screen.granted.isEmpty());

        // permissionsGranted receives only the permissions that were requested, not the whole
        // wanted array.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Arrays.asList(Arrays.asList(Manifest.permission.RECORD_AUDIO)), screen.granted);
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // With both permissions already granted, permissionsGranted receives the full wanted array
        // as its second entry.
        screen.requiresPermission(wanted, "需要录音权限");
        assertEquals(Arrays.asList(wanted), screen.granted.get(1));
    }
}
