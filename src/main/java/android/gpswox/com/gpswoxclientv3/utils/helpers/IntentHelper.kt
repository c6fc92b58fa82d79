/*
 * Checks whether a package is installed by asking PackageManager for its info, treating
 * NameNotFoundException as not installed.
 */
package android.gpswox.com.gpswoxclientv3.utils.helpers

import android.content.pm.PackageManager

class IntentHelper {

    fun isPackageInstalled(packageName: String, packageManager: PackageManager): Boolean {
        return try {
            packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }
}
