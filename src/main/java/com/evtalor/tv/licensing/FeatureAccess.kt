/*
 * Holds one independent on/off flag for each of six licensed features, and as a data class it
 * compares equal only when all six flags match.
 */
package com.evtalor.tv.licensing

data class FeatureAccess(
    val localCasting: Boolean,
    val phoneRemote: Boolean,
    val remoteTextInput: Boolean,
    val managedUpdates: Boolean,
    val mediaLibrary: Boolean,
    val webDavMedia: Boolean
)
