/*
 * Keeps the app's server settings, remembered login and last online identity in one private
 * SharedPreferences file, and rebuilds an AppConfig from it in load. The save methods write
 * through the preferences editor and apply(). saveServer returns a fresh load, so callers see the
 * stored form of what they passed in. Offline sign-in relies on saveOnlineIdentity storing a
 * random salt and a PBKDF2 hash of the password, which verifyOfflineCredentials later recomputes
 * and compares. The activation key and remembered password go through SecureStore, which load,
 * saveServer and saveCredentials initialise first.
 */
package pt.ib.ibdocs

import android.content.Context
import android.os.Build
import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

object AppConfigStore {
    private const val PREFS = "ibdocs_config"
    private const val KEY_URL = "base_url"
    private const val KEY_ACTIVATION = "activation_key"
    private const val KEY_DEVICE_ID = "device_id"
    private const val KEY_DEVICE_NAME = "device_name"
    private const val KEY_USERNAME = "username"
    private const val KEY_PASSWORD = "password"
    private const val KEY_REMEMBER = "remember_credentials"
    private const val KEY_LICENSE_NIF = "license_nif"
    private const val KEY_LICENSE_VALID_UNTIL = "license_valid_until"
    private const val KEY_LAST_USER_CODE = "last_online_usercode"
    private const val KEY_LAST_INITIALS = "last_online_initials"
    private const val KEY_LAST_USERNAME = "last_online_username"
    private const val KEY_LAST_VALIDATION = "last_online_validation"
    private const val KEY_OFFLINE_SALT = "offline_password_salt"
    private const val KEY_OFFLINE_HASH = "offline_password_hash"

    /**
     * Missing strings read as empty. Username and password are returned only while the remember
     * flag is set, so stale stored values are ignored once it is cleared.
     */
    fun load(context: Context): AppConfig {
        SecureStore.init(context)
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        var deviceId = p.getString(KEY_DEVICE_ID, "") ?: ""
        // A device ID is created on the first load that finds none and is stored, so later loads
        // return the same UUID.
        if (deviceId.isBlank()) {
            deviceId = UUID.randomUUID().toString()
            p.edit().putString(KEY_DEVICE_ID, deviceId).apply()
        }
        val rememberCredentials = p.getBoolean(KEY_REMEMBER, false)
        return AppConfig(
            baseUrl = p.getString(KEY_URL, "") ?: "",
            activationKey = SecureStore.decrypt(p.getString(KEY_ACTIVATION, "") ?: ""),
            deviceId = deviceId,
            deviceName = (p.getString(KEY_DEVICE_NAME, defaultDeviceName()) ?: "")
                .ifBlank { defaultDeviceName() },
            username = if (rememberCredentials) (p.getString(KEY_USERNAME, "") ?: "") else "",
            password = if (rememberCredentials) SecureStore.decrypt(p.getString(KEY_PASSWORD, "") ?: "") else "",
            rememberCredentials = rememberCredentials,
            licenseNif = p.getString(KEY_LICENSE_NIF, "") ?: "",
            licenseValidUntil = p.getString(KEY_LICENSE_VALID_UNTIL, "") ?: "",
            lastOnlineUserCode = p.getString(KEY_LAST_USER_CODE, "") ?: "",
            lastOnlineInitials = p.getString(KEY_LAST_INITIALS, "") ?: "",
            lastOnlineUsername = p.getString(KEY_LAST_USERNAME, "") ?: "",
            lastOnlineValidation = p.getLong(KEY_LAST_VALIDATION, 0),
            offlinePasswordSalt = p.getString(KEY_OFFLINE_SALT, "") ?: "",
            offlinePasswordHash = p.getString(KEY_OFFLINE_HASH, "") ?: ""
        )
    }

    /**
     * The URL is normalised and the activation key reformatted before storing. The returned config
     * comes from load, which sees these edits because apply() updates the in-memory preferences at
     * once.
     */
    fun saveServer(context: Context, baseUrl: String, deviceName: String, activationKey: String): AppConfig {
        val clean = normalizeBaseUrl(baseUrl)
        SecureStore.init(context)
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_URL, clean)
            .putString(KEY_DEVICE_NAME, deviceName.trim())
            .putString(KEY_ACTIVATION, SecureStore.encrypt(formatActivationKey(activationKey)))
            .apply()
        return load(context)
    }

    fun saveCredentials(context: Context, username: String, password: String, remember: Boolean) {
        SecureStore.init(context)
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean(KEY_REMEMBER, remember)
            .apply {
                if (remember) {
                    putString(KEY_USERNAME, username.trim())
                    putString(KEY_PASSWORD, SecureStore.encrypt(password))
                } else {
                    remove(KEY_USERNAME)
                    remove(KEY_PASSWORD)
                }
            }
            .apply()
    }

    fun saveOnlineIdentity(
        context: Context,
        username: String,
        userCode: String,
        initials: String,
        nif: String,
        password: String,
        licenseValidUntil: String?
    ) {
        // A new 16-byte salt on each call means the stored hash changes even when the password
        // does not.
        val salt = ByteArray(16)
        SecureRandom().nextBytes(salt)
        val hash = passwordHash(password, salt)
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_LAST_USERNAME, username.trim())
            .putString(KEY_LAST_USER_CODE, userCode.trim())
            .putString(KEY_LAST_INITIALS, initials.trim())
            .putString(KEY_LICENSE_NIF, nif.filter { it.isDigit() })
            .putString(KEY_LICENSE_VALID_UNTIL, licenseValidUntil.orEmpty())
            .putLong(KEY_LAST_VALIDATION, System.currentTimeMillis())
            .putString(KEY_OFFLINE_SALT, Base64.encodeToString(salt, Base64.NO_WRAP))
            .putString(KEY_OFFLINE_HASH, Base64.encodeToString(hash, Base64.NO_WRAP))
            .apply()
    }

    /**
     * Returns false early unless offline access is valid, the trimmed username matches the last
     * online one ignoring case, and the password is non-blank. A malformed stored salt or hash
     * turns the decode exception into false. isEqual then compares the full stored and recomputed
     * byte arrays.
     */
    fun verifyOfflineCredentials(config: AppConfig, username: String, password: String): Boolean {
        if (!config.offlineAccessValid || !username.trim().equals(config.lastOnlineUsername.trim(), ignoreCase = true) || password.isBlank()) return false
        return try {
            val salt = Base64.decode(config.offlinePasswordSalt, Base64.NO_WRAP)
            val expected = Base64.decode(config.offlinePasswordHash, Base64.NO_WRAP)
            val actual = passwordHash(password, salt)
            MessageDigest.isEqual(expected, actual)
        } catch (_: Exception) {
            false
        }
    }

    fun saveLicenseNif(context: Context, nif: String?) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_LICENSE_NIF, nif.orEmpty().filter { it.isDigit() })
            .apply()
    }

    fun normalizeBaseUrl(value: String): String {
        val raw = value.trim()
        if (raw.isBlank()) return ""
        val withScheme = if (raw.startsWith("http://", true) || raw.startsWith("https://", true)) raw else "http://$raw"
        return withScheme.trimEnd('/')
    }

    // Groups up to 15 letters/digits as XXX-XXXX-XXXX-XXXX.
    fun formatActivationKey(value: String): String {
        // Trace: "ab-12cd 34efgh" cleans to the 12 characters AB12CD34EFGH, giving AB1, 2CD3, 4EFG
        // and H, joined as "AB1-2CD3-4EFG-H". Input beyond 15 characters is dropped.
        val clean = value.uppercase().filter { it.isLetterOrDigit() }.take(15)
        if (clean.isBlank()) return ""
        val parts = mutableListOf<String>()
        parts.add(clean.take(3))
        var i = 3
        while (i < clean.length) {
            parts.add(clean.substring(i, minOf(i + 4, clean.length)))
            i += 4
        }
        return parts.joinToString("-")
    }

    private fun passwordHash(password: String, salt: ByteArray): ByteArray {
        // Derives a 256-bit (32-byte) PBKDF2-HMAC-SHA256 key. The finally block clears the spec's
        // password copy even if the factory throws.
        val spec = PBEKeySpec(password.toCharArray(), salt, OFFLINE_PBKDF2_ITERATIONS, 256)
        return try {
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        } finally {
            spec.clearPassword()
        }
    }

    /**
     * trim removes the joining space when either build field is empty.
     */
    private fun defaultDeviceName(): String = "${Build.MANUFACTURER} ${Build.MODEL}".trim()
}
