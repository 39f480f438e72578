/*
 * Holds a video's duration in milliseconds and its pixel dimensions.
 */
package com.evtalor.tv.media

data class VideoInfo(val durationMs: Long, val width: Int, val height: Int)
