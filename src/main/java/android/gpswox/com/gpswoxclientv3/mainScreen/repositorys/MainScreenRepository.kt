package android.gpswox.com.gpswoxclientv3.mainScreen.repositorys

import android.app.Application
import android.gpswox.com.gpswoxclientv3.mainScreen.viewsModels.MainFragmentsSharedViewModel
import android.gpswox.com.gpswoxclientv3.models.SelectableTypeImage
import android.gpswox.com.gpswoxclientv3.models.devices.Device
import android.gpswox.com.gpswoxclientv3.models.devices.DevicesCallResult
import android.gpswox.com.gpswoxclientv3.models.geofences.Geofence
import android.gpswox.com.gpswoxclientv3.models.poi.userPois.MapIcon
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.alexandroid.shpref.ShPref
import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL

/**
 * Talks to the tracking server for the shared view model and keeps the map settings in ShPref.
 * Server calls run on Dispatchers.IO and hand their results to the view model on the main thread.
 * It is built while the view model is still being built, so the constructor doesn't call it.
 */
class MainScreenRepository(application: Application, private val viewModel: MainFragmentsSharedViewModel) {

    private val gson = Gson()

    // Stored on/off states of the map utilities; a SelectableTypeImage's id is the index here.
    private val utilityKeys = arrayOf("geofences_on", "tails_on", "pois_on")
    private val mapUtilities = MutableLiveData(loadUtilities())
    private val tailStatus = MutableLiveData(mapUtilities.value!![1].selected)
    private val poisStatus = MutableLiveData(mapUtilities.value!![2].selected)

    /** GET {base_app_url}[name] with the user hash; an HTTP error status throws. */
    private fun get(name: String, query: String = ""): String {
        val url = "${ShPref.getString("base_app_url")}$name?${query}user_api_hash=${ShPref.getString("user_hash_key_api")}&lang=en"
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException("HTTP ${connection.responseCode}")
            }
            return connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }

    private inline fun <reified T> fetch(name: String, crossinline onResult: (T) -> Unit) {
        viewModel.viewModelScope.launch {
            try {
                val json = withContext(Dispatchers.IO) { get(name) }
                onResult(gson.fromJson(json, object : TypeToken<T>() {}.type))
            } catch (e: IOException) {
                // A malformed URL's message holds the URL, and with it the user hash.
                val failure = if (e is MalformedURLException) "no server address" else e.message
                viewModel.setErrorMessage("$name failed: $failure")
            }
        }
    }

    fun fetchDevices() {
        fetch<List<DevicesCallResult>>("get_devices") { viewModel.setDevicesDataList(it) }
    }

    fun prepareDevicesForMarkers(itemsList: List<DevicesCallResult>) {
        viewModel.setDevicesMarkersList(itemsList.flatMap { it.items })
    }

    fun updateDevicesRequest() {
        fetch<List<DevicesCallResult>>("get_devices") { groups ->
            viewModel.setDevicesDataList(groups)
            val selectedId = viewModel.observeSelectedDevice().value?.id
            groups.flatMap { it.items }.firstOrNull { it.id == selectedId }?.let { viewModel.setSelectedUpdatedDevice(it) }
        }
    }

    fun fetchGeofences() {
        fetch<List<Geofence>>("get_geofences") { viewModel.setGeofences(it) }
    }

    fun fetchUserPois() {
        fetch<MutableList<MapIcon>>("get_user_map_icons") { viewModel.setLoadedPoisList(it) }
    }

    /** The server's name for the place at these coordinates, or null when the call fails. */
    suspend fun getAddress(lat: Double, lng: Double): String? = withContext(Dispatchers.IO) {
        try {
            get("geo_address", "lat=$lat&lon=$lng&")
        } catch (e: IOException) {
            null
        }
    }

    suspend fun getDeviceStopDuration(device: Device): String = device.stop_duration ?: "-"

    /** 1 normal, 2 satellite, 3 terrain, 4 hybrid. */
    fun getMapType(): Int = ShPref.getInt("map_type", 1)

    fun setMapType(type: Int) {
        ShPref.put("map_type", type)
    }

    fun getMapTypes(): List<SelectableTypeImage> {
        val current = getMapType()
        return (1..4).map { SelectableTypeImage(it, it == current) }
    }

    fun setMapTypes(typesList: List<SelectableTypeImage>) {
        typesList.firstOrNull { it.selected }?.let { setMapType(it.id) }
    }

    private fun loadUtilities(): List<SelectableTypeImage> =
        utilityKeys.mapIndexed { id, key -> SelectableTypeImage(id, ShPref.getInt(key, 0) == 1) }

    fun getMapUtilities(): MutableLiveData<List<SelectableTypeImage>> = mapUtilities

    fun updateUtilitiesSelections(item: SelectableTypeImage) {
        val key = utilityKeys[item.id]
        ShPref.put(key, 1 - ShPref.getInt(key, 0))
        val utilities = loadUtilities()
        mapUtilities.value = utilities
        tailStatus.value = utilities[1].selected
        poisStatus.value = utilities[2].selected
    }

    fun geofencesStatus(): Boolean = mapUtilities.value!![0].selected

    fun tailsStatus(): Boolean = mapUtilities.value!![1].selected

    fun getPoisObserver(): MutableLiveData<Boolean> = poisStatus

    fun getTailObserver(): MutableLiveData<Boolean> = tailStatus
}
