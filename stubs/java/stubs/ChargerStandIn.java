package stubs;

import com.renrilia.sdk.aes.AESUtil;
import com.renrilia.sdk.aes.AesCCMUtil;
import com.renrilia.sdk.data.Ea2pConfig;
import com.renrilia.sdk.data.Ea2pObject;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Stand-in for the charger (see README.md), a device that can't be had here. Made from its charger
 * id (such as 001001UUU0PPPPR00:45), it sits at the Bluetooth address its qrcode carries and
 * advertises what the app looks for: scan record bytes 7-15 are the ASCII of the 6-character vid,
 * then the 3 bytes of the battery id. It takes the GATT connection and keeps the bytes written to
 * it (BleStandIn). Once they make up the encrypted goDFU command for its battery id and key, it
 * restarts as its DFU bootloader (BleStandIn).
 */
public class ChargerStandIn extends BleStandIn {
    private static final byte[] GO_DFU = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 'g', 'o', 'D', 'F', 'U'};

    private final byte[] head;
    private final byte[] key;
    private final byte[] record;

    public ChargerStandIn(String chargerId) {
        this(chargerId, Ea2pConfig.parserQrcode("https://qr.example/" + chargerId.split(":")[0]));
    }

    private ChargerStandIn(String chargerId, Ea2pObject object) {
        super(object, "Charger");
        String battery = "000000" + chargerId.substring(chargerId.lastIndexOf(':') + 1);
        head = Arrays.copyOf(AESUtil.hex2bytes(battery.substring(battery.length() - 6)), 7);
        Arrays.fill(head, 3, 7, (byte) 0xFF);
        key = AESUtil.hexToByte(object.aeskey, 16);
        ByteArrayOutputStream scanRecord = new ByteArrayOutputStream();
        scanRecord.write(new byte[]{0x02, 0x01, 0x06, 0x0C, (byte) 0xFF, 0x59, 0x00}, 0, 7);
        scanRecord.write(chargerId.substring(0, 6).getBytes(), 0, 6);
        scanRecord.write(head, 0, 3);
        record = Arrays.copyOf(scanRecord.toByteArray(), 31);
    }

    @Override
    protected void tick() {
        Phone.hear(device, record);
    }

    /** The command: battery id, four 0xff, then goDFU under the charger's key and the nonce 000000 + battery id + ffffffff. */
    @Override
    protected void written() {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (byte[] bytes : received()) {
            all.write(bytes, 0, bytes.length);
        }
        byte[] packet = all.toByteArray();
        if (inDfuMode() || packet.length < 25 || !Arrays.equals(Arrays.copyOf(packet, 7), head)) {
            return;
        }
        byte[] nonce = new byte[13];
        System.arraycopy(head, 0, nonce, 6, 7);
        if (Arrays.equals(AesCCMUtil.decrypt(key, nonce, Arrays.copyOfRange(packet, 7, 25)), GO_DFU)) {
            restartAsBootloader();
        }
    }
}
