/*
 * Holds the app's server, credential and licence settings and decides whether offline use is still
 * allowed. Offline access needs a stored user code, a password hash and a positive validation
 * time. It ends at the earlier of fifteen days after that validation or the licence's end.
 * Remaining days are counted between calendar dates in the system zone.
 */
package pt.ib.ibdocs

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit

/**
 * Fifteen days in milliseconds: 15 × 24 × 60 × 60 × 1000 = 1,296,000,000.
 */
private const val OFFLINE_VALIDITY_MS = 15L * 24L * 60L * 60L * 1000L

internal const val OFFLINE_PBKDF2_ITERATIONS = 120_000

data class AppConfig(
    val baseUrl: String,
    val activationKey: String,
    val deviceId: String,
    val deviceName: String,
    val username: String,
    val password: String,
    val rememberCredentials: Boolean,
    val licenseNif: String,
    val licenseValidUntil: String,
    val lastOnlineUserCode: String,
    val lastOnlineInitials: String,
    val lastOnlineUsername: String,
    val lastOnlineValidation: Long,
    val offlinePasswordSalt: String,
    val offlinePasswordHash: String
) {
    val offlineAccessValid: Boolean
        get() =
            lastOnlineUserCode.isNotBlank() &&
            offlinePasswordHash.isNotBlank() &&
            lastOnlineValidation > 0L &&
            System.currentTimeMillis() <= offlineDeadline

    val offlineDaysRemaining: Long
        get() {
            if (!offlineAccessValid) return 0L

            val today = LocalDate.now()
            val deadlineDate = Instant.ofEpochMilli(offlineDeadline)
                .atZone(ZoneId.systemDefault())
                .toLocalDate()

            // Counts whole dates and ignores the time of day, so a deadline tomorrow at 00:30
            // still gives 1.
            return ChronoUnit.DAYS
                .between(today, deadlineDate)
                .coerceAtLeast(0L)
        }

    // Offline use ends at whichever comes first: the validation window or the licence end.
    val offlineDeadline: Long
        get() = minOf(validationDeadline, licenseDeadline)

    /**
     * Without a validation time this is 0, which forces the deadline to 0.
     */
    private val validationDeadline: Long
        get() = if (lastOnlineValidation > 0L) lastOnlineValidation + OFFLINE_VALIDITY_MS else 0L

    // Last millisecond of the licence's final day; an unparsable date yields 0.
    private val licenseDeadline: Long
        get() = runCatching {
            // A blank date sets no licence limit, so only the validation window applies.
            if (licenseValidUntil.isBlank()) Long.MAX_VALUE
            else LocalDate.parse(licenseValidUntil)
                .plusDays(1)
                .atStartOfDay(ZoneId.systemDefault())
                .toInstant()
                .toEpochMilli() - 1L
        }.getOrDefault(0L)
}
