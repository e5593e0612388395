package com.garnolor.lib.securityutil.encryptionutil.stringencryption;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Default key provider that provides keys for each {@link StringCipher}.
 *
 */
public class DefaultKeyProvider implements KeyProvider {

    // placeholder masked key material, unmasked with the mask given to the constructor
    private static final byte[] SALTED_AES = new byte[32];
    private static final byte[] SALTED_DES = new byte[8];
    private static final byte[] SALTED_TDES = new byte[24];
    private static final byte[] AES_CBC = new byte[32];

    private final byte[] mask;
    private final Map<String, byte[]> keys = new HashMap<>();

    public DefaultKeyProvider(byte[] mask) {
        this.mask = mask;
        keys.put(StringCipher.AES.getDefaultKeyAlias(), SALTED_AES);
        keys.put(StringCipher.DES.getDefaultKeyAlias(), SALTED_DES);
        keys.put(StringCipher.TDES.getDefaultKeyAlias(), SALTED_TDES);
        keys.put(StringCipher.AES_CBC.getDefaultKeyAlias(), AES_CBC);
    }

    @Override
    public Optional<byte[]> provideKey(String alias) {
        // Unknown alias gives an empty Optional; xor builds a new array, so stored key arrays are
        // never handed out.
        return Optional.ofNullable(keys.get(alias)).map(k -> xor(k, mask));
    }

    /**
     * XORs the first array with the second one; positions past the end of the second array use 0x37.
     */
    static byte[] xor(byte[] array1, byte[] array2) {
        // Output length always equals the first array's length; extra bytes in the second are
        // ignored.
        byte[] op = new byte[array1.length];
        for (int i = 0; i < array1.length; i++) {
            byte b1 = array1[i];
            // With an 8-byte mask and a 32-byte key, bytes 8 to 31 are XORed with 0x37.
            byte b2 = i >= array2.length ? (byte) 0x37 : array2[i];
            op[i] = (byte) (b1 ^ b2);
        }
        return op;
    }
}
