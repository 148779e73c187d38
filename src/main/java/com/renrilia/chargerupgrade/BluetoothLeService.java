/*
 * A client binds through LocalBinder, which returns the service itself. Calls follow a fixed
 * order: initialize gets the adapter, connect opens a GATT link, and the callback discovers
 * services on connect, stores the write characteristic and broadcasts that it was found. sendCmd
 * works only after that broadcast. Before it, or after a disconnect clears the characteristic,
 * sendCmd returns false. Unbinding closes the link.
 */
package com.renrilia.chargerupgrade;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;

import com.obrotor.Library.utils.LogUtil;

import java.util.UUID;

/**
 * The GATT connection to the charger: connects, finds its write characteristic (the SDK's
 * layout: service 00000001, characteristic 00000003), announces it, and writes commands to it.
 */
public class BluetoothLeService extends Service {
    private static final String TAG = BluetoothLeService.class.getSimpleName();
    /**
     * This is sent with no extras once the write characteristic is stored; from then on, receivers
     * can call sendCmd.
     */
    public static final String ACTION_GATT_WRITE_CHARACTERISTIC_DISCOVERED =
            "com.example.bluetooth.le.ACTION_GATT_WRITE_CHARACTERISTIC_DISCOVERED";
    private static final UUID SERVICE_UUID = UUID.fromString("00000001-0000-1000-8000-00805f9b34fb");
    private static final UUID WRITE_UUID = UUID.fromString("00000003-0000-1000-8000-00805f9b34fb");

    private final IBinder mBinder = new LocalBinder();
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    /**
     * Only onServicesDiscovered sets this, and a disconnect sets it back to null; sendCmd refuses
     * while it is null.
     */
    private BluetoothGattCharacteristic mWriteCharacteristic;

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Only the new state is checked, not status.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                LogUtil.e(TAG, "connected, discovering services");
                // The result arrives in onServicesDiscovered.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                LogUtil.e(TAG, "disconnected");
                // Only the characteristic is dropped; mBluetoothGatt stays as it is until the next
                // connect or unbind.
                mWriteCharacteristic = null;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(SERVICE_UUID);
            // A failed status, a missing service and a missing characteristic all end at the log
            // line with no broadcast, so clients waiting for the broadcast hear nothing.
            if (status == BluetoothGatt.GATT_SUCCESS && service != null) {
                mWriteCharacteristic = service.getCharacteristic(WRITE_UUID);
                if (mWriteCharacteristic != null) {
                    sendBroadcast(new Intent(ACTION_GATT_WRITE_CHARACTERISTIC_DISCOVERED));
                    return;
                }
            }
            LogUtil.e(TAG, "write characteristic not found, status " + status);
        }
    };

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // After this, connect must be called again before any command can be sent.
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        return super.onUnbind(intent);
    }

    /**
     * Returns false when the device has no Bluetooth adapter; connect refuses to run until this
     * has returned true.
     */
    public boolean initialize() {
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = manager == null ? null : manager.getAdapter();
        return mBluetoothAdapter != null;
    }

    public boolean connect(String address) {
        if (mBluetoothAdapter == null || address == null) {
            return false;
        }
        // The previous link is closed first, so only one GATT object is held at a time.
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
        }
        // With autoConnect false, a direct connection attempt is made. getRemoteDevice throws
        // IllegalArgumentException for a malformed address.
        mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
        return mBluetoothGatt != null;
    }

    public boolean sendCmd(byte[] cmd) {
        if (mBluetoothGatt == null || mWriteCharacteristic == null) {
            return false;
        }
        mWriteCharacteristic.setValue(cmd);
        // true means the write was started, not that it reached the charger.
        return mBluetoothGatt.writeCharacteristic(mWriteCharacteristic);
    }

    /**
     * Receivers register with this filter to hear the discovery broadcast.
     */
    public static IntentFilter makeGattUpdateIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_GATT_WRITE_CHARACTERISTIC_DISCOVERED);
        return filter;
    }
}
