/*
 * Checks, under Robolectric, that a sample qrcode uncompresses to a fixed string and that
 * parserQrcode gives that sample's aeskey, V and U, with getDeviceMac matching the string's last
 * twelve characters.
 */
package com.renrilia.sdk.util;

import static org.junit.Assert.assertEquals;

import com.renrilia.sdk.data.Ea2pObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MacUtilTest {

    /** The code's own sample: Ea2pConfig.main's VDUP and Ea2pControlData.main's key. */
    @Test
    public void qrcodeUncompressesToTheSampleMacAndKey() {
        assertEquals("00004000179E780659659", MacUtil.unCompressQrcode("001001UUU0PPPP"));
        Ea2pObject object = MacUtil.parserQrcode("https://qr.example/001001UUU0PPPPR00");
        // The expected key is "000", then the uncompressed string from the first assertion, then
        // "00000055".
        assertEquals("00000004000179E78065965900000055", object.aeskey);
        assertEquals("001", object.V);
        assertEquals("UUU0", object.U);
        assertEquals("79E780659659", MacUtil.getDeviceMac(object));
    }
}
