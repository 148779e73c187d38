package com.renrilia.sdk.aes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * The AesCCM library: AES-128 CCM's counter part, no tag (under Robolectric, where the library
 * loads); and the hex helpers that make its keys, nonces and commands.
 */
@RunWith(RobolectricTestRunner.class)
public class AesCCMUtilTest {
    private final byte[] key = AESUtil.hexToByte("00000004000179E78065965900000055", 16);
    private final byte[] nonce = AESUtil.hex2bytes("000000000000000045ffffffff");

    @Test
    public void outputIsAsLongAsInputAndDecryptUndoesEncrypt() {
        for (int length : new int[]{18, 20}) {
            byte[] msg = new byte[length];
            for (int i = 0; i < length; i++) {
                msg[i] = (byte) (i * 7 + 1);
            }
            byte[] sealed = AesCCMUtil.encrypt(key, nonce, msg);
            assertEquals(length, sealed.length);
            assertArrayEquals(msg, AesCCMUtil.decrypt(key, nonce, sealed));
        }
    }

    /** The same bytes as BouncyCastle's CCM (AESUtil.encryptCcm) before its tag. */
    @Test
    public void matchesCcmWithoutItsTag() throws Exception {
        byte[] msg = AESUtil.hexToByte("687474703A2F2F69642E656132702E6F72672F30");
        byte[] ccm = AESUtil.encryptCcm(key, nonce, msg, 32);
        assertArrayEquals(Arrays.copyOf(ccm, msg.length), AesCCMUtil.encrypt(key, nonce, msg));
    }

    /** Big-endian, cut or padded on the left, whatever the top bit or the leading zeros. */
    @Test
    public void hexToByteKeepsTheBytesInOrder() {
        assertArrayEquals(new byte[]{(byte) 0x80, 0x01}, AESUtil.hexToByte("8001", 2));
        assertArrayEquals(new byte[]{(byte) 0x80, 0x00, 0x00, 0x01}, AESUtil.hexToByte(0x80000001, 4));
        assertArrayEquals(new byte[]{0x00, 0x12}, AESUtil.hexToByte("0012"));
    }
}
