/*
 * Encrypts and decrypts strings with AES in ECB mode and carries the ciphertext as Base64. The
 * one-argument encrypt and decrypt use the built-in constant key. The Alternate helpers use a key
 * derived from this device's Android ID. Errors raised inside the cipher are printed and turned
 * into a null result, while errors raised while deriving the device key reach the caller.
 */
package crypto

import android.util.Base64
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import belvidor.findmap.map.appContext
import utilities.getAndroidId

object AesCipher {
    private const val DEFAULT_KEY = "REPLACE_WITH_KEY"

    fun encrypt(value: String): String? {
        return encrypt(value, DEFAULT_KEY)
    }

    /**
     * The key's UTF-8 bytes must be a valid AES key length of 16, 24 or 32 bytes; otherwise init
     * throws and the method returns null.
     */
    fun encrypt(value: String, key: String = deriveDeviceKey()): String? {
        try {
            val keyBytes = key.toByteArray(StandardCharsets.UTF_8)
            val secretKey = SecretKeySpec(keyBytes, "AES")

            val cipher = Cipher.getInstance("AES/ECB/PKCS7PADDING")
            cipher.init(Cipher.ENCRYPT_MODE, secretKey)

            val cipherText = cipher.doFinal(value.toByteArray(StandardCharsets.UTF_8))
            // NO_WRAP keeps the Base64 output on one line with no trailing newline.
            return Base64.encodeToString(cipherText, Base64.NO_WRAP)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return null
    }

    fun decrypt(encrypted: String): String? {
        return decrypt(encrypted, DEFAULT_KEY)
    }

    fun decrypt(encrypted: String, key: String = deriveDeviceKey()): String? {
        try {
            val keyBytes = key.toByteArray(StandardCharsets.UTF_8)
            val secretKey = SecretKeySpec(keyBytes, "AES")

            val cipher = Cipher.getInstance("AES/ECB/NOPADDING")
            cipher.init(Cipher.DECRYPT_MODE, secretKey)

            // Base64.DEFAULT decoding also accepts line-wrapped input. Ciphertext that is not a
            // whole number of 16-byte blocks makes doFinal throw, so the method returns null.
            val decrypted = cipher.doFinal(Base64.decode(encrypted, Base64.DEFAULT))
            val decryptedBytes = decrypted ?: ByteArray(0)

            return String(decryptedBytes, StandardCharsets.UTF_8)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return null
    }

    // The deviceid header and the reply fallback use the per-device key.
    fun encryptAlternate(value: String): String? = encrypt(value, deriveDeviceKey())

    /**
     * The device key is computed before decrypt's try block runs, so failures while deriving it
     * are thrown rather than returned as null.
     */
    fun decryptAlternate(encrypted: String): String? = decrypt(encrypted, deriveDeviceKey())

    // Per-device key: trimmed last four characters of the Android ID, the first eight
    // hex digits of its MD5 hash and the first four Base64 characters of those four characters.
    private fun deriveDeviceKey(): String {
        // appContext and the Android ID must be non-null, and the ID must be at least four
        // characters long; otherwise this throws.
        val context = appContext!!
        val androidId = getAndroidId(context)!!
        val md5 = md5Hex(androidId)

        // trim can shorten the four-character tail if it has leading or trailing spaces, and that
        // shortens the final key.
        val pad = androidId.substring(androidId.length - 4, androidId.length).trim()

        val md5Start = md5.substring(0, 8)
        val androidIdBytes = pad.toByteArray(StandardCharsets.UTF_8)
        val base64Encoded = Base64.encodeToString(androidIdBytes, Base64.DEFAULT)
        // With a four-character ASCII tail the key is 4 + 8 + 4 = 16 characters, a 16-byte AES-128
        // key. Base64 of four bytes is eight characters, and only the first four are kept, which
        // drops the padding and the newline that DEFAULT adds.
        return pad + md5Start + base64Encoded.substring(0, 4)
    }

    fun md5Hex(value: String): String {
        val digest = MessageDigest.getInstance("MD5")
        val messageDigest = digest.digest(value.toByteArray(StandardCharsets.UTF_8))

        val hexString = StringBuilder()
        for (aMessageDigest in messageDigest) {
            // %02x prints each signed byte as two lowercase hex digits, so byte -1 gives ff and a
            // 16-byte MD5 digest becomes exactly 32 characters.
            hexString.append(String.format("%02x", aMessageDigest))
        }

        return hexString.toString()
    }
}
