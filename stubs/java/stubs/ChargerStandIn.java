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

import com.renrilia.sdk.aes.AESUtil;
import com.renrilia.sdk.aes.AesCCMUtil;
import com.renrilia.sdk.data.Ea2pConfig;
import com.renrilia.sdk.data.Ea2pObject;
import com.renrilia.sdk.util.MacUtil;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the charger (see README.md), a device that can't be had here, over Robolectric's
 * Bluetooth shadows. Made from its charger id (such as 001001UUU0PPPPR00:45), it sits at the
 * Bluetooth address its qrcode carries and advertises every tenth of a second what the app looks
 * for: scan record bytes 7-15 are the ASCII of the 6-character vid, then the 3 bytes of the
 * battery id. It takes the GATT connection with service 00000001 and write characteristic
 * 00000003 and keeps the bytes written to it. Once they make up the encrypted goDFU command for
 * its battery id and key, it restarts as its DFU bootloader, named ABCDEFG_DFU at the next address,
 * whose transfer, once DfuService is started for it, is the DfuStandIn.
 */
public class ChargerStandIn {
    static final UUID SERVICE = UUID.fromString("00000001-0000-1000-8000-00805f9b34fb");
    static final UUID WRITE = UUID.fromString("00000003-0000-1000-8000-00805f9b34fb");
    private static final byte[] GO_DFU = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 'g', 'o', 'D', 'F', 'U'};

    public final String address;
    public final String dfuAddress;
    private final byte[] batteryId;
    private final byte[] key;
    private final byte[] record;
    private final BluetoothDevice device;
    private final BluetoothDevice bootloader;
    private final List<byte[]> received = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable advertise = new Runnable() {
        @Override
        public void run() {
            tick();
            handler.postDelayed(this, 100);
        }
    };
    private ShadowBluetoothGatt connection;
    private DfuStandIn transfer;
    private boolean failTransfer;
    private boolean transferStarted;

    public ChargerStandIn(String chargerId) {
        String[] parts = chargerId.split(":");
        String battery = "000000" + parts[parts.length - 1];
        batteryId = AESUtil.hex2bytes(battery.substring(battery.length() - 6));
        Ea2pObject object = Ea2pConfig.parserQrcode("https://qr.example/" + parts[0]);
        key = AESUtil.hexToByte(object.aeskey, 16);
        address = MacUtil.getDeviceMac(object).replaceAll("(..)(?!$)", "$1:");
        dfuAddress = address.substring(0, 15) + String.format("%02X", (Integer.parseInt(address.substring(15), 16) + 1) & 0xFF);
        ByteArrayOutputStream scanRecord = new ByteArrayOutputStream();
        scanRecord.write(new byte[]{0x02, 0x01, 0x06, 0x0C, (byte) 0xFF, 0x59, 0x00}, 0, 7);
        scanRecord.write(chargerId.substring(0, 6).getBytes(), 0, 6);
        scanRecord.write(batteryId, 0, 3);
        record = Arrays.copyOf(scanRecord.toByteArray(), 31);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        device = adapter.getRemoteDevice(address);
        bootloader = adapter.getRemoteDevice(dfuAddress);
        shadowOf(device).setName("Charger");
        shadowOf(bootloader).setName("ABCDEFG_DFU");
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    public void powerOn() {
        handler.post(advertise);
    }

    public void powerOff() {
        handler.removeCallbacks(advertise);
    }

    /** Makes the DFU transfer that follows fail. */
    public void failTransfer() {
        failTransfer = true;
    }

    public boolean isConnected() {
        return connection != null && connection.isConnected();
    }

    public boolean inDfuMode() {
        return transfer != null;
    }

    /** Every write it took, in order. */
    public List<byte[]> received() {
        return received;
    }

    private void tick() {
        if (transfer == null) {
            Phone.hear(device, record);
            return;
        }
        Phone.hear(bootloader, Arrays.copyOf(new byte[]{0x02, 0x01, 0x06, 0x0C, 0x09, 'A', 'B', 'C', 'D', 'E', 'F', 'G', '_', 'D', 'F', 'U'}, 31));
        if (!transferStarted && transfer.started() != null) {
            transferStarted = true;
            transfer.transfer(failTransfer);
        }
    }

    /** A GATT connection from the app: the service appears, then the link comes up. */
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
                app.onConnectionStateChange(gatt, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                app.onServicesDiscovered(gatt, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                received.add(characteristic.getValue().clone());
                app.onCharacteristicWrite(gatt, characteristic, status);
                handler.post(ChargerStandIn.this::checkCommand);
            }
        });
        connection = shadow;
        handler.post(() -> shadow.notifyConnection(address));
    }

    /** The command: battery id, four 0xff, then goDFU under the charger's key and the nonce 000000 + battery id + ffffffff. */
    private void checkCommand() {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (byte[] bytes : received) {
            all.write(bytes, 0, bytes.length);
        }
        byte[] packet = all.toByteArray();
        byte[] head = Arrays.copyOf(batteryId, 7);
        Arrays.fill(head, 3, 7, (byte) 0xFF);
        if (transfer != null || packet.length < 25 || !Arrays.equals(Arrays.copyOf(packet, 7), head)) {
            return;
        }
        byte[] nonce = new byte[13];
        System.arraycopy(head, 0, nonce, 6, 7);
        if (Arrays.equals(AesCCMUtil.decrypt(key, nonce, Arrays.copyOfRange(packet, 7, 25)), GO_DFU)) {
            connection.notifyDisconnection(address);
            transfer = new DfuStandIn(RuntimeEnvironment.getApplication(), dfuAddress);
        }
    }
}
