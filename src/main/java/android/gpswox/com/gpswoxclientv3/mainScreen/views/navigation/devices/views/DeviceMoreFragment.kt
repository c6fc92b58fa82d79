/*
 * A dialog fragment that receives a device as JSON in its arguments and parses it back with Gson
 * when the dialog is built. It shows the device's name, coordinates and time, and string resources
 * take the place of a missing name or time.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.devices.views

import android.app.AlertDialog
import android.app.Dialog
import android.gpswox.com.gpswoxclientv3.R
import android.gpswox.com.gpswoxclientv3.models.devices.Device
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.google.gson.Gson

/** Shows the name, coordinates and time of the device it receives as JSON. */
class DeviceMoreFragment : DialogFragment() {

    companion object {
        private const val DEVICE_JSON = "device_json"

        fun newInstance(deviceJson: String): DeviceMoreFragment {
            // Arguments survive fragment recreation, so the device is passed as text rather than
            // kept in a field.
            return DeviceMoreFragment().apply { arguments = Bundle().apply { putString(DEVICE_JSON, deviceJson) } }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val device = Gson().fromJson(arguments?.getString(DEVICE_JSON), Device::class.java)
        return AlertDialog.Builder(requireContext())
            .setTitle(device.name ?: getString(R.string.name))
            .setMessage("${device.lat}, ${device.lng}\n${device.time ?: getString(R.string.noData)}")
            .create()
    }
}
