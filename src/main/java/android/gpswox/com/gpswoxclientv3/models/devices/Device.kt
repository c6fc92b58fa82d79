package android.gpswox.com.gpswoxclientv3.models.devices

/**
 * A tracker device as the server's get_devices call gives it. Every parameter has a default, so
 * Gson's no-arg path keeps the defaults for fields the server leaves out.
 */
data class Device(
    val id: Int = 0,
    val name: String? = null,
    val time: String? = null,
    val lat: Double = 0.0,
    val lng: Double = 0.0,
    val icon_color: String? = null,
    val stop_duration: String? = null,
    val driver_data: Driver? = null,
    val sensors: ArrayList<Sensor> = ArrayList(),
    val services: ArrayList<Service> = ArrayList()
)

data class Driver(val name: String? = null)

data class Sensor(val name: String? = null, val value: String? = null)

data class Service(val name: String? = null, val value: String? = null)

/** One group of devices. */
data class DevicesCallResult(val id: Int = 0, val title: String? = null, val items: ArrayList<Device> = ArrayList())
