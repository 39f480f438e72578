/*
 * Passes a fixed message about the RTP stream ending to Logger.i on each call.
 */
package com.evtalor.tv.airplay

import com.evtalor.tv.util.Logger

class RtpStreamEndedLogger : () -> Unit {
    override fun invoke() {
        Logger.i("RTP stream ended")
    }
}
