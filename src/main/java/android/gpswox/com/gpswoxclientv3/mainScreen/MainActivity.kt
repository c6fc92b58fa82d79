/*
 * Hosts DeviceInfoFragment over the whole content area and drives the shared view model. It
 * fetches devices once at creation and selects the selected group's first device when nothing is
 * selected yet. It shows error messages as long toasts and runs the device updater only between
 * onResume and onPause.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen

import android.gpswox.com.gpswoxclientv3.mainScreen.views.deviceInfo.DeviceInfoFragment
import android.gpswox.com.gpswoxclientv3.mainScreen.viewsModels.MainFragmentsSharedViewModel
import android.os.Bundle
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

/**
 * The launcher: shows the device info screen for the first device of the selected group and keeps
 * it refreshed while the screen is in front.
 */
class MainActivity : FragmentActivity() {

    private val sharedViewModel: MainFragmentsSharedViewModel by lazy {
        ViewModelProviders.of(this).get(MainFragmentsSharedViewModel::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, DeviceInfoFragment.newInstance())
                .commit()
        }

        sharedViewModel.getSelectedGroup().observe(this, Observer { group ->
            if (sharedViewModel.observeSelectedDevice().value == null) {
                // Runs only while no device is selected, so a later group update keeps the current
                // device; an empty or null group selects null.
                sharedViewModel.setSelectedDevice(group?.items?.firstOrNull())
            }
        })
        sharedViewModel.errorMessage().observe(this, Observer {
            Toast.makeText(this, it, Toast.LENGTH_LONG).show()
        })
        sharedViewModel.fetchDevices()
    }

    override fun onResume() {
        super.onResume()
        sharedViewModel.startDevicesUpdater()
    }

    override fun onPause() {
        super.onPause()
        sharedViewModel.cancelDevicesUpdater()
    }
}
