/*
 * Two install steps, each carrying the Intent to launch for that step.
 */
package com.evtalor.tv.operations

import android.content.Intent

sealed class InstallRequest {
    data class GrantUnknownSources(val intent: Intent) : InstallRequest()
    data class StartInstaller(val intent: Intent) : InstallRequest()
}
