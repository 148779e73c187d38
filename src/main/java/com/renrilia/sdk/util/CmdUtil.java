/*
 * Static helpers that convert between hex strings and byte arrays, plus a check that the device
 * has a Bluetooth adapter and that it is switched on.
 */
package com.renrilia.sdk.util;

import android.bluetooth.BluetoothAdapter;
import android.text.TextUtils;

public class CmdUtil {

    public static byte[] toByteArray(String hexString) {
        if (TextUtils.isEmpty(hexString))
            throw new IllegalArgumentException("this hexString must not be empty");

        hexString = hexString.toLowerCase();
        // Integer division drops a trailing odd character, e.g. "abc" yields the single byte 0xab.
        final byte[] byteArray = new byte[hexString.length() / 2];
        int k = 0;
        for (int i = 0; i < byteArray.length; i++) {//因为是16进制，最多只会占用4位，转换成字节需要两个16进制的字符，高位在先
            byte high = (byte) (Character.digit(hexString.charAt(k), 16) & 0xff);
            byte low = (byte) (Character.digit(hexString.charAt(k + 1), 16) & 0xff);
            // Combines the two nibbles, e.g. "1a" gives 1 << 4 | 10 = 0x1a (26).
            byteArray[i] = (byte) (high << 4 | low);
            k += 2;
        }
        return byteArray;
    }

    public static String toHexString(byte[] b) {
        if (b == null || b.length < 1)
            throw new IllegalArgumentException("this byteArray must not be null or empty");

        final StringBuilder hexString = new StringBuilder();
        for (int i = 0; i < b.length; i++) {
            // Masking with 0xff treats the byte as unsigned, e.g. -1 prints as "ff" and 10 as "0a"
            // after padding.
            if ((b[i] & 0xff) < 0x10)//0~F前面补零
                hexString.append("0");
            hexString.append(Integer.toHexString(b[i] & 0xff));
        }
        return hexString.toString().toLowerCase();
    }

    /**
     * 判断蓝牙状态是否可用
     *
     * @return 可用：true，不可用：false
     */
    public static boolean judgeBlue() {
        // Returns null on devices without Bluetooth, which this treats the same as a disabled
        // adapter.
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            Ea2pLogUtils.e("蓝牙不可用");
            return false;
        } else if (!mBluetoothAdapter.isEnabled()) {
            Ea2pLogUtils.e("蓝牙不可用");

            return false;
        }
        return true;
    }
}
