package com.renrilia.chargerupgrade.utils;

public class ConvertUtils {

    /**
     * The text's ASCII codes as hex, two digits a char: "ABC123" gives "414243313233".
     */
    public static String convertToASCII(String text) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            builder.append(String.format("%02X", (int) text.charAt(i)));
        }
        return builder.toString();
    }
}
