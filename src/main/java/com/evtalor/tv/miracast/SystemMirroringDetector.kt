/*
 * Finds preinstalled screen-mirroring receiver apps by probing a fixed list of package names, and
 * launches the first one that starts. findReceivers asks the PackageManager for main activities
 * under both the TV and the regular launcher categories. It keeps only enabled, exported
 * activities of system or updated-system apps that this app may start, then removes duplicates.
 * openReceiver tries that list in order, and nothing is cached between calls.
 */
package com.evtalor.tv.miracast

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import com.evtalor.tv.util.Logger

object SystemMirroringDetector {
    internal val receiverPackages =
        listOf("com.droidlogic.miracast", "com.amlogic.miracast", "com.rockchip.wfd", "com.softwinner.miracastReceiver")
    fun findReceivers(context: Context): List<ComponentName> {
        val manager = context.packageManager
        // One activity listed under both categories yields two equal ComponentNames here;
        // distinct() keeps only the first.
        return receiverPackages.flatMap { packageName ->
            listOf(Intent.CATEGORY_LEANBACK_LAUNCHER, Intent.CATEGORY_LAUNCHER).flatMap { category ->
                val intent = Intent(Intent.ACTION_MAIN).setPackage(packageName).addCategory(category)
                // A RuntimeException only drops this package and category pair, and the other
                // probes still run.
                try {
                    manager.queryIntentActivities(intent, 0).mapNotNull { resolved ->
                        val activity = resolved.activityInfo
                        val application = activity?.applicationInfo ?: return@mapNotNull null
                        // Only preinstalled (system or updated system) receivers are accepted
                        val systemApp = application.flags and (ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0
                        // An activity with no declared permission is open; otherwise this app's
                        // own package must hold that permission.
                        val permitted = activity.permission.isNullOrEmpty() || manager.checkPermission(activity.permission, context.packageName) == PackageManager.PERMISSION_GRANTED
                        if (activity.packageName == packageName && systemApp && application.enabled && activity.enabled && activity.exported && permitted) ComponentName(activity.packageName, activity.name) else null
                    }
                } catch (error: RuntimeException) {
                    Logger.w("System Miracast lookup failed for $packageName: ${error.javaClass.simpleName}")
                    emptyList()
                }
            }
        }.distinct()
    }
    fun openReceiver(context: Context): Boolean {
        findReceivers(context).forEach { entry ->
            try {
                // NEW_TASK lets the launch work even when the context is not an activity.
                context.startActivity(Intent(Intent.ACTION_MAIN).setComponent(entry).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                return true
            } catch (_: ActivityNotFoundException) {
                Logger.w("System Miracast entry disappeared: ${entry.flattenToShortString()}")
            } catch (_: SecurityException) {
                Logger.w("System Miracast entry denied: ${entry.flattenToShortString()}")
            }
        }
        // Reached when no receiver was found or every launch threw one of the two caught
        // exceptions.
        return false
    }
}
