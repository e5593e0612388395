/*
 * Implements the asymmetric contract with ECIES from the Bouncy Castle provider, which is
 * registered once when the class is initialized. Each call builds its own Cipher, so instances
 * keep no state between calls.
 */
package com.garnolor.lib.securityutil.encryptionutil.stringencryption

import java.security.KeyFactory
import java.security.Security
import java.security.interfaces.ECPrivateKey
import java.security.interfaces.ECPublicKey

import javax.crypto.Cipher

import org.bouncycastle.jce.provider.BouncyCastleProvider

class EccEncrypt: AsyncEncrypt
{
    companion object
    {
        // addProvider leaves an already installed provider of the same name in place.
        init
        {
            Security.addProvider(BouncyCastleProvider())
        }
    }

    private fun cipher(): Cipher
    {
        // The algorithm is looked up across registered providers, which relies on the registration
        // above.
        return Cipher.getInstance("ECIES")
    }

    private fun keyFactory(): KeyFactory
    {
        return KeyFactory.getInstance("EC")
    }

    override fun encryptAsym(publicKey: ECPublicKey, content: ByteArray): ByteArray
    {
        val iesCipher = cipher()
        iesCipher.init(Cipher.ENCRYPT_MODE, publicKey)
        return iesCipher.doFinal(content)
    }

    override fun decryptAsym(privateKey: ECPrivateKey, content: ByteArray): ByteArray
    {
        val iesDecipher = cipher()
        iesDecipher.init(Cipher.DECRYPT_MODE, privateKey)
        // Throws if content was not produced for this key pair.
        return iesDecipher.doFinal(content)
    }
}
