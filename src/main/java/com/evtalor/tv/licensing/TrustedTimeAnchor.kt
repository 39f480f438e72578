package com.evtalor.tv.licensing

/** Server time paired with the device's elapsed realtime and boot count at the moment it was taken. */
data class TrustedTimeAnchor(
  val serverEpochMs: Long,
  val elapsedRealtimeMs: Long,
  val bootCount: Int
)
