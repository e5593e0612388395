/*
 * Contract for elliptic-curve public-key encryption: bytes encrypted with a public key are
 * decrypted with its matching private key.
 */
package com.garnolor.lib.securityutil.encryptionutil.stringencryption

import java.security.interfaces.ECPrivateKey
import java.security.interfaces.ECPublicKey

interface AsyncEncrypt
{
    fun encryptAsym(publicKey: ECPublicKey, content: ByteArray): ByteArray
    fun decryptAsym(privateKey: ECPrivateKey, content: ByteArray): ByteArray
}
