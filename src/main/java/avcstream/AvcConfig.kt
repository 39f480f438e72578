package avcstream

/** H.264 stream set-up: picture size and the SPS / PPS parameter sets (codec csd-0 / csd-1). */
class AvcConfig(val width: Int, val height: Int, val sps: ByteArray, val pps: ByteArray)
