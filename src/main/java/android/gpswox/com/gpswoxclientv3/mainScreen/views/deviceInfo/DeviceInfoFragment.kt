/*
 * Shows the device selected in the activity-wide MainFragmentsSharedViewModel, with its status
 * color, name, time, sensors, services, driver, stop duration and address, and offers map, Street
 * View, services and "more" actions. Data comes only from LiveData observers registered in
 * onViewCreated; each selected or refreshed Device goes through setMainData to fill the views and
 * through setListeners to rebind click handlers, so those handlers always capture the latest
 * Device. The address observer also caches the text in deviceAddress, which the address click
 * handler reads later. The QR card is set up only when a device is selected, from values stored in
 * ShPref.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views.deviceInfo

import android.content.Intent
import android.gpswox.com.gpswoxclientv3.R
import android.gpswox.com.gpswoxclientv3.mainScreen.views.deviceInfo.services.DeviceServicesActivity
import android.gpswox.com.gpswoxclientv3.mainScreen.views.deviceInfo.services.setVisible
import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.devices.views.DeviceMoreFragment
import android.gpswox.com.gpswoxclientv3.mainScreen.viewsModels.MainFragmentsSharedViewModel
import android.gpswox.com.gpswoxclientv3.models.devices.Device
import android.gpswox.com.gpswoxclientv3.models.devices.Driver
import android.gpswox.com.gpswoxclientv3.models.devices.Sensor
import android.gpswox.com.gpswoxclientv3.models.devices.Service
import android.gpswox.com.gpswoxclientv3.models.login.ChecklistQrCode
import android.gpswox.com.gpswoxclientv3.utils.adapters.SensorsAdapter
import android.gpswox.com.gpswoxclientv3.utils.adapters.ServicesAdapter
import android.gpswox.com.gpswoxclientv3.utils.helpers.IntentHelper
import android.gpswox.com.gpswoxclientv3.utils.helpers.OthersHelpers
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.gson.Gson
import kotlinx.android.synthetic.main.device_info_fragment.*
import net.alexandroid.shpref.ShPref
import org.jetbrains.anko.internals.AnkoInternals

class DeviceInfoFragment : Fragment() {

    private lateinit var rootView: View
    /**
     * Scoped to the activity, so every fragment of that activity shares one instance; the first
     * access is in setObservers, and activity!! throws if the fragment is detached at that point.
     */
    private val sharedViewModel: MainFragmentsSharedViewModel by lazy {
        ViewModelProviders.of(activity!!).get(MainFragmentsSharedViewModel::class.java)
    }
    /**
     * Stays empty until the address LiveData first emits, so an early tap on the address opens the
     * coordinates instead.
     */
    private var deviceAddress: String = ""

    private val sensorsAdapter = SensorsAdapter()
    private val serviceAdapter = ServicesAdapter()

    companion object {
        // Extra key under which openServices passes the device id to DeviceServicesActivity.
        const val DEVICE_ID_SERVICE: String = "device_id_"

        // Takes no arguments, because every displayed value arrives through the shared view model.
        fun newInstance(): DeviceInfoFragment {
            return DeviceInfoFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.device_info_fragment, container, false)
        return rootView
    }


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // LiveData delivers to a view-lifecycle observer only once that lifecycle is started, so
        // the adapters attached next are in place before setMainData submits any list.
        setObservers()
        setupRecyclerView()
    }

    private fun setupRecyclerView() {
        rvSensors.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        rvServices.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        rvSensors.adapter = sensorsAdapter
        rvServices.adapter = serviceAdapter
    }

    private fun setObservers() {
        // A non-null device triggers a full render, listener binding and the QR check; null only
        // hides the bottom navigation and leaves the old values on screen.
        sharedViewModel.observeSelectedDevice().observe(viewLifecycleOwner, Observer { device ->
            Log.e("observerDevSel", "selectedDevice")
            if (device != null) {
                Log.e("observerDevSel", "not null")
                setMainData(device)
                setListeners(device)
                setupQrIfNeeded(device)
            } else {
                sharedViewModel.showBottomNavigation(false)
            }
        })

        // Refreshed server data re-renders and rebinds the listeners but leaves the QR card as it
        // was.
        sharedViewModel.observeSelectedDeviceNewInfo().observe(viewLifecycleOwner, Observer { deviceWithNewDataFromServer ->
            setMainData(deviceWithNewDataFromServer)
            setListeners(deviceWithNewDataFromServer)
        })

        sharedViewModel.stopDuration.observe(this.viewLifecycleOwner, Observer {
            this.setDeviceStopDuration(it)
        })

        sharedViewModel.address.observe(this.viewLifecycleOwner, Observer {
            tvDeviceAddress.text = it
            deviceAddress = it
        })
    }

    private fun setupQrIfNeeded(dev: Device) {
        // Gson returns null for a null or empty string, so a missing stored value leaves the QR
        // card hidden.
        val checklistCodeString = ShPref.getString("key_checklist_qr_code")
        val qrCodeFromSharedPref: ChecklistQrCode? = Gson().fromJson(checklistCodeString, ChecklistQrCode::class.java)

        if(qrCodeFromSharedPref != null && qrCodeFromSharedPref.view) {
            val baseApi = ShPref.getString("base_app_url")
            val user_hash_key_api = ShPref.getString("user_hash_key_api")
            // The base URL is joined with no separator, so the stored value must already end with
            // a slash; for device id 42 the path ends in "checklists/qr_code/image/42", followed
            // by the hash and lang=en query.
            val photoUrl = "${baseApi}checklists/qr_code/image/${dev.id}?user_api_hash=${user_hash_key_api}&lang=en"
            // The API hash is left out of the log
            Log.e("photoUrl", "${baseApi}checklists/qr_code/image/${dev.id}")

            // context!! throws if the fragment is no longer attached when a selection arrives.
            Glide.with(context!!).load(photoUrl).into(ivQrCode)

            cvDeviceQrCodeContainer.setVisible()
            // A long press hands the same image URL to whatever app handles ACTION_VIEW, and
            // returning true consumes the event.
            ivQrCode.setOnLongClickListener {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(photoUrl)))
                true
            }
        }

    }


    /**
     * Called on every device update, so each setter replaces the previous listener rather than
     * stacking handlers.
     */
    private fun setListeners(dev: Device) {
        fabMore.setOnClickListener {
            onDeviceMoreClick(dev)
        }

        llDeviceAddressContainer.setOnClickListener {
            // Without a resolved address the coordinates are used instead
            if(deviceAddress == "" || deviceAddress == "-") {
                openAddressByLatLng(dev)
            } else {
                openAddressOnMaps(deviceAddress)
            }
        }

        btnNewService.setOnClickListener {
            openServices(dev.id)
        }

        btnStreetView.setOnClickListener {

            // Both map buttons fall back to the Play Store page when the Maps package is absent,
            // because their intents are pinned to that package.
            if(IntentHelper().isPackageInstalled("com.google.android.apps.maps", context!!.packageManager)) {
                openStreetView(dev)
            } else {
                openGoogleMapsPlayStoreLink()
            }

        }

        btnGoogleMaps.setOnClickListener {

            if(IntentHelper().isPackageInstalled("com.google.android.apps.maps", context!!.packageManager)) {
                openMaps(dev)
            } else {
                openGoogleMapsPlayStoreLink()
            }

        }
    }


    private fun openMaps(dev: Device) {
        // Centers on and pins the device position; for lat 54.68 and lng 25.28 the URI is
        // "geo:54.68,25.28?q=54.68,25.28".
        val gmmIntentUri = Uri.parse("geo:${dev.lat},${dev.lng}?q=${dev.lat},${dev.lng}")
        val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
        mapIntent.setPackage("com.google.android.apps.maps")
        startActivity(mapIntent)
    }

    private fun openServices(deviceId: Int) {
        // The Anko helper builds the intent and adds each pair as an extra, so the device id
        // travels under DEVICE_ID_SERVICE.
        AnkoInternals.internalStartActivity(requireActivity(), DeviceServicesActivity::class.java, arrayOf(DEVICE_ID_SERVICE to deviceId))
    }

    private fun openStreetView(dev: Device) {
        // The cbll parameter tells Maps where to open the Street View panorama.
        val gmmIntentUri = Uri.parse("google.streetview:cbll=${dev.lat},${dev.lng}")
        val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
        mapIntent.setPackage("com.google.android.apps.maps")
        startActivity(mapIntent)

    }

    private fun openGoogleMapsPlayStoreLink() {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.apps.maps"))
        startActivity(intent)
    }

    private fun setMainData(dev: Device) {
        val deviceArrowColor: Int = OthersHelpers.getDeviceStatusColor(context!!, dev)
        setStatusColor(deviceArrowColor)

        // A device without a name shows the generic name string, and a missing time shows the "no
        // data" string.
        val deviceName: String = dev.name ?: getString(R.string.name)
        setDeviceName(deviceName)

        val time: String = dev.time ?: getString(R.string.noData)
        setDeviceTime(time)

        setDeviceSensors(dev.sensors)
        setDeviceServices(dev.services)

        setDriverName(dev.driver_data)

    }

    /**
     * An empty list empties the adapter and shows the "no data" placeholder again.
     */
    private fun setDeviceServices(services: ArrayList<Service>) {
        if(services.size > 0) {
            tvNoServicessData.visibility = View.GONE
        } else {
            tvNoServicessData.visibility = View.VISIBLE
        }
        serviceAdapter.submitList(services)
    }

    /**
     * As with services, the placeholder visibility follows the list size, and the adapter always
     * receives the list, even an empty one.
     */
    private fun setDeviceSensors(sensors: ArrayList<Sensor>) {
        if(sensors.size > 0) {
            tvNoSensorsData.visibility = View.GONE
        } else {
            tvNoSensorsData.visibility = View.VISIBLE
        }
        sensorsAdapter.submitList(sensors)
    }

    private fun setStatusColor(deviceArrowColor: Int) {
        llDeviceStatusContainer.setBackgroundColor(deviceArrowColor)
    }

    private fun setDeviceTime(time: String) {
        tvDeviceTime.text = time
    }

    private fun setDeviceStopDuration(stopDuration: String) {
        tvDeviceStopDuration.text = stopDuration
    }

    private fun setDeviceAddress(device: Device) {
        tvDeviceAddress.text = deviceAddress
    }

    private fun setDeviceName(name: String) {
        // The name appears in two views, so both must be updated together.
        tvDeviceNameInfo.text = name
        tvDeviceNameInInfo.text = name
    }

    private fun onDeviceMoreClick(deviceMore: Device) {
        Log.e("DevicesInfoFragment", "onDeviceCheckboxClick ${deviceMore.name}")
        // The Device is serialized to JSON because DeviceMoreFragment.newInstance takes a string;
        // the dialog is shown only while a fragment manager is available.
        val deviceJson: String = Gson().toJson(deviceMore)
        val deviceMoreFragment = DeviceMoreFragment.newInstance(deviceJson)
        if (fragmentManager != null) {
            deviceMoreFragment.show(fragmentManager!!, "test")
        }
    }

    private fun openAddressByLatLng(dev: Device) {
        // Same pin as openMaps, but z=8 zooms the map out.
        val gmmIntentUri = Uri.parse("geo:${dev.lat},${dev.lng}?q=${dev.lat},${dev.lng}&z=8")
        val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
        mapIntent.setPackage("com.google.android.apps.maps")
        startActivity(mapIntent)
    }

    private fun openAddressOnMaps(address: String) {
        // The 0,0 center is ignored in favor of the query, so Maps searches for the address text.
        val gmmIntentUri = Uri.parse("geo:0,0?q=$address")
        val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
        mapIntent.setPackage("com.google.android.apps.maps")
        startActivity(mapIntent)
    }

    private fun setDriverName(driverData: Driver?) {
        val driverName = driverData?.name
        // A null driver or name clears the previous device's driver.
        tvDriverName.text = driverName ?: ""
    }

}
