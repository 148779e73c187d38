/*
 * Carries one control request to a device and builds its encrypted command frames. A caller
 * creates the object with the target Ea2pObject and either a listener or an rcode, then calls an
 * initCtlCmd variant to fill bleCtlCmd and gwsCtlCmd. Each frame starts as a 20-byte plaintext, is
 * encrypted with AES-CCM under the object's aeskey and a nonce taken from rcode, and is prefixed
 * with four bytes of rcode. The gateway frame also gets a six-byte trailer. Within this class,
 * isDone is set only by done and cancel.
 */
package com.renrilia.sdk.data;

import android.util.Log;
import android.view.View;

import com.renrilia.sdk.Ea2pSdk;
import com.renrilia.sdk.aes.AESUtil;
import com.renrilia.sdk.aes.AesCCMUtil;
import com.renrilia.sdk.util.Ea2pLogUtils;
import com.renrilia.sdk.util.MacUtil;

import java.util.Calendar;
import java.util.TimeZone;

public class Ea2pControlData {

    /**
     * Timeouts in milliseconds (2 seconds each); they are static and non-final, so a change
     * affects every instance.
     */
    public static int BLE_CTL_TIME_OUT = 2 * 1000;
    public static int GWS_CTL_TIME_OUT = 2 * 1000;
    public static int bdPage;
    /**
     * Its hex string is the source of both the 13-byte CCM nonce and the 4-byte frame prefix. Only
     * the rcode constructor sets it, so with the listener constructor it stays 0 and encodes as
     * "0". It must hold its final value before initCtlCmd, because frames are built at that point.
     */
    public long rcode;
    public Ea2pObject eaapObject;
    public byte[] bleCtlCmd;
    public byte[] gwsCtlCmd;
    // listener
    public Ea2pCtlListener ecl;
    public int loopIdx = 0;
    public boolean isloop = false;
    public int thatRtryCount = 0;
    /**
     * Last channel, value and object passed to an init method, kept so that reInitCtlCmd can
     * rebuild the frames.
     */
    public int thatChanel = 0;
    public int thatChaVal = 0;
    public int fcount = 0;
    public boolean isDone = false;
    public String time;
    public byte dataTag = 0x00;
    public byte[] value;
    public View view;
    public String tarDeviceMac;
    public byte[][] notifyCharacteristicChangedValue;
    public int what;
    public Ea2pObject thatEaapObject;
    private long createdAt = System.currentTimeMillis();

    static {
        // Loads the native AesCCM library when the class is initialized; if it cannot be found,
        // initialization fails with UnsatisfiedLinkError and no instance can be created.
        System.loadLibrary("AesCCM");
        bdPage = 0;
    }

    public Ea2pCtlListener getEcl() {
        return ecl;
    }

    public void setEcl(Ea2pCtlListener listener) {
        this.ecl = listener;
    }

    public Ea2pControlData(Ea2pObject eaapObject, Ea2pCtlListener listener) {
        this.eaapObject = eaapObject;
        ecl = listener;
    }

    public Ea2pControlData(Ea2pObject eaapObject, long rcode) {
        this.eaapObject = eaapObject;
        this.rcode = rcode;
    }

    /**
     * done and cancel both set only isDone, so nothing here tells the two outcomes apart.
     */
    public void done() {
        isDone = true;
    }

    public void cancel() {
        isDone = true;
    }

    public void initCtlCmd(Ea2pObject thatEaapObject, int thatChanel, int thatChaVal) {
        Ea2pLogUtils.e("initCtlCmd", thatChanel + "-->" + thatChaVal);
        this.thatChanel = thatChanel;
        this.thatChaVal = thatChaVal;
        this.thatEaapObject = thatEaapObject;
        // Frames are built at once, capturing the current rcode, SDK random id and clock; call
        // reInitCtlCmd after changing any of them.
        this.bleCtlCmd = getBleCtlCmd(thatEaapObject, thatChanel, thatChaVal);
        this.gwsCtlCmd = getGwsCtlCmd(thatEaapObject, thatChanel, thatChaVal);
    }

    public void initCtlCmd(Ea2pObject thatEaapObject, int thatChanel, int thatChaVal, byte[] vs) {
        Log.e("initCtlCmd", thatChanel + "-->" + thatChaVal);
        this.thatChanel = thatChanel;
        this.thatChaVal = thatChaVal;
        this.thatEaapObject = thatEaapObject;
        // Only the BLE frame carries vs; the gateway frame is built exactly as in the
        // three-argument form.
        this.bleCtlCmd = getBleCtlCmd(thatEaapObject, thatChanel, thatChaVal, vs);
        this.gwsCtlCmd = getGwsCtlCmd(thatEaapObject, thatChanel, thatChaVal);
    }

    public void reInitCtlCmd() {
        // Rebuilds through the three-argument form, so a command first built with a vs payload
        // loses that payload here. Before any initCtlCmd call, thatEaapObject is null and this
        // throws.
        this.initCtlCmd(thatEaapObject, thatChanel, thatChaVal);
    }

    /**
     * init ctl cmd
     *
     * @param thatEaapObject thatEaapObject
     * @param thatChanel     chanel
     * @param thatChaVal     chanel value
     */
    public void initCtlCmdTester(Ea2pObject thatEaapObject, int thatChanel, int thatChaVal) {
        this.thatChanel = thatChanel;
        this.thatChaVal = thatChaVal;
        this.thatEaapObject = thatEaapObject;
        this.bleCtlCmd = getBleCtlCmdTester(thatEaapObject, thatChanel, thatChaVal);
        this.gwsCtlCmd = getGwsCtlCmd(thatEaapObject, thatChanel, thatChaVal);

    }

    /**
     * getBleCtlCmdTester
     *
     * @param thatEaapObject eaapobject
     * @param chanel         chanel
     * @param chanelval      chanel value
     * @return new ctl cmd
     */
    private byte[] getBleCtlCmdTester(Ea2pObject thatEaapObject, int chanel, int chanelval) {

        String randStr = Ea2pSdk.ea2pSdkRandomId.substring(Ea2pSdk.ea2pSdkRandomId.length()-10, Ea2pSdk.ea2pSdkRandomId.length());
        String counter = thatEaapObject.mac.substring(thatEaapObject.mac.length()-6, thatEaapObject.mac.length());
        byte[] cmdCn = AESUtil.hexToByte(counter);

        String rdsCnStr = Long.toHexString(this.rcode);

        // Same layout as getBleCtlCmd except that no timestamp follows the 0xff marker and the
        // data-type byte is requested with length 0.
        byte[] sCmd = concatByteArray(20, AESUtil.hexToByte(randStr, 6), thatEaapObject.mac.substring(18, 19).getBytes(), thatEaapObject
                .mac.substring(19, 20).getBytes(), thatEaapObject
                .mac.substring(20, 21).getBytes(), AESUtil.hexToByte("01", 0), AESUtil.hexToByte(chanel, 1), AESUtil.hexToByte(chanelval, 1), AESUtil.hexToByte("ff", 1));
        /**
         * aes
         */
        byte[] nonce = AESUtil.hexToByte(rdsCnStr, 13);
        byte[] encrypted = AesCCMUtil.encrypt(AESUtil.hexToByte(thatEaapObject.aeskey, 16), nonce, sCmd);
        sCmd = concatByteArray(24, AESUtil.hexToByte(rdsCnStr, 4), encrypted);
        return sCmd;
    }

    /**
     * current unix time in seconds as 4 bytes
     *
     * @return time bytes
     */
    private byte[] getRtcTimeOld() {
        // Unix seconds left-padded to 8 hex digits, so 0xabc becomes "00000abc", giving 4 bytes. A
        // value that needs more than 8 digits makes the substring end negative and throws.
        long timeNow = System.currentTimeMillis() / 1000;
        String timeHex = Long.toHexString(timeNow);
        int len = timeHex.length();
        String pre = "00000000".substring(0, 8 - len);
        return AESUtil.hexToByte(pre + timeHex, 4);
    }

    private byte[] getRtcTimeTimeZone() {

        Calendar calendar = Calendar.getInstance();
        TimeZone localTZ = TimeZone.getDefault();
        calendar.setTimeZone(localTZ);
        // getOffset includes daylight saving at this instant, so the result is local wall-clock
        // seconds rather than UTC. At UTC+8 it adds 28,800,000 ms, which is 28,800 seconds, before
        // the same 8-digit padding as getRtcTimeOld.
        int timeZoneOffset = localTZ.getOffset(System.currentTimeMillis());
        long timeUtc = calendar.getTimeInMillis() + timeZoneOffset;
        long timeNow = timeUtc / 1000;
        String timeHex = Long.toHexString(timeNow);
        int len = timeHex.length();
        String pre = "00000000".substring(0, 8 - len);
        return AESUtil.hexToByte(pre + timeHex, 4);
    }

    private static String getCurrentTimeZone() {
        TimeZone tz = TimeZone.getDefault();
        // Returns the short standard-time name of the default zone, even while daylight saving is
        // in effect.
        return tz.getDisplayName(false, TimeZone.SHORT);
    }

    /**
     * getBleCtlCmd
     *
     * @param thatEaapObject eaapobject
     * @param chanel         chanel
     * @param chanelval      chanel value
     * @return new ctl cmd
     */
    private byte[] getBleCtlCmd(Ea2pObject thatEaapObject, int chanel, int chanelval) {

        // Takes the last 10 characters of the SDK-wide random id, which must therefore be at least
        // 10 long; mac likewise needs at least 21 characters for the substrings below.
        String randStr = Ea2pSdk.ea2pSdkRandomId.substring(Ea2pSdk.ea2pSdkRandomId.length()-10, Ea2pSdk.ea2pSdkRandomId.length());
        String counter = thatEaapObject.mac.substring(thatEaapObject.mac.length()-6, thatEaapObject.mac.length());
        byte[] cmdCn = AESUtil.hexToByte(counter);

        // rcode as unpadded lowercase hex, so rcode 300 gives "12c"; hexToByte turns this into the
        // nonce and the prefix.
        String rdsCnStr = Long.toHexString(this.rcode);

        // Plaintext in order: bytes from randStr, the encoded mac characters 18, 19 and 20, data
        // type 0x01, channel, value, 0xff and the 4-byte local time. concatByteArray leaves any
        // unused tail of the 20 bytes as zeros.
        byte[] sCmd = concatByteArray(20,
                AESUtil.hexToByte(randStr, 6),
                thatEaapObject.mac.substring(18, 19).getBytes(),
                thatEaapObject
                        .mac.substring(19, 20).getBytes(),
                thatEaapObject
                        .mac.substring(20, 21).getBytes(),
                AESUtil.hexToByte("01",
                        1),
                AESUtil.hexToByte(chanel
                        , 1),
                AESUtil.hexToByte(chanelval
                        , 1),
                AESUtil.hexToByte("ff", 1), getRtcTimeTimeZone());
        /**
         * aes
         */
        byte[] nonce = AESUtil.hexToByte(rdsCnStr, 13);
        // Encrypts with the 16 bytes decoded from aeskey and the rcode nonce; the 4-byte rcode
        // prefix goes unencrypted ahead of the ciphertext in the 24-byte frame.
        byte[] encrypted = AesCCMUtil.encrypt(AESUtil.hexToByte(thatEaapObject.aeskey, 16), nonce, sCmd);
        sCmd = concatByteArray(24, AESUtil.hexToByte(rdsCnStr, 4), encrypted);
        return sCmd;
    }

    /**
     * getBleCtlCmd
     *
     * @param thatEaapObject eaapobject
     * @param chanel         chanel
     * @param chanelval      chanel value
     * @return new ctl cmd
     */
    private byte[] getBleCtlCmd(Ea2pObject thatEaapObject, int chanel, int chanelval, byte[] vs) {

        String randStr = Ea2pSdk.ea2pSdkRandomId.substring(Ea2pSdk.ea2pSdkRandomId.length()-10, Ea2pSdk.ea2pSdkRandomId.length());
        String counter = thatEaapObject.mac.substring(thatEaapObject.mac.length()-6, thatEaapObject.mac.length());
        byte[] cmdCn = AESUtil.hexToByte(counter);

        String rdsCnStr = Long.toHexString(this.rcode);

        // vs takes the place of the 0xff marker and the timestamp and shares whatever of the 20
        // bytes the fixed fields leave; anything past 20 bytes throws in concatByteArray.
        byte[] sCmd = concatByteArray(20,
                AESUtil.hexToByte(randStr, 6),
                thatEaapObject.mac.substring(18, 19).getBytes(),
                thatEaapObject
                        .mac.substring(19, 20).getBytes(),
                thatEaapObject
                        .mac.substring(20, 21).getBytes(),
                AESUtil.hexToByte("01",
                        1),
                AESUtil.hexToByte(chanel
                        , 1),
                AESUtil.hexToByte(chanelval
                        , 1), vs);
        /**
         * aes
         */
        byte[] nonce = AESUtil.hexToByte(rdsCnStr, 13);
        byte[] encrypted = AesCCMUtil.encrypt(AESUtil.hexToByte(thatEaapObject.aeskey, 16), nonce, sCmd);
        sCmd = concatByteArray(24, AESUtil.hexToByte(rdsCnStr, 4), encrypted);
        return sCmd;
    }

    /**
     * get ctl cmd
     *
     * @param thatEaapObject eaapobject
     * @param chanel         chanel
     * @param chanelval      chanel value
     * @return new ctl cmd
     */
    public byte[] getGwsCtlCmd(Ea2pObject thatEaapObject, int chanel, int chanelval) {
        // Always passes "01", so the null default in the four-argument form is reached only by
        // direct callers.
        return this.getGwsCtlCmd(thatEaapObject, chanel, chanelval, "01");
    }

    /**
     * @param thatEaapObject eaapobject
     * @param chanel         chanel
     * @param chanelval      chanel value
     * @return new ctl cmd
     */
    public byte[] getGwsCtlCmd(Ea2pObject thatEaapObject, int chanel, int chanelval, String tryDataType) {

        String randStr = Ea2pSdk.ea2pSdkRandomId.substring(Ea2pSdk.ea2pSdkRandomId.length()-10, Ea2pSdk.ea2pSdkRandomId.length());
        String counter = thatEaapObject.mac.substring(thatEaapObject.mac.length()-6, thatEaapObject.mac.length());
        // A null tryDataType becomes "01" on the communication channel 0xff and "00" on any other
        // channel.
        tryDataType = null == tryDataType ? chanel == ChanelConfig.EA2P_COMM_CHANEL ? "01" : "00" : tryDataType;

        String rdsCnStr = Long.toHexString(rcode);

        byte[] sCmd = concatByteArray(20,
                AESUtil.hexToByte(randStr, 6),
                thatEaapObject.mac.substring(18, 19).getBytes(),
                thatEaapObject
                        .mac.substring(19, 20).getBytes(),
                thatEaapObject
                        .mac.substring(20, 21).getBytes(),
                AESUtil.hexToByte(tryDataType,
                        1),
                AESUtil.hexToByte(chanel
                        , 1),
                AESUtil.hexToByte(chanelval
                        , 1),
                AESUtil.hexToByte("ff", 1),
                this.getRtcTimeTimeZone()
        );
        /**
         * aes
         */
        byte[] nonce = AESUtil.hexToByte(rdsCnStr, 13);
        byte[] encrypted = AesCCMUtil.encrypt(AESUtil.hexToByte(thatEaapObject.aeskey, 16), nonce, sCmd);
        sCmd = concatByteArray(24, AESUtil.hexToByte(rdsCnStr, 4), encrypted);
        // 30 bytes: the 24-byte encrypted frame followed by a 6-byte trailer chosen below.
        byte[] res = new byte[30];
        if ("02".equals(tryDataType)) {// new cmd

            String mac = thatEaapObject.mac;
            // For data type "02", the trailer is based on a CRC16 over 9 bytes: the 6-byte device
            // mac, the channel, the value and 0xfe.
            int intMac = MacUtil.calcCrc16(Ea2pControlData.concatByteArray(9,
                    AESUtil.hexToByte(MacUtil.getDeviceMac(thatEaapObject), 6),
                    AESUtil.hexToByte(chanel
                            , 1),
                    AESUtil.hexToByte(chanelval
                            , 1),
                    AESUtil.hexToByte("fe", 1)
            ));

            // The CRC is padded to four lowercase hex digits, so 0x1a2 gives "01a2". The hex of
            // mac character 20 goes in front of it and characters 15, 16 and 17 go behind, and the
            // whole string is decoded into the 6 trailer bytes.
            String hexInt = String.format("%04x", intMac);
            String crcRs = MacUtil.char2Hex(mac.charAt(20)) + hexInt + MacUtil.char2Hex(mac.charAt(15)) + MacUtil.char2Hex(mac.charAt(16)) + MacUtil.char2Hex(mac.charAt(17));
            System.out.println("crcRs-->" + crcRs);
            res = Ea2pControlData.concatByteArray(30,
                    sCmd,
                    AESUtil.hexToByte(crcRs, 6)
            );
        } else {

            // Every other data type appends the 6-byte device mac unchanged.
            res = Ea2pControlData.concatByteArray(30,
                    sCmd,
                    AESUtil.hexToByte(MacUtil.getDeviceMac(thatEaapObject), 6)
            );
        }
        return res;
    }

    public static void main(String[] args) throws Exception {
        // Demo that logs a sample plaintext and its frame, encrypted with a fixed key under
        // counter 1.
        byte[] bytes = Ea2pControlData.concatByteArray(20,
                AESUtil.hexToByte("34A533"),
                AESUtil.hexToByte("1"),
                AESUtil.hexToByte("1"),
                AESUtil.hexToByte("ff", 1)
        );
        Log.e("cmdb2string", AESUtil.byteToHex(bytes));

        String str = Integer.toHexString(1);
        Log.e("AesCmd", AESUtil.byteToHex(Ea2pControlData.concatByteArray(23, AESUtil.hexToByte(str, 4), AesCCMUtil.encrypt(AESUtil.hexToByte("00000004000179E78065965900000055", 16), AESUtil.hexToByte(str, 16), bytes))));
    }

    /**
     * concatByteArray
     *
     * @param vs byte[]s
     * @return new byte[]
     */
    public static byte[] concatByteArray(int len, byte[]... vs) {
        // Copies the arrays back to back into a fixed-length result, so len 4 with {1,2} and {3}
        // gives {1,2,3,0}. A shorter total leaves trailing zeros, a longer one throws
        // ArrayIndexOutOfBoundsException, and a null element throws NullPointerException.
        byte[] res = new byte[len];
        int idx = 0;
        for (byte[] vg : vs) {
            for (int i = 0, n = vg.length; i < n; i++) {
                res[idx] = vg[i];
                idx++;
            }
        }
        return res;
    }

    public static byte[] concatByteArray(int len, byte... vs) {
        // Single-byte form of the same fixed-length copy; more bytes than len throws. Calls that
        // pass byte[] arguments resolve to the other overload.
        byte[] res = new byte[len];
        int idx = 0;
        for (byte vg : vs) {
            res[idx] = vg;
            idx++;
        }
        return res;
    }

    private String fixStrCmd(String ps) {
        // Pads a single character to two, so "a" becomes "0a"; any other length, including empty,
        // is returned unchanged.
        if (ps.length() == 1) return "0" + ps;
        return ps;
    }

    /**
     * Ea2pCtlListener
     * listener for result
     */
    public interface Ea2pCtlListener {
        /**
         * Receives the response bytes on success.
         */
        void ctlSuccess(byte[] data);

        /**
         * Receives this request object, so its counters and channel can be inspected on failure.
         */
        void ctlFailed(Ea2pControlData controlData);
    }
}
