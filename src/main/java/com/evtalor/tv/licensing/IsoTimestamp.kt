/*
 * Converts an ISO-8601 timestamp with a Z or ±hh:mm offset into epoch milliseconds, returning 0
 * for blank or unparseable input.
 */
package com.evtalor.tv.licensing

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.regex.Pattern

internal fun parseIsoEpochMs(value: String): Long {
    if (value.isBlank()) return 0L
    // Trims fractions longer than three digits to milliseconds, e.g. .123456Z becomes .123Z.
    val normalized = Pattern.compile("(\\.\\d{3})\\d+(?=Z|[+-]\\d{2}:\\d{2}$)")
        .matcher(value)
        .replaceAll("$1")
    val pattern = if (normalized.contains('.')) "yyyy-MM-dd'T'HH:mm:ss.SSSXXX" else "yyyy-MM-dd'T'HH:mm:ssXXX"
    return try {
        SimpleDateFormat(pattern, Locale.US).apply { isLenient = false }.parse(normalized)?.time ?: 0L
    } catch (_: Throwable) {
        0L
    }
}
