/*
 * Runs the app once as a JUnit test under Robolectric. It switches Bluetooth on, launches
 * MainActivity, grants its permissions and lets 500 ms pass. When the charger.id property is set,
 * it drives one connect-and-upgrade and prints each change of the tip line and the latest toast
 * until an end state is reached. Both paths then end in show, which writes the decor view to a PNG
 * and hands it to print, which walks the view tree.
 */
package com.renrilia.chargerupgrade;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import stubs.ChargerStandIn;
import stubs.Phone;

/**
 * The app's start (README.md): launches MainActivity under Robolectric, its host here, writes a
 * PNG of the screen and prints what the screen shows. Given -Dcharger.id=<id>, a charger stand-in
 * with that id is switched on (if one can be made from it), the id is typed and Connect tapped,
 * and the tip line and toasts are printed as they change until the upgrade ends; the cloud
 * replacement is already listening.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // With Bluetooth off, Connect only asks to turn it on, so Bluetooth is switched on before
        // the screen exists.
        Phone.setBluetooth(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // MainActivity asks for its permissions while it is set up, so they can only be granted
        // once it has been built.
        Phone.grantPermissions(activity);
        Phone.runFor(500);
        // The empty default means no property was given; then only the screen is shown.
        String chargerId = System.getProperty("charger.id", "");
        if (!chargerId.isEmpty()) {
            try {
                // The id is still typed and Connect tapped when the constructor throws, so the
                // app's own reaction to that id is printed.
                new ChargerStandIn(chargerId).powerOn();
            } catch (RuntimeException e) {
                System.out.println("no charger can be made from the id " + chargerId + "; none is switched on");
            }
            activity.mEtName.setText(chargerId);
            activity.mBtnConnect.performClick();
            // Holds the tip and toast text from the previous call of the condition, so only
            // changes are printed; an array lets the lambda update them.
            String[] seen = {"", ""};
            Phone.runUntil(() -> {
                String tip = activity.mTvTip.getText().toString();
                // String.valueOf turns a missing toast into "null"; the getLatestToast check below
                // keeps that from being printed.
                String toast = String.valueOf(ShadowToast.getTextOfLatestToast());
                if (!tip.equals(seen[0])) {
                    System.out.println("tip: " + tip);
                }
                if (!toast.equals(seen[1]) && ShadowToast.getLatestToast() != null) {
                    System.out.println("toast: " + toast);
                }
                seen[0] = tip;
                seen[1] = toast;
                // Ends on the completion tip, either error prefix, the scan-timeout toast or the
                // wrong-id toast; otherwise the wait lasts up to 30000 ms.
                return tip.equals("升级完成!") || tip.startsWith("升级错误") || tip.startsWith("错误:")
                        || toast.equals("扫描超时,请重试!") || toast.equals("编号出错！！！");
            }, 30000);
        }
        show(activity);
    }

    private static void show(MainActivity activity) throws Exception {
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size. createBitmap rejects a zero width or
        // height, so this depends on setup having run layout.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is made absolute so the printed location is complete; without start.png it is
        // target/screen.png.
        File png = new File(System.getProperty("start.png", "target/screen.png")).getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen (" + png + "):");
        print(screen);
    }

    private static void print(View view) {
        // An invisible or gone view hides its whole subtree, so nothing below it is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Views without an id print an empty name instead of failing the resource lookup.
            String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
            // EditText and Button both extend TextView, so the kind is picked by these checks,
            // EditText first.
            String kind = view instanceof EditText ? "field" : view instanceof Button ? "button" : "text";
            String state = view instanceof Button ? (view.isEnabled() ? " (enabled)" : " (disabled)") : "";
            // The hint is printed only when the view has no text, which matches when the user
            // would see it.
            String hint = text.length() == 0 && text.getHint() != null ? " hint \"" + text.getHint() + "\"" : "";
            System.out.println("  " + kind + " " + id + ": \"" + text.getText() + "\"" + hint + state);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
