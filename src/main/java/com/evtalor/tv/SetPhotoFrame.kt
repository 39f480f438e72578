/*
 * Stores the photo frame, null included, then calls updateOverlay.
 */
package com.evtalor.tv

import com.evtalor.tv.service.PhotoFrame

internal suspend fun MainActivity.setPhotoFrame(frame: PhotoFrame?) {
    currentPhotoFrame = frame
    updateOverlay()
}
