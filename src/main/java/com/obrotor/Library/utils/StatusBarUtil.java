/*
 * Sets up an activity's window so that its content lays out under a transparent status bar. On
 * systems that support it, it also turns the bar's icons and text dark for use over light
 * backgrounds.
 */
package com.obrotor.Library.utils;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Status bar helpers: a translucent bar drawn over the content, and dark bar text on a light bar.
 */
public class StatusBarUtil {

    public static void setTranslucent(Activity activity) {
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // This replaces every visibility flag on the decor view, so call it before setLightMode,
        // or the light flag that setLightMode set is lost.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        window.setStatusBarColor(Color.TRANSPARENT);
    }

    public static void setLightMode(Activity activity) {
        if (isSetBarDarkMode()) {
            View decor = activity.getWindow().getDecorView();
            // The flag is ORed into the current visibility, so the layout flags from
            // setTranslucent are kept.
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    /**
     * 系统是否支持状态栏深色文字
     */
    public static boolean isSetBarDarkMode() {
        // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR exists only from API 23, which is Android M.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }
}
