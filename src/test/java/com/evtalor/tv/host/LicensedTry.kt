package com.evtalor.tv.host

import com.evtalor.tv.dlna.LoopbackNetworkUtils
import com.evtalor.tv.licensing.LicenseRepository
import com.evtalor.tv.licensing.LicenseResult
import org.junit.Test
import org.robolectric.annotation.Config
import timber.log.Timber

/**
 * A try of the receivers (`./run LicensedTry`): saves a perpetual licence through the app's own
 * LicenseRepository, then starts as `./run` does, with the TV's network on loopback so that
 * senders on this machine reach it and nothing leaves it. The app's log lines are printed too.
 */
@Config(shadows = [LoopbackNetworkUtils::class], instrumentedPackages = ["com.evtalor.tv.util"])
class LicensedTry : TvHost() {
    @Test
    override fun run() {
        LicenseRepository(app).save(LicenseResult(true, "try-device", "try-activation", "TRY1", 2, "perpetual", 0L, System.currentTimeMillis()))
        Timber.plant(object : Timber.Tree() {
            override fun log(priority: Int, tag: String?, message: String, t: Throwable?) = println("log: $message")
        })
        super.run()
    }
}
