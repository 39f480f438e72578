package com.evtalor.tv.host

import com.evtalor.tv.licensing.LicenseRepository
import com.evtalor.tv.licensing.LicenseResult
import org.junit.Test
import stubs.LicenseServerStandIn

/**
 * A try of a revoked licence (`./run RevokedTry`): saves a perpetual licence last verified a day
 * ago through the app's own LicenseRepository and points the app at the licence stand-in, which
 * refuses the daily verify at launch; then starts as `./run` does.
 */
class RevokedTry : TvHost() {
    @Test
    override fun run() {
        LicenseRepository(app).save(LicenseResult(true, "try-device", "try-activation", "TRY1", 2, "perpetual", 0L, System.currentTimeMillis() - 86_400_000L))
        LicenseServerStandIn().use { standIn ->
            standIn.trustInThisProcess()
            System.setProperty("evtalor.license.url", standIn.baseUrl)
            super.run()
        }
    }
}
