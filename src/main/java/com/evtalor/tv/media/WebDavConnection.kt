/*
 * Stores a saved WebDAV connection's id, display name, base URL and username.
 */
package com.evtalor.tv.media

data class WebDavConnection(
    val id: String,
    val name: String,
    val baseUrl: String,
    val username: String,
)
