/*
 * Shows one text naming the device id from the starting intent, formatted through the
 * deviceServices string.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views.deviceInfo.services

import android.app.Activity
import android.gpswox.com.gpswoxclientv3.R
import android.gpswox.com.gpswoxclientv3.mainScreen.views.deviceInfo.DeviceInfoFragment
import android.os.Bundle
import android.widget.TextView

/** The services screen of the device whose id comes under DeviceInfoFragment.DEVICE_ID_SERVICE. */
class DeviceServicesActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra gives 0, so the screen then names device 0.
        val deviceId = intent.getIntExtra(DeviceInfoFragment.DEVICE_ID_SERVICE, 0)
        setContentView(TextView(this).apply { text = getString(R.string.deviceServices, deviceId) })
    }
}
