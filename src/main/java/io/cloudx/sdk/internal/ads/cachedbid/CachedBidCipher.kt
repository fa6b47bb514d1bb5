/*
 * Encrypts and decrypts cached-bid bytes with AES-GCM, using one AES key kept in the Android
 * keystore under [alias] and created on first use. Each call builds a fresh Cipher and turns any
 * exception into null, so callers see null instead of a failure.
 */
package io.cloudx.sdk.internal.ads.cachedbid

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/** Seals and opens cached-bid records; null when it can't. */
internal interface CachedBidCipher {
    fun seal(plain: ByteArray): ByteArray?
    fun open(sealed: ByteArray): ByteArray?
}

/** AES-GCM under a key kept in the Android keystore; the 12-byte IV leads the sealed bytes. */
internal class KeystoreCachedBidCipher(private val alias: String = "cloudx_cached_bid_key") : CachedBidCipher {

    override fun seal(plain: ByteArray): ByteArray? = runCatching {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, key())
        // The cipher picks the IV itself at init; it goes in front so open can read it back from
        // the first 12 bytes, and doFinal's output already ends with the 128-bit GCM tag.
        cipher.iv + cipher.doFinal(plain)
    }.getOrNull()

    override fun open(sealed: ByteArray): ByteArray? = runCatching {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // Wrong key, altered bytes or input shorter than 12 bytes make init or doFinal throw, so
        // open returns null rather than unverified plain bytes.
        cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, sealed, 0, IV_SIZE))
        cipher.doFinal(sealed, IV_SIZE, sealed.size - IV_SIZE)
    }.getOrNull()

    /**
     * Loads the keystore on every call; the first call for an alias generates a key limited to GCM
     * without padding, and later calls return that stored key.
     */
    private fun key(): SecretKey {
        val keyStore = KeyStore.getInstance(KEYSTORE).apply { load(null) }
        (keyStore.getKey(alias, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE)
        generator.init(
            KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build()
        )
        return generator.generateKey()
    }

    private companion object {
        const val KEYSTORE = "AndroidKeyStore"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val IV_SIZE = 12
    }
}
