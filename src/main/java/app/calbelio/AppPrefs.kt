package app.calbelio

import android.content.SharedPreferences
import android.os.Build

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID

/** CastSettings, AppSettings and Settings are older names of AppPrefs. */
typealias CastSettings = AppPrefs
typealias AppSettings = AppPrefs
typealias Settings = AppPrefs

/** Typed view over SharedPreferences: deviceId/mode/name/theme/password, render permission, granted set. */
object AppPrefs {
    lateinit var sp: SharedPreferences
    val gatedPermissions: List<String> = listOf("render")
    val defaultPermissions = listOf("message", "param")

    /**
     * Rendering counts as allowed until allow_render has been stored.
     */
    fun isRenderAllowed() = sp.getBoolean("allow_render", true)

    fun getOrCreateDeviceId(): String {
        val existing = sp.getString("deviceId", null)
        if (existing != null) return existing
        // The id is "dev_" plus the first 8 characters of a random UUID, 12 characters in all. It
        // is saved on the first call, so later calls return the same id.
        val generated = "dev_" + UUID.randomUUID().toString().take(8)
        sp.edit().putString("deviceId", generated).apply()
        return generated
    }

    fun getMode(): String = sp.getString("mode", "public") ?: "public"
    fun getDeviceName(): String = sp.getString("name", null) ?: "${Build.MANUFACTURER} ${Build.MODEL}".trim()
    fun getTheme(): String = sp.getString("theme", "native") ?: "native"
    /**
     * A stored plaintext "pwd" still counts as having a password.
     */
    fun hasPassword(): Boolean = sp.getString("pwd_hash", null) != null || sp.getString("pwd", null) != null
    /**
     * Only "render" is checked, and every other permission is reported as granted.
     */
    fun isPermissionGranted(permission: String) = if (permission == "render") isRenderAllowed() else true

    fun getGrantedPermissions(): List<String> {
        val granted = gatedPermissions.filter { isPermissionGranted(it) }
        // distinct drops duplicates, and "render" comes first when it is granted.
        return (granted + defaultPermissions).distinct()
    }

    /** Stores a salted SHA-256 hash and drops any plaintext password; saved tokens are cleared first. */
    fun setPassword(plain: String) {
        AppContext.saveTokens(mutableMapOf())
        // 16 random bytes give a 32-character hex salt.
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
        sp.edit()
            .putString("pwd_salt", salt)
            .putString("pwd_hash", hashSha256("$salt:$plain"))
            .remove("pwd")
            .apply()
    }

    /** The access option the settings open on: the stored mode. */
    fun getAccount(): String = getMode()
    /** True while a saved controller token has not expired. */
    fun hasSession(): Boolean = AppContext.loadTokens().values.any { it.exp > System.currentTimeMillis() }

    fun setTheme(v: String) = sp.edit().putString("theme", v).apply()
    /**
     * The result is 64 lowercase hex characters, and the input is encoded as UTF-8.
     */
    fun hashSha256(s: String): String =
        MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
}
