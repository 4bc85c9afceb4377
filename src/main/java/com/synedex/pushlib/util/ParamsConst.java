/*
 * Turns bytes into uppercase hex, two digits each.
 */
package com.synedex.pushlib.util;

public class ParamsConst {

    // 字节数组转为十六进制字符串, 每个字节两位
    public static String byte2hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Masked to 0..255, so byte -1 prints FF.
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }
}
