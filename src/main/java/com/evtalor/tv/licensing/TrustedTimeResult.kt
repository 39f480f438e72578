package com.evtalor.tv.licensing

/** Trusted current time, and whether it still has to be verified online. */
data class TrustedTimeResult(val nowEpochMs: Long, val requiresOnlineVerification: Boolean)
