package pt.ib.ibdocs

import android.content.Context
import android.util.Base64
import java.io.File
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES/GCM encryption of the secrets kept in preferences. The key is made once and kept in the app's
 * private storage (no Android Keystore on this host); init must run before encrypt or decrypt.
 */
object SecureStore {
    private const val KEY_FILE = "ibdocs_secure.key"
    private const val IV_BYTES = 12
    @Volatile private var key: SecretKey? = null

    fun init(context: Context) {
        // Double-checked: the @Volatile read skips the lock once a key is loaded.
        if (key != null) return
        synchronized(this) {
            if (key != null) return
            val file = File(context.applicationContext.noBackupFilesDir, KEY_FILE)
            // A key is written only when the file is missing; a new key makes earlier ciphertexts
            // decrypt to "".
            if (!file.isFile) {
                file.writeBytes(KeyGenerator.getInstance("AES").apply { init(256) }.generateKey().encoded)
            }
            key = SecretKeySpec(file.readBytes(), "AES")
        }
    }

    fun encrypt(plain: String): String {
        // Blank input is stored as "", which decrypt returns unchanged.
        if (plain.isBlank()) return ""
        val iv = ByteArray(IV_BYTES).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, requireNotNull(key) { "SecureStore.init not called" }, GCMParameterSpec(128, iv))
        // Layout: 12-byte IV, ciphertext, 16-byte tag. "abc" gives 12 + 3 + 16 = 31 bytes, or 44
        // Base64 characters.
        return Base64.encodeToString(iv + cipher.doFinal(plain.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
    }

    // Text that can't be decrypted (damaged, or made with another key) gives "".
    fun decrypt(encoded: String): String {
        if (encoded.isBlank()) return ""
        return try {
            val data = Base64.decode(encoded, Base64.NO_WRAP)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // The IV is the first 12 bytes; a shorter input or a null key throws and is caught.
            cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, data, 0, IV_BYTES))
            String(cipher.doFinal(data, IV_BYTES, data.size - IV_BYTES), Charsets.UTF_8)
        } catch (_: Exception) {
            ""
        }
    }
}
