/*
 * Generates a fresh random AES key of size bytes from SecureRandom.
 */
@file:JvmName("Keygen")

package com.garnolor.lib.securityutil.encryptionutil.keygen

import java.security.SecureRandom

import javax.crypto.spec.SecretKeySpec

/**
 * The default of 32 bytes gives a 256-bit key.
 */
@JvmOverloads
fun generateOneTimeKey(size: Int = 32): SecretKeySpec {
    val secureRandom = SecureRandom()
    val keyBytes = ByteArray(size)
    secureRandom.nextBytes(keyBytes)

    return SecretKeySpec(keyBytes, "AES")
}
