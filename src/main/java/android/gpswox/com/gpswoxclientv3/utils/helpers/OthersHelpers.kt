package android.gpswox.com.gpswoxclientv3.utils.helpers

import android.content.Context
import android.gpswox.com.gpswoxclientv3.R
import android.gpswox.com.gpswoxclientv3.models.devices.Device
import androidx.core.content.ContextCompat

object OthersHelpers {

    /** The status colour for the device's icon_color; an unknown or missing one gives grey. */
    fun getDeviceStatusColor(context: Context, device: Device): Int {
        val colorId = when (device.icon_color) {
            "green" -> R.color.statusGreen
            "yellow" -> R.color.statusYellow
            "red" -> R.color.statusRed
            else -> R.color.statusGrey
        }
        return ContextCompat.getColor(context, colorId)
    }
}
