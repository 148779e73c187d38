package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToastPresenter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * Stand-in for the phone that runs the app, whose host here is Robolectric (see README.md): its
 * user, its Bluetooth radio, its toasts, and its main loop, whose clock runs in step with real time while
 * the app's background threads talk to the stand-in devices and the cloud replacement.
 */
public final class Phone {
    private static final long TICK_MILLIS = 10;

    private static BluetoothGattServer gattServer;

    private Phone() {
    }

    /**
     * The phone's Bluetooth manager (registered in robolectric.properties): the GATT server the app
     * opens is where the stand-in devices write their answers.
     */
    @Implements(BluetoothManager.class)
    public static class Manager extends ShadowBluetoothManager {
        @Implementation(minSdk = 31)
        @Override
        protected BluetoothGattServer openGattServer(Context context, BluetoothGattServerCallback callback, int transport, boolean eattSupport) {
            gattServer = super.openGattServer(context, callback, transport, eattSupport);
            return gattServer;
        }
    }

    /**
     * The phone's toasts (registered in robolectric.properties): for an app that targets SDK 29 or
     * less, as this one does, a text toast has the platform's text toast view, which Robolectric's
     * toasts leave out.
     */
    @Implements(Toast.class)
    public static class Toasts extends ShadowToast {
        @Implementation
        protected static Toast makeText(Context context, CharSequence text, int duration) {
            Toast toast = ShadowToast.makeText(context, text, duration);
            if (context.getApplicationInfo().targetSdkVersion <= Build.VERSION_CODES.Q) {
                toast.setView(ToastPresenter.getTextToastView(context, text));
            }
            return toast;
        }

        @Implementation
        @Override
        protected void setText(CharSequence text) {
            super.setText(text);
            TextView message = getView() == null ? null : getView().findViewById(android.R.id.message);
            if (message != null) {
                message.setText(text);
            }
        }
    }

    /** The GATT server the app opened last. */
    public static BluetoothGattServer gattServer() {
        return gattServer;
    }

    public static void setBluetooth(boolean on) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
    }

    /** The radio hears a device's advertisement: every running LE scan of the app gets it. */
    public static void hear(BluetoothDevice device, byte[] record) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (!adapter.isEnabled()) {
            return;
        }
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), -50, SystemClock.elapsedRealtimeNanos());
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner != null) {
            for (ScanCallback callback : new ArrayList<>(shadowOf(scanner).getScanCallbacks())) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            callback.onLeScan(device, -50, record);
        }
    }

    /** The user allows what the activity last asked for. */
    public static void grantPermissions(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** Runs the main loop until done holds; false once timeoutMillis have passed. */
    public static boolean runUntil(BooleanSupplier done, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            runFor(TICK_MILLIS);
        }
        return true;
    }

    /** Runs the main loop for this long, on its clock and in real time. */
    public static void runFor(long millis) {
        for (long left = millis; left > 0; left -= TICK_MILLIS) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(TICK_MILLIS, left)));
            try {
                Thread.sleep(Math.min(TICK_MILLIS, left));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
