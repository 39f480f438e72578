/*
 * Parses a JSON feedback session and rejects it unless its feedback URL uses HTTPS on the expected
 * host.
 */
package com.evtalor.tv.operations

import org.json.JSONObject
import java.net.URL

data class FeedbackSession(
    val feedbackUrl: String,
    val expiresAt: String,
    val productName: String,
) {
    companion object {
        fun parse(json: String): FeedbackSession {
            val root = JSONObject(json)
            // getString throws when feedbackUrl or expiresAt is absent, while productName falls
            // back to a default.
            val session = FeedbackSession(
                feedbackUrl = root.getString("feedbackUrl"),
                expiresAt = root.getString("expiresAt"),
                productName = root.optString("productName", "Sample Player"),
            )
            // An unparseable feedbackUrl throws here, before the protocol and host check.
            val feedbackUri = URL(session.feedbackUrl)
            val origin = URL("https://www.tvhost.example/evtalor")
            // Only accept feedback pages served over HTTPS from the trusted host.
            require(feedbackUri.protocol == "https" && feedbackUri.host == origin.host) {
                "Invalid feedback URL"
            }
            return session
        }
    }
}
