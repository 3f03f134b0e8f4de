/*
 * Checks that Encryption seals text under a timestamp-based key into printable characters other
 * than space. The sealed text must differ from the original and open again with the same key.
 * Decryption must return null, rather than throw, for a key one millisecond off or for input that
 * is not a sealed text.
 */
package com.dradafen.usmart.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dradafen.usmart.util.Encryption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EncryptionTest {
    @Test
    public void encryptionRoundTripsWithTheTimestampKeyAndFailsQuietly() {
        String key = "666" + 1700000000123L, plain = "{\"cmd\":100,\"switch\":1}";
        String sealed = Encryption.enc(key, plain);
        assertTrue(sealed.matches("[\\x21-\\x7e]+"));
        assertNotEquals(plain, sealed);
        assertEquals(plain, Encryption.dec(key, sealed));
        assertNull(Encryption.dec("666" + 1700000000124L, sealed));
        assertNull(Encryption.dec(key, "not base64 at all"));
    }
}
