/*
 * Encrypts and decrypts the text of ApiClient's protocol with one fixed AES key. Each encrypt
 * draws a new 12-byte IV and sends it in the clear ahead of the ciphertext and its 128-bit GCM
 * tag. Decrypt reads the IV back from those first 12 bytes, so both ends must agree on IV_LEN and
 * TAG_BITS.
 */
package id.sumi.ztv

import android.util.Base64
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * The wire encoding of ApiClient's protocol: AES-GCM, a fresh random IV before the ciphertext,
 * the whole as Base64 text.
 */
object Crypto {
    private const val KEY = "ztv-app-wire-key-aes256-gcm-2026"
    private const val IV_LEN = 12
    private const val TAG_BITS = 128

    /**
     * The key bytes are the UTF-8 bytes of KEY, so the text must encode to 16, 24 or 32 bytes for
     * AES to accept it.
     */
    private val key = SecretKeySpec(KEY.toByteArray(Charsets.UTF_8), "AES")

    fun encrypt(text: String): String {
        val iv = ByteArray(IV_LEN).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(TAG_BITS, iv))
        // doFinal appends the GCM tag to the ciphertext, so the output is IV, then ciphertext,
        // then tag.
        return Base64.encodeToString(iv + cipher.doFinal(text.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
    }

    fun decrypt(text: String): String {
        // DEFAULT also accepts wrapped Base64, and trim drops surrounding whitespace such as a
        // trailing newline.
        val raw = Base64.decode(text.trim(), Base64.DEFAULT)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(TAG_BITS, raw, 0, IV_LEN))
        // If the tag does not match, doFinal throws instead of returning text, so any altered byte
        // fails the whole call.
        return String(cipher.doFinal(raw, IV_LEN, raw.size - IV_LEN), Charsets.UTF_8)
    }
}
