package com.garnolor.lib.securityutil.encryptionutil.stringencryption;

import java.util.Arrays;

/**
 * Default realization of key needed for decrypt and encrypt method.
 *
 */
public final class DefaultKey {

	// placeholder key material (32 bytes)
	private static final byte[] KEY = new byte[32];

	/**
	 * Returns a fresh copy each call, so callers may clear it without changing the shared key.
	 */
	public static byte[] key() {
		return Arrays.copyOf(KEY, KEY.length);
	}

	private DefaultKey() {
		throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
	}

}
