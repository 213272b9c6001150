/*
 * Stores and checks an app licence in private SharedPreferences, using keys made of a prefix and
 * three groups of 4 symbols, where the last group is an HMAC-SHA256 checksum of the first eight
 * symbols. activate checks the key locally first. It then lets LicenseApi decide when that is
 * configured, or applies the key offline otherwise. Both paths write the same activated, revoked,
 * code, expiry and applied-code entries. isActivated, isExpired and expiryLabel only read that
 * state, while refreshFromServer revalidates the saved code and can mark it expired or revoked.
 * generateKey builds keys that parse accepts.
 */
package com.melterio.auto.license

import android.content.Context
import android.provider.Settings
import com.melterio.auto.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Key dang: NGHN-XXXX-XXXX-XXXX (12 ky tu Base32 + HMAC-SHA256 checksum)
 *
 * Tao key: generateKey(days).
 */
object LicenseManager {

    private const val PREFS = "melterio_license"
    private const val KEY_ACTIVATED = "activated"
    /**
     * The stored expiry has three meanings: -1 (the default) means no licence, 0 means lifetime,
     * and a positive value is the expiry time in epoch milliseconds.
     */
    private const val KEY_EXPIRES_AT = "expires_at"
    /**
     * Holds every formatted code applied on this device, so the offline path can refuse a key that
     * was used before.
     */
    private const val KEY_APPLIED_CODES = "applied_codes"
    private const val KEY_CODE = "license_code"
    private const val KEY_LAST_VALIDATE_AT = "last_validate_at"
    private const val KEY_REVOKED = "revoked"

    /**
     * refreshFromServer skips a server check when the last one finished less than 6 hours ago,
     * unless it is forced.
     */
    private val VALIDATE_MIN_INTERVAL_MS = TimeUnit.HOURS.toMillis(6)

    /** Khoa bi mat cho checksum HMAC */
    private const val SECRET = "CHANGE_ME_LICENSE_SECRET"

    private const val PREFIX = "NGHN"
    private const val BASE = 32
    /**
     * Keys use 32 symbols, so each symbol is one base-32 digit, and both normalizeBody and
     * decodeDays depend on this exact order.
     */
    private val ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".toCharArray()

    /**
     * Holds the canonical PREFIX-XXXX-XXXX-XXXX form, used as the stored and sent code, along with
     * the number of days decoded from the first group.
     */
    data class ParsedKey(
        val formatted: String,
        val days: Int,
    )

    /**
     * Callers switch over these outcomes; only Success changes stored state.
     */
    sealed class ActivateResult {
        data class Success(val expiresAtMs: Long, val lifetime: Boolean) : ActivateResult()
        data object Invalid : ActivateResult()
        data object AlreadyUsed : ActivateResult()
        data object NotIssued : ActivateResult()
        /** Het han */
        data object Expired : ActivateResult()
        data object NetworkRequired : ActivateResult()
        data object DeviceMismatch : ActivateResult()
        data object Revoked : ActivateResult()
    }

    /**
     * Falls back to the literal "unknown" when the platform returns null, so the server always
     * receives a non-null device value.
     */
    fun deviceId(context: Context): String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            ?: "unknown"

    /**
     * Revocation is checked before anything else, so a revoked licence is inactive even when it is
     * lifetime or not yet due.
     */
    fun isActivated(context: Context): Boolean {
        val p = prefs(context)
        if (p.getBoolean(KEY_REVOKED, false)) return false
        if (!p.getBoolean(KEY_ACTIVATED, false)) return false
        val exp = p.getLong(KEY_EXPIRES_AT, -1L)
        if (exp == 0L) return true
        if (exp < 0L) return false
        return System.currentTimeMillis() < exp
    }

    /**
     * A licence that was never activated counts as neither active nor expired. Once activated,
     * revocation is reported as expired.
     */
    fun isExpired(context: Context): Boolean {
        val p = prefs(context)
        if (!p.getBoolean(KEY_ACTIVATED, false)) return false
        if (p.getBoolean(KEY_REVOKED, false)) return true
        val exp = p.getLong(KEY_EXPIRES_AT, -1L)
        if (exp == 0L) return false
        return exp > 0L && System.currentTimeMillis() >= exp
    }

    fun expiresAtMs(context: Context): Long = prefs(context).getLong(KEY_EXPIRES_AT, -1L)

    /**
     * Revocation takes precedence over the expiry value; otherwise the label follows the -1, 0 or
     * timestamp encoding.
     */
    fun expiryLabel(context: Context): String {
        if (prefs(context).getBoolean(KEY_REVOKED, false)) {
            return context.getString(R.string.license_revoked)
        }
        val exp = expiresAtMs(context)
        return when {
            exp == 0L -> context.getString(R.string.license_lifetime)
            exp > 0L -> {
                val fmt = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault())
                context.getString(R.string.license_expires_on, fmt.format(Date(exp)))
            }
            else -> context.getString(R.string.license_not_active)
        }
    }

    fun savedCode(context: Context): String? =
        prefs(context).getString(KEY_CODE, null)

    /**
     * When LicenseApi is configured, its answer is final, and the offline path is used only when
     * no server is set up. A key that fails the local checksum never reaches the server.
     */
    suspend fun activate(context: Context, rawCode: String): ActivateResult {
        val parsed = parse(rawCode) ?: return ActivateResult.Invalid
        if (LicenseApi.isConfigured) {
            return when (val r = LicenseApi.activate(parsed.formatted, deviceId(context))) {
                is LicenseApi.ApiResult.Ok -> {
                    applyServerLicense(context, r.license)
                    ActivateResult.Success(r.license.expiresAt, r.license.lifetime)
                }
                is LicenseApi.ApiResult.Err -> when (r.code) {
                    "not_issued" -> ActivateResult.NotIssued
                    "expired" -> ActivateResult.Expired
                    "unused" -> ActivateResult.Invalid
                    "revoked" -> ActivateResult.Revoked
                    "device_mismatch" -> ActivateResult.DeviceMismatch
                    "not_found" -> ActivateResult.NotIssued
                    else -> ActivateResult.Invalid
                }
                // A network failure is reported to the caller rather than falling back to offline
                // activation.
                LicenseApi.ApiResult.Network -> ActivateResult.NetworkRequired
            }
        }
        return activateOffline(context, parsed)
    }

    /** Kiem tra voi may chu, toi da moi 6h tru khi force */
    suspend fun refreshFromServer(context: Context, force: Boolean = false) {
        if (!LicenseApi.isConfigured) return
        val code = savedCode(context) ?: return
        val p = prefs(context)
        val last = p.getLong(KEY_LAST_VALIDATE_AT, 0L)
        // A last value of 0 means no check has run yet, so the first call always goes to the
        // server.
        if (!force && last > 0L &&
            System.currentTimeMillis() - last < VALIDATE_MIN_INTERVAL_MS
        ) return

        when (val r = LicenseApi.validate(code, deviceId(context))) {
            is LicenseApi.ApiResult.Ok -> {
                applyServerLicense(context, r.license)
                p.edit().putLong(KEY_LAST_VALIDATE_AT, System.currentTimeMillis()).apply()
            }
            is LicenseApi.ApiResult.Err -> {
                // Error replies also restart the 6-hour window; network failures do not, so the
                // next call retries.
                p.edit().putLong(KEY_LAST_VALIDATE_AT, System.currentTimeMillis()).apply()
                when (r.code) {
                    "not_active", "expired", "device_mismatch", "revoked", "not_found" -> {
                        // The inner apply is Kotlin's scope function on the editor and the
                        // trailing apply() writes the changes. revoked becomes true only for
                        // revoked or device_mismatch, and false for the other listed codes.
                        p.edit()
                            .putBoolean(KEY_REVOKED, r.code == "revoked" || r.code == "device_mismatch")
                            .apply {
                                if (r.code == "expired" || r.code == "not_active") {
                                    putBoolean(KEY_ACTIVATED, true)
                                    val expMs = expiresAtMs(context)
                                    // Moving a lifetime or still-future expiry to one second ago
                                    // makes isActivated false and isExpired true, while a past
                                    // expiry is left as it is.
                                    if (expMs == 0L || expMs > System.currentTimeMillis()) {
                                        putLong(KEY_EXPIRES_AT, System.currentTimeMillis() - 1_000L)
                                    }
                                }
                            }
                            .apply()
                    }
                }
            }
            LicenseApi.ApiResult.Network -> { /* giu trang thai cache */ }
        }
    }

    /**
     * Removes every entry, including the applied-code set and the validation timestamp.
     */
    fun clear(context: Context) =
        prefs(context).edit().clear().apply()

    /**
     * The body splits into days, random and checksum groups of 4 symbols each, and the days are
     * decoded only after the checksum matches.
     */
    fun parse(raw: String): ParsedKey? {
        val body = normalizeBody(raw) ?: return null
        val daysPart = body.substring(0, 4)
        val randomPart = body.substring(4, 8)
        val checksumPart = body.substring(8, 12)
        val payload8 = daysPart + randomPart
        if (checksum(payload8) != checksumPart) return null
        val days = decodeDays(daysPart) ?: return null
        return ParsedKey(formatted = "$PREFIX-${body.substring(0, 4)}-${body.substring(4, 8)}-${body.substring(8, 12)}", days = days)
    }

    /** Sinh key — days = 0: vinh vien, > 0: so ngay */
    fun generateKey(days: Int): String {
        // Days are encoded as 4 base-32 digits, so values from 0 to 1,048,575 round-trip exactly
        // through parse.
        require(days >= 0)
        val daysPart = encodeDays(days)
        val random = StringBuilder()
        val rnd = java.security.SecureRandom()
        repeat(4) {
            random.append(ALPHABET[rnd.nextInt(ALPHABET.size)])
        }
        val randomPart = random.toString()
        val payload8 = daysPart + randomPart
        val checksumPart = checksum(payload8)
        val body = payload8 + checksumPart
        return "$PREFIX-${body.substring(0, 4)}-${body.substring(4, 8)}-${body.substring(8, 12)}"
    }

    private fun activateOffline(context: Context, parsed: ParsedKey): ActivateResult {
        val prefs = prefs(context)
        // The returned set is copied because SharedPreferences does not allow the set it returns
        // to be modified.
        val applied = prefs.getStringSet(KEY_APPLIED_CODES, emptySet())?.toMutableSet()
            ?: mutableSetOf()
        if (applied.contains(parsed.formatted)) return ActivateResult.AlreadyUsed

        val now = System.currentTimeMillis()
        val currentExp = prefs.getLong(KEY_EXPIRES_AT, -1L)
        val alreadyActive = prefs.getBoolean(KEY_ACTIVATED, false)
        val isLifetimeAlready = alreadyActive && currentExp == 0L

        // Time is added on top of any remaining time. For example, an expiry 10 days away plus a
        // 30-day key gives 40 days from now. A lifetime key or an existing lifetime licence stays
        // at 0, and an expired or missing licence starts from now.
        val newExpires = when {
            parsed.days == 0 -> 0L
            isLifetimeAlready -> 0L
            currentExp > now -> currentExp + TimeUnit.DAYS.toMillis(parsed.days.toLong())
            else -> now + TimeUnit.DAYS.toMillis(parsed.days.toLong())
        }

        applied += parsed.formatted
        prefs.edit()
            .putBoolean(KEY_ACTIVATED, true)
            .putBoolean(KEY_REVOKED, false)
            .putString(KEY_CODE, parsed.formatted)
            .putLong(KEY_EXPIRES_AT, newExpires)
            .putStringSet(KEY_APPLIED_CODES, applied)
            .apply()

        return ActivateResult.Success(
            expiresAtMs = newExpires,
            lifetime = newExpires == 0L,
        )
    }

    /**
     * Server values replace the local expiry outright rather than extending it, and a successful
     * check also clears revocation.
     */
    private fun applyServerLicense(context: Context, license: LicenseApi.ServerLicense) {
        val prefs = prefs(context)
        val applied = prefs.getStringSet(KEY_APPLIED_CODES, emptySet())?.toMutableSet()
            ?: mutableSetOf()
        applied += license.code
        prefs.edit()
            .putBoolean(KEY_ACTIVATED, true)
            .putBoolean(KEY_REVOKED, false)
            .putString(KEY_CODE, license.code)
            .putLong(KEY_EXPIRES_AT, license.expiresAt)
            .putStringSet(KEY_APPLIED_CODES, applied)
            .apply()
    }

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun normalizeBody(raw: String): String? {
        // Uppercasing and keeping only alphabet symbols drops dashes and spaces, so "nghn-8aaa-…"
        // and "NGHN8AAA…" normalize the same way.
        val cleaned = raw.uppercase().filter { it in ALPHABET }
        val body = if (cleaned.startsWith(PREFIX)) cleaned.removePrefix(PREFIX) else cleaned
        return if (body.length == 12) body else null
    }

    /**
     * Writes the digits least significant first. For example, 30 becomes "8AAA" because 30 is
     * alphabet index 30, and 365 = 11·32 + 13 becomes "PMAA".
     */
    private fun encodeDays(days: Int): String {
        var n = days
        val sb = StringBuilder()
        repeat(4) {
            sb.append(ALPHABET[n % BASE])
            n /= BASE
        }
        return sb.toString()
    }

    /**
     * Reads the digits least significant first, mirroring encodeDays, so "PMAA" gives 13 + 11·32 =
     * 365.
     */
    private fun decodeDays(part: String): Int? {
        if (part.length != 4) return null
        var n = 0
        var mul = 1
        for (ch in part) {
            val idx = ALPHABET.indexOf(ch)
            if (idx < 0) return null
            n += idx * mul
            mul *= BASE
        }
        return n
    }

    private fun checksum(payload8: String): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(SECRET.toByteArray(Charsets.UTF_8), "HmacSHA256"))
        val digest = mac.doFinal(payload8.toByteArray(Charsets.UTF_8))
        val sb = StringBuilder()
        repeat(4) {
            // Each of the first four digest bytes is reduced modulo 32 to pick a symbol, and
            // because 256 is a multiple of 32 every symbol is equally likely.
            val v = (digest[it].toInt() and 0xFF) % ALPHABET.size
            sb.append(ALPHABET[v])
        }
        return sb.toString()
    }
}
