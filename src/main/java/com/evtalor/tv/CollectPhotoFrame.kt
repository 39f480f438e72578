/*
 * Feeds each photo frame from the service into setPhotoFrame, suspending until cancelled.
 */
package com.evtalor.tv

import com.evtalor.tv.service.EvtaLorService
import kotlinx.coroutines.flow.collectLatest

internal suspend fun MainActivity.collectPhotoFrame(svc: EvtaLorService) {
    svc.photoFrame.collectLatest { frame ->
        setPhotoFrame(frame)
    }
}
