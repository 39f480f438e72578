package com.evtalor.tv.licensing

internal class LicenseApiException(
    val code: String,
    message: String
) : IllegalStateException(message) {
    /**
     * Matching is exact and case-sensitive, so any code outside REVOKING_CODES yields false.
     */
    val revokesActivation: Boolean
        get() = code in REVOKING_CODES

    private companion object {
        // Error codes after which the stored activation is no longer valid
        val REVOKING_CODES = setOf(
            "unauthorized",
            "license_inactive",
            "license_expired",
            "activation_not_found"
        )
    }
}
