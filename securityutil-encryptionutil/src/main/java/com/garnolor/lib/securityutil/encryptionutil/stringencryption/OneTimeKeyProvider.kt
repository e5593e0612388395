/*
 * Holds one AES key that storeKey sets. A single provideKey call with the internal alias hands the
 * key out and clears it, so later calls get empty.
 */
package com.garnolor.lib.securityutil.encryptionutil.stringencryption

import java.util.Optional

import javax.crypto.spec.SecretKeySpec

/**
 * Simple key provider that stores key as to be accessed once.
 *
 */
class OneTimeKeyProvider: KeyProvider
{
    private var key: SecretKeySpec? = null

    companion object
    {
        const val KEY = "internal_key"
    }

    override fun provideKey(alias: String?): Optional<ByteArray> {

        // A wrong or null alias returns empty and leaves the stored key in place.
        return if (isSameKey(alias))
        {
            val data = Optional.ofNullable(key?.encoded)
            key = null
            data
        }
        else
        {
            Optional.empty()
        }
    }

    fun storeKey(keySpec: SecretKeySpec)
    {
        key = keySpec
    }

    private fun isSameKey(alias: String?): Boolean
    {
        return KEY == alias
    }
}
