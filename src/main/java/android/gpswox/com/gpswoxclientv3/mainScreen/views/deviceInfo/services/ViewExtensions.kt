/*
 * Extension that makes any View shown by setting it VISIBLE.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views.deviceInfo.services

import android.view.View

fun View.setVisible() {
    visibility = View.VISIBLE
}
