package com.renrilia.sdk.util;

import android.bluetooth.BluetoothDevice;

import com.renrilia.sdk.data.ChanelConfig;
import com.renrilia.sdk.data.Ea2pConfig;
import com.renrilia.sdk.data.Ea2pObject;
import com.renrilia.sdk.data.Ea2pTimeing;

public class MacUtil {

    public static Ea2pObject parserQrcode(String qrcode) {
        return Ea2pConfig.parserQrcode(qrcode);
    }

    /**
     * Each of the 14 VDUP chars is a 6-bit digit (0-9 are 0-9, A-Z 10-35, a-z 36-61); the 84 bits
     * read as 21 upper-case hex digits: "001001UUU0PPPP" gives "00004000179E780659659".
     */
    public static String unCompressQrcode(String vdup) {
        StringBuilder bits = new StringBuilder();
        for (int i = 0; i < vdup.length(); i++) {
            char c = vdup.charAt(i);
            int digit = c <= '9' ? c - '0' : c <= 'Z' ? c - 'A' + 10 : c - 'a' + 36;
            String sixBits = Integer.toBinaryString(digit);
            bits.append("000000".substring(sixBits.length())).append(sixBits);
        }
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i + 4 <= bits.length(); i += 4) {
            hex.append(Integer.toHexString(Integer.parseInt(bits.substring(i, i + 4), 2)));
        }
        return hex.toString().toUpperCase();
    }

    /**
     * The device's 48-bit Bluetooth address as 12 hex digits: the end of its mac.
     */
    public static String getDeviceMac(Ea2pObject object) {
        return object.mac.substring(object.mac.length() - 12);
    }

    public static boolean checkDevice(BluetoothDevice device, Ea2pObject object) {
        return device.getAddress().replace(":", "").equalsIgnoreCase(getDeviceMac(object));
    }

    public static String char2Hex(char c) {
        return String.format("%02x", (int) c);
    }

    /**
     * CRC-16/MODBUS: reflected polynomial 0xA001, initial value 0xFFFF.
     */
    public static int calcCrc16(byte[] data) {
        int crc = 0xFFFF;
        for (byte b : data) {
            crc ^= b & 0xFF;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return crc;
    }

    /**
     * A timer slot reads back as ff 03 and the 8 bytes that Ea2pTimeing.outLetTimes2HexString
     * writes; an empty slot holds 8 bytes of 0xff.
     */
    public static boolean verifyTimeing(byte[] response) {
        if (response == null || response.length < 10 || (response[0] & 0xFF) != ChanelConfig.EA2P_COMM_CHANEL
                || response[1] != ChanelConfig.EA2P_COMM_CHANEL_VALUE_GET_TIMING) {
            return false;
        }
        for (int i = 2; i < 10; i++) {
            if ((response[i] & 0xFF) != 0xFF) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the timer back: the week byte (bit 7 set for pm, then w0 to w6), the time of day in
     * seconds, the start channel and the four channel values.
     */
    public static Ea2pTimeing parseOutLetTime(byte[] response) {
        Ea2pTimeing timeing = new Ea2pTimeing();
        int weeks = response[2] & 0xFF;
        timeing.isam = (weeks & 0x80) == 0;
        timeing.w0 = weeks >> 6 & 1;
        timeing.w1 = weeks >> 5 & 1;
        timeing.w2 = weeks >> 4 & 1;
        timeing.w3 = weeks >> 3 & 1;
        timeing.w4 = weeks >> 2 & 1;
        timeing.w5 = weeks >> 1 & 1;
        timeing.w6 = weeks & 1;
        int seconds = (response[3] & 0xFF) << 8 | (response[4] & 0xFF);
        timeing.hour = seconds / 3600;
        timeing.minute = seconds % 3600 / 60;
        timeing.startChanel = response[5] & 0xFF;
        for (int i = 0; i < 4; i++) {
            timeing.chanelValues[i] = response[6 + i] & 0xFF;
        }
        return timeing;
    }
}
