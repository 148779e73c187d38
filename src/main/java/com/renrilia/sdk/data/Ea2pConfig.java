/*
 * Holds shared static settings and helpers for the SDK. Endpoint roots and the RSA key string can
 * each be overridden through a system property. parserQrcode slices a QR code into an Ea2pObject
 * and builds its AES key string, and getDeviceType and getDeviceMs later read the C and N fields
 * it set. saveEaapInfo writes device display names into SharedPreferences under an INFO_ key
 * scheme that loadEaapInfo reads back. Hex-to-byte helpers turn text from the device or from QR
 * data into bytes.
 */
package com.renrilia.sdk.data;

import android.app.Application;
import android.content.SharedPreferences;
import android.util.Log;

import com.renrilia.sdk.util.MacUtil;

import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Ea2pConfig {
    /**
     * Read from the ea2p.rsa.pub system property when it is set, otherwise from the embedded
     * default; the two root URLs below follow the same override pattern.
     */
    public static final String RSA_PUB_KEY = System.getProperty("ea2p.rsa.pub", "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDBLMTcmOr7oia+M5UQwfLxdJaV\n" +
            "87On7oUDZej9KY5Elf/tcCdiFid+3F/hvW7XKZJhdhBnAayWWIO0Sb1sRpIpN4kI\n" +
            "HL+bC2JatvskKZgENjcAKEnR/3UpjWCzV/QYBin7azzB8iR+P0WpRKf1CLHfbYBy\n" +
            "BBxjR0vU6PB4k4XcpwIDAQAB\n");
    public static final String HTTP_ROOT = System.getProperty("ea2p.http.root", "https://api.example/");
    public static final String GATEWAY_ROOT = System.getProperty("ea2p.gateway.root", "http://gateway.example:2109/");
    /**
     * Return values of getDeviceType; 0 is returned there for any code other than R, G and T.
     */
    public static final int SINGL_MODE = 1;
    public static final int MULT_MODE = 2;
    public static final int GW_MODE = 3;
    public static final int CTL_MODE = 4;
    /**
     * Maps the one-character code parsed into C to a display description; isDevice and getDeviceMs
     * answer only for these three keys.
     */
    private static Map<String, String> deviceTypeNames = new HashMap<>();

    static {
        deviceTypeNames.put("R", "聪明电执行设备");
        deviceTypeNames.put("T", "聪明电控制设备");
        deviceTypeNames.put("G", "聪明电网关");
    }

    /**
     * Fixed segment spliced into every AES key string that getAesKey builds.
     */
    private static String userPassword = "000000";
    private Application context;

    /**
     * get http request base paras
     *
     * @param action request action
     * @return request json obj
     */
    public static JSONObject getHttpReqBaseParas(String action) {
        // Any exception while building yields null rather than a partial object, so callers must
        // check for null.
        JSONObject jo;
        try {
            jo = new JSONObject();
            jo.put("action", action);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return jo;
    }

    /**
     * load eaapobject info from sharedpreferences
     *
     * @param thatEaapObject eaapobject with ven,pid,uid,no
     * @param sp             contains device info
     * @return device info
     */
    public static Ea2pDeviceInfo loadEaapInfo(Ea2pObject thatEaapObject, SharedPreferences sp) {
        // Keys follow saveEaapInfo's scheme: with V "001", D "002" and N "1", the node name is
        // read from INFO_001_002_1 and its type from INFO_001_002_1_nvtype. Absent keys give empty
        // strings, except nvtype, which defaults to "0".
        Ea2pDeviceInfo deviceInfo = new Ea2pDeviceInfo();
        deviceInfo.v = thatEaapObject.V;
        deviceInfo.d = thatEaapObject.D;
        deviceInfo.n = thatEaapObject.N;
        deviceInfo.vname = sp.getString("INFO_" + thatEaapObject.V, "");
        deviceInfo.dname = sp.getString("INFO_" + thatEaapObject.V + "_" + thatEaapObject.D, "");
        deviceInfo.dimg = sp.getString("INFO_" + thatEaapObject.V + "_" + thatEaapObject.D + "_img", "");
        deviceInfo.nname = sp.getString("INFO_" + thatEaapObject.V + "_" + thatEaapObject.D + "_" + thatEaapObject.N, "");
        deviceInfo.nvtype = sp.getString("INFO_" + thatEaapObject.V + "_" + thatEaapObject.D + "_" + thatEaapObject.N + "_nvtype", "0");
        return deviceInfo;
    }

    /**
     * save eaapobject info to sharedpreferences
     */
    public static void saveEaapInfo(String exInfo, SharedPreferences sp) {
        // exInfo must be a JSON array of objects that each carry v, d, n, vname, dname, dimg,
        // nname and nvtype. A missing field or malformed JSON throws before commit, so none of the
        // edits are stored. Later entries overwrite earlier ones that share a key.
        try {
            SharedPreferences.Editor ed = sp.edit();
            JSONArray ja = new JSONArray(exInfo);
            for (int i = 0; i < ja.length(); i++) {
                JSONObject jo = ja.getJSONObject(i);
                ed.putString("INFO_" + jo.getString("v"), jo.getString("vname"));
                ed.putString("INFO_" + jo.getString("v") + "_" + jo.getString("d"), jo.getString("dname"));
                ed.putString("INFO_" + jo.getString("v") + "_" + jo.getString("d") + "_img", jo.getString("dimg"));
                ed.putString("INFO_" + jo.getString("v") + "_" + jo.getString("d") + "_" + jo.getString("n"), jo.getString("nname"));
                ed.putString("INFO_" + jo.getString("v") + "_" + jo.getString("d") + "_" + jo.getString("n") + "_nvtype", jo.getString("nvtype"));
            }
            // commit writes synchronously, and its boolean result is ignored.
            ed.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // region qrcode parser
    public static boolean isDevice(String type) {
        // "S" is rejected explicitly; any other code counts as a device only if deviceTypeNames
        // holds it, and a null type throws.
        if (type.equals("S")) {
            return false;
        }
        return deviceTypeNames.get(type) != null;
    }

    public static String getDeviceMs(String type) {
        return deviceTypeNames.get(type);
    }

    public static int getDeviceType(Ea2pObject thatEaapObject) {
        String type = thatEaapObject.C;
        String nodeType = thatEaapObject.N;
        // R is split on N: "0" gives SINGL_MODE and anything else gives MULT_MODE. A null C
        // throws, and so does a null N when C is R.
        if (thatEaapObject.C.equals("R")) {
            if (thatEaapObject.N.equals("0")) {
                return SINGL_MODE;
            } else {
                return MULT_MODE;
            }
        } else if (thatEaapObject.C.equals("G")) {
            return GW_MODE;
        } else if (thatEaapObject.C.equals("T")) {
            return CTL_MODE;
        } else {
            return 0;
        }
    }

    public static Ea2pObject parserQrcode(String qrcode) {
        // Skips the first 19 characters; the last three become cns and everything between becomes
        // vdup, which needs at least 14 characters for the slices below. For a 36-character code,
        // vdup is characters 19–32 and cns is 33–35. Input shorter than 22 characters throws here,
        // outside the try, while failures inside the try return null.
        String vdup = qrcode.substring(19, qrcode.length() - 3);
        String cns = qrcode.substring(qrcode.length() - 3);
        Log.e("vdup", vdup);
        Log.e("cns", cns);
        try {
            Ea2pObject eaapObject = new Ea2pObject();
            eaapObject.mac = MacUtil.unCompressQrcode(vdup);
            eaapObject.V = vdup.substring(0, 3);
            eaapObject.D = vdup.substring(3, 6);
            eaapObject.U = vdup.substring(6, 10);
            eaapObject.P = vdup.substring(10, 14);
            eaapObject.C = cns.substring(0, 1);
            eaapObject.N = cns.substring(1, 2);
            eaapObject.S = cns.substring(2, 3);
            eaapObject.name = "未命名_" + eaapObject.U;
            eaapObject.sortidx = 0;
            eaapObject.desc = Ea2pConfig.getDeviceMs(eaapObject.C);
            eaapObject.VDUPCNS = vdup + cns;
            eaapObject.qrcode = qrcode;
            // Computed last because the key depends on mac, which is set above.
            eaapObject.aeskey = getAesKey(eaapObject);
            return eaapObject;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static String getAesKey(Ea2pObject thatEaapObject) {
        // Concatenates "000", the unpacked mac, userPassword and "55"; Ea2pControlData decodes
        // this string with AESUtil.hexToByte(aeskey, 16) as the CCM key.
        return "000" + thatEaapObject.mac + userPassword + "55";
    }

    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        // Two hex digits make one byte, high nibble first: "0001010000" gives 0, 1, 1, 0, 0. An
        // odd length throws when the last pair is read. A non-hex character is not rejected,
        // because Character.digit returns -1 and that value is added in.
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    public static byte[] getNewWorkCtlBack(String bstr) {
        // Drops the last four characters, splits the rest on commas and skips the first field.
        // "AA,01,ff,1234" becomes "AA,01,ff,", whose fields after the first give bytes 0x01 and
        // 0xff (-1). A field that is not hex throws NumberFormatException.
        String xd = bstr.substring(0, bstr.length() - 4);
        String[] xdr = xd.split(",");
        byte[] btr = new byte[xdr.length - 1];
        for (int i = 0; i < btr.length; i++) {
            btr[i] = (byte) (Integer.parseInt("" + xdr[i + 1], 16));
        }
        return btr;
    }

    private static byte[] getBytes(char[] chars) {
        Charset cs = Charset.forName("UTF-8");
        CharBuffer cb = CharBuffer.allocate(chars.length);
        cb.put(chars);
        // put leaves the position at the end of the buffer; flip moves it back to the start so the
        // encoder sees the characters instead of none.
        cb.flip();
        java.nio.ByteBuffer bb = cs.encode(cb);

        return bb.array();

    }

    public static void main(String[] args) throws Exception {
        // Demo entry point; the hex conversion prints 0, 1, 1, 0, 0.
        String bstr = "0001010000";
        byte[] bs = hexStringToByteArray(bstr);
        for (int i = 0; i < bs.length; i++) {
            System.out.println(bs[i]);
        }
        System.out.println(MacUtil.unCompressQrcode("001001UUU0PPPP"));
    }

    public static int getDeviceCount() {
        return 7;
    }

    private static byte[] getAesKeyBytes(Ea2pObject thatEaapObject) {
        return null;
    }

    // endregion qrcode parser

    // demo device model
    class EaapDemo {
        public int type;
        public String ms;

        public EaapDemo(int i, String desc) {
            this.type = i;
            this.ms = desc;
        }
    }
// endregion demo device model
}
