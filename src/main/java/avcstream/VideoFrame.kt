package avcstream

/** One H.264 access unit with its presentation time and the sender's buffer flags. */
class VideoFrame(val data: ByteArray, val timestampUs: Long, val flags: Int)
