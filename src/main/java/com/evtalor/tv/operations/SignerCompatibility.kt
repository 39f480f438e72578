package com.evtalor.tv.operations

/**
 * Decides whether an archive's signers are compatible with the installed package's signers.
 */
object SignerCompatibility {
    fun areCompatible(installed: SignerIdentity, archive: SignerIdentity): Boolean {
        // An archive without signer information cannot be matched against any signer.
        if (archive.fingerprints.isEmpty()) return false
        // Missing signer information on the installed side is not treated as a mismatch.
        if (installed.fingerprints.isEmpty()) return true
        if (!installed.hasMultipleSigners && !archive.hasMultipleSigners) {
            // Single signers on both sides: any shared certificate is accepted.
            return installed.fingerprints.any(archive.fingerprints::contains)
        }
        // Otherwise both sides must expose exactly the same signer set.
        return installed.fingerprints == archive.fingerprints
    }
}
