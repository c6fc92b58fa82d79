/*
 * Holds the LiveData state that the main-screen fragments share through one AndroidViewModel: the
 * map type and utility selections, device groups and devices, the selected device with its address
 * and stop duration, geofences, POIs, errors, and drawer and navigation flags. Fetch and update
 * calls are forwarded to MainScreenRepository, which is given this view model when it is built.
 * The public setters store results in the LiveData that fragments observe. A Timer drives periodic
 * device refreshes between startDevicesUpdater and cancelDevicesUpdater. Address and stop-duration
 * lookups run as viewModelScope coroutines, which are cancelled when the view model is cleared.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.viewsModels

import android.app.Application
import android.gpswox.com.gpswoxclientv3.mainScreen.repositorys.MainScreenRepository
import android.gpswox.com.gpswoxclientv3.models.SelectableTypeImage
import android.gpswox.com.gpswoxclientv3.models.devices.Device
import android.gpswox.com.gpswoxclientv3.models.devices.DevicesCallResult
import android.gpswox.com.gpswoxclientv3.models.geofences.Geofence
import android.gpswox.com.gpswoxclientv3.models.notifications.Event
import android.gpswox.com.gpswoxclientv3.models.poi.userPois.MapIcon
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import net.alexandroid.shpref.ShPref
import java.util.Timer
import java.util.TimerTask

class MainFragmentsSharedViewModel(application: Application) : AndroidViewModel(application) {

    val mapType: MutableLiveData<Int> = MutableLiveData()
    /**
     * Reloads the stored type from the repository on every call and sets it on the same LiveData
     * instance, so each call also notifies that instance's current observers.
     */
    fun getMapType(): LiveData<Int> {
        mapType.value = mMainScreenRepository.getMapType()
        return mapType
    }

    /**
     * The LiveData is updated before the repository is touched. A null argument is still set on
     * the LiveData, and then the non-null assertion throws before anything is saved.
     */
    fun setMapType(mapType: Int?) {
        this.mapType.value = mapType
        mMainScreenRepository.setMapType(mapType!!)
    }

    /**
     * Declared after mapType but above the init block. Property initializers and init run in
     * source order, so init can already use the repository; the repository also receives this view
     * model at construction.
     */
    val mMainScreenRepository = MainScreenRepository(application, this)

    fun getMapTypesList() = mMainScreenRepository.getMapTypes()
    fun setMapTypesList(typesList: List<SelectableTypeImage>) =
        mMainScreenRepository.setMapTypes(typesList)


    fun getMapUtilitiesList(): MutableLiveData<List<SelectableTypeImage>> =
        mMainScreenRepository.getMapUtilities()

    fun updateUtilitiesSelections(item: SelectableTypeImage) =
        mMainScreenRepository.updateUtilitiesSelections(item)

    fun geofencesStatus() = mMainScreenRepository.geofencesStatus()
    fun tailsStatus() = mMainScreenRepository.tailsStatus()

    var deviceActive = MutableLiveData<Device>()

    private val disableDrawers = MutableLiveData<Boolean>()

    private val showBottomNavigation = MutableLiveData<Boolean>()

    private val navigationButtonId = MutableLiveData<Int>()

    private val shouldNavigateToDevices = MutableLiveData<Boolean>()

    fun setShouldNavigateToDevices(status: Boolean) {
        shouldNavigateToDevices.value = status
    }

    fun getShouldNavigateToDevices(): MutableLiveData<Boolean> {
        return shouldNavigateToDevices
    }

    private val selectedEvent = MutableLiveData<Event>()
    fun setNotificationClick(event: Event?) {


        selectedEvent.value = event
    }

    fun getSelectedEvent(): MutableLiveData<Event> {

        return selectedEvent
    }

    private val geofencesItems = MutableLiveData<List<Geofence>>()


    fun setGeofences(items: List<Geofence>) {

        geofencesItems.value = items

    }

    fun geofences(): MutableLiveData<List<Geofence>> {

        return geofencesItems

    }

    fun fetchGeofences() {
        mMainScreenRepository.fetchGeofences()
    }


    private val errorMessage = MutableLiveData<String>()

    fun setErrorMessage(localizedMessage: String?) {
        errorMessage.value = localizedMessage

    }

    fun errorMessage(): MutableLiveData<String> {
        return errorMessage
    }

    fun fetchDevices() {
        mMainScreenRepository.fetchDevices()
    }


    private val devicesItems = MutableLiveData<List<DevicesCallResult>>()
    fun setDevicesDataList(itemsList: List<DevicesCallResult>) {
        devicesItems.value = itemsList
        // The group choice is kept in ShPref under selectedGroupId, with 0 as the default.
        // setSelectedGroup writes the chosen id back, so the next list delivery can restore it.
        val selectedGroupId = ShPref.getInt("selectedGroupId", 0)

        // Restore the previously selected group, falling back to the first one
        val storedGroup =
            itemsList.firstOrNull { selectedGroupId == it.id }
        // Example: stored id 7 with groups [3, 7] selects group 7, and stored id 9 selects group
        // 3. An empty list leaves the current selection untouched, but markers are still prepared.
        if (storedGroup != null) {
            setSelectedGroup(storedGroup)
        } else {
            if (itemsList.isNotEmpty()) {
                setSelectedGroup(itemsList[0])
            }
        }

        prepareDevicesForMarkers(itemsList)
    }

    private fun prepareDevicesForMarkers(itemsList: List<DevicesCallResult>) {
        mMainScreenRepository.prepareDevicesForMarkers(itemsList)
    }


    private val selectedGroup = MutableLiveData<DevicesCallResult>()
    fun setSelectedGroup(devicesCallResult: DevicesCallResult?) {
        ShPref.put("selectedGroupId", devicesCallResult?.id)
        selectedGroup.value = devicesCallResult
    }

    fun getSelectedGroup(): MutableLiveData<DevicesCallResult> {
        return selectedGroup
    }

    fun getDevicesCallResult(): MutableLiveData<List<DevicesCallResult>> {
        return devicesItems
    }

    private val devicesItemsForEditAdd = MutableLiveData<DevicesCallResult>()
    fun setDevicesCallResult(devicesCallResult: DevicesCallResult?) {
        // Null is dropped, so observers keep the last group given for editing or adding.
        if (devicesCallResult != null) {

            devicesItemsForEditAdd.value = devicesCallResult
        }
    }

    fun getDevicesCallResultForSaveEdit(): MutableLiveData<DevicesCallResult> {

        return devicesItemsForEditAdd
    }


    private val selectedDevice = MutableLiveData<Device>()

    fun setSelectedDevice(device: Device?) {

        // The LiveData must be set first because getDeviceStopDuration reads selectedDevice.value
        // rather than its argument. A null device skips both lookups, so the previous address and
        // stop duration stay visible.
        selectedDevice.value = device
        getDeviceStopDuration(device)

        device?.let { getAddress(it.lat, it.lng) }

    }

    fun observeSelectedDevice(): MutableLiveData<Device> {
        return selectedDevice
    }

    private val editingDevice = MutableLiveData<Device>()

    fun observeEditingDevice() = editingDevice
    fun setEditingDevice(device: Device) {
        editingDevice.value = device
    }


    private val allDevices = MutableLiveData<List<Device>>()

    fun setDevicesMarkersList(listOfDevices: List<Device>) {

        allDevices.value = listOfDevices
    }

    fun observeDevicesListForMarkers(): MutableLiveData<List<Device>> {
        return allDevices
    }


    fun disableDrawer(disable: Boolean) {
        disableDrawers.value = disable

    }

    fun observeDrawersStatus(): MutableLiveData<Boolean> {
        return disableDrawers
    }

    fun showBottomNavigation(show: Boolean) {
        showBottomNavigation.value = show
    }

    fun observeBottomNavigationStatus(): MutableLiveData<Boolean> =
        showBottomNavigation


    fun setOnNavigationButtonClick(id: Int) {
        navigationButtonId.value = id

    }

    fun observeNavigationFabsClicks(): MutableLiveData<Int> {
        return navigationButtonId
    }

    private lateinit var devicesUpdateTimer: Timer
    private val firstUpdateDelay: Long = 10000
    private val updatePeriod: Long = 5000

    // Periodically refreshes devices after an initial delay
    fun startDevicesUpdater() {
        // The task runs on the Timer's own background thread, first after 10 s and then every 5 s
        // at a fixed rate. If runs are delayed, later ones follow in quick succession to catch up.
        devicesUpdateTimer = Timer()

        devicesUpdateTimer.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                updateDevicesRequest()
            }
        }, firstUpdateDelay, updatePeriod)
    }

    private fun updateDevicesRequest() {
        mMainScreenRepository.updateDevicesRequest()
    }

    fun cancelDevicesUpdater() {
        // Must follow startDevicesUpdater, because reading the lateinit timer before it is
        // assigned throws UninitializedPropertyAccessException. A cancelled Timer cannot take new
        // tasks, which is why the start method builds a new one each time.
        devicesUpdateTimer.cancel()
        devicesUpdateTimer.purge()
    }

    private val updatedSelectedDevice = MutableLiveData<Device>()
    fun setSelectedUpdatedDevice(updatedDevice: Device) {
        updatedSelectedDevice.value = updatedDevice
    }

    fun observeSelectedDeviceNewInfo(): MutableLiveData<Device> {
        return updatedSelectedDevice
    }


    fun fetchUserPois() {
        mMainScreenRepository.fetchUserPois()
    }

    private val poisList = MutableLiveData<List<MapIcon>>()

    fun setLoadedPoisList(mutableList: MutableList<MapIcon>) {
        poisList.value = mutableList
    }

    fun observePoisList(): MutableLiveData<List<MapIcon>> {
        return poisList
    }

    fun observePoisStatus(): MutableLiveData<Boolean> {
        return mMainScreenRepository.getPoisObserver()
    }

    fun observeTailStatus(): MutableLiveData<Boolean> {
        return mMainScreenRepository.getTailObserver()
    }




    private val _address = MutableLiveData<String>()
    val address: LiveData<String>
        get() = _address

    val _stopDuration = MutableLiveData<String>()
    val stopDuration : LiveData<String> get() = _stopDuration

    // The newest request cancels the one before, so an older device's answer can't land last.
    private var stopDurationJob: Job? = null
    private var addressJob: Job? = null

    /**
     * Runs after every property initializer above it, so the repository and all LiveData fields
     * already exist. setMapType loads the saved type into the LiveData and writes it back through
     * the repository.
     */
    init {
        _address.value = "-"
        setMapType(mMainScreenRepository.getMapType())
        shouldNavigateToDevices.value = false
    }

    fun getDeviceStopDuration(device: Device?) {
        val selectedItem = selectedDevice.value

        selectedItem?.let {
            // Cancelling the earlier job before launching keeps only the newest selection's
            // result. viewModelScope runs on the main dispatcher, so setting the LiveData value
            // inside the coroutine is allowed.
            stopDurationJob?.cancel()
            stopDurationJob = viewModelScope.launch {
                val time = mMainScreenRepository.getDeviceStopDuration(selectedItem)
                _stopDuration.value = time
            }
        }
    }

    fun getAddress(lat: Double, lng: Double) {
        addressJob?.cancel()
        // Resetting to the placeholder at once hides the previous device's address while the new
        // one loads.
        _address.value = "-"
        addressJob = viewModelScope.launch {
            val loadedAddress = mMainScreenRepository.getAddress(lat, lng)
            // A null result keeps "-" and is only logged.
            if (loadedAddress != null) {

                _address.value = loadedAddress
            } else {
                Log.e("MainFragmentsSharedViewModel", " Address is null")
            }
        }
    }
}
