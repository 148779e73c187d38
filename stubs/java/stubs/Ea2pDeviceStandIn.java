package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.os.ParcelUuid;

import com.renrilia.sdk.aes.AESUtil;
import com.renrilia.sdk.aes.AesCCMUtil;
import com.renrilia.sdk.data.Ea2pConfig;
import com.renrilia.sdk.data.Ea2pObject;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for an EA2P device, an outlet or a switch (see README.md), which can't be had here.
 * Made from its qrcode, it sits at the Bluetooth address the qrcode carries, and every tenth of a
 * second it
 * <ul>
 * <li>listens to the command the SDK advertises (service data 00000001: a 4-byte counter, then
 * 20 bytes under AesCCM with its key, the aeskey rule, and the counter as nonce); a command for
 * it (bytes 6-8 its mac's last 3 chars) is done and answered by a write to the phone's GATT
 * server from its address: [channel, value, ...], byte 3 the new state for on and off (00 00/01),
 * its version in the last two bytes for ff 01, its clock (the time the SDK's commands carry) for
 * ff 02, the timer slot for ff 03 (as Ea2pTimeing writes it, 8 bytes of ff when empty); fd
 * &lt;channel&gt; keeps a timer, ff 04 drops it, ff 00 restarts it as its DFU bootloader
 * (BleStandIn);</li>
 * <li>advertises its U at byte 7 of its scan record, the way pairing and Wi-Fi set-up look for
 * it, and takes the pages written over GATT (BleStandIn).</li>
 * </ul>
 * It can also build its encrypted advertisement of its state for parserEncryData. It hears
 * nothing while the phone's Bluetooth is off. A silenced device answers nothing; a jammed one
 * keeps its relay as it is.
 */
public class Ea2pDeviceStandIn extends BleStandIn {
    private static final ParcelUuid COMMANDS = ParcelUuid.fromString("00000001-0000-1000-8000-00805f9b34fb");
    private static final UUID ANSWERS = UUID.fromString("00000004-0000-1000-8000-00805f9b34fb");

    private final byte[] key;
    private final byte[] macChars;
    private final byte[] record;
    private final byte[] version;
    private final Map<Integer, byte[]> timers = new HashMap<>();
    private byte[] clock = new byte[4];
    private int state;
    private boolean silent;
    private boolean jammed;
    private AdvertiseData heard;
    private int requestId;

    public Ea2pDeviceStandIn(String qrcode, int versionMajor, int versionMinor) {
        this(Ea2pConfig.parserQrcode(qrcode), versionMajor, versionMinor);
    }

    private Ea2pDeviceStandIn(Ea2pObject object, int versionMajor, int versionMinor) {
        super(object, "EA2P " + object.U);
        key = AESUtil.hexToByte(object.aeskey, 16);
        macChars = object.mac.substring(18, 21).getBytes();
        byte[] u = object.U.getBytes();
        record = Arrays.copyOf(new byte[]{0x02, 0x01, 0x06, 0x07, (byte) 0xFF, 0x59, 0x00, u[0], u[1], u[2], u[3]}, 31);
        version = new byte[]{(byte) versionMajor, (byte) versionMinor};
    }

    public void silence() {
        silent = true;
    }

    public void jam() {
        jammed = true;
    }

    /** The state of channel 0: 1 on, 0 off. */
    public int state() {
        return state;
    }

    public byte[] timer(int slot) {
        return timers.get(slot);
    }

    /** Its advertisement: 1EFF0411071BC5, the counter, then its state under its key with the counter as nonce. */
    public byte[] advertisement(int counter) {
        byte[] plain = new byte[20];
        System.arraycopy(macChars, 0, plain, 6, 3);
        plain[9] = 0x01;
        plain[11] = (byte) state;
        byte[] nonce = new byte[13];
        ByteBuffer.wrap(nonce, 9, 4).putInt(counter);
        return ByteBuffer.allocate(31).put(AESUtil.hex2bytes("1EFF0411071BC5")).putInt(counter)
                .put(AesCCMUtil.encrypt(key, nonce, plain)).array();
    }

    @Override
    protected void tick() {
        Phone.hear(device, record);
        BluetoothLeAdvertiser advertiser = BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser();
        AdvertiseData data = advertiser == null ? null : shadowOf(advertiser).getLastAdvertisingData();
        if (data == null || data == heard) {
            return;
        }
        heard = data;
        byte[] plain = open(data.getServiceData().get(COMMANDS));
        // a phone whose radio is off sends nothing
        if (silent || plain == null || !BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            return;
        }
        byte[] answer = answer(plain[10] & 0xFF, plain[11] & 0xFF, Arrays.copyOfRange(plain, 12, 20));
        if (answer != null) {
            BluetoothGattServer server = Phone.gattServer();
            shadowOf(server).notifyOnCharacteristicWriteRequest(device, ++requestId,
                    server.getService(SERVICE).getCharacteristic(ANSWERS), false, true, 0, answer);
        }
    }

    /**
     * Decrypts a command (4-byte counter, then 20 bytes of cipher text, then anything a gateway
     * adds): its 20 plain bytes, or null when it is not for this device.
     */
    public byte[] open(byte[] command) {
        if (command == null || command.length < 24) {
            return null;
        }
        byte[] nonce = new byte[13];
        System.arraycopy(command, 0, nonce, 9, 4);
        byte[] plain = AesCCMUtil.decrypt(key, nonce, Arrays.copyOfRange(command, 4, 24));
        return Arrays.equals(Arrays.copyOfRange(plain, 6, 9), macChars) ? plain : null;
    }

    private byte[] answer(int channel, int value, byte[] rest) {
        if (channel == 0x00) {
            clock = Arrays.copyOfRange(rest, 1, 5);
            if (!jammed) {
                state = value;
            }
            return new byte[]{0x00, (byte) value, 0x00, (byte) state};
        }
        if (channel == 0xFD) {
            timers.put(value, Arrays.copyOf(rest, 8));
            return new byte[]{(byte) 0xFD, (byte) value};
        }
        if (channel != 0xFF) {
            return null;
        }
        switch (value) {
            case 0x00:
                handler.postDelayed(this::restartAsBootloader, 200);
                return new byte[]{(byte) 0xFF, 0x00};
            case 0x01:
                return new byte[]{(byte) 0xFF, 0x01, version[0], version[1]};
            case 0x02:
                clock = Arrays.copyOfRange(rest, 1, 5);
                return new byte[]{(byte) 0xFF, 0x02, clock[0], clock[1], clock[2], clock[3]};
            case 0x03:
                byte[] slot = timers.containsKey(rest[0] & 0xFF) ? timers.get(rest[0] & 0xFF) : empty();
                return ByteBuffer.allocate(10).put((byte) 0xFF).put((byte) 0x03).put(slot).array();
            case 0x04:
                timers.remove(rest[0] & 0xFF);
                return new byte[]{(byte) 0xFF, 0x04, rest[0]};
            default:
                return null;
        }
    }

    private static byte[] empty() {
        byte[] empty = new byte[8];
        Arrays.fill(empty, (byte) 0xFF);
        return empty;
    }
}
