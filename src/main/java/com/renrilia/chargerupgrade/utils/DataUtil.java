package com.renrilia.chargerupgrade.utils;

import com.renrilia.sdk.util.CmdUtil;

/**
 * The app's hex conversions, done by the SDK's CmdUtil.
 */
public class DataUtil {

    public static String bytes2HexString(byte[] bytes) {
        return CmdUtil.toHexString(bytes);
    }

    public static byte[] hexStr2Byte(String hex) {
        return CmdUtil.toByteArray(hex);
    }
}
