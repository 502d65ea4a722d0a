/*
 * Stores strings AES-encrypted in a private preference file and also offers plain getters and
 * setters for the default preferences. Every helper goes through the static instance, so both
 * SecureKit.instance and KeyStoreManager.instance must be assigned first. encryptAndStore and
 * decrypt get the wrapped AES key from loadEncryptionKey, which creates it under MF_EC_ENTRY on
 * first use or checks that the stored one still unwraps. They then have KeyStoreManager unwrap it
 * and run AES in ECB or CBC mode, chosen by onV2. Ciphertext is kept Base64-encoded under the
 * caller's key, in the same file as the wrapped key.
 */
package app.security

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.security.KeyStore
import java.security.SecureRandom
import java.security.interfaces.RSAPublicKey
import javax.crypto.Cipher
import javax.crypto.CipherOutputStream
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class SecureKit(val context: Context) {

    companion object {
        @SuppressLint("StaticFieldLeak")
        @JvmField
        var instance: SecureKit? = null

        /**
         * Throws instead of returning null, so every helper below fails at once when instance is
         * unset.
         */
        fun getInstance(): SecureKit {
            return instance ?: throw IllegalStateException("Kit Instance is null or not init")
        }


        /**
         * Reads the unencrypted default preferences and returns defaultValue when the key is
         * missing.
         */
        fun getDefaultString(mappingKey: String, defaultValue: String): String? {
            return PreferenceManager.getDefaultSharedPreferences(getInstance().context)
                .getString(mappingKey, defaultValue)
        }


        fun getDefaultBoolean(mappingKey: String, defValue: Boolean): Boolean {
            return PreferenceManager.getDefaultSharedPreferences(getInstance().context)
                .getBoolean(mappingKey, defValue)
        }

        /**
         * Reverses encryptAndStore, so onV2 must match the value used when storing, because ECB
         * and CBC output cannot be read with each other's settings.
         */
        fun decrypt(mappingKey: String, onV2: Boolean = true, ekeyModel: String = ""): String {
            val keyStoreManager = KeyStoreManager.instance
                    ?: throw IllegalStateException("Instance is null or not init")

            // A missing entry throws before loadEncryptionKey runs, so looking up an absent value
            // never creates a key or clears the file.
            val encryptedDataAndSalt =
                getInstance().getPreferences().getString(mappingKey, null)
                    ?: throw Exception("Encrypted data not found")

            // Runs outside the try, so key errors keep their own message instead of the Decryption
            // error prefix.
            val encKEY = loadEncryptionKey(getInstance())
            try {

                val cipher = if (!onV2) {
                    Cipher.getInstance("AES/ECB/PKCS7Padding", "BC").apply {
                        init(Cipher.DECRYPT_MODE, keyStoreManager.unwrapAesKey(encKEY))
                    }
                } else {
                    // These are the same constant bytes encryptAndStore uses. The 16 characters
                    // give 16 bytes, the AES block size that CBC requires for the IV.
                    val ivv = "SampleVectorIV16"
                    val iv = ivv.toByteArray(Charsets.UTF_8)
                    val ivSpec = IvParameterSpec(iv)

                    Cipher.getInstance("AES/CBC/PKCS7Padding", "BC").apply {
                        init(Cipher.DECRYPT_MODE, keyStoreManager.unwrapAesKey(encKEY), ivSpec)
                    }
                }

                val decryptedBytes = cipher.doFinal(Base64.decode(encryptedDataAndSalt, Base64.DEFAULT))
                return String(decryptedBytes, Charsets.UTF_8)
            } catch (e: Exception) {
                // Rewraps any failure with only its message, so the original exception is not
                // attached as the cause.
                throw Exception("Decryption error:${e.message}")
            }
    }

    @JvmOverloads
    fun encryptAndStore(mappingKey: String, plainData: String, onV2: Boolean = true, modelKey: String = "") {
        // The editor is taken first but committed only after encryption succeeds, so a failure
        // leaves the stored value unchanged.
        val edit = getInstance().getPreferences().edit()

        val keyStoreManager = KeyStoreManager.instance
            ?: throw IllegalStateException("Instance is null or not init")

        // On first use this clears the encrypted file and writes a new wrapped key before any data
        // is stored.
        val encryptedKEY = loadEncryptionKey(getInstance())

        val encryptedData: String
        try {

            val cipher = if (!onV2) {
                Cipher.getInstance("AES/ECB/PKCS7Padding", "BC").apply {
                    init(Cipher.ENCRYPT_MODE, keyStoreManager.unwrapAesKey(encryptedKEY))
                }
            } else {
                val ivv = "SampleVectorIV16"
                val iv = ivv.toByteArray(Charsets.UTF_8)
                val ivSpec = IvParameterSpec(iv)

                Cipher.getInstance("AES/CBC/PKCS7Padding", "BC").apply {
                    init(Cipher.ENCRYPT_MODE, keyStoreManager.unwrapAesKey(encryptedKEY), ivSpec)
                }
            }
            val encryptedBytes = cipher.doFinal(plainData.toByteArray(Charsets.UTF_8))
            // Base64.DEFAULT inserts line breaks, which Base64.decode with DEFAULT accepts when
            // reading back.
            encryptedData = Base64.encodeToString(encryptedBytes, Base64.DEFAULT)
        } catch (e: Exception) {
            throw Exception("Encryption error: ${e.message}")
        }

        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a following decrypt already sees the value.
        edit.putString(mappingKey, encryptedData).apply()
    }


        /**
         * Touches only the default preferences. Values in the encrypted file need removeEncrypted.
         */
        fun removeDefault(mappingKey: String) {
            PreferenceManager.getDefaultSharedPreferences(getInstance().context)
                .edit()
                .remove(mappingKey)
                .apply()
        }

        fun removeEncrypted(mappingKey: String) {
            getInstance().getPreferences().edit().remove(mappingKey).apply()
        }

        fun putDefaultString(mappingKey: String, data: String) {
            PreferenceManager.getDefaultSharedPreferences(getInstance().context)
                .edit()
                .putString(mappingKey, data)
                .apply()
        }


        fun putDefaultBoolean(mappingKey: String, value: Boolean) {
            PreferenceManager.getDefaultSharedPreferences(getInstance().context)
                .edit()
                .putBoolean(mappingKey, value)
                .apply()
        }

        /**
         * Returns the Base64 wrapped AES key from MF_EC_ENTRY and creates it when absent. Creating
         * it first clears the whole encrypted file, because data encrypted under an earlier key
         * could not be decrypted with the new one.
         */
        private fun loadEncryptionKey(ctx: SecureKit): String {
            val encryptedKey =
                ctx.getPreferences().getString("MF_EC_ENTRY", "") ?: ""

            if (encryptedKey.isEmpty()) {
                clearAll()

                val keyStoreManager = KeyStoreManager.instance
                    ?: throw IllegalStateException("Instance is null or not init")

                // New random AES key, stored wrapped with the keystore RSA public key
                val key = ByteArray(16).also { SecureRandom().nextBytes(it) }

                val keyStore = keyStoreManager.keyStore

                val privateKeyEntry = keyStore.getEntry("MF_KEY_ALIAS_RSA", null) as KeyStore.PrivateKeyEntry

                val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
                // Only the public key from the entry's certificate is used here, so the private
                // key never leaves the keystore. The 16 random bytes make an AES-128 key.
                cipher.init(Cipher.ENCRYPT_MODE, privateKeyEntry.certificate.publicKey as RSAPublicKey)
                val output = ByteArrayOutputStream()
                val cipherOutputStream = CipherOutputStream(output, cipher)
                cipherOutputStream.write(key)
                // close runs the cipher's final step. Without it, output would hold no ciphertext.
                cipherOutputStream.close()

                val encryptedEncKeyBase64 = Base64.encodeToString(output.toByteArray(), Base64.DEFAULT)

                ctx.getPreferences().edit()
                    .putString("MF_EC_ENTRY", encryptedEncKeyBase64)
                    .apply()

                return encryptedEncKeyBase64
            } else {

                val keyStoreManager = KeyStoreManager.instance
                    ?: throw IllegalStateException("Instance is null or not init")

                // Check that the stored wrapped key can still be unwrapped
                var isKeyValid = false
                try {
                    val decodedEncryptedKey = Base64.decode(encryptedKey, Base64.DEFAULT)

                    val rawAesKey = keyStoreManager.rsaDecrypt(decodedEncryptedKey)

                    // The spec is built only to confirm that the bytes form a key and is then
                    // discarded. The stored Base64 string is what gets returned.
                    SecretKeySpec(rawAesKey, "AES")
                    isKeyValid = true
                } catch (e: Exception) {
                }

                // An unwrap failure wipes the file, including MF_EC_ENTRY, so the next call takes
                // the creation branch with a new key.
                if (!isKeyValid) {
                    clearAll()
                    throw Exception("Encrypted encryption key was invalid, maybe your device is not secure and the key was modified or deleted. Clearing all encrypted data.")
                }

                return encryptedKey
            }
        }


        /**
         * Clears only MF_SEC_PREFERENCES, the wrapped key included, and leaves the default
         * preferences untouched.
         */
        fun clearAll() {
            getInstance().getPreferences().edit()
                .clear()
                .apply()
        }

    }

        /**
         * Opens the same named file on every call, and MODE_PRIVATE limits it to this app.
         */
        fun getPreferences(): SharedPreferences {
            return context.getSharedPreferences("MF_SEC_PREFERENCES", Context.MODE_PRIVATE)
        }

    }
