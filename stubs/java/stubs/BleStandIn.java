package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.renrilia.sdk.data.Ea2pObject;
import com.renrilia.sdk.util.MacUtil;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * The radio side shared by the stand-in devices (see README.md), over Robolectric's Bluetooth
 * shadows: a device at a Bluetooth address that does its work every tenth of a second on the
 * phone's main loop (advertising, listening), and that takes GATT connections with the SDK's layout,
 * service 00000001 with write characteristic 00000003, keeping every write. Its GATT callbacks
 * reach the app later on the main loop, as a Bluetooth stack delivers them. Restarted as its DFU
 * bootloader, it advertises as ABCDEFG_DFU at the next address, and once DfuService is started for
 * that address its transfer is the DfuStandIn.
 */
public abstract class BleStandIn {
    static final UUID SERVICE = UUID.fromString("00000001-0000-1000-8000-00805f9b34fb");
    static final UUID WRITE = UUID.fromString("00000003-0000-1000-8000-00805f9b34fb");

    public final String address;
    protected final BluetoothDevice device;
    protected final Handler handler = new Handler(Looper.getMainLooper());
    private final List<byte[]> received = new ArrayList<>();
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            if (transfer == null) {
                tick();
            } else {
                Phone.hear(bootloader, BOOTLOADER_RECORD);
                if (!transferStarted && transfer.started() != null) {
                    transferStarted = true;
                    transfer.transfer(failTransfer);
                }
            }
            handler.postDelayed(this, 100);
        }
    };
    private static final byte[] BOOTLOADER_RECORD = Arrays.copyOf(new byte[]{0x02, 0x01, 0x06, 0x0C, 0x09,
            'A', 'B', 'C', 'D', 'E', 'F', 'G', '_', 'D', 'F', 'U'}, 31);
    private ShadowBluetoothGatt connection;
    private BluetoothDevice bootloader;
    private DfuStandIn transfer;
    private boolean transferStarted;
    private boolean failTransfer;

    /** At the Bluetooth address that the device's qrcode carries. */
    protected BleStandIn(Ea2pObject object, String name) {
        address = MacUtil.getDeviceMac(object).replaceAll("(..)(?!$)", "$1:");
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /** What the device does every tenth of a second while it is on. */
    protected abstract void tick();

    /** Called on the main loop after each write it took; a device that only keeps its pages does nothing more. */
    protected void written() {
    }

    public void powerOn() {
        handler.post(loop);
    }

    public void powerOff() {
        handler.removeCallbacks(loop);
    }

    public boolean isConnected() {
        return connection != null && connection.isConnected();
    }

    /** Every write it took, in order. */
    public List<byte[]> received() {
        return received;
    }

    /** Makes the DFU transfer that follows fail. */
    public void failTransfer() {
        failTransfer = true;
    }

    public boolean inDfuMode() {
        return transfer != null;
    }

    /** The address of its bootloader: the next one. */
    public String dfuAddress() {
        return address.substring(0, 15) + String.format("%02X", (Integer.parseInt(address.substring(15), 16) + 1) & 0xFF);
    }

    /** Drops the phone's connection and comes back as the bootloader. */
    protected void restartAsBootloader() {
        if (isConnected()) {
            connection.notifyDisconnection(address);
        }
        bootloader = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(dfuAddress());
        shadowOf(bootloader).setName("ABCDEFG_DFU");
        transfer = new DfuStandIn(RuntimeEnvironment.getApplication(), dfuAddress());
    }

    /** A GATT connection from the phone: the service appears, then the link comes up. */
    private void accept(BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(service);
        BluetoothGattCallback app = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                handler.post(() -> app.onConnectionStateChange(gatt, status, newState));
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                handler.post(() -> app.onServicesDiscovered(gatt, status));
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                received.add(characteristic.getValue().clone());
                handler.post(() -> {
                    app.onCharacteristicWrite(gatt, characteristic, status);
                    written();
                });
            }
        });
        connection = shadow;
        handler.post(() -> shadow.notifyConnection(address));
    }
}
