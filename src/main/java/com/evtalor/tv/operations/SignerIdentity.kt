/*
 * Signer fingerprints plus a multiple-signer flag, compared by SignerCompatibility.
 */
package com.evtalor.tv.operations

data class SignerIdentity(
    val fingerprints: Set<String>,
    val hasMultipleSigners: Boolean,
)
