/*
 * Keeps an RSA key pair in the Android keystore under a fixed alias and uses its private key to
 * unwrap AES keys that were encrypted with the matching public key. The constructor loads the
 * keystore and creates the pair if the alias is absent, so an instance must exist before
 * unwrapAesKey or rsaDecrypt runs. SecureKit reaches that instance through the static field, which
 * the caller assigns. unwrapAesKey Base64-decodes a wrapped key, passes the bytes to rsaDecrypt
 * and turns the result into an AES key spec.
 */
package app.security

import android.annotation.SuppressLint
import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.io.ByteArrayInputStream
import java.security.Key
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.util.Calendar
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.spec.SecretKeySpec

class KeyStoreManager(val context: Context) {
    val keyStore: KeyStore = KeyStore.getInstance("AndroidKeyStore")

    companion object {
        @SuppressLint("StaticFieldLeak")
        @JvmField
        var instance: KeyStoreManager? = null
    }

    init {
        // load(null) must run before containsAlias or getEntry, because a KeyStore that was never
        // loaded throws on those calls.
        keyStore.load(null)
        try {
            if (!keyStore.containsAlias("MF_KEY_ALIAS_RSA")) {
                val start = Calendar.getInstance()
                val end = Calendar.getInstance()
                end.add(Calendar.YEAR, 99)

                val spec = KeyGenParameterSpec.Builder(
                    "MF_KEY_ALIAS_RSA",
                    KeyProperties.PURPOSE_DECRYPT or KeyProperties.PURPOSE_ENCRYPT
                )
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                    .build()
                val kpGenerator = KeyPairGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore"
                )
                kpGenerator.initialize(spec)
                // generateKeyPair stores the pair in the keystore under the alias, so the returned
                // object is not kept.
                kpGenerator.generateKeyPair()
            }
        } catch (e: Exception) {
            // Failures are only printed, so the constructor still returns even when the alias was
            // not created.
            e.printStackTrace()
        }
    }

    fun unwrapAesKey(encryptedKey: String) : Key{
        val decodedEncryptedKey = Base64.decode(encryptedKey, Base64.DEFAULT)
        val rawKey = rsaDecrypt(decodedEncryptedKey)
        return SecretKeySpec(rawKey, "AES")
    }

    fun rsaDecrypt(encrypted: ByteArray): ByteArray {
        // getEntry returns null for an absent alias, so the cast throws here when the pair does
        // not exist.
        val privateKeyEntry = keyStore.getEntry("MF_KEY_ALIAS_RSA", null) as KeyStore.PrivateKeyEntry
        val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
        cipher.init(Cipher.DECRYPT_MODE, privateKeyEntry.privateKey)
        val cipherInputStream = CipherInputStream(
            ByteArrayInputStream(encrypted), cipher
        )
        val values = mutableListOf<Byte>()
        var nextByte: Int
        // Reads until -1, and the stream runs the cipher's final step at the end, so the whole
        // plaintext is collected; a wrapped 16-byte AES key comes back as 16 bytes.
        while (cipherInputStream.read().also { nextByte = it } != -1) {
            values.add(nextByte.toByte())
        }
        return values.toByteArray()
    }

}
